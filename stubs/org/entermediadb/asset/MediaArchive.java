// Stands in for the host: a catalog's assets, searchers, settings and original files.
package org.entermediadb.asset;

import org.openedit.Data;
import org.openedit.cache.CacheManager;
import org.openedit.data.Searcher;
import org.openedit.data.SearcherManager;
import org.openedit.page.manage.PageManager;
import org.openedit.repository.ContentItem;

public class MediaArchive
{
	protected String fieldCatalogId;
	protected SearcherManager fieldSearcherManager;
	protected PageManager fieldPageManager;
	protected CacheManager fieldCacheManager;

	public String getCatalogId()
	{
		return fieldCatalogId;
	}

	public void setCatalogId(String inCatalogId)
	{
		fieldCatalogId = inCatalogId;
	}

	public void setSearcherManager(SearcherManager inSearcherManager)
	{
		fieldSearcherManager = inSearcherManager;
	}

	public void setPageManager(PageManager inPageManager)
	{
		fieldPageManager = inPageManager;
	}

	public CacheManager getCacheManager()
	{
		return fieldCacheManager;
	}

	public void setCacheManager(CacheManager inCacheManager)
	{
		fieldCacheManager = inCacheManager;
	}

	public Searcher getSearcher(String inType)
	{
		return fieldSearcherManager.getSearcher(getCatalogId(), inType);
	}

	public Asset getAsset(String inId)
	{
		return (Asset) getSearcher("asset").searchById(inId);
	}

	public void saveAsset(Asset inAsset)
	{
		getSearcher("asset").saveData(inAsset);
	}

	public ContentItem getOriginalContent(Asset inAsset)
	{
		return fieldPageManager.getRepository().getStub("/WEB-INF/data/" + getCatalogId() + "/originals/" + inAsset.getSourcePath());
	}

	/** A catalog setting is a "catalogsettings" record whose id is its name. */
	public String getCatalogSettingValue(String inName)
	{
		Data setting = getSearcher("catalogsettings").searchById(inName);
		return setting == null ? null : setting.get("value");
	}
}
