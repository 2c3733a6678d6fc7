package ixnotia.sa.wserver;

import ixnotia.sa.dsearch.Category;
import ixnotia.sa.dsearch.UserProfile;
import ixnotia.sa.util.Log;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.util.Date;
import java.util.Vector;

/* 
 * This class is used for composing HTTP responses.
 * Several sendXXX() methods exist that will compose 
 * complete HTTP responses in a variety of formats.
 * The HTTP protocol requires that the headers are sent in 
 * particular order/format.... This class will automatically 
 * send the HTTP Response Line and header lines as soon as 
 * flushHeaders() is called. This is called automatically by
 * the methods that send the response body (when they retrive
 * the print stream). However, if the application is responsible 
 * for writing directly to the print stream, and not calling any
 * of the sendXXX methods, it must first call flushHeaders().
 */
public class HTTPResponse implements WebConstants {
	
    private java.io.OutputStream server_out;
    private java.io.PrintStream  server_out_ps;
    private String         response_line = "HTTP/1.0 200 document follows";
    private java.util.Hashtable            headers; 
    private boolean        bHeadersFlushed = false;
    private boolean        bSentResponseLine = false;
	private boolean restartFlag = false;

    private String		   userAgent;
    
    public HTTPResponse() { 
        headers = new java.util.Hashtable();
        headers.put("Server","Express Server");
        headers.put("Content-Type","text/html");
    }
    
    public void setUserAgent(String arg) {
    	userAgent = arg;
    }
    
    public String getUserAgent() {
    	return userAgent;
    }

    /*
     * This must be called by the caller to tell the response 
     * handler where to send the response. 
     */
    public void setOutputStream(java.io.OutputStream os) {
        server_out = os;                // save the stream object
        // create a print-stream object, 
        // needed for sending character data
        server_out_ps = new java.io.PrintStream(os);
    }
    
    /*
     * This allows the client to set the headers.
     * This must be called prior to calling any of the sendXXX methods.
     */
    public void setHeader(String name, String value) { 
        headers.put(name,value); 
    }

	/*
	 * This allow the client to check whether it needs to restart execution 
	 */
	public boolean getRestartFlag() { return restartFlag; }

	/*
	 * This allow the client to set whether it needs to restart execution 
	 */
	public void setRestartFlag(boolean bFlag) { restartFlag = bFlag; }
	
	/*
	 * Provides a convenience method for setting the expires header.
	 * The parameter is added as milliseconds to the current time.
	 */
	 public void setExpires (long millisecs )
	 {
	 	long millisecsSinceEpoch = System.currentTimeMillis() + millisecs;
	 	setHeader("Expires", WebUtil.toHTTPDateString(millisecsSinceEpoch));
	 }
	 
	 public void sendResponseLine() {
		if ( !bSentResponseLine ) {
			bSentResponseLine = true;
			server_out_ps.print(response_line);
		}
	}
	
    public boolean getHeadersFlushed() { return bHeadersFlushed; }
    
    public void setHeadersFlushed(boolean bFlag) { bHeadersFlushed = bFlag; }
    
    /*
     * Sends the response line and headers to the http client
     */
    public void flushHeaders() {
        // if already been flushed, just return
        if ( bHeadersFlushed ) return;
        
        bHeadersFlushed = true;
        
        // send the response line
    	sendResponseLine();
        // terminate the response line
        server_out_ps.print("\r\n");
        // send the headers
        Object currObj;
        java.util.Enumeration enumeration =  headers.keys();
        while (enumeration.hasMoreElements()) {
            currObj = enumeration.nextElement();
            server_out_ps.print(currObj + ": " + 
            headers.get(currObj) + "\r\n");
        }
        // send empty line to signal end of headers
        server_out_ps.print("\r\n");
        // flush it
        server_out_ps.flush();
		if (WebContext.getLogLevel() >= Log.LOG_LEVEL_ALL) {
			StringBuffer sb = new StringBuffer();
			sb.append(response_line + WebUtil.line_separator);
			Object tmpObj;
			java.util.Enumeration enumeration1 =  headers.keys();
			while (enumeration1.hasMoreElements()) {
				tmpObj = enumeration1.nextElement();
				sb.append(tmpObj + ": " + headers.get(tmpObj) + WebUtil.line_separator);
			}
			// log the result
			Log.trace_log.println(
				Log.LOG_LEVEL_ALL,
				new StringBuffer("RESPONSE:")
				.append(WebUtil.line_separator)
				.append(sb)
				.toString()
			);
		}
    }
    
