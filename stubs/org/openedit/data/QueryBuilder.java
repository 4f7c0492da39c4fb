// Stands in for the host: builds a search of one searcher, term by term.
package org.openedit.data;

import org.openedit.Data;
import org.openedit.WebPageRequest;
import org.openedit.hittracker.HitTracker;
import org.openedit.hittracker.SearchQuery;

public class QueryBuilder
{
	protected Searcher fieldSearcher;
	protected SearchQuery fieldQuery = new SearchQuery();
	protected String fieldHitsName = "hits";

	public QueryBuilder(Searcher inSearcher)
	{
		fieldSearcher = inSearcher;
	}

	public QueryBuilder exact(String inField, String inValue)
	{
		fieldQuery.addTerm("exact", inField, inValue);
		return this;
	}

	public QueryBuilder match(String inField, String inValue)
	{
		fieldQuery.addTerm("match", inField, inValue);
		return this;
	}

	public QueryBuilder contains(String inField, String inValue)
	{
		fieldQuery.addTerm("contains", inField, inValue);
		return this;
	}

	public QueryBuilder startsWith(String inField, String inValue)
	{
		fieldQuery.addTerm("startsWith", inField, inValue);
		return this;
	}

	public QueryBuilder exists(String inField)
	{
		fieldQuery.addTerm("exists", inField, null);
		return this;
	}

	public QueryBuilder or()
	{
		fieldQuery.setOr(true);
		return this;
	}

	public QueryBuilder sort(String inField)
	{
		fieldQuery.addSortBy(inField);
		return this;
	}

	public QueryBuilder named(String inHitsName)
	{
		fieldHitsName = inHitsName;
		return this;
	}

	public HitTracker search()
	{
		return fieldSearcher.search(fieldQuery);
	}

	public HitTracker search(WebPageRequest inReq, int inHitsPerPage)
	{
		HitTracker hits = search();
		hits.setHitsPerPage(inHitsPerPage);
		inReq.putPageValue(fieldHitsName, hits);
		return hits;
	}

	public Data searchOne()
	{
		return (Data) search().first();
	}
}
