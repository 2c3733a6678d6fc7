/*
 * Represents one search hit: its URL key, its title and summary, and a date, plus score and size
 * vectors that merge and toHTML read at the same index as the inherited sources vector. The
 * constructor shortens runs of over 30 non-space characters and stores HTML-escaped copies of
 * title and summary for display. highlight replaces those copies with highlighted versions and
 * counts the matches, which getRank turns into a large rank boost. merge folds a hit for the same
 * document (same URL ignoring case, or same title and summary) into this one, and toHTML renders
 * the result row from the combined state.
 */
package ixnotia.sa.parser;

import ixnotia.sa.dsearch.SearchEngine;
import ixnotia.sa.dsearch.UserProfile;
import ixnotia.sa.util.HTMLHighlighter;
import ixnotia.sa.util.Log;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.HTTPRequest;

import java.util.Vector;

public class DocItem extends GenericItem {

    private String summary;

    // an item may come from several search engines
    private Vector score = new Vector();
    private Vector size = new Vector();

    private String date;

    /**
     * Longest URL, in characters, shown under the summary in toHTML.
     */
    final int LEN_URL_DISPLAY = 60;

    private String hl_summary; //highlighted summary
    private String hl_title; //highlighted title

    /**
     * Running total of query matches found by highlight; it is added to on each call and never
     * reset.
     */
    private int no_highlights;
    /**
     * One million per highlight, so a single match outweighs any base rank below a million.
     */
    private int BASE_SCORE = 1000 * 1000;

    /**
     * Constructor for a doc item
     * @param key The UID of the document
     * @param value The title of the document
     * @param summary The summary of the document
     * @param source The first source of the document
     */
    public DocItem(String key, String value, String summary, String score, String size, String date, String source) {
        super("hit", key, value, source);
        // Reassigns the title that super stored, now passed through sanitise.
        this.value = sanitise(value);
        this.summary = sanitise(summary);
        // value and summary stay as the engine gave them; hl_title and hl_summary go into the page escaped
        this.hl_title = this.value == null ? null : WebUtil.htmlEscape(this.value);
        this.hl_summary = this.summary == null ? null : WebUtil.htmlEscape(this.summary);
        this.score.addElement(score);
        this.size.addElement(size);
        this.date = date;
    }

    public Object clone() {
        DocItem item = new DocItem(this.key, this.value, this.summary, null, null, this.date, null);
        item.rank = this.rank;
        item.sources = (Vector) this.sources.clone();
        item.score = (Vector) this.score.clone();
        item.size = (Vector) this.size.clone();
        item.hl_title = this.hl_title;
        item.hl_summary = this.hl_summary;
        item.no_highlights = this.no_highlights;
        return item;
    }

    /**
     * Does nothing unless item equals this one, in which case item must be a DocItem, since equals
     * only returns true for DocItem instances.
     */
    public void merge(Item item) {
        if (item == null) {
            return;
        }

        // If the two items are for the same document, merge their sources
        if (equals(item)) {
            Log.trace_log.println(Log.LOG_LEVEL_ALL,
                                  "Merge doc item: old item: "
                                  + this
                                  + " with another item: "
                                  + item);
            DocItem docItem = (DocItem) item;
            Vector vec = docItem.sources;
            int count = vec.size();
            int before = sources.size();
            for (int i = 0; i < count; i++) {
                Object source = vec.elementAt(i);
                // Sources already present are skipped along with their score and size, so the
                // three vectors stay aligned; the other item's score and size must line up with
                // its own sources.
                if (!sources.contains(source)) {
                    sources.addElement(source);
                    score.addElement(docItem.score.elementAt(i));
                    size.addElement(docItem.size.elementAt(i));
                }
            }
            // the other item's rank counts once, however many new sources it brings
            if (sources.size() > before) {
                this.rank += docItem.rank;
            }
            Log.trace_log.println(Log.LOG_LEVEL_ALL,
                                  "After merge doc item: " + this);
        }
    }

