/*
 * Serves the login, registration, profile-editing and support-email pages of the embedded web
 * server, choosing a branch in service from the exact request path. Each request stores the
 * request and response in instance fields, and getFields copies form values into string fields
 * that validateFields, updateUserProfile and sendUserProfilePage then read, so getFields must run
 * before those fields are used. Successful logins and registrations set a login cookie and
 * redirect to /login/CookieTest, which checks that the browser sent the cookie back before
 * forwarding to the rd target or the root. Pages are built by filling $EXP_ placeholders in
 * template files through parallel key and value arrays. The email path posts the form, plus
 * optional configuration and log tails, to a configured URL and reads the outcome from the reply
 * text.
 */
package ixnotia.sa.handler;

import ixnotia.sa.dsearch.SearchEngine;
import ixnotia.sa.dsearch.UserInfo;
import ixnotia.sa.dsearch.UserProfile;
import ixnotia.sa.util.Log;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.HTTPException;
import ixnotia.sa.wserver.HTTPRequest;
import ixnotia.sa.wserver.HTTPResponse;
import ixnotia.sa.wserver.RequestHandler;
import ixnotia.sa.wserver.WebContext;
import ixnotia.sa.wserver.WebServer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Request, response, form values and the working profile live in instance fields set by service
 * and getFields, so every helper below reads the current request from those fields rather than
 * from parameters.
 */
