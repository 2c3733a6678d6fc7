package ixnotia.sa.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Hashtable;

import org.junit.jupiter.api.Test;

import ixnotia.sa.ServerTest;

/**
 * Distributed search of the "Web" category over the two sources of the stand-in search site.
 * "the and" matches all 12 documents: 8 in source a, 8 in b, 4 of them in both.
 */
class SearchTest extends ServerTest {

    /** How often s occurs in text. */
    static int count(String text, String s) {
	int n = 0;
	for (int i = text.indexOf(s); i != -1; i = text.indexOf(s, i + 1))
	    n++;
	return n;
    }

    @Test
    void hitsOfBothSourcesAreMergedAndTheNextPageListsTheRest() throws Exception {
	String u = "s5merge";
	register(u, "");
	String first = get("/Titles?qt=the+and&sn=1&cat=Web", u).body;
	assertEquals(10, count(first, "URL = '"));
	String second = get("/Titles?qt=the+and&st=10&cat=Web", u).body;
	assertTrue(second.contains("var check10URL") && second.contains("var check11URL"), second);
	assertFalse(second.contains("var check12URL"));
	// the pages as written while hits come in show a hit's sources so far; once all is in:
	String all = get("/Titles?qt=the+and&st=0&cat=Web", u).body + get("/Titles?qt=the+and&st=10&cat=Web", u).body;
	Hashtable urls = new Hashtable();
	for (int i = all.indexOf("URL = '"); i != -1; i = all.indexOf("URL = '", i + 1))
	    urls.put(all.substring(i + 7, all.indexOf('\'', i + 7)), "");
	assertEquals(12, urls.size());
	assertEquals(4, count(all, ",&nbsp;Stand-in "));	// a hit with two sources
	// a hit's /View link carries the two-word query as it was sent, so it finds the result
	int v = first.indexOf("href=\"/View?pg=");
	String view = first.substring(v + 6, first.indexOf('"', v + 6));
	assertTrue(view.endsWith("&qt=the+and"), view);
	assertEquals(200, get(view, u).code);
    }

    @Test
    void theSourcesChosenAreKeptInTheProfile() throws Exception {
	String u = "s5source";
	register(u, "");
	String page = get("/Titles?qt=java&sn=2&cat=Web&setsrc=1&sel=a", u).body;
	assertEquals(5, count(page, "[&nbsp;Stand-in A]"));
	assertEquals(0, count(page, "Stand-in B"));
	assertTrue(get("/SearchPage?cat=Web", u).body.contains("name=sel value=\"b\" unchecked>"));
    }

    @Test
    void summariesStayHiddenUntilShownAgain() throws Exception {
	String u = "s5summary";
	register(u, "");
	get("/Titles?qt=java&sn=3&cat=Web&hs=1", u);
	String page = get("/Titles?qt=java&st=0&cat=Web", u).body;
	assertEquals(0, count(page, "Size 1K"));
	assertTrue(page.contains("&hs=0\">Show Summaries</a>"));
	assertEquals(7, count(get("/Titles?qt=java&st=0&cat=Web&hs=0", u).body, "Size 1K"));
    }

    @Test
    void aQueryWithoutHitsShowsTheNoResultPageAndJoinsTheRecentQueries() throws Exception {
	String u = "s5none";
	register(u, "");
	get("/Titles?qt=java&sn=4&cat=Web", u);
	assertTrue(get("/Titles?qt=zzz&sn=5&cat=Web", u).body.contains("<b>No results.</b>"));
	String search = get("/SearchPage?cat=Web&showrecent=1", u).body;
	assertTrue(search.contains("window['qt'][0] = 'zzz';") && search.contains("window['qt'][1] = 'java';"), search);
    }

    @Test
    void aRecentQueryWithAQuoteInANameOrTheQueryIsWrittenEscaped() throws Exception {
	String u = "s5quote";
	register(u, "");
	get("/Titles?qt=a\"b&sn=6&cat=Web&it's=1", u);
	String search = get("/SearchPage?cat=Web&showrecent=1", u).body;
	assertTrue(search.contains("window['it\\'s'][0] = '1';") && search.contains("window['qt'][0] = 'a\\\"b';"), search);
	assertTrue(search.contains("<a href=\"/Titles?qt=a&quot;b\">"), search);
    }
}
