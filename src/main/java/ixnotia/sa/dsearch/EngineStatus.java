package ixnotia.sa.dsearch;

import ixnotia.sa.parser.Item;
import ixnotia.sa.util.Log;

import java.util.Hashtable;
import java.util.Vector;

/**
 * EngineStatus stores the status and the results of a search query
 * on one engine. Methods take care of synchronization themselves.
 */
public class EngineStatus {
    private String	engine_id;
    /**
     * Each value is an index into statusString, so the two lists must keep the same order.
     */
    public  static final int FINISHED		= 0,
		  ERROR			= 1,
		  TIMEOUT		= 2,
		  CONNECTED 	= 3,
		  CONNECTING	= 4,
		  INIT		= 5,
		  DONE		= 6;
    static final String[] statusString =
	{"Finished", "Error", "Timed out", "Connected",
	 "Connecting...", "Initialized", "Done"};
    private int		status = INIT; // service status
    // results from the search, keyed by cluster ID (attr). Each value is a Vector of Items
    private Hashtable results = new Hashtable();
    private int pageCount; // which result page
    public static final int MAXRANK = 10000;
    /**
     * Counts down, so hits handed out earlier get higher ranks.
     */
    private int hitRank = MAXRANK; // incremental-decreasingly ranked

    /**
     * Generic EngineStatus must be called with the engine id.
     */
    EngineStatus(String engine_id) {
	this.engine_id = engine_id;
    }

    /**
     * Engine id, status and results as text.
     */
    public synchronized String toString() {
	return new String(engine_id + " [" + getStatusString() + "]\r\n" +
			  results.toString());
    }

    /**
     * Current result page count.
     */
    synchronized int getPageCount() {
	return pageCount;
    }

    /**
     * Increment the page counter of search results.
     */
    synchronized void increasePageCount()
    {
	pageCount++;
    }

    synchronized String getEngineID() {
	return engine_id;
    }

    public synchronized int getStatus() {
	return status;
    }

    synchronized String getStatusString() {
	return statusString[status];
    }

    /**
     * Decrements before returning: the first call gives 9999 and the 10000th gives 0. After that
     * it logs an error but still returns the negative value.
     */
    synchronized int getNewHitRank() {
	hitRank--;
	if (hitRank < 0)
	    Log.error_log.println("New hit item rank is negative!!! - this should not happen.");
	return hitRank;
    }

    /**
     * Returns the live table, so callers iterating it are not covered by this lock.
     */
    synchronized Hashtable getResults() {
	return results;
    }

    /**
     * A value outside 0..6 is stored and then throws on the statusString lookup.
     */
    synchronized void setStatus(int st) {
	status = st;
	Log.trace_log.println(Log.LOG_LEVEL_ALL, engine_id + " " + statusString[st]);
    }

    /**
     * Append a hit in each cluster.
     * Use this for adding hit to its appropriate positions in 'results'.
     */
    synchronized void addItem(Item item) {
	if (item == null)
	    return;
	Object attr = item.getAttribute();
	Vector v = (Vector )results.get(attr);
	if (v == null) {
	    v = new Vector();
	    results.put(attr, v);
	}
	// Duplicates are found by equals, and only within the same cluster.
	if (v.indexOf(item) == -1)
	    v.addElement(item);
    }
}
