package ixnotia.sa.parser;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URL;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UltraseekParserTest {

    private UltraseekParser parser;

    @BeforeEach
    void setUp() throws Exception {
        parser = new UltraseekParser();
        parser.setSourceID("a");
        parser.setDocURL(new URL("http://localhost:8091/a/search?qt=java"));
    }

    @Test
    void hitLineGivesDocItemWithAbsoluteUrlAndHtmlTitle() {
        Item[] items = parser.parse("<li class=\"hit\"><a href=\"/docs/x.htm\">Java &amp; beans</a>"
            + " <span class=\"score\">4</span> <span class=\"size\">1K</span><br><span class=\"summary\">Text</span></li>");
        assertEquals(1, items.length);
        DocItem hit = (DocItem) items[0];
        assertEquals("http://localhost:8091/docs/x.htm", hit.getKey());
        assertEquals("Java &amp; beans", hit.getValue());
        assertEquals(4, hit.getRank());
        assertEquals("a", hit.getMajorSource());
    }

    @Test
    void nextLinkIsResolvedAgainstPageUrl() {
        Item[] items = parser.parse("<a class=\"next\" href=\"/a/search?qt=java+beans&amp;st=3\">Next</a>");
        NextPageItem next = (NextPageItem) items[0];
        assertEquals("Next Page", next.getAttribute());
        assertEquals("http://localhost:8091/a/search?qt=java+beans&st=3", next.getValue());
        assertEquals("qt=java+beans&st=3", next.getPostData());
    }

    @Test
    void endMarkerEndsParsing() {
        assertNull(parser.parse("</ol>"));
        assertFalse(parser.endOfParsing());
        assertEquals(0, parser.parse("<!-- end of results -->").length);
        assertTrue(parser.endOfParsing());
    }
}
