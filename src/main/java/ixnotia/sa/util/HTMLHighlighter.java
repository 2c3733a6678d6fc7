/*
 * Fetches an HTML or plain-text page, or reads a saved copy of one, and writes a version with
 * search terms wrapped in highlight markup. Along the way it also writes an unmodified copy and a
 * copy holding only the image and base tags. highlight() opens the input and output streams and
 * skips an HTTP status header embedded in the body. processData() then walks the input one byte at
 * a time: each '<' goes to DoTag, which tracks tag state and points links and frames back through
 * the local server, and each text run goes to CheckTerms, which finds the matches. The field data
 * holds the current lookahead byte, and every step must leave it on the first byte it has not
 * consumed. A static cache maps URLs to saved original files so a later request can skip the
 * network.
 */
package ixnotia.sa.util;

import ixnotia.sa.dsearch.UserProfile;
import ixnotia.sa.wserver.HTTPResponse;
import ixnotia.sa.wserver.WebContext;
import ixnotia.sa.wserver.WebServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringBufferInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.BitSet;
import java.util.Hashtable;

public class HTMLHighlighter implements Runnable
{
    /**
     * Supplies the URL and terms and receives the status, document name, content type and match
     * count; when it is null, highlight() returns 0 at once and link and frame rewriting is
     * skipped.
     */
    private HLPage      hlpage;
    /**
     * Taken from hlpage in highlight(); notifyProgress flushes the outputs before signalling it,
     * so a listener can read the partly written files.
     */
    private SyncObject  progressNotify;

    /**
     * The only input stream; read() is the single reader on the parsing path, apart from the
     * header lines consumed through a DataInputStream in highlight().
     */
    private  BufferedInputStream bis;
    /**
     * Highlighted output; write(int), write(String) and writeHL go here, while writeOrg and
     * writeImg bypass it.
     */
    private  BufferedOutputStream  bosHLDoc;
    /**
     * Unmodified copy of the page; it is null in highlightString, on the cached-file path, and
     * after the non-text branch hands its stream over to bosHLDoc.
     */
    private  BufferedOutputStream  bosDoc;
    /**
     * Receives only img and base tags plus the HTML wrapper for plain text; writeImg does nothing
     * while it is null.
     */
    private  BufferedOutputStream  bosImgDoc;
    
    private String baseURL;
    /**
     * Host with ":port" appended only when the URL names a port; used for root-relative links such
     * as "/x.html".
     */
    private String baseHost;

    private String[] terms;
    private boolean bold = true;
    private boolean raiseFont = false;
    private boolean changeColor = true;
    private boolean blink = false;
    private String color = "FF0000";

    private static final String spaceChars = " \r\n\t";
    private static final String spaceEquivChars = " \r\n\t:/."; 
    /**
     * Lookahead byte of the input, or -1 at end of stream; DoTag and CheckTerms both return with
     * it on the first byte they did not use.
     */
    private int data;
    /**
     * Counts matches in document order and numbers the named anchors, so the first match is
     * "_EXP_M0".
     */
    private int total_match;
    /**
     * When true, each match is preceded by a named anchor; highlightString turns it off.
     */
    private boolean addLocalAnchor = true;
    /**
     * Shared by all instances and accessed only through the synchronized static methods; initCache
     * must run before highlight(), because getCacheName dereferences it.
     */
    public static HashQueue urlCache;
    /**
     * hasBase records that the page has its own base tag; doneBase stops checkAndWriteBase from
     * emitting more than once.
     */
    private boolean hasBase = false;
    private boolean doneBase = false;
    private boolean inBold = false;
    private boolean inScript = false;
    private boolean inFrameSet = false;
    private boolean inNoFrames = false;
    private boolean inApplet = false;
    private boolean inTitle = false;
    private boolean inBody = false;
    private boolean endBody = false;
    private boolean inAnchor = false;
    private boolean inStyle = false;
    /**
     * Raw text of the most recent opening <a> tag; CheckTerms writes it again after a match anchor
     * has closed the open link.
     */
    private String lastAnchorString;
    /**
     * Set when the input is a cached file, where bosDoc is null; it lets writeAd and
     * writeMatchFrameLogic still emit their scripts on that path.
     */
    private boolean highlight_cache = false;
    private boolean foundFrameset = false;
    private boolean doneAd = false;
    /**
     * Cleared between <title> and </title> so that the BASE tag is not placed inside the title.
     */
    private boolean writeBaseFlag = true;
    private boolean doneMatchFrame = false;
    public static final String MATCH_NAME_PREFIX = "_EXP_M";
    /**
     * Stays -1 when the server sends no length; in that case progress is reported in bytes instead
     * of percent.
     */
    private long content_length = -1;
    /**
     * length is an estimate of the bytes that can be read so far, raised by bis.available();
     * consumed counts the bytes actually returned by read().
     */
    private long length;
    private long consumed;
    /**
     * Banner markup that is built in highlight() and inserted by writeAd on top-level pages.
     */
    private String logo_str = "";

    /**
     * Prefix placed before the original file's name to form the name of the image-tag copy.
     */
    public static String IMGFILE = "img_";

    /**
     * Both constructors copy the display options from the profile; the hlpage-less form can only
     * use highlightString, since highlight() returns 0 without a page.
     */
    public HTMLHighlighter(HLPage hlpage, UserProfile prof)
    {
	this.hlpage = hlpage;
	configHighlightOptions(prof);
    }
    
    public HTMLHighlighter(UserProfile prof)
    {
	configHighlightOptions(prof);
    }
    
    /**
     * A null profile keeps the defaults: bold, a colour change to FF0000, no larger font and no
     * blink.
     */
    private void configHighlightOptions(UserProfile prof) {
	if (prof != null) {
	    bold = prof.getBold();
	    raiseFont = prof.getRaiseFont();
	    blink = prof.getBlink();
	    changeColor = prof.getChangeColor();
	    color = WebUtil.toHexColorString(prof.getColor());
	}
    }

    public void setBold(boolean value) { this.bold = value; }
    public void setRaiseFont(boolean value) { this.raiseFont = value; }
    public void setBlink(boolean value) { this.blink = value; }
    public void setColor(int value) 
	{ this.color = WebUtil.toHexColorString(value); }
    public void setChangeColor(boolean value) { this.changeColor = value; }

