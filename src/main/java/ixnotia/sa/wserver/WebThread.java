package ixnotia.sa.wserver;

import ixnotia.sa.dsearch.UserInfo;
import ixnotia.sa.dsearch.UserStatus;
import ixnotia.sa.util.Log;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Hashtable;

/**
 * Package Ixnotia Web service
 * 
 * HTTP Web service request thread
 * 
 */

class WebThread extends Thread 
{
    private Socket sock;
    private HTTPRequest request = new HTTPRequest();
    private HTTPResponse response = new HTTPResponse();

    WebThread(Socket s) {
	super("WebThread");
	sock = s;
    }

    private void getRequest() throws IOException {
	String line;
	StringBuffer reqBuf;
	DataInputStream in = 
	    new DataInputStream(request.getInputStream());

	reqBuf = new StringBuffer(128);
	while ((line = in.readLine()) != null) {
	    reqBuf.append(line + "\r\n");
	    if (line.equals(""))
		break;
	}	    
	request.setRequest(reqBuf.toString());
    }

    private void handleRequest() 
	throws IOException
    {
	RequestHandler reqHandler;
	String handler = "";

	try {
	    handler = WebContext.getHandler(request.getPath());
	    reqHandler = (RequestHandler)
		Class.forName(handler).newInstance();
	    reqHandler.service(request, response);
	} catch (ClassNotFoundException e) {
	    Log.error_log.println
		("WebThread::handlRequest exception " + e.getMessage());	    
	    Log.error_log.print(Log.LOG_LEVEL_ALL, e);
	    throw new HTTPException("Couldn't find class: " + handler);
	} catch (InstantiationException e) {
	    Log.error_log.println
		("WebThread::handlRequest exception " + e.getMessage());
	    Log.error_log.print(Log.LOG_LEVEL_ALL, e);
	    throw new HTTPException("Couldn't instantiate class: " +
				    handler);
	} catch (IllegalAccessException e) {
	    Log.error_log.println
		("WebThread::handlRequest exception " + e.getMessage());
	    Log.error_log.print(Log.LOG_LEVEL_ALL, e);
	    throw new HTTPException(handler + " is not accessible");
	} catch (IllegalArgumentException e) {
	    Log.error_log.println
		("WebThread::handlRequest exception " + e.getMessage());
	    Log.error_log.print(Log.LOG_LEVEL_ALL, e);
	    throw new HTTPException
		("Illegal argument, request handler name is : "
		 + handler);
	}
    }

    private void sendErrorResponse(Exception e) {
	String respLine = "HTTP/1.0 " + e.getMessage();

	response.setResponseLine(respLine);
	// the request, the message and the trace are shown as text
	String output = "<pre>" + WebUtil.htmlEscape(request.getRequestString()) +
	    "<pre><h2>" + WebUtil.htmlEscape(String.valueOf(e.getMessage())) + "</h2>";

	response.flushHeaders();	    
	PrintStream out = response.getPrintStream();
	out.println(output + "<p><pre>");
	StringWriter trace = new StringWriter();
	e.printStackTrace(new PrintWriter(trace));
	out.print(WebUtil.htmlEscape(trace.toString()));
	out.println("</pre>");
    }

