/*
 * Serves two request paths: "/HLPage" streams the highlighted copy of a result page, and every
 * other path updates a result item's selection state and may start highlighting ahead of time.
 * service stores the request, response, user status, profile and category in fields that
 * sendHighlightPage, sendImagePage and selectPage then read. Both senders obtain an HLPage and
 * wait on its progress SyncObject. While they wait they send single spaces so the connection stays
 * open, then stream the generated file from the "hldocs" data directory. After a full view,
 * setViewFlag marks the item as viewed and writes an event log line.
 */
package ixnotia.sa.handler;

import ixnotia.sa.dsearch.Category;
import ixnotia.sa.dsearch.SearchEngine;
import ixnotia.sa.dsearch.SearchResult;
import ixnotia.sa.dsearch.UserProfile;
import ixnotia.sa.dsearch.UserStatus;
import ixnotia.sa.parser.Item;
import ixnotia.sa.util.HLPage;
import ixnotia.sa.util.HTMLHighlighter;
import ixnotia.sa.util.Log;
import ixnotia.sa.util.SyncObject;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.HTTPRequest;
import ixnotia.sa.wserver.HTTPResponse;
import ixnotia.sa.wserver.RequestHandler;
import ixnotia.sa.wserver.WebContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 *
 * This class handles requests for highlighting HTML pages
 * and for selecting pages of the result list.
 *
 */

public class HLPageHandler implements RequestHandler, WebConstants {

  /**
   * Per-request state, set at the top of service and read by the other instance methods, so one
   * instance handles one request at a time.
   */
  HTTPRequest req;
  HTTPResponse res;
  UserStatus user_status;
  UserProfile user_profile;
  String catid;

  /**
   *
   * Main entry point for <code>HLPageHandler</code>
   *
   */

  public void service(HTTPRequest req, HTTPResponse res) throws IOException {
     this.req = req;
     this.res = res;
     user_status = req.getUserStatus(); // set up user status
     user_profile = user_status.getUserProfile();
     catid = req.getCategoryID();
     // Only the exact path "/HLPage" sends the highlighted document; any other path goes to
     // selection handling.
     if (req.getPath().equals("/HLPage")) {
        sendHighlightPage();
     }
     else {
        selectPage();
     }
  }

  void sendImagePage() throws IOException {
    /*
     *
     * Send the image page of the requested page once highlighting is done
     *
     */
    OutputStream out = res.getOutputStream();

    PrintStream pw = res.getPrintStream();
    long begin = System.currentTimeMillis();
    long timeout = 120000; // maximum waiting period set to 2 minutes
    long timeToWait = 10000; // a single wait for generating the page lasts
                             // at most 10 seconds
    HLPage hl_page = HLPage.getHLPage(req.getUnEscapedParameter("pg"),
                                      req.getParameter("qt"), user_profile);

    // Highlighting runs elsewhere; this object is waited on for progress and asked whether
    // generation has finished.
    SyncObject notification = hl_page.getProgressNotification();

    FileInputStream in = null;
    File imgFile = null;
    String timeout_msg = new StringBuffer("Timeout (").append(timeout/1000).
                                               append(" seconds) expires for highlighting ").
                                               append(hl_page.getURLString()).append(" [").
                                               append(hl_page.getTermsString()).append("]").toString();

    long time_elapsed;
    try {
      // The status line goes out before waiting, so the spaces printed in the loop reach the
      // client as body bytes while the headers are still held back.
      res.sendResponseLine();
      time_elapsed = System.currentTimeMillis() - begin;
      // Each wait is the smaller of 10 s and the time left in the 2-minute budget. For example,
      // after 115000 ms elapsed it is min(5000, 10000) = 5000; at 120000 ms or more it is zero or
      // less and waiting stops.
      timeToWait = Math.min(timeout - time_elapsed, timeToWait);
      do {
        pw.print(" ");
        pw.flush();   // keep the connection alive while waiting
        if (timeToWait > 0) {
          notification.waitForNotify(timeToWait);
          time_elapsed = System.currentTimeMillis() - begin;
          timeToWait = Math.min(timeout - time_elapsed, timeToWait);
        }
      }
      // The loop ends on whichever comes first: generation done, budget used up, or an error on
      // the print stream.
      while (!notification.isDone() && timeToWait > 0
             && !pw.checkError());

      res.setHeader("Content-Type", hl_page.getContentType());

      res.flushHeaders();
      // The image file name is IMGFILE plus the last path segment of the page's cache name, looked
      // up under the data directory's "hldocs" folder.
      String img_file = HTMLHighlighter.getCacheName(hl_page.getURLString());
      img_file = HTMLHighlighter.IMGFILE + img_file.substring(img_file.lastIndexOf(File.separator)+1);
      try {
        imgFile = new File(WebContext.DIR_DATA + File.separator + "hldocs" + File.separator + img_file);
        in = new FileInputStream(imgFile);
      }
      catch (FileNotFoundException fnfe) {
           // A missing image file prints "ok" and leaves the stream unopened.
           pw.println("ok");
      }

      byte buff [] = new byte[1024];
      int len;
      while ((len = in.read(buff)) != -1) {
        out.write(buff,0, len);
      }
      out.flush();
      // Bytes already sent are kept, and the timeout text is appended after whatever part of the
      // file existed.
      if (!notification.isDone()) {
        pw.println(timeout_msg);
      }
    }
    catch (NullPointerException ne) {
      // Reached when no input stream was opened. It prints an I/O error if highlighting had
      // finished, and the timeout message otherwise.
      res.flushHeaders();
      if (notification.isDone()) {
        pw.println("I/O Error on "+imgFile.getAbsolutePath());
      }
      else {
        pw.println(timeout_msg);
      }
    }
    finally {
      if (in != null)
         in.close();
    }
  }