public class
UserProfileHandler
implements RequestHandler, WebConstants
{
    /**
     * Indices into the key and value arrays built by sendUserProfilePage; LABEL_MESSAGE and
     * LABEL_USERNAME also index the two-slot arrays of the welcome page. Each index must match its
     * slot in the 17-entry keys array.
     */
    private static final int LABEL_MESSAGE = 0;
    private static final int LABEL_USERNAME = 1;
    private static final int LABEL_PASSWORD = 2;
    private static final int LABEL_CONFIRM = 3;
    private static final int LABEL_FIRSTNAME = 4;
    private static final int LABEL_LASTNAME = 5;
    private static final int LABEL_EMAIL = 6;
    private static final int LABEL_UPDATE = 7;
    private static final int LABEL_CLOSEME = 8;
    private static final int LABEL_ZIPCODE = 9;
    private static final int LABEL_INDUSTRY = 10;
    private static final int LABEL_OCCUPATION = 11;
    private static final int LABEL_GENDER = 12;
    private static final int LABEL_MARRIED = 13;
    private static final int LABEL_AGE = 14;
    private static final int LABEL_EDUCATION = 15;
    private static final int LABEL_NOTIFY = 16;
    /**
     * A second index set for the ten-slot arrays of sendEmailPage; its numbers overlap the profile
     * indices above, and sendEmailPage fills slot 0 through LABEL_MESSAGE.
     */
    private static final int LABEL_EMAIL_ERR_MSG = 0;
    private static final int LABEL_FORM_TITLE = 1;
    private static final int LABEL_FROM = 2;
    private static final int LABEL_TO = 3;
    private static final int LABEL_SUB = 4;
    private static final int LABEL_EMAIL_MSG = 5;
    private static final int LABEL_EMAIL_OPTIONS = 6;
    private static final int LABEL_SHOW_CONFIG = 7;
    private static final int LABEL_SHOW_CONFIRM = 8;
    private static final int LABEL_DIS_TO = 9;
    /**
     * Markers that handleEmail searches for in the email service's reply; an occurrence of either
     * one anywhere in the reply counts as a failed send.
     */
    private static final String FROM_ADDR_ERR = "-1";
    private static final String TO_ADDR_ERR = "-2";
    private static final String EMAIL_SUCCESS = "0";
    /**
     * Tail lengths in bytes for printFiletoStream: about this many trailing bytes of each log or
     * config file are attached to a support email.
     */
    private final long MAX_LOGFILE_SIZE = 7168;  // 7 KB
    private final long MAX_CONFIGFILE_SIZE = 2048; // 2 KB
    /**
     * Set at the start of service and read by every helper method.
     */
    HTTPRequest req;
    HTTPResponse res;
    /**
     * Raw form values filled by getFields; each is null when its parameter is missing from the
     * request.
     */
    String userName, password, old_password, confirm, firstName, lastName,
           smtpServer, emailAddr, gender, married,
           notify, zipcode, industry, occupation;
    String age, education;
    /**
     * Profile the current branch works on; logUserProfile and logUserBrowser read it, so it must
     * be assigned before they run.
     */
    UserProfile user_profile;
    /**
     * Redirect target from the rd parameter, or null when it is missing or empty; it is carried
     * through the password and cookie-test steps.
     */
    String rd;
    /**
     * Option value for the New User entry in the welcome list; handleLogin treats this login name
     * as a registration request, and sendUserProfilePage never shows it as a user name.
     */
    private static final String newUserId = "_newUser";

/**
 * Unmatched paths, including /login/Welcome, fall through to the welcome page. Branches outside
 * /login call req.getUserStatus().getUserProfile() directly, so they need a user status on the
 * request.
 */
public void service(HTTPRequest req, HTTPResponse res) throws IOException {

    // Every response from this handler is marked as already expired, so browsers do not cache
    // login state or forms.
    res.setExpires(ALWAYS_EXPIRE);
    this.req = req;
    this.res = res;

    String path = req.getPath();

    // Obtain the original query of the client.

    Hashtable htab = (Hashtable)(req.getParameters().clone());
    htab.remove("confirm");
    htab.remove("passwd");
    String params = WebUtil.toQueryParamString(htab);
    rd = req.getUnEscapedParameter("rd");
    // ignore empty rd string
    if (rd != null && rd.length() == 0) rd = null;

    // Now determine what kind of request it is.

    if(path.equals("/login/CookieTest")) {
	// Second half of the login handshake: the previous response set the cookie, so its absence
	// here means the browser did not return it. The header is split on '; ' and '=', so 'a=1;
	// IxnotiaExpressId=bob' maps IxnotiaExpressId to bob; only the presence of that entry matters,
	// not its value.
	String cookie_val = req.getHeader("Cookie");
	boolean state = false; // false -> cookies disabled
	if(cookie_val != null) {
	    Hashtable cookies = new Hashtable();
	    WebUtil.parseNameValuePairs(cookies, cookie_val, "; ", "=");
	    String user_id = (String)cookies.get("IxnotiaExpressId");
	    if(user_id != null) { // Cookie was successfully received.
		state = true;
	    }
	}
	if(false == state) {
	    // Without the cookie, the welcome page shows the ERROR_NO_COOKIE text produced by
	    // getErrorMessage.
	    res.sendRedirect("/login/Welcome?err="+UserInfo.ERROR_NO_COOKIE);
	    return;
	}
	if(null != rd) {
	    res.sendRedirect(rd);
	} else {
	    res.sendRedirect("/");
	}
        return;
    }
    else if (path.equals("/login/GetPage")) {
	// Refuses to fetch when the server's activity timestamp is older than the idle limit; for
	// example, with idle_time 600000 and the last activity 700000 ms ago, the request gets 406.
	if (System.currentTimeMillis() - WebServer.getActiveTimestamp() > WebContext.idle_time)
	    throw new HTTPException(406, "User is not active at this moment.");

	String url = req.getUnEscapedParameter("url");
	if(null == url) throw new HTTPException(400, "Invalid request");

	FilterInputStream fis = null;
	try {
	    // Only absolute http or https URLs pass this check; new URL throws on malformed input,
	    // which the catch below turns into a 500.
	    URL page = new URL(url);
	    String protocol = page.getProtocol();
	    if(!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol))
		throw new HTTPException(400, "Invalid request");
	    // only from the host and port of a configured source
	    boolean known = false;
	    String[] ids = SearchEngine.getAllSourceIDs();
	    for(int i=0; !known && i < ids.length; i++) {
		SearchEngine source = SearchEngine.getSource(ids[i]);
		try {
		    URL home = new URL(source.getHome());
		    known = home.getHost().equalsIgnoreCase(page.getHost()) &&
			(home.getPort() == -1 ? home.getDefaultPort() : home.getPort()) ==
			(page.getPort() == -1 ? page.getDefaultPort() : page.getPort());
		} catch(Exception e) {}
	    }
	    if(!known) throw new HTTPException(403, "Invalid request");
	    // The remote body is relayed to the client in 1 KB chunks without being buffered whole.
	    URLConnection conn = page.openConnection();
	    fis = new BufferedInputStream(conn.getInputStream());
	    OutputStream out = res.getOutputStream();

	    // Parameters after ';' are dropped, so 'text/html; charset=UTF-8' becomes 'text/html'; a
	    // missing type, or one that is empty after trimming, defaults to text/html.
	    String content_type = conn.getContentType();
            if (content_type != null) {
	        int p = content_type.indexOf(";");
	        if(-1!=p) content_type = content_type.substring(0, p);
            }
            if(null==content_type || 0==content_type.length())
	        content_type = "text/html";
	    res.setHeader("Content-Type", content_type);
	    // Headers must go out before any body bytes are written to the output stream.
	    res.flushHeaders();

	    byte[]  buf = new byte[1024];
	    int count;

	    while(-1 != (count=fis.read(buf))) {
	        out.write(buf, 0, count);
	    }
	    fis.close();
	} catch(Exception e) {
	    // Any failure after the connection opens closes the input stream and reports 500.
	    try { if(fis != null) fis.close(); } catch(IOException ioe) {}
	    throw new HTTPException(500, "Error getting the specified page");
	}

	return;
    }
    else if(path.equals("/login/NewUser")) {
	// check if accepting new users
	if(! WebContext.getAcceptNewUser() && UserInfo.getAllUsers().size() > 0) {
	    res.sendRedirect("/login/no_newuser.htm");
	    return;
	}

	sendUserProfilePage(null,
                WebContext.ROOT+File.separator+"login"+File.separator+"newuser_tmpl.htm");
    }
    else if(path.equals("/login/RegisterUser")) {
	// maintenance request (admin only): check caches and close the logs
	if(null != req.getParameter("_safety_check_")) {
	    if(null == req.getUserStatus() || !req.getUserStatus().getUserProfile().isAdmin()) {
		res.sendRedirect("/not_admin.htm");
		return;
	    }
	    WebContext.checkCaches();
	    Log.access_log.close();
	    Log.trace_log.close();
	    Log.error_log.close();
	    Log.channel_log.close();
	    Log.event_log.close();
	    res.flushHeaders();
	    res.getPrintStream().println("done");
	    return;
	}
	// check if accepting new users
	if(! WebContext.getAcceptNewUser() && UserInfo.getAllUsers().size() > 0) {
	    res.sendRedirect("/login/no_newuser.htm");
	    return;
	}

	// validateFields also loads the form fields that the rest of this branch uses.
	int err_code = validateFields();
	if(err_code != UserInfo.SUCCESS) {
	    // On error the form is shown again with the user's values echoed through params, plus the
	    // code that getErrorMessage turns into text.
	    res.sendRedirect("/login/NewUser?"+params+"&err="+err_code);
	}
	else {
	    // The name-clash check runs only after validation, so an invalid name reports
	    // ERROR_USERNAME_INVALID rather than a clash.
	    if(UserInfo.userExist(userName)) {
		res.sendRedirect("/login/NewUser?"+params+"&err="+
			    UserInfo.ERROR_USERNAME_ALREADY_EXIST);
		return;
	    }

	    String browser = req.getHeader("User-Agent");
	    if (browser == null) browser = "";

	    // create/edit cookie
	    String expires = WebUtil.toHTTPDateString(System.currentTimeMillis() + 120L*ONE_DAY);
	    Log.trace_log.println(Log.LOG_LEVEL_ALL, "Generated new user profile: "+userName+" Expires: "+expires);
	    res.setHeader("Set-Cookie", "IxnotiaExpressId="+userName+"; path=/; expires="+expires);
	    // The profile from this status is filled from the form and given the password and browser;
	    // update further down persists it, so it must run after all the setters.
	    user_profile = WebContext.getUserStatus(userName, true, true).getUserProfile();
	    updateUserProfile(user_profile);
            // Set after updateUserProfile, which does not touch the password.
            user_profile.setPassword(password);
	    user_profile.setBrowser(browser);

	    // When the form carries _accept_new_user, the value 1 turns new-user registration on and
	    // any other value turns it off.
	    String accept_val = 
                req.getUnEscapedParameter("_accept_new_user");
            if (accept_val != null)
	        WebContext.setAcceptNewUser(accept_val.equals("1"));

	    user_profile.update();
	    // The handshake continues at /login/CookieTest; the event-log lines are written after the
	    // redirect is queued.
	    res.sendRedirect("/login/CookieTest");

	    logUserProfile("REGISTER");
	    logUserBrowser();
	}
    }
    else if (path.equals("/UserProfile")) {
	user_profile = req.getUserStatus().getUserProfile();
	sendUserProfilePage(user_profile,
		WebContext.ROOT+File.separator+"template"+File.separator+"usr_profile_tmpl.htm");
	Log.event_log.println(user_profile.getUserId()+", "+"PREFS"+", "+"Profile");
    }
    else if (path.equals("/DoUserProfile")) {
	// Edits the current user's profile; validation also requires passwd to equal confirm whenever
	// passwd is present.
	user_profile = req.getUserStatus().getUserProfile();
	int err_code = validateFields();
	if(err_code != UserInfo.SUCCESS) {
	    res.sendRedirect("/UserProfile?"+params+"&err="+err_code);
	}
	else {
	    // A password change is attempted when either password box is non-empty, and the old
	    // password must verify through UserInfo.isValid or nothing is saved. Both oldpasswd and
	    // passwd must be present in the form, because their lengths are read directly.
	    if((old_password.length() > 0) || (password.length() > 0)) {
		if(UserInfo.isValid(user_profile.getUserId(), old_password) == UserInfo.SUCCESS) {
		    user_profile.setPassword(password);
		}
		else {
		    res.sendRedirect("/UserProfile?"+params+"&err="+
			    UserInfo.ERROR_OLD_PASSWORD_INCORRECT);
		    return;
		}
	    }
	    updateUserProfile(user_profile);
	    // The ok button adds closeme=1 so the reloaded page can close itself; both variants carry
	    // update=1 and the UPDATED message.
	    if(req.getParameter("ok") != null) {
		res.sendRedirect("/UserProfile?err="+UserInfo.UPDATED+"&update=1&closeme=1");
	    }
	    else {
		res.sendRedirect("/UserProfile?err="+UserInfo.UPDATED+"&update=1");
	    }
	    // As in registration, the profile is persisted after the redirect is queued.
	    user_profile.update();
	    logUserProfile("PROFILE");
	}
    }
    else if(path.equals("/login/Login")) {
	handleLogin();
    }
    else if(path.equals("/login/Password")) {
	handlePassword();
    }
    else if (path.equals("/SendEmailPage")) {
	user_profile = req.getUserStatus().getUserProfile();
	sendEmailPage(user_profile);
	Log.event_log.println(user_profile.getUserId()+", "+"PREFS"+", "+"Email");
    }
    else if (path.equals("/HandleEmail")) {
	user_profile = req.getUserStatus().getUserProfile();
	handleEmail(user_profile);
    }
    else {
	// Welcome page: a two-slot template fill that holds the message and an HTML option list of
	// users.
	String keys[] = new String[2];
	keys[LABEL_MESSAGE] = "$EXP_MESSAGE";
	keys[LABEL_USERNAME] = "$EXP_USERS";
	String user_string[] = new String[keys.length];
	// err must be absent or numeric, because getErrorMessage parses it as an integer.
	user_string[LABEL_MESSAGE] = getErrorMessage(req.getUnEscapedParameter("err"));
	Vector users = UserInfo.getAllUsers();

	// create login options
	StringBuffer user_list = new StringBuffer();

	// check if accepting new users
	if(true == WebContext.getAcceptNewUser() || 0 == users.size()) {
	    user_list.append("<OPTION value=\""+newUserId+"\"> New User");
	}

	// Each option label combines last name, first name and login. With login bob, First Bob and
	// Last Smith the label is 'Smith, Bob (bob)'; with a first name equal to the login it is
	// 'Smith, bob'; with no names at all it falls back to the login. Both the value and the label
	// are HTML-escaped.
	for(int i=0; i < users.size(); i++) {
	    String username = (String)users.elementAt(i);
	    UserInfo user = UserInfo.getUserInfo(username);
	    String last_name = user.getLastName();
	    String first_name = user.getFirstName();

	    if((first_name.length() > 0) && !(first_name.equals(username))) {
		first_name = first_name +" ("+username+")";
	    }
	    if((last_name.length() > 0)) {
		first_name = last_name +", "+first_name;
	    }
	    user_list.append("<OPTION value=\""+WebUtil.htmlEscape(username)+"\"> "
                +WebUtil.htmlEscape(
		    first_name.length() > 0 ? first_name : username)+"&nbsp;&nbsp;");
	}
	user_string[LABEL_USERNAME] = user_list.toString();

        // clear any previous login cookie
        String past = WebUtil.toHTTPDateString(System.currentTimeMillis() - 2000000);
        res.setHeader("Set-Cookie", "IxnotiaExpressId=; path=/; expires="+past);

	res.sendResponseFromTemplateFile(WebContext.ROOT+File.separator+"login"+File.separator+"welcome_tmpl.htm",
		keys, user_string, null);
    }
}

