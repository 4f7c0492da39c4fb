// Stands in for the host: a file or folder under the web root, with its settings.
package org.openedit.page;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.openedit.WebPageRequest;
import org.openedit.generators.Output;
import org.openedit.page.manage.PageManager;
import org.openedit.repository.filesystem.FileItem;

public class Page
{
	protected PageManager fieldPageManager;
	protected String fieldPath;
	protected PageSettings fieldPageSettings;

	public Page(PageManager inPageManager, String inPath)
	{
		fieldPageManager = inPageManager;
		fieldPath = inPath;
	}

	public String getPath()
	{
		return fieldPath;
	}

	public PageManager getPageManager()
	{
		return fieldPageManager;
	}

	public FileItem getContentItem()
	{
		return getPageManager().getRepository().getStub(getPath());
	}

	public boolean exists()
	{
		return getContentItem().exists();
	}

	public boolean isFolder()
	{
		return getPath().endsWith("/") || getContentItem().getFile().isDirectory();
	}

	public String getParentPath()
	{
		String path = getPath().endsWith("/") ? getPath().substring(0, getPath().length() - 1) : getPath();
		return path.contains("/") ? path.substring(0, path.lastIndexOf('/') + 1) : null;
	}

	/** A folder's settings are its _site.xconf; a page's are the .xconf beside it. */
	public PageSettings getPageSettings()
	{
		if (fieldPageSettings == null)
		{
			String path = isFolder() ? getPath().replaceFirst("/?$", "/_site.xconf") : getPath().replaceFirst("(\\.[^./]*)?$", ".xconf");
			fieldPageSettings = new PageSettings(getPageManager().getRepository().getStub(path));
		}
		return fieldPageSettings;
	}

	/** Read from the page's own settings, then from its folders'. */
	public String getProperty(String inName)
	{
		String value = getPageSettings().getPropertyValue(inName);
		if (value == null && getParentPath() != null)
		{
			value = getPageManager().getPage(getParentPath()).getProperty(inName);
		}
		return value;
	}

	public String getProperty(String inName, String inLanguage)
	{
		return getProperty(inName);
	}

	public String getCharacterEncoding()
	{
		return "UTF-8";
	}

	public InputStream getInputStream() throws IOException
	{
		return getContentItem().getInputStream();
	}

	public Reader getReader() throws IOException
	{
		return new InputStreamReader(getInputStream(), getCharacterEncoding());
	}

	/** Renders the page: its file as it is. */
	public void generate(WebPageRequest inReq, Output inOut) throws IOException
	{
		try (InputStream in = getInputStream())
		{
			in.transferTo(inOut.getStream());
		}
	}
}
