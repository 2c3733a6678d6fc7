/*
 * Renders and saves per-category channel options for users and admins. service picks the profile
 * from the path (the category's own profile under /admin/, otherwise the user's), then either
 * applies a submitted form through changeOptions and redirects, starts a category update, or fills
 * a template through sendOptionsPage. sendOptionsPage fills a values array whose slots are fixed
 * by the LABEL_ indices, so the labels array and those constants must stay in the same order.
 * Submissions redirect back with update=1, which sendOptionsPage turns into the opener-refresh
 * flag.
 */
package ixnotia.sa.handler;

import ixnotia.sa.dsearch.Category;
import ixnotia.sa.dsearch.ChannelUpdateThread;
import ixnotia.sa.dsearch.DSProfile;
import ixnotia.sa.dsearch.GenericProfile;
import ixnotia.sa.dsearch.Profile;
import ixnotia.sa.dsearch.SLProfile;
import ixnotia.sa.dsearch.SearchEngine;
import ixnotia.sa.dsearch.UserProfile;
import ixnotia.sa.parser.Item;
import ixnotia.sa.util.Log;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.HTTPRequest;
import ixnotia.sa.wserver.HTTPResponse;
import ixnotia.sa.wserver.RequestHandler;
import ixnotia.sa.wserver.WebContext;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * <p>ChannelOptionsHandler presents and accepts channel options information.
 * It uses the "usr_op_config_tmpl.htm" HTML template, or "admin_op_config.htm"
 * for the admin pages.</p>
 * All options are presented as $EXP_ strings:
 *
 * $EXP_CATEGORY			a menu with currently subscribed channels (all categories for admin)
 * $EXP_COLLECTION_SELECTION    list of collection selection checkboxes
 * $EXP_DEFAULT_PARAMS			set default fields as javascript initializations ("window['cat']='ROCK';\r\nwindow['que']='lyrics'...")
 * $EXP_CUSTOMIZE		include the custom template
 * $EXP_CHANNEL_CONFIG	this field installs other "template fragments" based on category profile type
 * $EXP_ID		Category ID
 * $EXP_CLOSEME	"1" if this window should close upon submission.
 * $EXP_UPDATE_OPENER	"1" if options page submission tells its opener window to query immediate results
 */

public class ChannelOptionsHandler implements RequestHandler, WebConstants {

    /**
     * Index into the labels and values arrays of sendOptionsPage; each constant must equal the
     * position of its $EXP_ label there, e.g. LABEL_UPDATE is 6 because "$EXP_UPDATE_OPENER" is
     * the seventh label.
     */
    private static int LABEL_CATEGORY = 0;
    private static int LABEL_COLLECTION_SELECTION = 1;
    private static int LABEL_DEFAULT_PARAMS = 2;
    private static int LABEL_CUSTOMIZE = 3;
    private static int LABEL_DEFAULT_SELECTION = 4;
    private static int LABEL_CHANNEL_CONFIG = 5;
    private static int LABEL_UPDATE = 6;
    private static int LABEL_CLOSEME = 7;
    private static int LABEL_ID = 8;
    private static int LABEL_SHOW_RECENT = 9;
    private static int LABEL_SHOW_SOURCES = 10;
    private static int LABEL_UPDATE_NOW = 11;
    private static int LABEL_STATUS = 12;

