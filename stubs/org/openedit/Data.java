// Stands in for the host: a record of any searcher.
package org.openedit;

import java.util.Map;

public interface Data
{
	String getId();

	void setId(String inId);

	String getName();

	void setName(String inName);

	String getSourcePath();

	void setSourcePath(String inSourcePath);

	String get(String inId);

	Object getValue(String inId);

	void setValue(String inId, Object inValue);

	void setProperty(String inId, String inValue);

	Map getProperties();
}
