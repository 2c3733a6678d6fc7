/*
 * Runs one query across several search engines at once and merges their results. start builds one
 * request per selected engine and launches a SearchThread for each; every thread passes parsed
 * items back through addItem and reports through notifyThreadFinish. A finished engine that has a
 * next page either fetches it at once or waits in the idle queue until checkup asks for more hits.
 * Readers call getHitResults, which waits on this object's monitor until enough hits arrive, every
 * engine is finished, or the profile timeout runs out. Most state is guarded by the instance lock,
 * and wait/notifyAll link readers with the search threads.
 */
package ixnotia.sa.dsearch;

import ixnotia.sa.handler.TitlesHandler;
import ixnotia.sa.parser.InputParser;
import ixnotia.sa.parser.Item;
import ixnotia.sa.parser.NextPageItem;
import ixnotia.sa.util.Log;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.HTTPRequest;

import java.util.Hashtable;
import java.util.Vector;

public class SearchResult {
    /**
     * Raw "qt" request parameter; it is unescaped only for the event log.
     */
    private String query_string;
    private DSProfile profile;
    private UserProfile user_profile;
    private Hashtable params;
    private String paramStr;  //The original input query param string
    private int stop_no = 1;
    private int min = 1;
    /**
     * The constructor replaces this with the user profile's timeout, so 5000 is only the value
     * before construction ends.
     */
    private long timeout = 5000; //milliseconds
    /**
     * True in relevance mode; resort also sets it. It decides whether hits are re-ranked on merge
     * and whether readers wait for every engine's first page.
     */
    private boolean byRelevance;
    /**
     * One entry per engine that got a thread in start; isAllDone compares the error and done queue
     * sizes against its size.
     */
    private Vector startedEngines = new Vector();
    private Hashtable startedEnginesTable = new Hashtable();//HashTable of engine id and engine

    // All engines will be in one of these queues except for the
    // ones in the active threads.  Engines in active threads are started
    // engines without done queries.
    private Vector idleQueue = new Vector(); //have a next page, but enough hits for now
    private Vector errorQueue = new Vector(); //finished engine with error
    private Vector doneQueue = new Vector(); //completely finished(all pages queried)
    private Vector activeThreads = new Vector();
    /**
     * Number of engines whose first page has completed, with or without error; relevance mode
     * holds readers until it equals the number of started engines.
     */
    private int doneFirstPage;

    // hits keyed by item key
    private Hashtable docItems = new Hashtable();
    //All results from each engine 1:1 with engine
    private Hashtable engine_results = new Hashtable();
    //Merged results of all engines, keyed by attribute
    private Hashtable results = new Hashtable();
    private Vector hit_results;  //Sorted Vector of hit 'Item's
    /**
     * Highest hit count handed to a reader; addItem never moves hits at indexes below it.
     */
    private int hitsViewed;
    private int hitsPerPage = 10;
    /**
     * Set when every selected engine is of Ultraseek type; SearchThread then keeps the parser's
     * ranks instead of assigning new ones.
     */
    private boolean allUltraseek = false;
    private int lastStartNo;

    /**
     * Reads everything it needs from the request once; the four result vectors are created up
     * front so those keys are never missing, and the "hit" vector is also held in hit_results.
     */
    SearchResult(HTTPRequest req) {
        query_string = req.getParameter("qt");
        user_profile = req.getUserStatus().getUserProfile();
        profile = (DSProfile)user_profile.getProfile(req.getCategoryID());
        paramStr = req.getParamString();
        timeout = user_profile.getTimeout();
        hitsPerPage = user_profile.getNoHitsToShow(req);
        byRelevance = (user_profile.getMode() == UserProfile.MODE_RELEVANCE);
        results.put("hit", hit_results = new Vector());
        results.put("ad", new Vector());
        results.put("total number of hits", new Vector());
        results.put("Next Page", new Vector());
    }

    public synchronized DSProfile getProfile() {
        return profile;
    }

    public synchronized UserProfile getUserProfile() {
        return user_profile;
    }