    private String resolveRelativeURL(String url) {
	if (baseURL == null || baseURL.length() <= 0) {
	    return null;
	}

	if ((url.length() <= 0)) {
	    return baseURL;
	}

	if (url.indexOf("http://") == 0) {
	    return url;
	}

	if (url.charAt(0) == '/') {
	    return "http://" + baseHost + url;
	}

	if (url.indexOf("./") == 0) {
	    if (url.length() > "./".length()) {
		url = url.substring("./".length());
	    } else {
		url = "";
	    }
	}

	// Each leading "../" raises off by one and is removed, so off ends up as the number of levels
	// to climb.
	int off = 0;
	int num;
	while (url.indexOf("../") == 0) {
	    off++;
	    if (url.length() > "../".length()) {
		url = url.substring("../".length());
	    } else {
		url = "";
	    }
	}

	// The trailing '/' is dropped first so that lastIndexOf finds the end of the parent segment,
	// not the end of the current directory.
	String result = baseURL;
	if (off > 0) {
	    if (result.charAt(result.length() - 1) == '/') {
		try {
		    result = result.substring(0, result.length() - 1);
		} catch (StringIndexOutOfBoundsException e) {
		    result = "";
		}
	    }
	    // strip one path segment for each "../"
	    for (; off > 0 && (num = result.lastIndexOf("/")) != -1; off--) {
		try {
		    result = result.substring(0, num);
		} catch (StringIndexOutOfBoundsException e) {
		    result = "";
		}
	    }
	}

	if ((result.charAt(result.length() - 1) != '/') &&
	    (url.length() > 0) &&
	    (url.charAt(0) != '/')) {
	    url = "/" + url;
	}
	return result + url;
    }
    
    /**
     * Returns the next byte, or -1 at end of stream. Progress updates happen when consumed passes
     * the estimate: on the first byte length goes from 0 to 1, then available() (say 4095) raises
     * it to 4096, so the next update comes only after 4096 bytes.
     */
    private int read() throws IOException {
	int k = bis.read();
	if (k == -1) {
	    return k;
	}
	consumed++;
	if (consumed > length) {
	    length++;
	    notifyRetrieveStatusChange();
	}
	return k;
    }

    private void write(int k) throws IOException {
	bosHLDoc.write(k);
	if (bosDoc != null) {
	    bosDoc.write(k);
	}
    }
    
    /**
     * String.getBytes(int,int,byte[],int) keeps the low eight bits of each char, which matches
     * read() turning each byte into one char.
     */
    private void write(String s) throws IOException {
	byte buf[] = new byte[s.length()];
	s.getBytes(0, s.length(), buf, 0);
	bosHLDoc.write(buf);
	if (bosDoc != null) {
	    bosDoc.write(buf);
	}
    }

    /**
     * Writes to the unmodified copy only; DoTag pairs it with writeHL so the two files get the
     * original and the rewritten tag.
     */
    private void writeOrg(String s) throws IOException {
	byte buf[] = new byte[s.length()];
	s.getBytes(0, s.length(), buf, 0);
	if (bosDoc != null) {
	    bosDoc.write(buf);
	}
    }

    private void writeHL(String s) throws IOException {
	byte buf[] = new byte[s.length()];
	s.getBytes(0, s.length(), buf, 0);
	bosHLDoc.write(buf);
    }

    /**
     * Writes nothing while the image copy is not open, as in highlightString and after the
     * non-text branch closes it.
     */
    private void writeImg(String s) throws IOException {
	if (bosImgDoc != null) {
	    byte buf[] = new byte[s.length()];
	    s.getBytes(0, s.length(), buf, 0);
	    bosImgDoc.write(buf);
	}
    }

    /**
     * Emits a banner script into the highlighted output once at most, at body start or before the
     * first text.
     */
    private void writeAd() throws IOException {
	// Write out the advertisement table
	if (doneAd) {
	    return; 
	}
        // Skipped when there is no copy to serve (highlightString), in a frameset page, or inside
        // a script, where the inserted SCRIPT would land inside script text.
        if ((bosDoc == null && !highlight_cache) || 
	    (foundFrameset) || 
	    (inScript)) {
	    return;
	}
	// The script writes the banner with the logo when the page is the top window, or without the
	// logo when its parent frame's pageName starts with a fixed marker; the images are loaded from
	// the local server port.
	writeHL("<SCRIPT LANGUAGE=\"JavaScript\">\r\n");
	writeHL("<!--\r\n");
	writeHL("\tif (self == top )");

	writeHL("{\r\n");
	writeHL("\t\tdocument.write('<table bgcolor=\"#cccccc\" cellspacing=0 cellpadding=0 border=0 width=\"100%\"><tr><td colspan=2  height=3><img src=\"http://localhost:" + WebContext.getPort() + "/images/dot_clear.gif\" width=1 height=1></td></tr>" +
			"<tr><td align=center valign=top nowrap>" + logo_str + "<img src=\"http://localhost:" + WebContext.getPort() + "/images/dot_clear.gif\" width=5 height=1></td>" +
			"<td align=center>" + HTTPResponse.getAdStr() + "</td></tr>" +
			"<tr><td colspan=2 height=4><img src=\"http://localhost:" + WebContext.getPort() + "/images/dot_clear.gif\" width=1 height=1></td></tr>" +
			"<tr><td  colspan=2 height=1 bgcolor=\"#000000\"><img src=\"http://localhost:" + WebContext.getPort() + "/images/dot_clear.gif\" width=1 height=1></td></tr>" +
			"</table>');\r\n");

	writeHL("} else ");
	writeHL("{\r\n");
	writeHL("\tif ((self.parent) &&(self.parent.pageName) && (self.parent.pageName.indexOf(\"GO_Network_Express_View_Page\") == 0))");
	writeHL("{\r\n");
	writeHL("\tdocument.write('<table bgcolor=\"#cccccc\" cellspacing=0 cellpadding=0 border=0 width=\"100%\"><tr><td colspan=2  height=3><img src=\"http://localhost:" + WebContext.getPort() + "/images/dot_clear.gif\" width=1 height=1></td></tr>" +
			"<tr><td align=center valign=top nowrap>"  + "<img src=\"http://localhost:" + WebContext.getPort() + "/images/dot_clear.gif\" width=5 height=1></td>" +
			"<td align=center>" + HTTPResponse.getAdStr() + "</td></tr>" +
			"<tr><td colspan=2 height=4><img src=\"http://localhost:" + WebContext.getPort() + "/images/dot_clear.gif\" width=1 height=1></td></tr>" +
			"<tr><td  colspan=2 height=1 bgcolor=\"#000000\"><img src=\"http://localhost:" + WebContext.getPort() + "/images/dot_clear.gif\" width=1 height=1></td></tr>" +
			"</table>');\r\n");
	writeHL("\t}\r\n");

	writeHL("}\r\n");
	writeHL("//-->\r\n");	
	writeHL("</SCRIPT>\r\n");	
	doneAd = true;
    }

