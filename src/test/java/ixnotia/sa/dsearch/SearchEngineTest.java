/*
 * Tests how SearchEngine reads a source definition from the user sources directory under DIR_DATA,
 * stores updated collections, carries a definition through save and read, and fills its host URL
 * template. Each test gets a fresh temporary data directory. SearchEngine.reset runs before and
 * after each test, so getSource loads from disk rather than from definitions cached by another
 * test. write creates a definition file and then looks the source up, and keys renders collections
 * as key=value; pairs for comparison.
 */
package ixnotia.sa.dsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ixnotia.sa.parser.GenericItem;
import ixnotia.sa.parser.Item;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.WebContext;

/** Source definitions in DIR_DATA/sources (format in SearchEngine's class comment) and the query they build. */
class SearchEngineTest {

    /**
     * Restored into WebContext.DIR_DATA by tearDown.
     */
    private String oldData;
    private File sources;

    @BeforeEach
    void setUp() throws Exception {
	oldData = WebContext.DIR_DATA;
	WebContext.DIR_DATA = Files.createTempDirectory("se").toString();
	sources = new File(WebContext.DIR_DATA, WebContext.DIR_USER_SOURCES);
	sources.mkdir();
	SearchEngine.reset();
    }

    @AfterEach
    void tearDown() {
	WebContext.DIR_DATA = oldData;
	SearchEngine.reset();
    }

    private SearchEngine write(String id, String text) throws Exception {
	FileOutputStream out = new FileOutputStream(new File(sources, id));
	// Definitions are written as ISO-8859-1 bytes.
	out.write(text.getBytes("ISO-8859-1"));
	out.close();
	return SearchEngine.getSource(id);
    }

    private static String keys(Item[] items) {
	StringBuffer sb = new StringBuffer();
	for (int i = 0; i < items.length; i++)
	    sb.append(items[i].getKey()).append('=').append(items[i].getValue()).append(';');
	return sb.toString();
    }

    @Test
    void definitionIsReadSavedAndCarriedInAnExport() throws Exception {
	// The collection line splits at its first comma only: key web, value The Web, all of it.
	SearchEngine e = write("ut-u", "id=ut-u\nname=Source U\ntype=ultraseek\nmethod=POST\n"
	    + "hostdoc=http://localhost:8091/b/search\npostdata=qt=$qt\ncollection=web,The Web, all of it\n");
	assertEquals("Source U", e.getName());
	assertEquals(SearchEngine.TYPE_ULTRASEEK, e.getType());
	assertEquals(SearchEngine.POST, e.getMethod());
	assertEquals("qt=$qt", e.getPostData());
	// No home line was given, so getHome returns an empty string rather than null.
	assertEquals("", e.getHome());
	assertEquals("web=The Web, all of it;", keys(e.getCollections()));

	// a search that reports other collections stores them
	e.updateCollections(new Vector(Arrays.asList(new GenericItem("collection", "news", "News", "ut-u"))));
	// After reset, getSource reads the file again, so seeing news=News; alone shows that
	// updateCollections wrote the new list to disk and dropped web.
	SearchEngine.reset();
	e = SearchEngine.getSource("ut-u");
	assertEquals("news=News;", keys(e.getCollections()));
	assertEquals("http://localhost:8091/b/search", e.getHostDoc());
	assertTrue(Arrays.asList(SearchEngine.getAllSourceIDs()).contains("ut-u"));
	// An ID with no definition file gives null.
	assertNull(SearchEngine.getSource("ut-none"));

	// the export's "Engine" entry, read into a new object, saved and registered as Category does
	RandomAccessFile raf = new RandomAccessFile(new File(WebContext.DIR_DATA, "engine.dat"), "rw");
	e.save(raf);
	raf.seek(0);
	SearchEngine copy = new SearchEngine();
	copy.read(raf);
	raf.close();
	// The file is deleted before copy.save, so the reloaded definition can only come from what
	// read restored.
	new File(sources, "ut-u").delete();
	copy.save();
	SearchEngine.reset();
	e = SearchEngine.getSource("ut-u");
	assertEquals("Source U", e.getName());
	assertEquals(SearchEngine.POST, e.getMethod());
	assertEquals("news=News;", keys(e.getCollections()));
    }

    @Test
    void templateIsFilledAndCollectionsMergedIn() throws Exception {
	SearchEngine e = write("ut-g", "hostdoc=http://localhost:8091/a/search?qt=$qt&n=$n\ntype=ultraseek\n");
	Hashtable params = new Hashtable();
	WebUtil.parseNameValuePairs(params, "qt=java+beans&cat=Web", "&", "=");
	Hashtable defaults = new Hashtable();
	defaults.put("n", "10");
	// as SearchResult.start builds a GET request with two selected collections
	String url = WebUtil.toQueryParamString(WebUtil.toQueryParamString(e.getHostDoc(), params), defaults);
	// $qt takes java+beans from params and $n takes 10 from defaults; each merge then appends a
	// col parameter with & because a query string exists, in call order web then news.
	url = e.mergeUltraseekCollection(e.mergeUltraseekCollection(url, "web"), "news");
	assertEquals("http://localhost:8091/a/search?qt=java+beans&n=10&col=web&col=news", url);
	// With no query string, the first collection is joined with ?.
	assertEquals("http://h/s?col=web", e.mergeUltraseekCollection("http://h/s", "web"));
    }
}
