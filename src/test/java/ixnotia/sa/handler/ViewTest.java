/*
 * Tests viewing hits through the server. /View builds frames around a navigation frame and the
 * highlighted page. /HLPage fetches a page and marks each query word with a numbered _EXP_M
 * anchor. /ControlFrame reports the match count and the name of the highlighted copy under
 * /hldocs/. searcher registers a user and runs a java search first, because the selection and
 * next/previous walk work on that user's results. site starts a one-reply HTTP server inside this
 * JVM to supply pages that the fixed document set lacks.
 */
package ixnotia.sa.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;

import org.junit.jupiter.api.Test;

import ixnotia.sa.ServerTest;
import ixnotia.sa.util.HTMLHighlighter;

/**
 * Viewing hits against the stand-in search site: the /View frames, the highlighted page,
 * selected hits walked with next/previous, the copy in /hldocs/, and /login/GetPage.
 */
class ViewTest extends ServerTest {

    static final String DOCS = "http://localhost:8091/docs/";
    /**
     * URL-encoded addresses of two documents that a java search finds.
     */
    static final String JL = enc(DOCS + "java-language.htm"), SV = enc(DOCS + "servlets.htm");

    static String enc(String s) {
	try {
	    // ISO-8859-1 is a charset every Java platform must support, so the checked exception is
	    // only rethrown unchecked.
	    return URLEncoder.encode(s, "ISO-8859-1");
	} catch (Exception e) {
	    throw new RuntimeException(e);
	}
    }

    /** A new user whose Web category holds the hits for "java". */
    static String searcher(String name) throws Exception {
	register(name, "");
	get("/Titles?qt=java&cat=Web", name);
	return name;
    }

    /** The name of the highlighted copy, from the matched-words frame. */
    static String copyName(String pg, String user) throws Exception {
	String body = get("/ControlFrame?pg=" + pg + "&qt=java", user).body;
	// 11 is the length of the marker var doc = " including its opening quote, so the name runs
	// from there to the next quote.
	int i = body.indexOf("var doc = \"") + 11;
	return body.substring(i, body.indexOf('"', i));
    }

    @Test
    void viewShowsTheHitWithTheQueryWordsMarkedAndCounted() throws Exception {
	String u = searcher("v6view");
	assertTrue(get("/View?pg=" + JL + "&qt=java", u).body.contains("src=\"/HitNavigation?pg=" + JL + "&amp;qt=java\""));
	String doc = get("/HLPage?pg=" + JL + "&qt=java", u).body;
	// Splitting on the anchor prefix yields one more piece than there are anchors, so three marks
	// give a length of 4.
	assertEquals(3, doc.split("<a name=\"_EXP_M").length - 1);
	assertTrue(doc.contains("<B><font STYLE=\"background:#ffff00\" color=\"#FF0000\">Java</font></B>"), doc);
	assertTrue(get("/ControlFrame?pg=" + JL + "&qt=java", u).body.contains("<b>3</b> matches"));
    }

    @Test
    void linksOfAHighlightedPageGoThroughHLPageWithTheQuery() throws Exception {
	String doc = get("/HLPage?pg=" + enc("http://localhost:8091/a/search?qt=java") + "&qt=%22java+language%22", USER).body;
	assertTrue(doc.contains("href=\"http://localhost:" + PORT + "/HLPage?pg=" + JL + "&qt=%22java+language%22\""), doc);
    }

    @Test
    void selectedHitsAreWalkedWithNextAndPreviousUntilOneIsDeselected() throws Exception {
	String u = searcher("v6walk");
	get("/SelectPage?op=1&pg=" + JL + "&qt=java", u);
	get("/SelectPage?op=1&pg=" + SV + "&qt=java", u);
	get("/HLPage?pg=" + JL + "&qt=java", u);
	// With hits selected, the root's catpg redirect leads straight to the view of the next
	// selected hit.
	assertEquals("/View?next=1", get("/?catpg=%2FView%3Fnext%3D1", u).location);
	assertTrue(get("/View?next=1", u).body.contains("src=\"/HitNavigation?next=1\""));
	String next = get("/HitNavigation?next=1", u).body;
	// Two pages are selected and the first one was shown last, so next moves the cursor to index
	// 1. After the second page is shown, prev gives 0, and deselecting one page leaves a total of
	// 1.
	assertTrue(next.contains("var total = 2;") && next.contains("var cur = 1;"), next);
	get("/HLPage?pg=" + SV + "&qt=java", u);
	assertTrue(get("/HitNavigation?prev=1", u).body.contains("var cur = 0;"));
	get("/SelectPage?op=0&pg=" + JL + "&qt=java", u);
	assertTrue(get("/HitNavigation", u).body.contains("var total = 1;"));
    }

