package ixnotia.sa.parser;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The default result parser, used for every engine that names no parser.
 * It reads a result page with one construct per line, each recognised by
 * its class attribute:
 * <pre>
 * &lt;p class="total"&gt;1,234&lt;/p&gt;
 * &lt;option class="collection" value="docs"&gt;Product documentation&lt;/option&gt;
 * &lt;li class="hit"&gt;&lt;a href="/docs/a.htm"&gt;Title&lt;/a&gt; &lt;span class="score"&gt;87&lt;/span&gt; &lt;span class="size"&gt;2K&lt;/span&gt; &lt;span class="date"&gt;1999-05-01&lt;/span&gt;&lt;br&gt;&lt;span class="summary"&gt;Text&lt;/span&gt;&lt;/li&gt;
 * &lt;a class="next" href="/search?qt=java&amp;amp;st=10"&gt;Next&lt;/a&gt;
 * &lt;!-- end of results --&gt;
 * </pre>
 * Links are resolved against the URL of the page. Title and summary are
 * read as text: tags dropped, entities decoded. Score, size and date are optional. The digits of the score
 * give the hit's rank.
 */
public class UltraseekParser extends ResultParser {

    public Item[] parse(String line) {
        if (line.indexOf("<!-- end of results -->") != -1) {
            end = true;
            return new Item[0];
        }
        Item item = null;
        if (line.indexOf("class=\"hit\"") != -1) {
            item = parseHit(line);
        } else if (line.indexOf("class=\"next\"") != -1) {
            String url = resolve(between(line, "href=\"", "\""));
            if (url != null) {
                int q = url.indexOf('?');
                // the query part is the body to send when the engine is queried with POST
                item = new NextPageItem(url, q == -1 ? "" : url.substring(q + 1), sourceID);
            }
        } else if (line.indexOf("class=\"total\"") != -1) {
            String total = between(line.substring(line.indexOf("class=\"total\"")), ">", "<");
            if (total != null) {
                item = new GenericItem("total number of hits", total, total, sourceID);
            }
        } else if (line.indexOf("class=\"collection\"") != -1) {
            String id = between(line, "value=\"", "\"");
            String name = between(line.substring(line.indexOf("class=\"collection\"")), ">", "<");
            if (id != null && name != null) {
                item = new GenericItem("collection", id, name, sourceID);
            }
        }
        if (item == null) {
            return null;
        }
        Item[] items = {item};
        return items;
    }

    private Item parseHit(String line) {
        String href = between(line, "href=\"", "\"");
        String url = resolve(href);
        if (url == null) {
            return null;
        }
        String rest = line.substring(line.indexOf("href=\"") + 6 + href.length());
        String title = text(between(rest, ">", "</a>"));
        String score = between(line, "class=\"score\">", "</span>");
        String size = between(line, "class=\"size\">", "</span>");
        String date = between(line, "class=\"date\">", "</span>");
        String summary = text(between(line, "class=\"summary\">", "</span>"));
        DocItem item = new DocItem(url, title, summary, score, size, date, sourceID);
        if (score != null) {
            StringBuffer digits = new StringBuffer();
            for (int i = 0; i < score.length(); i++) {
                if (Character.isDigit(score.charAt(i))) {
                    digits.append(score.charAt(i));
                }
            }
            if (digits.length() > 0) {
                item.setRank(Integer.parseInt(digits.toString()));
            }
        }
        return item;
    }

    /**
     * The text between the first start and the next end, or null.
     */
    private static String between(String line, String start, String end) {
        int i = line.indexOf(start);
        if (i == -1) {
            return null;
        }
        i += start.length();
        int j = line.indexOf(end, i);
        if (j == -1) {
            return null;
        }
        return line.substring(i, j);
    }

    /**
     * HTML as text: its tags dropped, the entities &amp;lt; &amp;gt; &amp;quot;
     * &amp;#39; &amp;nbsp; and &amp;amp; decoded; null stays null.
     */
    private static String text(String html) {
        if (html == null) {
            return null;
        }
        String[] entities = { "&lt;", "<", "&gt;", ">", "&quot;", "\"", "&#39;", "'", "&nbsp;", " ", "&amp;", "&" };
        StringBuffer sb = new StringBuffer();
        boolean tag = false;
        for (int i = 0; i < html.length(); i++) {
            char c = html.charAt(i);
            if (c == '<' || tag) {
                tag = c != '>';
                continue;
            }
            int k = 0;
            while (k < entities.length && !html.startsWith(entities[k], i)) {
                k += 2;
            }
            if (k < entities.length) {
                sb.append(entities[k + 1]);
                i += entities[k].length() - 1;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * An href made absolute against the page's URL, with &amp;amp; decoded.
     */
    private String resolve(String href) {
        if (href == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(href);
        int i;
        while ((i = sb.toString().indexOf("&amp;")) != -1) {
            sb.delete(i + 1, i + 5);
        }
        try {
            return new URL(docURL, sb.toString()).toString();
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
