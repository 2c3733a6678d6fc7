/*
 * Renders the hit-navigation frame by filling the "hit_frame_tmpl.htm" template with a title
 * drop-down, JavaScript arrays of page URLs and sources, and the user's settings. service first
 * picks the page to show, using the "pg" parameter or the category's last viewed page, then picks
 * the list to show. That list is the selected documents, unless it is empty or "all" is given, in
 * which case it is the full search result. getHits walks that list once, appending to three
 * buffers and setting the current index. The values array is filled by LABEL_* index so that each
 * entry matches its placeholder in names.
 */
package ixnotia.sa.handler;

import ixnotia.sa.dsearch.SearchResult;
import ixnotia.sa.dsearch.UserProfile;
import ixnotia.sa.dsearch.UserStatus;
import ixnotia.sa.parser.Item;
import ixnotia.sa.util.HLPage;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.HTTPRequest;
import ixnotia.sa.wserver.HTTPResponse;
import ixnotia.sa.wserver.RequestHandler;

import java.io.IOException;
import java.util.Vector;

/**
*
* This class handles the navigation of search results
*
*/

public class HitNavigationHandler implements RequestHandler, WebConstants {

  private UserStatus status;
  private UserProfile user_profile;
  private HTTPRequest req;
  /**
   * Running count of listed items. It numbers the array entries and titles, and ends up as the
   * template's total.
   */
  int total_docs;
  int current;

  private StringBuffer str_buf_docs = new StringBuffer();

  private StringBuffer str_buf_titles = new StringBuffer();

  private StringBuffer str_buf_srcs = new StringBuffer();

  private String query_string;

  private String page;

  private boolean previousPage = false;

  private boolean nextPage = false;

  private SearchResult sr;

  /**
   * Width titles are cut to in the drop-down, which also drives the padding length.
   */
  private int title_len = 36;

  private static final int LABEL_TOTAL = 0;
  private static final int LABEL_CURRENT = 1;
  private static final int LABEL_INIT_DOCS = 2;
  private static final int LABEL_QUERY_STRING = 3;
  private static final int LABEL_TITLES = 4;
  private static final int LABEL_LOOKAHEAD = 5;
  private static final int LABEL_PREVIEW = 6;
  private static final int LABEL_HIDE_HIGHLIGHTER = 7;
  private static final int LABEL_BOOKMARK = 8;
  private static final int LABEL_CATID = 9;
  private static final int LABEL_HIDESHOW = 10;

  /**
   * Template placeholders. Each LABEL_* constant is the position of its placeholder here and of
   * its value in values.
   */
  private static final String [] names = {"$EXP_TOTAL", "$EXP_CURRENT", "$EXP_INIT_DOCS",
                                          "$EXP_QUERY_STRING", "$EXP_TITLES", "$EXP_LOOKAHEAD",
                                          "$EXP_PREVIEW", "$EXP_HIDE_HIGHLIGHTER", "$EXP_BOOKMARK",
                                          "$EXP_CATID", "$EXP_HIDESHOW"};
  private String [] values = new String[names.length];