/**
 * Copies about the last offset bytes of a text file into the stream, with each line passed through
 * WebUtil.escape. For a 10000-byte file and an offset of 7168 it skips 2832 bytes, discards the
 * partial line there and sends the rest; a file no longer than offset is sent whole. readLine
 * strips line endings and none are written back. Open and read errors are logged rather than
 * thrown, so the surrounding email still goes out.
 */
private void
printFiletoStream(String filename, PrintStream os, long offset)
throws IOException
{
    RandomAccessFile raf = null;
    try {
        raf = new RandomAccessFile(filename, "r");
	long len = raf.length();
	long skip_bytes = 0;
	if(len > offset) {
	    skip_bytes = len - offset;
	}
	String line = null;
	if(skip_bytes > 0) {
	    raf.skipBytes((int)skip_bytes);
	    // discard the rest of the line
	    raf.readLine();
	}
        while((line = raf.readLine()) != null) {
            os.print(WebUtil.escape(line));
        }
        os.flush();
    } catch(FileNotFoundException fne) {
        Log.error_log.println("Could not open the file "+
            filename+" while sending express config info to support.");
    } catch(IOException ie) {
        Log.error_log.println("Error in reading from the file "+
            filename+", while sending express config info to support.");
    } finally {
        try {
            if(raf != null) {
                raf.close();
            }
        } catch(Exception e) {}
    }
}
/**
 * Posts the email form as name=value pairs to WebContext.emailURL, reads the whole reply into one
 * string and chooses the outcome from it. A reply containing -1 blames the sender address; one
 * containing -2 names the recipient after '=>'; any other non-empty reply shows the success page.
 * An empty reply takes neither branch. Any exception redirects back to the form with a connection
 * error.
 */
