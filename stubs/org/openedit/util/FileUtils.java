// Stands in for the host: file helpers.
package org.openedit.util;

import java.io.Closeable;
import java.io.IOException;

public class FileUtils
{
	public static void safeClose(Closeable inCloseable)
	{
		try
		{
			if (inCloseable != null)
			{
				inCloseable.close();
			}
		}
		catch (IOException ex)
		{
			// nothing more to do with it
		}
	}
}
