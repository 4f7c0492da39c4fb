// Stands in for the host: the hits of a search, shown a page at a time.
package org.openedit.hittracker;

import java.util.Iterator;
import java.util.List;

public class HitTracker
{
	protected List fieldHits;
	protected int fieldHitsPerPage = 20;
	protected int fieldPage = 1;

	public HitTracker(List inHits)
	{
		fieldHits = inHits;
	}

	public Iterator iterator()
	{
		return fieldHits.iterator();
	}

	public int size()
	{
		return fieldHits.size();
	}

	public Object first()
	{
		return fieldHits.isEmpty() ? null : fieldHits.get(0);
	}

	public void enableBulkOperations()
	{
		// every hit is in memory already
	}

	public void setHitsPerPage(int inHitsPerPage)
	{
		fieldHitsPerPage = inHitsPerPage;
	}

	public int getPageForIndexLocation(int inLocation)
	{
		return inLocation / fieldHitsPerPage + 1;
	}

	public int getPage()
	{
		return fieldPage;
	}

	public void setPage(int inPage)
	{
		fieldPage = inPage;
	}

	public int nextPage()
	{
		return fieldPage * fieldHitsPerPage < size() ? fieldPage + 1 : fieldPage;
	}
}
