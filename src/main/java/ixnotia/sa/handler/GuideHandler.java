/*
 * Serves the category guide: a browse and keyword-search listing of categories, and a preferences
 * page for managing a user's subscribed category list. service dispatches on the request path.
 * /Subscribe and /DoGuide apply changes through setSubscribed and then redirect. /CategorySearch
 * renders a listing through sendSubCategories or sendOutCategories, and /admin/Guide and any other
 * path render the subscription page through sendSubscribePage. The request, response, profile,
 * folder, query and mode flags are kept in instance fields set inside service, and the other
 * methods read them from there, so they rely on service having set them first.
 */
package ixnotia.sa.handler;

import ixnotia.sa.dsearch.Category;
import ixnotia.sa.dsearch.UserProfile;
import ixnotia.sa.util.HTMLHighlighter;
import ixnotia.sa.util.Log;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.HTTPException;
import ixnotia.sa.wserver.HTTPRequest;
import ixnotia.sa.wserver.HTTPResponse;
import ixnotia.sa.wserver.RequestHandler;
import ixnotia.sa.wserver.WebContext;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;
import java.util.Vector;

public class GuideHandler implements RequestHandler, WebConstants{

	HTTPRequest req;
	HTTPResponse res;
	UserProfile user_profile;
	boolean isAdmin = false;
	String query_string;
	Category folder_cat;
	/**
	 * Starts as "" so the escape and htmlEscape calls in sendOutCategories get a value even when
	 * no folder was requested.
	 */
	String folder_cat_id = "";
	boolean allCatMode = false;
	/**
	 * Loaded only on the /CategorySearch path; sendSubCategories falls back to it when no folder
	 * resolves.
	 */
	Vector root_cats;

	private static  String homeLink =
	 "<a href=\"/CategorySearch\"><img src=\"/images/folder.gif\" width=16 height=16 border=0></a><font face=\"MS Sans Serif, Arial, Helvetica\" size=\"2\">&nbsp;<a href=\"/CategorySearch\"><b>Home</b></a></font>";


	public void service(HTTPRequest http_req, HTTPResponse http_res)
		throws IOException {
			req = http_req;
			res = http_res;
			//expire one day in the past
			res.setExpires(ALWAYS_EXPIRE);

			String req_path = http_req.getPath();

		// indexOf(...) == 0 is a prefix test. Admin paths edit the shared default profile rather
		// than the caller's own, and isAdmin later makes setSubscribed flag the defaults as
		// admin-set.
		if (req_path.indexOf("/admin/") == 0) {
			user_profile = WebContext.defaultUserProfile;
			isAdmin = true;
		}
		else
			user_profile = http_req.getUserStatus().getUserProfile();

		if (req_path.indexOf("/Subscribe") == 0) {
			setSubscribed(user_profile, http_req);
			// Echoes f and qt back so the listing reopens on the same folder or search after an
			// add or remove link is followed.
			res.sendRedirect("/CategorySearch?f="+http_req.getParameter("f") +"&qt="+http_req.getParameter("qt"));
			return;
		}
		else if (req_path.indexOf("/CategorySearch") == 0) {
			root_cats = Category.getRootCategories();

			// An empty qt becomes null, so qt= with no text browses folders instead of running a
			// search that matches nothing; for example qt="" leads to sendSubCategories.
			query_string = "".equals(http_req.getParameter("qt")) ? null : http_req.getParameter("qt");
			if (query_string != null && !query_string.equals(""))
				sendOutCategories(Category.getCategories(true), query_string);
			else {
				// allcat=1 lists every non-folder category in one flat list instead of one folder
				// level.
				String ac = http_req.getUnEscapedParameter("allcat");
				if (ac != null && ac.equals("1")) {
					allCatMode = true;
					sendOutCategories(getCatsOnly(), query_string);
				}
				else {
					sendSubCategories(http_req.getUnEscapedParameter("f"));
				}
			}
			Log.event_log.println(user_profile.getUserId()+", FINDER, _guide, More..., SearchPage");
			return;
		}
		else if (req_path.indexOf("/DoGuide") != -1) {
			// setstr holds "&dsl=<id>" pairs for moved categories, so the reloaded page keeps them
			// selected in the list.
			String setstr = setSubscribed(user_profile, http_req);
			String admin_path = isAdmin ? "/admin" : "";
			// With ok present the selection fragment is dropped and closeme=1 is passed to the
			// page instead.
			if (http_req.getParameter("ok") != null)
				res.sendRedirect(admin_path + "/Guide?update=1&closeme=1");
			else
				res.sendRedirect(admin_path + "/Guide?update=1" + setstr);
			return;

		}
		else if (req_path.equals("/admin/Guide")) {

			sendSubscribePage("admin_nav.htm");
			Log.event_log.println(user_profile.getUserId()+", ADMIN, Guide");
			return;
		}
		else {

			sendSubscribePage("usr_nav_tmpl.htm");
			Log.event_log.println(user_profile.getUserId()+", PREFS, Guide");
			return;
		}

	}


