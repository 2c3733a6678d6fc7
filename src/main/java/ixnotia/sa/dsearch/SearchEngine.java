package ixnotia.sa.dsearch;

import ixnotia.sa.parser.GenericItem;
import ixnotia.sa.parser.Item;
import ixnotia.sa.util.Log;
import ixnotia.sa.util.RAFSerializable;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.WebContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One search source definition, and the registry of all of them.
 *
 * A source is kept locally as the text file DIR_DATA/sources/&lt;id&gt;, one name=value line each
 * (split at the first "="; lines without "=" are skipped, unknown names ignored, one byte per
 * char):
 * <pre>
 * id=a
 * name=Source A
 * description=...
 * home=http://localhost:8091/
 * type=general            (or ultraseek)
 * method=GET              (or POST)
 * hostdoc=http://localhost:8091/a/search?qt=$qt
 * postdata=
 * parser=                 (empty: ixnotia.sa.parser.UltraseekParser)
 * inputparser=            (empty: none)
 * collection=web,The Web  (ultraseek only; one line per collection, id before the first ",")
 * </pre>
 * hostdoc (GET: the query URL, POST: the action URL) and postdata (the POST body) are $name
 * templates that WebUtil.toQueryParamString fills from the request's parameters. Inside an
 * export's "Engine" entry the same name/value pairs travel as tagged strings.
 */