    /**
     * Dispatches on the exact path; any path not matched by the first four branches falls through
     * to the user options page.
     */
    public void service(HTTPRequest req, HTTPResponse res)
            throws IOException {
        res.setExpires(ALWAYS_EXPIRE); // tell browser not to cache page
        String path = req.getPath();
        String catid = req.getUnEscapedParameter("catid");

        if (catid == null) { // fall back to the request's category
            catid = req.getCategoryID();
        }

        Category category = Category.getCat(catid, true);
        Profile profile;
        UserProfile user = null;

        // Admin paths edit the category-wide profile and act as the default user, while other
        // paths edit the requesting user's own copy for this category.
        if (path.indexOf("/admin/") != -1) {
            user = WebContext.defaultUserProfile;
            profile = category.getProfile();
        } else {
            user = req.getUserStatus().getUserProfile();
            profile = user.getProfile(catid);
        }

        // A form submission saves the options and redirects; "ok" adds closeme=1 so the reloaded
        // page can close itself, and update=1 lets it tell its opener to refresh results.
        if (path.equals("/admin/DoCategoryOptions")) {
            changeOptions(req, profile);

            if (req.getParameter("ok") != null) {
                res.sendRedirect("/admin/CategoryOptions?update=1&closeme=1&catid=" + catid);
            } else {
                res.sendRedirect("/admin/CategoryOptions?update=1&catid=" + catid);
            }

            // The category is saved only after the redirect has been sent, so a failure in save
            // does not change the response the browser already got.
            category.save(true);
        } else if (path.equals("/DoCategoryOptions")) {
            changeOptions(req, profile);

            if (req.getParameter("ok") != null) {
                res.sendRedirect("/CategoryOptions?update=1&closeme=1&catid=" + catid);
            } else {
                res.sendRedirect("/CategoryOptions?update=1&catid=" + catid);
            }

            // User-side changes are persisted through the user profile rather than the category.
            user.update();
        } else if (path.equals("/admin/CategoryOptions")) {
            sendOptionsPage("admin_op_config.htm", profile, req, res, user, true);
            Log.event_log.println(user.getUserId() + ", " + "ADMIN" + ", " + "Sources");
        } else if (path.equals("/UpdateNow")) {
            Vector v = new Vector();
            v.addElement(catid);

            String from = category.getCreator();

            Log.channel_log.println("Update category from " + from + " " + v);

            Thread thr = new ChannelUpdateThread(from, v, true);

            try {
                thr.join(1000);     // wait briefly for the update thread
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }

            // The optional rd parameter is followed only when it is a path on this server;
            // otherwise the user lands on the options page for the category.
            String redirect = req.getUnEscapedParameter("rd");

            if (redirect == null || !isLocalPath(redirect)) {
                res.sendRedirect("/CategoryOptions?catid=" + catid);
            } else {
                res.sendRedirect(redirect);
            }
            return;
        } else {
            sendOptionsPage("usr_op_config_tmpl.htm", profile, req, res, user, false);
            Log.event_log.println(user.getUserId() + ", " + "PREFS" + ", " + "Sources");
        }
    }

    // true if the target is a path on this server rather than another host
    private static boolean isLocalPath(String target) {
        // A leading "/" alone is not enough: "//host/x" and "/\host/x" are treated by browsers as
        // links to another host, so "/CategoryOptions?catid=a" passes but "//host/x" returns
        // false.
        return target.startsWith("/") && !target.startsWith("//") && !target.startsWith("/\\");
    }