  void sendHighlightPage() throws IOException {

    /**
     *
     * Send highlighted version of the requested page
     *
     */

     /*
      * force the page to expire to allow dynamically generated content
      */

    res.setExpires(ALWAYS_EXPIRE);
    OutputStream out = res.getOutputStream();

    PrintStream pw = res.getPrintStream();
    long begin = System.currentTimeMillis();
    long timeout = 120000; // maximum waiting period set to 2 minutes
    long timeToWait = 10000; // a single wait for generating the page lasts
                             // at most 10 seconds
    String this_url = req.getUnEscapedParameter("pg");
    // The page is recorded as the category's last viewed page only when it is a hit in the user's
    // current search result.
    SearchResult search_result = user_status.getSearchResult(req, false);
    Item item = (search_result == null) ? null : search_result.getHitItem(this_url);
    if (item != null) {
      user_status.setLastViewPage(catid, this_url); // record the page user reached
    }

    // Requests the highlighted page for this URL and the "qt" terms; the rest of the method waits
    // on its progress notification.
    HLPage hl_page = HLPage.getHLPage(this_url, req.getParameter("qt"), user_profile);

    SyncObject notification = hl_page.getProgressNotification();

    FileInputStream in = null;
    File imgFile = null;
    String timeout_msg = new StringBuffer("Timeout (").append(timeout/1000).
                                               append(" seconds) expires for highlighting ").
                                               append(hl_page.getURLString()).append(" [").
                                               append(hl_page.getTermsString()).append("]").toString();
    long time_elapsed;
    String doc_name = null;
    try {
      res.sendResponseLine();
      // Outer loop: it retries opening the document until the file appears, then streams it. The
      // inner continue sends control back here for another attempt.
      do {
        try {
          doc_name = hl_page.getHLDocName();
          imgFile = new File(WebContext.DIR_DATA + File.separator + "hldocs" + File.separator + doc_name);
          in = new FileInputStream(imgFile);
        }
        catch (FileNotFoundException fnfe) {
          time_elapsed = System.currentTimeMillis() - begin;
          timeToWait = Math.min(timeout - time_elapsed, timeToWait);
          pw.print(" ");
          pw.flush();   // keep the connection alive while waiting
          // It waits and retries only while generation is unfinished, time remains and the client
          // stream shows no error. Otherwise it falls through with no open stream.
          if (!notification.isDone() && timeToWait > 0 && !pw.checkError()) {
            notification.waitForNotify(timeToWait);
            continue;
          }
          // give up; the missing file is reported below
        }
        res.setHeader("Content-Type", hl_page.getContentType());

        res.flushHeaders();
        byte buff [] = new byte[1024];
        int len;
        // keep sending the document while it is still being generated
        while (true) {
          while ((len = in.read(buff)) != -1) {
            out.write(buff,0, len);
          }
          out.flush();
          time_elapsed = System.currentTimeMillis() - begin;
          timeToWait = Math.min(timeout - time_elapsed, timeToWait);
          if (timeToWait > 0) {
            notification.waitForNotify(timeToWait);
            time_elapsed = System.currentTimeMillis() - begin;
            timeToWait = Math.min(timeout - time_elapsed, timeToWait);
          }
          // On completion or timeout it drains the rest of the file once more before returning.
          // The timeout text is added only if generation never finished.
          if (notification.isDone() || timeToWait <= 0) {
              while ((len = in.read(buff)) != -1) {
                  out.write(buff,0, len);
              }
              out.flush();
              if (!notification.isDone()) {
                  pw.println(timeout_msg);
              }
              return;
          }
        }

      }
      while (true);
    }
    catch (NullPointerException ne) {
      res.flushHeaders();
      if (notification.isDone()) {
        pw.println("I/O Error on "+imgFile.getAbsolutePath());
      }
      else {
        pw.println(timeout_msg);
      }
    }
    finally {
      if (in != null)
         in.close();
      // A "preview" parameter skips marking the page as viewed, so prefetch fetches leave the
      // item's status alone.
      if (req.getParameter("preview") == null) {
        setViewFlag(req, res);
      }
    }
  }

