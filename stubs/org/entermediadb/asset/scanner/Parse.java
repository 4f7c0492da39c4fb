// Stands in for the host: what a parser read from a file; other values by name.
package org.entermediadb.asset.scanner;

import java.util.HashMap;

public class Parse extends HashMap<String, String>
{
	protected String fieldText;
	protected String fieldTitle;
	protected int fieldPages;

	public String getText()
	{
		return fieldText;
	}

	public void setText(String inText)
	{
		fieldText = inText;
	}

	public String getTitle()
	{
		return fieldTitle;
	}

	public void setTitle(String inTitle)
	{
		fieldTitle = inTitle;
	}

	public int getPages()
	{
		return fieldPages;
	}

	public void setPages(int inPages)
	{
		fieldPages = inPages;
	}
}