    /**
     * Emits a script once that, when the page is shown inside the expected parent frameset, loads
     * the local ControlFrame view into frames[1] with the page URL and the terms.
     */
    private void writeMatchFrameLogic() throws IOException {
	if (doneMatchFrame) {
	    return;
	}

	// The same gate as writeAd, except that a frameset page still gets this script.
	if ((inScript) || ((bosDoc == null) && (!highlight_cache))) {
	    return;
	}

	writeHL("<SCRIPT LANGUAGE=\"JavaScript\">\r\n");
	writeHL("<!--\r\n");

	// Write out the matchFrame[url] logic.

	writeHL("\tvar e_docURL" + " =\"" + jsStringText(hlpage.getURLString()) + 
		"\";\r\n");

	writeHL("\tif ((self.parent) && (self.parent.pageName) && ");
	writeHL("(self.parent.pageName.indexOf(\"GO_Network_Express_View_Page\") == 0)){\r\n");
        writeHL("\t\tvar e_matchURL = \"http://localhost:" + WebContext.getPort() + "/ControlFrame?pg=" + WebUtil.escape(hlpage.getURLString()) + "&qt=" + WebUtil.escape(hlpage.getTermsString()));
	
	
	// frame=1 tells the control view that the page contained a frameset at the point this runs.
	if (foundFrameset) {
	    writeHL("&frame=1");
	} else {
	    writeHL("&frame=0");
	}

	writeHL("\";\r\n");
        writeHL("\t\tparent.frames[1].location.replace(e_matchURL);\r\n");

	writeHL("\t}\r\n");

	writeHL("//-->\r\n");	
	writeHL("</SCRIPT>\r\n");	
	doneMatchFrame = true;
    }

