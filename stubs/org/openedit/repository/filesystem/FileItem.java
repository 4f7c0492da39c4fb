// Stands in for the host: content that is a file on this machine.
package org.openedit.repository.filesystem;

import java.io.File;

import org.openedit.repository.ContentItem;

public class FileItem extends ContentItem
{
	public FileItem(String inPath, File inFile)
	{
		super(inPath, inFile);
	}

	public File getFile()
	{
		return fieldFile;
	}
}
