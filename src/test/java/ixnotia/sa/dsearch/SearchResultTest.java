/*
 * Tests how SearchResult merges duplicate hits and orders its hit list by rank, by search mode and
 * by how far the user has viewed. result builds a SearchResult for the query java in category Web
 * from an anonymous HTTPRequest. Its UserProfile returns a new DSProfile for any category, so no
 * engine or stored profile takes part. hit makes a DocItem keyed by its URL, with a source and a
 * rank, and order reads the keys of the hit vector in list order.
 */
package ixnotia.sa.dsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ixnotia.sa.parser.DocItem;
import ixnotia.sa.parser.Item;
import ixnotia.sa.util.Log;
import ixnotia.sa.wserver.HTTPRequest;

/** How SearchResult merges the hits of several engines and orders them. */
class SearchResultTest {

    @BeforeAll
    static void logs() throws Exception {
	// Opens only the trace and error logs, in a temporary directory, and only when none are open
	// yet.
	if (Log.trace_log == null) {	// no server in this JVM
	    String dir = Files.createTempDirectory("sr").toString();
	    Log.trace_log = new Log(dir + File.separator + "trace.log");
	    Log.error_log = new Log(dir + File.separator + "error.log");
	}
    }

    /** A result for "java" in the given search mode, without engines. */
    static SearchResult result(int mode) {
	UserProfile user = new UserProfile() {
	    // Every category ID gets a fresh DSProfile, so no category needs to exist.
	    public Profile getProfile(String c) { return new DSProfile(); }
	};
	user.setMode(mode);
	final UserStatus status = new UserStatus(user);
	HTTPRequest req = new HTTPRequest() {
	    public UserStatus getUserStatus() { return status; }
	    public String getCategoryID() { return "Web"; }
	};
	req.setParameter("qt", "java");
	return new SearchResult(req);
    }

    static Item hit(String url, String source, int rank) {
	Item item = new DocItem(url, url, null, null, null, null, source);
	item.setRank(rank);
	return item;
    }

    /** The hits' keys in list order. */
    static String order(SearchResult sr) {
	Vector hits = (Vector)sr.getResults().get("hit");
	StringBuffer sb = new StringBuffer();
	for (int i = 0; i < hits.size(); i++)
	    sb.append(((Item)hits.elementAt(i)).getKey()).append(' ');
	return sb.toString().trim();
    }

    @Test
    void aDuplicateIsMergedAndClimbsByItsSummedRank() {
	SearchResult sr = result(UserProfile.MODE_RELEVANCE);
	sr.addItem(hit("u1", "a", 10));
	sr.addItem(hit("u2", "b", 15));
	// U1 matches u1 regardless of case and merges into it: ranks 10 and 10 sum to 20, which is
	// above u2's 15, and the merged item lists both sources.
	sr.addItem(hit("U1", "b", 10));	// the same URL, in other case
	assertEquals("u1 u2", order(sr));
	Item merged = sr.getHitItem("u1");
	assertEquals(20, merged.getRank());
	assertEquals(2, merged.getSources().length);
    }

    @Test
    void theSpeedModeFirstPageKeepsArrivalOrderUntilResorted() {
	SearchResult sr = result(UserProfile.MODE_SPEED);
	sr.addItem(hit("r5", "a", 5));
	sr.addItem(hit("r9", "a", 9));
	sr.addItem(hit("r7", "b", 7));
	// In speed mode hits stay in arrival order; resort orders them by rank 9, 7, 5 and switches
	// the result to relevance.
	assertEquals("r5 r9 r7", order(sr));
	sr.resort();
	assertEquals("r9 r7 r5", order(sr));
	assertTrue(sr.getRelevance());
    }

    @Test
    void aHitAlreadyViewedKeepsItsPlace() {
	SearchResult sr = result(UserProfile.MODE_RELEVANCE);
	sr.addItem(hit("r5", "a", 5));
	// With one hit marked viewed, r5 stays first although r7 and r9 outrank it; only the later
	// hits are ranked, r9 before r7.
	sr.setHitsViewed(1);
	sr.addItem(hit("r7", "a", 7));
	sr.addItem(hit("r9", "b", 9));
	assertEquals("r5 r9 r7", order(sr));
    }

    @Test
    void theSecondPageAfterAFullFirstPageTakesLaterHitsByRank() {
	SearchResult sr = result(UserProfile.MODE_SPEED);
	StringBuffer first = new StringBuffer();
	for (int i = 0; i < 10; i++) {
	    sr.addItem(hit("h" + i, "a", 5));
	    first.append("h" + i + " ");
	}
	// Once getHitResults(10, 10) has been called with ten hits present, those ten keep their
	// arrival order and the later hits follow them by rank, r9 before r7.
	sr.getHitResults(10, 10);
	sr.addItem(hit("r7", "b", 7));
	sr.addItem(hit("r9", "b", 9));
	assertEquals(first + "r9 r7", order(sr));
    }
}
