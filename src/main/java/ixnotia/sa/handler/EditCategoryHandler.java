/*
 * Serves the admin pages for a single category. It renders edit forms for the category's settings
 * or its template fields from HTML templates, applies posted edits, and copies or removes a
 * category. It can also start an update of the category and produce a category report. service
 * stores the request and response, then resolves catid and cat into fields that the other instance
 * methods read, so it must run before them. After an edit, the handler redirects to
 * /admin/EditCategory with update, closeme and err flags, which the page builders turn back into
 * opener, close and message values. Saved categories that are both local and public are reported
 * through a ReportThread.
 */
package ixnotia.sa.handler;

import ixnotia.sa.dsearch.Category;
import ixnotia.sa.dsearch.ChannelUpdateThread;
import ixnotia.sa.util.Log;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.HTTPRequest;
import ixnotia.sa.wserver.HTTPResponse;
import ixnotia.sa.wserver.RequestHandler;
import ixnotia.sa.wserver.WebContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;
import java.util.Vector;

public class EditCategoryHandler implements RequestHandler, WebConstants {
	/**
	 * service overwrites these four fields on each call, and the page, edit and report methods
	 * read them instead of taking parameters.
	 */
	HTTPRequest req;
	HTTPResponse res;
	String catid;
	Category cat;

	/**
	 * modifyConfig returns one of these error codes, service passes it on as the err redirect
	 * parameter, and sendConfigPage maps it back to a message.
	 */
	static int NO_ERROR = 0;
	static int INVALID_NAME = -1;
	static int INVALID_FREQUENCY = -2;

    /**
     * catid comes from the catid parameter, or from the request's own category ID if that
     * parameter is absent, and cat is looked up from it. The path then chooses the action, and any
     * path not listed renders the template page if tmpl is present or the settings page otherwise.
     */
    public void service(HTTPRequest req, HTTPResponse res) throws IOException {
		this.req = req;
		this.res = res;

		this.catid = req.getUnEscapedParameter("catid");
		if (this.catid == null) this.catid = req.getCategoryID();
		this.cat = Category.getCat(this.catid);
		
		boolean templateMode = req.getParameter("tmpl") != null;
		String path = req.getPath();
		if (path.equals("/admin/UpdateNow")) {
			Vector vid = new Vector();
			vid.addElement(this.catid);
			String dispatcher = cat.getCreator();
			Log.channel_log.println("Update category from " + dispatcher + " " + vid);
			Thread thread = new ChannelUpdateThread(dispatcher, vid, true);
			// join returns after at most 1000 ms whether or not the update has finished, so the
			// redirected page shows either the result or the updating state.
			try { thread.join(1000); } catch(InterruptedException ignore) { ignore.printStackTrace(); }
			res.sendRedirect("/admin/EditCategory?update=1&catid=" + this.catid);
		} else if (path.equals("/admin/DoEditCategory")){
			// doing modifications and view update
			if (req.getParameter("report") != null) {
				// A report request on this path sends the report and skips both the edit and the
				// redirect.
				sendReport();
				return;
			}			
			int fatal = NO_ERROR;
			String redirect_sfx = "";
			if (templateMode) {
				redirect_sfx = "&tmpl=1";
				modifyTemplateConfig();
			} else {
				fatal = modifyConfig();
			}
			if (req.getParameter("ok") != null) {				
				// this.catid is read after modifyConfig, so when a category was just created the
				// redirect opens the new ID. Example: a failed frequency with ok gives closeme=1
				// and err=-2.
				res.sendRedirect("/admin/EditCategory?update=1&closeme=1&catid=" + this.catid + redirect_sfx + "&err=" + fatal);
			} else {
				res.sendRedirect("/admin/EditCategory?update=1&catid=" + this.catid + redirect_sfx + "&err=" + fatal);
			}
		} else if (path.equals("/admin/CopyCategory")){
			copyCategory();
			res.sendRedirect("/admin/EditCategory?catid=" + this.catid);
		} else if (path.equals("/admin/RemoveCategory")){
			// The category is dropped from the default profile's subscriptions as well. The
			// profile update runs after the redirect has been sent.
			Category.removeCat(this.catid);
			WebContext.defaultUserProfile.unSubscribeCategory(this.catid);
			res.sendRedirect("/admin/EditCategory?update=1");
			WebContext.defaultUserProfile.update();
		} else if (templateMode) {
			sendTemplateConfigPage();
		} else {
			sendConfigPage();
		}
	}

