// Stands in for the host: a searcher of one record type, its records kept in memory.
package org.openedit.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.openedit.Data;
import org.openedit.ModuleManager;
import org.openedit.WebPageRequest;
import org.openedit.hittracker.HitTracker;
import org.openedit.hittracker.SearchQuery;
import org.openedit.users.User;

public class Searcher
{
	protected String fieldCatalogId;
	protected String fieldSort;
	protected SearcherManager fieldSearcherManager;
	protected ModuleManager fieldModuleManager;
	protected Map<String, Data> fieldRecords = new LinkedHashMap<String, Data>();

	public String getCatalogId()
	{
		return fieldCatalogId;
	}

	public void setCatalogId(String inCatalogId)
	{
		fieldCatalogId = inCatalogId;
	}

	public SearcherManager getSearcherManager()
	{
		return fieldSearcherManager;
	}

	public void setSearcherManager(SearcherManager inSearcherManager)
	{
		fieldSearcherManager = inSearcherManager;
	}

	public ModuleManager getModuleManager()
	{
		return fieldModuleManager;
	}

	public void setModuleManager(ModuleManager inModuleManager)
	{
		fieldModuleManager = inModuleManager;
	}

	public void setSort(String inSort)
	{
		fieldSort = inSort;
	}

	public Data createNewData()
	{
		return new BaseData();
	}

	public QueryBuilder query()
	{
		return new QueryBuilder(this);
	}

	public HitTracker search(SearchQuery inQuery)
	{
		List<Data> hits = new ArrayList<Data>();
		for (Data data : fieldRecords.values())
		{
			if (inQuery.matches(data))
			{
				hits.add(data);
			}
		}
		List<String> sorts = inQuery.getSorts().isEmpty() && fieldSort != null ? List.of(fieldSort) : inQuery.getSorts();
		for (int i = sorts.size() - 1; i >= 0; i--)
		{
			String field = sorts.get(i);
			hits.sort((inA, inB) -> compare(SearchQuery.getValue(inA, field), SearchQuery.getValue(inB, field)));
		}
		return new HitTracker(hits);
	}

	protected int compare(Object inA, Object inB)
	{
		if (inA == null || inB == null)
		{
			// missing values go last
			return (inA == null ? 1 : 0) - (inB == null ? 1 : 0);
		}
		if (inA instanceof Comparable && inA.getClass() == inB.getClass())
		{
			return ((Comparable) inA).compareTo(inB);
		}
		return String.valueOf(inA).compareTo(String.valueOf(inB));
	}

	public HitTracker cachedSearch(WebPageRequest inReq, SearchQuery inQuery)
	{
		return search(inQuery);
	}

	public SearchQuery addStandardSearchTerms(WebPageRequest inReq)
	{
		SearchQuery query = new SearchQuery();
		for (String field : inReq.getRequestParameters("field"))
		{
			String value = inReq.getRequestParameter(field + ".value");
			if (value != null)
			{
				query.addTerm("contains", field, value);
			}
		}
		return query;
	}

	public Data searchById(String inId)
	{
		return fieldRecords.get(inId);
	}

	public void saveData(Data inData)
	{
		saveData(inData, null);
	}

	public void saveData(Data inData, User inUser)
	{
		updateIndex(Collections.singletonList(inData), inUser);
	}

	public void saveAllData(Collection<Data> inAll, User inUser)
	{
		updateIndex(inAll, inUser);
	}

	public void updateIndex(Collection inAll, User inUser)
	{
		for (Object object : inAll)
		{
			Data data = (Data) object;
			if (data.getId() == null)
			{
				int next = fieldRecords.size() + 1;
				while (fieldRecords.containsKey(String.valueOf(next)))
				{
					next++;
				}
				data.setId(String.valueOf(next));
			}
			fieldRecords.put(data.getId(), data);
		}
	}

	public void saveDetails(WebPageRequest inReq, String[] inFields, Data inData, String inId)
	{
		for (String field : inFields)
		{
			String value = inReq.getRequestParameter(field + ".value");
			if (value != null)
			{
				inData.setProperty(field, value);
			}
		}
		if (inData.getId() == null)
		{
			inData.setId(inId);
		}
		saveData(inData, inReq.getUser());
	}

	public void delete(Data inData, User inUser)
	{
		fieldRecords.remove(inData.getId());
	}

	public void clearIndex()
	{
		fieldRecords.clear();
	}

	public void reIndexAll()
	{
		// the records live in memory: there is nothing to read again
	}

	public void addChildQuery(WebPageRequest inReq)
	{
		// no child queries in this stand-in
	}
}
