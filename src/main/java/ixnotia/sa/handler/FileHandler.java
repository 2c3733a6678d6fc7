package ixnotia.sa.handler;

import ixnotia.sa.wserver.HTTPRequest;
import ixnotia.sa.wserver.HTTPResponse;
import ixnotia.sa.wserver.RequestHandler;
import ixnotia.sa.wserver.WebContext;

import java.io.IOException;

/**
 * Handles "/" and every path no other handler is mapped to.
 * "/" goes on to the page named by "catpg", else to the search page of the
 * user's current category, with the category list shown. Any other path is a file: "/hldocs/..." and
 * "/categories/..." come from the data directory, the rest from the web root.
 */
public class FileHandler implements RequestHandler {
	public void service(HTTPRequest req, HTTPResponse res) throws IOException {
		String path = req.getPath();

		if (path.equals("/")) {
			String page = req.getUnEscapedParameter("catpg");
			if (page == null)
				page = "/SearchPage?hidenav=0";
			res.sendRedirect(page);
			return;
		}

		// WebThread has refused paths with ".." already
		if (path.indexOf("/hldocs/") == 0 || path.indexOf("/categories/") == 0)
			res.sendFile(WebContext.DIR_DATA + path);
		else
			res.sendFile(WebContext.ROOT + path);
	}
}
