/*
 * Checks the Lookup category's search links and the Docs category's content listing. A search-link
 * page frames a top bar around the source's own result page. A GET source gets its search URL
 * directly, while a POST source is routed through /Post, which returns a form that posts the query
 * to the source. /Category lists a content category's sites and also makes that category the
 * user's current one.
 */
package ixnotia.sa.handler;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import ixnotia.sa.ServerTest;

/**
 * The shipped "Lookup" (Search Link: GET source a, POST source b-post) and "Docs" (Content)
 * categories, and /Category.
 */
class SearchLinkTest extends ServerTest {

    @Test
    void aSearchLinkShowsTheSourcesResultPageForTheQuery() throws Exception {
	register("s7get", "");
	String page = get("/SearchLink?cat=Lookup&col=a&qt=java", "s7get").body;
	assertTrue(page.contains("src=\"/SearchLinkTop?cat=Lookup&col=a&qt=java&url="), page);
	assertTrue(page.contains("src=\"http://localhost:8091/a/search?qt=java\""), page);
	// The query in the top bar is shown as text, so its angle brackets come back as entities.
	String top = get("/SearchLinkTop?cat=Lookup&col=a&qt=java+%3Cbeans%3E", "s7get").body;
	assertTrue(top.contains("Stand-in A -> java &lt;beans&gt;</a>"), top);
    }

    @Test
    void theResultsTabLinksTheLastQueryWithItsQuoteEscaped() throws Exception {
	register("s7quote", "");
	get("/SearchLinkTop?cat=Lookup&col=a&qt=a\"b", "s7quote");
	String page = get("/SearchPage?cat=Lookup", "s7quote").body;
	// Requesting SearchLinkTop records the query, and the search page links to it with its double
	// quote written as &quot; inside the href attribute.
	assertTrue(page.contains("<a href=\"/SearchLink?qt=a&quot;b\">"), page);
    }

    @Test
    void aPostSourceIsPostedThroughPost() throws Exception {
	register("s7post", "");
	String page = get("/SearchLink?cat=Lookup&col=b-post&qt=servlets", "s7post").body;
	// Both the target URL and the form data are URL-encoded as parameters of /Post. The returned
	// form posts the data as a hidden field to the source's address.
	String post = "/Post?doc=http%3A%2F%2Flocalhost%3A8091%2Fb%2Fsearch&data=qt%3Dservlets";
	assertTrue(page.contains("src=\"" + post + "\""), page);
	String form = get(post, "s7post").body;
	assertTrue(form.contains("<form method=POST action=\"http://localhost:8091/b/search\">"), form);
	assertTrue(form.contains("<input type=hidden name=\"qt\" value=\"servlets\">"), form);
    }

    @Test
    void aContentCategoryListsItsSites() throws Exception {
	register("s7docs", "");
	String page = get("/Category?cat=Docs", "s7docs").body;
	String[] docs = { "java-language", "servlets", "http-protocol" };
	for (int i = 0; i < docs.length; i++)
	    assertTrue(page.contains("&url=http%3A%2F%2Flocalhost%3A8091%2Fdocs%2F" + docs[i] + ".htm\""), page);
	// Site links go through /SiteClick, with the site name form-encoded so that a space becomes a
	// +.
	assertTrue(page.contains("href=\"/SiteClick?name=Java+servlets&url="), page);
    }

    @Test
    void categoryMakesTheCategoryCurrent() throws Exception {
	register("s7cat", "");
	get("/Category?cat=Lookup", "s7cat");
	// No cat is given here, so the page depends on the category that /Category made current. The
	// Lookup form submits to /SearchLink.
	String page = get("/SearchPage", "s7cat").body;
	assertTrue(page.contains("<form action=\"/SearchLink\""), page);
    }
}
