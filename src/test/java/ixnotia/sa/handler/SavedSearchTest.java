/*
 * Exercises per-user state that one request writes and a later request reads back: saved searches
 * per category, the search band of subscribed categories, logged site clicks, and the search
 * timeout option. Each test registers its own login so that profiles do not mix. The tests then
 * check the returned HTML, the redirect locations, or the event log file under DATA.
 */
package ixnotia.sa.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import ixnotia.sa.ServerTest;

/** Saved searches, the search band, site clicks and the search options. */
class SavedSearchTest extends ServerTest {

    /** The text of body between the first from and the next to. */
    static String between(String body, String from, String to) {
	// Starts just past the first occurrence of from and ends at the next occurrence of to after
	// it. If from is absent, indexOf gives -1 and the substring starts at from.length() - 1, so
	// callers must pass markers that the body holds.
	int i = body.indexOf(from) + from.length();
	return body.substring(i, body.indexOf(to, i));
    }

    @Test
    void aSearchSavedFromTheResultPageIsListedAndRunsAgain() throws Exception {
	String u = "s8save";
	register(u, "");
	// what saveSearch('...') requests: the page's saveURL with the name
	String save = between(get("/Titles?qt=java&sn=1&cat=Web", u).body, "var saveURL = \"", "\"").replace("\\u0026", "&");
	get("/SearchPage?cat=Lookup", u);	// another category opened in another window
	// Although Lookup was opened last, saving through the Web result page's URL files the search
	// under Web, as the next page shows. The handler answers with the bare text ok.
	assertEquals("ok", get(save + "&sname=Java+docs", u).body.trim());
	String page = get("/SearchPage?cat=Web", u).body;
	assertTrue(page.contains(">Java docs</a>"), page);
	// The redoSavedSearch link carries only the query, without sn or cat, and running it again
	// still returns the hit for the java-language document.
	String url = between(page, "redoSavedSearch('", "'");
	assertEquals("/Titles?qt=java", url);
	assertTrue(get(url, u).body.contains("URL = 'http://localhost:8091/docs/java-language.htm'"));
    }

    @Test
    void aSavedSearchIsRemovedAndOneWithoutANameIsNotSaved() throws Exception {
	String u = "s8remove";
	register(u, "");
	get("/DoSavedSearch?catid=Web&sname=Tea&qt=tea&it's=1&add=Add", u);
	String list = get("/SavedSearch?catid=Web", u).body;
	// The extra parameter named it's is stored with the search and is written into the script with
	// its single quote backslash-escaped.
	assertTrue(list.contains("<OPTION value=\"Tea\" SELECTED>"), list);
	assertTrue(list.contains("window['it\\'s'] = new Object();"), list);
	Resp r = get("/DoSavedSearch?catid=Web&sq=Tea&sname=Tea&qt=tea&remove=Remove", u);
	// Removing a search redirects to the list page with update=1. An add without sname still
	// answers with a 302, yet the list afterwards holds no option, so nothing was saved.
	assertEquals("/SavedSearch?update=1&catid=Web", r.location);
	assertEquals(302, get("/DoSavedSearch?catid=Web&qt=tea&add=Add", u).code);
	assertFalse(get("/SavedSearch?catid=Web", u).body.contains("<OPTION value="));
    }

    @Test
    void theBandListsTheSubscribedCategoriesButNotWebNorFolders() throws Exception {
	String u = "s8band";
	register(u, "");
	get("/Subscribe?addOp=1&nsl=Docs&nsl=Library&f=&qt=", u);
	String band = get("/SearchBand", u).body;
	// Only Docs appears in the band. Web is left out even though it is the default category, and
	// Library is left out too, although it was subscribed in the same request.
	assertTrue(band.contains("href=\"/?catpg=%2FSearchPage%3Fcat%3DDocs%26hidenav%3D1\""), band);
	assertFalse(band.contains("cat%3DWeb") || band.contains("cat%3DLibrary"), band);
	// The page opened from the band with hidenav=1 lacks the #6666cc background that the page
	// reached through the root redirect has.
	assertFalse(get("/SearchPage?cat=Docs&hidenav=1", u).body.contains("bgcolor=\"#6666cc\""));
	String page = get(get("/", u).location, u).body;
	assertTrue(page.contains("bgcolor=\"#6666cc\""), page);
    }

    @Test
    void aSiteClickIsLoggedAndRedirectedToALinkOfTheCategory() throws Exception {
	String u = "s8click";
	register(u, "");
	String url = "http://localhost:8091/docs/espresso.htm";
	get("/DoRelatedSites?catid=Web&sitename=Espresso&url=" + url.replace(":", "%3A") + "&description=&addOp=1", u);
	// A site name and URL pair added under Web redirects straight to that URL and writes a
	// RelatedSite line to the event log. A request with no parameters, or with a URL not
	// registered under that name, falls back to the root.
	assertEquals(url, get("/SiteClick?name=Espresso&url=" + url.replace(":", "%3A"), u).location);
	// The log is read as ISO-8859-1, so each byte maps to exactly one char.
	String log = new String(Files.readAllBytes(new File(DATA, "log/event_log.txt").toPath()), "ISO-8859-1");
	assertTrue(log.contains(u + ", FINDER, Web, Web, RelatedSite, Espresso, " + url), log);
	assertEquals("/", get("/SiteClick", u).location);
	assertEquals("/", get("/SiteClick?name=Espresso&url=" + url.replace(":", "%3A").replace("espresso", "tea"), u).location);
    }

    @Test
    void aChangedTimeoutIsKeptAndUsedByTheNextSearch() throws Exception {
	String u = "s8options";
	register(u, "");
	// A timeout of 0 is accepted and stored, and the options page shows it back in the timeout
	// field.
	assertEquals("/SearchOptions?update=1", get("/DoSearchOptions?timeout=0&apply=Apply", u).location);
	assertTrue(get("/SearchOptions", u).body.contains("name=timeout size=4 value=\"0\""));
	// the engines have no time to answer
	assertTrue(get("/Titles?qt=java&sn=1&cat=Web", u).body.contains("Express has waited for 0 seconds"));
    }
}
