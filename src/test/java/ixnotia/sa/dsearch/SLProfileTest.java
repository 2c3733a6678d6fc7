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

/** A Search Link category's preferred source, through a user's clone and the user file. */
class SLProfileTest {

    private String oldData;

    @BeforeEach
    void setUp() throws Exception {
	oldData = WebContext.DIR_DATA;
	WebContext.DIR_DATA = Files.createTempDirectory("sl").toString();
	new File(WebContext.DIR_DATA, "categories").mkdir();
	if (Log.trace_log == null) {	// no server in this JVM: open the logs, start the registry
	    Log.trace_log = new Log(WebContext.DIR_DATA + File.separator + "trace.log");
	    Log.error_log = new Log(WebContext.DIR_DATA + File.separator + "error.log");
	    Log.channel_log = new Log(WebContext.DIR_DATA + File.separator + "channel.log");
	    Category.reset();
	}
    }

    @AfterEach
    void tearDown() {
	Category.removeCat("ut-sl");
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
	assertEquals("b", ((SLProfile)cat.getProfile()).getPreferredSource());

	RandomAccessFile raf = new RandomAccessFile(new File(WebContext.DIR_DATA, "user.dat"), "rw");
	user.save(raf);
	raf.seek(0);
	UserProfile again = new UserProfile(WebContext.DIR_DATA);
	again.read(raf);
	raf.close();
	assertEquals("a", ((SLProfile)again.getProfile("ut-sl")).getPreferredSource());
    }
}
