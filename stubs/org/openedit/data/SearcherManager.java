// Stands in for the host: the searchers of each catalog by type; a plain one for a type nobody set.
package org.openedit.data;

import java.util.HashMap;
import java.util.Map;

public class SearcherManager
{
	protected Map<String, Searcher> fieldSearchers = new HashMap<String, Searcher>();

	public Searcher getSearcher(String inCatalogId, String inType)
	{
		if (!fieldSearchers.containsKey(inCatalogId + "/" + inType))
		{
			setSearcher(inCatalogId, inType, new Searcher());
		}
		return fieldSearchers.get(inCatalogId + "/" + inType);
	}

	public void setSearcher(String inCatalogId, String inType, Searcher inSearcher)
	{
		inSearcher.setCatalogId(inCatalogId);
		inSearcher.setSearcherManager(this);
		fieldSearchers.put(inCatalogId + "/" + inType, inSearcher);
	}
}
