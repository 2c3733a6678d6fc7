/*
 * Builds the search page for one category and also answers three side paths: /SiteClick,
 * /SearchBand and /AddSaveSearch. service copies the request, response, user profile and category
 * into instance fields. It settles the side paths and any error page first. Otherwise it fills a
 * label array and a parallel replace array with HTML and JavaScript fragments and renders them
 * through a template file. getCollections and getModeString supply the source picker and
 * search-mode rows, initJavascriptVar turns each recent query into script assignments, and
 * getQueryName gives each one a display name; isCategorySite reads the fields service sets, so it
 * only works during service.
 */
package ixnotia.sa.handler;

import ixnotia.sa.dsearch.Category;
import ixnotia.sa.dsearch.DSProfile;
import ixnotia.sa.dsearch.GenericProfile;
import ixnotia.sa.dsearch.SLProfile;
import ixnotia.sa.dsearch.SearchEngine;
import ixnotia.sa.dsearch.SearchResult;
import ixnotia.sa.dsearch.UserProfile;
import ixnotia.sa.dsearch.UserStatus;
import ixnotia.sa.parser.Item;
import ixnotia.sa.util.Log;
import ixnotia.sa.util.NamedSite;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.HTTPRequest;
import ixnotia.sa.wserver.HTTPResponse;
import ixnotia.sa.wserver.RequestHandler;
import ixnotia.sa.wserver.UpdateThread;
import ixnotia.sa.wserver.WebContext;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implementing WebConstants lets constants such as ALWAYS_EXPIRE and ONE_DAY be used unqualified
 * below.
 */
public class SearchPageHandler implements RequestHandler, WebConstants {

	// labels in template files
	static private int LABEL_HISTORY = 0;
	/**
	 * Each LABEL_ value is the position of its placeholder in the label array built in service and
	 * indexes the same slot of the replace array, so adding or reordering a placeholder means
	 * renumbering these to match.
	 */
	static private int LABEL_SERIAL_NO = 1;
	static private int LABEL_COLLECTIONS = 2;
	static private int LABEL_ACTION = 3;
	static private int LABEL_RECENT_QUERY = 4;
	static private int LABEL_INIT_RECENT_QUERY = 5;
	static private int LABEL_TOTAL_RECENT = 6;
	static private int LABEL_RESULT_PAGE_TABS = 7;
	static private int LABEL_RECENT_RESULT_TAB = 8;
	static private int LABEL_FIELD_TEMPLATE = 9;
	static private int LABEL_MODE = 10;
	private static final int LABEL_SITES = 11;
	private static final int LABEL_AD = 12;
	private static final int LABEL_SAVESEARCH_LINKS = 13;
	private static final int LABEL_SOURCES_MODE = 14;
	
	
	
	/**
	 * Returns the display name of a recent query URL: the value of sname if present, else of qt,
	 * else the whole string. It uses a plain substring search, so the first occurrence wins. For
	 * example, "/Titles?qt=red%20car&sn=4" has no "sname=", finds "qt=", stops at the next '&' and
	 * returns the unescaped "red car".
	 */
	private String getQueryName( String q ){
		String key = "sname=";
		int pos = q.indexOf(key);
		if ( pos == -1 ){
			key = "qt=";
			pos = q.indexOf(key);
		}
		if ( pos == -1 )
			return q;
		
		// With no '&' after the key, the value runs to the end of the string, as in "x?sname=foo",
		// which gives "foo".
		int end = q.indexOf("&", pos);
		if ( end == -1 )
			end = q.length();
		return WebUtil.unEscape(q.substring(pos + key.length(), end));	 
	}
	
	/**
	 * tell whether url is the address of one of the sites ("My links") that
	 * the search page of the current category links through /SiteClick
	 */
	private boolean isCategorySite( String url ){
		// Relies on cat, cat_id and user_profile being set by service first. A URL matches only if
		// it equals exactly the url of a site in this category's site order, found in the user's
		// profile first and then the folder profile. This is the same lookup that builds the My
		// links list, so only links the page itself offered are redirected.
		GenericProfile site_profile = (cat == null) ? null : (GenericProfile)user_profile.getProfile(cat_id);
		if ( site_profile == null )
			return false;
		GenericProfile folder_profile = (GenericProfile)cat.getProfile();
		Vector site_order = site_profile.getSiteOrder();
		for ( int i = 0; i < site_order.size(); i++ ){
			String key = (String)site_order.elementAt(i);
			NamedSite site = site_profile.getNamedSite(key);
			if ( site == null && folder_profile != null )// try the folder profile
				site = folder_profile.getNamedSite(key);
			if ( site != null && url.equals(site.url) )
				return true;
		}
		return false;
	}
	
