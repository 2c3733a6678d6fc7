package ixnotia.sa.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class HTMLHighlighterTest {

    HTMLHighlighter hl = new HTMLHighlighter(null);

    @Test
    void aQuotedPhraseMatchesAcrossAnyWhitespace() {
	// The query is form-encoded, with %22 as a quote and + as a space, so it is the phrase virtual
	// machine. The phrase matches once across a newline and two spaces.
	String out = hl.highlightString("<p>a virtual\n  machine, a virtual box</p>", "%22virtual+machine%22");
	assertEquals(1, hl.getTotalMatch());
	assertTrue(out.contains("color=\"#FF0000\">virtual\n  machine</font>"), out);
    }

    @Test
    void aWordMatchesWithAStemmingSuffixOnly() {
	hl.highlightString("<p>Program, programs, programming</p>", "program");
	assertEquals(2, hl.getTotalMatch());
    }

    @Test
    void aWordInsideATagIsNotCounted() {
	// The word inside the alt value and the class attribute is skipped, so only the paragraph text
	// counts.
	hl.highlightString("<img alt=\"java\"><p class=java>java</p>", "java");
	assertEquals(1, hl.getTotalMatch());
    }

    @Test
    void linksOfAStringAreKeptAsTheyAre() {
	String in = "<a href=\"#top\">top</a> <a href=\"b.htm\">b</a> <frame src=\"f.htm\"> java";
	String out = hl.highlightString(in, "java");
	assertEquals(1, hl.getTotalMatch());
	// Everything before the final word comes out unchanged, so the href and src values are not
	// rewritten.
	assertTrue(out.startsWith(in.substring(0, in.length() - 4)), out);
    }
}