	/**
	 * Indexes into _values that match the position of each name in the _label arrays. Indexes 0 to
	 * 3 are shared by both pages, and indexes 4 to 11 belong to the template page only.
	 */
	private static int LABEL_UPDATE			= 0;
	private static int LABEL_CLOSEME		= 1;
	private static int LABEL_CAT_ID		= 2;
	private static int LABEL_CAT_SELECTION		= 3;
	private static int LABEL_SEARCH_PAGE		= 4;
	private static int LABEL_FIELD_TEMPLATE		= 5;
	private static int LABEL_CUSTOMIZE_TEMPLATE		= 6;
	private static int LABEL_SPLASH_PAGE		= 7;	
	private static int LABEL_HELP		= 8;
	private static int LABEL_IMAGE		= 9;
	private static int LABEL_INSTRUCTIONS		= 10;
	private static int LABEL_EXAMPLE		= 11;



	void sendTemplateConfigPage() throws IOException { 
		// The same call opens every page this handler renders.
		res.setExpires(ALWAYS_EXPIRE);
		String[] _label = {
"$EXP_UPDATE_OPENER",	//0
"$EXP_CLOSEME",		//1
"$EXP_ID",		//2
"$EXP_CATEGORY",		//3
"$EXP_SEARCH_PAGE",	//4
"$EXP_FIELD_TEMPLATE", //5
"$EXP_CUSTOMIZE_TEMPLATE", //6
"$EXP_SPLASH_PAGE",  //7
"$EXP_HELP",  //8
"$EXP_IMAGE",	//9
"$EXP_INSTRUCTIONS", //10
"$EXP_EXAMPLE",  //11
	};
		String[] _values = new String[_label.length]; 

		// The mere presence of update or closeme gives "1", and their absence gives "0". The
		// template uses these to refresh the opener or close the window.
		if (req.getParameter("update") != null) {
			_values[LABEL_UPDATE] = "1";
		} else {
			_values[LABEL_UPDATE] = "0";
		}
		if (req.getParameter("closeme") != null) {
			_values[LABEL_CLOSEME] = "1";
		} else {
			_values[LABEL_CLOSEME] = "0";
		}
		// An empty catid, not just a null one, falls back to the request's category ID. The ID is
		// escaped only when it is non-null.
		String shownId = (catid == null || catid.length() == 0) ? req.getCategoryID() : catid;
		_values[LABEL_CAT_ID] = (shownId == null) ? null : WebUtil.htmlEscape(shownId);
		_values[LABEL_CAT_SELECTION] = getHTMLCategorySelection(catid);
		_values[LABEL_SEARCH_PAGE] = WebUtil.htmlEscape(cat.getSearchTemplate());
		_values[LABEL_FIELD_TEMPLATE] = WebUtil.htmlEscape(cat.getSearchFieldTemplate());
		_values[LABEL_SPLASH_PAGE] = WebUtil.htmlEscape(cat.getSplashPage());
		_values[LABEL_HELP] = WebUtil.htmlEscape(cat.getHelpFile());
		_values[LABEL_IMAGE] = WebUtil.htmlEscape(cat.getHTMLImage());
		_values[LABEL_INSTRUCTIONS] = WebUtil.htmlEscape(cat.getInstructions());
		_values[LABEL_EXAMPLE] = WebUtil.htmlEscape(cat.getExample());
		// Each _label[i] in admin_cat_tmpl.htm is filled with _values[i], so the two arrays must
		// stay in the same order.
		res.sendResponseFromTemplate("admin_cat_tmpl.htm", _label, _values);
	}

	/**
	 * These are the settings page's indexes. They reuse the numbers from 4 upward for different
	 * slots than the template page, so the two sets must not be mixed between the two _label
	 * arrays.
	 */
	private static int LABEL_NAME		= 4;
	private static int LABEL_TYPE		= 5;
	private static int LABEL_PARENT		= 6;
	private static int LABEL_FREQUENCY		= 7;
	private static int LABEL_KEYWORDS		= 8;
	private static int LABEL_DESCRIPTION		= 9;
	private static int LABEL_SHARING		= 10;
	private static int LABEL_CREATOR		= 11;
	private static int LABEL_ADDREMOVE	= 12;
	private static final int LABEL_INFO	= 13;
	private static int LABEL_STATUS = 14;


