// Stands in for the host: one request for a page, with its parameters, page values and response.
package org.openedit;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.openedit.page.Page;
import org.openedit.users.User;

public class WebPageRequest
{
	protected Page fieldPage;
	protected User fieldUser;
	protected Map<String, String[]> fieldParameters = new HashMap<String, String[]>();
	protected Map<String, Object> fieldPageValues = new LinkedHashMap<String, Object>();
	protected OutputStream fieldOutputStream = new ByteArrayOutputStream();
	protected String fieldRedirectUrl;

	public WebPageRequest(Page inPage)
	{
		fieldPage = inPage;
	}

	public Page getPage()
	{
		return fieldPage;
	}

	public User getUser()
	{
		return fieldUser;
	}

	public void setUser(User inUser)
	{
		fieldUser = inUser;
	}

	public String getPathUrl()
	{
		return getPage().getPath();
	}

	public String getLocale()
	{
		return "en";
	}

	public Object getRequest()
	{
		return null; // no servlet request in this stand-in
	}

	public Object getResponse()
	{
		return null;
	}

	public OutputStream getOutputStream()
	{
		return fieldOutputStream;
	}

	public String getRedirectUrl()
	{
		return fieldRedirectUrl;
	}

	public void redirect(String inPath)
	{
		fieldRedirectUrl = inPath;
	}

	public String getRequestParameter(String inName)
	{
		String[] values = getRequestParameters(inName);
		return values == null ? null : values[0];
	}

	public String[] getRequestParameters(String inName)
	{
		return fieldParameters.get(inName);
	}

	public void setRequestParameter(String inName, String... inValues)
	{
		fieldParameters.put(inName, inValues);
	}

	public Map<String, Object> getPageValues()
	{
		return fieldPageValues;
	}

	public Object getPageValue(String inName)
	{
		return fieldPageValues.get(inName);
	}

	public void putPageValue(String inName, Object inValue)
	{
		fieldPageValues.put(inName, inValue);
	}

	public void putProtectedPageValue(String inName, Object inValue)
	{
		putPageValue(inName, inValue);
	}

	/** Request parameters first, then page values, then the page's properties. */
	public String findValue(String inName)
	{
		String value = getRequestParameter(inName);
		if (value == null && getPageValue(inName) != null)
		{
			value = String.valueOf(getPageValue(inName));
		}
		return value == null ? getPage().getProperty(inName) : value;
	}

	/** The request serves as its own page streamer. */
	public WebPageRequest getPageStreamer()
	{
		return this;
	}

	public boolean canDo(String inPermission, String inPath)
	{
		return Boolean.parseBoolean(getPage().getPageManager().getPage(inPath).getProperty(inPermission));
	}
}
