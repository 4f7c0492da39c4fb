// Stands in for the host: pages are files under a web root folder. It serves as its own settings
// manager and repository.
package org.openedit.page.manage;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.openedit.OpenEditException;
import org.openedit.page.Page;
import org.openedit.page.PageSettings;
import org.openedit.repository.filesystem.FileItem;

public class PageManager
{
	protected File fieldRoot;

	public PageManager(File inRoot)
	{
		fieldRoot = inRoot;
	}

	public Page getPage(String inPath)
	{
		if (inPath == null)
		{
			return null;
		}
		return new Page(this, inPath.startsWith("/") ? inPath : "/" + inPath);
	}

	public void putPage(Page inPage)
	{
		inPage.getContentItem().getFile().mkdirs();
	}

	public void movePage(Page inFrom, Page inTo)
	{
		File to = inTo.getContentItem().getFile();
		to.getParentFile().mkdirs();
		try
		{
			Files.move(inFrom.getContentItem().getFile().toPath(), to.toPath());
		}
		catch (IOException ex)
		{
			throw new OpenEditException("Could not move " + inFrom.getPath(), ex);
		}
	}

	public OutputStream saveToStream(Page inPage)
	{
		try
		{
			return inPage.getContentItem().getOutputStream();
		}
		catch (IOException ex)
		{
			throw new OpenEditException("Could not save " + inPage.getPath(), ex);
		}
	}

	/** The paths of a folder's children, without a trailing slash. */
	public List getChildrenPaths(String inPath, boolean inIncludeAll)
	{
		List paths = new ArrayList();
		String[] names = getRepository().getStub(inPath).getFile().list();
		if (names != null)
		{
			Arrays.sort(names);
			for (String name : names)
			{
				paths.add(inPath.replaceFirst("/?$", "/") + name);
			}
		}
		return paths;
	}

	public PageManager getPageSettingsManager()
	{
		return this;
	}

	public void saveSetting(PageSettings inSettings)
	{
		inSettings.save();
	}

	public PageManager getRepository()
	{
		return this;
	}

	public FileItem getStub(String inPath)
	{
		return new FileItem(inPath, new File(fieldRoot, inPath));
	}
}