	/**
	 * append the Java script assignments for the parameters of one query
	 * @param out - buffer receiving the script
	 * @param vars - collects the names of all variables used
	 * @param pos - the array index to assign
	 * @param q - the query URL
	 */
	 static void initJavascriptVar(StringBuffer out, Vector vars,
									 int pos, String q){
		Hashtable	table;
		// Only the part after the first '?' is parsed; a string with no '?' is parsed whole, so
		// both "/Titles?qt=a" and "qt=a" give the same pairs.
		int indexOfQ = q.indexOf("?");
		if ( indexOfQ != -1)
			q = q.substring(indexOfQ + 1);
		table = new Hashtable();
		WebUtil.parseNameValuePairs(table, q, "&", "=");
		Enumeration keys = table.keys();
		while( keys.hasMoreElements() ){
			Object var = keys.nextElement();
			// A pair with an empty name would produce an unusable window[''] entry, so it is
			// skipped.
			if ( ((String)var).length() == 0 )
				continue;
			// vars keeps each name once, in first-seen order, so the caller can create each array
			// once even when many queries share a parameter such as qt.
			if ( !vars.contains(var) )
				vars.addElement(var);
			// Writes one indexed assignment per pair. For example, pos 0 and "qt=cats&sn=5" give
			// window['qt'][0] = 'cats'; and window['sn'][0] = '5'; in Hashtable enumeration order,
			// with values unescaped from the URL and then escaped for a JavaScript string.
			out.append("window['" + WebUtil.javascriptEscape((String)var) + "']" +
				"[" + pos + "] = '" +
				WebUtil.javascriptEscape(WebUtil.unEscape((String)table.get(var))) + "';\r\n");
				
		}
		// The blank line only separates one query's block from the next.
		out.append("\r\n");

	}	
		
	/**
	 * Per-request state: service overwrites all of these at its start, and isCategorySite reads
	 * them, so they describe the current request only while service runs, and overlapping calls on
	 * one instance would overwrite each other's values.
	 */
	private UserStatus userStatus;
	private UserProfile user_profile;
	private String cat_id;
	private Category cat;
	private GenericProfile profile;
	private HTTPRequest req;
	private HTTPResponse res;	
	
