// Stands in for the host: the content of one path of the web root.
package org.openedit.repository;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ContentItem
{
	protected String fieldPath;
	protected File fieldFile;

	public ContentItem(String inPath, File inFile)
	{
		fieldPath = inPath;
		fieldFile = inFile;
	}

	public String getPath()
	{
		return fieldPath;
	}

	public String getName()
	{
		return fieldFile.getName();
	}

	public String getAbsolutePath()
	{
		return fieldFile.getAbsolutePath();
	}

	public boolean exists()
	{
		return fieldFile.exists();
	}

	public long getLength()
	{
		return fieldFile.length();
	}

	public InputStream getInputStream() throws IOException
	{
		return new FileInputStream(fieldFile);
	}

	public OutputStream getOutputStream() throws IOException
	{
		fieldFile.getParentFile().mkdirs();
		return new FileOutputStream(fieldFile);
	}
}
