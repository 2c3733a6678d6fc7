/*
 * Unit tests of the parser that turns lines of a source's result page into items, run with no
 * server. setUp gives each test a fresh parser for source a with a page URL, against which
 * relative hit links and next-page links are resolved. parse is fed one line at a time and returns
 * an array of items, null for a line it skips, or an empty array for the end marker, after which
 * endOfParsing reports true.
 */
package ixnotia.sa.parser;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URL;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ixnotia.sa.dsearch.UserProfile;
import ixnotia.sa.dsearch.UserStatus;
import ixnotia.sa.wserver.HTTPRequest;

class UltraseekParserTest {

    private UltraseekParser parser;

    @BeforeEach
    void setUp() throws Exception {
        parser = new UltraseekParser();
        parser.setSourceID("a");
        parser.setDocURL(new URL("http://localhost:8091/a/search?qt=java"));
    }

    @Test
    void hitLineGivesDocItemWithAbsoluteUrlAndTextTitle() {
        Item[] items = parser.parse("<li class=\"hit\"><a href=\"/docs/x.htm\"><b>Java</b> &amp; beans</a>"
            + " <span class=\"score\">4</span> <span class=\"size\">1K</span><br><span class=\"summary\">Text</span></li>");
        assertEquals(1, items.length);
        // The title's markup is dropped and its &amp; decoded to a plain ampersand. The rank comes
        // from the score span, and the major source comes from setSourceID.
        DocItem hit = (DocItem) items[0];
        assertEquals("http://localhost:8091/docs/x.htm", hit.getKey());
        assertEquals("Java & beans", hit.getValue());
        assertEquals(4, hit.getRank());
        assertEquals("a", hit.getMajorSource());
    }

    @Test
    void nextLinkIsResolvedAgainstPageUrl() {
        Item[] items = parser.parse("<a class=\"next\" href=\"/a/search?qt=java+beans&amp;st=3\">Next</a>");
        NextPageItem next = (NextPageItem) items[0];
        assertEquals("Next Page", next.getAttribute());
        // The &amp; in the href is decoded and the link is resolved against the page URL.
        // getPostData returns the part after the question mark.
        assertEquals("http://localhost:8091/a/search?qt=java+beans&st=3", next.getValue());
        assertEquals("qt=java+beans&st=3", next.getPostData());
    }

    @Test
    void endMarkerEndsParsing() {
        // A closing list tag yields null and does not end parsing; only the end-of-results comment
        // does.
        assertNull(parser.parse("</ol>"));
        assertFalse(parser.endOfParsing());
        assertEquals(0, parser.parse("<!-- end of results -->").length);
        assertTrue(parser.endOfParsing());
    }

    /** Title, summary, score, size and date of a hit reach the results page as text. */
    @Test
    void aHitsTextsGoIntoThePageEscaped() {
        // The raw < characters in the score, size and date spans, and the entities in the title
        // and summary, must all come out escaped in the HTML.
        DocItem hit = (DocItem) parser.parse("<li class=\"hit\"><a href=\"/docs/x.htm\">a&lt;b&gt; java</a>"
            + " <span class=\"score\">9<10</span> <span class=\"size\"><1K</span> <span class=\"date\">1999<2000</span>"
            + "<br><span class=\"summary\">x&lt;y &amp; z</span></li>")[0];
        // Score and summary display are switched on so that toHTML writes those fields.
        UserProfile user = new UserProfile();
        user.setShowScore(true);
        user.setShowSummary(true);
        hit.highlight("java", user);
        final UserStatus status = new UserStatus(user);
        // The anonymous HTTPRequest overrides only getUserStatus. qt and __doc_id__ are then set
        // on it as parameters for toHTML.
        HTTPRequest req = new HTTPRequest() {
            public UserStatus getUserStatus() { return status; }
        };
        req.setParameter("qt", "java");
        req.setParameter("__doc_id__", "check0");
        String html = hit.toHTML(req);
        String[] texts = { "<b>a&lt;b&gt; ", "x&lt;y &amp; z", " <b>9&lt;10</b>", "Size &lt;1K ", "&nbsp;1999&lt;2000 " };
        for (int i = 0; i < texts.length; i++)
            assertTrue(html.contains(texts[i]), texts[i] + " in " + html);
    }
}
