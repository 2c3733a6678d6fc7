/*
 * Exercises the category guide, subscriptions, ordering, per-user category options and related
 * sites through the shared test server, each test registering a user of its own. nav lists the
 * category IDs linked from the Web search page in page order, so navigation checks compare
 * space-separated ID strings.
 */
package ixnotia.sa.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import ixnotia.sa.ServerTest;

/** The category guide, subscriptions, category options and related sites, through the server. */
class GuideTest extends ServerTest {

    /** The user's categories in the order the navigation of the search page shows them. */
    static String nav(String user) throws Exception {
	String body = get("/SearchPage?cat=Web", user).body;
	StringBuilder ids = new StringBuilder();
	int i = 0;
	// Each match skips the /Category?cat= prefix and takes the ID up to the closing double quote.
	while ((i = body.indexOf("/Category?cat=", i)) != -1) {
	    i += "/Category?cat=".length();
	    ids.append(body, i, body.indexOf('"', i)).append(' ');
	}
	return ids.toString().trim();
    }

    @Test
    void findsACategoryByAWordOfItsDescription() throws Exception {
	register("gfind", "");
	String body = get("/CategorySearch?qt=result", "gfind").body;
	// The query word matches Lookup but not Docs, so only Lookup is offered.
	assertTrue(body.contains("gotoCategory('Lookup')"), body);
	assertFalse(body.contains("gotoCategory('Docs')"), body);
    }

    @Test
    void subscribeAndUnsubscribeChangeTheNavigation() throws Exception {
	register("gsub", "");
	Resp r = get("/Subscribe?addOp=1&nsl=Docs&f=Library&qt=", "gsub");
	// Subscribe redirects back to the guide listing with f and qt carried over.
	assertTrue(r.location.endsWith("/CategorySearch?f=Library&qt="), r.location);
	assertEquals("Web Docs", nav("gsub"));
	String listing = get("/CategorySearch?f=Library&qt=", "gsub").body;
	assertTrue(listing.contains("removeOp=1&sl=Docs"), listing);
	assertFalse(listing.contains("matching"), listing);	// an empty qt is no search
	get("/Subscribe?removeOp=1&sl=Docs&f=Library&qt=", "gsub");
	assertEquals("Web", nav("gsub"));
    }

    @Test
    void doGuideMovesSetsAndSortsTheOrder() throws Exception {
	register("gorder", "");
	get("/DoGuide?sort=0&addOp=1&nsl=Docs&nsl=Lookup", "gorder");
	// Adding Docs and Lookup in that order places Lookup before Docs after Web.
	assertEquals("Web Lookup Docs", nav("gorder"));
	get("/DoGuide?sort=0&downOp=1&sl=Lookup", "gorder");
	// downOp moves Lookup one place down, and seq then sets the order Lookup Docs outright.
	assertEquals("Web Docs Lookup", nav("gorder"));
	get("/DoGuide?sort=0&seq=Lookup&seq=Docs", "gorder");
	assertEquals("Web Lookup Docs", nav("gorder"));
	// sort=1 puts Docs before Lookup although seq lists Lookup first, and ok=1 makes the redirect
	// carry closeme=1.
	Resp r = get("/DoGuide?sort=1&seq=Lookup&seq=Docs&ok=1", "gorder");
	assertTrue(r.location.endsWith("/Guide?update=1&closeme=1"), r.location);
	assertEquals("Web Docs Lookup", nav("gorder"));
    }

    @Test
    void aDeselectedSourceIsNotSearched() throws Exception {
	register("gopts", "");
	// Only col=a is sent, so source b shows as unchecked.
	Resp r = get("/DoCategoryOptions?catid=Web&col=a&showsource=1", "gopts");
	assertTrue(r.location.endsWith("/CategoryOptions?update=1&catid=Web"), r.location);
	assertTrue(get("/CategoryOptions?catid=Web", "gopts").body.contains("name=col value=b unchecked"));
	String page = get("/SearchPage?cat=Web", "gopts").body;
	// The sn value is cut from the search page's sn field and passed to Titles, whose results then
	// come only from source a.
	int i = page.indexOf("name=\"sn\" value=\"") + "name=\"sn\" value=\"".length();
	String titles = get("/Titles?qt=java&sn=" + page.substring(i, page.indexOf('"', i)), "gopts").body;
	assertTrue(titles.contains("Stand-in A"), titles);
	assertFalse(titles.contains("Stand-in B"), titles);
    }

    @Test
    void aDefaultParameterWithAQuoteInItsNameIsWrittenAsAString() throws Exception {
	register("gquote", "");
	get("/DoCategoryOptions?catid=Web&col=a&col=b&showsource=1&it's=1", "gquote");
	String body = get("/CategoryOptions?catid=Web", "gquote").body;
	// The parameter name it's must be written as a bracketed string with its quote escaped.
	assertTrue(body.contains("window['it\\'s']='1';"), body);
    }

    @Test
    void aPersonalSiteShowsOnTheContentPage() throws Exception {
	register("gsites", "");
	// The personal site appears with its name and URL encoded in a SiteClick link, beside the
	// category's own site.
	Resp r = get("/DoRelatedSites?catid=Docs&sitename=My+page&url=http%3A%2F%2Flocalhost%3A8091%2Fdocs%2Fapplets.htm"
		     + "&description=&addOp=1", "gsites");
	assertTrue(r.location.endsWith("/RelatedSites?update=1&catid=Docs"), r.location);
	String body = get("/Category?cat=Docs", "gsites").body;
	assertTrue(body.contains("SiteClick?name=My+page&url=http%3A%2F%2Flocalhost%3A8091%2Fdocs%2Fapplets.htm"), body);
	assertTrue(body.contains("SiteClick?name=The+Java+language"), body);
    }

    @Test
    void aLinkMovedWithoutNameAndUrlIsMoved() throws Exception {
	register("gmove", "");
	get("/DoRelatedSites?catid=Docs&sitename=Mine&url=http%3A%2F%2Flocalhost%3A8091%2Fdocs%2Fapplets.htm&addOp=1", "gmove");
	// downOp needs only sel to name the link, after which the category's site The Java language
	// comes before Mine.
	Resp r = get("/DoRelatedSites?catid=Docs&sel=Mine&downOp=1", "gmove");
	assertEquals("/RelatedSites?update=1&catid=Docs", r.location);
	String page = get("/RelatedSites?catid=Docs", "gmove").body;
	assertTrue(page.indexOf("value=\"The Java language\"") < page.indexOf("value=\"Mine\""), page);
    }
}
