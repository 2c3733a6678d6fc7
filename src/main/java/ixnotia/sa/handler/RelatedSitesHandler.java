/*
 * Serves the related-sites list of one category, both the view page and the change request, for a
 * user's own profile or, under an admin path, for the category's shared profile. service picks the
 * profile, then either applies the request's changes through changeRelatedSites and redirects back
 * to the view, or renders it through generateSitesPage. Before rendering, validateSites drops
 * unknown names, selects new category sites and repairs the start page. In user mode a site may
 * live only in the category profile; every lookup falls back to it, and the category profile is
 * never modified here.
 */
package ixnotia.sa.handler;

import ixnotia.sa.dsearch.Category;
import ixnotia.sa.dsearch.GenericProfile;
import ixnotia.sa.dsearch.UserProfile;
import ixnotia.sa.util.Log;
import ixnotia.sa.util.NamedSite;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.HTTPRequest;
import ixnotia.sa.wserver.HTTPResponse;
import ixnotia.sa.wserver.RequestHandler;
import ixnotia.sa.wserver.WebContext;

import java.io.IOException;
import java.util.Vector;

//
//	RelatedSitesHandler
//		Handles the DoRelatedSites and RelatedSites requests.
//
////////////////////////////////////////////////////////////////////////
public class RelatedSitesHandler implements RequestHandler, WebConstants {
    //
    //  RequestHandler interface
    //
    public void service(HTTPRequest req, HTTPResponse res) throws IOException {
        res.setExpires(ALWAYS_EXPIRE);	
        String path = req.getPath();
        GenericProfile profile;
        UserProfile up;
        // An explicit catid parameter wins over the category the request itself carries.
        String catid = req.getUnEscapedParameter("catid");
        if( catid == null ){
            catid = req.getCategoryID();
        }
        Category cat = Category.getCat(catid);
		boolean admin = false;	
        // Any path containing /admin/ edits the category's shared profile on behalf of the default
        // user profile, so the fallback profile is not used in that mode.
        if( path.indexOf("/admin/") != -1 ){
            up = WebContext.defaultUserProfile;
            profile = (GenericProfile)cat.getProfile();
			admin = true;
        }else{
            up = req.getUserStatus().getUserProfile();
            profile = (GenericProfile)up.getProfile(catid);
        }
        if ( path.equals("/admin/DoRelatedSites")) {
            // The redirect back to the view page is sent before the change is saved. With "ok",
            // closeme=1 is added. In both cases update=1 is added, which the page turns into its
            // "update opener" flag.
            changeRelatedSites(req,profile, admin);
            if( req.getParameter("ok")!= null ){
                res.sendRedirect(new StringBuffer("/admin/RelatedSites").append("?update=1&closeme=1&catid=").append(catid).toString());
            }else{
            res.sendRedirect(new StringBuffer("/admin/RelatedSites").append("?update=1&catid=").append(catid).toString());
            }
            // Admin edits are persisted on the category, while the user branch below persists them
            // on the user profile.
            cat.save(true);
            return;
        } else  if ( path.equals("/DoRelatedSites")) {
            changeRelatedSites(req,profile, admin);
            if( req.getParameter("ok")!= null ){
                res.sendRedirect(new StringBuffer("/RelatedSites").append("?update=1&closeme=1&catid=").append(catid).toString());
            }else{
            res.sendRedirect(new StringBuffer("/RelatedSites").append("?update=1&catid=").append(catid).toString());
            }
            up.update();
            return;
        } else if  ( path.equals("/admin/RelatedSites")) {
            generateSitesPage( "admin_op_sites.htm",req, res,  profile, up, admin);
            Log.event_log.println(new StringBuffer().append(up.getUserId()).append(", ").append("ADMIN").append(", ").append("WebSites").toString());
        } else {	// user default (/)
            generateSitesPage( "usr_op_sites_tmpl.htm",req, res,  profile, up, admin);
            Log.event_log.println(new StringBuffer().append(up.getUserId()).append(", ").append("PREFS").append(", ").append("WebSites").toString());
        }
    }
	/**
	 * Indices into the labels array of generateSitesPage; each must match the position of its
	 * label there.
	 */
	private static int LABEL_SELECTED = 0;
	private static int LABEL_INIT = 1;
	private static int LABEL_STARTPAGE_SELECTION = 2;
	private static int LABEL_UPDATE = 3;
	private static int LABEL_CLOSEME = 4;
	private static int LABEL_CATEGORY = 5;
	private static int LABEL_CATID = 6;
	private static int LABEL_EXPAND = 7;
    /**
     * Builds the template values from the profile's site order. Names resolve first in the
     * profile, then in the category profile (user mode only). Unresolved names are skipped, so the
     * javascript indices stay contiguous: with order [A, X, B] and X unknown, A gets index 0 and B
     * gets index 1.
     */
    static void generateSitesPage (String template, HTTPRequest req, HTTPResponse res, GenericProfile profile, UserProfile up, boolean admin ) throws IOException {
        String catid = profile.getCatID();
        Category cat = Category.getCat(catid);
        GenericProfile cp = null;	
		if( !admin ){
			cp = (GenericProfile)cat.getProfile();
		}
        String []labels = new String[]{ "$EXP_SELECTED", "$EXP_INIT", "$EXP_START_SELECTION", "$EXP_UPDATE_OPENER", "$EXP_CLOSEME", "$EXP_CATEGORY", "$EXP_ID", "$EXP_EXPAND" };
        String []values = new String[labels.length];
		// Admin pages offer a selection of all categories, user pages only the user's subscribed
		// channels.
		if( admin ){
			values[LABEL_CATEGORY] = EditCategoryHandler.getHTMLCategorySelection(catid);
		}else{
			values[LABEL_CATEGORY] = ChannelOptionsHandler.getHTMLSubscribedChannels(up, catid);
		}
        // update opener?
        if (req.getParameter("update") != null) {
            values[LABEL_UPDATE] = "1";
        } else {
            values[LABEL_UPDATE] = "0";
        }
        // close me ?
        if (req.getParameter("closeme") != null) {
            values[LABEL_CLOSEME] = "1";
        } else {
            values[LABEL_CLOSEME] = "0";
        }
        values[LABEL_CATID] = catid;
        // drop sites that no longer exist and repair the start page
        validateSites( profile, cp );
        // Build the site option list and the javascript site data
        StringBuffer selected = new StringBuffer();
        StringBuffer var_init = new StringBuffer();
        cat.getSearchPage();
        int selectedIndex = 0;	
		int total = 0;
        Vector order  = profile.getSiteOrder();
        for( int i =0; i < order.size(); i++ ){
			String name = (String)order.elementAt(i);
			NamedSite ns = profile.getNamedSite(name);
            boolean hidden = false;
			// A site found only in the category profile is generic; in user mode its label gets a
			// "*" prefix.
			if( ns == null && cp != null ){
            	ns = cp.getNamedSite(name);
				hidden = true;
			}
			if( ns != null ){
				selected.append(new StringBuffer("<OPTION value=\"").append(WebUtil.htmlEscape(name)).toString());
				selected.append("\">");
				if( hidden && !admin ) {
					selected.append("*");
				}
				// The value keeps the full name, while the visible label is cut to 25 characters.
				selected.append(new StringBuffer(WebUtil.htmlEscape(WebUtil.truncate(name,25))).append("&nbsp;&nbsp;").toString());
				var_init.append(new StringBuffer("sitenames[").append(total).append("]='").append(WebUtil.javascriptEscape(ns.name)).append("';").toString());
				var_init.append(new StringBuffer("urls[").append(total).append("]='").append(WebUtil.javascriptEscape(ns.url)).append("';").toString());
				var_init.append(new StringBuffer("descriptions[").append(total).append("]='").append(WebUtil.javascriptEscape(ns.description)).append("';").toString());
				total++;
			}
        } // end of site list
        values[LABEL_SELECTED] = selected.toString();
        values[LABEL_INIT] = var_init.toString();
        res.sendResponseFromTemplate(template, labels, values, up);
    } // end of generate
    /**
     * Applies one submitted form to the profile in a fixed order: reorder, move up or down,
     * remove, add, apply. These steps are not exclusive, so one request can trigger several. The
     * returned string holds one "&dsl=" pair for each selected name, built only when a move is
     * requested.
     */
    String changeRelatedSites(HTTPRequest req, GenericProfile profile, boolean admin) {
        Category cat = Category.getCat(profile.getCatID());
        GenericProfile cp = null;	// may be null
		if( !admin ) {
			cp = (GenericProfile)cat.getProfile();
		}
        String description = null, name = null , url = null;
        // REORDER
        Vector seq = req.getUnEscapedParameterVector("seq");
        if( seq!=null ){
            profile.resetSiteOrder(seq);
        }
        profile.getCurrentSelection();
        // MOVE
        Vector l =	(Vector)profile.getSiteOrder().clone();	
        int upOp = (req.getParameter("upOp") == null)? 0: 1;
        int downOp = (req.getParameter("downOp") == null)? 0: 1;
        StringBuffer dsl = new StringBuffer();
        Vector selected = req.getUnEscapedParameterVector("sel");	
        if( upOp != 0 && selected !=null ){
            for( int i=0; i < selected.size();i++ ){
                String s = (String)selected.elementAt(i);
                int j = l.indexOf(s);
                dsl.append(new StringBuffer("&dsl=").append(s).toString());
                // Forward order keeps the selected names in their relative order. With order
                // [A,B,C] and selection [B,C], B gives [B,A,C] and C gives [B,C,A]. A name already
                // first, or absent (j = -1), stays put.
                if ( j > 0) {
                    l.removeElementAt(j);
                    l.insertElementAt(s,j-1);
                }
            }// end of up op
            profile.resetSiteOrder(l);
        }
        if ( downOp != 0 && selected!=null ){
            // reverse order keeps the selection sequence when moving down
            for( int i=selected.size()-1; i >= 0; i-- ){
                String s = (String)selected.elementAt(i);
                int j = l.indexOf(s);
                dsl.append(new StringBuffer("&dsl=").append(s).toString());
                // With order [A,B,C] and selection [A,B], B gives [A,C,B] and then A gives
                // [C,A,B]. An absent or last name stays put.
                if ( j < 0 || j >= l.size() - 1) {
                } else {
                    l.removeElementAt(j);
                    l.insertElementAt(s,j+1);
                }
            }// end of down op
            profile.resetSiteOrder(l);
        } 
        // these are the default values; a missing name or url counts as empty
        name = req.getUnEscapedParameter("sitename");
        name = (name == null) ? "" : name.trim();
        url = req.getUnEscapedParameter("url");
        url = (url == null) ? "" : url.trim();
        String dstr = req.getUnEscapedParameter("description");
        if (dstr != null) {
            description = dstr.trim();
        }
        else description = "";
        int addOp = (req.getParameter("addOp") == null)? 0: 1;
        int removeOp = (req.getParameter("removeOp") == null)? 0: 1;
        // "ok" counts as apply, so the OK button both saves the edit fields and closes the window.
        int apply = ((req.getParameter("apply") == null)&&(req.getParameter("ok") == null))? 0:1;
        String oldname = null;
        // Only the first selected name is edited or removed.
        if( selected != null && selected.size()!=0){
            oldname = (String)selected.elementAt(0);	
        }
        if (removeOp != 0 && oldname != null) {
			// An admin deletes the site outright; a user only deselects it, so a generic site can
			// come back through validateSites.
			if( admin ){
				profile.removeSite(oldname);
			}else{
				profile.deSelectSite(oldname);	
			}
        }
        // A new site needs both a name and a url and is put first in the selection.
        if(addOp != 0 && name.length() > 0 && url.length()>0) {
            profile.addSite(name,url,description);
            profile.selectSiteAt(name,0);
        }
        if (apply != 0 && oldname != null && name.length() > 0 && url.length()>0) {
            Vector sel = profile.getSiteOrder();
            int sidx = sel.indexOf(oldname);
            // The edited name is not in the order, so the fields are treated as a brand-new site.
            if (sidx == -1){	// selecting something new, 	
                profile.addSite(name,url,description);
                profile.selectSiteAt(name,0);
            } else {
                NamedSite ns = profile.getNamedSite(oldname);
				// Not a site of this profile, so it is either a generic site or unknown.
				if ( ns == null ){
                	if( cp != null ){
                    	ns = cp.getNamedSite(oldname);
					}
                    if (ns == null) {
                        // site is unknown everywhere
                        profile.addSite(name,url,description);    // add new site
                        profile.selectSiteAt(name,0); // add to sel
                    } else if (!ns.name.equals(name)
                        || !ns.url.equals(url) 
                        || !ns.description.equals(description)) {
                        // user modifies generic site
                        // treat it like a new entry
                        profile.removeSite(oldname);	// oldname is unselected
                        profile.deSelectSite(oldname);
                        profile.addSite(name,url,description);
                        profile.selectSiteAt(name,sidx); // replace entry in selection
                    }
                } else { // custom site, replace all
                    profile.removeSite(oldname);
                    profile.addSite(name,url,description);    // add new site
                    profile.selectSiteAt(name,sidx); // replace entry in selection
                }
            }
        }
		return dsl.toString();
    } // end of change related sites
    /**
     * Removes every name from the order and the non-selected list that resolves in neither
     * profile. In user mode it then selects every category site the user has not deselected.
     * Finally it repairs the start page and start index. The return value reports site removals
     * and a start page reset; a reset of the start index alone leaves it false.
     */
    static boolean validateSites( GenericProfile profile, GenericProfile cp ){
        Category cat = Category.getCat(profile.getCatID(), true);
        boolean wasChanged = false;
		// Snapshots, because removeSite changes the lists being walked. The non-selected snapshot
		// also predates the removals, so the later check sees what the user had deselected on
		// entry.
		Vector o = (Vector)profile.getSiteOrder().clone();
		Vector s = (Vector)profile.getNonSelectedSites().clone();
		for( int i = 0; i < o.size(); i++ ){
			String name = (String)o.elementAt(i);
			NamedSite ns = profile.getNamedSite(name);
			if ( ns == null && cp != null){
				ns = cp.getNamedSite(name);
			}
			if ( ns == null ){
				profile.removeSite(name);
				wasChanged = true;
			}
		}
		for( int i = 0; i < s.size(); i++ ){
			String name = (String)s.elementAt(i);
			NamedSite ns = profile.getNamedSite(name);
			if ( ns == null && cp != null){
				ns = cp.getNamedSite(name);
			}
			if ( ns == null ){
				profile.removeSite(name);
				wasChanged = true;
			}
		}
        if( cp != null ){
            Vector vs = cp.getSiteOrder();
            for( int j =0; j<vs.size(); j++ ) {
                String key = (String)vs.elementAt(j);
                // This is how sites newly added to the category profile show up for users. Names
                // the user explicitly deselected stay hidden.
                if ( cp.getNamedSite(key) != null && !s.contains(key) ){
                    profile.selectSite(key);
                }
            }
        }
        String sp = profile.getStartPage();
        // "_search" is kept only when the category has a search page, and "_splash" is always
        // kept. Any other value must name a site that resolves. Otherwise the start page falls
        // back to "_search" if a search page exists, else to "_splash". For example, "_search"
        // without a search page is looked up as a site name, fails, and becomes "_splash".
        if (sp.equals("_search" ) && cat.getSearchPage()!= null) {
			return wasChanged;
        } else if( sp.equals("_splash") ) {
			return wasChanged;
        } else {
            NamedSite ns1 = profile.getNamedSite(sp);
            if ( ns1 == null && cp!= null ){
                ns1 = cp.getNamedSite(sp);
            }
         if( ns1 == null ) {
                String startPage = null;
                if (cat.getSearchPage() != null) {
                    startPage = "_search";
                } else{
                    startPage = "_splash";
                }
                profile.setStartPage(startPage);
                wasChanged =true; 
            }
        }
        int sk = profile.getSiteStartIndex();
        Vector ovec = profile.getSiteOrder();
        // An empty order also resets the index to 0, because 0 >= size 0.
        if (sk < 0 || sk >= ovec.size()) {
            // reset startIndex
            profile.setSiteStartIndex(0);
        }
        return wasChanged;
    }
} // end of RelatedSitesHandler