    /**
     * Do not want to output too long strings to the html.
     * Check whether the string contains any word longer than 30 characters.
     * If so, truncate the string from that word.
     */
    private String sanitise(String str) {
        // Counts consecutive non-space characters; only ' ' resets it, not tabs or newlines.
        int count = 0;

        if (str == null) {
            return str;
        }

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < str.length(); i++) {
            sb.append(str.charAt(i));
            if (str.charAt(i) == ' ') {
                count = 0;
            } else {
                count ++;
            }
            // The 31st character of a run is kept, then "..." is added and the rest of the string
            // dropped; a 35-letter word becomes its first 31 letters followed by "...".
            if (count > 30) {
                sb.append("...");
                break;
            }
        }
        return sb.toString();
    }

    public void highlight(String query, UserProfile user) {
        HTMLHighlighter highlighter = new HTMLHighlighter(user);
        if (this.value != null) {
            // Escaping before highlighting keeps the markup added by the highlighter from being
            // escaped itself.
            this.hl_title = highlighter.highlightString(WebUtil.htmlEscape(this.value), query);
            no_highlights += highlighter.getTotalMatch();
        }
        if (this.summary != null) {
            this.hl_summary = highlighter.highlightString(WebUtil.htmlEscape(this.summary), query);
            no_highlights += highlighter.getTotalMatch();
        }
    }

    /**
     * Output html for the doc item
     */
    public String toHTML(HTTPRequest req) {
        try {
            StringBuffer html = new StringBuffer();
            UserProfile user = req.getUserStatus().getUserProfile();

            html.append("<table cellspacing=0 cellpadding=0 border=0 width=\"100%\"><tr>");
            html.append("<td align=right valign=top>");

	    // Characters not allowed in a JavaScript name become '_', because the id is used both as a
	    // script variable prefix and as the image's name attribute.
	    String docid = jsIdentifier(req.getParameter("__doc_id__"));
            html.append("<SCRIPT LANGUAGE=\"JavaScript\">\r\n<!--\r\n");
            // Defines a variable named after the id plus "URL" that holds the document key,
            // escaped for a single-quoted script string.
            html.append("var " +docid+"URL").append(" = '").append(jsString(key)).append("';");
            html.append("\r\n//-->\r\n</SCRIPT>");
            html.append("<img src=\"/images/dot_clear.gif\" width=10 height=1>");
            // The link passes checkItem the image, whether its src currently ends in select.gif,
            // and the URL variable defined above.
            html.append("<a href=\"javascript:checkItem(document.").append(docid).append(" , document.");
				html.append(docid).append(".src.match(/select.gif$/) , ");
				html.append(docid ).append( "URL);");
				html.append( "\"><img src=\"images/");
				// status 1: selected
				html.append(getStatus(1L) ? "selected.gif" : "select.gif").append("\" name='").append(docid);
				html.append("' border=0 width=51 height=15></a>");

            html.append("</td><td><img src=\"/images/dot_clear.gif\" width=5 height=1></td>");
            
            html.append("<td width=\"100%\">");
            // status 2: has been viewed
            if (getStatus(2L)) {
                html.append("<img src=\"/images/checkmark.gif\" width=14 height=16 alt=\"Checked because you've viewed this result\" border=0>");
            }
            String query = req.getParameter(WebConstants.QUERY_TERMS);
            html.append("<a href=\"/View?pg=").append(WebUtil.escape(key)).append("&qt=").append(WebUtil.htmlEscape(query)).append("\">");
            html.append("<font size=\"2\" face=\"Ms Sans Serif, Arial, Helvetica\"><b>").append(hl_title == null ? "No title" : hl_title).append("</font></a></b>\r\n");
            // At most three sources are listed, each with its score when the user profile asks for
            // scores.
            int count = Math.min(3, sources.size());
            html.append("<font size=\"1\" face=\"Ms Sans Serif, Arial, Helvetica\">&nbsp;&nbsp;&nbsp;&nbsp;[");

            SearchEngine se;
            for (int i = 0; i < count; i++) {
                // The engine's display name is used when SearchEngine knows the source; otherwise
                // the source itself is printed as a string.
                se = SearchEngine.getSource(sources.elementAt(i));
                if (i != 0) {
                    html.append(",");
                }
                html.append("&nbsp;");
                if (se != null) {
                    html.append(WebUtil.htmlEscape(se.getName()));
                } else {
                    html.append(WebUtil.htmlEscape((String) sources.elementAt(i)));
                }
                if (user.getShowScore() && score.elementAt(i) != null) {
                    html.append(" <b>").append(WebUtil.htmlEscape((String) score.elementAt(i))).append("</b>");
                }
            }

            html.append("]</font><br>");

            // Add the summary if the user doesn't force to hide it
            if (req.showSummary()) {
                if (hl_summary != null) {
                    html.append("<font size=\"2\" face=\"Ms Sans Serif, Arial, Helvetica\">").append(hl_summary).append("</font><br>");
                } else {
                    html.append("<font  size=\"2\" face=\"Ms Sans Serif, Arial, Helvetica\">No summary.</font><br>");
                }
                html.append("<font size=\"1\" face=\"Arial, Helvetica\">");
                html.append(WebUtil.htmlEscape(WebUtil.truncate(key, LEN_URL_DISPLAY))).append("&nbsp; ");

                // Only the first non-null size among the sources is shown.
                for (int i = 0; i < sources.size(); i++) {
                    String _size = (String) size.elementAt(i);
                    if (_size != null) {
                        html.append(" - &nbsp;Size ").append(WebUtil.htmlEscape(_size)).append(" ");
                        break;
                    }
                }

                if (date != null) {
                    html.append(" - &nbsp;").append(WebUtil.htmlEscape(date)).append(" ");
                }
                html.append("</font>\r\n");

            }

            // Close off the row
            html.append("</td>");
            html.append("</tr></table>");

            // The spacer table is added only when summaries are shown, matching the extra summary
            // lines above.
            if (req.showSummary()) {
                html.append("<table bgcolor=\"#ffffff\"  cellspacing=0 cellpadding=0 border=0 width=100%>");
                html.append("<tr><td height=8><img src=\"/images/dot_clear.gif\" width=1 height=1 border=0></td>");
                html.append("</tr></table>");
            }

            return new String(html);
        } catch (Exception e) {
            Log.error_log.println("DocItem::toHTML exception " + e.getMessage());
            Log.error_log.print(Log.LOG_LEVEL_ALL, e);
            return "";
        }
    }

    public int getRank() {
        // Example: rank 500 with two highlights returns 2,000,500.
        return rank + BASE_SCORE * no_highlights;
    }

    /**
     * Make a string usable as a JavaScript identifier and HTML attribute value.
     */
    private static String jsIdentifier(String str) {
        // Null passes through; otherwise the result has the same length, with "doc-3" becoming
        // "doc_3".
        if (str == null) {
            return str;
        }
        StringBuffer sb = new StringBuffer(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            sb.append(Character.isLetterOrDigit(c) || c == '_' || c == '$' ? c : '_');
        }
        return sb.toString();
    }

    /**
     * Escape a string for use inside a quoted JavaScript string literal
     * embedded in an HTML script block.
     */
    private static String jsString(String str) {
        if (str == null) {
            return str;
        }
        StringBuffer sb = new StringBuffer(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&'
                || c < 0x20 || c == '\u2028' || c == '\u2029') {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                // Pads the hex digits with leading zeros to four.
                for (int j = hex.length(); j < 4; j++) {
                    sb.append('0');
                }
                sb.append(hex);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Multi-line summary of title, summary and URL, used in the trace messages written by merge.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer("Hit");
        sb.append(WebConstants.CRLF)
          .append("Title").append("\t").append(": [").append(value).append("]").append(WebConstants.CRLF)
          .append("Summary").append("\t").append(": [").append(summary).append("]").append(WebConstants.CRLF)
          .append("URL").append("\t").append(": [").append(key).append("]");
        return sb.toString();
    }

    public boolean equals(Object withWhat) {
        if (withWhat == null) {
           return false;
        }

        boolean result = false;

        if (withWhat instanceof DocItem){
           DocItem dwhat = (DocItem)withWhat;

           //be equal if their url's are the same (irrespective of case)
           //or if their titles and summaries match
           result = ((String)this.getKey()).equalsIgnoreCase(((String)dwhat.getKey()));
           if (!result){
                boolean texteq = false, summeq = false;
                // Titles match when both are equal or both are null, and the summaries are tested
                // the same way; both must match.
                texteq = (this.value != null) && this.value.equals(dwhat.value) || (this.value == null && dwhat.value == null);
                summeq = (this.summary != null) && this.summary.equals(dwhat.summary) || (this.summary == null && dwhat.summary == null);
                result = (texteq && summeq);
           }
        }
        return result;
    }
}