    public void run() {
	long begtime = System.currentTimeMillis();
	String err = "", reqPath = "";

	try {
	    request.setInputStream
		(new BufferedInputStream(sock.getInputStream()));
	    response.setOutputStream
		(new BufferedOutputStream
		 (sock.getOutputStream()));

	    getRequest();

	    response.setUserAgent(request.getHeader("User-Agent"));

	    reqPath = request.getPath(); 
	    Log.access_log.println("\"" + reqPath + "\"");
	    if (WebContext.getResolveClientAddress())
		request.setRemoteAddress(sock.getInetAddress());

	    // check to see if access to the administration console is
	    // allowed from remote systems

	    if ( !WebContext.getExternalAccess() ) {
		// the request may be comming from the local host
		// or remote host if using dynamically configured
		// server IP address

		boolean getOut = false;
		InetAddress inetAP = sock.getInetAddress();
		byte inetAddr[] = inetAP.getAddress();

		// requests from the local machine are always allowed
		if (!((inetAddr.length) == 4 && (inetAddr[0] == 127) && 
		    (inetAddr[1] == 0) && (inetAddr[2] == 0) && 
		    (inetAddr[3] == 1))) {
		    // check to see if this machine was just reconfigured
		    // to a new server IP address
		    InetAddress local = WebContext.getLocalAddress();

		    if (local != null && !inetAP.equals(local)) {
			response.sendFile(WebContext.ROOT +
					  File.separator + "forbidden.htm");
			getOut = true;
		    }
		}

		if (getOut == true)
		    return;
	    }
	    
	    // do not allow access to files outside the doc space
	    if (request.getPath().indexOf("..") != -1) {
		response.sendFile(WebContext.ROOT + File.separator
				  + "forbidden.htm");
		return;
	    }

	    // get the user status for didn't want to popup dialog
	    // when setting up new server

	    UserStatus status = null;
	    String userID = request.getUnEscapedParameter("uid");
	    String iseekExpId = null;

	    // maybe userid is encoded in the cookie.
	    // "uid" takes precedence over the cookie.
	    String cookie = request.getHeader("Cookie");

	    if (cookie != null) {
		Hashtable cookieTable = new Hashtable();

		WebUtil.parseNameValuePairs(cookieTable, cookie, "; ", "=");

		iseekExpId = (String)cookieTable.get("IxnotiaExpressId");
	    }

	    if (userID == null) {
		if (iseekExpId != null)
		    userID = iseekExpId;
		else if (!WebContext.getCookieRequired() &&
			 UserInfo.getNumberOfUsers() == 1)
		    userID = UserInfo.getDefaultUserID();
	    } else {
		if (iseekExpId == null ||
		    !userID.equals(iseekExpId)) {
		    if (UserInfo.isValid(userID, "") != UserInfo.SUCCESS) {
			if (reqPath.indexOf("/help/") == 0 ||
			    reqPath.indexOf("/images/") == 0 ||
			    reqPath.indexOf("/help/") == 0 ||
			    reqPath.indexOf("/Import") == 0 ||
			    reqPath.indexOf("/Export") == 0 ||
			    reqPath.indexOf("/login/") == 0)
			    // no login required for help content
			    userID = null;
			else {
			    // maybe userid is not in the db
			    String path = request.getPath() + "?" +
				request.getParamString();
			    
			    // try sending to login,
			    // which checks whether the name is valid
			    response.sendRedirect
				("/login/Login?login=" + WebUtil.escape(userID) + "&rd=" +
				 WebUtil.escape(path));
			    return;
			}
		    }
		}
		
		// once valid continue along with this uid

		// send back cookie with request
		if (userID != null) {
		    String cookDate = 
			WebUtil.toHTTPDateString(System.currentTimeMillis() + 
						 60L*60*24*120*1000);
		    response.setHeader
			("Set-Cookie", "IxnotiaExpressId=" + userID + "; " +
			 "path=/; expires=" + cookDate);
		}
	    }
	    
	    if (userID != null) 
		status = WebContext.getUserStatus(userID, true, false);
	    
	    if (status == null) {
		if (reqPath.indexOf("/help/") == 0 ||
		    reqPath.indexOf("/images/") == 0) {
		    // the guy wants a help file
		    String type = WebContext.guessContentType(reqPath);
		    response.setHeader("Content-Type", type);
		    response.setExpires(WebConstants.ONE_DAY);
		    if (type.equals("text/html")) {
			response.sendResponseFromTemplateFile
			    (WebContext.ROOT + reqPath,
			     null, null, null);
		    } else {
			response.sendFile(WebContext.ROOT + reqPath);
		    }
		    return;
		} else if (reqPath.indexOf("/Import") == 0
			   || reqPath.indexOf("/Export") == 0
			   || reqPath.indexOf("/login/") == 0) {
		    // Import/Export also do not require uuid
		}
		else {
		    // sorry buddy...have to have uid
		    response.sendRedirect
			("/login/Welcome");
		    return;
		}
	    } else {
		request.setUserStatus(status);

		status.getUserProfile().setBrowser
		    (request.getHeader("User-Agent"));
	    }

	    if (reqPath.indexOf("/admin/") == 0) {
		if (status != null) {
		    if (!(status.getUserProfile().isAdmin())) {
			// you have to be an admin to access
			// the /admin area
			response.sendRedirect
			    ("/not_admin.htm");
			return;
		    }
		}
	    }

	    handleRequest();
	} catch (HTTPException e) {
	    if (e.getMessage().indexOf("406") != 0) {
		Log.error_log.println
		    ("WebThread::run HTTPException " + e.getMessage());
		Log.error_log.print(Log.LOG_LEVEL_ALL, e);
		sendErrorResponse(e);
	    }
	} catch (Exception e) {
	    Log.error_log.println
		("WebThread::run exception " + e.getMessage());
	    Log.error_log.print(Log.LOG_LEVEL_ALL, e);
	    sendErrorResponse(e);
	} finally {
	    try {
		if (response.checkError())
		    err = "ABORTED - ";
		sock.close();
		Log.access_log.println("\"" + request.getPath() + "\" - " + err +
				       (System.currentTimeMillis() - begtime)
				       + (WebContext.getResolveClientAddress() ? (" - " + request.getRemoteAddr()) : ""));
		if (response.getRestartFlag() == true) {
		    Log.access_log.println("Server configuration has changed, restarting...");
		    WebContext.cleanUp();
		    System.exit(1);
		}
	    } catch (IOException e) { /* ignore */ }

	    if (reqPath.indexOf("/login/") != 0)
		WebServer.setActiveTimestamp();
	}
    }
}
