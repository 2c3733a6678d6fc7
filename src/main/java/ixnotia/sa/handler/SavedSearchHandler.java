/*
 * Shows and edits a user's saved searches for one category: a DoSavedSearch request changes them
 * and redirects back, and any other request renders the list. service stores the request,
 * response, user and category in instance fields, and sendSavedSearchPage and modifySavedSearch
 * read those fields. Each call to service therefore overwrites the state used by the calls that
 * follow it. Saved searches exist only for DS and search-link profiles; other categories get a
 * placeholder page.
 */
package ixnotia.sa.handler;

import ixnotia.sa.dsearch.Category;
import ixnotia.sa.dsearch.DSProfile;
import ixnotia.sa.dsearch.GenericProfile;
import ixnotia.sa.dsearch.SLProfile;
import ixnotia.sa.dsearch.UserProfile;
import ixnotia.sa.dsearch.UserStatus;
import ixnotia.sa.util.Log;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.HTTPException;
import ixnotia.sa.wserver.HTTPRequest;
import ixnotia.sa.wserver.HTTPResponse;
import ixnotia.sa.wserver.RequestHandler;
import ixnotia.sa.wserver.WebContext;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/** handle requests on /SavedSearch, /DoSavedSearch **/
public class SavedSearchHandler  implements RequestHandler,WebConstants {
    private UserStatus userStatus;
    private UserProfile user_profile;
    private HTTPRequest req = null;
    private HTTPResponse res;
    private Category cat;
    private String cat_id;


    private  GenericProfile profile;

    public void service(HTTPRequest req, HTTPResponse res) throws IOException {
	this.req = req;
	this.res = res;
	res.setExpires(ALWAYS_EXPIRE);	
	userStatus = req.getUserStatus();
        user_profile = userStatus.getUserProfile();
	cat_id=req.getUnEscapedParameter("catid");
	if (cat_id == null) {
	    cat_id = req.getCategoryID();
	}
        cat = Category.getCat(cat_id);
	// Always the user's own profile; there is no admin mode here.
	profile = (GenericProfile)user_profile.getProfile(cat_id);
	if ( req.getPath().equals("/DoSavedSearch")) {
	    modifySavedSearch();
	    if( req.getParameter("ok")!= null ){
		res.sendRedirect(new StringBuffer().append("/SavedSearch").append("?update=1&closeme=1&catid=").append(cat_id).toString());
            }else{
		res.sendRedirect(new StringBuffer().append("/SavedSearch").append("?update=1&catid=").append(cat_id).toString());
	    }
	    // The redirect is sent first, and the user status is then saved as a whole.
	    userStatus.save();
	    return;
	} else {
	    sendSavedSearchPage();
	}
    }