    public synchronized String getQueryString() {
        return query_string;
    }

    public synchronized int getLastStartNo() {
        return lastStartNo;
    }

    public synchronized void setLastStartNo(int no) { lastStartNo = no; }

    public synchronized int getTotalHitNo() {
        return hit_results.size();
    }

    public synchronized boolean isAllUltraseek() {
        return allUltraseek;
    }

    public synchronized Hashtable getResults() {
        return results;
    }

    /**
     * An unknown engine id yields null from the table, so the call on e_status throws
     * NullPointerException.
     */
    public synchronized Hashtable getEngineResults(String engine_id) {
        EngineStatus e_status = (EngineStatus)engine_results.get(engine_id);
        return e_status.getResults();
    }

    public synchronized EngineStatus getEngineStatus(String engine_id) {
        return (EngineStatus)engine_results.get(engine_id);
    }

    /**
     * Idle engines and engines with a running thread keep this false; addToQueue keeps each queue
     * free of repeats, so the sizes count engines.
     */
    public synchronized boolean isAllDone() {
        if (doneQueue.size() + errorQueue.size() != startedEngines.size()) {
            return false;
        }
        else {
            return true;
        }
    }

    public synchronized Vector getStartedEngines() {
        return startedEngines;
    }

    /**
     * Keeps the largest value, so reading an earlier page never lowers the mark.
     */
    public synchronized void setHitsViewed(int hv) {
        if (hv > hitsViewed) {
            hitsViewed = hv;
        }
    }

    public synchronized int getHitsViewed() {
        return hitsViewed;
    }

    public synchronized Item getHitItem(String key) {
        return (Item)docItems.get(key);
    }

    /* Return true if already have enough hits viewed */
    private synchronized boolean enoughHits() {
        if (hit_results.size() - hitsViewed < user_profile.getNoHitsToShow()) {
            return false;
        }
        else {
            return true;
        }
    }

