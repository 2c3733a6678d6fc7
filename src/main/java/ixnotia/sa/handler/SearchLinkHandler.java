/*
 * Serves search-link requests for one category: it waits for the category to load, picks one of
 * the category's search sources and answers in one of two ways chosen by the request path. On
 * /SearchLink it builds the source's target, either a GET URL or a /Post URL carrying form data,
 * and sends a frame template pointing at it, or redirects to the category's search page when
 * placeholders remain. On other paths it renders the top bar with source choices, a save-search
 * script and related-category links. The user's SLProfile is shared state: keyword, preferred
 * source and recent queries are written to it, and its default parameters fill the built URL.
 */
package ixnotia.sa.handler;

import ixnotia.sa.dsearch.Category;
import ixnotia.sa.dsearch.SLProfile;
import ixnotia.sa.dsearch.SearchEngine;
import ixnotia.sa.dsearch.UserProfile;
import ixnotia.sa.dsearch.UserStatus;
import ixnotia.sa.parser.InputParser;
import ixnotia.sa.util.Log;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.HTTPRequest;
import ixnotia.sa.wserver.HTTPResponse;
import ixnotia.sa.wserver.RequestHandler;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class SearchLinkHandler implements RequestHandler, WebConstants {

	/**
	 * Slot indexes into the two-entry tlabels/tvalues arrays used with res_sl_tmpl.htm.
	 */
	private static final int LABEL_TOP_PARAM = 0;
	private static final int LABEL_DOC_URL = 1;

	/**
	 * Slot indexes into the eight-entry arrays for res_sl_top.htm; they must follow the order of
	 * the tlabels array built further down.
	 */
	private static final int LABEL_PARAM = 0;
	private static final int LABEL_ALTERNATIVES = 1;
	private static final int LABEL_RELATED_CATEGORY = 2;
	private static final int LABEL_TOTAL = 3;
	private static final int LABEL_BOOKMARK = 4;
	private static final int LABEL_BOTTOM_URL = 5;
	private static final int LABEL_BOTTOM_TITLE = 6;
	private static final int LABEL_SAVE_URL = 7;

public void service(HTTPRequest req, HTTPResponse resp)
	throws IOException {

		UserStatus userStatus = req.getUserStatus();
		UserProfile userProfile = userStatus.getUserProfile();
		String catId = req.getCategoryID();
		//try opening the category
		Category cat = Category.getCat(catId, true);
		// An unloaded category gets up to 30 seconds to load before the request gives up on it.
		if(cat!=null && !cat.isLoaded()) {//Not loaded yet
			//wait up to 30 seconds for it to load
			cat.updateFromCreator(true, 30000L);
		} 
		// Looked up again after the wait so the checks below see the category's current state.
		cat = Category.getCat(catId, true);
		//Any available?
		if( cat == null || !cat.isLoaded() ) {
			// Failure pages are chosen in order: missing category, update in progress, removed by
			// an update, then any other error.
			if(cat==null) {//no such category given
				resp.sendResponseFromTemplate("cat_notexist.htm", null, null, userProfile);
			} else if(cat.isUpdating()) {//being updated
				resp.sendResponseFromTemplate("cat_notready.htm", null, null, userProfile);
			} else if(cat.getStatus()==Category.STATUS_UPDATE_REMOVED) {//unavailable this time
				resp.sendResponseFromTemplate("cat_notexist.htm", null, null, userProfile);
			} else {//Error occurs
				resp.sendResponseFromTemplate("cat_err.htm", null, null, userProfile);
			}
			return;
		}

		//if successful, process the request
		SLProfile sp = (SLProfile)userStatus.getProfile(req);
		//get all passed-in parameters
		Hashtable requestParams = (Hashtable)(req.getParameters().clone());
		//set the default query string
		String qt = (String)requestParams.get("qt");
		if (qt != null) sp.setKeyword(WebUtil.unEscape(qt));

		//remove navigation parameters
		requestParams.remove("col");
		requestParams.remove("cat");
		requestParams.remove("recent");
		requestParams.remove("save");
		requestParams.remove("x");
		requestParams.remove("y");
		requestParams.remove("setsrc");
		requestParams.remove("url");

		// displayName stays null when neither sname nor qt is given, which blanks the "You
		// searched for" text; sname alone falls back to "No Name" for the event log.
		String sname = req.getParameter("sname");		// search name for saving
		if (sname == null) sname = req.getParameter("qt");
		String displayName = sname;
		if (sname == null) sname = "No Name";

		//build the query string from the remaining parameters
		String queryString =  WebUtil.toQueryParamString(requestParams);

		//now see what sources are available in current context
		Vector sourceIDs = cat.getSourceIDs();
		Vector sources = new Vector();
		SearchEngine src = null; 
		// IDs that do not resolve to a source are skipped, so sources may be shorter than
		// sourceIDs.
		for(int i=0, total=sourceIDs.size(); i<total; i++) {
			src = SearchEngine.getSource((String)sourceIDs.elementAt(i));
			if(src!=null) sources.addElement(src);
		}
		String path = req.getPath();
		// Only requests on /SearchLinkTop record a recent query, saved as a /SearchLink link.
		if( path.equals("/SearchLinkTop") ) 
			sp.addRecentQuery("/SearchLink"+'?'+queryString);
		
		if(sources.size()==0) {
			// With no usable source, /SearchLink still gets its frame template with a blank
			// document; other paths get the no_sources page.
			if( path.equals("/SearchLink") ) {
				resp.setExpires(ALWAYS_EXPIRE);
				String tlabels[] = { 
					"$EXP_TOP_PARAM",
					"$EXP_DOC_URL"
				};
				String tvalues[] = new String[tlabels.length];
				tvalues[LABEL_TOP_PARAM] = req.getParamString();
				tvalues[LABEL_DOC_URL]  = "/blank.htm";
				resp.sendResponseFromTemplate("res_sl_tmpl.htm", tlabels, tvalues, userProfile);
			} else resp.sendResponseFromTemplate("no_sources.htm", null, null, userProfile);
			return;
		}
		//pick the requested or preferred source, else the first one
		String newCol = req.getUnEscapedParameter("col");
		// Example: with sources [A, B], col=B selects B; col=Z is not in the list and is replaced
		// by "", so unless that lookup finds a source the first resolved source, A, is used and
		// stored as preferred.
		if(newCol==null)
			newCol = sp.getPreferredSource();
		if(!sourceIDs.contains(newCol))
			newCol = "";
		src = SearchEngine.getSource(newCol);
		if(src==null) {
			src = (SearchEngine)sources.elementAt(0);
			newCol = src.getID();
		} 
		sp.setPreferredSource(newCol);

		//now change it to query string
		queryString = WebUtil.toQueryParamString(requestParams);
		//get the default parameters from SLProfile
		Hashtable otherValues = sp.getDefaultParams();
		
		//if a search link with SL category, get the doc to display first
		if(path.equals("/SearchLink")) {
			resp.setExpires(ALWAYS_EXPIRE);
			String tlabels[] = { 
				"$EXP_TOP_PARAM",
				"$EXP_DOC_URL"
			};
			String tvalues[] = new String[tlabels.length];
			String qs = queryString;
			String parserName = src.getInputParser();
			// An empty parser name leaves the query string as it is; if loading or running the
			// parser throws, qs also stays the unparsed query string.
			if(parserName.length()>0) {
				InputParser parser = null;
				//instantiate
				try {
					parser = (InputParser) Class.forName(parserName).newInstance();
					qs = parser.parse(queryString);
				} catch(Exception e) {
					Log.error_log.println("Error instantiating parser "+parserName);
					Log.error_log.print(Log.LOG_LEVEL_ALL, e);
				}
			}
			String newUrl;
			int unResolvedCount = -1;
			// A null parse result sends the document frame to a no-result page; unResolvedCount
			// stays -1, so the template is sent.
			if(qs==null) {
				newUrl = "/no_result_sl.htm";
				tvalues[LABEL_TOP_PARAM] = req.getParamString()+"&url="+WebUtil.escape(newUrl);
			} else {
				Hashtable parsedParams = new Hashtable();
				WebUtil.parseNameValuePairs(parsedParams, qs, "&", "=");
				// For GET, the parsed search terms and then the profile's default parameters are
				// filled into the host document URL; any '$' left afterwards counts as an
				// unresolved placeholder.
				if(src.getMethod()==SearchEngine.GET) {
					newUrl = WebUtil.toQueryParamString(src.getHostDoc(), parsedParams);
					newUrl = WebUtil.toQueryParamString(newUrl, otherValues);
					unResolvedCount = newUrl.indexOf("$");
					tvalues[LABEL_TOP_PARAM] = req.getParamString()+"&url="+WebUtil.escape(newUrl);
				} else { //POST
					String postData = WebUtil.toQueryParamString(src.getPostData(), parsedParams);
					postData = WebUtil.toQueryParamString(postData, otherValues);
					newUrl = "/Post?doc="+WebUtil.escape(src.getHostDoc())+"&data="+WebUtil.escape(postData);
					unResolvedCount = postData.indexOf("$");
					tvalues[LABEL_TOP_PARAM] = req.getParamString()+"&url="+WebUtil.escape(src.getHome());
				}
			}
			// A remaining placeholder means the search cannot run as a link, so the user goes to
			// the category's search page with the same terms.
			if( unResolvedCount != -1 ) {//still unresolved, go to SearchPage
				resp.sendRedirect(cat.getSearchPage()+'&'+queryString);
			} else {//so send the doc URL to top frame
				tvalues[LABEL_DOC_URL] = newUrl;
				resp.sendResponseFromTemplate("res_sl_tmpl.htm", tlabels, tvalues, userProfile);
			}

			Log.event_log.println(
				userProfile.getUserId()+", FINDER, "+
				cat.getID()+", "+cat.getName()+", ViewDocument, ["+
				WebUtil.unEscape(sname)+"], "+newUrl+", ["+
				SearchEngine.getSource(newCol).getName()+"]"
				);
			return; //done for SL
		}

		// Top-bar mode: every path other than /SearchLink ends here.
		resp.setExpires(ALWAYS_EXPIRE);
		String tlabels[] = new String[] {
			"$EXP_PARAM",
			"$EXP_ALTERNATIVES",
			"$EXP_RELATED_CATEGORY",
			"$EXP_TOTAL",
			"$EXP_BOOKMARK",
			"$EXP_BOTTOM_URL",
			"$EXP_BOTTOM_TITLE",
			"$EXP_SAVE_URL"
		};
		String tvalues[] = new String[tlabels.length];


		tvalues[LABEL_PARAM] = queryString;
		String bottomUrl = req.getUnEscapedParameter("url");
		// The url parameter is read from the request because it was removed from requestParams; it
		// is null when absent.
		tvalues[LABEL_BOTTOM_URL] = (bottomUrl == null) ? null : WebUtil.htmlEscape(bottomUrl);

		//build selection list
		StringBuffer listBox = new StringBuffer();
		// Each option links back to /SearchLink with the chosen col and is numbered from 1 in the
		// order of sources; the current source is pre-selected.
		for(int i=0, total=sources.size(); i<total; i++) {
			SearchEngine engine = (SearchEngine)sources.elementAt(i);
			String ID = engine.getID();
			if(ID.equals(newCol))
				listBox.append("<option selected ");
			else
				listBox.append("<option ");

			listBox.append("value=\""+WebUtil.htmlEscape("/SearchLink?"+queryString+"&col="+ID)+"\">");
			listBox.append(String.valueOf(i+1)+". "+
				WebUtil.htmlEscape(engine.getName())).append("&nbsp;&nbsp;");
		}
		tvalues[LABEL_ALTERNATIVES] = 
		"<font size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\"><b>View results from source:&nbsp;&nbsp;</b></font>"+
			listBox.toString();
		tvalues[LABEL_TOTAL]  = String.valueOf(sources.size());


		//prepare add-to-saved-collection functionality
		String returnUrl="/SearchLink"+"?cat="+catId+'&'+queryString;
		String saveUrl = "/AddSaveSearch"+"?cat="+WebUtil.htmlEscape(catId)
			+"&pg="+WebUtil.escape(returnUrl);
		tvalues[LABEL_SAVE_URL] = "<SCRIPT LANGUAGE=\"JavaScript\"><!--  \n "
			+"var saveURL = \""
			+WebUtil.javascriptEscape(saveUrl)
			+"\"; \n //-->\n</SCRIPT>";
		tvalues[LABEL_BOOKMARK]  = "<a href=\"javascript:saveSearch('"+WebUtil.javascriptEscape(WebUtil.unEscape(displayName))+"')\">Save this search</a>";
		tvalues[LABEL_BOTTOM_TITLE]  = src.getName()+" -> "+WebUtil.htmlEscape(WebUtil.unEscape(displayName));

		// Related categories that cannot be found are skipped; search-type categories get links
		// that rerun the current terms, other types link to their category page.
		Vector relatedCats = cat.getRelatedCatIDs();
		StringBuffer cats = new StringBuffer();
		for(int j=0, total=relatedCats.size(); j<total; j++) {
			String cid = (String)relatedCats.elementAt(j);
			Category rcat = Category.getCat(cid, false);
			if(rcat==null) continue;
			if(rcat.getType()==Category.TYPE_DS)
				cats.append("<a target=\"_parent\" href=\""+WebUtil.htmlEscape("/Titles?"
						+queryString+ "&cat="+cid)+"\">");
			else if(rcat.getType()==Category.TYPE_SEARCH_LINK)
				cats.append("<a target=\"_parent\" href=\""+WebUtil.htmlEscape("/SearchLink?"
						+queryString+"&cat="+cid)+"\">");
			else
				cats.append("<a target=\"_parent\" href=\""+WebUtil.htmlEscape("/Category?cat="+cid)+"\">");
			cats.append(WebUtil.htmlEscape(rcat.getName())+"</a>&nbsp;&nbsp;");
		}
		if(displayName != null ) {
			// Example: a 75-character search name is cut to its first 60 characters followed by
			// "...".
			if(WebUtil.unEscape(displayName).length()>60)
				tvalues[LABEL_RELATED_CATEGORY] = 
				"<font size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\" >You searched for: <b><font size=2>"
				+WebUtil.htmlEscape(WebUtil.unEscape(displayName).substring (0,60))+"...</font></b></font>";
			else
				tvalues[LABEL_RELATED_CATEGORY] = 
				"<font size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\" >You searched for: <b><font size=2>"
				+WebUtil.htmlEscape(WebUtil.unEscape(displayName))+"</font></b></font>";
		} else tvalues[LABEL_RELATED_CATEGORY] = 
				"<font size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\" >&nbsp;</font>";
		
		// Related-category links are appended after the search text in the same slot.
		if(cats.length()>0) tvalues[LABEL_RELATED_CATEGORY] = 
				tvalues[LABEL_RELATED_CATEGORY] + 
				"<font size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\" >&nbsp;&nbsp;Repeat search with categories: "
				+cats.toString()+"</font>"; 

		resp.sendResponseFromTemplate("res_sl_top.htm", tlabels, tvalues, userProfile);

		// One NewQuery event is logged per top-bar response.
		Log.event_log.println(
			userProfile.getUserId()+", FINDER, "+
			cat.getID()+", "+cat.getName()+", NewQuery, ["+
			WebUtil.unEscape(sname)+"], ["+
			SearchEngine.getSource(newCol).getName()+"]"
			);
	}
}
