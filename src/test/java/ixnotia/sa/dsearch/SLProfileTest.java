/*
 * Checks that a category's profile settings reach a user's profile as a separate copy and survive
 * the user file. setUp points WebContext.DIR_DATA at a fresh temporary directory with a categories
 * subdirectory. tearDown removes the three test IDs from the category registry and restores the
 * old directory. The first two tests save a UserProfile to a RandomAccessFile and read it back
 * into a new one. The third calls update after each change and reads the stored profile back
 * through a fresh UserProfile for the same user name.
 */
package ixnotia.sa.dsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ixnotia.sa.util.Log;
import ixnotia.sa.wserver.WebContext;

/**
 * A Search Link category's preferred source and a Distributed Search category's option, through a
 * user's clone and the user file; a user's changes to a profile reach the user file.
 */
class SLProfileTest {

    /**
     * Holds the DIR_DATA value from before setUp, so tearDown can restore it for later tests in
     * the same JVM.
     */
    private String oldData;

    @BeforeEach
    void setUp() throws Exception {
	oldData = WebContext.DIR_DATA;
	WebContext.DIR_DATA = Files.createTempDirectory("sl").toString();
	new File(WebContext.DIR_DATA, "categories").mkdir();
	// Category.reset is called only in this branch, so a registry that an earlier test or server
	// in this JVM already started keeps its state.
	if (Log.trace_log == null) {	// no server in this JVM: open the logs, start the registry
	    Log.trace_log = new Log(WebContext.DIR_DATA + File.separator + "trace.log");
	    Log.error_log = new Log(WebContext.DIR_DATA + File.separator + "error.log");
	    Log.channel_log = new Log(WebContext.DIR_DATA + File.separator + "channel.log");
	    Category.reset();
	}
    }

    @AfterEach
    void tearDown() {
	// All three IDs are removed after every test, including those the current test did not create,
	// because the registry outlives each test.
	Category.removeCat("ut-sl");
	Category.removeCat("ut-ds");
	Category.removeCat("ut-ct");
	WebContext.DIR_DATA = oldData;
    }

    @Test
    void preferredSourceSurvivesCloneAndUserFile() throws Exception {
	Category cat = new Category();
	cat.setID("ut-sl");
	cat.setName("UT Search Link");
	cat.setType(Category.TYPE_SEARCH_LINK);
	((SLProfile)cat.getProfile()).setPreferredSource("b");

	UserProfile user = new UserProfile(WebContext.DIR_DATA);
	Profile p = user.getProfile("ut-sl");
	assertTrue(p instanceof SLProfile);
	assertEquals("b", ((SLProfile)p).getPreferredSource());
	((SLProfile)p).setPreferredSource("a");
	// Setting a on the user's profile left the category's profile at b, so getProfile handed the
	// user a separate object rather than the category's own.
	assertEquals("b", ((SLProfile)cat.getProfile()).getPreferredSource());

	RandomAccessFile raf = new RandomAccessFile(new File(WebContext.DIR_DATA, "user.dat"), "rw");
	user.save(raf);
	// Rewinds so that read starts at the bytes save just wrote; the new UserProfile reads from the
	// same open file.
	raf.seek(0);
	UserProfile again = new UserProfile(WebContext.DIR_DATA);
	again.read(raf);
	raf.close();
	assertEquals("a", ((SLProfile)again.getProfile("ut-sl")).getPreferredSource());
    }

    @Test
    void theSearchOptionSurvivesCloneAndUserFile() throws Exception {
	Category cat = new Category();
	cat.setID("ut-ds");
	cat.setName("UT Distributed Search");
	cat.setType(Category.TYPE_DS);
	((DSProfile)cat.getProfile()).setOption("AND");

	UserProfile user = new UserProfile(WebContext.DIR_DATA);
	DSProfile p = (DSProfile)user.getProfile("ut-ds");
	assertEquals("AND", p.getOption());
	// An empty option must be stored and read back as empty, not replaced by the category's AND.
	p.setOption("");	// "New search"
	RandomAccessFile raf = new RandomAccessFile(new File(WebContext.DIR_DATA, "user.dat"), "rw");
	user.save(raf);
	raf.seek(0);
	UserProfile again = new UserProfile(WebContext.DIR_DATA);
	again.read(raf);
	raf.close();
	assertEquals("", ((DSProfile)again.getProfile("ut-ds")).getOption());
    }

    /** The profile of category c as the user file of "ut-user" holds it. */
    private static GenericProfile saved(String c) {
	// A new UserProfile is initialised from disk on each call, so the result shows only what the
	// last update wrote, not the live profile.
	UserProfile again = new UserProfile(WebContext.DIR_DATA);
	again.init("ut-user", false, false);
	return (GenericProfile)again.getProfile(c);
    }

    @Test
    void aSiteChosenOrMovedAndTheKeywordReachTheUserFile() throws Exception {
	Category cat = new Category();
	cat.setID("ut-ct");
	cat.setName("UT Content");
	cat.setType(Category.TYPE_CONTENT);
	UserProfile user = new UserProfile(WebContext.DIR_DATA);
	user.init("ut-user", false, false);
	GenericProfile p = (GenericProfile)user.getProfile("ut-ct");
	// Each later update follows one change, so every assertion checks exactly that change as
	// saved.
	user.update();
	p.selectSite("one");
	user.update();
	assertEquals("[one]", saved("ut-ct").getSiteOrder().toString());
	// Index 0 puts two ahead of the already chosen one, giving [two, one].
	p.selectSiteAt("two", 0);
	user.update();
	assertEquals("[two, one]", saved("ut-ct").getSiteOrder().toString());
	p.setKeyword("java");
	user.update();
	assertEquals("java", saved("ut-ct").getKeyword());
    }
}