	void sendConfigPage() throws IOException {
		res.setExpires(ALWAYS_EXPIRE);
		String[] _label = {
"$EXP_UPDATE_OPENER",	//0
"$EXP_CLOSEME",		//1
"$EXP_ID",		//2
"$EXP_CATEGORY",		//3
"$EXP_NAME",		//4
"$EXP_TYPE",		//5
"$EXP_PARENT",		//6
"$EXP_FREQUENCY",		//7
"$EXP_KEYWORDS",		//8
"$EXP_DESCRIPTION",		//9
"$EXP_SHARING",		//10
"$EXP_CREATOR",		//11
"$EXP_ADDREMOVE",	//12
"$EXP_INFO",	//13
"$EXP_STATUS",	//14
	};
		String[] _values = new String[_label.length]; 

		if (req.getParameter("update") != null) {
			_values[LABEL_UPDATE] = "1";
		} else {
			_values[LABEL_UPDATE] = "0";
		}
		if (req.getParameter("closeme") != null) {
			_values[LABEL_CLOSEME] = "1";
		} else {
			_values[LABEL_CLOSEME] = "0";
		}

		// A missing or unparsable err, or an unknown nonzero code, leaves the info line empty. For
		// example, err=-1 gives the empty-name message.
		String p = req.getUnEscapedParameter("err");
		_values[LABEL_INFO]= "";
		if (p != null) {
			try {
				int err = Integer.parseInt(p);
				if (err != NO_ERROR) {
					if (err == INVALID_FREQUENCY) {
						_values[LABEL_INFO] = "Update frequency must be integer.";
					} else if (err == INVALID_NAME) {
						_values[LABEL_INFO] = "Category name can not be empty.";
					}					
				}					
			} catch (Exception ignore) { }
		}



		String shownId = (catid == null || catid.length() == 0) ? req.getCategoryID() : catid;
		_values[LABEL_CAT_ID] = (shownId == null) ? null : WebUtil.htmlEscape(shownId);
		// The empty-valued first option lets the user switch the form to creating a new category.
		_values[LABEL_CAT_SELECTION] = "<OPTION value=\"\"> ~ New Category ~ \r\n" + getHTMLCategorySelection(catid);

		// Without a category, the form shows defaults for a new one: content type, no parent,
		// frequency 7, private, and an Add button in place of Remove.
		if (cat == null) {
			_values[LABEL_NAME] = "";
			_values[LABEL_TYPE] = getCatTypes(Category.TYPE_CONTENT);
			_values[LABEL_PARENT] = "<OPTION SELECTED value=\"\">None\r\n" + getHTMLCategoryParents(null, catid);
			_values[LABEL_FREQUENCY] = "7";
			_values[LABEL_KEYWORDS] = "";
			_values[LABEL_DESCRIPTION] = "";
			_values[LABEL_SHARING] = "<SELECT name=\"private\"><OPTION SELECTED value=1>Private &nbsp;&nbsp;\r\n<OPTION value=0>Public &nbsp;&nbsp;</SELECT>";
			_values[LABEL_CREATOR] = "";
			_values[LABEL_ADDREMOVE] = "<input type=submit name=\"add\" value=\"  Add  \" >&nbsp;&nbsp;";
			_values[LABEL_STATUS] = "";
		} else {
			_values[LABEL_NAME] = WebUtil.htmlEscape(cat.getName());
			_values[LABEL_TYPE] = getCatTypes(cat.getType());
			// The category itself is left out of the parent list, and its current parent is
			// preselected.
			_values[LABEL_PARENT] = "<OPTION value=\"\">None\r\n" + getHTMLCategoryParents(cat.getParent(), catid);
			// The stored frequency is a multiple of ONE_DAY, so this shows whole days. For
			// example, 3*ONE_DAY shows "3", and any remainder is dropped by the long division.
			_values[LABEL_FREQUENCY] = Long.toString(cat.getFrequency() / ONE_DAY);
			_values[LABEL_KEYWORDS] = WebUtil.htmlEscape(WebUtil.getString(cat.getKeywords()));
			_values[LABEL_DESCRIPTION] = WebUtil.htmlEscape(cat.getDescription());
			_values[LABEL_SHARING] = "<SELECT name=\"private\">" + (cat.isPrivate() ? "<OPTION SELECTED value=1> Private&nbsp;&nbsp;\r\n<OPTION value=0>Public &nbsp;&nbsp;" :                                                  "<OPTION value=1>Private\r\n<OPTION SELECTED value=0>Public") + "</SELECT>";
			_values[LABEL_CREATOR] = "<font face=\"MS Sans Serif, Arial, Helvetica\" size=\"2\">Creator:&nbsp;</font><input type=text name=\"creator\" value=\"" + WebUtil.htmlEscape(cat.getCreator()) + "\" size=25>";
			_values[LABEL_ADDREMOVE] = "<input type=button value=\"Remove\" onClick=\"removeMe();\">&nbsp;&nbsp;";
			// Status is local, loaded or unloaded. The last-updated row appears only for non-local
			// categories and shows a refresh link while an update is running.
			_values[LABEL_STATUS] = "<tr><td align=right><font face=\"MS Sans Serif, Arial, Helvetica\" size=\"2\">ID:&nbsp;</font></td><td align=left><font face=\"MS Sans Serif, Arial, Helvetica\" size=\"1\">" + WebUtil.htmlEscape(catid) + "</font></td>" +
"<td align=right><font face=\"MS Sans Serif, Arial, Helvetica\" size=\"2\">Status:&nbsp;</font></td>" + 
 "<td align=left><font face=\"MS Sans Serif, Arial, Helvetica\" size=\"1\">" + (cat.isLocal() ? "local" : (cat.isLoaded() ? "loaded" : "unloaded")) + "</font></td></tr>" +
"<tr><td align=right><font face=\"MS Sans Serif, Arial, Helvetica\" size=\"2\">Last modified:&nbsp;</font></td>" + 
 "<td align=left colspan=3><font face=\"MS Sans Serif, Arial, Helvetica\" size=\"1\">" + WebUtil.htmlEscape(new Date(cat.getLastModifyTime()).toString()) + "</font></td></tr>" +
(cat.isLocal() ? "" : "<tr><td align=right><font face=\"MS Sans Serif, Arial, Helvetica\" size=\"2\">Last updated:&nbsp;</font></td><td align=left colspan=3><font face=\"MS Sans Serif, Arial, Helvetica\" size=\"1\">" + (cat.isUpdating() ? "updating now... <a href=\"/admin/EditCategory?catid="+WebUtil.htmlEscape(catid)+"\">refresh stats</a>": (WebUtil.htmlEscape(new Date(cat.getLastUpdateTime()).toString()) + " (" + WebUtil.htmlEscape(cat.getStatusString()) + ")")) + "</font></td></tr>");
		}
		res.sendResponseFromTemplate("admin_cat_edit.htm", _label, _values);
	}

