package ixnotia.sa.wserver;

import ixnotia.sa.dsearch.SearchResult;
import ixnotia.sa.dsearch.UserStatus;
import ixnotia.sa.util.Log;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;

import java.io.InputStream;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Represents the HTTP Request from an HTTP Client such as a Web Browser.
 * Parses the HTTP request into it's appropriate components. 
 *
 * @see         HTTPResponse
 * @see         EventLog
 */

public class HTTPRequest implements WebConstants {
	/**
	 * The full request line and headers as received; stays "" until setRequest runs.
	 */
	private String request_string = "";
	private String request_line = null;	/* first line in request */
	private String method;					/* "GET", "PUT", etc. */
	private String doc;						/* request URI including query string */
	private String path;					/* 'path' from doc */
	private String param_str;				/* query string (after '?') */
	private String protocol;				/* protocol identifier */

	private InetAddress remote_addr;
	private Hashtable query_params = new Hashtable();
	private Hashtable headers = new Hashtable();

	private UserStatus userStatus; //user status object associated with this request

	private InputStream server_in;

	/**
	 * -1 means the request had no Content-Length header. setRequest rejects any parsed value below
	 * zero, so -1 never comes from the header itself.
	 */
	private int content_len = -1;

	private String userid, password;  //for basic user authentication

	private static final String CRLF = "\r\n";
	private static final String CRLF2 = CRLF + CRLF;


	void setRemoteAddress(InetAddress addr) { remote_addr = addr; }

	public String getRemoteAddr() { 
		if (remote_addr == null) return "";
		else return remote_addr.toString();
	}

	public String getRemoteHost() { return remote_addr.getHostName(); }

	void setUserStatus(UserStatus status) { this.userStatus = status; }

	public UserStatus getUserStatus() { return this.userStatus; }

	void setInputStream(InputStream in) { this.server_in = in; }

	public InputStream getInputStream() { return this.server_in; }

	public String getParamString() { return this.param_str; }

	public String getRequestLine() { return this.request_line; }
	
	public String getPath() { return this.path; }
	
	public String getRequestString() { return this.request_string; }

	/**
	 * A header given more than once is stored as a Vector; its first value is returned.
	 */
	public String getHeader(String name) {
		Object value = headers.get(name);
		return (String) (value instanceof Vector ? ((Vector)value).elementAt(0) : value);
	}

	public int getContentLength() { return this.content_len; }

	public String getProtocol() { return this.protocol; }
	
	public String getUnEscapedParameter(String name) {
		return getParameter(name, true);
	}

	public String getParameter(String name) {
		return getParameter(name, false);
	}

	/**
	 * When a name was given more than once, only the first stored value is returned and the
	 * duplicate is logged with the whole parameter table. Use getParameterVector to see all
	 * values.
	 */
	public String getParameter(String name, boolean unescaped) {
		Object ret = query_params.get(name);

		if (ret == null)
			return null;

		String result;

		//if there is a vector of values return the first one
		if (ret instanceof Vector) {
			Log.error_log.println("Unexpected duplicate (take first) for [" +
								  name + "] in query params" + WebUtil.line_separator + query_params.toString());

			result = (String)((Vector)ret).elementAt(0);
		}
		else result = (String)ret;

		//don't unescape the String if not asked to
		if (unescaped) return WebUtil.unEscape(result);
		else return result;
	}

	public Vector getUnEscapedParameterVector(String name) {
		return getParameterVector(name, true);
	}

	public Vector getParameterVector(String name) { 
		return getParameterVector(name, false);
	}

	/**
	 * Always returns a Vector for a present name and null for an absent one. Without unescaping, a
	 * multi-valued name returns the stored Vector itself, so changing it changes this request's
	 * parameters. The unescaped form is a fresh copy.
	 */
	public Vector getParameterVector(String name, boolean unescaped) { 
		Object ret = query_params.get(name);

		Vector result; 

		if (ret == null) return null;

		if (ret instanceof Vector) {
			//if unescaping wanted go through the vector and unescape each value
			//otherwise just return the original vector
			result = (Vector)ret;
			if (unescaped) {
				Vector vect = result;
				result = new Vector();
				for (int ii = 0;ii < vect.size();ii++) {
					result.addElement(WebUtil.unEscape((String)vect.elementAt(ii)));
				}
			}
		}
		else {
			//must construct vector so we have a consistent interface
			//(vector of values regardless of # of values returned)
			result = new Vector();
			//put the escaped or unescaped value into the vector
			if (unescaped)
				result.addElement(WebUtil.unEscape((String)ret));
			else
				result.addElement(ret);
		}
		return result;
	}
				