    @Test
    void theNavigationFrameWithoutASearchListsNoHits() throws Exception {
	register("v6none", "");
	Resp r = get("/HitNavigation?cat=Docs", "v6none");
	assertEquals(200, r.code);
	// Without a search, the frame still answers with an empty list instead of an error.
	assertTrue(r.body.contains("var total = 0;"), r.body);
    }

    @Test
    void theHighlightedCopyIsServedFromHldocs() throws Exception {
	Resp copy = get(copyName(enc(DOCS + "javabeans.htm"), USER), USER);
	assertEquals(200, copy.code);
	assertTrue(copy.body.contains("<a name=\"_EXP_M0\">"), copy.body);
    }

    @Test
    void theCopyIsNamedInHldocsAndTheOriginalIsCached() throws Exception {
	String name = copyName(enc(DOCS + "web-servers.htm"), USER);
	// The copy is named as t, then digits, then .html, under /hldocs/.
	assertTrue(name.matches("/hldocs/t[0-9]+\\.html"), name);
	assertNotNull(HTMLHighlighter.getCacheName(DOCS + "web-servers.htm"));	// the original, for other queries
    }

    @Test
    void theMatchFrameKeepsASecureAddressAndAnswersWithoutOne() throws Exception {
	// freePort gives a port with no server on it, so the fetch fails, yet the frame still links
	// the https address unchanged.
	String pg = "https://localhost:" + freePort() + "/docs/java-language.htm";	// nothing answers
	String body = get("/ControlFrame?pg=" + enc(pg) + "&qt=java", USER).body;
	assertTrue(body.contains("<a href=\"" + pg + "\" target=\"_top\">Original page</a>"), body);
	// Without pg, the frame answers 200 with an incorrect-parameters message.
	Resp r = get("/ControlFrame?qt=java", USER);
	assertEquals(200, r.code);
	assertTrue(r.body.contains("incorrect parameters"), r.body);
    }

    @Test
    void getPageFetchesAStandInDocumentButNoOtherSchemeOrHost() throws Exception {
	Resp r = get("/login/GetPage?url=" + JL, null);
	assertEquals(200, r.code);
	assertTrue(r.body.contains("<h1>The Java language</h1>"));
	// Both a file URL and a page of this server itself are refused with a 4xx or 5xx code.
	assertTrue(get("/login/GetPage?url=" + enc("file:///etc/hosts"), null).code >= 400);
	assertTrue(get("/login/GetPage?url=" + enc("http://localhost:" + PORT + "/login/Welcome"), null).code >= 400);
    }

    /** The address of a site in this JVM that sends reply, as it is, to every request. */
    static String site(final String reply) throws Exception {
	// Port 0 lets the system choose any free port.
	final ServerSocket ss = new ServerSocket(0);
	Thread t = new Thread() {
	    public void run() {
		try {
		    while (true) {
			Socket s = ss.accept();
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			String line;
			while ((line = in.readLine()) != null && line.length() > 0) ;
			s.getOutputStream().write(reply.getBytes("ISO-8859-1"));
			s.close();
		    }
		} catch (Exception e) { }
	    }
	};
	// A daemon thread, so its endless accept loop does not keep the JVM alive after the tests.
	t.setDaemon(true);
	t.start();
	return "http://localhost:" + ss.getLocalPort() + "/page.htm";
    }

    @Test
    void aPageBeginningWithAnHIsHighlighted() throws Exception {
	String doc = get("/HLPage?pg=" + enc(site("HTTP/1.0 200 OK\r\n\r\nHello java")) + "&qt=java", USER).body;
	// The reply carries no HTML tags and its body starts with the letter H, yet the word is still
	// found and marked as text.
	assertTrue(doc.contains("Hello <a name=\"_EXP_M0\">"), doc);
    }

    @Test
    void aPageCutOffWhileReadingIsNotCached() throws Exception {
	// The chunk header announces 0x400 bytes, but far fewer follow before the socket closes, so
	// the read ends early. The page then reports the document as not available, and nothing is
	// cached.
	String url = site("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n<html><body><p>java");
	assertTrue(get("/HLPage?pg=" + enc(url) + "&qt=java", USER).body.contains("is not available"));
	assertNull(HTMLHighlighter.getCacheName(url));
    }
}