	// copy category

	void copyCategory() {
		// newid arrives unescaped, and its absence makes the copy a no-op, so the redirect reopens
		// the original.
		String newid = req.getUnEscapedParameter("newid");
		if (newid == null) return;
		// Re-ids a fresh object read from the original's file and saves it under newid, so the
		// original stays registered under its own id. Updating this.catid makes the redirect open
		// the copy. Without newid nothing changes.
		cat = Category.read(WebContext.DIR_DATA + File.separator + "categories" + File.separator + this.catid + File.separator + "properties.dat");
		cat.setID(newid);
		// The new id has no .local mark yet. setLocal writes it once save has made the directory.
		cat.initLocalStatus();
		cat.setLoaded(true);
		cat.setStatus(Category.STATUS_OK);
		cat.save(true);
		cat.setLocal(true);
		this.catid = newid;
	}
	
	// fetch parameters, save file and return

	int modifyConfig() {
		int rc = NO_ERROR;
		String name = req.getUnEscapedParameter("name");
		if (name == null || name.length() == 0) return INVALID_NAME;
		// The Add button creates a new category even when an existing one is being shown. Its ID
		// comes from getUniqueID on the name, not from the form.
		boolean addNew = (this.cat == null || req.getParameter("add") != null);
		if (addNew) {
			// create a new category
			this.cat = new Category();
			String id = Category.getUniqueID(name);
			this.cat.setID(id);
		}
		this.catid = this.cat.getID(); // refresh
		this.cat.setName(name);
		// type must be an integer, and Integer.parseInt throws NumberFormatException otherwise,
		// which this method does not catch.
		this.cat.setType(Integer.parseInt(req.getUnEscapedParameter("type")));
		String new_parent = req.getUnEscapedParameter("parent");
		Category pcat = Category.getCat(new_parent, true); // load parent
		// if parent has changed, we must remove us from the children list of the old parent
		Category old_parent = Category.getCat(this.cat.getParent(), true);
		if (old_parent != null) {
			old_parent.removeChild(this.catid);
			old_parent.save(true);
		}
		if (pcat != null) {
			this.cat.setParent(new_parent);
			// update parent including me
			pcat.addChild(this.catid);
			pcat.save(true);
		} else {
			// A parent that cannot be found, including the empty "None" value, leaves the category
			// at the top level.
			this.cat.setParent("");
		}

		try {
			// The form gives days, so freq=7 stores 7*ONE_DAY. Long.parseLong also throws
			// NumberFormatException on a missing freq, so that case gets INVALID_FREQUENCY too,
			// and the previous frequency is kept.
			this.cat.setFrequency(Long.parseLong(req.getParameter("freq")) * ONE_DAY);
		} catch(NumberFormatException nfe) {
			rc = INVALID_FREQUENCY;
		}		
		// The keywords are parsed into terms and joined back into one string before they are
		// stored.
		this.cat.setKeywords(WebUtil.getString(WebUtil.parseTerms(req.getParameter("keywords"))));
		this.cat.setDescription(req.getUnEscapedParameter("description"));
		// The private parameter must be present, since equals is called on it. Only "1" means
		// private.
		this.cat.setPrivate(req.getParameter("private").equals("1"));

		// Without a creator field, which is the case for a new category, the creator becomes this
		// server's name and port.
		String creator = req.getUnEscapedParameter("creator");
		if (creator != null)
			this.cat.setCreator(creator);
		else
			this.cat.setCreator(WebContext.getServerName() + ":" + WebContext.getPort());
		// The flags are set before save so they are stored. setLocal writes the .local mark into
		// the category's directory, so it follows the save, which makes that directory. addCat and
		// the report follow.
		this.cat.setLoaded(true);
		this.cat.setStatus(Category.STATUS_OK);
		this.cat.save(true);
		this.cat.setLocal(true);
		Category.addCat(this.cat);
		sendConfigToMaster(this.cat);
		return rc;
	}

	
	/**
	 * Rewrites the template fields of the already resolved cat from the form, and cat must be
	 * non-null. Unlike modifyConfig, it returns no error code and does not report the category.
	 */
	void modifyTemplateConfig() {
		cat.setSearchTemplate(req.getUnEscapedParameter("searchtmpl"));
		cat.setSearchFieldTemplate(req.getUnEscapedParameter("fieldtmpl"));
		cat.setSplashPage(req.getUnEscapedParameter("splash"));
		cat.setHelpFile(req.getUnEscapedParameter("help"));
		cat.setHTMLImage(req.getUnEscapedParameter("image"));
		cat.setInstructions(req.getUnEscapedParameter("instructions"));
		cat.setExample(req.getUnEscapedParameter("example"));
		cat.setLocal(true);
		cat.setLoaded(true);
		cat.setStatus(Category.STATUS_OK);
		cat.save(true);
	}