    /* Return true if given start position has already reached */
    private synchronized boolean enoughHits(int start, int numHits) {
        if (hit_results.size() - start < numHits) {
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Must run before any reader waits; it also records the keyword and a query-history entry. It
     * then picks the category's sources, builds each request and starts one thread per distinct
     * engine.
     */
    synchronized void start() {
        SearchEngine engine;
        //Remove all Express parameters here that we don't want
        //them to be saved by in query history
        Hashtable tmpParams = new Hashtable();
        // These parsed parameters serve only the history entry; engine requests use params parsed
        // from each engine's own string.
        WebUtil.parseNameValuePairs(tmpParams, paramStr, "&", "=");
        String s = (String)tmpParams.get("qt");
        if (s != null) {
            profile.setKeyword(WebUtil.unEscape(s));
        }
        TitlesHandler.removeExpressParameters(tmpParams);
        profile.addRecentQuery("/Titles?" + WebUtil.toQueryParamString(tmpParams));

        Category cat = Category.getCat(profile.getCatID(), true);
        GenericProfile catProfile = (DSProfile)cat.getProfile();
        String[] engineAndCollections = cat.getEngineAndCollections();
        Hashtable defaultParams = profile.getDefaultParams();
        Vector hostDocs = new Vector();
        Vector postData = new Vector();
        Vector engines = new Vector();
        StringBuffer selEngine = new StringBuffer();
        int totalSelected = 0;
        int ultraNo = 0;
        String collection;
        int idx;
        for (int i = 0, n = engineAndCollections.length; i < n; i++) {
            collection = null;
            String source = engineAndCollections[i];
            // A source is used only if the user's profile selects it, or if it is new to the user
            // and the category's profile selects it.
            if (!profile.isSourceSelected(source)
                && !(profile.isNewSource(source) && catProfile.isSourceSelected(source))) {
                continue;
            }
            // Text after the first dot names a collection; e.g. "eng.news" gives engine "eng" and
            // collection "news".
            if ((idx = source.indexOf(".")) != -1) {  //Ultraseek collection
                collection = source.substring(idx+1);
                source = source.substring(0, idx);
            }
            engine = SearchEngine.getSource(source);
            if (engine != null) {
                String p = engine.getInputParser();
                String finalParamStr = paramStr;
                // An empty parser name means the raw parameter string is sent unchanged.
                if (p.length() > 0) {
                    try {
                        InputParser inputParser = (InputParser)Class.forName(p).newInstance();
                        finalParamStr = inputParser.parse(paramStr);
                        // A null result or a failing parser drops this source: no request and no
                        // thread.
                        if (finalParamStr == null) {
                            Log.error_log.println("Parser " + p + " return null on ["+paramStr+"]");
                            continue;
                        }
                    }
                    catch (Exception e) {
                        Log.error_log.print("Error instantiating input parser: "+p+" ["+engine.getName()+"]");
                        Log.error_log.print(Log.LOG_LEVEL_ALL, e);
                        continue;
                    }
                }
                // Reassigned for each source, so after the loop it holds the last parsed
                // parameters.
                params = new Hashtable();
                WebUtil.parseNameValuePairs(params, finalParamStr, "&", "=");
                int ii = -1;
                String hostDoc;
                String postDoc;
                // The engine was already queued by an earlier collection. Take its request out so
                // this collection merges into it, then reinsert it at the same index. The
                // result is one thread per engine, in the original order.
                if ((ii = engines.indexOf(engine)) != -1) {
                    hostDoc = (String)hostDocs.elementAt(ii);
                    postDoc = (String)postData.elementAt(ii);
                    hostDocs.removeElementAt(ii);
                    postData.removeElementAt(ii);
                    engines.removeElementAt(ii);
                }
                else {
                    postDoc = engine.getPostData();
                    // GET engines get the query and then the default parameters in the host
                    // document URL; POST engines get them in the post data and keep the host
                    // document as is.
                    if (engine.getMethod() == SearchEngine.GET) {
                        hostDoc = WebUtil.toQueryParamString(
                            WebUtil.toQueryParamString(engine.getHostDoc(), params), defaultParams);
                    }
                    else {
                        hostDoc = engine.getHostDoc();
                        postDoc = WebUtil.toQueryParamString(
                            WebUtil.toQueryParamString(engine.getPostData(), params), defaultParams);
                    }
                }
                if (collection != null) {  //Ultraseek collection
                    hostDoc = engine.mergeUltraseekCollection(hostDoc, collection);
                }
                // Only the first appearance of an engine adds to the name list and the counts, so
                // an engine with two collections counts once.
                if (ii == -1) {
                    hostDocs.addElement(hostDoc);
                    postData.addElement(postDoc);
                    engines.addElement(engine);

                    if (selEngine.length() > 0) {
                        selEngine.append(", ");
                    }
                    selEngine.append(engine.getName());
                    totalSelected++;
                    if (engine.getType() == SearchEngine.TYPE_ULTRASEEK) {
                        ultraNo++;
                    }
                }
                else {
                    hostDocs.insertElementAt(hostDoc, ii);
                    postData.insertElementAt(postDoc, ii);
                    engines.insertElementAt(engine, ii);
                }
            }
        }
        // With no selected sources both counts are 0, so this flag is also set.
        if (totalSelected == ultraNo) {
            allUltraseek = true;
        }
        SearchEngine src;
        // Each EngineStatus is stored before its thread is built, because the SearchThread
        // constructor looks it up; that lookup reenters this object's lock, which start already
        // holds.
        for (int i = 0; i < engines.size(); i++) {
            src = (SearchEngine)engines.elementAt(i);
            startedEngines.addElement(src);
            String id = src.getID();
            startedEnginesTable.put(id, src);
            EngineStatus e_status = new EngineStatus(id);
            engine_results.put(src.getID(), e_status);
            // The thread is named with the engine id, which is how stop and notifyThreadFinish
            // find the engine again.
            Thread t = new SearchThread(src, (String)hostDocs.elementAt(i), (String)postData.elementAt(i), this);
            activeThreads.addElement(t);
            t.start();
        }

        //Log event
        Log.event_log.println(user_profile.getUserId() +", "+"FINDER"+", "+cat.getID()
                        +", "+cat.getName()+", NewQuery, ["+WebUtil.unEscape(query_string)+"]"
                        +", " + "["+selEngine.toString()+"]");
    }

    /**
     * Threads stopped here block in notifyThreadFinish until this method releases the lock; by
     * then activeThreads is empty, so they return without touching the queues.
     */
    synchronized void stop() {
        SearchEngine engine;
        SearchThread t;
        for (int i = 0, n = activeThreads.size(); i < n; i++) {
            t = (SearchThread)activeThreads.elementAt(i);
            if (t.isAlive()) {
                t.stop();
            }
            engine = (SearchEngine)startedEnginesTable.get(t.getName());
            // Each engine with a thread still listed goes to the error queue, so isAllDone can
            // become true.
            addToQueue(errorQueue, engine);
        }
        activeThreads.removeAllElements();
    }

    public synchronized boolean isSpeedMode() {
        if (byRelevance) return false;
        return true;
    }

    public synchronized boolean isSpeedModeFirstPage() {
        // In speed mode the first page is served in arrival order without waiting, until it is
        // full.
        if (!byRelevance && hit_results.size() < hitsPerPage) return true;
        return false;
    }


    /**
     * When hits from start are short, restarts every idle engine; the size is read first because
     * each pass removes the queue head.
     */
    public synchronized void checkup(int start, int numHits) {
        int size;
        SearchEngine engine;
        if (!enoughHits(start, numHits)) {
            size = idleQueue.size();
            for (int i = 0; i < size; i++) {
                engine = (SearchEngine)idleQueue.elementAt(0);
                idleQueue.removeElementAt(0);
                startNextPageQuery(engine);
            }
        }
    }

    /**
     * Returns the first "Next Page" item from the engine's own results. When there is none, status
     * DONE is set.
     */
    private synchronized Item getNextPage(SearchEngine engine) {
        // Reads the engine's own result table, which SearchThread clears at the start of each
        // page, so only the latest page's link is seen.
        EngineStatus status = getEngineStatus(engine.getID());
        Vector v = (Vector)status.getResults().get("Next Page");
        Item nextItem = null;
        if (v != null && v.size() != 0) {
            nextItem = (Item)v.elementAt(0);
        }
        if (nextItem == null) {
            status.setStatus(EngineStatus.DONE); //Disable further start
        }
        return nextItem;
    }

    private synchronized boolean startNextPageQuery(SearchEngine engine) {
        Item nextItem = getNextPage(engine);
        if (nextItem != null) {
            return startNextPageQuery(engine, nextItem);
        }
        else { //This shouldn't happen!
            Log.trace_log.println(Log.LOG_LEVEL_ALL, "Delayed Put ["+engine.getName()+"] in done queue - Shouldn't happen?!");
            addToQueue(doneQueue, engine);
            return false;
        }
    }

    /**
     * Only a NextPageItem carries post data; any other Item is fetched with null post data and its
     * value as the URL.
     */
    private synchronized boolean startNextPageQuery(SearchEngine engine, Item nextItem) {
        if (nextItem == null) {
            return false;
        }
        Log.trace_log.println(Log.LOG_LEVEL_ALL, "Start another trip to ["+engine.getName()+"]"
                            + " (total: "+hit_results.size()+" viewed: "+hitsViewed+")");
        String postData;
        if (nextItem instanceof NextPageItem) {
            postData = ((NextPageItem)nextItem).getPostData();
        }
        else {
            postData = null;
        }
        SearchThread t = new SearchThread(engine, (String)nextItem.getValue(), postData, this);
        // Registered before start so notifyThreadFinish finds it; the new thread's callbacks wait
        // until the caller releases this lock.
        addToQueue(activeThreads, t);
        t.start();
        return true;
    }

    /**
     * Waits at most once, up to waitTime; any notifyAll from a new hit or a finished thread ends
     * it early.
     */
    public synchronized void waitForNotify(long waitTime) {
        if (!isAllDone() && activeThreads.size() != 0) {
            try {
                wait(waitTime);
            }
            catch (InterruptedException e) {
                Log.error_log.println("SearchResult::waitFroNotify is interrupted.");
                Log.error_log.print(Log.LOG_LEVEL_ALL, e);
            }
        }
    }

    // Adding element to vector 'v' ONLY IF it is NOT in the vector already
    private void addToQueue(Vector v, Object element) {
        if (!v.contains(element)) {
            v.addElement(element);
        }
    }

    /**
     * Sorts the engine into the error, done or idle queue, or starts its next page, then wakes all
     * waiting readers so they re-check their conditions.
     */
    synchronized void notifyThreadFinish(SearchThread thread) {
        //Remove the thread immediately after it's done so that
        //so when checkup happens it wouldn't double count.
        //If thread is already removed by stop, then we do
        //nothing.
        if (!activeThreads.contains(thread)) {
            return;
        }
        activeThreads.removeElement(thread);

        //search engine finished its query
        String id = thread.getName();
        EngineStatus status = getEngineStatus(id);
        SearchEngine engine = (SearchEngine)startedEnginesTable.get(id);
        status.increasePageCount();
        // Only the first completed page counts, so doneFirstPage counts engines, not pages; an
        // engine that fails on its first page still counts.
        if (status.getPageCount() == 1) {
            doneFirstPage++;
        }
        // ERROR is set by SearchThread on an exception or ThreadDeath.
        if (status.getStatus() == EngineStatus.ERROR) {
            Log.trace_log.println(Log.LOG_LEVEL_ALL, "Put ["+engine.getName()+"] in error queue");
            addToQueue(errorQueue, engine);
        }
        else {
            Item nextPage = getNextPage(engine);
            if (nextPage == null) {
                Log.trace_log.println(Log.LOG_LEVEL_ALL, "Put ["+engine.getName()+"] in done queue");
                addToQueue(doneQueue, engine);
            }
            else {
                // Start the next page right away while hits are still
                // needed; otherwise park the engine until checkup.
                if (!enoughHits()) {
                    startNextPageQuery(engine, nextPage);
                }
                else {
                    Log.trace_log.println(Log.LOG_LEVEL_ALL, "Put ["+engine.getName()+"] in idle queue");
                    addToQueue(idleQueue, engine);
                }
            }
        }
        notifyAll();
    }

    /**
     * Returns the whole shared hit vector, not a slice; callers index from start themselves. Null
     * means start lies beyond the hits collected so far.
     */
    public synchronized Vector getHitResults(int start, int numHits) {
        long startTimeInMillis = System.currentTimeMillis();
        if (start > hit_results.size()) {
            Log.error_log.println(Log.LOG_LEVEL_ALL, "getHitResults return null - request start: "+start+" total: "+hit_results.size());
            return null; //Error out
        }
        // The early return skips setHitsViewed, so the speed-mode first page does not move the
        // viewed mark.
        if (isSpeedModeFirstPage()) {
            return hit_results;
        }
        // In relevance mode readers also wait until every engine has finished its first page, so
        // ranks from all engines are compared before a page is shown.
        if (!enoughHits(start, numHits) || (byRelevance && (doneFirstPage < startedEngines.size()))) { //NOT enough!

            Log.trace_log.println(Log.LOG_LEVEL_ALL, "getHitResults not enough (total: "
                        + hit_results.size()+" viewed: "+hitsViewed+" nh: "+numHits+")"
                        +  " wait: "+timeout+" ms");
            checkup(start, numHits);
            // Remaining time is counted from method entry; e.g. timeout 5000 and 1200 ms spent
            // gives a wait of up to 3800 ms.
            long waitTime = timeout - (System.currentTimeMillis() - startTimeInMillis);
            while (!isAllDone() && waitTime > 0 && (!enoughHits(start, numHits) || (byRelevance && (doneFirstPage < startedEngines.size())))) {
                try {
                    wait(waitTime);
                    waitTime = timeout - (System.currentTimeMillis() - startTimeInMillis);
                }
                catch (InterruptedException e) {
                    Log.error_log.print(e);
                }
            }
        }
        // Capped at the hit count; e.g. start 10, numHits 10 and 14 hits sets the mark to 14.
        setHitsViewed(Math.min(start + numHits, hit_results.size()));
        return hit_results;
    }

    /**
     * Insertion sort by descending rank; a new item goes after all equal ranks, so ties keep
     * arrival order. The vector is replaced, so one fetched earlier from getResults no longer
     * changes.
     */
    public synchronized void resort() {
        Vector newV = new Vector();
        Item item;
        int size = hit_results.size();
        for (int i = 0; i < size; i++) {
            item = (Item)hit_results.elementAt(i);
            int ii = 0;
            while (ii < newV.size()
                && ((Item)newV.elementAt(ii)).getRank() >= item.getRank()) {
                ii++;
            }
            newV.insertElementAt(item, ii);
        }
        hit_results = newV;
        results.put("hit", hit_results);
        // Later addItem calls then insert by rank instead of appending.
        byRelevance = true;
    }

    public synchronized boolean getRelevance() {
        return byRelevance;
    }

    /**
     * Adds an item to the result Vector of its attribute, merging duplicates.
     */
    synchronized void addItem(Item item) {
        String attr = (String)item.getAttribute();
        Vector ret = (Vector)results.get(attr);
        if (ret == null) {
            ret = new Vector();
            results.put(attr, ret);
        }
        // Hits below this index are fixed in place; the rank scan below never inserts in front of
        // it.
        int firstPageLen = hitsViewed;
        int duplicate;
        // Duplicates are found with Item.equals; the stored item absorbs the new one through merge
        // and is then handled in its place.
        if ((duplicate=ret.indexOf(item)) != -1) {
            Item stored = (Item)ret.elementAt(duplicate);
            stored.merge(item);
            item = stored;
            if (attr.equals("hit")) {
                // A merged hit not yet viewed is taken out to be reinserted by its new rank,
                // except in speed mode while it sits within the first hitsPerPage places.
                if (duplicate >= hitsViewed) {
                    if (byRelevance) { //must be re-sorted
                        ret.removeElementAt(duplicate);
                    }
                    else {
                        if (duplicate < hitsPerPage) { //Already on first page
                            return;
                        }
                        else {
                            ret.removeElementAt(duplicate);
                            // In speed mode a reinserted duplicate never rises into the first
                            // page, even if hitsViewed is smaller.
                            firstPageLen = Math.max(hitsViewed, hitsPerPage);
                            //In case setHitsViewed is called between now and after
                            //we repositioning results located after hitsViewed
                        }
                    }
                }
                else {
                    return;
                }
            }
            else { //Non-hit attribute
                // Duplicate non-hit items are merged into the stored one but never added again.
                return; //Don't add non-unique
            }
        }
        // insert item into its rank position
        if ((duplicate == -1) && isSpeedModeFirstPage()) {
            ret.addElement(item);
        }
        else {
            // Scans back from the end past lower ranks. E.g. ranks [9,7,5,3], firstPageLen 1, new
            // rank 6: stops at index 1 (7), so it lands at index 2, giving [9,7,6,5,3].
            int i = ret.size()-1; //existing last item index
            while (i >= firstPageLen &&
                ((Item)ret.elementAt(i)).getRank() < item.getRank()) {
                i--;
            }
            ret.insertElementAt(item, i+1);
        }
        if (attr.equals("hit")) {
            docItems.put(item.getKey(), item);
            if (duplicate == -1) {
                // A merged duplicate does not raise the hit count, so only new hits wake waiting
                // readers.
                notifyAll();  //wake up the thread in getHitResults waiting for hits
            }
        }
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer("SearchResult: Query: [");
        buffer.append(query_string).append("] total hits: ").append(getTotalHitNo());
        return buffer.toString();
    }
}
