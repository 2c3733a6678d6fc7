package ixnotia.sa;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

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
    /** The first user, an admin, and a second one, so that a visitor without a cookie is nobody. */
    protected static final String ADMIN = "admin", USER = "ann";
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
	firstRun(dir);
	PORT = freePort();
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
	register(USER, "");
    }

    /** The README's first run: the shipped sources and categories into dir/Data. */
    static void firstRun(File dir) throws Exception {
	File prog = new File(dir, "prog");
	prog.mkdirs();
	String[] dirs = { "log", "admin", "categories", "sources" };
	for (int i = 0; i < dirs.length; i++)
	    new File(DATA, dirs[i]).mkdirs();
	File[] sources = new File("Default/sources").listFiles();
	for (int i = 0; i < sources.length; i++)
	    Files.copy(sources[i].toPath(), new File(DATA, "sources/" + sources[i].getName()).toPath());
	tool(prog, "ixnotia.sa.dsearch.Category", "-generate", new File("Default/categories.txt").getAbsolutePath());
	tool(prog, "ixnotia.sa.dsearch.Category", "-modify");
    }

    /** Runs a command-line tool of the program in its own JVM from dir, where ../Data is DATA. */
    public static void tool(File dir, String cls, String... args) throws Exception {
	String[] cmd = new String[args.length + 4];
	cmd[0] = System.getProperty("java.home") + "/bin/java";
	cmd[1] = "-cp";
	cmd[2] = System.getProperty("java.class.path");
	cmd[3] = cls;
	System.arraycopy(args, 0, cmd, 4, args.length);
	Process p = new ProcessBuilder(cmd).directory(dir).inheritIO().start();
	if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0)
	    throw new IllegalStateException(cls + " failed");
    }

    static void startSearchSite() throws Exception {
	try {
	    new Socket("localhost", SEARCH_SITE_PORT).close();
	    return;
	} catch (Exception notRunning) { }
	startStub("SearchSite", SEARCH_SITE_PORT);
    }

    /** Starts stubs/<name>.java port args... in its own JVM until the tests end; waits for it. */
    protected static Process startStub(String name, int port, String... args) throws Exception {
	String[] cmd = new String[args.length + 3];
	cmd[0] = System.getProperty("java.home") + "/bin/java";
	cmd[1] = "stubs/" + name + ".java";
	cmd[2] = String.valueOf(port);
	System.arraycopy(args, 0, cmd, 3, args.length);
	final Process p = new ProcessBuilder(cmd).inheritIO().start();
	Runtime.getRuntime().addShutdownHook(new Thread() { public void run() { p.destroy(); } });
	waitFor(port);
	return p;
    }

    protected static int freePort() throws Exception {
	ServerSocket s = new ServerSocket(0);
	int port = s.getLocalPort();
	s.close();
	return port;
    }

    protected static void waitFor(int port) throws Exception {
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