	// reports local public categories through a ReportThread
	static void sendConfigToMaster(Category category)
	{	
		if(category.isLocal()) {
			if(!category.isPrivate()) {
				new ReportThread(category); 
			}
		}
	} 
	
	/**
	 * Builds one OPTION per loaded category, with IDs and names HTML-escaped, and marks the entry
	 * whose ID equals cid as SELECTED. A null cid selects nothing.
	 */
	static String getHTMLCategorySelection(String cid) {
		StringBuffer sb = new StringBuffer();
		Vector catlist = Category.getCategories(true);
		int sz = catlist.size();
		for (int i = 0; i < sz; i++) {			
			String id = (String)catlist.elementAt(i);

			Category cat = Category.getCat(id);

			// skip categories that are not loaded
			if(!cat.isLoaded())
				continue;

			{
				sb.append("<OPTION ");	
				if (cid != null && cat.getID().equals(cid)) {
					sb.append(" SELECTED ");
				}
				sb.append(" VALUE=\"" + WebUtil.htmlEscape(cat.getID()) + "\" >" + WebUtil.htmlEscape(cat.getName()) + "&nbsp;&nbsp;&nbsp;\r\n");
			}
		}
		return sb.toString();
	}


	/**
	 * Lists only folders as possible parents and leaves out the ID in me, so a category cannot be
	 * chosen as its own parent. cid marks the current parent as selected.
	 */
	static String getHTMLCategoryParents(String cid, String me) {
		StringBuffer sb = new StringBuffer();
		Vector catlist = Category.getCategories(true);
		int sz = catlist.size();
		for (int i = 0; i < sz; i++) {			
			String id = (String)catlist.elementAt(i);
			Category cat = Category.getCat(id);

			// We can't add ourself as possible parent
			if (me != null && id.equals(me))
				continue;
			if (cat.isFolder()){
				sb.append("<OPTION ");
				if (cid != null && id.equals(cid)) {
					sb.append(" SELECTED ");
				}
				sb.append(" VALUE=\"" + WebUtil.htmlEscape(cat.getID()) + "\" >" + WebUtil.htmlEscape(cat.getName()) + "&nbsp;&nbsp;&nbsp;\r\n");
			}
		}
		return sb.toString();
	}
	

