/*
 * Serves the control frame shown beside a highlighted copy of a page. service validates the pg
 * parameter and stores the request, response and stream in fields; sendControlFrame then calls
 * highlightPage, which requests the highlighted document and waits for it while keeping the
 * connection open. When the document is ready the frame template receives the match count, query
 * terms, document name and source; otherwise only a placeholder is written.
 */
package ixnotia.sa.handler;

import ixnotia.sa.dsearch.SearchEngine;
import ixnotia.sa.dsearch.UserProfile;
import ixnotia.sa.util.HLPage;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.HTTPException;
import ixnotia.sa.wserver.HTTPRequest;
import ixnotia.sa.wserver.HTTPResponse;
import ixnotia.sa.wserver.RequestHandler;

import java.io.IOException;
import java.io.PrintStream;

public class ControlFrameHandler implements RequestHandler, WebConstants {

    /**
     * Request state is kept in fields so sendControlFrame and highlightPage can use it without
     * parameters; service must set them first.
     */
    private HTTPRequest req;
    private HTTPResponse res;
    String page;
    String query_string;
    UserProfile user_profile;
    String mode;
    PrintStream ps;
    HLPage hl_page;


    private static final int LABEL_MAX = 0;
    private static final int LABEL_QUERY_STRING = 1;
    private static final int LABEL_ORIGINAL_DOC = 2;
    private static final int LABEL_DOCNAME = 3;
    private static final int LABEL_PREFIX = 4;
    private static final int LABEL_SOURCE = 5;
    private static final int LABEL_SRC_ID = 6;

    public void service(HTTPRequest req, HTTPResponse res)
            throws IOException {
        this.req = req;
        this.res = res;
        page = req.getUnEscapedParameter("pg");

        if (page == null) {
            res.flushHeaders();
            res.getPrintStream().println("incorrect parameters");
            return;
        }

        if (page.indexOf("http://") != 0 && page.indexOf("https://") != 0) {
            page = "http://" + page;
        }

        query_string = req.getParameter("qt");
        user_profile = req.getUserStatus().getUserProfile();
        ps = res.getPrintStream();

        sendControlFrame();
    }

    void sendControlFrame()
            throws HTTPException {
        highlightPage();
        res.flushHeaders();

        // If highlighting did not finish within the wait limit or the client left, only a
        // non-breaking space is sent.
        if (!hl_page.isDone()) {
            ps.println("&nbsp;");
        } else {
            String docname = hl_page.getHLDocName();
            int total_match = hl_page.getTotalMatch();

            String[] labels = {"$EXP_MAX",
                               "$EXP_QUERY_STRING",
                               "$EXP_ORIGINAL_DOC",
                               "$EXP_DOCNAME",
                               "$EXP_PREFIX",
                               "$EXP_SOURCE",
                               "$EXP_SRC_ID"
            };
            String[] values = new String[labels.length];

            values[LABEL_MAX] = String.valueOf(total_match);
            // The query is parsed into terms and rejoined, so the frame shows the normalized terms
            // rather than the raw parameter.
            values[LABEL_QUERY_STRING] =
                    WebUtil.htmlEscape(WebUtil.getString(WebUtil.parseTerms(query_string, false)));
            values[LABEL_ORIGINAL_DOC] = WebUtil.htmlEscape(page);
            values[LABEL_DOCNAME] = "hldocs/" + docname;
            values[LABEL_PREFIX] = "_EXP_M";

            String src_id = req.getParameter("src");
            SearchEngine src =
                    (src_id == null) ? null : SearchEngine.getSource(src_id);

            // An unknown or missing src leaves both source values empty instead of null.
            if (src != null) {
                values[LABEL_SOURCE] = WebUtil.htmlEscape(src.getName());
                values[LABEL_SRC_ID] = src_id;
            } else {
                values[LABEL_SRC_ID] = "";
                values[LABEL_SOURCE] = "";
            }

            res.sendResponseFromTemplate("ctl_frame_ns_tmpl.htm", labels, values);
        }
    }

    /**
     * Sends the response line first so the keep-alive spaces written while waiting follow it.
     */
    void highlightPage() {
        // ask for highlighted document to be prepared in the background
        // and wait to see if it is ready in a reasonable amount of time
        long start_time = System.currentTimeMillis();
        long BACKGROUND_MAX_TIME = 5 * 60 * 1000L;
        long WAIT_GRANULARITY = 10 * 1000L;
        hl_page = HLPage.getHLPage(page, query_string, user_profile);

        res.setExpires(ALWAYS_EXPIRE); // tell browser not to cache page
        res.sendResponseLine(); // start sending the HTTP response

        long wait_time;

        // wait for the document until it is done or the maximum time has passed
        for (wait_time =
                     Math.min(BACKGROUND_MAX_TIME - (System.currentTimeMillis() - start_time),
                              WAIT_GRANULARITY);
             wait_time > 0 && !hl_page.isDone();
             wait_time =
                     Math.min(BACKGROUND_MAX_TIME - (System.currentTimeMillis() - start_time),
                              WAIT_GRANULARITY)) {
            ps.print(" "); // send a space at each wait step to keep socket alive
            ps.flush();

            // A write error after flushing means the client disconnected, so waiting stops early.
            if (ps.checkError()) {
                return; // user disconnected
            }

            hl_page.waitTillDone(wait_time);
        }
    }
}