  /**
   * Marks the requested page's hit item with status 2 (viewed) and logs a ViewDocument event. It
   * needs an existing search result and a URL found in it; otherwise it does nothing.
   */
  static void setViewFlag(HTTPRequest req, HTTPResponse res) {
    UserProfile user_profile = req.getUserStatus().getUserProfile();
    String catid = req.getCategoryID();
    String this_url = req.getUnEscapedParameter("pg");
    // A print stream that has already reported an error means the page was not fully delivered, so
    // nothing is recorded.
    if (res.getPrintStream().checkError()) {
      return;
    }

    SearchResult search_result = req.getUserStatus().getSearchResult(req, false);
    Item item = (search_result == null) ? null : search_result.getHitItem(this_url);
    if (item != null) {
      item.setStatus(2L); // viewed
      Object [] sources = item.getSources();
      StringBuffer os_buff = new StringBuffer();
      // Builds a comma-separated list of the item's source names. For example, two sources give
      // "A, B", which is logged inside brackets.
      for (int i = 0; i < sources.length; ++i) {
        if (i > 0) {
          os_buff.append(", ");
        }
        os_buff.append(SearchEngine.getSource((String)sources[i]).getName());
      }

      // Fields in order: user id, FINDER, category id and name, ViewDocument, [query], URL,
      // [sources].
      Log.event_log.println(new StringBuffer().append(user_profile.getUserId()).append(", ").
                            append("FINDER").append(", ").
                            append(Category.getCat(catid).getID()).append(", ").
                            append(Category.getCat(catid).getName()).append(", ").
                            append("ViewDocument").append(", ").append("[").
                            append(WebUtil.unEscape(search_result.getQueryString())).append("]").append(", ").
                            append(this_url).append(", ").append("[").
                            append(os_buff).append("]").toString());
    }
  }

  /**
   * Update select status of current page
   * options: 1 (default) - select page and look ahead, 0 - deselect page, 2 - preview
   */
  void selectPage() throws IOException {
    // Without a page URL or a current search result, the method only answers "incorrect
    // parameters".
    res.setExpires(ALWAYS_EXPIRE); // set expire time to force calling server
    SearchResult search_result = user_status.getSearchResult(req, false);

    String query_string = req.getParameter("qt");
    String this_url = req.getUnEscapedParameter("pg");
    String op = req.getParameter("op");
    if (this_url == null || search_result == null) {
      res.flushHeaders();
      res.getPrintStream().println("incorrect parameters");
      return;
    }
    Item item = search_result.getHitItem(this_url);
    if (item != null) {
      if (op == null || op.equals("1")) {
        // The selected count is taken before this item is marked, so the look-ahead check uses the
        // count of earlier selections.
        int result_size = user_status.getSelectedDocuments(req.getCategoryID(), true).size();
        item.setStatus(1L); // selected
        item.clearStatus(2L); // viewed
        user_profile.setEnableHint(false);

        // For example, with a look-ahead of 3 and 2 pages already selected, 2 < 3, so highlighting
        // starts now. With 3 already selected, the page is only marked.
        if (result_size < user_profile.getLookAhead()) { // look ahead only while fewer pages
                                                         // than the look-ahead limit are selected
           HLPage.getHLPage(this_url, query_string, user_profile);
           // With graphics prefetch on, the response becomes the image page rather than "ok", and
           // the method returns so that no second body is written.
           if (user_profile.getPrefetchGraphics()) {
              sendImagePage();
              return;
           }
        }
        res.flushHeaders();
        res.getPrintStream().println("ok");
      }
      else if (op.equals("0")) {
        item.clearStatus(1L); // selected
        res.flushHeaders();
        res.getPrintStream().println("ok");
      }
      else if (op.equals("2")) { // preview lookahead
        HLPage.getHLPage(this_url, query_string, user_profile);
        if (user_profile.getPrefetchGraphics()) {
          sendImagePage();
          return;
        }
        res.flushHeaders();
        res.getPrintStream().println("ok");
      }
    }
    else {
      // Pages outside the result list are still highlighted in advance, but no status is changed.
      Log.trace_log.println("Select a page not in result list - Ignored ["+this_url+"]");
      HLPage.getHLPage(this_url, query_string, user_profile);
      res.flushHeaders();
      res.getPrintStream().println("ok - page not in result list");
    }

  }

}
