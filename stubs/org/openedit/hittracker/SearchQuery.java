// Stands in for the host: terms joined by and (or by or), and the fields to sort by.
package org.openedit.hittracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.openedit.Data;

public class SearchQuery
{
	protected List<String[]> fieldTerms = new ArrayList<String[]>();
	protected List<String> fieldSorts = new ArrayList<String>();
	protected boolean fieldOr;

	public void addTerm(String inOperation, String inField, String inValue)
	{
		fieldTerms.add(new String[] { inOperation, inField, inValue });
	}

	public void addExact(String inField, String inValue)
	{
		addTerm("exact", inField, inValue);
	}

	public void addSortBy(String inField)
	{
		fieldSorts.add(inField);
	}

	public List<String> getSorts()
	{
		return fieldSorts;
	}

	public void setOr(boolean inOr)
	{
		fieldOr = inOr;
	}

	public boolean matches(Data inData)
	{
		for (String[] term : fieldTerms)
		{
			boolean found = false;
			// "description" stands for all of the record's values
			for (Object value : "description".equals(term[1]) ? inData.getProperties().values() : Collections.singletonList(getValue(inData, term[1])))
			{
				found = found || matches(value, term[0], term[2]);
			}
			if (found == fieldOr)
			{
				return found;
			}
		}
		return !fieldOr || fieldTerms.isEmpty();
	}

	public static Object getValue(Data inData, String inField)
	{
		return "id".equals(inField) ? inData.getId() : inData.getValue(inField);
	}

	protected boolean matches(Object inValue, String inOperation, String inTerm)
	{
		if (inValue == null)
		{
			return "match".equals(inOperation) && "*".equals(inTerm);
		}
		String text = String.valueOf(inValue);
		switch (inOperation)
		{
			case "exact":
				return text.equals(inTerm);
			case "match":
				return "*".equals(inTerm) || text.equalsIgnoreCase(inTerm);
			case "contains":
				return text.toLowerCase().contains(inTerm.toLowerCase());
			case "startsWith":
				return text.toLowerCase().startsWith(inTerm.toLowerCase());
			default:
				return true;
		}
	}
}