	public Hashtable getParameters() { return query_params; }

	/**
	 * Replaces whatever is stored, including a Vector of several values.
	 */
	public void setParameter(String name, String val) { query_params.put(name, val); }

	/*
	  If a parameter with the same name already exists and doesn't have the same
	  value, add a vector of values. Otherwise, just add the one value
	  */
	public void addParameter(String name, String val) { 
		// A second value always turns a single stored String into a two-element Vector, even when
		// both are equal. Repeated values are skipped only once a Vector exists.
		Object ret = query_params.get(name);

		if (ret == null) {
			query_params.put(name, val);
		}
		else {
			//if there is a vector of values check to see if our value is in it
			if (ret instanceof Vector) {
				if (!((Vector)ret).contains(val)) ((Vector)ret).addElement(val);
			}
			//otherwise create a vector to hold all the values
			else {
				Vector newret = new Vector();
				newret.addElement(ret);
				newret.addElement(val);
				query_params.put(name, newret);
			}
		}
	}


	/**
	 * Parses the HTTP request into it's appropriate components.
	 */
	void setRequest(String doc) throws HTTPException {
		
		// doc must contain the blank line CRLF CRLF that ends the headers. Example: "GET /s?q=x
		// HTTP/1.0\r\nHost: h\r\n\r\n" gives method "GET", path "/s", param_str "q=x", protocol
		// "HTTP/1.0" and the header block "Host: h\r\n", which keeps the last header's CRLF so
		// every line splits alike. Each missing separator is logged and becomes a 400.
		Log.trace_log.println(Log.LOG_LEVEL_ALL,"REQUEST:" + WebUtil.line_separator + doc);
		
		// save the request line and headers
		this.request_string = doc;

		// parse request
		int rl_end = doc.indexOf(CRLF);

		if (rl_end == -1) {
			Log.error_log.println("Error parsing HTTP request (no first CRLF): \r\n" + doc);
			throw new HTTPException(400, "Invalid request - Error in parsing HTTP request" + WebUtil.line_separator + doc);
		}

		this.request_line = doc.substring(0, rl_end);

		// get method
		int first_space = request_line.indexOf(' ');

		if (first_space == -1) {
			Log.error_log.println("Error parsing HTTP request (no first space): \r\n" + doc);
			throw new HTTPException(400, "Invalid request - Error in parsing HTTP request" + WebUtil.line_separator + doc);
		}

		// Upper-cased, so "get" and "GET" are treated alike.
		this.method = request_line.substring(0, first_space).toUpperCase();
		
		int second_space = request_line.indexOf(' ', first_space+1);
		
		if (second_space == -1) {
			Log.error_log.println( "Error parsing HTTP request (no second space): \r\n" + doc);
			throw new HTTPException(400, "Invalid request - Error in parsing HTTP request" + WebUtil.line_separator + doc);
		}

		// get document
		this.path = this.doc = request_line.substring(first_space+1, second_space);

		// Splits at the first '?', so any later '?' stays inside param_str. Without a '?', path is
		// the whole URI and param_str stays null.
		int query_no = this.doc.indexOf("?");
		if (query_no != -1) {
			// set the raw parameter string
			this.param_str = this.doc.substring(query_no+1);
			this.path = this.doc.substring(0, query_no);
			//parse the name/value pair parameters
			WebUtil.parseNameValuePairs(query_params, this.param_str, "&", "=");
		}

		// get protocol
		this.protocol = request_line.substring(second_space + 1, rl_end);

		int hdr_end = doc.indexOf(CRLF2);

		if (hdr_end == -1) {
			Log.error_log.println("Error parsing HTTP request (no blank line): \r\n" + doc);
			throw new HTTPException(400, "Invalid request - Error in parsing HTTP request" + WebUtil.line_separator + doc);
		}

		// headers start after first CRLF
		String headers_str = this.request_string.substring(rl_end + CRLF.length(), hdr_end + CRLF.length());

		// header parsing
		WebUtil.parseNameValuePairs(this.headers, headers_str, CRLF, ": ");
		
		// set content-length
		Object content_obj = this.headers.get("Content-Length");
		String content_str = content_obj instanceof Vector ? "" : (String)content_obj;
		// Looked up by the exact key "Content-Length". A parse failure becomes -1, so one check
		// rejects non-numeric, negative and two different lengths (read as "") with a 400.
		if (content_str != null) {
			int len;
			try {
				len = Integer.parseInt(content_str);
			}
			catch (NumberFormatException e) {
				len = -1;
			}
			if (len < 0) {
				Log.error_log.println("Error parsing HTTP request (invalid Content-Length): \r\n" + doc);
				throw new HTTPException(400, "Invalid request - Error in parsing HTTP request" + WebUtil.line_separator + doc);
			}
			this.content_len = len;
		}
	}