	/**
	 * the handler to handle http request 
	 */
	public void service(HTTPRequest _req, HTTPResponse _res)throws IOException {
		// set cache control
		_res.setExpires(ALWAYS_EXPIRE);// expired one day ago
	
		// These assignments must come before the /SiteClick branch because isCategorySite reads
		// cat, cat_id and user_profile.
		req = _req;
		res = _res;
		userStatus = req.getUserStatus();
		user_profile = userStatus.getUserProfile();
		cat_id = req.getCategoryID();
		cat = Category.getCat(cat_id, true); // get without update
		// log a click on a related site and redirect to it if it is one of the category's sites
		if(req.getPath().equals("/SiteClick")) {
			
			// Both parameters come from the link written in the My links section, where name and
			// url were escaped.
			String name = req.getUnEscapedParameter("name");
			String url = req.getUnEscapedParameter("url");
			if(name != null && url != null ) {
				// The click is logged whenever both parameters are present, even if the URL then
				// fails the category check.
				Log.event_log.println(user_profile.getUserId() + ", " + "FINDER" + ", " + cat.getID() + ", " + cat.getName() + ", " + "RelatedSite" +	", " + name + ", " + url);
			}
			
			// Redirects only to a URL that is one of this category's listed sites; a missing or
			// unlisted URL goes to the root page instead.
			if(url != null && isCategorySite(url) ) {
				res.sendRedirect(url);
				
			} else {
				res.sendRedirect("/");
			}
			
			return;
		}
		
		// The if guards only the update call, which waits up to 30000 ms. The following re-fetch
		// runs in every case, so cat shows the result of any update before the checks below.
		if ( cat != null && !cat.isLoaded() )
			cat.updateFromCreator(true, 30000L);// update at once
			cat = Category.getCat(cat_id, true); // again
			// Ends with one of three templates: not-exist for a missing or removed category,
			// not-ready while an update is running, and a generic error for any other unloaded
			// state.
			if ( cat == null || !cat.isLoaded() ){
				if ( cat == null ){
					res.sendResponseFromTemplate("cat_notexist.htm", null, null, user_profile);
					return;					
				}
				else if ( cat.isUpdating() ){
					res.sendResponseFromTemplate("cat_notready.htm", null, null, user_profile);
					return;
				}
				else
				if ( cat.getStatus() == Category.STATUS_UPDATE_REMOVED ) {
					res.sendResponseFromTemplate("cat_notexist.htm", null, null, user_profile);
					return;
				}
				else{
					res.sendResponseFromTemplate("cat_err.htm", null, null, user_profile);
					return;
				}
			}
			
			// get the profile
			profile = (GenericProfile)user_profile.getProfile(cat_id);
			// Without the user's profile for this category the page cannot be built, so a
			// diagnostic page lists the category's details instead.
			if ( profile == null ){
				String[] label = {"$EXP_ERROR_INFO", "$EXP_RECOMMEND" };
				String[] replace = new String[label.length];
				// The doubled backslashes put the characters \r\n into the output, so the text is
				// meant for a JavaScript string literal; free-text fields are escaped for that
				// context and dates for HTML.
				replace[0] = "ID: " + cat.getID() + "\\r\\n" +
				"Name: " + WebUtil.javascriptEscape(cat.getName()) + "\\r\\n" +
				"Parent ID: " + cat.getParent() + "\\r\\n" +
				"Type: " + cat.getType() + "\\r\\n" +
				"Creator: " + WebUtil.javascriptEscape(cat.getCreator()) + "\\r\\n" +
				"Sharing: " + ( cat.isPrivate() ? "Private" : 	"Public" ) +
					"\\r\\n" +
					"Status: " + (cat.isLocal() ? "local" : cat.isLoaded() ? "loaded" : "unloaded" ) + "\\r\\n" +
					"Last modified: " + WebUtil.htmlEscape(new Date(cat.getLastModifyTime()).toString()) + "\\r\\n" +
					"Last updated: " + ( cat.isUpdating() ? "updating now..." :
										WebUtil.htmlEscape(new Date(cat.getLastUpdateTime()).toString()) + " (" +
												WebUtil.htmlEscape(cat.getStatusString()) + ")" ) +
												"\\r\\n" +
				"Frequency: " + Long.toString(cat.getFrequency()/ONE_DAY) +
					"\\r\\n" +
				"Keywords: " + WebUtil.javascriptEscape(WebUtil.getString(cat.getKeywords())) +
				"\\r\\n" +
				"Description: " + WebUtil.javascriptEscape(cat.getDescription()) + "\\r\\n";
				// A locally modified category points to the administration page; any other gets an
				// update link whose catid is left as the $EXP_ID placeholder, not the ID itself.
				replace[1] = (cat.isLocal() ?
								"<p>This category has been modified locally. "
								+"Please make sure the category has been properly configured in "
								+"<a href=\"javascript:displayDoc('Preference', '/admin/',570,425);\">Category Administration</a>."
								: "<p>We recommend that you "
								+"<a href=\"/UpdateNow?catid=$EXP_ID&rd=%2FSearchPage\">update</a> this category now.");
				
				res.sendResponseFromTemplate("cat_unknown_err.htm", label, replace, user_profile);
				return;
			}
		
			// path selects between the band page, saving a search, and the normal search page
			// below.
			String path = req.getPath();
			boolean siteChanged = false;
			// Any type other than dataset or search link counts as a site category; this picks the
			// sites.htm template later and shows site descriptions in My links.
			if ( cat.getType() != Category.TYPE_DS && cat.getType() != Category.TYPE_SEARCH_LINK ){
				siteChanged = true;
			}
			// get the recent query settings
			String r = req.getParameter("showrecent");
			// showrecent=1 turns the recent-query list on and any other value turns it off; the
			// setting is stored in the profile, so it persists past this request.
			if ( r != null ){
				profile.setShowRecentQuery(r.equals("1"));
			}
			r = req.getParameter("showsource");
			if ( r != null ) {
				// showsource=1 shows the "Where to search" section, and any other value hides it.
				profile.setHideSources(!r.equals("1"));
			}
			
			// The band is a narrow list of the user's categories, each opening its search page
			// with hidenav=1 in the _main frame.
			if ( path.equals("/SearchBand") ){
				// construct the Band page
				String label[] = {"$EXP_MY_CAT" };	// label
				String replace[] = new String[label.length];
			
				StringBuffer table = new StringBuffer();
				
				// The clone keeps the removals below from changing the profile's own list, but
				// "_guide" is also unsubscribed from the profile itself.
				Vector catlist = (Vector)user_profile.getCategoryList().clone();
				if ( catlist.contains("_guide") ) {
					catlist.removeElement("_guide");
					user_profile.unSubscribeCategory("_guide");
				}
				// "Web" is only left out of this list; the subscription stays.
				catlist.removeElement("Web");// we don't show Web category in Band
				Category _cat;
				for ( int i = 0; i < catlist.size(); i++ ){
					_cat = Category.getCat((String)catlist.elementAt(i), false);
					// Unknown IDs and folders are skipped, so the band lists only plain
					// categories.
					if ( _cat == null || _cat.isFolder() ) // don't list folders
						continue;
					table.append("<tr><td width=5><img src=\"/images/dot_clear.gif\" width=5 height=1></td>" +
					"<td><a class=\"WHITE\" style=\"color: white\" target=\"_main\" href=\"/?catpg=" +
					WebUtil.escape("/SearchPage?cat=" + _cat.getID() + "&hidenav=1")+ "\"" +
					"><font color=\"#ffffff\"  size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\">" +
					_cat.getName() + "</font></a></td></tr>");
				}
				// An empty category list still produces an empty table element.
				replace[0] = "<table cellspacing=0 cellpadding=2 borde=0>" + table.toString() + "</table>";
									
				res.sendResponseFromTemplate("searchband_tmpl.htm",
											 label, replace, user_profile);
				return;
		
			} else if ( path.equals("/AddSaveSearch") ){// save one search
				// Stores the name and page URL as a saved search, saves the user status, and
				// answers with the bare text "ok", not a page.
				String name = req.getUnEscapedParameter("sname");
				String url = req.getUnEscapedParameter("pg");
			
				profile.addSavedSearch(name, url);
				userStatus.save();
				res.flushHeaders();
				res.getPrintStream().println("ok");
				Log.event_log.println(user_profile.getUserId() + ", " +
									  "FINDER" + ", " + cat.getID() + ", " +
									  cat.getName() + ", " + "SaveQuery");
				
				return;
			} 
			// srecent is a second, unescaped way to set the same flag as showrecent; it is read
			// after the two early returns, so it only affects the search page.
			r = req.getUnEscapedParameter("srecent");
			if ( r != null ){
				profile.setShowRecentQuery(r.equals("1"));
			}
			

			// construct the search page
			String label[] = {"$EXP_HISTORY", "$EXP_SERIAL_NO", "$EXP_COLLECTIONS", 
							   "$EXP_ACTION", "$EXP_RECENT_QUERY", "$EXP_INIT_RECENT_QUERY",
							   "$EXP_TOTAL_RECENT", "$EXP_RESULT_PAGE_TABS", "$EXP_RECENT_RESULT_TAB",
							   "$EXP_INCLUDE_FIELD_TEMPLATE", "$EXP_MODE", "$EXP_SITES", 
							   "$EXP_AD","$EXP_SAVESEARCH_LINKS", "$EXP_SOURCES_MODE" }; // label
			// Slots left unassigned stay null; for example, the result-page tabs are set only for
			// datasets and the recent-result tab only for search-link categories.
			String replace[] = new String[label.length];

			// check existance of hidenav parameter
			String hidenav = req.getUnEscapedParameter("hidenav");
			// hidenav=1 hides the category list and any other value shows it; this is stored in
			// the user profile, not just applied to this page.
			if(hidenav !=null) {
				user_profile.setHideCatList(hidenav.equals("1"));
			} 
			
			// ad 
			replace[ LABEL_AD] = "<table cellspacing=0 cellpadding=0 border=0><tr><td  valign=center >"
							+HTTPResponse.getAdStr() + "</td>"
							+ "<td width=20><spacer type=block width=10 height=1></td>"
							+ "<td valign=center >"+WebContext.promo + "</td>"
							+"</tr></table>";
						
			// get field search
			String filename = cat.getSearchFieldTemplate();
			// A category with its own field-search file includes it from its directory under
			// DIR_DATA/categories/<id>; otherwise the shared field_qt_tmpl.htm is included.
			if ( filename.length() > 0 )
				replace[ LABEL_FIELD_TEMPLATE ] = "$EXP_FILE_INCLUDE " +
					"\"" + WebContext.DIR_DATA + File.separator + "categories" + File.separator +
						cat.getID() + File.separator + filename + "\"";
			else
				replace[ LABEL_FIELD_TEMPLATE ] = "$EXP_INCLUDE \"field_qt_tmpl.htm\"";
		
			
			// The most recent query is the last element; the code below depends on this order.
			Vector recent = profile.getRecentQuery();
			int total_recent_query = recent.size();
			
			
			int type = cat.getType();
			// Datasets post to /Titles with a fresh serial number from userStatus, and show
			// Results and Pages tabs.
			if ( type == Category.TYPE_DS ){
				// normal dataset
				replace[ LABEL_ACTION ] = "/Titles";
				replace[ LABEL_SERIAL_NO ] =
				"<input type=hidden name=\"sn\" value=\"" + userStatus.getNewSerialNo(cat_id) + "\">";
				// the result page tab
				SearchResult result = userStatus.getSearchResult(cat_id);
				// With no earlier search result, both tabs are plain images; otherwise they link
				// to /Titles and /View for the previous query, and the View link carries a random
				// number so each visit has a different URL.
				if ( result == null )
					replace[LABEL_RESULT_PAGE_TABS] =
					"<img src=\"/images/dot_clear.gif\" width=3 height=1>" +
					"<img src=\"/images/tabs/tab_list_off.gif\"  alt=\"results\" " +
					"width=44 height=19 border=0>" +
					"<img src=\"/images/dot_clear.gif\" width=3 height=1>" +
					"<img src=\"/images/tabs/tab_view_off.gif\"  alt=\"pages\" width=49 "+
					"height=19 border=0>";
				
				else
					replace[LABEL_RESULT_PAGE_TABS] =
						"<img src=\"/images/dot_clear.gif\" width=3 height=1>" +
						"<a href=\"/Titles?qt=" + WebUtil.htmlEscape(result.getQueryString()) + "\">"+
						"<img src=\"/images/tabs/tab_list_off.gif\"  alt=\"results\" " +
						"width=44 height=19 border=0></a>" +
						"<img src=\"/images/dot_clear.gif\" width=3 height=1>" +
						"<a href=\"/View?qt=" + WebUtil.htmlEscape(result.getQueryString()) + "&rand=" +
							Math.abs(WebContext.randomGenerator.nextInt()) + "\">"+
						"<img src=\"/images/tabs/tab_view_off.gif\"  alt=\"pages\" width=49 "+
						"height=19 border=0></a>";
			}
			else if ( type == Category.TYPE_SEARCH_LINK ){
				// link category
				replace[ LABEL_ACTION ] = "/SearchLink";
				replace[ LABEL_SERIAL_NO ] = "";
				// A search-link category links its results tab to the last recorded query URL,
				// which is the newest one, and shows a plain image when there is none.
				if ( total_recent_query > 0 )
					replace[LABEL_RECENT_RESULT_TAB] =
						"<img src=\"/images/dot_clear.gif\" width=3 height=1>" +
						"<a href=\"" +
						WebUtil.htmlEscape((String)recent.elementAt(total_recent_query - 1)) + "\">" +
						"<img src=\"/images/tabs/tab_view_off.gif\"  alt=\"results\" width=49 " +"height=19 border=0></a>";
				else
					replace[LABEL_RECENT_RESULT_TAB] =
					"<img src=\"/images/dot_clear.gif\" width=3 height=1>" +
					"<img src=\"/images/tabs/tab_view_off.gif\"  alt=\"results\" width=49 "+
					"height=19 border=0>";
			}
			else {
				// other category types
				replace[ LABEL_ACTION ] = "/";
			}
			
			// get the saved searches
			StringBuffer searches = new StringBuffer();
			// Walks the saved-search names backwards, so the last name returned comes first. A
			// name with no stored URL is skipped, and the URL is escaped for the JavaScript call
			// while the name is HTML-escaped.
			Vector search_name = profile.getSavedSearchNames();
			for ( int i = search_name.size() - 1; i >= 0; i-- ){
				String key = (String)search_name.elementAt(i);
				String q = profile.getSavedSearchURL(key);
					if ( q == null )
						continue;
					searches.append(
						"<font size=\"1\"  face=\"MS Sans Serif, Arial, Helvetica\">"+ 
						"<a href=\"javascript:redoSavedSearch('"
					+WebUtil.javascriptEscape(q) + "');\" " +
						"onclick=\"redoSavedSearch('"
					+WebUtil.javascriptEscape(q)+"'); return false;\">" +
							WebUtil.htmlEscape(key) +
							"</a></font><br>\r\n"
						);
			}
			// With no saved searches this slot is an empty string, which the layout step below
			// tests.
			if ( searches.length() == 0 )
				replace[LABEL_HISTORY] = "";
			else
				replace[LABEL_HISTORY] = "<table bgcolor=\"#9999cc\" border=0 cellpadding=2 "+
				"cellspacing=0 width=\"100%\"><tr><td width=5><img src=\"/images/dot_clear.gif\" "+
				"width=1 height=1></td><td align=left><font face=\"MS Sans Serif, Arial, Helvetica\" size=\"1\"><b>Saved "+
				"searches</b></font></td><td align=right><a href=\"javascript: "+
				"displayDoc('Preference', '/SavedSearch',570,425);\"><img src=\"/images/edit_btn.gif\" "+
				"alt=\"edit\" width=29 height=15 border=0></a><img src=\"/images/dot_clear.gif\" "+
				"width=2 height=1></td></tr><tr><td width=5  bgcolor=\"#ffffff\"><img src=\"/images/dot_clear.gif\" "+
				"width=1 height=1></td><td bgcolor=\"#ffffff\" colspan=2 align=left width=99%>"
				+searches.toString() + "</td></tr></table>";	
			
			
					
			replace[LABEL_TOTAL_RECENT] = String.valueOf(total_recent_query);
			replace[LABEL_INIT_RECENT_QUERY] = "";
			
			// get query history
			StringBuffer options = new StringBuffer();
			StringBuffer decls = new StringBuffer();
			Vector query_vars = new Vector();
				
			// Lists recent queries newest first while numbering them from 0. With 3 queries, j =
			// 2, 1 and 0 get script indices 0, 1 and 2, matching the option positions in the
			// select list.
			for ( int j = total_recent_query - 1; j >= 0; j-- ){
				String q = (String)recent.elementAt(j);
				options.append("<OPTION  value=\"\"> " +
				WebUtil.htmlEscape(WebUtil.truncate(getQueryName(q), 35)) 
				);
				
				// decls collects the assignments and query_vars the parameter names, which are
				// declared further down.
				initJavascriptVar(decls, query_vars, total_recent_query - j - 1, q);
			}		
				
			// A maximum of 0 means recent queries are disabled and only a spacer cell is shown. If
			// the user hid the list, a Show link appears; otherwise the select list appears with a
			// Hide link.
			if ( user_profile.getMaxRecentQuerySize() == 0 ) {
				replace[ LABEL_RECENT_QUERY ] = "<td colspan=3><img src=\"/images/dot_" +
				"clear.gif\" width=1 height=1 border=0></td>";
			}
			else if ( !profile.getShowRecentQuery() )
				replace[ LABEL_RECENT_QUERY ] = "<td>" +
				"<img src=\"/images/dot_" +
				"clear.gif\" width=1 height=1 border=0></td>"
				+ "<td colspan=2><font  size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\">" +
				"<a href=\"/SearchPage?showrecent=1\">" +
				"Show &quot;Recent queries&quot;</a></td>";
			else {
				replace[ LABEL_RECENT_QUERY ] =
					
					"<table cellspacing=0 cellpadding=0 border=0 width=\"400\"><tr>" +
					"<td><img src=\"/images/dot_" +
					"clear.gif\" width=110 height=1 border=0></td>"
					+ "<td><img src=\"/images/dot_" +
					"clear.gif\" width=1 height=1 border=0></td>"
					+ "</tr><tr>"
					+ "<td width=110 valign=center align=right><font face=\"MS Sans Serif, Arial, Helvetica\" "+
					"size=\"1\"><b>Recent queries:&nbsp;</b></font></td>"
					+	"<td width=\"290\" valign=top>&nbsp;<SELECT name=recent " +
					"onChange=\"selectRecentQuery(this.options.selectedIndex);\">"
					+ options.toString()
					+ "<OPTION value=\"\">"
					+"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"	     
					+"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
												      
					+ "</SELECT></td>"
					+	"</tr></table>";
			// Wraps the select table in a cell and adds the Hide link, making the same cell layout
			// as the Show variant.
			replace[ LABEL_RECENT_QUERY ] = "<td>" + replace[ LABEL_RECENT_QUERY ]+"</td>"				
				+ "<td colspan=2>" +
				"<font  size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\">" +
				"<a href=\"/SearchPage?showrecent=0\">" +
				"Hide &quot;Recent queries&quot;</a></td>";
			}
			
					
			// Each parameter seen in any recent query gets an object, plus an empty value at index
			// total_recent_query, the position of the blank option after the last recent query.
			StringBuffer vars = new StringBuffer();
			for ( int i = 0; i < query_vars.size(); i++ ){
				String var = (String)query_vars.elementAt(i);
				vars.append("window['" + WebUtil.javascriptEscape(var) +	"'] = new Object();\r\n");
				vars.append("window['" + WebUtil.javascriptEscape(var) + "'][" +	total_recent_query + "] = '';\r\n");
			}
			// The object creations come first because the indexed assignments in decls need the
			// objects to exist.
			replace[LABEL_INIT_RECENT_QUERY] = vars.toString() + "\r\n" + decls.toString();
			
			// get collection with new sources
			replace[ LABEL_COLLECTIONS ] = getCollections(user_profile, cat);
			
			String tmplFile;
			// Site categories always use the shared sites.htm. Other categories use their own
			// search template from their data directory, or, when none is set, sl_tmpl.htm for
			// search-link profiles and ds_tmpl.htm for the rest.
			if( siteChanged )
				tmplFile = WebContext.ROOT + File.separator + "template" + File.separator + "sites.htm";
			else {
				String pformat = cat.getSearchTemplate();
				if ( pformat == null || pformat.length() == 0 ) {
					if ( profile instanceof SLProfile )
						pformat = "sl_tmpl.htm";
					else
						pformat = "ds_tmpl.htm";
					
					tmplFile = WebContext.ROOT + File.separator +  "template" + File.separator
						+ pformat;
				}
				else {
					tmplFile = WebContext.DIR_DATA + File.separator + "categories"
					                                        + File.separator + cat_id
					                                        + File.separator + pformat;
				}
			}
			
			// Computed before the sources section because that section includes this row.
			replace[ LABEL_MODE ] = getModeString(user_profile, cat);			
			
			// Hidden sources leave a 1x1 spacer; shown sources put the collections cell and the
			// mode row in one table.
			if ( profile.getHideSources() )
				replace[LABEL_SOURCES_MODE] = "<img src=\"/images/dot_clear.gif\" width=1 height=1>";
			else
				replace[LABEL_SOURCES_MODE] = 
					"<table border=0 cellpadding=0 cellspacing=0 width=400>" + 
					"<tr>" + 	
				    "<td width=110 valign=top align=right>" + 
					"<b><font size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\">Where to search:&nbsp;</font></b></td>" + 
					"<td width=290 align=left >" +
					(replace[LABEL_COLLECTIONS])
					+ "</td></tr>" +
					(replace[ LABEL_MODE ]) + 
						"</table>";
			
			// Wraps the section in a cell and adds a toggle link that sets showsource to the
			// opposite of the current state.
			replace[LABEL_SOURCES_MODE] = 
					"<td>" +
					(replace[LABEL_SOURCES_MODE]) + "</td>" +
					"<td colspan=2 valign=top><font  size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\">" +
					(profile.getHideSources()? 
					"<a href=\"/SearchPage?showsource=1\">Show &quot;Where to search&quot;</a>" :
					"<a href=\"/SearchPage?showsource=0\">Hide &quot;Where to search&quot;</a>")
					+ "</font></td>";

			//	select the folder's sites unless the user deselected them
			StringBuffer newsite_string = new StringBuffer();
			// Selects each site in the folder profile's order unless the user has deselected it.
			// This changes the user's profile, not just this page.
			GenericProfile folder_profile = (GenericProfile)cat.getProfile();
			if(folder_profile != null) {
				Vector v = folder_profile.getSiteOrder();
				for( int k = 0; k < v.size(); k++) {
					String key = (String)v.elementAt(k);
					NamedSite site = folder_profile.getNamedSite(key);
					if( site != null ) {
						if (!profile.isSiteDeselected(key)) 
							profile.selectSite(key);
					}
				}
			}							
			// my links
			
			Vector site_order = profile.getSiteOrder();
			// Builds My links from the user's site order. Each key resolves in the user's profile
			// first, then the folder profile, and is skipped if neither has it.
			for ( int i = 0; i < site_order.size(); i++ ){
				String key = (String)site_order.elementAt(i);
				NamedSite site = profile.getNamedSite(key);
				if ( site == null && folder_profile != null)// try the folder profile
					site = folder_profile.getNamedSite(key);
				if ( site == null )
					continue;
				newsite_string.append(
						"<tr><td width=5  bgcolor=\"#ffffff\"><img src=\"/images/dot_clear.gif\" "+
						"width=1 height=1></td><td bgcolor=\"#ffffff\" colspan=2 align=left width=99%>");
					
				newsite_string.append("<a target=\"");
				// A URL not starting with '/' points off this server and gets target "_top"; a
				// local one gets an empty target.
				if ( site.url.charAt(0) != '/' )// links outside this server open in the top frame
					newsite_string.append("_top");
				// Links go through /SiteClick so the click is logged, and isCategorySite then
				// checks the URL against this same list before redirecting.
				newsite_string.append("\" href=\"/SiteClick?name=" +
					WebUtil.escape(site.name) + "&url=" +WebUtil.escape(site.url) + "\">" +
					"<font  size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\">" +
					site.name + "</font></a>" + "<br>" +
					((siteChanged && site.description.length() > 0) ? "<font size=1 face=\"MS Sans Serif, Arial, Helvetica\">" + site.description
					+ "</font><br><table cellspacing=0 cellpadding=0 border=0><tr><td><img src=\"images/dot_clear.gif\" width=1 height=5></td></tr></table>" : ""));			
				newsite_string.append("</td></tr>");
			}
			replace[LABEL_SITES] = newsite_string.toString();
			// The header with its edit button is added only when at least one site produced a row.
			if ( replace[LABEL_SITES].length() > 0 )
				replace[LABEL_SITES] =
						"<table bgcolor=\"#9999cc\" border=0 cellpadding=2 "+
						"cellspacing=0 width=\"100%\">" +
						"<tr><td width=5><img src=\"/images/dot_clear.gif\" width=1 height=1></td>" +
						"<td align=left><font face=\"MS Sans Serif, Arial, Helvetica\" size=\"1\">"+
						"<b>My links</b></font></td>" +
						"<td align=right><a href=\"javascript: displayDoc('Preference', '/RelatedSites',570,425);\">" +
						"<img src=\"/images/edit_btn.gif\" alt=\"edit\" width=29 height=15 border=0></a>" +
						"<img src=\"/images/dot_clear.gif\" width=2 height=1></td></tr>" +
						replace[LABEL_SITES] + "</table>";	
			
			// arrange the two sections to the columns
			if ( replace[LABEL_SITES].length() > 0 && replace[LABEL_HISTORY].length() > 0 ){
				// Saved searches and My links share one slot: side by side in two columns when
				// both exist, whichever one exists alone, or an empty string when neither does.
				replace[LABEL_SAVESEARCH_LINKS] =
							"<table border=0 cellpadding=0 cellspacing=0 width=\"100%\">" +
							"<tr><td valign=top width=\"50%\">" +
							replace[LABEL_HISTORY] +
							"</td><td>&nbsp;&nbsp;</td>" +
							"<td valign=top width=\"50%\">" +
							replace[LABEL_SITES] +
							"</td></tr></table>";
			}
			else
				if ( replace[LABEL_SITES].length() > 0 )
					replace[LABEL_SAVESEARCH_LINKS] = replace[LABEL_SITES];
				else
					if ( replace[LABEL_HISTORY].length() > 0 )
						replace[LABEL_SAVESEARCH_LINKS] = replace[LABEL_HISTORY];
					else
						replace[LABEL_SAVESEARCH_LINKS] = "";
			
			
			// The hidden setsrc field sends back whether the sources section was visible: 0 when
			// hidden and 1 when shown.
			if ( profile.getHideSources() )
				replace[LABEL_SAVESEARCH_LINKS] += "<input type=hidden name=\"setsrc\" value=\"0\">";
			else
				replace[LABEL_SAVESEARCH_LINKS] += "<input type=hidden name=\"setsrc\" value=\"1\">";

			// The page is sent first; the view is logged afterwards, and the category is then
			// queued for a background update.
			res.sendResponseFromTemplateFile(tmplFile,	label, replace, user_profile);
			Log.event_log.println(user_profile.getUserId() + ", " +
								  "FINDER" + ", " + cat.getID() + ", " +
								  cat.getName() + ", " + "SearchPage");
			// schedule the category for a background update
			UpdateThread.addCatToUpdate(cat_id);
	}

