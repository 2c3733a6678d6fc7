/*
 * Drives the login handlers over HTTP through ServerTest's get and register helpers, acting either
 * as a visitor without a cookie (null user) or as a registered login. The first test walks the
 * whole entry path in order: the welcome page, agreeing to or refusing the licence, the
 * registration form, the cookie set on registration, the cookie-test redirect, and the root's
 * redirect to the search page. The other tests cover a failed registration returning to its form,
 * login by password, and the escaping of the redirect target that the password page keeps.
 */
package ixnotia.sa.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import ixnotia.sa.ServerTest;
import ixnotia.sa.util.WebUtil;

/** A fresh visitor's way in: the licence, registration, and login by name and password. */
class LoginTest extends ServerTest {

    @Test
    void aNewUserAgreesRegistersAndReachesTheSearchPageOfWeb() throws Exception {
	assertTrue(get("/login/Welcome", null).body.contains("value=\"_newUser\""));
	assertTrue(get("/login/Login?login=_newUser", null).body.contains("name=agree"));
	// Refusing the licence sends the visitor back to the welcome page instead of to the
	// registration form.
	assertEquals("/login/Welcome", get("/login/Login?login=_newUser&disagree=1", null).location);
	assertTrue(get("/login/Login?login=_newUser&agree=1", null).body.contains("action=\"/login/RegisterUser\""));
	Resp r = register("l4new", "");
	// Registration sets the identifying cookie for the new login and redirects to
	// /login/CookieTest, which in turn redirects to the root.
	assertTrue(r.cookie.startsWith("IxnotiaExpressId=l4new;"), r.cookie);
	assertEquals("/login/CookieTest", r.location);
	assertEquals("/", get("/login/CookieTest", "l4new").location);
	assertEquals("/SearchPage?hidenav=0", get("/", "l4new").location);
	String page = get("/SearchPage", "l4new").body;
	assertTrue(page.contains("<h2>Web</h2>") && page.contains("action=\"/Titles\""), page);
    }

    @Test
    void aValidationErrorComesBackToTheFormWithItsMessage() throws Exception {
	Resp r = get("/login/RegisterUser?login=l4bad&passwd=one&confirm=two&first=Al", null);
	// The mismatched confirmation fails validation, so the handler redirects to /login/NewUser
	// with a negative err code. Following that redirect shows the message and keeps the first name
	// that was typed.
	assertTrue(r.location.startsWith("/login/NewUser?") && r.location.contains("err=-"), r.location);
	String form = get(r.location, null).body;
	assertTrue(form.contains("Password and confirm password does not match."), form);
	assertTrue(form.contains("name=first value=\"Al\""), form);
    }

    @Test
    void aWrongPasswordAsksAgainAndTheRightOneLogsIn() throws Exception {
	register("l4pw", "right");
	String users = new String(Files.readAllBytes(new File(DATA, "admin/users.txt").toPath()));
	// The users file records the login followed by a 0 field, and the WebUtil.encrypt form of the
	// password must not appear in it.
	assertTrue(users.contains(",l4pw,0,") && !users.contains(WebUtil.encrypt("right")), users);	// no password to decode
	assertTrue(get("/login/Login?login=l4pw", null).body.contains("action=\"/login/Password\""));
	Resp r = get("/login/Password?login=l4pw&Password=wrong", null);
	assertTrue(get(r.location, null).body.contains("Incorrect password, l4pw, please try again"));
	r = get("/login/Password?login=l4pw&Password=right", null);
	assertTrue(r.cookie.startsWith("IxnotiaExpressId=l4pw;"), r.cookie);
	assertTrue(r.location.startsWith("/login/CookieTest"), r.location);
    }

    @Test
    void thePasswordPageKeepsTheLoginAndTheQuotesOfTheRedirectTarget() throws Exception {
	register("l4rd", "pw");
	// rd is the URL-encoded target /Titles?qt="java". The password page must write its double
	// quotes as &quot; inside the hidden field's value, so the attribute is not cut short.
	String page = get("/login/Login?login=l4rd&rd=%2FTitles%3Fqt%3D%22java%22", null).body;
	assertTrue(page.contains("name=login value=\"l4rd\"") && page.contains("name=rd value=\"/Titles?qt=&quot;java&quot;\""), page);
    }
}
