/*
 * Tests the profile, password and e-mail handlers against the running server. An external e-mail
 * gateway process is started once for the class, and it writes each mail it receives as a file in
 * a temporary directory. startGateway replaces WebContext.emailURL with the gateway's address
 * before any test runs, and stopGateway restores the saved value and kills the process after all
 * tests. That static field is therefore shared state the tests depend on. Changes are checked on
 * the returned pages and in the files under DATA: profiles, users.txt, and the event and error
 * logs.
 */
package ixnotia.sa.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ixnotia.sa.ServerTest;
import ixnotia.sa.wserver.WebContext;

/** The user's own pages: the profile, the password, and e-mail through the stand-in gateway. */
class UserProfileTest extends ServerTest {

    /**
     * The gateway process, its mail directory, and the emailURL that startGateway replaced all
     * live for the whole class.
     */
    static Process gateway;
    static File mailDir;
    static String emailURL;

    /** Starts stubs/EmailGateway.java on a free port and points EmailURL at it. */
    @BeforeAll
    static void startGateway() throws Exception {
	mailDir = Files.createTempDirectory("email").toFile();
	// The gateway is started on this free port through startStub, with the mail directory as its
	// other argument.
	int port = freePort();
	gateway = startStub("EmailGateway", port, mailDir.getPath());
	// The old value is kept before it is overwritten, so that stopGateway can put it back for
	// other test classes.
	emailURL = WebContext.emailURL;
	WebContext.emailURL = "http://localhost:" + port + "/email";
    }

    @AfterAll
    static void stopGateway() {
	WebContext.emailURL = emailURL;
	gateway.destroy();
    }

    /**
     * Builds a DoUserProfile request with the required fields filled in, using the login as the
     * first name and as the local part of the e-mail (with the at sign given as %40). Callers only
     * append the password fields.
     */
    static String profile(String user) throws Exception {
	return "/DoUserProfile?login=" + user + "&first=" + user + "&last=Tester&email=" + user
	    + "%40example.com&zipcode=12345&notify=1";
    }

    @Test
    void changedNameAndEmailAreSaved() throws Exception {
	register("upname", "");
	Resp r = get("/DoUserProfile?login=upname&first=Zed&last=Tester&email=zed%40example.org&zipcode=54321"
		     + "&oldpasswd=&passwd=&confirm=", "upname");
	// Blank password fields leave the password unchanged, and the redirect carries err=1 and
	// update=1.
	assertEquals("/UserProfile?err=1&update=1", r.location);
	String page = get(r.location, "upname").body;
	assertTrue(page.contains("value=\"Zed\"") && page.contains("value=\"zed@example.org\""), page);
	// The change must reach both the per-user profile file and users.txt, where the line holds the
	// last name, first name and login in that order.
	String saved = Files.readString(new File(DATA, "profiles/upname").toPath(), StandardCharsets.ISO_8859_1);
	assertTrue(saved.contains("zed@example.org") && saved.contains("54321"));
	String users = Files.readString(new File(DATA, "admin/users.txt").toPath(), StandardCharsets.ISO_8859_1);
	assertTrue(users.contains("Tester,Zed,upname,"), users);
    }

    @Test
    void theRegistrationDetailsAreLoggedAndShownOnTheProfilePage() throws Exception {
	get("/login/RegisterUser?login=updet&passwd=&confirm=&first=Di&last=Tester&email=&zipcode=1"
	    + "&industry=Retail&occupation=Clerk&gender=F&married=N&age=40&education=BA", null);
	String log = Files.readString(new File(DATA, "log/event_log.txt").toPath(), StandardCharsets.ISO_8859_1);
	// The event log line lists the registration fields in the request's order, with the empty
	// e-mail as an empty field, and ends with false.
	assertTrue(log.contains("updet, REGISTER, Tester, Di, , 1, Retail, Clerk, F, N, 40, BA, false"), log);
	String page = get("/UserProfile", "updet").body;
	assertTrue(page.contains("name=industry value=\"Retail\"") && page.contains("name=age value=\"40\""), page);
    }

    @Test
    void onlyTheAdminMayCloseTheLogs() throws Exception {
	// The _safety_check_ request is refused with a redirect to /not_admin.htm, both without a
	// cookie and for ServerTest's USER. The event log keeps growing afterwards, which shows it was
	// not closed.
	assertEquals("/not_admin.htm", get("/login/RegisterUser?_safety_check_=1", null).location);
	assertEquals("/not_admin.htm", get("/login/RegisterUser?_safety_check_=1", USER).location);
	File log = new File(DATA, "log/event_log.txt");
	long logged = log.length();
	get("/UserProfile", USER);
	assertTrue(log.length() > logged);
    }

