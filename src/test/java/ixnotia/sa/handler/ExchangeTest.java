/*
 * Runs a second server, B, in its own JVM and checks how it exchanges categories with server A in
 * this JVM and with the Distributor stub. Before all tests the stub starts on a free port, serving
 * a temporary directory that tests fill with guide and distributor files and that receives
 * reports. Each test builds B with makeB, starts it with startB and registers bob as B's admin;
 * stopB ends B's process afterwards. Background work is awaited by polling files with holds.
 */
package ixnotia.sa.handler;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ixnotia.sa.ServerTest;
import ixnotia.sa.dsearch.Category;

/**
 * Category exchange between servers: A is the shared test server (this JVM), B a second server
 * in its own JVM, run from a program dir of its own (config/ with its express.txt settings,
 * webdocs/) on its own data dir; the distributor's servers are stubs/Distributor.java.
 */
class ExchangeTest extends ServerTest {

    /**
     * Directory the Distributor stub serves files from and where the reports B sends arrive.
     */
    static File stand;
    static int standPort;
    /**
     * B's program and data directories for the current test, set by makeB.
     */
    File bProg, bData;
    int bPort;
    /**
     * B's process; null until startB runs.
     */
    Process b;

    @BeforeAll
    static void startStandIn() throws Exception {
	stand = Files.createTempDirectory("distributor").toFile();
	standPort = freePort();
	startStub("Distributor", standPort, stand.getPath());
    }

    @AfterEach
    void stopB() throws Exception {
	if (b != null) {
	    b.destroy();
	    // waitFor blocks until the destroyed process has exited, before the next test starts its
	    // own B.
	    b.waitFor();
	}
    }

    /** Waits up to 15 s for file f to hold text. */
    static boolean holds(File f, String text) throws Exception {
	// 150 polls 100 ms apart make the 15 seconds; a missing file counts as not yet, not as an
	// error.
	for (int i = 0; i < 150; i++) {
	    if (f.isFile() && Files.readString(f.toPath(), ISO_8859_1).contains(text)) return true;
	    Thread.sleep(100);
	}
	return false;
    }

    /** A category made on A as the admin page makes one: created by A, local there. */
    static Category onA(String id, String description) {
	Category c = new Category();
	c.setID(id);
	c.setName(id);
	c.setType(Category.TYPE_DS);
	c.setDescription(description);
	c.addSource("a");
	c.setFrequency(0);
	// Saved and marked local, then registered with addCat so that A's server can hand it to B.
	c.setLoaded(true);
	c.save(true);
	c.setLocal(true);
	Category.addCat(c);
	return c;
    }

    static String guideRecord(Category c) {
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	// Writes the category's guide record, the form that B's admin/guide.txt and the stub's
	// guide.txt hold.
	Category.toGuideFormat(new PrintStream(out), c);
	return out.toString();
    }

    /** B's program dir (express.txt with these settings added) and data dir (A's Web and sources). */
    void makeB(String settings) throws Exception {
	File dir = Files.createTempDirectory("serverB").toFile();
	bProg = new File(dir, "prog");
	bData = new File(dir, "Data");
	new File(bProg, "config").mkdirs();
	// Relative paths resolve against the working directory, so these copies need config/ and
	// webdocs/ in the directory the tests run from.
	Files.copy(Path.of("config/service.txt"), new File(bProg, "config/service.txt").toPath());
	Files.copy(Path.of("config/contype.txt"), new File(bProg, "config/contype.txt").toPath());
	Files.writeString(new File(bProg, "config/express.txt").toPath(), Files.readString(Path.of("config/express.txt")) + settings);
	// webdocs is a symbolic link to A's directory rather than a copy.
	Files.createSymbolicLink(new File(bProg, "webdocs").toPath(), new File("webdocs").getAbsoluteFile().toPath());
	new File(bData, "admin").mkdirs();
	new File(bData, "categories/Web").mkdirs();
	new File(bData, "sources").mkdirs();
	// B starts with A's Web category files and all of A's source definitions.
	File[] f = new File(DATA, "categories/Web").listFiles();
	for (int i = 0; i < f.length; i++)
	    Files.copy(f[i].toPath(), new File(bData, "categories/Web/" + f[i].getName()).toPath());
	f = new File(DATA, "sources").listFiles();
	for (int i = 0; i < f.length; i++)
	    Files.copy(f[i].toPath(), new File(bData, "sources/" + f[i].getName()).toPath());
	bPort = freePort();
    }