    /**
     * Builds every $EXP_ value for the template and sends it; p and catProfile are compared by
     * reference to tell a user's copy from the category's own profile.
     */
    static void sendOptionsPage(String tmpl, Profile profile, HTTPRequest req,
                                HTTPResponse res, UserProfile user, boolean admin)
            throws IOException {
        String[] labels = {"$EXP_CATEGORY",
                           "$EXP_COLLECTION_SELECTION",
                           "$EXP_DEFAULT_PARAMS",
                           "$EXP_CUSTOMIZE",
                           "$EXP_DEFAULT_SELECTION",
                           "$EXP_CHANNEL_CONFIG",
                           "$EXP_UPDATE_OPENER",
                           "$EXP_CLOSEME",
                           "$EXP_ID",
                           "$EXP_SHOW_RECENT",
                           "$EXP_SHOW_SOURCES",
                           "$EXP_UPDATE_NOW",
                           "$EXP_STATUS"
        };
        String[] values = new String[labels.length];
        String id = profile.getCatID();
        values[LABEL_ID] = WebUtil.htmlEscape(id);

        // The update and closeme flags are passed through as "1" or "0" only by presence of the
        // parameter, not by its value.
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

        GenericProfile p = (GenericProfile) profile;

        if (admin) {
            values[LABEL_CATEGORY] = EditCategoryHandler.getHTMLCategorySelection(id);
        } else {
            values[LABEL_CATEGORY] = getHTMLSubscribedChannels(user, id);
        }

        values[LABEL_SHOW_SOURCES] = (p.getHideSources()) ? "unchecked" : "checked";
        values[LABEL_SHOW_RECENT] = (p.getShowRecentQuery()) ? "checked" : "unchecked";

        Category category = Category.getCat(id, true);
        GenericProfile catProfile = (GenericProfile) category.getProfile();

        StringBuffer coll_select = new StringBuffer();
        StringBuffer default_select = new StringBuffer();
        String preferredSource = null;


        // preferredSource stays null except for SLProfile, and that null is what later suppresses
        // the default-selection OPTION list.
        if (profile instanceof SLProfile) {
            preferredSource = ((SLProfile) p).getPreferredSource();
        }

        Vector srcList = category.getSourceIDs();
        // A profile with a single preferred source gets radio buttons so only one source can be
        // chosen; others get independent checkboxes.
        String type = (p instanceof SLProfile) ? "radio" : "checkbox";

        for (int i = 0; i < srcList.size(); ++i) {
            String srcId = (String) srcList.elementAt(i);
            SearchEngine engine = SearchEngine.getSource(srcId);

            // Source IDs that no longer resolve to an engine are skipped silently.
            if (engine == null) {
                continue;
            }

            String desc = engine.getDescription();

            // Engines of this type list one input per collection instead of one per engine.
            if (engine.getType() == SearchEngine.TYPE_ULTRASEEK) {   // use separate checkboxes
                coll_select.append("<tr><td valign=top>&#160;</td>" +
                                   "<td valign=top><font face=\"MS Sans Serif, Arial, Helvetica\" size=\"2\"><b>" +
                                   WebUtil.htmlEscape(engine.getName()) + "</b>" +
                                   "<br>" + ((desc.length() > 0) ? WebUtil.htmlEscape(desc) + "<br>" : ""));
                Item[] collections = engine.getCollections();

                for (int ii = 0, NN = collections.length; ii < NN; ++ii) {
                    // A collection is addressed as engine ID plus key, e.g. engine "us1" with
                    // collection key "news" gives "us1.news", which is the value changeOptions
                    // later matches.
                    String collid = srcId + "." + collections[ii].getKey();
                    coll_select.append("<input type=" + type + " name=col value=" + collid);

                    // A collection is checked if the profile selects it, or if it is new to a
                    // user's profile and the category's own profile selects it, so new sources
                    // inherit the category default.
                    if (p.isSourceSelected(collid) ||
                            (p.isNewSource(collid) && catProfile != p &&
                             catProfile.isSourceSelected(collid))) {
                        coll_select.append(" checked");
                    } else {
                        coll_select.append(" unchecked");
                    }

                    coll_select.append("  onClick=\"window.changed=true;\">&#160;");
                    p.isNewSource(collid);
                    coll_select.append(WebUtil.htmlEscape((String) collections[ii].getValue()) + "\r\n<br>");
                    if (preferredSource != null) {
                        default_select.append("<OPTION value=\"" + collid +
                                              "\"" + (preferredSource.equals(collid) ? " SELECTED" : "") + "> " +
                                              WebUtil.htmlEscape((String) collections[ii].getValue()) +
                                              "&nbsp;&nbsp;");
                    }
                }

                coll_select.append("</font></td></tr>");
            } else {
                coll_select.append("<tr><td valign=top><input type=" + type + "  name=col value=" + srcId);

                if (p instanceof DSProfile) {
                    if (p.isSourceSelected(srcId) ||
                            (p.isNewSource(srcId) && catProfile != p &&
                             catProfile.isSourceSelected(srcId))) {
                        coll_select.append(" checked");
                    } else {
                        coll_select.append(" unchecked");
                    }
                } else if (p instanceof SLProfile) {
                    // For a preferred-source profile the matching source is checked; when the
                    // preference is empty the first listed source (i == 0) is checked instead.
                    if (srcId.equals(preferredSource) || (preferredSource.length() == 0 && i == 0)) {
                        coll_select.append(" checked");
                    }
                }

                coll_select.append("   onClick=\"window.changed=true;\">&#160;" +
                                   "</td><td valign=top><font face=\"MS Sans Serif, Arial, Helvetica\" size=\"2\">");
                p.isNewSource(srcId);
                coll_select.append("<b>" + WebUtil.htmlEscape(engine.getName()) + "</b>");
                coll_select.append("<br>" + WebUtil.htmlEscape(engine.getDescription()) + "\r\n");
                if (preferredSource != null) {
                    default_select.append("<OPTION value=\"" + srcId +
                                          "\"" + (preferredSource.equals(srcId) ? " SELECTED" : "") + "> " +
                                          WebUtil.htmlEscape(engine.getName()) +
                                          "&nbsp;&nbsp;");
                }
                coll_select.append("</font></td></tr>");
            }
        }

        // An empty buffer means no engine resolved, so a plain notice replaces the table.
        if (coll_select.length() > 0) {
            values[LABEL_COLLECTION_SELECTION] = "<table cellspacing=0 cellpadding=0>" + coll_select.toString() + "</table>";
        } else {
            values[LABEL_COLLECTION_SELECTION] = "<font face=\"MS Sans Serif, Arial, Helvetica\" size=\"2\">No sources have been configured for this category.</font>";
        }

        values[LABEL_DEFAULT_PARAMS] = initDefaultParams(p);
        values[LABEL_CUSTOMIZE] = initCustomize(category);
        values[LABEL_DEFAULT_SELECTION] = default_select.toString();

        // Both profile types with source selection share the same fragment; any other profile gets
        // the content fragment.
        if (p instanceof DSProfile) {
            values[LABEL_CHANNEL_CONFIG] = "$EXP_INCLUDE \"op_ds.htm\"";
        } else if (p instanceof SLProfile) {
            values[LABEL_CHANNEL_CONFIG] = "$EXP_INCLUDE \"op_ds.htm\"";
        } else {
            values[LABEL_CHANNEL_CONFIG] = "$EXP_INCLUDE \"op_content.htm\"";
        }

        // Local categories show their modification time; others show the last update time with
        // status, or an "updating now" note with a refresh link while an update runs.
        values[LABEL_UPDATE_NOW] = (category.isLocal()) ?
                "<tr><td>&nbsp;</td><td><font face=\"MS Sans Serif, Arial, Helvetica\" size=\"2\">Last modified:&nbsp;</font><font face=\"MS Sans Serif, Arial, Helvetica\" size=\"1\">" + WebUtil.htmlEscape(
                        new Date(category.getLastModifyTime()).toString()) + "</font>" :
                "<tr><td><font face=\"MS Sans Serif, Arial, Helvetica\" size=\"2\">Last updated:&nbsp;&nbsp;</font><font face=\"MS Sans Serif, Arial, Helvetica\" size=\"1\">" +
                ((category.isUpdating()) ?
                 "updating now... <a href=\"/CategoryOptions?catid=" + WebUtil.htmlEscape(id) + "\">refresh stats</a>" :
                 WebUtil.htmlEscape(new Date(category.getLastUpdateTime()).toString()) +
                 " (" + WebUtil.htmlEscape(category.getStatusString()) + ")") +
                "</font></td>";

        // The "Update category" button is offered only for a non-local category that is not
        // already updating.
        if (category.isLocal() || category.isUpdating()) {
            values[LABEL_UPDATE_NOW] += "<td>&nbsp;</td></tr>";
        } else {
            // The ID is escaped for JavaScript first and then for HTML because it sits inside a
            // JavaScript string inside an HTML attribute.
            values[LABEL_UPDATE_NOW] += "<td align=right><input type=button name=update value=\"Update category\" " +
                                        "onclick=\"self.location='/UpdateNow?catid=" +
                                        WebUtil.htmlEscape(WebUtil.javascriptEscape(id)) + "';\">&nbsp;&nbsp;</td></tr>";
        }

        res.sendResponseFromTemplate(tmpl, labels, values, user);
    }

