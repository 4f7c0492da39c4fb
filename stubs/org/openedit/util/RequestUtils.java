// Stands in for the host: makes a request for another page.
package org.openedit.util;

import org.openedit.WebPageRequest;
import org.openedit.page.Page;
import org.openedit.users.User;

public class RequestUtils
{
	public WebPageRequest createPageRequest(Page inPage, Object inRequest, Object inResponse, User inUser, URLUtilities inUrlUtil)
	{
		WebPageRequest req = new WebPageRequest(inPage);
		req.setUser(inUser);
		req.putPageValue("url_util", inUrlUtil);
		return req;
	}
}
