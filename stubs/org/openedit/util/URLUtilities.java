// Stands in for the host: links of the web application, which here sits at the root.
package org.openedit.util;

public class URLUtilities
{
	public String relativeHomePrefix()
	{
		return "";
	}
}
