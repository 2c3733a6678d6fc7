/*
 * Sends the frameset page for viewing documents from the user's current search result, or
 * redirects to /SearchPage when there is no result or it has no hits. A hide parameter updates the
 * user profile's highlighter setting, which then sets the middle frame's height and page. The top
 * frame loads /HitNavigation with the same parameters and the bottom frame starts at a loading
 * page.
 */
package ixnotia.sa.handler;

import ixnotia.sa.dsearch.SearchResult;
import ixnotia.sa.dsearch.UserProfile;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.HTTPRequest;
import ixnotia.sa.wserver.HTTPResponse;
import ixnotia.sa.wserver.RequestHandler;

import java.io.IOException;
import java.io.PrintStream;

public class ViewHandler implements RequestHandler, WebConstants {
	public void service(HTTPRequest req, HTTPResponse resp) throws IOException {
			PrintStream out = resp.getPrintStream();
			SearchResult sr = req.getUserStatus().getSearchResult(req, false);
			if(sr==null || sr.getTotalHitNo()==0) {
				//no results, have the user search again
				resp.sendRedirect("/SearchPage");
				return;
			}
			// The expiry and the stored hide setting are applied before flushHeaders, after which
			// only body output follows.
			resp.setExpires(ONE_DAY);
			UserProfile upro = req.getUserStatus().getUserProfile();
			String hide = req.getUnEscapedParameter("hide");
			// hide=1 hides the highlighter and any other value shows it; the choice is kept in the
			// profile for later requests.
			if(hide!=null) upro.setHideHighlighter(hide.equals("1"));
			resp.flushHeaders();
			boolean hideMatchedWord = upro.getHideHighlighter();
			String norHeight;
			String brwHeight;
			// Row heights in pixels differ by browser; a hidden highlighter shrinks the middle row
			// to 1 and shows /black_line.htm instead of /blank.htm.
			if(req.isInternetExplorer()) {
				norHeight = "47";
				brwHeight = "26";
			} else{
				norHeight = "53";
				brwHeight = "33";
			}
			out.println("<title>Express: View selected documents</title>");
			out.println("<SCRIPT LANGUAGE=\"JavaScript\">");
			out.println("<!--");
			out.println(" var pageName = \"GO_Network_Express_View_Page\";");
			out.println("//-->");
			out.println("</SCRIPT>");
			out.println("<FRAMESET ROWS=\""+norHeight+","+(hideMatchedWord?"1":brwHeight)+",*\""
					+"  BORDER=0 FRAMESPACING=0 FRAMEBORDER=NO>");
			out.println("<FRAME src=\""+WebUtil.htmlEscape("/HitNavigation?"+req.getParamString())+
					"\" NAME=\"RESULT_TOP_FRAME\" SCROLLING=\"NO\" MARGINWIDTH=0 MARGINHEIGHT=0>");
			out.println("<FRAME src=\""+(hideMatchedWord?"/black_line.htm":"/blank.htm")+
					"\" NAME=\"VIEW_MATCH_FRAME\" SCROLLING=\"NO\" MARGINWIDTH=0 MARGINHEIGHT=0>\r\n");
			out.println("<FRAME src=\"/loading.htm\" NAME=\"RESULT_DOC_FRAME\" TOPMARGIN=0 LEFTMARGIN=0 MARGINWIDTH=0 MARGINHEIGHT=0>");
			out.println("</FRAMESET>");
			out.flush();
	}
}
