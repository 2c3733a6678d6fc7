package ixnotia.sa.handler;

import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.HTTPRequest;
import ixnotia.sa.wserver.HTTPResponse;
import ixnotia.sa.wserver.RequestHandler;

import java.io.IOException;
import java.io.PrintStream;
import java.util.StringTokenizer;

/**
 * Handles "/Post?doc=&lt;url&gt;&amp;data=&lt;body&gt;", the result frame of a search link
 * source queried with POST (SearchLinkHandler): a page whose form posts the fields of
 * the body to the url as soon as it is loaded.
 */
public class PostHandler implements RequestHandler {
	public void service(HTTPRequest req, HTTPResponse res) throws IOException {
		String doc = req.getUnEscapedParameter("doc");
		String data = req.getUnEscapedParameter("data");
		res.flushHeaders();
		PrintStream out = res.getPrintStream();
		out.println("<html><body onload=\"document.forms[0].submit();\">");
		out.println("<form method=POST action=\"" + WebUtil.htmlEscape(doc) + "\">");
		StringTokenizer pairs = new StringTokenizer(data, "&");
		while (pairs.hasMoreTokens()) {
			String pair = pairs.nextToken();
			int i = pair.indexOf('=');
			String name = (i == -1) ? pair : pair.substring(0, i);
			String value = (i == -1) ? "" : pair.substring(i + 1);
			out.println("<input type=hidden name=\"" + WebUtil.htmlEscape(WebUtil.unEscape(name))
				+ "\" value=\"" + WebUtil.htmlEscape(WebUtil.unEscape(value)) + "\">");
		}
		out.println("<noscript><input type=submit value=\"Search\"></noscript>");
		out.println("</form></body></html>");
		out.flush();
	}
}