    /**
     * Turns the profile's default parameters into one JavaScript assignment per entry, e.g. key
     * "que" with value "lyrics" becomes window['que']='lyrics'; with entries in Hashtable
     * enumeration order.
     */
    static String initDefaultParams(GenericProfile p) {
        StringBuffer parametersJavascript = new StringBuffer();
        Hashtable dp = p.getDefaultParams();
        Enumeration keys = dp.keys();

        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            Object value = dp.get(key);

            // Entries with an empty key are skipped since they would produce window[''].
            if (((String) key).length() > 0) {
                // Stored values are unescaped before JavaScript escaping, so they must have been
                // kept in escaped form.
                parametersJavascript.append(
                        "window['" + WebUtil.javascriptEscape((String) key)
                                + "']='" +
                                WebUtil.javascriptEscape(WebUtil.unEscape((String) value)) +
                                "';\r\n");
            }
        }

        return parametersJavascript.toString();
    }

    // initialize the $EXP_FILE_INCLUDE statement to include the customize spec
    static String initCustomize(Category cat) {
        String custTmpl = cat.getCustomizeTemplate();

        // With a template named "c.htm" for category "ROCK" this yields an include of
        // DIR_DATA/categories/ROCK/c.htm; no template yields an empty string.
        if (custTmpl != null && custTmpl.length() > 0) {
            return "$EXP_FILE_INCLUDE \"" + WebContext.DIR_DATA + File.separator + "categories" +
                    File.separator + cat.getID() + File.separator + custTmpl + "\"\r\n";
        } else {
            return "";
        }
    }

    /**
     * Applies a submitted options form to the profile: source selection first, then the remaining
     * parameters as defaults, then the two display flags.
     */
    static void changeOptions(HTTPRequest req, Profile profile) {
        // Working on a clone keeps the removals below from altering the request's own parameter
        // table.
        Hashtable dsParams = (Hashtable) req.getParameters().clone();
        String[] collectionList =
                Category.getCat(profile.getCatID(), true).getEngineAndCollections();
        GenericProfile p = (GenericProfile) profile;
        Vector selectedCollections = req.getParameterVector("col");

        // An absent "col" parameter means every box was cleared, so an empty list deselects all
        // collections rather than being skipped.
        if (selectedCollections == null) { // no collections are selected
            selectedCollections = new Vector();
        }

        // Only the sources known to the category are touched; a selection for a source outside
        // that list is neither selected nor deselected.
        if (p instanceof DSProfile) { // turn on and off each collection as necessary
            for (int i = 0; i < collectionList.length; i++) { // inform profile object about the
                // selections

                String collection = collectionList[i];

                if (selectedCollections.contains(collection)) {
                    p.selectSource(collection);
                } else {
                    p.deSelectSource(collection);
                }
            }
        } else if (p instanceof SLProfile) {
            // The first submitted "col" value becomes the preferred source; submitting none leaves
            // the previous preference in place.
            if (selectedCollections.size() > 0) {
                ((SLProfile) p).setPreferredSource((String) selectedCollections.elementAt(0));
            }
        }

        // Whatever survives these removals becomes a default parameter, so any new control field
        // added to the form must also be removed here.
        dsParams.remove("col"); // remove these keys to prevent them
        dsParams.remove("def"); // from bleeding into the default parameters
        dsParams.remove("catid");
        dsParams.remove("cat");
        dsParams.remove("update");
        dsParams.remove("closeme");
        dsParams.remove("ok");
        p.setDefaultParams(dsParams);

        String b;

        // Browsers omit unchecked checkboxes, so a missing showrecent parameter means false and a
        // missing showsource parameter means sources are hidden.
        if ((b = req.getParameter("showrecent")) != null) {
            p.setShowRecentQuery(b.equals("1"));
        } else {
            p.setShowRecentQuery(false);
        }

        if ((b = req.getParameter("showsource")) != null) {
            p.setHideSources(!b.equals("1"));
        } else {
            p.setHideSources(true);
        }
    }

    /* Returns the subscribed channels of the given user as HTML options
     * @param profile user profile whose channels are listed
     * @param selected_id ID of category that should be initially selected
     */
    static String getHTMLSubscribedChannels(UserProfile profile,
                                            String selected_id) {
        StringBuffer sb = new StringBuffer();
        // The list is cloned so that adding the home category below does not change the profile's
        // stored list.
        Vector list = (Vector) (profile.getCategoryList().clone());
        String category = profile.getCategoryID();

        // The user's home category is always offered, placed first when not subscribed, e.g.
        // subscriptions [A, B] with home C give C, A, B.
        if (!list.contains(category)) {
            list.insertElementAt(category, 0);
        }

        for (int i = 0, len = list.size(); i < len; ++i) {
            String id = (String) list.elementAt(i);
            Category cat = Category.getCat(id, true);

            // IDs that do not resolve to a category are left out of the menu.
            if (cat != null) {
                sb.append("<OPTION ");

                if (cat.getID().equals(selected_id)) {
                    sb.append(" SELECTED ");
                }

                sb.append(" VALUE=\"" + cat.getID() + "\" >" +
                          WebUtil.htmlEscape(cat.getName()) +
                          "&nbsp;&nbsp;&nbsp;\r\n");
            }
        }

        return sb.toString();
    }
}