	/**
	 * Option values are the indexes into type_description. A type outside that range leaves every
	 * option unselected.
	 */
	String getCatTypes(int type) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < Category.type_description.length; i++) {
			sb.append("<OPTION ");
			if (i == type)
				sb.append(" SELECTED ");
			sb.append(" value=" + i + ">" + WebUtil.htmlEscape(Category.type_description[i]) + "&nbsp;&nbsp;");
		}
		return sb.toString();
	}
	
	/**
	 * Writes the report to the response and, outside guide mode, also writes every listed category
	 * in report format to cat_rep.txt under DIR_DATA, which is overwritten each time.
	 */
	void sendReport() throws IOException {
		res.setExpires(ALWAYS_EXPIRE);
		String p = req.getUnEscapedParameter("table");
		boolean as_table = (p != null && p.equals("1"));
		PrintStream out = res.getPrintStream();
		PrintStream report = new PrintStream(new FileOutputStream(WebContext.DIR_DATA + File.separator + "cat_rep.txt"));
		// The content type must be set before flushHeaders, which commits the headers ahead of the
		// body.
		if (!as_table) 
			res.setHeader("Content-Type", "text/plain");
		res.flushHeaders();
		Vector v = Category.getCategories(true);
		int total = 0;
		int folder = 0;
		Vector default_cat = WebContext.defaultUserProfile.getCategoryList();
		p = req.getUnEscapedParameter("def");
		boolean def_only = (p != null && p.equals("1"));
		p = req.getUnEscapedParameter("nondef");
		boolean nondef_only = (p != null && p.equals("1"));
		
		// Guide mode prints guideUpdateFrequency divided by 1000, followed by every non-private
		// category in guide format. With send, it also starts a ReportThread for each of those
		// categories.
		if (req.getParameter("guide") != null) {
			out.println("update_frequency=" + (WebContext.guideUpdateFrequency / 1000));
			out.println();
		} else if (as_table) {
			out.println("<center><h2>Category Report</h2></center>");
			out.println("<table cellspacing=2 cellpadding=2 border=1>");
			out.println("<tr><td><b>Name</b></td><td><b>ID</b></td><td><b>Type</b></td><td><b>Parent Name</b></td><td><b>Creator</b></td></tr>");
		}
		int sent = 0;
		for (int i = 0; i < v.size(); i++) {
			String id = (String)v.elementAt(i);
			Category cat = Category.getCat(id);

			if (cat == null) {
				continue;
			}

			if (req.getParameter("guide") != null) {	
				if (!cat.isPrivate()) {
					Category.toGuideFormat(out, cat);
					if (req.getParameter("send") != null) {
						new ReportThread(cat);
						sent++;
					}
				}
			} else {
				// def=1 keeps only categories in the default profile's list, and nondef=1 keeps
				// only those outside it. With both set, nothing is listed.
				if (!def_only || default_cat.contains(id)) {
					if (!nondef_only || !default_cat.contains(id)) {
						if (cat.isFolder()) folder++;
						total++;
						if (!as_table) {
							Category.toReportFormat(out, cat);
						} else {
							Category parent = Category.getCat(cat.getParent());
							// An unknown parent is shown as a blank cell.
							out.println("<tr><td>" + WebUtil.htmlEscape(cat.getName()) + "</td><td>" + WebUtil.htmlEscape(cat.getID()) + "</td><td>" + WebUtil.htmlEscape(Category.type_description[cat.getType()]) + "</td><td>" + (parent != null ? WebUtil.htmlEscape(parent.getName()) : "&nbsp;") + "</td><td>" + WebUtil.htmlEscape(cat.getCreator()) + "</td></tr>");
						}
						Category.toReportFormat(report, cat);
					}
				}
			}
		}
		if (req.getParameter("guide") == null) {	
			if (as_table) {
				out.println("</table>");
				// Categories is the non-folder count. For example, Total 10 with Folder 3 gives
				// Categories 7.
				out.println("Total : " + total + " Folder: " + folder + " Categories: " + (total-folder));
			} else {
				out.println("Total : " + total + " Folder: " + folder + " Categories: " + (total-folder));
			}
		}
		report.close();
	}
}