  /**
   * Escapes the five HTML-special characters so titles are safe inside attribute values and option
   * text. A null input returns null.
   */
  private static String htmlEscape(String s) {
    if (s == null) {
      return null;
    }
    StringBuffer buf = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); ++i) {
      char c = s.charAt(i);
      switch (c) {
        case '&': buf.append("&amp;"); break;
        case '<': buf.append("&lt;"); break;
        case '>': buf.append("&gt;"); break;
        case '"': buf.append("&quot;"); break;
        case '\'': buf.append("&#39;"); break;
        default: buf.append(c);
      }
    }
    return buf.toString();
  }


  private void getHits(Vector items, int size) {
    String previous_url = null;
    String this_url = null;
    String next_url = null;
    Item item = null;
    for (int i = 0; i < size; ++i) {
      item = (Item)items.elementAt(i); // this is current item
      this_url = (String)item.getKey();
      if (i < size - 1) {
         next_url = (String)((Item)items.elementAt(i+1)).getKey(); // this is the next item
      }
      else {
         next_url = null;
      }
      // Picks the current option by direction. With none set, it is the item whose URL equals
      // page. With prev=1 it is the item just before page (its next URL matches), and with next=1
      // the item just after (its previous URL matches).
      if (page != null  && ((!previousPage && !nextPage && this_url.equals(page)) ||
              (previousPage && next_url != null && next_url.equals(page)) ||
               (nextPage && previous_url != null && previous_url.equals(page)))) {
        current = i;
        str_buf_titles.append(new StringBuffer("<OPTION value=\"").append(htmlEscape((String)item.getValue())).
                              append("\"").append(" SELECTED> ").toString());
      }
      else {
        str_buf_titles.append(new StringBuffer("<OPTION value=\"").append(htmlEscape((String)item.getValue())).
                              append("\"").append("> ").toString());
      }
      // Titles are numbered from 1, while the array indices below start at 0. Padding is 1.3
      // spaces per missing character; a 20-character title gets (int)(1.3*16) = 20 spaces.
      str_buf_titles.append(new StringBuffer().append(total_docs+1).
                            append(". ").
                            append(htmlEscape(WebUtil.cutString((String)item.getValue(), title_len))).
                            append(WebUtil.genSpaces((int)(1.3*(title_len-((String)item.getValue()).length())))).
                            append("\r\n").toString());
      // Emits JavaScript lines such as "pgs[0] = '...';", with the URL escaped for a single-quoted
      // string.
      str_buf_docs.append(new StringBuffer("pgs[").append(total_docs).
                          append("] = '").append(WebUtil.javascriptEscape((String)item.getKey())).
                          append("';\r\n").toString());
      str_buf_srcs.append(new StringBuffer("srcs[").append(total_docs).
                          append("] = '").append(item.getMajorSource()).
                          append("';\r\n").toString());
      total_docs++;
      previous_url = this_url; // this_url will become previous if there is a next item

    }
  }

  public void service(HTTPRequest req, HTTPResponse res) throws IOException {
    this.req = req;
    status = req.getUserStatus(); // set up user status
    user_profile = status.getUserProfile();
    String catid = req.getCategoryID();

    page = req.getUnEscapedParameter("pg");
    String page_url = status.getLastViewPage(catid);
    // An explicit "pg" takes precedence; the last viewed page is used only when "pg" is absent and
    // the stored value is non-empty.
    if (page == null && page_url != null && page_url.length() > 0) {
      page = page_url;
    }
    int show_all = req.getParameter("all") == null ? 0 : 1;
    String prev = null;
    sr = status.getSearchResult(req, false);
    query_string = (sr != null) ? sr.getQueryString() : "";

    prev = req.getUnEscapedParameter("prev");
    String next = req.getUnEscapedParameter("next");
    previousPage = (prev != null && prev.equals("1"));
    nextPage = (next != null && next.equals("1"));

    Vector sel_items = status.getSelectedDocuments(req.getCategoryID(), true);
    if (page != null) {
      // The page is marked selected only when some documents are already selected, and only if it
      // is a hit in the current result.
      if (sel_items.size() > 0) {
        Item item = (sr != null) ? sr.getHitItem(page) : null;
        if (item != null) {
          item.setStatus(1L); // mark the page as selected
        }
      }
      // Requests highlighting for the page so it is prepared before the user opens it.
      HLPage.getHLPage(page, query_string, user_profile);
    }
    // The selected list is read again after the status change above.
    Vector items = status.getSelectedDocuments(req.getCategoryID(), true);
    int size = items.size();
    // Selected documents are shown unless none exist or "all" was given. The full result is shown
    // only when a search result exists; with neither, the lists stay empty and the total is 0.
    if (size != 0 && show_all == 0) {
      current = 0;
      getHits(items, size);
    }
    else if (sr != null) {
      int total = sr.getTotalHitNo();
      items = sr.getHitResults(0, total);
      // Starts from the result's last start number, which getHits replaces when it finds the page.
      current = sr.getLastStartNo();
      getHits(items, total);
    }

    values[LABEL_TOTAL] = String.valueOf(total_docs);
    values[LABEL_CURRENT] = String.valueOf(current);
    // Both the pgs and srcs arrays go into the single INIT_DOCS placeholder.
    values[LABEL_INIT_DOCS] = str_buf_docs.toString()+str_buf_srcs.toString();
    values[LABEL_TITLES] = str_buf_titles.toString();
    values[LABEL_HIDE_HIGHLIGHTER] = "0";
    values[LABEL_QUERY_STRING] = query_string;
    values[LABEL_LOOKAHEAD] =  String.valueOf(user_profile.getLookAhead());
    values[LABEL_PREVIEW] =  user_profile.getPrefetchGraphics() ? "1" : "0";
    values[LABEL_BOOKMARK] = (req.isInternetExplorer()) ?
                              "<a href=\"javascript:addIEFavorite();\">Add to favorites</a>" :
                              "<a href=\"javascript:addLink();\">Add to my links</a>";
    values[LABEL_CATID] = req.getCategoryID();
    values[LABEL_HIDESHOW] = "";

    res.setExpires(ALWAYS_EXPIRE); // expire the page to force server call
    res.sendResponseFromTemplate("hit_frame_tmpl.htm", names, values, user_profile);
  }
}
