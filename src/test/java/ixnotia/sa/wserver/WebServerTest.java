/*
 * Sends requests to the server at PORT, using DATA and get from the ServerTest base. The tests
 * check the log file it makes at start, the redirect of a first visit, HTML escaping on its error
 * page and a request with a repeated header.
 */
package ixnotia.sa.wserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.Socket;

import org.junit.jupiter.api.Test;

import ixnotia.sa.ServerTest;

class WebServerTest extends ServerTest {

    @Test
    void startCreatesTheDataDirectoryAndSendsAVisitorToTheWelcomePage() throws Exception {
	assertTrue(new File(DATA, "log/access_log.txt").isFile());
	Resp r = get("/", null);
	assertEquals(302, r.code);
	assertTrue(r.location.endsWith("/login/Welcome"), r.location);
    }

    /** The whole answer to a request sent as it is written. */
    static String raw(String request) throws Exception {
	// A bare socket sends the request bytes exactly as written. readAllBytes returns only once the
	// server closes the connection, so the whole answer is captured.
	Socket s = new Socket("localhost", PORT);
	s.getOutputStream().write(request.getBytes("ISO-8859-1"));
	String answer = new String(s.getInputStream().readAllBytes(), "ISO-8859-1");
	s.close();
	return answer;
    }

    @Test
    void theErrorPageShowsTheRequestAsText() throws Exception {
	// The Content-Length here is not a number and the query holds markup. The <pre> block of the
	// answer must show the request line with < and > escaped.
	String answer = raw("GET /?q=a<b> HTTP/1.0\r\nContent-Length: x\r\n\r\n");
	String page = answer.substring(answer.indexOf("<pre>"));
	assertTrue(page.contains("GET /?q=a&lt;b&gt; HTTP/1.0"), page);
	assertFalse(page.contains("a<b>"), page);
    }

    @Test
    void aRepeatedHeaderIsRead() throws Exception {
	String answer = raw("GET / HTTP/1.0\r\nUser-Agent: a\r\nUser-Agent: b\r\n\r\n");
	// A header sent twice must still give the normal 302 redirect and not an error.
	assertTrue(answer.startsWith("HTTP/1.0 302 "), answer);
    }
}
