package ixnotia.sa.util;

import ixnotia.sa.dsearch.UserProfile;

/**
 *
 * One page to be highlighted: the URL of the page, the query whose terms
 * are highlighted, and the progress of the HTMLHighlighter working on it.
 * The pages are kept in a cache by URL and query, so every request for the
 * same page and query shares one highlighting job.
 */

public class HLPage {

    /** The pages by URL and query */
    private static HashQueue cache = new HashQueue();

    private String url;
    private String termsString;
    private String[] terms;
    private SyncObject progress = new SyncObject();
    private String hlDocName = null;
    private String contentType = "text/html";
    private int totalMatch = 0;
    private String retrieveStatus = "";
    private int status = 0;

    /**
     * @param url the page URL, already normalized
     * @param qt the query, URL-escaped as it comes in the request
     */
    private HLPage(String url, String qt) {
        this.url = url;
        termsString = WebUtil.unEscape(qt);
        terms = WebUtil.parseTerms(qt);
    }

    /**
     * Return the page for url and the query qt (URL-escaped, as it comes in
     * the request). The first request for them creates the page and starts
     * an HTMLHighlighter thread on it, with the highlight options of prof.
     */
    public static synchronized HLPage getHLPage(String url, String qt, UserProfile prof) {
        if (qt == null) {
            qt = "";
        }
        url = HTMLHighlighter.normalizeURL(url);
        String key = url + "\n" + WebUtil.unEscape(qt);
        HLPage page = (HLPage)cache.get(key);
        if (page == null) {
            page = new HLPage(url, qt);
            cache.put(key, page);
            new Thread(new HTMLHighlighter(page, prof)).start();
        }
        return page;
    }

    /**
     * Empty the cache.
     */
    public static synchronized void initCache() {
        cache = new HashQueue();
    }

    /**
     * Drop the oldest pages from the cache.
     */
    public static synchronized void ajustCacheSize() {
        cache.adjustSize();
    }

    public SyncObject getProgressNotification() {
        return progress;
    }

    public String getURLString() {
        return url;
    }

    /**
     * @return the query, unescaped
     */
    public String getTermsString() {
        return termsString;
    }

    public String[] getTerms() {
        return terms;
    }

    /**
     * @return the name of the highlighted file in the hldocs directory,
     *         or null while there is none
     */
    public synchronized String getHLDocName() {
        return hlDocName;
    }

    public synchronized void setHLDocName(String hlDocName) {
        this.hlDocName = hlDocName;
    }

    public synchronized String getContentType() {
        return contentType;
    }

    public synchronized void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public synchronized int getTotalMatch() {
        return totalMatch;
    }

    public synchronized void setTotalMatch(int totalMatch) {
        this.totalMatch = totalMatch;
    }

    /**
     * @param retrieveStatus how much is read, e.g. "40%" or "1024 bytes"
     */
    public synchronized void setRetrieveStatus(String retrieveStatus) {
        this.retrieveStatus = retrieveStatus;
    }

    /**
     * @param status 1 connected, 2 reading, 3 highlighting, 4 done, 5 error
     */
    public synchronized void setStatus(int status) {
        this.status = status;
    }

    public boolean isDone() {
        return progress.isDone();
    }

    /**
     * Wait until the page is done or ms milliseconds have passed.
     */
    public void waitTillDone(long ms) {
        long end = System.currentTimeMillis() + ms;
        long left = ms;
        while (!progress.isDone() && left > 0) {
            progress.waitForNotify(left);
            left = end - System.currentTimeMillis();
        }
    }
}