	/**
	 * Parse the value of the Authorization header if a "Basic" header
	 * is found.
	 */
	private void parseAuthorizationHeader() {
		//only do this if we haven't already done it
		if (userid == null) {
			// Parsing runs again on every call until a userid has been found. With several
			// Authorization headers, the last one is used.
			Object authObj = headers.get("Authorization");
			String auth;
			if (authObj instanceof Vector) {
				Vector value = (Vector)authObj;
				auth = (String)value.elementAt(value.size() - 1);
			}
			else auth = (String)authObj;

			if (auth == null) return;

			// Get authorization type
			int pos = auth.indexOf(" ");
			if (pos == -1)
				return; // malformed Authorization header

			String type = auth.substring(0, pos);
			if (!type.equalsIgnoreCase("Basic"))
				return; // not Basic authorization

			// Get the user name (characters before the :)
			String authString = auth.substring(pos + 1);
			// Only the text after the first space is decoded. The scheme check above ignores case.
			authString = WebUtil.decodeBase64(authString);
			pos = authString.indexOf(":");
			if (pos == -1)
				return;

			// Splits at the first colon, so the password may itself contain colons: "user:pa:ss"
			// gives "user" and "pa:ss".
			userid = authString.substring(0, pos);
			password = authString.substring(pos + 1);
		}
	}

	/**
	 * Return the username in an HTTP Basic Authorization header, otherwise null.
	 */
	public String getAuthorizationUserID() {
		parseAuthorizationHeader();
		return userid;
	}

	/** Return the password in an HTTP Basic Authorization header, or null. */
	public String getAuthorizationPassword() {
		parseAuthorizationHeader();
		return password;
	}

	//these next methods all return true or false depending on whether
	//the request's headers contain a "User-Agent" header and whether it
	//contains a particular substring indicating a version of the user agent
	//e.g.: isInternetExplorer() returns true if "MSIE" is contained
	//isIE4x returns true if "MSIE 4." is contained
	public boolean isInternetExplorer() { 
		// A missing User-Agent header makes getHeader return null, and the caught
		// NullPointerException turns that into false. Matching is a case-sensitive substring test,
		// as in the methods below.
		try { 
			if (getHeader("User-Agent").indexOf("MSIE") == -1) return false; 
			else return true; 
		}
		catch (NullPointerException e) { return false; }
	}


	public boolean isIE3x() { 
		try { 
			if (getHeader("User-Agent").indexOf("MSIE 3.") == -1) return false; 
			else return true; 
		}
		catch (NullPointerException e) { return false; }
	}


	public boolean isIE4x() { 
		try { 
			if (getHeader("User-Agent").indexOf("MSIE 4.") == -1) return false; 
			else return true; 
		}
		catch (NullPointerException e) { return false; }
	}


