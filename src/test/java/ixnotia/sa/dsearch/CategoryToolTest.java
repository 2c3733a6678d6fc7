/*
 * Tests the category and user command-line tools, each in its own JVM, against a fresh data
 * directory per test. setUp copies config into prog/config, builds Data with the Default sources,
 * and runs "Category -generate" before every test. Results are then checked in-process through
 * Category.read, or by the tool's captured output. Because WebContext.DIR_DATA is a static shared
 * by the whole test JVM, setUp points it at the temporary data and tearDown restores the saved
 * value.
 */
package ixnotia.sa.dsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.WebContext;

/**
 * The command-line tools, each run as the README runs it: its own java process in a program
 * directory whose ../Data is a temporary data directory, made from the shipped categories
 * (Default/sources copied, then "Category -generate Default/categories.txt").
 */
class CategoryToolTest {

    /**
     * JUnit gives each test a new directory, so no test sees files left by another.
     */
    @TempDir
    File tmp;
    /**
     * Each tool runs with prog as its working directory, so data must be prog's sibling, ../Data.
     */
    private File prog, data;
    private String generated, oldData;

    @BeforeEach
    void setUp() throws Exception {
	prog = new File(tmp, "prog");
	data = new File(tmp, "Data");
	new File(prog, "config").mkdirs();
	File[] config = new File("config").listFiles();
	for (int i = 0; i < config.length; i++)
	    Files.copy(config[i].toPath(), new File(prog, "config/" + config[i].getName()).toPath());
	String[] dirs = { "log", "admin", "categories", "sources", "profiles" };
	for (int i = 0; i < dirs.length; i++)
	    new File(data, dirs[i]).mkdirs();
	File[] sources = new File("Default/sources").listFiles();
	for (int i = 0; i < sources.length; i++)
	    Files.copy(sources[i].toPath(), new File(data, "sources/" + sources[i].getName()).toPath());
	// generated keeps the console output of -generate for the first test to inspect.
	generated = run("Category", "-generate", new File("Default/categories.txt").getAbsolutePath());
	oldData = WebContext.DIR_DATA;
	WebContext.DIR_DATA = data.getPath();	// for Category.read's local marker
    }

    @AfterEach
    void tearDown() {
	WebContext.DIR_DATA = oldData;
    }

    /** Runs ixnotia.sa.dsearch.<cls>.main from prog; it must end within a minute, with status 0. */
    private String run(String cls, String... args) throws Exception {
	String[] cmd = new String[args.length + 4];
	cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
	cmd[1] = "-cp";
	// The child's classpath is only the code source holding Category, not this JVM's whole
	// classpath as ServerTest.tool passes.
	cmd[2] = new File(Category.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	cmd[3] = "ixnotia.sa.dsearch." + cls;
	System.arraycopy(args, 0, cmd, 4, args.length);
	File out = new File(tmp, "out.txt");
	// stderr is merged into stdout and written to tmp/out.txt, so each call replaces the previous
	// run's output.
	Process p = new ProcessBuilder(cmd).directory(prog).redirectErrorStream(true).redirectOutput(out).start();
	assertTrue(p.waitFor(60, TimeUnit.SECONDS), cls + " did not end");
	assertEquals(0, p.exitValue());
	// ISO-8859-1 maps each byte to one char, so decoding cannot fail on any output.
	return new String(Files.readAllBytes(out.toPath()), "ISO-8859-1");
    }

    private Category read(String id) {
	// Reads the properties file directly in this JVM; no tool process is involved.
	return Category.read(data + "/categories/" + id + "/properties.dat");
    }

    @Test
    void generateLoadsSourcesSitesAndSelectedSources() {
	assertFalse(generated.contains("Ignore"), generated);
	Category web = read("Web");
	assertTrue(web.isLoaded());
	assertEquals(Category.TYPE_DS, web.getType());
	assertEquals("[a, b]", web.getSourceIDs().toString());
	assertTrue(((DSProfile)web.getProfile()).isSourceSelected("b"));
	assertEquals("a", ((SLProfile)read("Lookup").getProfile()).getPreferredSource());
	assertEquals(3, ((GenericProfile)read("Docs").getProfile()).getSiteOrder().size());
	assertEquals("[Lookup, Docs]", read("Library").getChildren().toString());
    }

    @Test
    void modifyMakesThemLocal() throws Exception {
	assertFalse(read("Docs").isLocal());
	run("Category", "-modify");
	Category docs = read("Docs");
	assertTrue(docs.isLocal());
	assertEquals("express-update.example", docs.getCreator());
	// 86400000 ms is 24 * 60 * 60 * 1000, one day.
	assertEquals(86400000L, docs.getFrequency());
    }

    @Test
    void guideIsReadBackByMergeGuide() throws Exception {
	Files.write(new File(data, "promo.txt").toPath(), "Try the stand-in".getBytes());
	run("Category", "-guide");
	File guide = new File(data, "guide.txt");
	assertTrue(new String(Files.readAllBytes(guide.toPath())).contains("promo=Try the stand-in"));
	// Published where mergeGuide reads it, with Docs left only in the guide: the next tool's
	// WebContext.init merges it, and -check lists Docs as a guide stub (no update frequency).
	Files.copy(guide.toPath(), new File(data, "admin/guide.txt").toPath());
	// Removing the properties file leaves Docs defined only by the published guide.
	new File(data, "categories/Docs/properties.dat").delete();
	String out = run("Category", "-check");
	assertTrue(out.contains("Documents [Docs] update frequency: 0"), out);
    }

    @Test
    void checkNamesASourceThatDoesNotExist() throws Exception {
	// With b-post's source file gone, -check lists it by ID and counts one missing source.
	new File(data, "sources/b-post").delete();
	String out = run("Category", "-check");
	assertTrue(out.contains("\t[b-post]"), out);
	assertTrue(out.contains("Non-exist:\t1"), out);
    }

    @Test
    void cleanupRemovesAStaleProfileAndKeepsARecentOne() throws Exception {
	// Two accounts, old and new, each with a password passed through WebUtil.encrypt.
	Files.write(new File(data, "admin/users.txt").toPath(),
		    ("T,old,old,0," + WebUtil.encrypt("pw") + "\nT,new,new,0," + WebUtil.encrypt("pw") + "\n").getBytes());
	File old = new File(data, "profiles/old");
	File recent = new File(data, "profiles/new");
	Files.write(old.toPath(), new byte[1]);
	Files.write(recent.toPath(), new byte[1]);
	// The L suffix keeps the product in long: 121 * 86400000 = 10454400000 ms, which would
	// overflow int.
	old.setLastModified(System.currentTimeMillis() - 121L * 24 * 60 * 60 * 1000);
	// Run with no arguments, UserProfile must delete the stale profile and drop its users.txt
	// line, but keep the recent ones.
	run("UserProfile");
	assertFalse(old.exists());
	assertTrue(recent.exists());
	String users = new String(Files.readAllBytes(new File(data, "admin/users.txt").toPath()));
	assertFalse(users.contains(",old,"), users);
	assertTrue(users.contains(",new,"), users);
    }
}
