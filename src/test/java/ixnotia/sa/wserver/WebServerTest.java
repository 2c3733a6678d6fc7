package ixnotia.sa.wserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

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
}