	/**
	 * Two separate index sets: LABEL_UPDATE through LABEL_SORT index the seven-label array in
	 * sendSubscribePage, and LABEL_FAVORITES through LABEL_QT index the four-label array in
	 * sendOutCategories, so equal numbers refer to different arrays.
	 */
	private static int LABEL_UPDATE=0;
	private static int LABEL_CLOSEME=1;
	private static int LABEL_SELECTED=2;
	private static int LABEL_NON_SELECTED=3;
	private static int LABEL_NO_TOTAL=4;
	private static int LABEL_NO_SELECTED=5;
	private static final int LABEL_SORT = 6;
	private static final int LABEL_FAVORITES = 0;
	private static final int LABEL_CRUMB = 1;
	private static final int LABEL_CATID = 2;
	private static final int LABEL_QT = 3;

	/**
	 * Fills the template with two OPTION lists, the subscribed categories in profile order and the
	 * unsubscribed non-folder ones, plus their counts and the sort checkbox state.
	 */
	void sendSubscribePage(String templateName) throws HTTPException {

		String[] labels = new String[] {"$EXP_UPDATE_OPENER","$EXP_CLOSEME","$EXP_SELECTED","$EXP_NON_SELECTED","$EXP_TOTAL_AVAILABLE","$EXP_TOTAL_SELECTED", "$EXP_SORT"};
		String[] values = new String[labels.length];

		// Only the presence of update and closeme matters; they become "1" or "0" for the
		// template.
		if (req.getParameter("update") != null)
			values[LABEL_UPDATE] = "1";
		else
			values[LABEL_UPDATE] = "0";

		if (req.getParameter("closeme") != null)
			values[LABEL_CLOSEME] = "1";
		else
			values[LABEL_CLOSEME] = "0";

		values[LABEL_SORT] = (user_profile.getCategorySort())?"checked":"";

		//selected cats
		StringBuffer sel_sb = new StringBuffer();
		Vector sub_cats_vec = user_profile.getCategoryList();
		// dsl carries IDs from setSubscribed's redirect string; those entries get SELECTED so
		// moved items stay highlighted.
		Vector post_sel_vec = req.getUnEscapedParameterVector("dsl");
		int selected_no = 0;
		for (int ii = 0; ii<sub_cats_vec.size(); ii++) {
			String cat_id = (String)sub_cats_vec.elementAt(ii);
			Category cat = Category.getCat(cat_id, false);
			// IDs that no longer resolve and the special IDs _guide, Web and _home are left out,
			// and selected_no counts only the entries actually listed, not the raw profile list
			// size.
			if (cat != null && !cat_id.equals("_guide") && !cat_id.equals("Web") && !cat_id.equals("_home")) {
				sel_sb.append("<OPTION VALUE=\"").append(cat.getID()).append("\"");

				if (post_sel_vec != null && post_sel_vec.contains(cat_id))
					sel_sb.append(" SELECTED");
				sel_sb.append(">").append(WebUtil.htmlEscape(cat.getName())).append("&nbsp;\r\n");
				selected_no++;
			}
		}
		values[LABEL_NO_SELECTED] = String.valueOf(selected_no);
		values[LABEL_SELECTED] = sel_sb.toString();

		//non-selected
		StringBuffer nsel_sb = new StringBuffer();
		Vector allcats_vec = Category.getCategories(true);

		int allcats_no = 0;

		for (int ii=0;  ii<allcats_vec.size(); ii++) {
			String cat_id = (String)allcats_vec.elementAt(ii);
			Category cat = Category.getCat(cat_id, false);
			// Folders are skipped and only unsubscribed categories are listed, so the "total
			// available" count is the number still available to add.
			if (cat != null && !cat.isFolder() && !cat_id.equals("_guide") &&
				!cat_id.equals("_home") && !cat_id.equals("Web"))
				{
					if (!user_profile.isSubscribed(cat_id)) {
						nsel_sb.append("<OPTION VALUE=\"").append(cat_id).append("\" >" ).append(WebUtil.htmlEscape(cat.getName())).append("&nbsp;\r\n");
						allcats_no++;
					}
				}
		}

		values[LABEL_NO_TOTAL] = String.valueOf(allcats_no);
		values[LABEL_NON_SELECTED] = nsel_sb.toString();


		res.sendResponseFromTemplate(templateName, labels, values, user_profile);
	}