private void handleEmail(UserProfile user_profile) throws HTTPException {

    DataInputStream diStream = null;
    String page = null;
    PrintStream os = null;

    try{
       URL url = new URL(WebContext.emailURL);
       URLConnection conn = url.openConnection();
       // Output must be enabled before getOutputStream is called; for an HTTP URL, URLConnection
       // then sends the body as a POST.
       conn.setDoOutput(true);
       os = new PrintStream(conn.getOutputStream());
	
       os.print("product_id="+WebContext.EXPRESS_ID);
       os.print("&login_name="+user_profile.getUserId());
       os.print("&version="+WebContext.EXPRESS_VERSION);
       // from and to are read with getParameter, not the unescaped variant, so the posted body
       // carries them as the request held them.
       os.print("&from="+req.getParameter("from"));
       os.print("&to="+req.getParameter("to"));
       if(req.getParameter("subject") != null) 
           os.print("&subject="+req.getParameter("subject"));
       // confirm=1 is forwarded only when the form checkbox was ticked.
       if(req.getParameter("confirm") != null && 
           req.getUnEscapedParameter("confirm").equals("1") ) 
           os.print("&confirm=1");
       if(req.getParameter("email_msg") != null) {
           os.print("&email_msg="+req.getParameter("email_msg"));
           // The support block is attached only when there is a message and send_config is 1. It
           // follows email_msg directly, so it travels as part of that value, one escaped line at
           // a time.
           if(req.getUnEscapedParameter("send_config") != null &&
              req.getUnEscapedParameter("send_config").equals("1")) {
               os.println("");
               os.println(WebUtil.escape(
	"-------------- User Information for Support ------------------"));
		
	       os.println(WebUtil.escape("ExpressVersion: "+WebContext.EXPRESS_VERSION));
               os.println(WebUtil.escape("Browser: "+user_profile.getBrowser()));
               os.println(WebUtil.escape(
		"Distributor: "+WebContext.distributor_id));
	       os.println(WebUtil.escape("OS: "+WebContext.OS));
	       os.println(WebUtil.escape("JVM: "+WebContext.JVM));
               os.println(WebUtil.escape(
		"Location: http://"+WebContext.server_ip +":"+ WebContext.getPort()));

               os.println(WebUtil.escape("------------ Data configuration ------------"));
	       // Config files are capped at 2 KB and logs at 7 KB each, taken from the end of each
	       // file.
	       printFiletoStream(
		WebContext.DIR_DATA +File.separator+"admin"+File.separator+"config.txt",
		os,MAX_CONFIGFILE_SIZE);

	       os.println(WebUtil.escape("------------ Program configuration ------------"));
	       printFiletoStream(
		"config"+File.separator+"express.txt", os,MAX_CONFIGFILE_SIZE);
	       
		// login name and user settings
		if(user_profile != null) {
		    os.println(WebUtil.escape("------------ User setting ------------"));
		    os.println(WebUtil.escape("Login: "+user_profile.getUserId()+
				" ["+user_profile.getFirstName()+
				" "+user_profile.getLastName()+"]"+
				" ["+user_profile.getZipCode()+"]"+
				" ["+user_profile.getEmailAddress()+"]"
			    ));
		    // A compact settings line. TO is getTimeout divided by 1000, so 30000 gives TO[30]. SP
		    // appears for MODE_SPEED and RV otherwise. SS and HS carry the two document counts,
		    // with S on the one matching getShowSummary. SC is S or H for getShowScore, PRE is E
		    // or D for getPrefetchGraphics, and HL lists B, R, K and C for the bold, raise-font,
		    // blink and change-color flags, followed by the hex colour.
		    os.println(WebUtil.escape("Setting: TO["+(user_profile.getTimeout()/1000)+"]"+
				" "+(user_profile.getMode()==UserProfile.MODE_SPEED ? "SP" : "RV")+
				" SS("+(user_profile.getShowSummary() ? "S ":" ")+
					user_profile.getNoDocsShowSummary()+")"+
				" HS("+ (user_profile.getShowSummary()? "":"S ")+
					user_profile.getNoDocsHideSummary()+")"+
				" SC["+(user_profile.getShowScore() ? "S":"H")+"]"+
				" PRE["+(user_profile.getPrefetchGraphics() ? "E":"D")+"]"+
				" LA["+user_profile.getLookAhead()+"]"+
				" HL["+ (user_profile.getBold() ? "B":"")+
					(user_profile.getRaiseFont() ? "R":"")+
					(user_profile.getBlink() ? "K":"")+
					(user_profile.getChangeColor() ? "C":"")+
					" " + WebUtil.toHexColorString(user_profile.getColor())+"]"
			    ));
		}
		    
              os.println(WebUtil.escape("------------------ Trace Log ----------------"));
              printFiletoStream(
		Log.trace_log.getFileName(),os, MAX_LOGFILE_SIZE);

              os.println(WebUtil.escape("------------------ Error Log ----------------"));
              printFiletoStream(
		Log.error_log.getFileName(), os, MAX_LOGFILE_SIZE);

              os.println(WebUtil.escape("------------------ Access Log ---------------"));
              printFiletoStream(
		Log.access_log.getFileName(),os, MAX_LOGFILE_SIZE);
              os.println(WebUtil.escape("------------------ Update Log ---------------"));
	       printFiletoStream(
	       	WebContext.DIR_DATA +File.separator+ 
			WebContext.DIR_USER_LOG +File.separator+"update_log.txt",
		os,MAX_LOGFILE_SIZE);
           } // if send_config != null
       } // if email_msg != null

	// Closing the output completes the request body; the reply can be read only after that.
	os.close();
	
	diStream = new DataInputStream(conn.getInputStream());
	
	String line = "";
	String inputLine = "";
	  
	// Lines are joined without separators, so the markers are searched across the whole reply.
	while( (line = diStream.readLine()) != null) {
	    inputLine = inputLine + line;
	}

	diStream.close();

	if( inputLine.length() > 0) { 
	    String message = "";
	    // +ve value indicates success. -ve value indicates error.
	    if( inputLine.indexOf( FROM_ADDR_ERR ) != -1 || 
		    inputLine.indexOf( TO_ADDR_ERR) != -1 ) {
		// error sending email.
		if( inputLine.indexOf( FROM_ADDR_ERR ) != -1 ) {
		    message = "From: "+
			    req.getUnEscapedParameter("from")+" is not a valid Email address. Please enter a valid Email address.";
		}
		else {
		    // set the error message
		    int index = inputLine.indexOf("=>"); // got the starting position of the address
		    String badAddress = null;
		    if( index != -1 ) {
			badAddress = inputLine.substring(index+2);
		    }
		    message = "To: "+badAddress+" is not a valid Email address. Please enter a valid Email address.";
		}
		// The original query string is echoed so sendEmailPage can refill the form, with err_msg
		// added for its message slot.
		res.sendRedirect("/SendEmailPage?"+req.getParamString()+"&err_msg="+WebUtil.escape(message));
	    }
	    else {
		// After a successful send, the sender address is copied into the profile when it differs
		// from the stored one; getEmailAddress must not return null here.
		String prevEmail = user_profile.getEmailAddress();
		String email = req.getUnEscapedParameter("from");
		if( !prevEmail.equals( email ) ) {
		    user_profile.setEmailAddress(email);
		}
		page = WebContext.ROOT+File.separator+"template"+File.separator+"succ_email_tmpl.htm";
		res.sendResponseFromTemplateFile(page, null, null, user_profile);
	    }
	}
     }
     catch (Exception ex ) {
	// Streams are closed quietly so the redirect still goes out, and the exception goes to the
	// error log.
	try { if(os != null) os.close(); if(diStream != null) diStream.close(); } catch(IOException ioe) {}
        res.sendRedirect("/SendEmailPage?"+req.getParamString()
          +"&err_msg="+WebUtil.escape("Failed to establish connection with the Email server. Please try again!"));
	Log.error_log.print(Log.LOG_LEVEL_ALL, ex);
     }
}

    /**
     * Builds the email form from request parameters, with the profile's address as the fallback
     * sender. dis_to=1 shows the recipient as fixed text backed by a hidden field and focuses
     * Subject; otherwise To is an editable box with a comma hint and gets the focus. show_config=1
     * adds the send_config checkbox and show_confirm=0 hides the confirmation checkbox. Each
     * checkbox is pre-ticked when its parameter is 1, so choices survive the redirect back from
     * handleEmail.
     */
    private void
    sendEmailPage(UserProfile user_profile)
    throws HTTPException {

        String keys[] = new String[10];
	keys[LABEL_MESSAGE] = "$EXP_MESSAGE";
	keys[LABEL_FORM_TITLE] = "$EXP_FORM_TITLE";
        keys[LABEL_FROM] = "$EXP_FROM";
        keys[LABEL_TO] = "$EXP_TO";
        keys[LABEL_SUB] = "$EXP_SUB";
	keys[LABEL_EMAIL_MSG] = "$EXP_EMAIL_MSG";
        keys[LABEL_EMAIL_OPTIONS] = "$EXP_EMAIL_OPTIONS";
        keys[LABEL_SHOW_CONFIG] = "$EXP_SHOW_CONFIG";
        keys[LABEL_SHOW_CONFIRM] = "$EXP_SHOW_CONFIRM";
        keys[LABEL_DIS_TO] = "$EXP_DIS_TO";

	String user_string[] = new String[keys.length];
        String to = null;
        boolean isToDisplay = false;
        boolean isShowConfig = false;
        boolean isShowConfirm = true;

	// check if error message exists
	if( req.getUnEscapedParameter("err_msg") != null ) {
            user_string[LABEL_MESSAGE] = WebUtil.htmlEscape(req.getUnEscapedParameter("err_msg"));
        }
	else {
	    user_string[LABEL_MESSAGE] = "<img src=\"/images/dot_clear.gif\" width=1 height=2 border=0>";
	}

        // An empty from counts as missing, so the stored address is offered instead.
        if( req.getUnEscapedParameter("from") != null &&  req.getUnEscapedParameter("from").length() > 0)
	    user_string[LABEL_FROM] = WebUtil.htmlEscape(req.getUnEscapedParameter("from"));
        else user_string[LABEL_FROM] = WebUtil.htmlEscape(user_profile.getEmailAddress());
        
        if( req.getUnEscapedParameter("to") != null ) 
            to = req.getUnEscapedParameter("to");
        else to = "";
	
        if( req.getUnEscapedParameter("dis_to") != null ) 
            isToDisplay = 
                req.getUnEscapedParameter("dis_to").equals("1");
       
        if( isToDisplay ) {
            String s ="<td align=left><input type=\"hidden\" name=\"to\" "+
                "value=\""+WebUtil.htmlEscape(to)+"\">"+
                "<font face=\"MS Sans Serif, Arial, Helvetica\" size=\"2\""+
                "><b>"+WebUtil.htmlEscape(to)+"</b></font></td></tr>";
            user_string[LABEL_TO] = s ;
            // The DIS_TO slot records the display mode as 1 or 0 inside the page, so it is sent
            // back with the form.
            user_string[LABEL_DIS_TO] = "1";
        }
        else {
          String s = "<td align=left><input type=\"text\" name=\"to\" "+
                "value=\""+WebUtil.htmlEscape(to)+"\" size=50></td></tr>";
          s += "<tr><td>&nbsp;</td><td><font face=\"MS Sans Serif, "+
                "Arial, Helvetica\" size=\"2\">To enter more than one "+
                "email address, type a comma between each address.</font></td></tr>";
          user_string[LABEL_TO] = s;
          user_string[LABEL_DIS_TO] = "0";
        }
        
        if (req.getUnEscapedParameter("subject") != null )
             user_string[LABEL_SUB] = WebUtil.htmlEscape(req.getUnEscapedParameter("subject"));
        else user_string[LABEL_SUB] = "";

        if (req.getUnEscapedParameter("email_msg") != null )
            user_string[LABEL_EMAIL_MSG] = WebUtil.htmlEscape(req.getUnEscapedParameter("email_msg"));
        else user_string[LABEL_EMAIL_MSG] = "";

        if( req.getUnEscapedParameter("show_config") != null && 
                req.getUnEscapedParameter("show_config").equals("1")  ) {
            isShowConfig = true;
            user_string[LABEL_SHOW_CONFIG] = "1";
        }
	else user_string[LABEL_SHOW_CONFIG] = "0";

        if( req.getUnEscapedParameter("show_confirm") != null && 
                req.getUnEscapedParameter("show_confirm").equals("0") ) {
            isShowConfirm = false;
            user_string[LABEL_SHOW_CONFIRM] = "0";
        }
        else user_string[LABEL_SHOW_CONFIRM] = "1";

        // Starts empty so the checkbox rows and the focus script below can be appended in order.
        user_string[LABEL_EMAIL_OPTIONS] = "";
        if(isShowConfig) {
            if( req.getUnEscapedParameter("send_config") != null &&
                req.getUnEscapedParameter("send_config").equals("1") ) {
                user_string[LABEL_EMAIL_OPTIONS] = 
	        	"<tr><td></td><td align=left><input type=checkbox name=\"send_config\" value=\"1\" CHECKED>"+
                	"<font face=\"MS Sans Serif, Arial, Helvetica\" size=\"2\">Send Express configuration information.</font></td></tr>";
            }
            else {
                user_string[LABEL_EMAIL_OPTIONS] =
                        "<tr><td></td><td align=left><input type=checkbox name=\"send_config\" value=\"1\">"+
                        "<font face=\"MS Sans Serif, Arial, Helvetica\" size=\"2\">Send Express configuration information.</font></td></tr>";
            }
        }

        if( isShowConfirm ) {
            if( req.getUnEscapedParameter("confirm") != null  &&
                req.getUnEscapedParameter("confirm").equals("1")) {
                user_string[LABEL_EMAIL_OPTIONS] = user_string[LABEL_EMAIL_OPTIONS] +
                        "<tr><td>&nbsp;</td><td align=left><input type=checkbox name=\"confirm\" value=\"1\" CHECKED>"+
                        "<font face=\"MS Sans Serif, Arial, Helvetica\" size=\"2\">Send me an email confirmation.</font></td></tr>";
            }
            else {
                user_string[LABEL_EMAIL_OPTIONS] = user_string[LABEL_EMAIL_OPTIONS] +
                    "<tr><td>&nbsp;</td><td align=left><input type=checkbox name=\"confirm\" value=\"1\" >"+
                    "<font face=\"MS Sans Serif, Arial, Helvetica\" size=\"2\">Send me an email confirmation.</font></td></tr>";
            }
        }
	
        if( isToDisplay ) { // check whether to focus on "To" or "Subject" field
            // focus on [Subject] field
            user_string[LABEL_EMAIL_OPTIONS] = user_string[LABEL_EMAIL_OPTIONS]+
            "<SCRIPT LANGUAGE=\"JavaScript\">\n<!-- \n"+
            "document.forms[0].subject.focus();\n"+
            " //-->\n</SCRIPT>";
        }
        else {
            // focus on [To] field
            user_string[LABEL_EMAIL_OPTIONS] = user_string[LABEL_EMAIL_OPTIONS]+
            "<SCRIPT LANGUAGE=\"JavaScript\">\n<!-- \n"+
            "document.forms[0].to.focus();\n"+
            " //-->\n</SCRIPT>";
        }

        // form_title lets the caller relabel the form; the default is 'Send Email'.
        if( req.getUnEscapedParameter("form_title") != null ) 
            user_string[LABEL_FORM_TITLE] = WebUtil.htmlEscape(req.getUnEscapedParameter("form_title"));
        else user_string[LABEL_FORM_TITLE] = "Send Email";
        String page = WebContext.ROOT+File.separator+"template"+File.separator+"send_email_tmpl.htm";
        res.sendResponseFromTemplateFile(page, keys, user_string, user_profile);
    }

    /**
     * Fills the 17 profile placeholders of either the new-user template or the profile template.
     * Values come first from the stored profile, or are empty with notify checked when there is no
     * profile. Any form parameters then override them, which is how entries come back after a
     * failed validation redirect. The update and closeme slots become 1 or 0 depending only on
     * whether those parameters are present.
     */
    private void
    sendUserProfilePage(UserProfile user_profile, String page)
    throws HTTPException {

        String keys[] = new String[17];
	keys[LABEL_MESSAGE] = "$EXP_MESSAGE";
	keys[LABEL_USERNAME] = "$EXP_USERNAME";
	keys[LABEL_PASSWORD] = "$EXP_PASSWORD";
	keys[LABEL_CONFIRM] = "$EXP_CONFIRM";
	keys[LABEL_FIRSTNAME] = "$EXP_FIRSTNAME";
	keys[LABEL_LASTNAME] = "$EXP_LASTNAME";
	keys[LABEL_EMAIL] = "$EXP_EMAIL";
	keys[LABEL_UPDATE] = "$EXP_UPDATE_OPENER";
	keys[LABEL_CLOSEME] = "$EXP_CLOSEME";
	keys[LABEL_ZIPCODE] = "$EXP_ZIPCODE";
	keys[LABEL_INDUSTRY] = "$EXP_INDUSTRY";
	keys[LABEL_OCCUPATION] = "$EXP_OCCUPATION";
	keys[LABEL_GENDER] = "$EXP_GENDER";
	keys[LABEL_MARRIED] = "$EXP_MARRIED";
	keys[LABEL_AGE] = "$EXP_AGE";
	keys[LABEL_EDUCATION] = "$EXP_EDUCATION";
	keys[LABEL_NOTIFY] = "$EXP_NOTIFY";

	String user_string[] = new String[keys.length];

	if(req.getParameter("update") != null) {
	    user_string[LABEL_UPDATE] = "1";
	}
	else {
	    user_string[LABEL_UPDATE] = "0";
	}
	if(req.getParameter("closeme") != null) {
	    user_string[LABEL_CLOSEME] = "1";
	}
	else {
	    user_string[LABEL_CLOSEME] = "0";
	}

        user_string[LABEL_MESSAGE] =
		getErrorMessage(req.getUnEscapedParameter("err"));

	if(user_profile != null) {
          user_string[LABEL_USERNAME] = WebUtil.htmlEscape(user_profile.getUserId());
          // The password and confirm slots both receive the stored password, escaped.
          user_string[LABEL_CONFIRM] = user_string[LABEL_PASSWORD] = WebUtil.htmlEscape(user_profile.getPassword());
          user_string[LABEL_FIRSTNAME] = WebUtil.htmlEscape(user_profile.getFirstName());
          user_string[LABEL_LASTNAME] = WebUtil.htmlEscape(user_profile.getLastName());
          user_string[LABEL_EMAIL] = WebUtil.htmlEscape(user_profile.getEmailAddress());
          user_string[LABEL_ZIPCODE] = WebUtil.htmlEscape(user_profile.getZipCode());
          user_string[LABEL_INDUSTRY] = WebUtil.htmlEscape(user_profile.getIndustry());
          user_string[LABEL_OCCUPATION] = WebUtil.htmlEscape(user_profile.getOccupation());
          user_string[LABEL_AGE] = WebUtil.htmlEscape(user_profile.getAge());
          user_string[LABEL_GENDER] = WebUtil.htmlEscape(user_profile.getGender());
          user_string[LABEL_EDUCATION] = WebUtil.htmlEscape(user_profile.getEducation());
          user_string[LABEL_MARRIED] = WebUtil.htmlEscape(user_profile.getMarried());
	  // The notify slot holds text that is placed into the checkbox markup.
	  if(user_profile.getNotify()) {
	    user_string[LABEL_NOTIFY] = WebUtil.htmlEscape("checked");
	  }
	  else {
	    user_string[LABEL_NOTIFY] = WebUtil.htmlEscape(" unchecked");
	  }
	}
	else {
          user_string[LABEL_USERNAME] = "";
          user_string[LABEL_PASSWORD] = "";
          user_string[LABEL_CONFIRM] = "";
          user_string[LABEL_FIRSTNAME] = "";
          user_string[LABEL_LASTNAME] = "";
          user_string[LABEL_EMAIL] = "";
          user_string[LABEL_ZIPCODE] = "";
          user_string[LABEL_OCCUPATION] = "";
          user_string[LABEL_INDUSTRY] = "";
          user_string[LABEL_AGE] = "";
          user_string[LABEL_GENDER] = "";
          user_string[LABEL_EDUCATION] = "";
          user_string[LABEL_MARRIED] = "";
          user_string[LABEL_NOTIFY] = "checked";
	}
	// Reloads form fields from this request; missing parameters stay null and leave the values set
	// above in place.
	getFields();
	// The _newUser marker from the welcome list is never shown as a login name.
	if(userName != null && !userName.equals(newUserId)) {
	    user_string[LABEL_USERNAME] = WebUtil.htmlEscape(userName);
        }
	if(firstName != null) {
	    user_string[LABEL_FIRSTNAME] = WebUtil.htmlEscape(firstName);
        }
	if(lastName != null) {
	    user_string[LABEL_LASTNAME] = WebUtil.htmlEscape(lastName);
        }
	if(zipcode != null) {
	    user_string[LABEL_ZIPCODE] = WebUtil.htmlEscape(zipcode);
        }
	// notify is reconsidered only when email came back with the form. An unchecked HTML checkbox
	// sends no value, so in that case a missing notify clears the slot.
	if(emailAddr != null) {
	    user_string[LABEL_EMAIL] = WebUtil.htmlEscape(emailAddr);

	  if(notify != null) {
	    if(notify.equals("1")) {
	        user_string[LABEL_NOTIFY] = "checked";
	    }
	    else {
	        user_string[LABEL_NOTIFY] = "unchecked";
	    }
	  }
	  else {
	    user_string[LABEL_NOTIFY] = "unchecked";
	  }
	}

	res.sendResponseFromTemplateFile(page, keys, user_string, user_profile);
    }

    /**
     * Copies every profile form parameter, unescaped, into its matching field, and overwrites
     * earlier values with null where a parameter is missing.
     */
    private void
    getFields() {
	this.userName = req.getUnEscapedParameter("login");
	this.password = req.getUnEscapedParameter("passwd");
	this.old_password = req.getUnEscapedParameter("oldpasswd");
	this.confirm = req.getUnEscapedParameter("confirm");
	this.firstName = req.getUnEscapedParameter("first");
	this.lastName = req.getUnEscapedParameter("last");
	this.emailAddr = req.getUnEscapedParameter("email");
	this.zipcode = req.getUnEscapedParameter("zipcode");
	this.industry = req.getUnEscapedParameter("industry");
	this.occupation = req.getUnEscapedParameter("occupation");
	this.gender = req.getUnEscapedParameter("gender");
	this.married = req.getUnEscapedParameter("married");
	this.age = req.getUnEscapedParameter("age");
	this.education = req.getUnEscapedParameter("education");
	this.notify = req.getUnEscapedParameter("notify");
    }

    /**
     * Loads the fields, then returns the first rule that fails: the login must be non-empty and
     * accepted by WebUtil.isValidUserName; passwd, when present, must equal confirm; and when
     * notify is 1 the email must contain '@'. For example, login bob with passwd a and confirm b
     * returns ERROR_NO_MATCH even if the email is also bad.
     */
    private int
    validateFields() {
	int err_code = UserInfo.SUCCESS;
	getFields();
	if ((userName == null) || (userName.length() == 0) ||
	    (!WebUtil.isValidUserName(userName))) {
	    err_code = UserInfo.ERROR_USERNAME_INVALID;
	}
	else {
	    if((password != null) && (!password.equals(confirm))) {
		err_code = UserInfo.ERROR_NO_MATCH;
	    }
	    // if the user wants to be notified, an email address must be valid.
	    // notify = "1" - checked
	    else if(notify != null && notify.equals("1") && 
		( emailAddr == null || emailAddr.indexOf("@") == -1)) {
		err_code = UserInfo.ERROR_INVALID_EMAIL;
	    }
	}
	return err_code;
    }

    /**
     * Writes the loaded form fields into the profile without saving it; callers call update
     * afterwards. notify becomes true only for the value 1, so a missing checkbox value clears it.
     */
    private void
    updateUserProfile(UserProfile user_profile) {
	    user_profile.setFirstName(firstName);
	    user_profile.setLastName(lastName);
	    user_profile.setEmailAddress(emailAddr);
	    user_profile.setZipCode(zipcode);
	    user_profile.setIndustry(industry);
	    user_profile.setOccupation(occupation);
	    user_profile.setGender(gender);
	    user_profile.setMarried(married);
	    user_profile.setAge(age);
	    user_profile.setEducation(education);
	    user_profile.setNotify(((notify == null) ? false : (notify.equals("1"))));
    }

    /**
     * Maps a numeric code from the err parameter to display text; null gives an empty message and
     * an unlisted number gives a generic one. A non-numeric value makes Integer.parseInt throw
     * NumberFormatException.
     */
    private String
    getErrorMessage(String err) {
	if(err == null) return "";
	int code = Integer.parseInt(err);
	if(code == UserInfo.ERROR_USERNAME_INVALID) {
	    return "Error: Your Login Name contains one or more of the "+
		   "following invalid characters:./:&`=[]\\;',~!#$%^()+{}|\"<>? or space. "+
		   "Please remove the invalid characters and register again.";
	}
	else if(code == UserInfo.ERROR_FIELDS_NOT_FILLED) {
	    return "Mandatory fields must be supplied.";
	}
	else if(code == UserInfo.ERROR_USERNAME_NON_EXIST) {
	    return "User does not exist ." ;
	}
	else if(code == UserInfo.ERROR_NO_MATCH) {
	    return "Password and confirm password does not match.";
	}
	else if(code == UserInfo.ERROR_PASSWORD) {
	    return "Incorrect password.";
	}
	else if(code == UserInfo.ERROR_USERNAME_ALREADY_EXIST) {
	    return "User already exist, use a different name.";
	}
	else if(code == UserInfo.UPDATED) {
	    return "User profile has been udpated.";
	}
	else if(code == UserInfo.ERROR_USERNAME_ALREADY_EXIST) {
	    return "This username is already used.";
	}
	else if(code == UserInfo.ERROR_OLD_PASSWORD_INCORRECT) {
	    return "Old password does not match.";
	}
	else if(code == UserInfo.ERROR_INVALID_EMAIL) {
	    return "Please provide valid email address.";
	}
	else if(code == UserInfo.ERROR_NO_COOKIE) {
	    return "You must <a href=\"javascript:displayDoc('quickHelp', "+
		"'http://www.product.example/faq/cookies.html',640, 400);\">accept a cookie</a>"+
		" in your Web browser in order for Express to work.";
	}
	return "Error processing.";
    }

    /****
     * Handles the password page for the specified user name. If the password is correct, goes to the
     * page the user requested else asks again for password.
     */
    void handlePassword() throws IOException {

	// Second login step, from the password page, where the entry arrives in the field named
	// Password rather than passwd. On success the cookie is set and rd is passed on to CookieTest
	// escaped. On failure the login page is requested again with again=1, so handleLogin shows the
	// retry text if the check fails there.
	res.setExpires(ALWAYS_EXPIRE);
	String user_id = req.getUnEscapedParameter("login");
	String pswd = req.getUnEscapedParameter("Password");

	int err_code = UserInfo.isValid(user_id, pswd);
	if(err_code == UserInfo.SUCCESS) {
	    // A null status is reported as ERROR_PROCESSING on the welcome page.
	    if (WebContext.getUserStatus(user_id, true, true) != null) {
	        // create/edit cookie
	        String expires = WebUtil.toHTTPDateString(System.currentTimeMillis() + 120L*ONE_DAY);
	        res.setHeader("Set-Cookie", "IxnotiaExpressId="+user_id+"; path=/; expires="+expires);
	        if(null != rd)
		    res.sendRedirect("/login/CookieTest?rd="+WebUtil.escape(rd));
	        else res.sendRedirect("/login/CookieTest?");
	    } else {
	        res.sendRedirect("/login/Welcome?err="+UserInfo.ERROR_PROCESSING);
	    }
	    return;
	}
	else {
	    if(rd == null)
	        res.sendRedirect("/login/Login?login="+user_id+"&again=1");
	    else res.sendRedirect("/login/Login?login="+user_id+"&again=1&rd="+WebUtil.escape(rd));
	}
    }

    /****
     * Handles the login page for the specified user name. If password protected, goes to the password page.
     * Otherwise, goes to to the page the user requested. If the user name is invalid, redirects to the
     * welcome page with an error code. If the user name is _newUser, goes to the registration page.
     */
    void handleLogin() throws IOException {

        // First login step. A missing passwd counts as empty, so a user logs in at once when
        // UserInfo.isValid accepts an empty password, and sees the password page when it returns
        // ERROR_PASSWORD; every other code goes to the welcome page.
        res.setExpires(ALWAYS_EXPIRE);


	String user_id = req.getUnEscapedParameter("login");
	String pswd = req.getUnEscapedParameter("passwd");
	if(pswd == null)
	    pswd = "";

	// login must be present, since user_id is dereferenced here. Choosing _newUser leads through
	// the license page: with neither agree nor disagree the license is shown, disagree returns to
	// the welcome page, and agree opens the empty registration form.
	if(user_id.equals(newUserId)) {

  	    // check if accepting new users
	    if(! WebContext.getAcceptNewUser() && UserInfo.getAllUsers().size() > 0) {
	        res.sendRedirect("/login/no_newuser.htm");
	        return;
	    }

	    // now check if the user agreed to the license agreement
	    String agree = req.getUnEscapedParameter("agree");
	    String disagree = req.getUnEscapedParameter("disagree");
	    boolean agreed = (agree != null);

	    if(agreed) {
	        sendUserProfilePage(null, WebContext.ROOT+File.separator+"login"+File.separator+"newuser_tmpl.htm");
            }
	    else {
		// user has not agreed to the terms and conditions
		if( disagree != null) { // return back to welcome page
		    res.sendRedirect("/login/Welcome");
		}
		else {
		// first request: show the license agreement
		res.sendResponseFromTemplateFile( WebContext.ROOT+File.separator+"login"+File.separator+"license_tmpl.htm",
		    null, null, null);
		}
	    }

	    return;
	}

	int err_code = UserInfo.isValid(user_id, pswd);
	if (err_code == UserInfo.SUCCESS) {

	    if (WebContext.getUserStatus(user_id, true, true) != null) {
	        // create/edit cookie
	        String expires = WebUtil.toHTTPDateString(System.currentTimeMillis()+120L*ONE_DAY);
	        res.setHeader("Set-Cookie", "IxnotiaExpressId="+user_id+"; path=/; expires="+expires);
	        res.sendRedirect("/login/CookieTest");
	        return;
	    } else {
		err_code = UserInfo.ERROR_PROCESSING;
	    }
	}
	else if (err_code == UserInfo.ERROR_PASSWORD) {

	    // The password page receives the message, the escaped login and the escaped rd, so the
	    // redirect target survives to handlePassword.
	    String keys[] = new String[3];
	    keys[0] = "$EXP_MESSAGE";
	    keys[1] = "$EXP_LOGIN";
	    keys[2] = "$EXP_REDIRECT";

	    String values[] = new String[keys.length];

	    if(req.getUnEscapedParameter("again") != null) {
	        values[0]="Incorrect password, "+WebUtil.htmlEscape(user_id)+", please try again";
	    }
	    else {
	        values[0]="Please enter your password, "+WebUtil.htmlEscape(user_id);
	    }
	    values[1]=WebUtil.htmlEscape(user_id);
	    values[2]=WebUtil.htmlEscape(rd);
	    res.sendResponseFromTemplateFile(WebContext.ROOT+File.separator+"login"+File.separator+"password_tmpl.htm", keys, values, user_profile);
	    return;
	}

	// Covers every other code from UserInfo.isValid, as well as the ERROR_PROCESSING case set
	// above.
	res.sendRedirect("/login/Welcome?err="+err_code);
    }
/**
 * Writes one comma-separated event line: the user id, the given tag such as REGISTER or PROFILE,
 * then the profile's personal fields and the notify flag; user_profile must already be set.
 */
void
logUserProfile(String what) {
	Log.event_log.println(user_profile.getUserId() +", "+what+", "+
                        user_profile.getLastName() +", "+
                        user_profile.getFirstName() +", "+
                        user_profile.getEmailAddress()+", "+
                        user_profile.getZipCode()+", "+
                        user_profile.getIndustry()+", "+
                        user_profile.getOccupation()+", "+
                        user_profile.getGender()+", "+
                        user_profile.getMarried() +", "+
                        user_profile.getAge() +", "+
                        user_profile.getEducation() +", "+
                        user_profile.getNotify());
}
/**
 * Records the stored User-Agent under the BROWSER tag; only the registration branch calls it.
 */
void
logUserBrowser() {
	Log.event_log.println(user_profile.getUserId()+", "+"BROWSER"+", "+user_profile.getBrowser());
}

} // class
