// Stands in for the host: a record whose values, name and source path among them, sit in one map.
package org.openedit.data;

import java.util.LinkedHashMap;
import java.util.Map;

import org.openedit.Data;

public class BaseData implements Data
{
	protected String fieldId;
	protected Map<String, Object> fieldProperties = new LinkedHashMap<String, Object>();

	public String getId()
	{
		return fieldId;
	}

	public void setId(String inId)
	{
		fieldId = inId;
	}

	public String getName()
	{
		return get("name");
	}

	public void setName(String inName)
	{
		setValue("name", inName);
	}

	public String getSourcePath()
	{
		return get("sourcepath");
	}

	public void setSourcePath(String inSourcePath)
	{
		setValue("sourcepath", inSourcePath);
	}

	public String get(String inId)
	{
		Object value = getValue(inId);
		return value == null ? null : String.valueOf(value);
	}

	public Object getValue(String inId)
	{
		return fieldProperties.get(inId);
	}

	public void setValue(String inId, Object inValue)
	{
		if (inValue == null)
		{
			fieldProperties.remove(inId);
		}
		else
		{
			fieldProperties.put(inId, inValue);
		}
	}

	public void setProperty(String inId, String inValue)
	{
		setValue(inId, inValue);
	}

	public Map getProperties()
	{
		return fieldProperties;
	}

	public boolean getBoolean(String inId)
	{
		return Boolean.parseBoolean(get(inId));
	}

	public int getInt(String inId)
	{
		String value = get(inId);
		return value == null ? 0 : Integer.parseInt(value);
	}

	public String toString()
	{
		return getId() + " " + fieldProperties;
	}
}