    public void setResponseLine(String line) { 
        response_line = line; 
    }

    /*
     * This lets the client write directly to the output stream...
     * if using this, remember to call flushHeaders() to make sure the
     * HTTP response line and headers are sent to the client.
     */
    public java.io.OutputStream getOutputStream() {
        return server_out;
    }
    
	/*
	 * This lets the client write directly to the print output stream...
	 * if using this, remember to call flushHeaders() to make sure the
	 * HTTP response line and headers are sent to the client.
	 */
	public java.io.PrintStream getPrintStream() {                                                                           
		return server_out_ps;
	}                                                                                                                          
    
	public void sendRedirect(String redirectURI) {
		setResponseLine("HTTP/1.0 302 Moved Temporarily");
		setHeader("Location",redirectURI);
		flushHeaders();
	}

	/*
	 * This generates an HTTP response to notify the client that it is not
	 * authorized to access the given URI.
	 */
	public void sendUnathorizedAccess(String realm) {
        setResponseLine("HTTP/1.0 401 Unthorized Access");
        headers.put("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
        flushHeaders();
        server_out_ps.println("" +
        "<html><head><title>Not Authorized</title></head>" +
        "<body><h1>Not Authorized</h1>You are not authorized to access the given URI" +
        "<p>Note: user name should not contain characters that are not letters or digits" +
        "</body></html>");
	}

	/*
	 * This method lets the caller query whether there was an error writing
	 * to the HTTP client. If true, then most likely, the client went away
	 * and can't receive any further responses.
	 */
	public boolean checkError() {
		return server_out_ps.checkError();
	}

	/*
	 * This method is responsible for sending an HTTP response with the
	 * contents of the given template. The caller provides the template name
	 * which will be used to read the given template file. The caller also
	 * provides a list of variable names and values which will be substitued in
	 * the template.
	 */
	public void sendResponseFromTemplate(String templateName, String[] varNames, String[] varValues) throws HTTPException {
		sendResponseFromTemplateFile(
			WebContext.ROOT + File.separator + "template" + File.separator + templateName,
			varNames,
			varValues,
			null
		);
	}

	/*
	 * This method is responsible for sending an HTTP response with the
	 * contents of the given template. The caller provides the template name
	 * which will be used to read the given template file. The caller also
	 * provides a list of variable names and values which will be substitued in
	 * the template. The caller also provides a user profile object
	 */
	public void sendResponseFromTemplate(String templateName, String[] varNames, String[] varValues, UserProfile userProfile) throws HTTPException {
			sendResponseFromTemplateFile(
				WebContext.ROOT + File.separator + "template" + File.separator + templateName,
				varNames, varValues,
				userProfile
			);
	}

	/*
	 * This method is responsible for sending an HTTP response with the
	 * contents of the given template. The caller provides the template name
	 * which will it can use to read the given template file. The caller also
	 * provides a list of variable names and values which will be substitued in
	 * the template.
	 */
	public void sendResponseFromTemplateFile(String fileName, String[] varNames, String[] varValues, UserProfile userProfile) throws HTTPException {
		DataInputStream dis = null;
		try {
			// check parameters, the length of names & values must match. Making the varValues null
			// will make the length to 0.
			int nameLength = 0;
			if ( varNames != null ) {
				nameLength = varNames.length;
                if ( varValues == null || nameLength != varValues.length) {
					// send back the normal error...
					Log.error_log.println(
                        new StringBuffer("Processing HMTL template file ")
                        .append(fileName)
                        .append(" , names.length != values.length")
                        .toString()
                    );
					throw new HTTPException(
                        500,
						new StringBuffer("Server Error - Processing HMTL template file ")
						.append(fileName)
						.append(" , names.length != values.length")
						.toString()
					);
				}
			}
			// open the file
			dis = new DataInputStream(new FileInputStream(fileName));
			
			// send header response if there is no bytes from template. That happened
			// to the condition that the disconnected client won't get response back.
			flushHeaders();
			
			String line;
			while( ( line = dis.readLine() ) != null ) {
				// loop through the variable names, find them in the file,
				// and substiute the value: every variable of the line, leftmost
				// first (the first listed name on a tie), never inside a value
				for ( int from = 0, k = 0; k != -1; ) {
					int pos = -1;
					k = -1;
					for ( int j=0; j<nameLength; j++ ) {
						int p = line.indexOf(varNames[j], from);
						if ( p != -1 && (pos == -1 || p < pos) ) {
							pos = p;
							k = j;
						}
					}
					if ( k != -1 ) {
						line = line.substring(0,pos) + varValues[k] + line.substring(pos + varNames[k].length());
						from = pos + String.valueOf(varValues[k]).length();
					}
				}

				int pos = -1;
				if ( (pos = line.indexOf("$EXP_INCLUDE")) != -1 ) {
					// find the included template file
					server_out_ps.print(line.substring(0,pos));
					int dquote1 = line.indexOf("\"",pos);
					int dquote2 = line.indexOf("\"",dquote1+1);
					if (dquote1 != -1 && dquote2 != -1) {
						sendResponseFromTemplate(line.substring(dquote1+1,dquote2), varNames, varValues, userProfile);
					}
					else {
						dquote2 = pos + "$EXP_INCLUDE".length() - 1;
					}
					// send the remaining in this line
					server_out_ps.print(line.substring(dquote2+1));
				}
				else if ( (pos = line.indexOf("$EXP_FILE_INCLUDE")) != -1 ) {
					// find the included template file
					server_out_ps.print(line.substring(0,pos));
					int dquote1 = line.indexOf("\"",pos);
					int dquote2 = line.indexOf("\"",dquote1+1);
					if (dquote1 != -1 && dquote2 != -1) {
						sendResponseFromTemplateFile(line.substring(dquote1+1,dquote2), varNames, varValues, userProfile);
					}
					else {
						dquote2 = pos + "$EXP_FILE_INCLUDE".length() - 1;
					}
					// send the remaining in this line
					server_out_ps.print(line.substring(dquote2+1));
				}
				else if ( (pos = line.indexOf("$EXP_NAME")) != -1 ) {
					// send the first part
					server_out_ps.print(line.substring(0,pos));
					// substitute my value
					if ( userProfile != null ) {
						Category cat = Category.getCat(userProfile.getCategoryID(), false);
						if ( cat != null )
							server_out_ps.print(WebUtil.htmlEscape(cat.getName()));
					}
					// send the second part
					server_out_ps.println(line.substring(pos+"$EXP_NAME".length()));
				}
				else if ( (pos = line.indexOf("$EXP_INSTRUCTIONS")) != -1 ) {
					// send the first part
					server_out_ps.print(line.substring(0,pos));
					// substitute my value
					if ( userProfile != null ) {
						Category cat = Category.getCat(userProfile.getCategoryID(), false);
						if ( cat != null )
							server_out_ps.print(cat.getInstructions());
					}
					// send the second part
					server_out_ps.println(line.substring(pos+"$EXP_INSTRUCTIONS".length()));
				}
				else if ( (pos = line.indexOf("$EXP_DESCRIPTION")) != -1 ) {
					// send the first part
					server_out_ps.print(line.substring(0,pos));
					// substitute my value
					if ( userProfile != null ) {
						Category cat = Category.getCat(userProfile.getCategoryID(), false);
						if ( cat != null )
							server_out_ps.print(WebUtil.htmlEscape(cat.getDescription()));
					}
					// send the second part
					server_out_ps.println(line.substring(pos+"$EXP_DESCRIPTION".length()));
				}
				else if ( (pos = line.indexOf("$EXP_EXAMPLE")) != -1 ) {
					// send the first part
					server_out_ps.print(line.substring(0,pos));
					// substitute my value
					if ( userProfile != null ) {
						Category cat = Category.getCat(userProfile.getCategoryID(), false);
						if ( cat != null && cat.getExample().length()>0 ) {
							server_out_ps.print("Example:&nbsp;&nbsp;<b>" + cat.getExample() + "</b>");
						}
					}
					// send the second part
					server_out_ps.println(line.substring(pos+"$EXP_EXAMPLE".length()));
				}
				else if ( (pos = line.indexOf("$EXP_ID")) != -1 ) {
					// send the first part
					server_out_ps.print(line.substring(0,pos));
					// substitute my value
					if ( userProfile != null ) {
						server_out_ps.print(userProfile.getCategoryID());
					}
					// send the second part
					server_out_ps.println(line.substring(pos+"$EXP_ID".length()));
				}
				else if ( (pos = line.indexOf("$EXP_ADVANCED_BUTTON")) != -1 ) {
					// send the first part
					server_out_ps.print(line.substring(0,pos));
					// send the second part
					server_out_ps.println(line.substring(pos+"$EXP_ADVANCED_BUTTON".length()));
				}
				else if ( (pos = line.indexOf("$EXP_CHANNEL_BANNER")) != -1 ) {
					// send the first part
					server_out_ps.print(line.substring(0,pos));
					Category cat = null;
					// substitute my value
					if ( userProfile != null && (cat = Category.getCat(userProfile.getCategoryID(), false)) != null) {
						if ( cat.getHTMLImage().length() == 0 ) {
							// use the text for title
							server_out_ps.print(
								new StringBuffer("<font face=\"Arial, Helvetica\" color=\"#ffffff\" size=\"3\"><b><i>")
								.append(WebUtil.htmlEscape(cat.getName()))
								.append("</i></b></font>")
								.toString()
							);
						}
						else {
							server_out_ps.print(
								new StringBuffer("<img src=\"/categories/")
								.append(cat.getID())
								.append("/")
								.append(cat.getHTMLImage())
								.append("\" width=357 height=23>")
								.toString()
							);
						}
					}
					// send the second part
					server_out_ps.println(line.substring(pos+"$EXP_CHANNEL_BANNER".length()));
				}
				else if ( (pos = line.indexOf("$EXP_DISTRIBUTOR")) != -1 ) {
					// send the first part
					server_out_ps.print(line.substring(0,pos));
					if ( WebContext.hasDistributorLogo == true ) {
						server_out_ps.print(
							new StringBuffer("<table bgcolor=\"#ffffff\" cellspacing=0 cellpadding=0 border=0 width=2000>")
							.append("<tr><td align=left><a href=\"javascript:switchCat('_distributor');\"><img src=\"/categories/")
							.append(WebContext.distributorLogoFilename)
							.append("\" border=0></a></td></tr></table>")
							.toString()
						);
					}
					// send the second part
					server_out_ps.println(line.substring(pos+"$EXP_DISTRIBUTOR".length()));
				}
				else if ( (pos = line.indexOf("$EXP_FIRSTNAME")) != -1 ) {
					// send the first part
					server_out_ps.print(line.substring(0,pos));
					// substitute my value
					if ( userProfile != null ) {
						server_out_ps.print(WebUtil.htmlEscape(userProfile.getFirstName()));
					}
					// send the second part
					server_out_ps.println(line.substring(pos+"$EXP_FIRSTNAME".length()));
				}
				else if ( (pos = line.indexOf("$EXP_LASTNAME")) != -1 ) {
					// send the first part
					server_out_ps.print(line.substring(0,pos));
					// substitute my value
					if ( userProfile != null ) {
						server_out_ps.print(WebUtil.htmlEscape(userProfile.getLastName()));
					}
					// send the second part
					server_out_ps.println(line.substring(pos+"$EXP_LASTNAME".length()));
				}
				else if ( (pos = line.indexOf("$EXP_EMAIL")) != -1 ) {
					// send the first part
					server_out_ps.print(line.substring(0,pos));
					// substitute my value
					if ( userProfile != null ) {
						server_out_ps.print(WebUtil.htmlEscape(userProfile.getEmailAddress()));
					}
					// send the second part
					server_out_ps.println(line.substring(pos+"$EXP_EMAIL".length()));
				}
				else if ( (pos = line.indexOf("$EXP_ZIPCODE")) != -1 ) {
					// send the first part
					server_out_ps.print(line.substring(0,pos));
					// substitute my value
					if ( userProfile != null ) {
						server_out_ps.print(WebUtil.htmlEscape(userProfile.getZipCode()));
					}
					// send the second part
					server_out_ps.println(line.substring(pos+"$EXP_ZIPCODE".length()));
				}
				else if ( (pos = line.indexOf("$EXP_HELPURL")) != -1 ) {
					// send the first part
					server_out_ps.print(line.substring(0,pos));
					// substitute my value
					if ( WebContext.helpURL != null ) {
						server_out_ps.print( WebUtil.htmlEscape( WebContext.helpURL ) );
					}
					// send the second part
					server_out_ps.println(line.substring(pos+"$EXP_HELPURL".length()));
				}
				else if ( (pos = line.indexOf("$EXP_AD")) != -1 ) {
					// send the first part
					server_out_ps.print(line.substring(0,pos));
					// send the ad
					server_out_ps.print(getAdStr());
					// send the rest of the line
					server_out_ps.println(line.substring(pos+"$EXP_AD".length()));
				}
				else if ( (pos = line.indexOf("$EXP_CRUMB")) != -1 ) {
					// send the first part
					server_out_ps.print(line.substring(0,pos));
					// find the cat name
					Category cat = null;
					if ( userProfile != null ) {
						cat = Category.getCat(userProfile.getCategoryID(), false);
						server_out_ps.print(getCrumbStr(cat));
					}
					// send the rest of the line
					server_out_ps.println(line.substring(pos+"$EXP_CRUMB".length()));
				}
				else if ( (pos = line.indexOf("$EXP_FAVORITES")) != -1 ) {
					// send the first part
					server_out_ps.print(line.substring(0,pos));
					// send the favorites links
					if ( userProfile != null ) {
						server_out_ps.print(getFavoritesStr(userProfile,userProfile.getCategoryID()));
					}
					// send the rest of the line
					server_out_ps.println(line.substring(pos+"$EXP_FAVORITES".length()));
				}
				else if ( (pos = line.indexOf("$EXP_NAV")) != -1 ) {
					// send the first part
					server_out_ps.print(line.substring(0,pos));
					// send the navigation frame
					if ( userProfile != null && userProfile.getHideCatList() == false) {
						server_out_ps.print("<td bgcolor=\"#6666cc\" valign=top  width=141>");
						sendResponseFromTemplate("navframe_tmpl.htm", varNames, varValues, userProfile);
						server_out_ps.print("</td>"+
							"<td bgcolor=\"#ffffff\" width=15><img src=\"/images/dot_clear.gif\" width=15 height=1></td>");
					}
					// send the rest of the line
					server_out_ps.println(line.substring(pos+"$EXP_NAV".length()));
				}
				else if ( (pos = line.indexOf("$EXP_SYSTEM_CONFIG")) != -1 ) {
					// send the first part
					server_out_ps.print(line.substring(0,pos));
					// send the server info
					server_out_ps.println("ExpressVersion: " + WebContext.EXPRESS_VERSION);                 
					server_out_ps.println("UserAgent: " + userAgent);                 
					server_out_ps.println("Distributor: " + WebContext.distributor_id);                 
					server_out_ps.println("OS: " + WebContext.OS);                 
					server_out_ps.println("JVM: " + WebContext.JVM);                 
					server_out_ps.println("Location: http://" + WebContext.server_ip+":"+WebContext.getPort());
																		
					// send the data configuration file.             
					server_out_ps.println("------------ Data configuration ------------");
					sendFile( WebContext.DIR_DATA + File.separator + "admin"+ File.separator + "config.txt" );
				
					// send the progrom configuration file.         
					server_out_ps.println("------------ Program configuration ------------");
					sendFile( "config" + File.separator + "express.txt");
												
					// send the profile information
					if ( userProfile != null ) {
						String catID = userProfile.getCategoryID();
						Category cat = Category.getCat(catID);
						server_out_ps.println("------------ User setting ------------");
						server_out_ps.println( new StringBuffer(
							"CurrentCategory: ").append((cat!=null)? "["+WebUtil.htmlEscape(cat.getName())+"] ":" ").append(catID).toString());
						server_out_ps.println(new StringBuffer(
							"Login: ").append(userProfile.getUserId()).append(" [").append(userProfile.getFirstName())
							.append(" ").append(userProfile.getLastName()).append("]")
							.append(" [").append(userProfile.getZipCode()).append("]")
							.append(" [").append(userProfile.getEmailAddress()).append("]")
							.toString());
					
						server_out_ps.println(new StringBuffer(
							"Setting: TO[").append(userProfile.getTimeout()/1000)
							.append("] ").append((userProfile.getMode() == UserProfile.MODE_SPEED) ? "SP" : "RV")
							.append(" SS(").append(userProfile.getShowSummary() ? "S " : " ")
							.append(userProfile.getNoDocsShowSummary()).append(")")
							.append(" HS(").append(userProfile.getShowSummary() ? "" : "S ")
							.append(userProfile.getNoDocsHideSummary()).append(")")
							.append(" SC[").append(userProfile.getShowScore() ? "S" : "H").append("]")
							.append(" PRE[").append(userProfile.getPrefetchGraphics() ? "E" : "D").append("]")
							.append(" LA[").append(userProfile.getLookAhead()).append("]")
							.append(" HL[").append(userProfile.getBold()?"B":"")
							.append(userProfile.getRaiseFont()?"R":"")
							.append(userProfile.getBlink()?"K":"")
							.append(userProfile.getChangeColor()?"C":"")
							.append(" ").append(WebUtil.toHexColorString(userProfile.getColor()))
							.append("]")
							.toString());
					}
					// send the rest of the line
					server_out_ps.println(line.substring(pos+"$EXP_SYSTEM_CONFIG".length()));
				}
				else if ( (pos = line.indexOf("$EXP_INFO_CAT")) != -1 ) {
					// send the first part
					server_out_ps.print(line.substring(0,pos));
					// send the category information
					Vector categories = Category.getCategories(true);
					int subTotal = 0;
					int fSubTotal = 0;
					int cSubTotal = 0;
					int dSubTotal = 0;
					int lSubTotal = 0;
					server_out_ps.println("------------ Loaded categories ------------");
					Category cat;
					for ( int j=0; j<categories.size() ; j++ ) {
						cat = Category.getCat((String)categories.elementAt(j));
						if ( cat == null || cat.isLoaded() == false ) continue;
						// Local/Remote
						if ( cat.isLocal() )
							server_out_ps.print("L");
						else
							server_out_ps.print("R");
						// Database/List/Channel/Folder
						int xType = cat.getType();
						if ( xType == Category.TYPE_DS ) {
							server_out_ps.print("D");
							dSubTotal++;
						}
						else if ( xType == Category.TYPE_SEARCH_LINK ) {
							server_out_ps.print("L");
							lSubTotal++;
						}
						else if ( xType == Category.TYPE_CONTENT ) {
							server_out_ps.print("C");
							cSubTotal++;
						}
						else if ( xType == Category.TYPE_FOLDER )  {
							server_out_ps.print("F");
							fSubTotal++;
						}
						else {
							server_out_ps.print("O");  // Others
						}
						// Public/Private
						if ( cat.isPrivate() )
							server_out_ps.print("V");
						else
							server_out_ps.print("U");
						
						// Modify time
						server_out_ps.print(new StringBuffer(" M[").append(new Date(cat.getLastModifyTime())).append("] ").toString());
						// Update time
						if ( cat.isLocal() == false )
							server_out_ps.print(new StringBuffer("U[").append(new Date(cat.getLastUpdateTime())).append("] ").toString());
						// Subscription ?
						if ( userProfile != null && userProfile.isSubscribed(cat.getID())) {
							server_out_ps.print("S");
						}
						else
							server_out_ps.print(" ");
						
						server_out_ps.print(new StringBuffer("[").append(WebUtil.htmlEscape(cat.getName())).append("] ").toString());
						server_out_ps.print(cat.getID()+" ");
						server_out_ps.println(cat.getCreator());
						subTotal++;
					}
					server_out_ps.println(
						new StringBuffer("------------ Category total: ")
						.append(subTotal)
						.append(" F(").append(fSubTotal)
						.append(") C(").append(cSubTotal)
						.append(") D(").append(dSubTotal)
						.append(") L(").append(lSubTotal)
						.append(") ------------")
						.toString()
					);
					// send the rest of the line
					server_out_ps.println(line.substring(pos+"$EXP_INFO_CAT".length()));
				}
				else {
					// no matter what, always send the line
					server_out_ps.println(line);
				}
			}
			server_out_ps.flush();
		}
		catch (java.io.FileNotFoundException e) {
			Log.error_log.println(
                new StringBuffer("HTTPResponse::sendResponseFromTemplateFile exception ")
                .append(e.getMessage())
                .toString()
            );
            Log.error_log.print(Log.LOG_LEVEL_ALL, e);
			throw new HTTPException(
                404,
				new StringBuffer("File Not Found - Couldn't open file ")
				.append(fileName)
				.toString()
			);
		}
		catch (java.io.IOException e) {
			Log.error_log.println(
                new StringBuffer("HTTPResponse::sendResponseFromTemplateFile exception ")
                .append(e.getMessage())
                .toString()
            );
            Log.error_log.print(Log.LOG_LEVEL_ALL, e);
			throw new HTTPException(
                404,
				new StringBuffer("File I/O Error:")
				.append(fileName)
				.toString()
			);
		}
		finally {
			if ( dis != null ) {
				try {
					dis.close();
				}
				catch (Exception e) {
				}
			}
		}
	}
	
	/*
	 * This generates an HTTP response, whose body is the contents of the given file
	 */
	public void sendFile(String fileName) throws HTTPException {
		FilterInputStream fis = null;
		try {
			setHeader("Content-Type", WebContext.guessContentType(fileName));
			// open the file
			fis = new BufferedInputStream(new FileInputStream(fileName));
			// send headers
			flushHeaders();
			// copy the file into the response in chunks
			byte[] buf = new byte[1024];
			int bytesRead = 0;
			while( (bytesRead = fis.read(buf)) != -1) {
				server_out.write(buf,0,bytesRead);
			}
			server_out.flush();
		}
		catch (java.io.FileNotFoundException e) {
            Log.error_log.println(
                new StringBuffer("HTTPResponse::sendFile exception ")
                .append(e.getMessage())
                .toString()
            );
            Log.error_log.print(Log.LOG_LEVEL_ALL, e);
			throw new HTTPException(
                404,
				new StringBuffer("File Not Found - Couldn't open file ")
				.append(fileName)
				.toString()
			);
		}
		catch (java.io.IOException e) {
            Log.error_log.println(
                new StringBuffer("HTTPResponse::sendFile exception ")
                .append(e.getMessage())
                .toString()
            );
            Log.error_log.print(Log.LOG_LEVEL_ALL, e);
			throw new HTTPException(
                404,
				new StringBuffer("File I/O Error:")
				.append(fileName)
				.toString()
			);
		}
		finally {
			if ( fis != null ) {
				try {
					fis.close();
				}
				catch (Exception e) {
				}
			}
		}
	}

	public static String getAdStr() {
		int rand = Math.abs(WebContext.randomGenerator.nextInt());
		return new StringBuffer(
			"<a target=\"ExpressAdWindow\" href=\"http://ad.doubleclick.net/jump/express.vd.seek/;ord=")
			.append(rand)
			.append("\">")
			.append("<img src=\"http://ad.doubleclick.net/ad/express.vd.seek/;ord=")
			.append(rand)
			.append("\" border=\"1\" width=\"468\" height=\"60\">")
			.toString();
	}

	public static String getCrumbStr(Category cat) {
		if ( cat == null ) {
			return("<a href=\"http://www.portal.example/?svx=express_logo\" target=\"_top\"><font face=\"MS Sans Serif, Arial, Helvetica\" size=\"1\">GO</font></a> &gt; "+
				"<a href=\"/CategorySearch?\"><font face=\"MS Sans Serif, Arial, Helvetica\" size=\"1\">Express Search</font></a> &gt; ");
		}
		else {
			StringBuffer buf = new StringBuffer();
			Category a_cat = Category.getCat(cat.getParent(),false);
			while (a_cat != null) {
				buf.insert(0,
					new StringBuffer(
						" <a href=\"/CategorySearch?f=")
						.append(a_cat.getID())
						.append("\"><font face=\"MS Sans Serif, Arial, Helvetica\" size=\"1\">")
						.append(WebUtil.htmlEscape(a_cat.getName()))
						.append("</font></a> &gt;")
						.toString()
				);
				a_cat = Category.getCat(a_cat.getParent(),false);
			}
			return ("<a href=\"http://www.portal.example/?svx=express_logo\" target=\"_top\"><font face=\"MS Sans Serif, Arial, Helvetica\" size=\"1\">GO</font></a> &gt; "+
				"<a href=\"/CategorySearch?\"><font face=\"MS Sans Serif, Arial, Helvetica\" size=\"1\">Express Search</font></a> &gt; "+
				buf.toString()+
				"<font face=\"MS Sans Serif, Arial, Helvetica\" size=\"1\"> "+
				WebUtil.htmlEscape(cat.getName())+"</font>");
		}
	}

	public static String getFavoritesStr(UserProfile uProfile, String catID) {
		boolean bFound = false;
		StringBuffer buf = new StringBuffer();
		// get the favorites categories
		Vector favoritesCats = (Vector) uProfile.getCategoryList().clone();
		// insert the current catID if it is not there
		if ( favoritesCats.contains(catID) == false ) {
			favoritesCats.insertElementAt(catID, 0);
		}

		if ( favoritesCats.contains("_guide") ) {
			favoritesCats.removeElement("_guide");
			uProfile.unSubscribeCategory("_guide");
		}

		// the Web category is always shown first, so drop it from the list
		favoritesCats.removeElement("Web");

		Category web_cat = Category.getCat("Web", true);

		// add the default catagory always
		buf.append("<tr><td width=10><img src=\"/images/dot_clear.gif\" width=10 height=1></td>");
		if ( web_cat.getID().equals(catID) ) {
			bFound = true;
			buf.append("<td  width=\"99%\" bgcolor = \"#ffffff\">");       
			buf.append("<a class=\"BLACK\" style=\"color: #6666cc\" href=\"/Category?cat="+web_cat.getID()+"\""
				+ "><font  size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\"><b>"+WebUtil.htmlEscape(web_cat.getName())
				+ "</b></font></a></td>");                                                       
		}                                                                                            
		else {                                                                                       
			buf.append("<td width=\"99%\" >");                                                  
			buf.append("<a class=\"WHITE\" style=\"color: white\" href=\"/Category?cat="+web_cat.getID()+"\""
				+ "><font color=\"#ffffff\"  size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\">"+WebUtil.htmlEscape(web_cat.getName())
				+ "</font></a></td>");                                                                                             
		}                                

		 buf.append("</tr>\r\n");

		buf.append("<tr><td colspan=2 height=5><spacer type=block height=5></td></tr>");

		Category a_cat;
		for ( int i=0 ; i<favoritesCats.size() ; i++ ) {
			a_cat = Category.getCat((String)favoritesCats.elementAt(i), false);
			if ( a_cat == null || a_cat.isFolder() ) continue;
			buf.append("<tr><td width=10><img src=\"/images/dot_clear.gif\" width=10 height=1></td>");
			if ( a_cat.getID().equals(catID) ) {
				bFound = true;
				buf.append("<td width=\"99%\" bgcolor = \"#ffffff\">");
				buf.append("<a class=\"BLACK\" style=\"color: #6666cc\" href=\"/Category?cat="+a_cat.getID()+"\""
					+"><font  size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\"><b>"+WebUtil.htmlEscape(a_cat.getName())
					+"</b></font></a></td>");
			}
			else {
				buf.append("<td width=\"99%\" >");
				buf.append("<a class=\"WHITE\" style=\"color: white\" href=\"/Category?cat="+a_cat.getID()+"\""
					+"><font color=\"#ffffff\"  size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\">"+WebUtil.htmlEscape(a_cat.getName())
					+"</font></a></td>");
			}
			buf.append("</tr>\r\n");
		}

		buf.append("<tr><td colspan=2 height=10><spacer type=block height=10></td></tr>");

		buf.append("<tr><td width=10><img src=\"/images/dot_clear.gif\" width=10 height=1></td>");
		if ( bFound == false ) {
			buf.append("<td  width=\"99%\" bgcolor = \"#ffffff\" align=right>");
			buf.append("<font size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\"><a class=\"BLACK\" style=\"color: #6666cc\" href=\"/CategorySearch\"><b>More...</a></b>" +	"&nbsp;&nbsp;&nbsp;</font></td>");
		}
		else {
			buf.append("<td width=\"99%\" align=right>");
			buf.append("<font color=\"#ffffff\"  size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\">" +
				"<a class=\"WHITE\" style=\"color: white\" href=\"/CategorySearch\">More..." +
				"</a>&nbsp;&nbsp;&nbsp;</font></td>");
		}
		buf.append("</tr>\r\n");

		buf.append("<tr><td colspan=2 height=2><spacer type=block width=2></td></tr>\r\n");
		return buf.toString();
	}
}
