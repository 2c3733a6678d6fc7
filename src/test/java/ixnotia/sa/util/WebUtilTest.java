/*
 * Each test builds its own input and checks one part of WebUtil: parsing name/value pairs,
 * %-escaping, filling $name templates, tagged RandomAccessFile entries, splitting search terms and
 * phrases, and encoding passwords.
 */
package ixnotia.sa.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebUtilTest {

    // --- escaping: request values stay raw until unEscape

    @Test
    void queryValuesStayRawAndUnEscapeInvertsEscape() {
	Hashtable params = new Hashtable();
	// The value of bad ends in a % with no two hex digits after it.
	WebUtil.parseNameValuePairs(params, "qt=caf%E9+%2B1%2C+x&bad=50%", "&", "=");	// as HTTPRequest:254
	String raw = (String)params.get("qt");
	assertEquals("caf%E9+%2B1%2C+x", raw);
	assertEquals("caf\u00e9 +1, x", WebUtil.unEscape(raw));
	// Escaping the decoded text gives the raw string back, so é is written as %E9 and a space as
	// +.
	assertEquals(raw, WebUtil.escape(WebUtil.unEscape(raw)));
	assertEquals("50%", WebUtil.unEscape((String)params.get("bad")));		// malformed % kept
    }

    // --- name/value pairs

    @Test
    void splitsOnWholeSeparatorAndAtFirstNameSeparator() {
	Hashtable headers = new Hashtable();
	// The whole of ": " is the name separator and only its first match counts, so the colon inside
	// h:8080 stays in the value.
	WebUtil.parseNameValuePairs(headers, "Host: h:8080\r\nDate: Mon, 01 Jan 2001\r\n", "\r\n", ": ");
	assertEquals("h:8080", headers.get("Host"));
	assertEquals("Mon, 01 Jan 2001", headers.get("Date"));
	assertEquals(2, headers.size());
    }

    @Test
    void repeatedNameBecomesVectorOfValues() {
	Hashtable cookies = new Hashtable();
	WebUtil.parseNameValuePairs(cookies, "a=1; b=2; a=1; a=3", "; ", "=");
	Vector a = (Vector)cookies.get("a");
	assertEquals(3, a.size());		// an equal second value still makes a Vector
	assertEquals("1", a.elementAt(0));
	assertEquals("3", a.elementAt(2));
	assertEquals("2", cookies.get("b"));
    }

    // --- $name query templates

    @Test
    void templateKeepsUnknownNamesForSecondPass() {
	Hashtable request = new Hashtable();
	request.put("qt", "java+applet");
	request.put("q", "wrong");
	Hashtable defaults = new Hashtable();
	defaults.put("num", "10");
	// The request has qt but no num, so $num is left in place. The entry q does not match the
	// start of $qt.
	String once = WebUtil.toQueryParamString("/s?qt=$qt&num=$num", request);
	assertEquals("/s?qt=java+applet&num=$num", once);
	// A second pass with the defaults fills in whatever the first pass left.
	assertEquals("/s?qt=java+applet&num=10", WebUtil.toQueryParamString(once, defaults));
    }

    // --- RAF entries: [UTF tag][long length from its own position][payload]

    @Test
    void entriesReadBackAndUnknownOnesAreSkippedByLength(@TempDir File dir) throws Exception {
	RandomAccessFile raf = new RandomAccessFile(new File(dir, "p.dat"), "rw");
	Vector ids = new Vector();
	ids.addElement("news");
	ids.addElement("web");
	Hashtable params = new Hashtable();
	params.put("hs", "1");
	Vector cols = new Vector();
	cols.addElement("a");
	cols.addElement("b");
	params.put("col", cols);
	// Each entry is a UTF tag, then a long length counted from that long's own position, then the
	// payload. So fp + len is always where the next entry begins.
	WebUtil.writeRAF(raf, "Unknown", 7L);
	long afterUnknown = raf.getFilePointer();
	WebUtil.writeRAF(raf, "Ids", ids);
	WebUtil.writeRAF(raf, "Param", params);
	WebUtil.writeRAF(raf, "Name", (String)null);
	long end = raf.getFilePointer();

	raf.seek(0);
	assertEquals("Unknown", raf.readUTF());
	assertEquals(16, raf.readLong());		// its own 8 bytes + the long payload
	raf.seek(0);

	Vector read = new Vector();
	// Reading into a Vector that already holds "old" shows that readRAFVector appends and does not
	// replace.
	read.addElement("old");
	Hashtable readParams = new Hashtable();
	String name = null;
	while (raf.getFilePointer() < end) {		// the loop of GenericProfile.read
	    String tag = raf.readUTF();
	    long fp = raf.getFilePointer();
	    long len = raf.readLong();
	    if (tag.equals("Ids")) WebUtil.readRAFVector(raf, read);
	    else if (tag.equals("Param")) WebUtil.readRAFHashtable(raf, readParams);
	    else if (tag.equals("Name")) name = raf.readUTF();
	    else assertEquals(afterUnknown, fp + len);
	    // Seeking to fp + len after every entry, even one that was fully read, keeps the loop
	    // aligned. An unknown tag is skipped without knowing its payload format.
	    raf.seek(fp + len);
	}
	raf.close();
	assertEquals("[old, news, web]", read.toString());		// appended
	assertEquals("1", readParams.get("hs"));
	assertEquals(cols, readParams.get("col"));
	// A null name is written so that it reads back as the empty string.
	assertEquals("", name);
    }

    // --- terms and phrases

    @Test
    void quotedPhraseIsOneTermAndNoTermIsEmpty() {
	// The %22 quotes make New York one term with a single space. The empty pair "" and the runs of
	// + and comma give no terms.
	String[] terms = WebUtil.parseTerms("%22New++York%22+pizza+%22%22++,java");
	assertArrayEquals(new String[] { "New York", "pizza", "java" }, terms);
	assertEquals(0, WebUtil.parseTerms(null).length);
	assertEquals(0, WebUtil.parseTerms("+%20+").length);
    }

    @Test
    void getStringQuotesPhrasesSoParsePhrasesReadsThemBack() {
	Vector v = WebUtil.parsePhrases("\"new york\" pizza");
	// getString puts the quotes back around the two-word phrase, so parsePhrases gets the same
	// Vector again.
	assertEquals("\"new york\" pizza", WebUtil.getString(v));
	assertEquals(v, WebUtil.parsePhrases(WebUtil.getString(v)));
    }

    // --- users.txt password

    @Test
    void passwordEncodingRoundTripsOnOneLineWithoutCommas() {
	String enc = WebUtil.encrypt("p,a ss\u00e9");
	// The encoded form must have no comma or newline so that it fits in one line of users.txt.
	assertEquals(-1, enc.indexOf(','));
	assertEquals(-1, enc.indexOf('\n'));
	assertEquals("p,a ss\u00e9", WebUtil.decrypt(enc));
    }
}