    void startB() throws Exception {
	// B runs WebServer with this JVM's java and class path, taking its data dir and port as
	// arguments and its program dir as working directory; output goes to out.txt beside the data
	// dir, and startB returns once the port is up.
	b = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
		"ixnotia.sa.wserver.WebServer", bData.getPath(), String.valueOf(bPort))
	    .directory(bProg).redirectErrorStream(true).redirectOutput(new File(bData.getParentFile(), "out.txt")).start();
	waitFor(bPort);
    }

    Resp atB(String path, String user) throws Exception {
	return fetch("http://localhost:" + bPort + path, user);
    }

    /** Registers bob, B's first user and so its admin. */
    void registerBob() throws Exception {
	// The first request asks for a new user, the second agrees, and RegisterUser creates bob with
	// an empty password; as B's first user he becomes its admin.
	atB("/login/Login?login=_newUser", null);
	atB("/login/Login?login=_newUser&agree=1", null);
	atB("/login/RegisterUser?login=bob&passwd=&confirm=&first=bob&last=Tester&email=bob%40example.com&zipcode=12345", null);
    }

    String reportOfB() throws Exception {
	return atB("/admin/DoEditCategory?report=1", "bob").body;
    }

    @Test
    void bFetchesACategoryFromItsCreatorThenNotModifiedThenTheChangeThenTheRemoval() throws Exception {
	Category c = onA("Exchange", "one");
	// The guide record written before the start gives B the category with A as its creator; the
	// settings are appended to B's express.txt.
	makeB("SleepTime=1\nMinimumTryInterval=0\n");
	Files.writeString(new File(bData, "admin/guide.txt").toPath(), guideRecord(c));
	startB();
	registerBob();
	File log = new File(bData, "log/category_log.txt");
	// a user opens it
	atB("/SearchPage?cat=Exchange", "bob");
	// Opening the category made B load it from A, so the report shows A's description; UpdateNow
	// then finds it unchanged and logs not modified.
	assertTrue(reportOfB().contains("Description: \tone"));
	atB("/admin/UpdateNow?catid=Exchange", "bob");
	assertTrue(holds(log, "(Exchange) - not modified from"));
	// changed on A with a new source: B takes it in the background
	File src = new File(DATA, "sources/xsrc");
	// A new source is added to the category on A together with a new description, and B must take
	// both in without further requests from bob.
	Files.writeString(src.toPath(), "id=xsrc\nname=X\nhostdoc=http://localhost:8091/a/search?qt=$qt\n");
	c.addSource("xsrc");
	c.setDescription("two");
	c.save(true);
	assertTrue(holds(new File(bData, "sources/xsrc"), "name=X"));
	assertTrue(reportOfB().contains("Description: \ttwo"));
	// Once A drops the category and the source file, B logs the removal and reports status 2,
	// removed by creator.
	Category.removeCat("Exchange");
	src.delete();
	assertTrue(holds(log, "(Exchange) - removed from"));
	assertTrue(reportOfB().contains("2(removed by creator)"));
    }

    @Test
    void anUnreachableCreatorGivesTheErrorStatus() throws Exception {
	makeB("");
	// The creator names a free port with nothing listening, so loading fails and B reports status
	// 1, error.
	Files.writeString(new File(bData, "admin/guide.txt").toPath(), "name=Gone\nid=Gone\ntype=2\ncreator=localhost:" + freePort() + "\n\n");
	startB();
	registerBob();
	atB("/SearchPage?cat=Gone", "bob");
	assertTrue(reportOfB().contains("1(error)"));
    }

    @Test
    void aDownloadedGuideAddsAStubThatLoadsFromItsCreator() throws Exception {
	Category c = onA("Guided", "from the guide");
	Files.writeString(new File(stand, "guide.txt").toPath(), guideRecord(c));
	makeB("CategoryGuide=http://localhost:" + standPort + "/guide.txt\nSleepTime=1\n");
	startB();
	registerBob();
	// B downloads the guide named by CategoryGuide in the background and lists Guided, but
	// properties.dat only appears after a user opens the category.
	assertTrue(holds(new File(bData, "log/category_log.txt"), "Updated category guide"));
	assertTrue(reportOfB().contains("ID: \t\tGuided"));
	File loaded = new File(bData, "categories/Guided/properties.dat");
	assertFalse(loaded.exists());
	atB("/SearchPage?cat=Guided", "bob");
	// Removing Guided from A after the page request shows that B keeps its loaded copy.
	Category.removeCat("Guided");
	assertTrue(loaded.isFile());
    }

    @Test
    void aDistributorDownloadGivesItsCategoryAndDefaultSubscriptionsAfterTheRestart() throws Exception {
	// The stub serves the distributor section with the category name, a site and the default
	// categories, while B's local copy holds the same section with update_frequency 1 under
	// premier.
	String dist = "[distributor]\ndistributor_id=test\nconfig_url=http://localhost:" + standPort + "/\nlogo_filename=logo.gif\n";
	Files.writeString(new File(stand, "distributor.txt").toPath(), dist + "cat_name=Picks\n\n[cat_site]\nname=Java\n"
			  + "url=http://localhost:8091/docs/java-language.htm\n\n[default_categories]\n_distributor\nWeb\n\n");
	makeB("SleepTime=1\nIdleTime=2\n");
	File cats = new File(bData, "categories");
	Files.writeString(new File(cats, "distributor.txt").toPath(), dist + "\n[premier]\nupdate_frequency=1\n\n");
	// The old logo holds other bytes, so matching stubs/distributor/logo.gif afterwards shows that
	// B downloaded it.
	Files.writeString(new File(cats, "logo.gif").toPath(), "old");
	startB();
	// downloads, then ends with 1 to be run again once idle
	assertTrue(b.waitFor(20, TimeUnit.SECONDS));
	// After the download, B exits with status 1 within 20 seconds; the second start works from the
	// downloaded settings.
	assertEquals(1, b.exitValue());
	assertArrayEquals(Files.readAllBytes(Path.of("stubs/distributor/logo.gif")), Files.readAllBytes(new File(cats, "logo.gif").toPath()));
	startB();
	registerBob();
	// def=1 reports the default categories: Picks under ID _distributor, Web, and the
	// distributor's site URL.
	String defaults = atB("/admin/DoEditCategory?report=1&def=1", "bob").body;
	assertTrue(defaults.contains("Name: \t\tPicks\nID: \t\t_distributor"), defaults);
	assertTrue(defaults.contains("ID: \t\tWeb"), defaults);
	assertTrue(defaults.contains("Site URL:\t\thttp://localhost:8091/docs/java-language.htm"), defaults);
    }

    @Test
    void theUsageReportAndASendReportReachTheStandIn() throws Exception {
	// ReportURL and CategoryInfo point at the stub; send=1 with guide=1 posts category info
	// holding Web, and the usage report carries bob's REGISTER event.
	makeB("ReportURL=http://localhost:" + standPort + "/usage.txt\nCategoryInfo=http://localhost:" + standPort
	      + "/info.txt\nSleepTime=1\n");
	startB();
	registerBob();
	atB("/admin/DoEditCategory?report=1&guide=1&send=1", "bob");
	assertTrue(holds(new File(stand, "info.txt"), "id=Web\n"));
	assertTrue(holds(new File(stand, "usage.txt"), "bob, REGISTER"));
    }

    @Test
    void aUsageReportTheStandInRefusesStaysInTheLog() throws Exception {
	// the stand-in answers 404 to a name with a '/'
	makeB("ReportURL=http://localhost:" + standPort + "/no/usage.txt\nSleepTime=1\nReportFrequency=1\nMinimumTryInterval=1\n");
	startB();
	registerBob();
	// The failed send is logged as an error, and the REGISTER event stays in event_log.txt.
	assertTrue(holds(new File(bData, "log/error_log.txt"), "Exception when sending statistics report"));
	assertTrue(Files.readString(new File(bData, "log/event_log.txt").toPath(), ISO_8859_1).contains("bob, REGISTER"));
    }
}