	/**
	 * construct query mode string
	 * @param user_profile
	 * @param cat
	 * @return the search mode row, or an empty string if the profile is not a DSProfile
	 */
	String getModeString(UserProfile user_profile, Category cat){
		// Only dataset profiles get a search-mode row. Relevance mode checks the value-0 radio,
		// any other mode checks the value-1 Speed radio, and other profile types get an empty
		// string.
		GenericProfile profile = (GenericProfile)user_profile.getProfile(cat.getID());
		if( profile instanceof DSProfile ) {
			if ( user_profile.getMode() == UserProfile.MODE_RELEVANCE )
				return "<tr><td width=110 valign=center align=right><b><font size=\"1\" face=\"MS Sans "+
				"Serif, Arial, Helvetica\">Search mode:&nbsp;&nbsp;</font></b></td>" +
				"<td width=290 align=left ><input type=radio name=smode value=\"1\"><font "+
				"size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\" >&nbsp;Speed&nbsp;&nbsp;&nbsp;&nbsp;</font>" +
				"<input type=radio name=smode value=\"0\" checked><font size=\"1\" face=\"MS Sans "+
				"Serif, Arial, Helvetica\" >&nbsp;Relevance</font></td></tr>";
			else
				return "<tr><td width=110 valign=center align=right><b><font size=\"1\" face=\"MS Sans "+
				"Serif, Arial, Helvetica\">Search mode:&nbsp;&nbsp;</font></b></td>"+
				"<td width=290 align=left ><input type=radio name=smode value=\"1\" checked><font size=\"1\" face=\"MS Sans Serif, "+
				"Arial, Helvetica\" >&nbsp;Speed&nbsp;&nbsp;&nbsp;&nbsp;</font><input type=radio name=smode value=\"0\" ><font size=\"1\" face=\"MS Sans Serif, "+
				"Arial, Helvetica\" >&nbsp;Relevance</font></td></tr>"; 

		}
		else
			return "";
	}
	/**
	 * Builds the source picker for the category's source IDs: checkboxes named sel for dataset
	 * profiles, radio buttons named col for search-link profiles, and an empty string for any
	 * other profile type.
	 */
	String getCollections(UserProfile user_profile, Category cat){
		GenericProfile profile = (GenericProfile)user_profile.getProfile(cat.getID());
		StringBuffer ret = new StringBuffer();
	
		Vector sources = cat.getSourceIDs();
		int source_size = sources.size();
		
		// Source IDs that getSource cannot resolve are skipped; sources of types other than the
		// two handled below still produce an empty row.
		if( profile instanceof DSProfile ) {
			DSProfile sub_profile = (DSProfile)profile;
			DSProfile folder_profile = (DSProfile)cat.getProfile();
			
			ret.append("<table cellspacing=0 cellpadding=0 border=0 width=225>");
			ret.append("<tr><td width=20 height=1 ><img src=\"/images/dot_clear.gif\" width=1 height=1 "+
			"border=0></td><td width=5 ><img src=\"/images/dot_clear.gif\" width=1 height=1 border=0></td>"+
			"<td width=25 ><img src=\"/images/dot_clear.gif\" width=1 height=1 border=0></td>"+
			"<td width=175 ><img src=\"/images/dot_clear.gif\" width=1 height=1 border=0></td></tr>");
				
			for( int i = 0; i < source_size; i++ ){
				String key = (String)sources.elementAt(i);
				SearchEngine source = SearchEngine.getSource(key);
				if ( source == null )
					continue;
				
				ret.append("<tr>");
				int type = source.getType();
				// An Ultraseek source expands into one checkbox per collection, keyed
				// "<source>.<collection key>", so a source "s1" with collection "news" gives
				// "s1.news".
				if ( type == SearchEngine.TYPE_ULTRASEEK ){
					Item[] collections = source.getCollections();
						
					int c_size = collections.length;
					StringBuffer col = new StringBuffer();
						
					for ( int j = 0; j < c_size; j++ ){
						String col_key = key + "." + collections[j].getKey();
							
						col.append("<tr>");
						// A box is checked if the user selected it, or if it is new to the user
						// and the folder profile selects it; new sources thus take the folder's
						// choice until the user makes one.
						if ( sub_profile.isSourceSelected(col_key) ||
								( sub_profile.isNewSource(col_key) && folder_profile != null &&
									folder_profile.isSourceSelected(col_key) ) )
							// put this line together so a space is not there
							col.append("<td>&nbsp;</td>" + 
									"<td width=5 ><img src=\"/images/dot_clear.gif\" width=1 height=1 border=0></td>" +
									"<td><input type=checkbox name=sel value=\"" + col_key +
									"\" checked" +
									"><img src=\"/images/dot_clear.gif\" width=5 height=1 border=0></td>");
						else
							// put this line together so a space is not there
							col.append("<td>&nbsp;</td>" + 
									"<td width=5 ><img src=\"/images/dot_clear.gif\" width=1 " +
									"height=1 border=0></td>" +
									"<td ><input type=checkbox name=sel value=\"" + col_key + "\" unchecked" + 
									"><img src=\"/images/dot_clear.gif\" width=5 height=1 border=0></td>");
						
						sub_profile.isNewSource(col_key);
						col.append("<td  width=175 align=left><font size=\"1\"  "+
								"face=\"MS Sans Serif, Arial, Helvetica\" >" + 
								WebUtil.htmlEscape((String)collections[j].getValue()) +
								"</font></td></tr>");// collection's name
					}
					// The source heading with its nested collection rows is written only when at
					// least one collection row exists.
					if ( col.length() > 0 )
						ret.append("<td align=right><img src=\"/images/dot_clear.gif\" " +
								"width=1 height=1 border=0></td><td width=5 ><img src=\"/images/dot_clear.gif\" " +
								"width=1 height=1 border=0></td><td  colspan=2 align=left><font size=\"1\" " +
								" face=\"MS Sans Serif, Arial, Helvetica\" ><b>" +
							WebUtil.htmlEscape(source.getName()) + "</font></b>" + col + "</td>");// source's name
						
				}
				else 
				if ( type == SearchEngine.TYPE_GENERAL ){
					// A general source gets a single checkbox keyed by the source ID, checked by
					// the same user-or-folder rule as collections.
					if ( sub_profile.isSourceSelected(key) ||
							( sub_profile.isNewSource(key) && folder_profile != null &&
									folder_profile.isSourceSelected(key) ) )	
						ret.append("<td width=20 align=right><input type=checkbox " +
									"name=sel value=\"" + key + "\" checked" + 
									"></td><td width=5 ><img src=\"/images/dot_clear.gif\" " +
									"width=1 height=1 border=0></td><td  colspan=2  width=200 align=left >");
					else
						ret.append("<td width=20 align=right><input type=checkbox " +
								"name=sel value=\"" + key + "\" unchecked" + 
								"></td><td width=5 ><img src=\"/images/dot_clear.gif\" " +
								"width=1 height=1 border=0></td><td  colspan=2  width=200 align=left  >");

					sub_profile.isNewSource(key);
					ret.append("<font size=\"1\"  face=\"MS Sans Serif, Arial, Helvetica\" >" +
							WebUtil.htmlEscape(source.getName()) + "</font></td>");
				}
				
				ret.append("</tr>");
			}
			ret.append("</table>");
		}
		else if ( profile instanceof SLProfile ){
			// only general sources can be shown, using the form of radio
			SLProfile sub_profile = (SLProfile)profile;
			// Search-link profiles may use only one source at a time, hence radio buttons, and
			// only general sources are listed.
			String preferred = sub_profile.getPreferredSource();
			ret = new StringBuffer();// reset it
			for ( int i = 0; i < source_size; i++ ){
				String key = (String)sources.elementAt(i);
				SearchEngine source = SearchEngine.getSource(key);
				if ( source == null )
					continue;
				if ( source.getType() != SearchEngine.TYPE_GENERAL )
					continue;
				// i counts every source ID, including skipped ones, so a "<br>" goes before any
				// listed source that is not at position 0.
				if ( i > 0 )
					ret.append("<br>");
				// The preferred source is checked. With no preference, only the source at position
				// 0 is checked, so if that source was skipped, no button starts checked.
				if ( key.equals(preferred) || i == 0 && preferred.length() == 0 )
					ret.append("<input type=radio name=col value=\"" + key + "\" "
					+ "checked"
							
					+ "> ");
				else
					ret.append("<input type=radio name=col value=\"" + key + "\" "
					+ 
					"> ");
				sub_profile.isNewSource(key);
				ret.append(" <font size=\"1\" face=\"MS Sans Serif, Arial, " +
						"Helvetica\" color=\"#000000\" >" + WebUtil.htmlEscape(source.getName()) +
						"</font>");
			}
		}
			
		return ret.toString();
			
	}	
}