	public boolean isNetscape30() { 
		try { 
			if (getHeader("User-Agent").indexOf("Mozilla/3.0") == -1) return false;
			else return true; 
		}
		catch (NullPointerException e) { return false; }
	}


	public boolean isNetscape40() { 
		try { 
			if (getHeader("User-Agent").indexOf("Mozilla/4.0") == -1) return false;
			else return true; 
		}
		catch (NullPointerException e) { return false; }
	}


	public boolean isHotJava() { 
		try { 
			if (getHeader("User-Agent").indexOf("HotJava") == -1) return false;
			else return true; 
		}
		catch (NullPointerException e) { return false; }
	}
	

	public boolean isSunOS() {
		try {
			if (getHeader("User-Agent").indexOf("SunOS") == -1) return false;
			return true;
		}
		catch (NullPointerException e) { return false; }
	}

	/**
	 * Get the "cat" parameter from the request, pass it to the
	 * session (user profile), and return the category id the
	 * profile gives back.
	 */
	public String getCategoryID() {
		// Requires setUserStatus to have been called with a non-null status. Returns the profile's
		// result rather than the raw "cat" parameter.
		String id = getParameter("cat");
		id = userStatus.getUserProfile().setCategoryID(id);
		return id;
	}

	/**
	 * Set the showing_summary flag based on the value of the hidesummary
	 * parameter in the request. Return the value of the showing_summary
	 * flag.
	 */
	public boolean showSummary() {
		// "hs" equal to "0" yields true and any other value yields false. The result is saved in
		// the profile, so later requests without "hs" reuse it. With neither "hs" nor a UserStatus
		// the answer is true.
		String hidesumstr = getParameter("hs");
		
		if (hidesumstr == null) {
			if (userStatus != null)
				return userStatus.getUserProfile().getShowSummary();
			else
				return true;
		}
		else {
			boolean show = hidesumstr.equals("0");
			if (userStatus != null)
				userStatus.getUserProfile().setShowSummary(show);
			return show;
		}
	}

	/**
	 * Return the start_page number from the request.
	 */
	public int getStartNo() {
		// Returns 0 when there is no UserStatus or no saved search result, even if "st" is given.
		// Without "st", the saved result's last start number is used. A non-numeric "st" is logged
		// and gives 0.
		try {
			String n_str = getParameter("st");
			int st = 0;
			
			if (userStatus == null) return st;

			SearchResult res = userStatus.getSearchResult(this, false);

			if ((n_str==null) && (res != null))
				st = res.getLastStartNo(); 
			else if (res != null) 
				st= Integer.parseInt(n_str);
			
			return st;
		}
		catch (NumberFormatException e) {
			Log.error_log.print("NumberFormatException in request: " + this);
			return 0;
		}
	}

	public void setStartNo(int no) { setParameter("st", String.valueOf(no)); }

	public String getReferer() { return getHeader("Referer"); }
	
	/**
	 * Returns the HTTP request in the form of a string.
	 */
	public String toString() {
		StringBuffer sout = new StringBuffer();
		sout.append("REQUEST_METHOD: [" + this.method + "]");
		sout.append(WebUtil.line_separator);
		sout.append("REQUEST_PATH: [" + this.path  + "]");
		sout.append(WebUtil.line_separator);
		sout.append("QUERY PARAMETERS: ");
		for (Enumeration e = this.query_params.keys() ; e.hasMoreElements() ;) {
			Object param_key = e.nextElement();
			sout.append(WebUtil.line_separator);
			// Multi-valued parameters print through the Vector's own toString.
			sout.append("[" + param_key + "] [" + this.query_params.get(param_key) + "]");
		}
		sout.append(WebUtil.line_separator);
		sout.append("REQUEST_PROTOCOL: [" + this.protocol + "]");
		sout.append(WebUtil.line_separator);
		sout.append("HEADERS: ");
		for (Enumeration e = this.headers.keys() ; e.hasMoreElements() ;) {
			Object header_key = e.nextElement();
			sout.append(WebUtil.line_separator);
			sout.append("[" + header_key + "] [" + this.headers.get(header_key) + "]");
		}
		return new String(sout);
	}
}