    @Test
    void aChangedPasswordLogsIn() throws Exception {
	register("uppw", "old");
	Resp r = get(profile("uppw") + "&oldpasswd=old&passwd=new&confirm=new&ok=OK", "uppw");
	// Supplying ok adds closeme=1 to the redirect.
	assertEquals("/UserProfile?err=1&update=1&closeme=1", r.location);
	// The old password no longer logs in: the response is a 200 page instead of a redirect.
	assertEquals(200, get("/login/Login?login=uppw&passwd=old", null).code);	// the password page again
	r = get("/login/Login?login=uppw&passwd=new", null);
	assertEquals("/login/CookieTest", r.location);
	assertTrue(r.cookie.startsWith("IxnotiaExpressId=uppw;"), r.cookie);
    }

    @Test
    void aMismatchedConfirmationIsRefused() throws Exception {
	register("upmis", "pw");
	Resp r = get(profile("upmis") + "&oldpasswd=pw&passwd=a&confirm=b", "upmis");
	// A mismatch redirects with err=-4 and leaves the old password in force, as the later login
	// with it shows.
	assertTrue(r.location.endsWith("&err=-4"), r.location);
	assertTrue(get(r.location, "upmis").body.contains("Password and confirm password does not match."));
	assertEquals("/login/CookieTest", get("/login/Login?login=upmis&passwd=pw", null).location);
    }

    @Test
    void anEmailReachesTheGateway() throws Exception {
	register("upmail", "");
	Resp r = get("/HandleEmail?from=upmail%40example.com&to=bob%40example.com&subject=Hello+Bob"
		     + "&email_msg=Line+one%0ALine+two&confirm=1", "upmail");
	assertTrue(r.body.contains("E-mail sent"), r.body);
	File[] mails = mailDir.listFiles();
	// Exactly one file appears. The gateway stores the fields as name: value lines, then a blank
	// line, then the body, and the %0A in email_msg arrives as a newline.
	assertEquals(1, mails.length);
	String mail = Files.readString(mails[0].toPath(), StandardCharsets.ISO_8859_1);
	assertTrue(mail.contains("login_name: upmail\n") && mail.contains("from: upmail@example.com\n")
		   && mail.contains("to: bob@example.com\n") && mail.contains("subject: Hello Bob\n")
		   && mail.endsWith("\n\nLine one\nLine two"), mail);
    }

    @Test
    void theEmailFormShowsTheValuesOfItsLinkAsText() throws Exception {
	String page = get("/SendEmailPage?form_title=Mail+to+%22Bob%22&err_msg=Use+a%3Cb&subject=%22Hi%22+%26+bye"
			  + "&email_msg=1+%3C+2", USER).body;
	// Every value taken from the link is HTML-escaped: in the heading, in the paragraph, inside
	// the subject attribute, and in the textarea.
	assertTrue(page.contains("<h2>\nMail to &quot;Bob&quot;\n</h2>") && page.contains("<p>\nUse a&lt;b\n</p>"), page);
	assertTrue(page.contains("name=subject value=\"&quot;Hi&quot; &amp; bye\"") && page.contains(">1 &lt; 2</textarea>"), page);
    }

    @Test
    void aBadToAddressComesBackToTheForm() throws Exception {
	register("upbad", "");
	File log = new File(DATA, "log/error_log.txt");
	long logged = log.length();
	// A comma-separated to list with one bad address redirects to the form. The form shows an
	// error naming that address and keeps the whole list.
	Resp r = get("/HandleEmail?from=upbad%40example.com&to=bob%40example.com%2Cnobody&subject=x&email_msg=y", "upbad");
	assertTrue(r.location.startsWith("/SendEmailPage?"), r.location);
	String page = get(r.location, "upbad").body;
	assertTrue(page.contains("To: nobody is not a valid Email address."), page);
	assertTrue(page.contains("name=\"to\" value=\"bob@example.com,nobody\""), page);
	// Only the bytes appended to the error log since the length recorded before the request are
	// read. The int cast assumes that growth fits in an int.
	RandomAccessFile raf = new RandomAccessFile(log, "r");
	byte[] added = new byte[(int)(raf.length() - logged)];
	raf.seek(logged);
	raf.readFully(added);
	raf.close();
	assertFalse(new String(added, StandardCharsets.ISO_8859_1).contains("handleEmail"));	// no error after the redirect
    }
}