public class SearchEngine
    implements RAFSerializable
{
    public static final int TYPE_GENERAL = 0;
    public static final int TYPE_ULTRASEEK = 1;
    public static final int GET = 0;
    public static final int POST = 1;

    public static String VERSION = "1.0";

    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";
    private static final String HOME = "home";
    private static final String TYPE = "type";
    private static final String METHOD = "method";
    private static final String HOSTDOC = "hostdoc";
    private static final String POSTDATA = "postdata";
    private static final String PARSER = "parser";
    private static final String INPUTPARSER = "inputparser";
    private static final String COLLECTION = "collection";

    private static final String SEPARATOR = "=";
    private static final String COLLECTION_SEPARATOR = ",";

    private String id = "";
    private String name = "";
    private String description = "";
    private String home = "";
    private int type = TYPE_GENERAL;
    private int method = GET;
    private String hostDoc = "";
    private String postData = "";
    private String parser = "";
    private String inputParser = "";
    // Items with attribute "collection": key is the collection ID, value its display name.
    private Vector collections = new Vector();

    // source ID -> SearchEngine, filled from the sources directory when first asked
    private static Hashtable sources = new Hashtable();

    public synchronized String getID()
	{return id;}

    public synchronized String getName()
	{return name;}

    public synchronized String getDescription()
	{return description;}

    public synchronized String getHome()
	{return home;}

    public synchronized int getType()
	{return type;}

    public synchronized int getMethod()
	{return method;}

    public synchronized String getHostDoc()
	{return hostDoc;}

    public synchronized String getPostData()
	{return postData;}

    public synchronized String getParser()
	{return parser;}

    public synchronized String getInputParser()
	{return inputParser;}

    /**
     * The known collections, never null.
     */
    public synchronized Item[] getCollections()
    {
	Item[] items = new Item[collections.size()];
	collections.copyInto(items);
	return items;
    }

    /**
     * Takes the "collection" Items a parser found on a result page as the new collection list,
     * and stores the definition if the list changed. A null list keeps the old one.
     */
    public synchronized void updateCollections(Vector items)
    {
	if (items == null)
	    return;
	Vector v = new Vector();
	for (int i = 0; i < items.size(); i++) {
	    Item item = (Item)items.elementAt(i);
	    v.addElement(new GenericItem(COLLECTION, String.valueOf(item.getKey()),
					 String.valueOf(item.getValue()), id));
	}
	if (sameCollections(v))
	    return;
	collections = v;
	try {
	    save();
	}
	catch (IOException e) {
	    Log.error_log.println("Error saving source [" + id + "]");
	    Log.error_log.print(Log.LOG_LEVEL_ALL, e);
	}
    }

    private boolean sameCollections(Vector v)
    {
	if (v.size() != collections.size())
	    return false;
	for (int i = 0; i < v.size(); i++) {
	    Item a = (Item)v.elementAt(i);
	    Item b = (Item)collections.elementAt(i);
	    if (!a.getKey().equals(b.getKey()) || !a.getValue().equals(b.getValue()))
		return false;
	}
	return true;
    }

    /**
     * Adds one collection to a query URL as a "col" parameter. The URL may already carry other
     * collections.
     */
    public String mergeUltraseekCollection(String url, String col)
    {
	return url + (url.indexOf("?") == -1 ? "?" : "&") + "col=" + WebUtil.escape(col);
    }

    /**
     * The definition as name=value lines, in file order.
     */
    private synchronized Vector toLines()
    {
	Vector v = new Vector();
	v.addElement(ID + SEPARATOR + id);
	v.addElement(NAME + SEPARATOR + name);
	v.addElement(DESCRIPTION + SEPARATOR + description);
	v.addElement(HOME + SEPARATOR + home);
	v.addElement(TYPE + SEPARATOR + (type == TYPE_ULTRASEEK ? "ultraseek" : "general"));
	v.addElement(METHOD + SEPARATOR + (method == POST ? "POST" : "GET"));
	v.addElement(HOSTDOC + SEPARATOR + hostDoc);
	v.addElement(POSTDATA + SEPARATOR + postData);
	v.addElement(PARSER + SEPARATOR + parser);
	v.addElement(INPUTPARSER + SEPARATOR + inputParser);
	for (int i = 0; i < collections.size(); i++) {
	    Item item = (Item)collections.elementAt(i);
	    v.addElement(COLLECTION + SEPARATOR + item.getKey() + COLLECTION_SEPARATOR + item.getValue());
	}
	return v;
    }

    /**
     * Sets one field from its name and value. Unknown names are ignored.
     */
    private synchronized void set(String key, String value)
    {
	if (key.equals(ID)) id = value;
	else if (key.equals(NAME)) name = value;
	else if (key.equals(DESCRIPTION)) description = value;
	else if (key.equals(HOME)) home = value;
	else if (key.equals(TYPE)) type = value.equals("ultraseek") ? TYPE_ULTRASEEK : TYPE_GENERAL;
	else if (key.equals(METHOD)) method = value.equals("POST") ? POST : GET;
	else if (key.equals(HOSTDOC)) hostDoc = value;
	else if (key.equals(POSTDATA)) postData = value;
	else if (key.equals(PARSER)) parser = value;
	else if (key.equals(INPUTPARSER)) inputParser = value;
	else if (key.equals(COLLECTION)) {
	    int idx = value.indexOf(COLLECTION_SEPARATOR);
	    String col = idx == -1 ? value : value.substring(0, idx);
	    String colName = idx == -1 ? value : value.substring(idx + 1);
	    collections.addElement(new GenericItem(COLLECTION, col, colName, id));
	}
    }

    private static String getFileName(String id)
    {
	return WebContext.DIR_DATA + File.separator + WebContext.DIR_USER_SOURCES +
	    File.separator + id;
    }

    /**
     * Stores the definition as DIR_DATA/sources/&lt;id&gt;.
     * @exception IOException Any I/O error
     */
    public synchronized void save() throws IOException
    {
	DataOutputStream out = new DataOutputStream(new FileOutputStream(getFileName(id)));
	try {
	    Vector v = toLines();
	    for (int i = 0; i < v.size(); i++)
		out.writeBytes((String)v.elementAt(i) + "\n");
	}
	finally {
	    out.close();
	}
    }

    /**
     * Reads DIR_DATA/sources/&lt;id&gt;, or returns null if it cannot be read.
     */
    private static SearchEngine load(String id)
    {
	File f = new File(getFileName(id));
	if (!f.isFile())
	    return null;
	SearchEngine engine = new SearchEngine();
	engine.id = id;
	try {
	    DataInputStream in = new DataInputStream(new FileInputStream(f));
	    try {
		String line;
		while ((line = in.readLine()) != null) {
		    int idx = line.indexOf(SEPARATOR);
		    if (idx == -1) continue;
		    engine.set(line.substring(0, idx), line.substring(idx + SEPARATOR.length()));
		}
	    }
	    finally {
		in.close();
	    }
	}
	catch (IOException e) {
	    Log.error_log.println("Error reading source [" + id + "]");
	    Log.error_log.print(Log.LOG_LEVEL_ALL, e);
	    return null;
	}
	return engine;
    }

    /**
     * Reads the payload of an export's "Engine" entry: a length, the version, then one tagged
     * string per name=value pair of the local file.
     */
    public synchronized void read(RandomAccessFile raf)
	throws IOException
    {
	long start = raf.getFilePointer();
	long total = raf.readLong();
	long pos, size;
	String tag, version = raf.readUTF();
	if (!version.equals(VERSION)) {
	    raf.seek(start + total);
	    return;
	}
	while (raf.getFilePointer() < start + total) {
	    tag = raf.readUTF();
	    pos = raf.getFilePointer();
	    size = raf.readLong();
	    set(tag, raf.readUTF());
	    raf.seek(pos + size);
	}
    }

    /**
     * Writes the definition for an export's "Engine" entry.
     */
    public synchronized void save(RandomAccessFile raf)
	throws IOException
    {
	long start = raf.getFilePointer();
	raf.writeLong(start);
	raf.writeUTF(VERSION);
	Vector v = toLines();
	for (int i = 0; i < v.size(); i++) {
	    String line = (String)v.elementAt(i);
	    int idx = line.indexOf(SEPARATOR);
	    WebUtil.writeRAF(raf, line.substring(0, idx), line.substring(idx + SEPARATOR.length()));
	}
	long over = raf.getFilePointer();
	raf.seek(start);
	raf.writeLong(over - start);
	raf.seek(over);
    }

    /**
     * Empties the registry; definitions are read again from disk when next asked.
     */
    public static synchronized void reset()
    {
	sources = new Hashtable();
    }

    /**
     * Registers a source, replacing any with the same ID.
     */
    public static synchronized void addToSourceList(SearchEngine engine)
    {
	sources.put(engine.getID(), engine);
    }

    /**
     * The source with this ID, read from the sources directory when first asked, or null if
     * there is none.
     */
    public static synchronized SearchEngine getSource(Object id)
    {
	if (id == null)
	    return null;
	String s = id.toString();
	SearchEngine engine = (SearchEngine)sources.get(s);
	if (engine == null) {
	    engine = load(s);
	    if (engine != null)
		sources.put(s, engine);
	}
	return engine;
    }

    /**
     * Every known source ID: the files of the sources directory, then any other registered ID.
     */
    public static synchronized String[] getAllSourceIDs()
    {
	Vector v = new Vector();
	File dir = new File(WebContext.DIR_DATA + File.separator + WebContext.DIR_USER_SOURCES);
	String[] names = dir.list();
	if (names != null) {
	    for (int i = 0; i < names.length; i++) {
		if (new File(dir, names[i]).isFile())
		    v.addElement(names[i]);
	    }
	}
	for (Enumeration e = sources.keys(); e.hasMoreElements();) {
	    Object key = e.nextElement();
	    if (!v.contains(key))
		v.addElement(key);
	}
	String[] ids = new String[v.size()];
	v.copyInto(ids);
	return ids;
    }
}
