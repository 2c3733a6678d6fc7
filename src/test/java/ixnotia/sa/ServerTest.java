package ixnotia.sa;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;

import ixnotia.sa.wserver.WebServer;

/**
 * The running program for the tests that drive it over HTTP: the stand-in search site
 * (stubs/SearchSite.java) and one server per test JVM, started as the README does, on a
 * temporary data directory holding the shipped categories, with its first user "admin".
 */
public abstract class ServerTest {

    public static final int SEARCH_SITE_PORT = 8091;
    protected static String DATA;
    protected static int PORT;
    protected static final String ADMIN = "admin";
    private static boolean started;

    /** One answer: status code, Location header, Set-Cookie header and body. */
    public static class Resp {
	public int code;
	public String location, cookie, body;
	public String toString() { return code + " " + location + "\n" + body; }
    }

    @BeforeAll
    static synchronized void startServer() throws Exception {
	if (started) return;
	started = true;
	startSearchSite();
	File dir = Files.createTempDirectory("express").toFile();
	DATA = new File(dir, "Data").getPath();
	ServerSocket s = new ServerSocket(0);
	PORT = s.getLocalPort();
	s.close();
	Thread t = new Thread() {
	    public void run() {
		try {
		    WebServer.main(new String[] {DATA, String.valueOf(PORT)});
		} catch (Exception e) {
		    e.printStackTrace();
		}
	    }
	};
	t.setDaemon(true);
	t.start();
	waitFor(PORT);
	register(ADMIN, "secret");
    }

    static void startSearchSite() throws Exception {
	try {
	    new Socket("localhost", SEARCH_SITE_PORT).close();
	    return;
	} catch (Exception notRunning) { }
	final Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
		"stubs/SearchSite.java", String.valueOf(SEARCH_SITE_PORT)).inheritIO().start();
	Runtime.getRuntime().addShutdownHook(new Thread() { public void run() { p.destroy(); } });
	waitFor(SEARCH_SITE_PORT);
    }

    static void waitFor(int port) throws Exception {
	for (int i = 0; i < 300; i++) {
	    try {
		new Socket("localhost", port).close();
		return;
	    } catch (Exception e) {
		Thread.sleep(100);
	    }
	}
	throw new IllegalStateException("nothing listens on port " + port);
    }

    /** GET path (with its query) from the server as user (null: no cookie). */
    public static Resp get(String path, String user) throws Exception {
	return fetch("http://localhost:" + PORT + path, user);
    }

    public static Resp fetch(String url, String user) throws Exception {
	HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection();
	c.setInstanceFollowRedirects(false);
	if (user != null) c.setRequestProperty("Cookie", "IxnotiaExpressId=" + user);
	Resp r = new Resp();
	r.code = c.getResponseCode();
	r.location = c.getHeaderField("Location");
	r.cookie = c.getHeaderField("Set-Cookie");
	InputStream in = r.code < 400 ? c.getInputStream() : c.getErrorStream();
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	if (in != null) in.transferTo(out);
	r.body = out.toString("ISO-8859-1");
	return r;
    }

    /** Registers a new user the way the pages lead a visitor: licence, agree, form, register. */
    public static Resp register(String name, String password) throws Exception {
	get("/login/Login?login=_newUser", null);
	get("/login/Login?login=_newUser&agree=1", null);
	return get("/login/RegisterUser?login=" + name + "&passwd=" + password + "&confirm=" + password
		   + "&first=" + name + "&last=Tester&email=" + name + "%40example.com&zipcode=12345", null);
    }
}
