package ixnotia.sa.handler;

import ixnotia.sa.dsearch.UserProfile;
import ixnotia.sa.util.Log;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.HTTPRequest;
import ixnotia.sa.wserver.HTTPResponse;
import ixnotia.sa.wserver.RequestHandler;

import java.io.IOException;

/**
 * <p>SearchOptionsHandler presents and accepts the user's search settings
 * (/SearchOptions, /DoSearchOptions). It uses the "usr_op_search_tmpl.htm" HTML template.</p>
 * All options are presented as $EXP_ strings:
 *
 * $EXP_TIMEOUT			seconds to wait for the search engines
 * $EXP_MODE_SPEED		"checked" for the speed search mode
 * $EXP_MODE_RELEVANCE	"checked" for the relevance search mode
 * $EXP_HITS_SUMMARY	hits on a result page with summaries
 * $EXP_HITS_NO_SUMMARY	hits on a result page without summaries
 * $EXP_SHOW_SCORE		"checked" if the hits' scores are shown
 * $EXP_PREFETCH		"checked" if graphics are prefetched
 * $EXP_LOOKAHEAD		pages fetched ahead in the viewer
 * $EXP_BOLD, $EXP_RAISE, $EXP_BLINK, $EXP_CHANGE_COLOR	"checked" for each way to highlight
 * $EXP_COLOR			highlight colour, six hex digits
 * $EXP_CLOSEME			"1" if this window should close upon submission.
 * $EXP_UPDATE_OPENER	"1" if options page submission tells its opener window to reload
 */
public class SearchOptionsHandler implements RequestHandler, WebConstants {

    private static int LABEL_TIMEOUT = 0;
    private static int LABEL_MODE_SPEED = 1;
    private static int LABEL_MODE_RELEVANCE = 2;
    private static int LABEL_HITS_SUMMARY = 3;
    private static int LABEL_HITS_NO_SUMMARY = 4;
    private static int LABEL_SHOW_SCORE = 5;
    private static int LABEL_PREFETCH = 6;
    private static int LABEL_LOOKAHEAD = 7;
    private static int LABEL_BOLD = 8;
    private static int LABEL_RAISE = 9;
    private static int LABEL_BLINK = 10;
    private static int LABEL_CHANGE_COLOR = 11;
    private static int LABEL_COLOR = 12;
    private static int LABEL_UPDATE = 13;
    private static int LABEL_CLOSEME = 14;

    public void service(HTTPRequest req, HTTPResponse res)
            throws IOException {
        res.setExpires(ALWAYS_EXPIRE); // tell browser not to cache page
        UserProfile user = req.getUserStatus().getUserProfile();

        if (req.getPath().equals("/DoSearchOptions")) {
            changeOptions(req, user);

            if (req.getParameter("ok") != null) {
                res.sendRedirect("/SearchOptions?update=1&closeme=1");
            } else {
                res.sendRedirect("/SearchOptions?update=1");
            }

            user.update();
        } else {
            sendOptionsPage(req, res, user);
            Log.event_log.println(user.getUserId() + ", " + "PREFS" + ", " + "SearchOptions");
        }
    }

    static void sendOptionsPage(HTTPRequest req, HTTPResponse res, UserProfile user)
            throws IOException {
        String[] labels = {"$EXP_TIMEOUT",
                           "$EXP_MODE_SPEED",
                           "$EXP_MODE_RELEVANCE",
                           "$EXP_HITS_SUMMARY",
                           "$EXP_HITS_NO_SUMMARY",
                           "$EXP_SHOW_SCORE",
                           "$EXP_PREFETCH",
                           "$EXP_LOOKAHEAD",
                           "$EXP_BOLD",
                           "$EXP_RAISE",
                           "$EXP_BLINK",
                           "$EXP_CHANGE_COLOR",
                           "$EXP_COLOR",
                           "$EXP_UPDATE_OPENER",
                           "$EXP_CLOSEME"
        };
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

        values[LABEL_TIMEOUT] = String.valueOf(user.getTimeout() / 1000);
        values[LABEL_MODE_SPEED] = (user.getMode() == UserProfile.MODE_SPEED) ? "checked" : "unchecked";
        values[LABEL_MODE_RELEVANCE] = (user.getMode() == UserProfile.MODE_SPEED) ? "unchecked" : "checked";
        values[LABEL_HITS_SUMMARY] = String.valueOf(user.getNoDocsShowSummary());
        values[LABEL_HITS_NO_SUMMARY] = String.valueOf(user.getNoDocsHideSummary());
        values[LABEL_SHOW_SCORE] = user.getShowScore() ? "checked" : "unchecked";
        values[LABEL_PREFETCH] = user.getPrefetchGraphics() ? "checked" : "unchecked";
        values[LABEL_LOOKAHEAD] = String.valueOf(user.getLookAhead());
        values[LABEL_BOLD] = user.getBold() ? "checked" : "unchecked";
        values[LABEL_RAISE] = user.getRaiseFont() ? "checked" : "unchecked";
        values[LABEL_BLINK] = user.getBlink() ? "checked" : "unchecked";
        values[LABEL_CHANGE_COLOR] = user.getChangeColor() ? "checked" : "unchecked";
        values[LABEL_COLOR] = WebUtil.toHexColorString(user.getColor());

        res.sendResponseFromTemplate("usr_op_search_tmpl.htm", labels, values, user);
    }

    /* Stores the form's settings. A checkbox left out is off; a number left out
     * or not a number keeps its old value.
     */
    static void changeOptions(HTTPRequest req, UserProfile user) {
        user.setTimeout(getInt(req, "timeout", 10, user.getTimeout() / 1000) * 1000);
        String b;

        if ((b = req.getParameter("smode")) != null) {
            user.setMode(b.equals("1") ? UserProfile.MODE_SPEED : UserProfile.MODE_RELEVANCE);
        }

        user.setNoDocsShowSummary(getInt(req, "nshow", 10, user.getNoDocsShowSummary()));
        user.setNoDocsHideSummary(getInt(req, "nhide", 10, user.getNoDocsHideSummary()));
        user.setShowScore(req.getParameter("score") != null);
        user.setPrefetchGraphics(req.getParameter("prefetch") != null);
        user.setLookAhead(getInt(req, "lookahead", 10, user.getLookAhead()));
        user.setBold(req.getParameter("bold") != null);
        user.setRaiseFont(req.getParameter("raise") != null);
        user.setBlink(req.getParameter("blink") != null);
        user.setChangeColor(req.getParameter("chcolor") != null);
        user.setColor(getInt(req, "color", 16, user.getColor()));
    }

    // the parameter as a number in the given radix, or old if it is absent or not a number
    private static int getInt(HTTPRequest req, String name, int radix, int old) {
        String s = req.getUnEscapedParameter(name);

        if (s == null) {
            return old;
        }

        try {
            return Integer.parseInt(s.trim(), radix);
        } catch (NumberFormatException nfe) {
            return old;
        }
    }
}