	/**
	 * Applies edits in a fixed order: sort flag, full reorder from seq, adds, removes, then up or
	 * down moves, and finally saves the profile. It returns a "&dsl=" query fragment naming the
	 * moved IDs.
	 */
	String setSubscribed(UserProfile user_profile, HTTPRequest request) {
		boolean beSorted = false;

		// A posted sort parameter overrides and stores the preference; without one the stored
		// preference decides whether seq is sorted.
		if (request.getParameter("sort") != null) {
			beSorted = request.getParameter("sort").equals("1");
			user_profile.setCategorySort(beSorted);
		}
		else
			beSorted = user_profile.getCategorySort();

		//change seq order if flag is set
		Vector seq_vec = request.getParameterVector("seq");
		// Builds a name array parallel to seq_vec for sortStrings; an ID that no longer resolves
		// gets "" as its name.
		if (seq_vec != null && beSorted) {
			String[] cat_names = new String[seq_vec.size()];
			for (int ii=0; ii<seq_vec.size(); ii++) {
				Category seq_cat = Category.getCat( (String) seq_vec.elementAt(ii), false);
				cat_names[ii] = (seq_cat == null) ? "" : seq_cat.getName();
			}

			WebUtil.sortStrings(seq_vec, cat_names);
		}
		// seq replaces the whole subscribed list whether or not it was sorted.
		if (seq_vec != null)
				user_profile.setSubscribedList(seq_vec);


		//get 'add' and 'remove' tags
		int add_op = request.getParameter("addOp") == null ? 0 : 1;
		int remove_op = request.getParameter("removeOp") == null ? 0 : 1;

		Vector nsl_parms = null;
		// Each ID in nsl is subscribed even if it no longer resolves; the unresolved case is only
		// written to the error log.
		if (add_op != 0 && (nsl_parms= request.getParameterVector("nsl")) != null) {
			for (int ii=0; ii<nsl_parms.size(); ii++) {
				String ncat = (String)nsl_parms.elementAt(ii);
				user_profile.subscribeCategory(ncat);
				Category cat = Category.getCat(ncat, false);
				if (cat != null)
					Log.event_log.println(user_profile.getUserId()+", SUBSCRIBE, "+cat.getID() +", "+cat.getName());
				else
					Log.error_log.println("Subscribing NULL cat, id: "+ncat);
				}
		}

		Vector sl_parms = request.getParameterVector("sl");

		if (remove_op != 0 && sl_parms != null) {
			for (int ii=sl_parms.size() - 1; ii>=0; ii--) {
				String cat_id = (String)sl_parms.elementAt(ii);
				user_profile.unSubscribeCategory(cat_id);
				Category cat = Category.getCat(cat_id, false);
				if (cat != null)
					Log.event_log.println(user_profile.getUserId()+", UNSUBSCRIBE, "+cat.getID() +", "+cat.getName());
				else
					Log.error_log.println("Unsubscribing NULL cat, id: "+cat_id);
			}
		}
		int up_op =   request.getParameter("upOp") == null ? 0 : 1;
		int down_op = request.getParameter("downOp") == null ? 0 : 1;
		// Works on a clone of the list, which is stored back with setSubscribedList after the
		// moves.
		Vector cat_list = (Vector)(user_profile.getCategoryList()).clone();
		int pos;
		StringBuffer final_sb = new StringBuffer();

		// Walks the selection top-down, moving each item one slot up; pos > 0 keeps the first item
		// in place. Example: [A,B,C] with sl=[B,C] gives [B,A,C], then [B,C,A], so a selected
		// block moves together.
		if (up_op != 0 && sl_parms != null) {
			for (int ii=0; ii<sl_parms.size(); ii++) {
				String cat_id = (String) sl_parms.elementAt(ii);
				pos = cat_list.indexOf(cat_id);
				// Every selected ID is appended whether or not it moved, so the whole selection
				// survives the redirect.
				final_sb.append("&dsl=").append(cat_id);

				if (pos > 0) {
					cat_list.removeElementAt(pos);
					cat_list.insertElementAt(cat_id, pos - 1);
				}
			}
			user_profile.setSubscribedList(cat_list);
		}
		if (down_op != 0 && sl_parms != null) {
			// Walks bottom-up so that adjacent selected items do not swap with each other.
			// Example: [A,B,C] with sl=[A,B] gives [A,C,B], then [C,A,B]. pos >= 0 skips IDs not
			// in the list, and the bound keeps the last item in place.
			for (int ii=sl_parms.size() - 1 ; ii>=0; ii--) {
				String cat_id = (String) sl_parms.elementAt(ii);
				pos = cat_list.indexOf(cat_id);
				final_sb.append("&dsl=").append(cat_id);

				if (pos >= 0 && pos < cat_list.size() -1 ) {
					cat_list.removeElementAt(pos);
						cat_list.insertElementAt(cat_id, pos + 1);
				}
			}
			user_profile.setSubscribedList(cat_list);
		}


		user_profile.setLastSlotNavID("");
		user_profile.update();
		// An admin edit marks the default category list as set.
		if (isAdmin)
			WebContext.setAdminSetDefaultCategories(true);
		return final_sb.toString();
	}

