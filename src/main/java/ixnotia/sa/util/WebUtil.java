package ixnotia.sa.util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Static helpers shared by the server, the handlers and the data classes:
 * URL, HTML and JavaScript escaping, name/value parsing, query templates,
 * the tagged entries of the RandomAccessFile records, term parsing and
 * a few string and file helpers.
 *
 * Request data in this server is kept in its raw URL-escaped form (see
 * HTTPRequest); only unEscape turns it into plain text.
 */

public class WebUtil {

    /** Line separator for logs and messages. WebContext.init sets it from the system properties. */
    public static String line_separator = System.getProperty("line.separator");

    /**
     * Suffixes that may follow a highlighted term inside a word (HTMLHighlighter.checkStemming).
     * Lowercase, because the text is lowercased when the term is.
     */
    public static String[] stemming = { "s", "es", "ed", "ing", "er", "ers", "ly", "'s" };

    private static final String HEX = "0123456789ABCDEF";

    private static Random random = new Random();

    // ------------------------------------------------------------------
    // Escaping

    /**
     * URL-encodes s as a form value: letters, digits and "-_.*" are kept, a space becomes "+",
     * every other character becomes %XX. A character up to 0xFF is its own byte, so
     * escape(unEscape(raw)) gives raw back for canonically encoded input; a higher one is
     * written as its UTF-8 bytes.
     */
    public static String escape(String s) {
        if (s == null) return "";
        StringBuffer sb = new StringBuffer(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') ||
                c == '-' || c == '_' || c == '.' || c == '*') {
                sb.append(c);
            }
            else if (c == ' ') {
                sb.append('+');
            }
            else if (c <= 0xFF) {
                appendHex(sb, c);
            }
            else {
                byte[] b;
                try {
                    b = String.valueOf(c).getBytes("UTF8");
                }
                catch (java.io.UnsupportedEncodingException e) {
                    b = new byte[] { (byte)'?' };
                }
                for (int j = 0; j < b.length; j++)
                    appendHex(sb, b[j] & 0xFF);
            }
        }
        return sb.toString();
    }

    private static void appendHex(StringBuffer sb, int b) {
        sb.append('%').append(HEX.charAt((b >> 4) & 0xF)).append(HEX.charAt(b & 0xF));
    }

    /**
     * Decodes a raw URL-escaped value: "+" becomes a space and %XX the character 0xXX.
     * A "%" not followed by two hex digits is kept as it is. null gives "".
     */
    public static String unEscape(String s) {
        if (s == null) return "";
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '+') {
                sb.append(' ');
            }
            else if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) != -1 &&
                     Character.digit(s.charAt(i + 2), 16) != -1) {
                sb.append((char)(Character.digit(s.charAt(i + 1), 16) * 16 + Character.digit(s.charAt(i + 2), 16)));
                i += 2;
            }
            else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Escapes &amp; &lt; &gt; " and ' for HTML text and attribute values. null gives "".
     */
    public static String htmlEscape(String s) {
        return HTMLHighlighter.htmlText(s);
    }

    /**
     * Escapes s for a JavaScript string literal in single or double quotes. null gives "".
     */
    public static String javascriptEscape(String s) {
        return HTMLHighlighter.jsStringText(s);
    }

    // ------------------------------------------------------------------
    // Name/value pairs and query strings

    /**
     * Splits text at every occurrence of the whole string pairSep, and each piece at its first
     * nvSep, into table. Values are stored as they are, not unescaped. Empty pieces are skipped;
     * a piece without nvSep is stored with the value "". A name given again becomes a Vector of
     * its values in arrival order, the same rule as HTTPRequest.addParameter.
     */
    public static void parseNameValuePairs(Hashtable table, String text, String pairSep, String nvSep) {
        if (text == null) return;
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf(pairSep, start);
            if (end == -1) end = text.length();
            String piece = text.substring(start, end);
            start = end + pairSep.length();
            if (piece.length() == 0) continue;
            int i = piece.indexOf(nvSep);
            if (i == -1)
                addValue(table, piece, "");
            else
                addValue(table, piece.substring(0, i), piece.substring(i + nvSep.length()));
        }
    }

    private static void addValue(Hashtable table, String name, String val) {
        Object old = table.get(name);
        if (old == null) {
            table.put(name, val);
        }
        else if (old instanceof Vector) {
            if (!((Vector)old).contains(val)) ((Vector)old).addElement(val);
        }
        else {
            Vector v = new Vector();
            v.addElement(old);
            v.addElement(val);
            table.put(name, v);
        }
    }

    /**
     * Rebuilds a query string "k1=v1&amp;k2=v2" from a parameter table, values as stored.
     * A Vector value gives one pair per element.
     */
    public static String toQueryParamString(Hashtable params) {
        if (params == null) return "";
        StringBuffer sb = new StringBuffer();
        for (Enumeration e = params.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            Object val = params.get(key);
            if (val instanceof Vector) {
                Vector v = (Vector)val;
                for (int i = 0; i < v.size(); i++) {
                    if (sb.length() > 0) sb.append('&');
                    sb.append(key).append('=').append(v.elementAt(i));
                }
            }
            else {
                if (sb.length() > 0) sb.append('&');
                sb.append(key).append('=').append(val);
            }
        }
        return sb.toString();
    }

    /**
     * Fills the placeholders of a query template: each "$name", name being the longest run of
     * letters, digits and "_" after the "$", is replaced by the stored (raw) value of name in
     * params, the first one for a Vector. A name params does not hold stays as "$name", for a
     * second pass with other values; callers count a "$" left at the end as unresolved.
     */
    public static String toQueryParamString(String template, Hashtable params) {
        if (template == null) return "";
        if (params == null) return template;
        StringBuffer sb = new StringBuffer(template.length() + 32);
        int i = 0;
        while (i < template.length()) {
            char c = template.charAt(i);
            if (c != '$') {
                sb.append(c);
                i++;
                continue;
            }
            int j = i + 1;
            while (j < template.length() &&
                   (Character.isLetterOrDigit(template.charAt(j)) || template.charAt(j) == '_'))
                j++;
            Object val = params.get(template.substring(i + 1, j));
            if (val instanceof Vector)
                val = ((Vector)val).size() > 0 ? ((Vector)val).elementAt(0) : "";
            if (j > i + 1 && val != null)
                sb.append(val);
            else
                sb.append(template.substring(i, j));
            i = j;
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------
    // RandomAccessFile entries
    //
    // One entry: writeUTF(tag), then a long holding the entry length counted from the first
    // byte of that long (its own 8 bytes plus the payload), then the payload. The readers do
    // tag = readUTF(); fp = getFilePointer(); len = readLong(); <payload>; seek(fp + len).
    // Payloads: String writeUTF (null as ""), int writeInt, long writeLong,
    // Vector writeInt(n) then n times writeUTF, Hashtable writeInt(n) then n times
    // writeUTF(key) writeUTF(value) (a Vector value gives one pair per element),
    // RAFSerializable its own save(raf).

    private static long beginEntry(RandomAccessFile raf, String tag) throws IOException {
        raf.writeUTF(tag);
        long fp = raf.getFilePointer();
        raf.writeLong(0);
        return fp;
    }

    private static void endEntry(RandomAccessFile raf, long fp) throws IOException {
        long end = raf.getFilePointer();
        raf.seek(fp);
        raf.writeLong(end - fp);
        raf.seek(end);
    }

    private static String str(Object o) {
        return (o == null) ? "" : o.toString();
    }

    public static void writeRAF(RandomAccessFile raf, String tag, String value) throws IOException {
        long fp = beginEntry(raf, tag);
        raf.writeUTF(str(value));
        endEntry(raf, fp);
    }

    public static void writeRAF(RandomAccessFile raf, String tag, int value) throws IOException {
        long fp = beginEntry(raf, tag);
        raf.writeInt(value);
        endEntry(raf, fp);
    }

    public static void writeRAF(RandomAccessFile raf, String tag, long value) throws IOException {
        long fp = beginEntry(raf, tag);
        raf.writeLong(value);
        endEntry(raf, fp);
    }

    public static void writeRAF(RandomAccessFile raf, String tag, Vector value) throws IOException {
        long fp = beginEntry(raf, tag);
        int n = (value == null) ? 0 : value.size();
        raf.writeInt(n);
        for (int i = 0; i < n; i++)
            raf.writeUTF(str(value.elementAt(i)));
        endEntry(raf, fp);
    }

    public static void writeRAF(RandomAccessFile raf, String tag, Hashtable value) throws IOException {
        long fp = beginEntry(raf, tag);
        Vector keys = new Vector();
        Vector vals = new Vector();
        if (value != null) {
            for (Enumeration e = value.keys(); e.hasMoreElements();) {
                Object key = e.nextElement();
                Object val = value.get(key);
                if (val instanceof Vector) {
                    for (int i = 0; i < ((Vector)val).size(); i++) {
                        keys.addElement(key);
                        vals.addElement(((Vector)val).elementAt(i));
                    }
                }
                else {
                    keys.addElement(key);
                    vals.addElement(val);
                }
            }
        }
        raf.writeInt(keys.size());
        for (int i = 0; i < keys.size(); i++) {
            raf.writeUTF(str(keys.elementAt(i)));
            raf.writeUTF(str(vals.elementAt(i)));
        }
        endEntry(raf, fp);
    }

    public static void writeRAF(RandomAccessFile raf, String tag, RAFSerializable value) throws IOException {
        long fp = beginEntry(raf, tag);
        if (value != null) value.save(raf);
        endEntry(raf, fp);
    }

    /**
     * Reads the payload of a Vector entry (tag and length already read) and appends its
     * Strings to v.
     */
    public static void readRAFVector(RandomAccessFile raf, Vector v) throws IOException {
        int n = raf.readInt();
        for (int i = 0; i < n; i++)
            v.addElement(raf.readUTF());
    }

    /**
     * Reads the payload of a Hashtable entry (tag and length already read) into h. A name
     * read more than once becomes a Vector, as in parseNameValuePairs.
     */
    public static void readRAFHashtable(RandomAccessFile raf, Hashtable h) throws IOException {
        int n = raf.readInt();
        for (int i = 0; i < n; i++) {
            String key = raf.readUTF();
            addValue(h, key, raf.readUTF());
        }
    }

    // ------------------------------------------------------------------
    // Terms and phrases

    /**
     * Splits a raw URL-escaped query into terms: unescaped, then split at whitespace and commas;
     * a double-quoted phrase is one term, without its quotes and with its whitespace runs made
     * single spaces. Case is kept. Never returns null or an empty term.
     */
    public static String[] parseTerms(String raw) {
        Vector v = parsePhrases(unEscape(raw));
        String[] terms = new String[v.size()];
        v.copyInto(terms);
        return terms;
    }

    /**
     * Same as parseTerms(raw); the flag changes nothing.
     */
    public static String[] parseTerms(String raw, boolean flag) {
        return parseTerms(raw);
    }

    /**
     * Splits plain (not escaped) text into a Vector of terms and quoted phrases, the same way
     * as parseTerms. parsePhrases(getString(v)) gives v back.
     */
    public static Vector parsePhrases(String text) {
        Vector v = new Vector();
        if (text == null) return v;
        StringBuffer term = new StringBuffer();
        boolean inQuote = false;
        for (int i = 0; i <= text.length(); i++) {
            char c = (i < text.length()) ? text.charAt(i) : ' ';
            if (c == '"' || i == text.length()) {
                addTerm(v, term);
                inQuote = !inQuote && i < text.length();
            }
            else if (Character.isWhitespace(c) || (c == ',' && !inQuote)) {
                if (inQuote) {
                    if (term.length() > 0 && term.charAt(term.length() - 1) != ' ')
                        term.append(' ');
                }
                else {
                    addTerm(v, term);
                }
            }
            else {
                term.append(c);
            }
        }
        return v;
    }

    private static void addTerm(Vector v, StringBuffer term) {
        String s = term.toString().trim();
        term.setLength(0);
        if (s.length() > 0) v.addElement(s);
    }

    /**
     * Joins terms with single spaces; a term holding whitespace or a comma is put in double
     * quotes, so parsePhrases reads the same terms back. null gives "".
     */
    public static String getString(Vector terms) {
        if (terms == null) return "";
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < terms.size(); i++) {
            String s = str(terms.elementAt(i));
            if (sb.length() > 0) sb.append(' ');
            boolean quote = s.indexOf(',') != -1;
            for (int j = 0; j < s.length() && !quote; j++)
                quote = Character.isWhitespace(s.charAt(j));
            if (quote)
                sb.append('"').append(s).append('"');
            else
                sb.append(s);
        }
        return sb.toString();
    }

    public static String getString(String[] terms) {
        Vector v = new Vector();
        for (int i = 0; terms != null && i < terms.length; i++)
            v.addElement(terms[i]);
        return getString(v);
    }

    // ------------------------------------------------------------------
    // Formatting

    /**
     * RFC 1123 date in GMT, as used by Expires headers and cookies.
     */
    public static String toHTTPDateString(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(millis));
    }

    /**
     * Six upper-case hex digits of an RGB value, without "#": 0xFF0000 gives "FF0000".
     */
    public static String toHexColorString(int rgb) {
        return Integer.toHexString((rgb & 0xFFFFFF) | 0x1000000).substring(1).toUpperCase();
    }

    /**
     * s if it has at most n characters, otherwise its first n characters and "...". null gives "".
     */
    public static String truncate(String s, int n) {
        if (s == null) return "";
        if (s.length() <= n) return s;
        return s.substring(0, n) + "...";
    }

    /**
     * s cut to at most n characters. null gives "".
     */
    public static String cutString(String s, int n) {
        if (s == null) return "";
        if (s.length() <= n) return s;
        return s.substring(0, n);
    }

    /**
     * n non-breaking spaces ("&amp;nbsp;"); "" for n of 0 or less.
     */
    public static String genSpaces(int n) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < n; i++)
            sb.append("&nbsp;");
        return sb.toString();
    }

    // ------------------------------------------------------------------
    // Names and files

    /**
     * Returns a file name prefix + digits + "." + suffix that does not exist yet in dir.
     */
    public static String randomFilename(String prefix, String suffix, String dir) {
        String name;
        do {
            name = prefix + Math.abs(random.nextInt() % 100000000) + "." + suffix;
        } while (new File(dir, name).exists());
        return name;
    }

    /** File suffixes that are not pages, so links to them are not highlighted. */
    private static final String NOT_HTML =
        " gif jpg jpeg jpe png bmp ico tif tiff xbm zip gz tgz tar z exe bin class jar pdf ps doc xls ppt rtf" +
        " mp3 wav au aif aiff mid ra ram avi mov qt mpg mpeg swf css js ";

    /**
     * True when url names a page that can be highlighted: no path, a path ending in "/", a
     * last segment without a suffix, or a suffix not known as an image, archive, media or
     * binary file. The query and the fragment are ignored.
     */
    public static boolean isHTMLPage(String url) {
        if (url == null) return false;
        int i = url.indexOf('#');
        if (i != -1) url = url.substring(0, i);
        i = url.indexOf('?');
        if (i != -1) url = url.substring(0, i);
        i = url.indexOf("://");
        if (i != -1) {
            i = url.indexOf('/', i + 3);
            if (i == -1) return true;
            url = url.substring(i);
        }
        String last = url.substring(url.lastIndexOf('/') + 1);
        i = last.lastIndexOf('.');
        if (i == -1) return true;
        return NOT_HTML.indexOf(" " + last.substring(i + 1).toLowerCase() + " ") == -1;
    }

    /**
     * A user name is valid when it is not empty and holds none of
     * . / : &amp; ` = [ ] \ ; ' , ~ ! # $ % ^ ( ) + { } | " &lt; &gt; ? or a space.
     */
    public static boolean isValidUserName(String name) {
        if (name == null || name.length() == 0) return false;
        String bad = "./:&`=[]\\;',~!#$%^()+{}|\"<>? ";
        for (int i = 0; i < name.length(); i++) {
            if (bad.indexOf(name.charAt(i)) != -1) return false;
        }
        return true;
    }

    /**
     * A directory-style name for a category ID: every character other than a letter, digit or
     * "_" becomes "_". Never empty.
     */
    public static String makeDirName(String name) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; name != null && i < name.length(); i++) {
            char c = name.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_')
                sb.append(c);
            else
                sb.append('_');
        }
        if (sb.length() == 0) sb.append('_');
        return sb.toString();
    }

    /**
     * Deletes the files directly inside dir and keeps dir itself. With recurse, the
     * subdirectories and everything in them are deleted too. A missing dir is left alone.
     */
    public static void deleteAllFiles(String dir, boolean recurse) {
        File d = new File(dir);
        String[] names = d.list();
        if (names == null) return;
        for (int i = 0; i < names.length; i++) {
            File f = new File(d, names[i]);
            if (f.isDirectory()) {
                if (recurse) {
                    deleteAllFiles(f.getPath(), true);
                    f.delete();
                }
            }
            else {
                f.delete();
            }
        }
    }

    /**
     * Sorts v in place by the parallel keys, ascending by String.compareTo; keys is sorted along.
     */
    public static void sortStrings(Vector v, String[] keys) {
        for (int i = 1; i < keys.length; i++) {
            String key = keys[i];
            Object item = v.elementAt(i);
            int j = i - 1;
            while (j >= 0 && keys[j].compareTo(key) > 0) {
                keys[j + 1] = keys[j];
                v.setElementAt(v.elementAt(j), j + 1);
                j--;
            }
            keys[j + 1] = key;
            v.setElementAt(item, j + 1);
        }
    }

    /**
     * Inserts s into the ascending Vector v at its place; a String already present is not added.
     */
    public static void insertInOrder(Vector v, String s) {
        int i = 0;
        while (i < v.size() && ((String)v.elementAt(i)).compareTo(s) < 0)
            i++;
        if (i < v.size() && v.elementAt(i).equals(s)) return;
        v.insertElementAt(s, i);
    }

    /**
     * Loads a map file into map, one entry a line: name and value split at the first "=", both
     * trimmed. Blank lines, lines without "=" and lines starting with "#" are skipped. Used for
     * config/service.txt (request path -> handler class name).
     * A file that cannot be read is reported on System.err and leaves map as it is.
     */
    public static void initMap(Hashtable map, String filename) {
        DataInputStream in = null;
        try {
            in = new DataInputStream(new FileInputStream(filename));
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) continue;
                int i = line.indexOf('=');
                if (i == -1) continue;
                String name = line.substring(0, i).trim();
                String value = line.substring(i + 1).trim();
                if (name.length() > 0 && value.length() > 0)
                    map.put(name, value);
            }
        }
        catch (IOException e) {
            System.err.println("Error reading " + filename + ": " + e);
        }
        finally {
            try {
                if (in != null) in.close();
            }
            catch (IOException e) {}
        }
    }

    // ------------------------------------------------------------------
    // Encodings

    private static final String KEY = "ixnotia";

    /**
     * Encodes a password as users.txt held it before passwords were hashed (UserInfo reads such
     * lines with decrypt): each character mixed with a fixed key and written as
     * four hex digits. The result is one line of hex digits. null gives "". Not cryptography.
     */
    public static String encrypt(String s) {
        if (s == null) return "";
        StringBuffer sb = new StringBuffer(s.length() * 4);
        for (int i = 0; i < s.length(); i++) {
            int c = s.charAt(i) ^ KEY.charAt(i % KEY.length());
            sb.append(Integer.toHexString(c | 0x10000).substring(1));
        }
        return sb.toString();
    }

    /**
     * Reverses encrypt. Text that is not groups of four hex digits throws NumberFormatException.
     */
    public static String decrypt(String s) {
        if (s == null) return "";
        StringBuffer sb = new StringBuffer(s.length() / 4);
        for (int i = 0; i + 4 <= s.length(); i += 4) {
            int c = Integer.parseInt(s.substring(i, i + 4), 16);
            sb.append((char)(c ^ KEY.charAt((i / 4) % KEY.length())));
        }
        return sb.toString();
    }

    private static final String BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /**
     * Decodes Base64 text (RFC 2045) into a String of one character per byte. Characters outside
     * the alphabet, such as whitespace, are skipped; decoding stops at "=".
     */
    public static String decodeBase64(String s) {
        if (s == null) return "";
        StringBuffer sb = new StringBuffer();
        int bits = 0, n = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '=') break;
            int d = BASE64.indexOf(c);
            if (d == -1) continue;
            bits = (bits << 6) | d;
            n += 6;
            if (n >= 8) {
                n -= 8;
                sb.append((char)((bits >> n) & 0xFF));
            }
        }
        return sb.toString();
    }
}
