/*
 * Holds one user's search session, keyed by category: the running SearchResult, the serial number
 * that ties pages to it, and the last page viewed. getSearchResult(HTTPRequest, boolean) uses the
 * request's qt and sn parameters to decide whether the stored search is reused, replaced or
 * refused, and it records the serial number for the next request. Saving delegates to the
 * UserProfile, and finalize stops any searches still held when the object is collected.
 */
package ixnotia.sa.dsearch;

import ixnotia.sa.parser.Item;
import ixnotia.sa.util.Saveable;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.wserver.HTTPRequest;
import ixnotia.sa.wserver.WebContext;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class UserStatus implements WebConstants, Saveable {

    UserProfile user_profile;
    Hashtable searchResults = new Hashtable();	// category -> SearchResult
    Hashtable serial_no = new Hashtable();	// category -> int
    Hashtable last_page = new Hashtable();	// category -> page name

    public static final long COOKIE_DURATION = 10368000000L;	// 120 days
    public static final String COOKIE_NAME = "IxnotiaExpressId";

    public UserStatus(UserProfile user_profile) {

	this.user_profile = user_profile;
    }

    protected void finalize() {

	for (Enumeration e = searchResults.keys(); e.hasMoreElements(); ) {
	    ((SearchResult)searchResults.get(e.nextElement())).stop();
	}
    }

    public void save() {

	user_profile.update();
    }

    public synchronized String getLastViewPage(String categoryID) {

	return (String)last_page.get(categoryID);
    }

    public synchronized void setLastViewPage(String categoryID, String lastPage) {

	last_page.put(categoryID, lastPage);
    }

    public Profile getProfile(HTTPRequest httpRequest) {

	return user_profile.getProfile(httpRequest.getCategoryID());
    }

    public UserProfile getUserProfile() {

	return user_profile;
    }

    /**
     * Picks a random number for a new link. If it equals the stored serial, it is bumped by one so
     * that it will not match the current search. Nothing is stored here.
     */
    public synchronized int getNewSerialNo(String categoryID) {

	int new_serial_no = Math.abs(WebContext.randomGenerator.nextInt());
	Integer old_serial_no = (Integer)serial_no.get(categoryID);
	if (old_serial_no == null) {
	    return new_serial_no;
	}

	if (new_serial_no == old_serial_no.intValue()) {
	    new_serial_no++;
	}

	return new_serial_no;
    }

    private synchronized void clearSearchResults(String categoryID) {

	SearchResult searchResult = getSearchResult(categoryID);
	if (searchResult != null) {
	    searchResult.stop();
	}
	searchResults.remove(categoryID);
    }

    public synchronized SearchResult getSearchResult(String categoryID) {

	if (categoryID == null) {
	    return null;
	}

	return (SearchResult)searchResults.get(categoryID);
    }

    /**
     * The query is qt, or the stored search's query when qt is absent; with neither, the result is
     * null. A stored search is kept only when both the query and sn match. Example: with serial 42
     * stored, sn=42 and the same qt return the running search. With sn=7, the old search is
     * stopped, and when createNew is set a new one starts from the first hit and 7 is stored;
     * without createNew the result is null.
     */
    public synchronized SearchResult getSearchResult(HTTPRequest httpRequest, boolean createNew) {

	String categoryID = httpRequest.getCategoryID();
	SearchResult searchResult = getSearchResult(categoryID);
	String queryString = httpRequest.getParameter("qt");
	if (queryString == null && searchResult != null) {
	    queryString = searchResult.getQueryString();
	}
	if (queryString == null) {
	    return null;
	}

	String incomingSerialNoStr = httpRequest.getParameter("sn");
	Integer oldSerialNoObj = (Integer)serial_no.get(categoryID);
	int old_serial_no;
	if (oldSerialNoObj == null)
	    old_serial_no = Math.abs(WebContext.randomGenerator.nextInt());
	else
	    old_serial_no = oldSerialNoObj.intValue();
	int serialNoToUse;
	if (incomingSerialNoStr == null) {
	    // No incoming serial number, assume first load in session
	    serialNoToUse = old_serial_no;
	}
	else {
	    // If the incoming serial number matches the old one, we've got a valid match.
	    serialNoToUse = Integer.parseInt(incomingSerialNoStr);
	}

	// determine whether to return current search result or not
	if (searchResult != null &&
	    (!queryString.equals(searchResult.getQueryString()) ||
	     serialNoToUse != old_serial_no)) {
	    if (createNew) {
		clearSearchResults(categoryID);
		searchResult = null;
	    }
	    else {
		return null;
	    }
	}

	// set up new query and search
	serial_no.put(categoryID, new Integer(serialNoToUse));
	if (searchResult == null && createNew) {

	    httpRequest.setStartNo(0);
	    searchResult = new SearchResult(httpRequest);
	    searchResults.put(categoryID, searchResult);
	    searchResult.start();
	}

	return searchResult;
    }

    /**
     * Only the hits the user has seen so far, the first getHitsViewed of them, are scanned; with
     * no search for the category the vector is empty.
     */
    public synchronized Vector getSelectedDocuments(String categoryID, boolean includeForPrintFlag) {

	Vector v = new Vector();
	SearchResult searchResult = getSearchResult(categoryID);
	if (searchResult != null) {
	    Vector results = searchResult.getHitResults(0, searchResult.getTotalHitNo());
	    int currentResultNo = searchResult.getHitsViewed();
	    for (int i = 0; i < currentResultNo; i++) {
		Item item = (Item)results.elementAt(i);
		// status bit 1 selects the item, bit 2 excludes it unless includeForPrintFlag is set
		if (item.getStatus(1L) &&
		    (includeForPrintFlag || !item.getStatus(2L))) {
		    v.addElement(item);
		}
	    }
	}

	return v;
    }
}