    /**
     * Escapes text for use inside a JavaScript string literal; null gives "".
     */
    static String jsStringText(String s) {
	if (s == null) {
	    return "";
	}
	StringBuffer sb = new StringBuffer(s.length() + 16);
	for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    // Backslash and both quote kinds get a backslash, so the value cannot end the literal
	    // early.
	    if (c == '\\' || c == '"' || c == '\'') {
		sb.append('\\').append(c);
	    } else if (c < 0x20 || c == '<' || c == '>' || c == '&' ||
		       c == '\u2028' || c == '\u2029') {
		String hex = Integer.toHexString(c);
		sb.append("\\u");
		for (int j = hex.length(); j < 4; j++) {
		    sb.append('0');
		}
		sb.append(hex);
	    } else {
		sb.append(c);
	    }
	}
	return sb.toString();
    }

    /**
     * Replaces the five HTML-special characters with entities for use in text and quoted
     * attributes; null gives "".
     */
    static String htmlText(String s) {
	if (s == null) {
	    return "";
	}
	StringBuffer sb = new StringBuffer(s.length() + 16);
	for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    switch (c) {
	    case '&': sb.append("&amp;"); break;
	    case '<': sb.append("&lt;"); break;
	    case '>': sb.append("&gt;"); break;
	    case '"': sb.append("&quot;"); break;
	    case '\'': sb.append("&#39;"); break;
	    default: sb.append(c);
	    }
	}
	return sb.toString();
    }

    /**
     * Writes a BASE tag pointing at baseURL to the highlighted, original and image copies, so
     * relative links keep working in the saved files.
     */
    private void checkAndWriteBase() throws IOException {
	if ((!hasBase) && (!doneBase) && (baseURL != null)) {
	    write("<BASE HREF=\"" + baseURL + "\">\r\n");
	    if (bosImgDoc != null) {
		writeImg("<BASE HREF=\"" + baseURL + "\">\r\n");
	    }
	}
	// Set even when nothing was written, so a base tag seen later in the page cannot cause an
	// extra BASE tag.
	doneBase = true;
    }

    /**
     * Raises the estimate by the bytes already buffered and reports a percentage when the length
     * is known and the result is at most 100; for example, 4096 of 8192 gives "50%". Otherwise it
     * reports a byte count.
     */
    private void notifyRetrieveStatusChange() throws IOException {
	int available = bis.available();
	length += available;
	if (hlpage != null) {
	    if (content_length > 0) {
		int percentage = (int)((100.0 * length) / content_length);
		if (percentage <= 100) {
		    hlpage.setRetrieveStatus(percentage + "%");
		    return;
		}
	    }
	    hlpage.setRetrieveStatus(length + " bytes");
	}
    }

    /**
     * highlight() sends 1, 2, 3 and 4 in that order on success, and setErrorStatus sends 5.
     */
    private void notifyStatusChange(int status) {
        if (hlpage != null)
	    hlpage.setStatus(status);
    }

    // Notify observer of progress made so far
    private void notifyProgress() throws IOException
    {
	// Flushing first means a listener woken by notifyChange finds the data so far already in the
	// files.
	if (bosHLDoc != null) {
	    bosHLDoc.flush();
	}	
	if (bosDoc != null) {
	    bosDoc.flush();
	}    
	if (bosImgDoc != null) {
	    bosImgDoc.flush();
	}	
	if (progressNotify != null)
	    progressNotify.notifyChange();
    }
    
    // deal with characters between < >. treat as word terminator
    private void DoTag() throws IOException
    {
 	// Precondition: data is '<'. The method reads up to the closing '>' into sb and takes s as the
 	// text up to the first byte that is not a letter, digit or '/', so "<a href=x>" gives s = "<a"
 	// and "<!--" gives s = "<". It updates the state flags, rewrites some tags, writes the tag,
 	// and leaves data on the byte after '>'.
 	StringBuffer  sb = new StringBuffer();
	String s = null;

	try {
	    sb.append((char)data);
	    while ((data = read()) != -1)
	    {
		if (s == null && 
		    ! Character.isLetterOrDigit((char)data) && 
		    data != '/') {
		    s = new String(sb);
		}
		sb.append((char)data);
		if (data == '>')
		{
		    int l = sb.length();
		    // only if it contains --> is it a comment
		    try {
			// A comment opened by "<!--" goes on past any '>' not preceded by "--"; tags too short
			// for these indexes throw, are caught, and end at the first '>'.
			if (sb.charAt(1) == '!' && 
			    sb.charAt(2) == '-' && 
			    sb.charAt(3) == '-' &&
			    (sb.charAt(l - 2) != '-' || sb.charAt(l - 3) != '-')) {
			    continue;
			}
		    } catch (StringIndexOutOfBoundsException e) {}
		    break;
		}
	    }
	    if (s == null)
		s = new String(sb);	// the document ends inside the tag name
	    
	    // Loads the lookahead byte that processData and CheckTerms expect, unless the stream has
	    // already ended.
	    if (data != -1) 
		data = read();
	    String tstr = new String(sb);
	    if (s.equalsIgnoreCase("<b"))
		inBold = true;
	    if (s.equalsIgnoreCase("</b"))
		inBold = false;
	    if (s.equalsIgnoreCase("<base"))
		hasBase = true;
	    if (s.equalsIgnoreCase("<applet"))
		inApplet = true;
	    if (s.equalsIgnoreCase("</applet"))
		inApplet = false;
	    if (s.equalsIgnoreCase("<title"))
		inTitle = true;
	    if (s.equalsIgnoreCase("</title"))
		inTitle = false;
	    if (s.equalsIgnoreCase("<frameset")) {
		inFrameSet = true;
		foundFrameset = true;
	    }
	    if (s.equalsIgnoreCase("</frameset"))
		inFrameSet = false;
	    if (s.equalsIgnoreCase("<noframes"))
		inNoFrames = true;
	    if (s.equalsIgnoreCase("</noframes"))
		inNoFrames = false;
	    if (s.equalsIgnoreCase("<script"))
		inScript = true;
	    if (s.equalsIgnoreCase("</script"))
		inScript = false;
	    if (s.equalsIgnoreCase("<a")) {
		inAnchor = true;
		lastAnchorString = tstr;
	    }
	    if (s.equalsIgnoreCase("</a"))
		inAnchor = false;
	    if (s.equalsIgnoreCase("<style"))
		inStyle = true;
	    if (s.equalsIgnoreCase("</style"))
		inStyle = false;
	    if (s.equalsIgnoreCase("<body"))
		inBody = true;
	    if (s.equalsIgnoreCase("</body")) {
		inBody = false;
		endBody = true;
	    }
	    if (s.equalsIgnoreCase("<img")) {
		writeImg(tstr);
	    }
	    if (s.equalsIgnoreCase("<base")) {
		writeImg(tstr);
		if (baseURL == null || baseHost == null) {
		    String lower = tstr.toLowerCase();
		    int p = -1;
		    if ((p = lower.indexOf("href=")) != -1) {
			int off = p + "href=".length();
			while (off < lower.length() && 
			       (lower.charAt(off) == '"' || 
				lower.charAt(off) == ' ')) {
			    off++;
			}
			if (baseURL == null) {
			    baseURL = tstr.substring(off, 
						     lower.lastIndexOf("/") + 1);
			    if (baseHost == null && 
				baseURL.indexOf("http://") == 0) {
				baseHost = baseURL.substring("http://".length(), 
							     baseURL.indexOf("/", "http://".length() + 1));
			    }
			}
		    }
		}
	    }
	    if (s.equalsIgnoreCase("<title")) {
		writeBaseFlag = false;
	    } else if (s.equalsIgnoreCase("</title")) {
		writeBaseFlag = true;
	    } else if ((! s.equalsIgnoreCase("<head") &&
		! s.equalsIgnoreCase("</head") &&
		! s.equalsIgnoreCase("<html") &&
		! s.equalsIgnoreCase("<isindex") &&
		! s.equalsIgnoreCase("<meta") &&
		! s.equalsIgnoreCase("<link") &&
		! s.equalsIgnoreCase("<base") &&
		! s.equalsIgnoreCase("</base") &&
		! s.equalsIgnoreCase("<") &&
		! s.equalsIgnoreCase("<name") &&
		writeBaseFlag) ||
		((s.equalsIgnoreCase("<body") ||
		  s.equalsIgnoreCase("<frameset")) &&
		 (! inScript))) {
		    checkAndWriteBase();
		}
	    // The match-frame script goes at the end of the page, or at the frameset, which has no
	    // body to hold it.
	    if (s.equalsIgnoreCase("</html") ||
		((! inScript) && s.equalsIgnoreCase("<frameset"))) {
		writeMatchFrameLogic();
	    }
	    // An applet without a codebase gets one pointing at baseURL, so its classes load from the
	    // original site; the return skips the default write below.
	    if (s.equalsIgnoreCase("<applet")) {
		if (tstr.toLowerCase().indexOf("codebase=") == -1) {
		    if (baseURL != null) {
			// write out tag thru applet then add the codebase tags
			write(tstr.substring(0, s.length()));
			write(" codebase=\"" + baseURL + "\" ");
			write(tstr.substring(s.length()));
			return;
		    } 
		}
	    } else if (s.equalsIgnoreCase("<base")) {
		// A base tag without an href gets one from baseURL.
		if (tstr.toLowerCase().indexOf("href=") == -1) {
		    // base tag without href: add one pointing at baseURL
		    write(tstr.substring(0, s.length()));
		    write(" href=\"" + baseURL + "\" ");
		    write(tstr.substring(s.length()));
		    return;
		}
	    } else if (s.equalsIgnoreCase("<link")) {
		int off;
		String url;
		s = tstr.toLowerCase();
		if ((off = s.indexOf("href=")) != -1) {
		    off += "href=".length();
		} else {
		    write(tstr);
		    return;
		}

		// Together with the "http:" check below, any link tag whose text contains a colon is
		// written unchanged, so only hrefs without a scheme are resolved.
		if (s.indexOf(":") != -1 &&		
		    s.indexOf("http://") == -1) {
		    write(tstr);
		    return;
		}

		if (s.charAt(off) == '"') {
		    off++;
		}

		if (s.indexOf("http:") != -1) {
		    write(tstr);
		    return;
		}
		
		// write out contents upto the end of href=
		write(tstr.substring(0, off));

		int e = off;
		url = "";
		while (tstr.charAt(e) != '"' && 
		       tstr.charAt(e) != ' ' && 
		       tstr.charAt(e) != '>') {
		    e++;
		}
		if (e > off) {
		    try {
			url = tstr.substring(off, e);
		    } catch (StringIndexOutOfBoundsException ex) {
			url = "";
		    }
		} 
		
		String tmp;
		if ((tmp = resolveRelativeURL(url)) != null) {
		    write(tmp);
		}
		write(tstr.substring(e));
		return;

	    } else if (s.equalsIgnoreCase("<meta")) {
		s = tstr.toLowerCase();
		int off;
		if ((off = s.indexOf("url=")) != -1) {
		    off += "url=".length();
		} else {
		    write(tstr);
		    return;
		}
		
		if (s.charAt(off) == '"') {
		    off++;
		}

		if (s.indexOf("http:") != -1) {
		    write(tstr);
		    return;
		}
		
		// write out contents upto the end of url=
		write(tstr.substring(0, off));

		if (s.charAt(off) == '/') {
		    write("http://" + baseHost);
		} else {
		    write(baseURL);
		}
		
		write(tstr.substring(off));
		return;
	    } else if (!inScript && hlpage != null && (s.equalsIgnoreCase("<a") || 
				     s.equalsIgnoreCase("<area"))) {
		s = tstr.toLowerCase();
		int off;
		String url;
		if ((off = s.indexOf("href")) != -1) {
		    off += "href".length();
		    url = "";
		} else {
		    write(tstr);
		    return;
		}
		while (s.charAt(off) == '"' || s.charAt(off) == '=' || s.charAt(off) == ' ')
		    off++;

		int e = off;
		while (s.charAt(e) != '"' && s.charAt(e) != ' ' && s.charAt(e) != '>')  {
		    e++;
		}

		if (e <= off) {
		    write(tstr);
		    return;
		}

		try {
		    url = tstr.substring(off, e);
		} catch (StringIndexOutOfBoundsException ex) {}

		if (url.length() <= 0) {
		    write(tstr);
		    return;
		}

		// A "#name" link is sent to the highlighted file on the local server, since the browser
		// shows that file and not the original URL.
		if (url.charAt(0) == '#') {
		    // local anchor: point it into the highlighted document
		    url = "http://localhost:" + WebContext.getPort() + "/" + "hldocs" + "/" + hlpage.getHLDocName() + url;
		    String nTag = tstr.substring(0, off) + 
			url + 
			tstr.substring(e);
		    // When this is the open link, lastAnchorString takes the rewritten tag, so a link
		    // reopened after a match keeps the new target.
		    if (lastAnchorString != null && 
			lastAnchorString.compareTo(tstr) == 0) {
			lastAnchorString = nTag;
		    }
		    writeHL(nTag);
		    writeOrg(tstr);
		    return;
		}

		int p;
		if ((p = url.indexOf(":")) != -1 && 
		    !(url.indexOf("http://") != -1 && 
		      url.indexOf("http://") <= p)) {
		    write(tstr);
		    return;
		}

		if (url.indexOf("http://") == -1) {
		    String tmp;
		    if ((tmp = resolveRelativeURL(url)) != null) {
			url = tmp;
		    }
		}
		
		if (!WebUtil.isHTMLPage(url)) {		
		    write(tstr);
		    return;
		}
		    
		// Sends the link through the local HLPage handler with the same terms, so following a link
		// highlights the next page too.
		String nUrl = "http://localhost:" + WebContext.getPort() + "/HLPage?pg=" + WebUtil.escape(url) + "&qt=" + WebUtil.htmlEscape(WebUtil.escape(hlpage.getTermsString()));

		String nTag = tstr.substring(0, off) + 
		    nUrl + 
		    tstr.substring(e);
		if (lastAnchorString != null && 
		    lastAnchorString.compareTo(tstr) == 0) {
		    lastAnchorString = nTag;
		}
		writeHL(nTag);

		writeOrg(tstr);
		
		return;
	    } else if (hlpage != null && s.equalsIgnoreCase("<frame")) {
		s = tstr.toLowerCase();
		int off;
		String url;
		if ((off = s.indexOf("src=")) != -1) {
		    off += "src=".length();
		    url = "";
		} else {
		    write(tstr);
		    return;
		}

		while (off < s.length() && s.charAt(off) == '"') {
		    off++;
		}

		int e = off;
		while (s.charAt(e) != '"' && s.charAt(e) != ' ' && s.charAt(e) != '>')  {
		    e++;
		}
		
		if (e <= off) {
		    write(tstr);
		    return;
		}

		try {
		    url = tstr.substring(off, e);
		} catch (StringIndexOutOfBoundsException ex) {}
		
		if (url.length() <= 0) {
		    write(tstr);
		    return;
		}
		
		if (url.indexOf("http://") == -1) {
		    String tmp;
		    if ((tmp = resolveRelativeURL(url)) != null) {
			url = tmp;
		    }
		}

		if (!WebUtil.isHTMLPage(url)) {		
		    write(tstr);
		    return;
		}

		
		// write out the start < to the position of the url 
		String nUrl = "http://localhost:" + WebContext.getPort() + "/HLPage?pg=" + WebUtil.escape(url) + "&qt=" + WebUtil.htmlEscape(WebUtil.escape(hlpage.getTermsString())); 
		
		// Adds a double quote to the head and to the tail when they do not already end or start
		// with one.
		String nTag = "";
		String head = tstr.substring(0, off);
		if (head.length() > 0) {
		    if (head.charAt(head.length() - 1) == '"') {
			nTag = head;
		    } else {
			nTag = head + "\"";
		    }
		}
		nTag +=  nUrl;
		
		// write the url then the clipping of the url to the end of 
		// the <tag
		String tail = tstr.substring(e);
		if (tail.length() > 0) {
		    if (tail.charAt(0) == '"') {
			nTag +=  tail;
		    } else {
			nTag +=  tail + "\"";
		    }
		}
		writeHL(nTag);
		writeOrg(tstr);
		return;
	    }

	    // default behavior, just write out string
	    write(tstr);

	    if (s.equalsIgnoreCase("<body")) {
		writeAd();
	    }
	} finally {
	    notifyProgress();
	}
    }

    /**
     * Accepts a match end when it reaches the end of the text, is followed by a character that is
     * not a letter or digit, or is followed by one of WebUtil.stemming's strings; if "s" is in
     * that list, "run" matches in "runs".
     */
    private boolean checkStemming(String str, int off) {
	int length = str.length();
	if (off < length && Character.isLetterOrDigit(str.charAt(off))) {
	    for (int i = 0; i < WebUtil.stemming.length; i++) {
		int tlength = WebUtil.stemming[i].length();
		if ((tlength + off) <= length && 
		    WebUtil.stemming[i].equals(str.substring(off, off + tlength))) {
		    return true;
		}
	    }
	    return false;
	}
	return true;
    }

    // Check for terms
    private void CheckTerms() throws IOException
    {
	// Precondition: data is text, not '<', whitespace or -1. Text seen before any body tag counts
	// as the body start, so the BASE tag and banner are written before it.
	if (!inBody && !endBody) {
	    inBody = true;
	    checkAndWriteBase();
	    writeAd();
	}
	StringBuffer  sb = new StringBuffer();
	StringBuffer  csb = new StringBuffer();
	boolean inSpace = false;
	String cstr;
	// sb keeps the run exactly as read, up to the next '<'; csb collapses each whitespace run to
	// one space, so terms match across line breaks and repeated spaces.
	while ((data != -1) && (data != '<'))
	{
	    sb.append((char)data);
	    if (spaceChars.indexOf(data) != -1) {
		if (! inSpace) {
		    inSpace = true;
		    csb.append(' ');
		}
	    } else {
		inSpace = false;
		csb.append((char)data);
	    }
	    data = read();
	}

	String str = new String(sb);
	cstr = new String(csb);

	// Find all terms in our string
	BitSet starts = new BitSet(cstr.length() + 1);
	BitSet ends = new BitSet(cstr.length() + 1);

	int i;
	for (i = 0; i < terms.length; i++)
	{
	    String term = terms[i];
	    String myString = cstr;
	    int loc = 0;

	    // An all-lowercase term is matched against lowercased text, which makes it ignore case; a
	    // term with any capital letter matches only exact case.
	    if (term.toLowerCase().equals(term))
		myString = cstr.toLowerCase();

	    while (loc < myString.length())
	    {
		int off = myString.indexOf(term, loc); 
		if (off == -1)
		    break;
		
		// match only at a word start, allowing stemming suffixes at the end

		if (((off == 0) || (!Character.isLetterOrDigit(myString.charAt(off - 1))))  && 
		    checkStemming(myString, off + term.length())) {
		    starts.set(off);
		    ends.set(off + term.length());
		}
		loc = off + term.length();
	    }
	}
	
	// Write out document, adding HTML highlighting
	int j, k;
	// j walks the raw text and k the compacted text. For raw "a  b" (two spaces), compacted "a b":
	// 'a' is k=0, the first space stays at k=1 because the next char is also a space, the second
	// space is k=1, and 'b' is k=2.
	for (j = k = 0; j < str.length(); j++)
	{
	    if (starts.get(k))
	    {
		if (addLocalAnchor) {
		    String anchor = "<a name=\"" + MATCH_NAME_PREFIX + total_match + "\">";
		    // A named anchor cannot sit inside an open link, so the link is closed first; it is
		    // reopened from lastAnchorString only when that tag had no name, otherwise the match
		    // anchor stands alone.
		    if (inAnchor) {
			if (lastAnchorString.toLowerCase().indexOf("name=") != -1) {
			    writeHL("</a>" + anchor);
			} else {
			    writeHL("</a>" + anchor + "</a>" + lastAnchorString);
			}
		    } else {
			writeHL(anchor + "</a>");
		    }
		}
		total_match++;
		if (raiseFont) {
		    writeHL("<BIG>");		    
		}
		// No extra <B> when the text is already inside bold, so the nesting of the page's own bold
		// tags stays as it was.
		if (!inBold && bold) {
		    writeHL("<B>");
		}
		writeHL("<font STYLE=\"background:#ffff00\" ");
		if (changeColor) {
		    writeHL("color=\"#" + color + "\"");
		}
		writeHL(">");
		if (blink) {
		    writeHL("<blink>");
		}
	    }

	    write(str.charAt(j));

	    // Closes the markup after the character whose compacted offset is the last one of a match.
	    if (ends.get(k + 1))
	    {
		if (blink) {
		    writeHL("</blink>");
		}
		writeHL("</font>");		
		if (!inBold && bold) {
		    writeHL("</B>");
		}
		if (raiseFont) {
		    writeHL("</BIG>");
		}
	    }

	    // if this is the last character of this text run
	    if ((j + 1) == str.length()) {
		notifyProgress();
		return;
	    } 

	    if (spaceChars.indexOf(str.charAt(j)) == -1 || 
		spaceChars.indexOf(str.charAt(j + 1)) == -1) {
		// unless we have matched two spaces in a row we will increment
		// k (the clipped compacted char array)
		k++;
	    }
	}
    }

    /**
     * Entry point for running on a Thread; the server's active timestamp is touched only after
     * highlight() has finished.
     */
    public void run()
    {
	highlight();
	WebServer.setActiveTimestamp();
    }

    /**
     * Runs until the input ends. Text in title, applet, frameset, noframes, script or style, and
     * every whitespace byte, is copied unchanged, so CheckTerms only starts on visible, non-blank
     * text.
     */
    private void processData() throws IOException
    {
	while (data != -1)
        {
            if (data == '<')
            {
                DoTag();
            }
            else if (inTitle || inApplet || inFrameSet || inNoFrames || inScript || inStyle || 
		     (spaceChars.indexOf(data) != -1))
            {
                write(data);
                data = read();
            }
            else
            {
		CheckTerms();
            }
        }
    }

	/**
	 * Opens a new highlighted file first when the failure came before one existed, so the message
	 * always has a file to go into; otherwise the message is appended to what was written so far.
	 */
	private void setErrorStatus(String errMsg) {
		try {
			if (bosHLDoc == null && hlpage != null) {
				hlpage.setHLDocName(WebUtil.randomFilename("t", "htm", WebContext.DIR_DATA + File.separator + "hldocs"));
				bosHLDoc = new BufferedOutputStream(new FileOutputStream(WebContext.DIR_DATA + File.separator + "hldocs" + File.separator + hlpage.getHLDocName()), 4096);
			}
			write(errMsg);
		} catch (IOException e) {
			Log.error_log.println("HTMLHighlighter::setErrorStatus exception " + e.getMessage());
			Log.error_log.print(Log.LOG_LEVEL_ALL, e);
		}
		if (hlpage != null) {
			hlpage.setTotalMatch(total_match);
		}
		if (progressNotify != null) {
			progressNotify.setError(true);
		}
		notifyStatusChange(5);
	}

    // prepend http:// when the string has no scheme of its own
    static String normalizeURL(String urlString) {
	if (urlString.indexOf("http://") != 0) {
		int p;
		if ((p = urlString.indexOf("://")) == -1) {
			urlString = "http://" + urlString;
		} else {
			int q;
			if (((q = urlString.indexOf("?")) != -1) && (p > q)) {
				urlString = "http://" + urlString;
			}
		}
	}
	return urlString;
    }

    // Highlight terms in HTML retrieved from a URL
    public int highlight()
    {
	// Runs the whole fetch-and-highlight pass and returns the match count. On every path the
	// finally block closes the streams and marks progressNotify done, including the early return
	// for cached non-text files.
	total_match = 0;
	URLConnection ucon = null;
	String contentType = null;
	String urlString;
	String filename_org = null;

	if (hlpage == null)
	    return total_match;

	progressNotify = hlpage.getProgressNotification();
	// Convert string of terms into an array of terms (easier to search for)
	terms = hlpage.getTerms();

	logo_str = "<a href=\"http://localhost:" + WebContext.getPort() + "\"><img src=\"" + "http://localhost:" + WebContext.getPort() + "/images/express_gray.jpg\" width=144 height=41 border=0></a>" +
	    "<br><table cellspacing=0 cellpadding=0 border=0><tr><td valign=center><font size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\" color=\"#000000\"><b>&nbsp;View page: &nbsp;</b></font></td>" +
            "<td><a href=\"http://localhost:" + WebContext.getPort() + "/?catpg=%2FView%3Fprev%3D1\">" + 
            "<img src=\"http://localhost:" + WebContext.getPort() + "/images/prev.gif\" alt=\"next\" width=43 height=15 border=0></a></td>" +
	    "<td>&nbsp;&nbsp;</td><td><a href=\"http://localhost:" + WebContext.getPort() + "/?catpg=%2FView%3Fnext%3D1\">" + 
	    "<img src=\"http://localhost:" + WebContext.getPort() + "/images/next.gif\" alt=\"next\" width=43 height=15 border=0></a></td></tr></table>";

	urlString = normalizeURL(hlpage.getURLString());

	// A non-null result is the path of an original copy saved by an earlier successful fetch of
	// the same normalized URL.
	String filename_cache = getCacheName(urlString);
	
	try {
	    if (filename_cache == null) {
		Log.trace_log.println("Highlighting: " + urlString + " [" + hlpage.getTermsString() + "]");

		// Open a connection to the URL
		URL url = new URL(urlString);
		ucon = url.openConnection();
		notifyStatusChange(1);
		bis = new BufferedInputStream(ucon.getInputStream());
		notifyStatusChange(2);

		// get content length if available 
		content_length = ucon.getContentLength();
		contentType = ucon.getContentType();
		if (contentType != null) {
		    int loc = contentType.indexOf(";");
		    if (loc != -1) {
			contentType = contentType.substring(0, loc);
		    }
		}
		// A missing or unknown type is treated as HTML, so the page is parsed and not copied raw.
		if (contentType == null || contentType.length() == 0 || 
		    contentType.equalsIgnoreCase("unknown/unknown")) {
		    contentType = "text/html";
		}

		// The URL is taken from the connection, not from urlString, so relative links resolve
		// against the URL the connection actually ended up at.
		url = ucon.getURL();
		String docURL = url.toString();
		baseURL = docURL.substring(0, docURL.lastIndexOf("/") + 1);
		baseHost = url.getHost() + (url.getPort() == -1 ? "" : ":" + url.getPort());

		// Create temporary file's name
		String name_org = WebUtil.randomFilename("o", WebContext.getContentTypeSuffix(contentType), WebContext.DIR_DATA + File.separator + "hldocs");
	    
		// buffered output with a 4096 byte buffer
		filename_org = WebContext.DIR_DATA + File.separator + "hldocs" + File.separator + name_org;
		bosDoc = new BufferedOutputStream(new FileOutputStream(filename_org), 4096);
		// The image copy has the original's name with IMGFILE in front.
		bosImgDoc = new BufferedOutputStream(new FileOutputStream(WebContext.DIR_DATA + File.separator + "hldocs" + File.separator + IMGFILE + name_org), 4096);
	    } else {
	    	Log.trace_log.println("Highlighting: " + urlString + " [" + hlpage.getTermsString() + "] from local : " + filename_cache);
			File cacheFile =  new File(filename_cache);
	    	contentType = WebContext.guessContentType(filename_cache);
			// A cached file that is not text is served as it is: the page points straight at it
			// and no output is written.
			if (!contentType.equals("text/html") && !contentType.equals("text/plain")) {
				hlpage.setContentType(contentType);
				hlpage.setHLDocName(cacheFile.getName());
				hlpage.setTotalMatch(total_match);
				notifyStatusChange(4);
				return total_match;
			}
			bis = new BufferedInputStream(new FileInputStream(filename_cache), 4096);
			highlight_cache = true;
	    }

	    // mark the start, to read it again when it is no status line
	    bis.mark(16);
	    data = read();
            String header = "HTTP/1.1";
            int len = header.length();
            int off = 0;
            StringBuffer sb = new StringBuffer();
            while (off++ < len && data == header.charAt(off - 1)) {
                sb.append((char)data);
                data = read();
            }
            if (off > 1) {
                // After the full status prefix, the rest of the status line and the header lines
                // are read through a DataInputStream on the same buffer up to the blank line;
                // read() does not count those bytes toward progress.
                if (off >= len) {
                    DataInputStream dis = new DataInputStream(bis);
            
            
                    sb.append((char)data);
                    String line;
                    
                    // consume the header lines up to the blank line
                    while ((line = dis.readLine()) != null) {
                        sb.append(line + "\r\n");
                        if (line.equals("")) {
                            break;
                        }
                    }
                    
                    Log.trace_log.println("Highlighting [HTTP/1.1 workaround]: " + urlString + " Ignore header: [\r\n" + sb + "]");
                    
                    Hashtable httpRespHdr = new Hashtable();
                    WebUtil.parseNameValuePairs(httpRespHdr, sb.toString(), "\r\n", ": ");
                    
                    // the content type in the embedded header takes precedence
                    String tmp = null;
                    // A Content-Type in the embedded header wins over the one from the connection,
                    // with any parameters after ';' removed.
                    if ((tmp = (String)httpRespHdr.get("Content-Type")) != null) {
                        contentType = tmp;
                        int loc = contentType.indexOf(";");
                        if (loc != -1) {
                            contentType = contentType.substring(0, loc);
                        }
                    }
		    hlpage.setContentType(contentType);

                    data = read();
                } else {
                    Log.trace_log.println("Highlighting [HTTP/1.1 workaround check]: " + urlString + " Read again: [" + sb + "]");
                    bis.reset();
                    data = read();
                }
            }

	    if (contentType.equals("text/html") || contentType.equals("text/plain")) {
		hlpage.setHLDocName(WebUtil.randomFilename("t", WebContext.getContentTypeSuffix(hlpage.getContentType()), WebContext.DIR_DATA + File.separator +    "hldocs"));
		bosHLDoc = new BufferedOutputStream(new FileOutputStream(WebContext.DIR_DATA + File.separator + "hldocs" + File.separator + hlpage.getHLDocName()), 4096);
	    
		// Plain text is wrapped in HTML and pre, with the BASE tag and banner written first.
		// baseURL and baseHost are then cleared, so later resolution returns null and no second
		// BASE tag can appear.
		if (contentType.equals("text/plain")) {
		    writeHL("<HTML>");
		    writeImg("<HTML>");
		    checkAndWriteBase();
		    writeAd();
		    writeHL("<pre>");
			baseURL = null;
			baseHost = null;
		}
		notifyProgress();
		notifyStatusChange(3);
		processData();

		// Covers pages that end without </html>; the doneMatchFrame flag stops a second copy.
		writeMatchFrameLogic();
		
		if (contentType.equals("text/plain")) {
		    writeHL("</pre> </HTML>");
		    writeImg("</HTML>");
		}
	    } else {
		// Other content is copied without parsing. The original copy's file becomes the served
		// document, and the lookahead byte in data is written before the rest, in 1024-byte
		// chunks.
		int c;

		hlpage.setHLDocName(new File(filename_org).getName());
		hlpage.setContentType(contentType);
		bosHLDoc = bosDoc;
		bosDoc = null;
		bosImgDoc.close();
		bosImgDoc = null;
		
		notifyProgress();
		notifyStatusChange(3);
		byte tmpBuf[] = new byte[1024];
		bosHLDoc.write(data);
		while ((c = bis.read(tmpBuf)) != -1) {
		    bosHLDoc.write(tmpBuf, 0, c);
		    notifyProgress();
		}
	    }
			// Reached only when the whole stream was processed; each catch below reports through
			// setErrorStatus instead.
			hlpage.setTotalMatch(total_match);
			notifyStatusChange(4);
		} catch (MalformedURLException e) {
			setErrorStatus("<a href=\"" + htmlText(urlString) + "\"> " + htmlText(urlString) + "</a><br>Malformed URL or Unsupported Protocol.");
		} catch (IOException e) {
			filename_org = null;	// a partial copy stays out of the cache
			setErrorStatus("</a>" + 
						"<br><h2>The web page you want to display is not available:</h2>" + 
						"Address:<a href=\"" + htmlText(urlString) + "\"> " + htmlText(urlString) + "</a>" + 
						"<br>The web page may be outdated, or the server that should display the web page " +
						"may be malfunctioning.");
			Log.error_log.println("HTMLHighlighter::highlight exception" + e.getMessage());
			Log.error_log.print(Log.LOG_LEVEL_ALL, e);
		} catch (Throwable e) {
			filename_org = null;
			setErrorStatus("<a href=\"" + htmlText(urlString) + "\"> " + htmlText(urlString) + "</a><br>Error loading page. You may still be able to load the page by clicking on the hyperlink above.");
			Log.error_log.println("HTMLHighlighter::hihglight Throwable");
			Log.error_log.print(Log.LOG_LEVEL_ALL, e);
		} finally {
			// Closing flushes each buffer. The original copy is cached only when it came from the
			// network and no error cleared filename_org.
			try {
				if (bis != null) {
					bis.close();
					bis = null;
				}
				if (bosHLDoc != null) {
					bosHLDoc.close();
					bosHLDoc = null;
				}
				if (bosDoc != null) {
					bosDoc.close();
					bosDoc = null;
				}
				if (bosImgDoc != null) {
					bosImgDoc.close();
					bosImgDoc = null;
				}

				//Insert file name to the cache
				if (filename_org != null) {
					putCache(urlString, filename_org);
				}
			} catch (IOException e) { }

			// Runs on every exit, so a waiting listener is always released.
			if (progressNotify != null) {
				progressNotify.setDone(true);
				progressNotify.notifyChange();
			}
		}
		
		return total_match;
    }

    public int getTotalMatch() { return total_match; }
    
    /**
     * Runs the same parser over a string and returns the highlighted HTML without named anchors,
     * base tags or copies. With bosDoc null, the banner and match-frame scripts are skipped, and
     * with no page, links are not rewritten. StringBufferInputStream keeps the low eight bits of
     * each char.
     */
    public String highlightString(String string, String terms_string)
    {
	ByteArrayOutputStream  bos = null;

	total_match = 0;
	
	try 
       {
	    bos = new ByteArrayOutputStream(string.length());

	    // Convert string of terms into an array of terms (easier to search for)
	    terms = WebUtil.parseTerms(terms_string);

	    // Read from the string where words are to be highlighted
	    bis = new BufferedInputStream(new StringBufferInputStream(string));

	    // Write highlighted HTML into the byte buffer
	    bosHLDoc = new BufferedOutputStream(bos);

	    // Clearing the outputs and the base left from an earlier highlight() on this instance
	    // keeps writes and resolution to this string only.
	    bosDoc = null;
	    bosImgDoc = null;
	    baseURL = null;
		baseHost = null;

	    // Don't put in anchor tags
	    addLocalAnchor = false;

	    // Read in first character from document file
	    data = read();
	    processData();

	    writeMatchFrameLogic();

	}
	catch (Exception e)
	{
	    Log.error_log.println("HTMLHighlight::highlightString exception " + e.getMessage());
	    Log.error_log.print(Log.LOG_LEVEL_ALL, e);
	}
	finally
      {
      try {
      if (bis != null)
	  {
	      bis.close();
	      bis = null;
	  }
      // Closing flushes the buffered stream into bos, which has to happen before bos.toString()
      // below.
      if (bosHLDoc != null)
	  {
	      bosHLDoc.close();
	      bosHLDoc = null;
	  }
      }
      catch (IOException e) { }
      }

	// After an exception this returns whatever was written before it.
	if (bos != null)
	    return bos.toString ();
	else 
	    return "";
    }

    /**
     * All cache methods synchronize on the class, so concurrent highlight threads share the one
     * HashQueue.
     */
    public static synchronized void adjustCacheSize() {
    	urlCache.adjustSize();
    }
    
    /**
     * Replaces any existing cache with an empty one, dropping all saved URL entries.
     */
    public static synchronized void initCache() {
	urlCache = new HashQueue();
    }

    public static synchronized void putCache(String k, 
					     String v) {
	urlCache.put(k,v);
    }

    /**
     * Returns null when the URL has no saved copy, which makes highlight() fetch it from the
     * network.
     */
    public static synchronized String getCacheName(String k) {
	return (String)urlCache.get(k);
    }
}