    /**
     * Indices into the labels array of sendSavedSearchPage; they follow label positions, not
     * numeric declaration order.
     */
    private static int LABEL_SAVEDSEARCH = 1;
    private static int LABEL_CAT_DESCRIPTION = 0;
    private static int LABEL_CATEGORY = 2;
    private static int LABEL_UPDATE = 3;
    private static int LABEL_CLOSEME = 4;
    private static int LABEL_CATID = 5;
    private static int LABEL_INIT_VAR = 6;
    private static int LABEL_TOTAL = 7;
    private static int LABEL_FIELD_TEMPLATE = 8;
    void sendSavedSearchPage() throws HTTPException {

	String template = "usr_sq.htm";
	if( profile instanceof DSProfile || profile instanceof SLProfile ) {
	    String[] labels = {"$EXP_CAT_DESCRIPTION" ,"$EXP_SAVEDSEARCH", "$EXP_CATEGORY", "$EXP_UPDATE_OPENER","$EXP_CLOSEME", "$EXP_ID", "$EXP_INIT_VAR", "$EXP_TOTAL","$EXP_INCLUDE_FIELD_TEMPLATE"};
	    String[] values = new String[labels.length];
	    if (req.getParameter("update") != null) {
		values[LABEL_UPDATE] = "1";
	    } else {
		values[LABEL_UPDATE] = "0";
	    }
	    if (req.getParameter("closeme") != null) {
		values[LABEL_CLOSEME] = "1";
	    } else {
		values[LABEL_CLOSEME] = "0";
	    }
	    values[LABEL_CATID] = cat_id;
	    values[LABEL_CAT_DESCRIPTION] = WebUtil.htmlEscape(cat.getName());
	    values[LABEL_CATEGORY] = ChannelOptionsHandler.getHTMLSubscribedChannels(user_profile,cat_id);
			
	    String  field_tmpl = cat.getSearchFieldTemplate();
	    // A category-specific field template is included from the category's directory under the
	    // data directory. An empty name falls back to the shared default field template.
	    if (field_tmpl.length() > 0) {
		values[LABEL_FIELD_TEMPLATE] = new StringBuffer().append("$EXP_FILE_INCLUDE \"").append(WebContext.DIR_DATA).append(File.separator).append("categories").append(File.separator).append(cat.getID()).append(File.separator).append(field_tmpl).append("\"").toString();
	    } else {
		values[LABEL_FIELD_TEMPLATE] = "$EXP_INCLUDE \"field_qt_tmpl.htm\"";
	    }
	    StringBuffer sb = new StringBuffer();
	    Vector names = profile.getSavedSearchNames();
	    int size = names.size();
	    values[LABEL_TOTAL] = String.valueOf(size);
	    Vector js_vars = new Vector();
	    StringBuffer init_sb = new StringBuffer();
	    // The newest search (last in the list) comes first and is preselected. It also gets
	    // javascript index 0, since size-i-1 counts up as i counts down. With three names,
	    // names[2] gets 0 and names[0] gets 2, so the option positions match the javascript
	    // indices.
	    for( int i = size -1; i >= 0; i-- ){
		String name = (String)names.elementAt(i);
		String url = profile.getSavedSearchURL(name);
		sb.append(new StringBuffer().append("<OPTION value=\"").append(WebUtil.htmlEscape(name)).append("\"").toString());
		if( i == size - 1 ){
		    sb.append(" SELECTED");
		}
		sb.append(new StringBuffer().append(">").append(WebUtil.htmlEscape(name)).append("&nbsp;&nbsp;&nbsp;\r\n").toString());
		SearchPageHandler.initJavascriptVar(init_sb, js_vars, size-i-1, url);
	    }
	    values[LABEL_SAVEDSEARCH] = sb.toString();
	    StringBuffer js_var_sb = new StringBuffer();
	    for(int i=0;i<js_vars.size(); i++ ) {
		String var = (String)js_vars.elementAt(i);
		js_var_sb.append(new StringBuffer().append("window['").append(WebUtil.javascriptEscape(var)).append("'] = new Object();\r\n").toString());
	    }
	    // The window object declarations come before the init code, so each object exists before
	    // the statements that follow run.
	    values[LABEL_INIT_VAR] = new StringBuffer().append(js_var_sb.toString()).append("\r\n").append(init_sb.toString()).toString();
	    res.sendResponseFromTemplate(template, labels, values, user_profile);
	    Log.event_log.println(new StringBuffer().append(user_profile.getUserId()).append(", ").append("PREFS").append(", ").append("SavedSearch").toString());
	    return;
	} else {
	    // this kind of category has no saved searches
	    String[] labels = new String[]{ "$EXP_CATEGORY", };
	    String[] values = new String[labels.length];
	    values[0] = ChannelOptionsHandler.getHTMLSubscribedChannels(user_profile,cat_id);
	    res.sendResponseFromTemplate("no_savedsearch.htm", labels, values, user_profile);
	    return;
	}
    }

    /**
     * The saved URL is rebuilt from the submitted search form. The control parameters are
     * stripped, and everything else, including sname, becomes the query string. Remove takes
     * precedence and returns at once. Otherwise "modify" or "ok" replaces the selected search, and
     * a request with none of these adds a new one.
     */
    void modifySavedSearch() {
	Hashtable params = (Hashtable )req.getParameters().clone();
	params.remove("catid");
	params.remove("cat");
				
	params.remove("remove");
	params.remove("modify");
	params.remove("add");
	params.remove("sq");
	params.remove("ok");
	String selected = req.getUnEscapedParameter("sq");
	String oldname = selected;
	int remove = (req.getParameter("remove") == null)? 0: 1;
	int modify = ((req.getParameter("modify")== null) && (req.getParameter("ok") == null)) ? 0: 1;
	int add =  (remove==0) && (modify ==0) ? 1 : 0;

	if ( remove != 0 ) {
	    if( selected != null ) {
		profile.removeSavedSearch(selected);
	    }
	    return;
	}

	String url = "";
	// For any other category type the URL stays empty.
	if (cat.getType() == Category.TYPE_DS) {
	    url = new StringBuffer().append("/Titles?").append(WebUtil.toQueryParamString(params)).toString();
	} else if (cat.getType() == Category.TYPE_SEARCH_LINK) {
	    url = new StringBuffer().append("/SearchLink?").append(WebUtil.toQueryParamString(params)).toString();
	}
	String  sname = req.getUnEscapedParameter("sname");
	// Without a non-empty sname, nothing is added or replaced.
	if( sname != null && sname.length() > 0 ){
	    if ( modify != 0) {
		profile.replaceSavedSearch(oldname, sname, url);
	    } else if (add != 0  ) {
		profile.addSavedSearch(sname,url);
	    }
	}
		
    }

}
