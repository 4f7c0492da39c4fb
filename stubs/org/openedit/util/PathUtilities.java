// Stands in for the host: path helpers.
package org.openedit.util;

public class PathUtilities
{
	/** The extension of a path, or null when it has none. */
	public static String extractPageType(String inPath)
	{
		String name = inPath.substring(inPath.lastIndexOf('/') + 1);
		return name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : null;
	}
}