	/**
	 * A null f leaves folder_cat as it is (initially null), so the root categories are listed. An
	 * f that does not resolve also falls back to the root, but folder_cat_id still holds f for the
	 * crumb and ID values.
	 */
	void sendSubCategories(String f) throws HTTPException {

		Vector cats_vec;
		if (f != null) {
			folder_cat = Category.getCat(f, false);
			folder_cat_id = f;
		}

		if (folder_cat != null)
			cats_vec = folder_cat.getChildren();
		else
			cats_vec = root_cats;

		sendOutCategories(cats_vec, query_string);
	}
	//send out cat lists at all levels
	void sendOutCategories(Vector cats_vec, String query_string)
		 throws HTTPException {

		String[] labels = new String[] {"$EXP_FAVORITES", "$EXP_CRUMB", "$EXP_ID", "$EXP_QT"};
		String[] values = new String[labels.length];

		// hidenav, when present, persists the hide-list preference in the profile as a side effect
		// of rendering.
		String parm_hide_nav = req.getUnEscapedParameter("hidenav");
		if (parm_hide_nav != null)
			user_profile.setHideCatList(parm_hide_nav.equals("1"));

		//types of links..
		values[LABEL_FAVORITES] = HTTPResponse.getFavoritesStr(user_profile, folder_cat_id);
		values[LABEL_CRUMB] = HTTPResponse.getCrumbStr(folder_cat);
		values[LABEL_CATID] = WebUtil.htmlEscape(folder_cat_id);

		// A URL-escaped copy goes into links, while the HTML-escaped copy goes into the template
		// values.
		String esc_folder_cat_id = WebUtil.escape(folder_cat_id);
		String esc_query_string = "";

		// qt is read again from the request rather than from the parameter, so the text field is
		// filled even when a blank qt was turned into null.
		if (req.getUnEscapedParameter("qt") != null) {
			values[LABEL_QT] = WebUtil.htmlEscape(req.getUnEscapedParameter("qt"));
			esc_query_string = WebUtil.escape(req.getUnEscapedParameter("qt"));
		}
		else
			values[LABEL_QT] = "";

		res.sendResponseFromTemplate("srch_cat_head.htm", labels, values, user_profile);

		PrintStream p_st = res.getPrintStream();
		boolean abled_folder_exist = false;
		boolean abled_cat_exist = false;

		p_st.println("<table bgcolor=\"#ffffff\"  cellspacing=0 cellpadding=0 border=0 width=\"100%\">");
		// getTotalMatch is read after each highlightString call, and match_count adds up the
		// matches across name, description and keywords.
		HTMLHighlighter hl = new HTMLHighlighter(user_profile);
		StringBuffer body_sb = new StringBuffer();

		int total_items = 0;
		for (int ii=0; ii<cats_vec.size(); ii++) {
			Category cat = Category.getCat((String) cats_vec.elementAt(ii), false);

			if (cat == null || cat.getID().equals("_guide") ||  cat.getID().equals("_home") || cat.getID().equals("Web"))
				continue;
			int match_count = 0;
			String name = cat.getName();
			String desc = cat.getDescription();
			String key_str = WebUtil.getString(cat.getKeywords());

			// highlight only when there is a key word
			if (query_string != null) {
				name = hl.highlightString( name, query_string);
				match_count += hl.getTotalMatch();
				desc = hl.highlightString( desc, query_string);
				match_count += hl.getTotalMatch();
				key_str = hl.highlightString(key_str, query_string);
				match_count += hl.getTotalMatch();
			}

			// With a non-empty query, a category with zero matches in all three fields is dropped.
			// Without a query every resolved category is shown.
			if (query_string != null && query_string.length()>0 && match_count == 0)
				continue;

			if (cat.isFolder()) {
				body_sb.append("<tr><td align=right valign=top >");
				body_sb.append("<a href=\"/CategorySearch?f=").append(cat.getID()).append("\">").
			   	append("<img src=\"/images/folder.gif\" width=16 height=16 border=0></a>").append("</td>");
				body_sb.append("<td valign=top align=left width=5>&nbsp;</td><td valign=top align=left><font face=\"MS Sans Serif, Arial, Helvetica\" size=\"2\"><b>").
				append("<a href=\"/CategorySearch?f=").append(cat.getID()).append("\">").append(name).append("</a></b>").append("<br>").append(desc.length() == 0 ? "" : desc + "<br>").
				append("</font></td></tr>");
				abled_folder_exist =true;
			}

			else {
				body_sb.append("<tr><td valign=top align=right>");

				// While locked down only admins get add and remove buttons; everyone else gets an
				// empty cell.
				if (!WebContext.getLockDown() || user_profile.isAdmin()) { //no add button when locked down, except for admins

					//add or remove option
					if (user_profile.isSubscribed(cat.getID())) {
						// The link parameters removeOp and sl, or addOp and nsl, are the ones
						// setSubscribed reads, and f and qt let the /Subscribe redirect return
						// here.
						body_sb.append("<a href=\"Subscribe").append("?").
							append("removeOp=1&sl=").append(cat.getID()).append("&f=").append(esc_folder_cat_id).
							append("&qt=").append(esc_query_string).append("\">").
							append("<img src=\"images/del.gif\" width=35 height=15 border=0></a>").append("</td>");
					}
					else {
						body_sb.append("<a href=\"Subscribe").append("?").
							append("addOp=1&nsl=").append(cat.getID()).append("&f=").append(esc_folder_cat_id).
							append("&qt=").append(esc_query_string).append("\">").
							append("<img src=\"images/add.gif\" width=35 height=15 border=0></a>").append("</td>");
					}
				}
				else
					body_sb.append("&nbsp;</td>"); //just an empty cell

				body_sb.append("<td valign=top align=left width=5>&nbsp;</td><td valign=top align=left><font face=\"MS Sans Serif, Arial, Helvetica\" size=\"2\"><b>").
				append("<a href=\"javascript:gotoCategory('").append(cat.getID()).append("');\">").append(name).append("</a></b>").append("<br>").append(desc.length() == 0 ? "" : desc + "<br>").
				append("</font></td></tr>");
				abled_cat_exist = true;
			}

			body_sb.append("<tr><td colspan=3 height=4><img src=\"/images/dot_clear.gif\" width=1 height=1 border=0></td></tr>");

			total_items += 1;

		}


		// The count line appears only for searches or all-categories mode, and counts the rows
		// kept after filtering.
		if (query_string != null) {
			p_st.println("<tr><td  width=23 colspan=2></td><td >"+
				"<font size=\"2\" face=\"MS Sans Serif, Arial, Helvetica\">There are <b>"+total_items+"</b> categories/folders matching one or more of the key words.</font></td></tr>");
		}
		else if (allCatMode) {
			p_st.println("<tr><td  width=23 colspan=2></td><td >"+
				"<font size=\"2\" face=\"MS Sans Serif, Arial, Helvetica\">There are <b>"+total_items+"</b> categories.</font></td></tr>");
		}

		// Category rows take precedence for the hint. When nothing was listed, search tips are
		// shown instead. The hint rows are printed before body_sb.
		if (abled_cat_exist)
			p_st.println("<tr><td  width=23 colspan=2></td><td >"+
				"<font size=\"2\" face=\"MS Sans Serif, Arial, Helvetica\">Select &quot;<b>+add</b>&quot; or &quot;<b>-del</b>&quot; to add or remove categories, or click a category name to try it without adding it.</font></td></tr>");
		else if (abled_folder_exist)
			p_st.println("<tr><td  width=23 colspan=2></td><td >"+
				"<font size=\"2\" face=\"MS Sans Serif, Arial, Helvetica\">Click a folder to open it and display the categories that it contains.</font></td></tr>");
		else
				p_st.println("<tr><td  width=23 colspan=2></td><td colspan=3>"+
				"<font size=\"2\" face=\"MS Sans Serif, Arial, Helvetica\"><br>Try one of the following:<UL><li>Modify your search text and try searching again. To get more results, use commas to separate key words. For example, " +
				"type <b>stocks, finance</b> instead of <b>stocks finance</b>.</li><li>Browse the available categories by clicking the <a href=\"/CategorySearch\">Home</a> link.</li></UL></font></td></tr>");

		p_st.println(body_sb);
		sendSpacerRow(p_st);
		sendSpacerRow(p_st);

		if (!WebContext.getLockDown() || user_profile.isAdmin()) { //hidden when locked down, except for admins
			p_st.println("<tr><td  width=23 colspan=2>&nbsp;</td><td colspan=2>"+
			"<font size=\"2\" face=\"MS Sans Serif, Arial, Helvetica\">You can reorder your Categories list in the <a href=\"javascript:displayDoc('Preference', '/Guide',570,425);\">Preferences dialog box</a>.</font></td>");
			p_st.println("</tr>");
		}

		// "Last updated" appears only on the top-level browse view: no search, no folder and not
		// all-categories mode.
		if (query_string == null  && folder_cat == null && !allCatMode) {
			p_st.println("<tr><td  width=23 colspan=2>&nbsp;</td><td colspan=2><font size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\">Last updated: "+new Date(WebContext.getGuideLastUpdate())+"</font></td>");
			p_st.println("</tr>");
		}
		p_st.println("</table>");

		// The footer template gets the same labels and values as the head.
		res.sendResponseFromTemplate("srch_cat_footer.htm", labels, values, user_profile);
	}

	void sendSpacerRow(PrintStream p_st) {
		p_st.println("<tr><td colspan=4 height=4><img src=\"/images/dot_clear.gif\" width=1 height=1 border=0></td></tr>");

	}

	/**
	 * Returns the IDs of all non-folder categories from Category.getCategories(true), in the same
	 * order, skipping IDs that do not resolve.
	 */
	static Vector getCatsOnly() {

			Vector new_vec = new Vector();
			Vector cat_vec = Category.getCategories(true);

			int sz = cat_vec.size();

			for (int ii = 0; ii<sz; ii++) {

				String cat_id = (String)cat_vec.elementAt(ii);
				Category temp_cat = Category.getCat(cat_id, false);

				if (temp_cat != null && !temp_cat.isFolder())
					new_vec.addElement(cat_id);
			}

		return new_vec;
	}



}
