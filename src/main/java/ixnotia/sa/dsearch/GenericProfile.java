package ixnotia.sa.dsearch;

import ixnotia.sa.util.HashQueue;
import ixnotia.sa.util.Log;
import ixnotia.sa.util.NamedSite;
import ixnotia.sa.util.RAFSerializable;
import ixnotia.sa.util.WebUtil;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This is used for storing the profile state.
 * Only the bare minimum fields are kept here.
 */
public class GenericProfile
    implements Profile, Cloneable, RAFSerializable
{
    /**
     * Version tag of the saved block; read skips any block whose tag differs.
     */
    public static String VERSION = "1.0";
    public static final String searchLabel = "_search";
    public static final String splashLabel = "_splash";
    private UserProfile user_profile;
    // a UserProfile is owner of this profile.
    // user_profile should be kept in sync for non-null
    // - that means whenever a field is changed, set user_profile.modified.

    // starting category
    String cat_id = "";

    // max search trials saved per this user
    int maxSavedSearchSize = 10;

    /**
     * Parallel lists: the name at index i goes with the value at index i, so every change must
     * touch both at the same index.
     */
    private Vector savedSearchNames = new Vector();
    private Vector savedSearchValues = new Vector();

    // max recent query size for this user
    int size_recent = 25;
    /**
     * Oldest first; new or repeated queries go to the end.
     */
    private Vector recentQuery = new Vector();

    // available ENGINEs selected/not selected in the list
    private HashQueue selected = new HashQueue();
    /**
     * Engine ids. The select methods keep an id in at most one of the two queues, and an id in
     * neither counts as new.
     */
    private HashQueue not_selected = new HashQueue();

    // Personal sites (NamedSite)
    // sites that remember even across searches
    private Vector sites = new Vector();

    // order of default selected sites
    private Vector site_order = new Vector();
    // list of non selected sites (deselected by user)
    private Vector non_selected_sites = new Vector();

    // the very first page that will show at the beginning
    private String startPage = "";

    // current site
    private String currentSelection;
    private int site_startIndex;

    private Hashtable defaultParams = new Hashtable();

    // booleans are stored in bit of property
    public final static int PROPERTY_EXPANDED = 0x01;
    public final static int PROPERTY_SHOW_RECENTQUERY = 0x02;
    public final static int PROPERTY_HIDE_SOURCES = 0x04;
    /**
     * Holds the PROPERTY_ bit flags, which are saved together as one int.
     */
    private int property;

    // for saving - key labels
    private static String CATEGORY_ID = "Category ID";
    private static String SAVED_SEARCH_SIZE = "SaveSearchSize";
    private static String SAVED_SEARCH_NAME = "SaveSearchName";
    private static String SAVED_SEARCH_VALUE = "SavedSearchValue";
    private static String SELECTED_ENGINE = "Selected Engine";
    private static String NON_SELECTED_ENGINE = "Not Selected Engine";
    private static String RECENT_SIZE = "Recent query size";
    private static String RECENT_QUERY = "Recent query";
    private static String PARAM = "Default param";
    private static String PERSONAL_SITE = "Personal site";
    private static String SITE_ORDER = "Site order";
    private static String NON_SELECTED_SITES = "Non selected sites";
    private static String START_PAGE = "Start Page";
    private static String PROPERTY = "Property";
    private static String KEYWORD = "Keyword";
    private String keyword = "";


    /**
     * Read and restore the data from RandomAccessFile.
     */
    public synchronized void read(RandomAccessFile raf)
	throws IOException
    {
	// Only the engine queues are cleared here. The list fields read below are added to what they
	// already hold, and scalars whose tag is absent keep their value.
	selected = new HashQueue();
	not_selected = new HashQueue();
	// Block layout: total length (a long counted from start), version, then records of tag, size
	// (a long) and data.
	long start = raf.getFilePointer();
	long total = raf.readLong();
	long cur, size, pos;
	String tag, version = raf.readUTF();
	// A block of another version is skipped whole, and the profile keeps its current values.
	if (!version.equals(VERSION)) {
	    raf.seek(start + total);
	    return;
	}
	cur = raf.getFilePointer();
	while (cur < start + total) {
	    tag = raf.readUTF();
	    pos = raf.getFilePointer();
	    // size counts from pos, so it includes its own 8 bytes.
	    size  = raf.readLong();
	    if (tag.equals(CATEGORY_ID)) {
		cat_id = raf.readUTF();
	    } else if (tag.equals(SAVED_SEARCH_SIZE)) {
		maxSavedSearchSize = raf.readInt();
	    } else if (tag.equals(RECENT_SIZE)) {
		size_recent = raf.readInt();
	    } else if (tag.equals(SAVED_SEARCH_NAME)) {
		WebUtil.readRAFVector(raf, savedSearchNames);
	    } else if (tag.equals(SAVED_SEARCH_VALUE)) {
		WebUtil.readRAFVector(raf, savedSearchValues);
	    } else if (tag.equals(RECENT_QUERY)) {
		WebUtil.readRAFVector(raf, recentQuery);
	    } else if (tag.equals(PERSONAL_SITE)) {
		// Each personal site is a separate record, so this tag repeats once per site.
		NamedSite site = new NamedSite();
		site.read(raf);
		sites.addElement(site);
	    } else if (tag.equals(SITE_ORDER)) {
		site_order = new Vector();
		WebUtil.readRAFVector(raf, site_order);
	    } else if (tag.equals(START_PAGE)) {
		startPage = raf.readUTF();
	    } else if (tag.equals(NON_SELECTED_SITES)) {
		WebUtil.readRAFVector(raf, non_selected_sites);
	    } else if (tag.equals(SELECTED_ENGINE)) {
		Vector v = new Vector();
		WebUtil.readRAFVector(raf, v);
		for (int i = 0; i < v.size(); i ++)
		    selected.add(v.elementAt(i), v.elementAt(i));
	    } else if (tag.equals(NON_SELECTED_ENGINE)) {
		Vector v = new Vector();
		WebUtil.readRAFVector(raf, v);
		for (int i = 0; i < v.size(); i ++)
		    not_selected.add(v.elementAt(i), v.elementAt(i));
	    } else if (tag.equals(PARAM)) {
		WebUtil.readRAFHashtable(raf, defaultParams);
	    } else if (tag.equals(PROPERTY)) {
		property = raf.readInt();
	    } else if (tag.equals(KEYWORD)) {
                keyword = raf.readUTF();
	    } else {
		Log.trace_log.println(Log.LOG_LEVEL_ALL, "Ignore tag: " + tag +
				      " size: " + size);
	    }
	    // Seeking by size keeps the next tag aligned even if a field reader consumed fewer bytes
	    // than the record holds.
	    raf.seek(pos + size);
	    cur = raf.getFilePointer();
	}
    }
    
    /**
     * Flush the data to RandomAccessFile.
     */
    public synchronized void save(RandomAccessFile raf)
	throws IOException
    {
	long start = raf.getFilePointer();
	// Placeholder for the block length, overwritten once the end is known.
	raf.writeLong(start);
	raf.writeUTF(VERSION);
	WebUtil.writeRAF(raf, CATEGORY_ID, cat_id);
	WebUtil.writeRAF(raf, SAVED_SEARCH_SIZE, maxSavedSearchSize);
	WebUtil.writeRAF(raf, SAVED_SEARCH_NAME, savedSearchNames);
	WebUtil.writeRAF(raf, SAVED_SEARCH_VALUE, savedSearchValues);
	WebUtil.writeRAF(raf, RECENT_SIZE, size_recent);
	WebUtil.writeRAF(raf, RECENT_QUERY, recentQuery);
	WebUtil.writeRAF(raf, PARAM, defaultParams);
	WebUtil.writeRAF(raf, SELECTED_ENGINE, selected.keys());
	WebUtil.writeRAF(raf, NON_SELECTED_ENGINE, not_selected.keys());
	WebUtil.writeRAF(raf, SITE_ORDER, site_order);
	WebUtil.writeRAF(raf, NON_SELECTED_SITES, non_selected_sites);
	WebUtil.writeRAF(raf, START_PAGE, startPage);
	// One PERSONAL_SITE record per site; read appends them back in this order.
	for (int i = 0; i < sites.size(); i ++)
	    WebUtil.writeRAF(raf, PERSONAL_SITE, (NamedSite )sites.elementAt(i));
	WebUtil.writeRAF(raf, PROPERTY, property);
	WebUtil.writeRAF(raf, KEYWORD, keyword); 
	// The length includes its own 8-byte field. A block starting at 100 and ending at 160 stores
	// 60, so start + total in read reaches 160.
	long over = raf.getFilePointer();
	raf.seek(start);
	raf.writeLong(over - start);
	raf.seek(over);
    }
    
    public synchronized Object clone()
    {
	// copy leaves out sites, saved searches, recent queries and keyword, so the clone starts with
	// those empty.
	GenericProfile clone = new GenericProfile();
	copy(clone, this);
	return clone;
    }

    /**
     * Copies from prof2 into prof1. The Vector clones are shallow, so the NamedSite objects are
     * shared.
     */
    static synchronized void copySites(GenericProfile prof1, GenericProfile prof2)
    {
	prof1.sites = (Vector )prof2.sites.clone();
	prof1.site_order = (Vector )prof2.site_order.clone();
	prof1.non_selected_sites = (Vector )prof2.non_selected_sites.clone();
    }
    
    /**
     * Copies from prof2 into prof1 while holding the class lock, not either profile's lock. The
     * containers are shallow clones, and sites are left to copySites.
     */
    static synchronized void copy(GenericProfile prof1, GenericProfile prof2)
    {
	prof1.cat_id = prof2.cat_id;
	prof1.maxSavedSearchSize = prof2.maxSavedSearchSize;
	prof1.size_recent = prof2.size_recent;
	prof1.selected = (HashQueue )prof2.selected.clone();
	prof1.not_selected = (HashQueue )prof2.not_selected.clone();
	prof1.site_order = (Vector )prof2.site_order.clone();
	prof1.non_selected_sites = (Vector )prof2.non_selected_sites.clone();
	prof1.startPage = prof2.startPage;
	prof1.defaultParams = (Hashtable )prof2.defaultParams.clone();
	prof1.property = prof2.property;
    }

    /**
     * Get the current selected site. If currentSelection is null,
     * set the currentSelection to this.startPage.
     */
    public synchronized String getCurrentSelection()
    {
	// Falls back to startPage on first use. Once set, later startPage changes no longer show here.
	if (currentSelection == null)
	    currentSelection = startPage;
	return currentSelection;
    }

    /**
     * Set currently selected site.
     */
    public synchronized void setCurrentSelection(String currentSelection)
    {
	this.currentSelection = currentSelection;
    }

    public synchronized int getSiteStartIndex()
    {
	return site_startIndex;
    }

    public synchronized void setSiteStartIndex(int site_startIndex)
    {
	this.site_startIndex = site_startIndex;
    }

    public synchronized Hashtable getDefaultParams()
	{return defaultParams;}

    /**
     * Set a default param. to existing defaultParams.
     */
    public synchronized void setDefaultParam(String key, String value) {
	defaultParams.put(key, value);
	setModified();
    }

    /**
     * Replace the default params for this profile.
     */
    public synchronized void setDefaultParams(Hashtable newParams) {
	// Stores the given table itself, so later changes by the caller show up in this profile.
	defaultParams = newParams;
	setModified();
    }

    /**
     * Set UserProfile to which this profile belongs.
     */
    public synchronized void setUserProfile(UserProfile user_profile) {
	this.user_profile = user_profile;
    }

    /**
     * Get UserProfile to which this profile belongs.
     */
    public synchronized UserProfile getUserProfile()
	{return user_profile;}

    /**
     * As for overriding getCatID() in Profile.
     */
    public synchronized String getCatID() {
	return cat_id;
    }

    /**
     * As for overriding setCatID(String) in Profile.
     */
    public synchronized void setCatID(String cat_id) {
	if (this.cat_id != cat_id) {
	    this.cat_id = cat_id;
	    setModified();
	}
    }

    /**
     * Set modified flag - only if mine is belonging to UserProfile.
     */
    synchronized void setModified()
    {
	// Without an owning UserProfile, changes are not flagged anywhere.
	if (user_profile != null)
	    user_profile.setModified();
    }

    /**
     * As for overriding isExpanded() in Profile.
     */
    public synchronized boolean isExpanded() {
        if ((property & PROPERTY_EXPANDED) == 0)
	    return false;
        return true;
    }

    /**
     * As for overriding setExpanded(boolean) in Profile.
     */
    public synchronized void setExpanded(boolean expand) {
	if (expand)
	    property |=  PROPERTY_EXPANDED;
	else
	    property &= ~PROPERTY_EXPANDED;
	setModified();
    }

    /**
     * As for overriding getStartPage() in Profile.
     */
    public synchronized String getStartPage() {
	return startPage;
    }

    /**
     * As for overriding setStartPage(String) in Profile.
     */
    public synchronized void setStartPage(String startPage) {
	// null is stored as empty, so startPage is never null and getCurrentSelection never returns
	// null.
	if (startPage == null)
	    this.startPage = "";
	else
	    this.startPage = startPage;
	setModified();
    }

    public String toString() {
	return "GenericProfile CATID: " + cat_id;
    }

    /**
     * As for overriding addSavedSearch(String) in Profile.
     * If adding to many saved search, the 1st elements are removed first.
     */
    public synchronized void addSavedSearch(String name, String val) {
	// A name that is already saved moves to the end with its new value, so names stay unique.
	int i = savedSearchNames.indexOf(name);
	if (i != -1) {
	    savedSearchNames.removeElementAt(i);
	    savedSearchValues.removeElementAt(i);
	}
	savedSearchNames.addElement(name);
	savedSearchValues.addElement(val);
	adjustSavedSearchSize();
	setModified();
    }

    public synchronized void adjustSavedSearchSize() {
	// Drops the oldest pairs from the front. With a maximum of 10 and 12 entries, extra is 2 and
	// the first two pairs go; zero or a negative extra removes nothing.
	int extra = savedSearchNames.size() - maxSavedSearchSize;
	for (int i = 0; i < extra; i ++) {
	    savedSearchNames.removeElementAt(0);
	    savedSearchValues.removeElementAt(0);
	}
	if (extra > 0)
	    setModified();
    }

    /**
     * As for overriding removeSavedSearch(String) in Profile.
     */
    public synchronized void removeSavedSearch(String name) {
	int i = savedSearchNames.indexOf(name);
	if (i != -1) {
	    savedSearchNames.removeElementAt(i);
	    savedSearchValues.removeElementAt(i);
	    setModified();
	}
    }

    /**
     * As for overriding getSavedSearchNames() in Profile.
     */
    public synchronized Vector getSavedSearchNames() {
	return savedSearchNames;
    }

    /**
     * As for overriding getSavedSearchURL(String) in Profile.
     */
    public synchronized String getSavedSearchURL(String name) {
	int i = savedSearchNames.indexOf(name);
	if (i != -1)
	    return (String )savedSearchValues.elementAt(i);
	return null;
    }

    public synchronized void replaceSavedSearch(String oldName, String newName,
						String url) {
	// Another entry already named newName gives way first, as in addSavedSearch, so names stay
	// unique.
	int j = savedSearchNames.indexOf(newName);
	if (j != -1 && !newName.equals(oldName)) {
	    savedSearchNames.removeElementAt(j);
	    savedSearchValues.removeElementAt(j);
	}
	// When the old name is found, it is replaced in place at the same position, so no trimming is
	// needed. Otherwise the new name is appended and trimmed like any new entry.
	int i = savedSearchNames.indexOf(oldName);
	if (i != -1) { // old one is found
	    savedSearchNames.removeElementAt(i);
	    savedSearchValues.removeElementAt(i);
	    savedSearchNames.insertElementAt(newName, i);
	    savedSearchValues.insertElementAt(url, i);
	} else {
	    savedSearchNames.addElement(newName);
	    savedSearchValues.addElement(url);
	    adjustSavedSearchSize();
	}
	setModified();
    }

    public synchronized int getMaxSavedSearchSize()
	{return maxSavedSearchSize;}

    public synchronized void setMaxSavedSearchSize(int size) {
	// A negative size clamps to 0, which empties the saved searches.
	if (size < 0)
	    size = 0;
	// An unchanged size returns without flagging a modification.
	if (maxSavedSearchSize == size)
	    return;
	else
	    maxSavedSearchSize = size;
	adjustSavedSearchSize();
	setModified();
    }

    /**
     * As for overriding addRecentQuery(String) in Profile.
     */
    public synchronized void addRecentQuery(String q) {
	// A repeated query moves to the end instead of appearing twice.
	int existing = recentQuery.indexOf(q);
	if (existing != -1) {
	    recentQuery.removeElementAt(existing);
	}
	recentQuery.addElement(q);
	adjustRecentQuerySize();
	setModified();
    }

    public synchronized void adjustRecentQuerySize() {
	// Trims the oldest from the front: a limit of 25 with 27 queries removes the first two.
	int extra = recentQuery.size() - size_recent;
	for (int i = 0; i < extra; i ++)
	    recentQuery.removeElementAt(0);
	if (extra > 0)
	    setModified();
    }

    /**
     * As for overriding getRecentQuery() in Profile.
     */
    public synchronized Vector getRecentQuery() {return recentQuery;}

    /**
     * As for overriding getRecentQuerySize() in Profile.
     */
    public synchronized int getRecentQuerySize() {return size_recent;}

    /**
     * As for overriding setRecentQuerySize(int) in Profile.
     */
    public synchronized void setRecentQuerySize(int size) {
	// A negative size clamps to 0, which clears the recent queries.
	if (size < 0)
	    size = 0;
	if (size_recent == size)
	    return;
	else
	    size_recent = size;
	adjustRecentQuerySize();
	setModified();
    }

    /**
     * As for overriding isSourceSelected(String) in Profile.
     */
    public synchronized boolean isSourceSelected(String s) {
	return selected.contains(s);
    }

    /**
     * As for overriding isNewSource(String) in Profile.
     */
    public synchronized boolean isNewSource(String s) {
	// New means the source is present in neither queue.
	if (selected.contains(s) || not_selected.contains(s))
	    return false;
	return true;
    }

    /**
     * As for overriding selectSource(String) in Profile.
     */
    public synchronized void selectSource(String s) {
	// Adding to one queue and removing from the other keeps a source in at most one of them.
	selected.add(s, s);
	not_selected.remove(s);
	setModified();
    }

    /**
     * As for overriding deSelectSource(String) in Profile.
     */
    public synchronized void deSelectSource(String s) {
	not_selected.add(s, s);
	selected.remove(s);
	setModified();
    }

    /**
     * As for overriding removeSource(String) in Profile.
     */
    public synchronized void removeSource(String s) {
	selected.remove(s);
	not_selected.remove(s);
	setModified();
    }

    /**
     * As for overriding getSelectedSources() in Profile.
     */
    public synchronized Vector getSelectedSources() {
	return selected.keys();
    }

    /**
     * As for overriding resetSelectedSources(Vector) in Profile.
     */
    public synchronized void resetSelectedSources(Vector sources) {
	// Previously selected ids missing from the list are dropped rather than moved to not_selected,
	// so isNewSource reports them as new again. An empty list clears the selection without calling
	// setModified.
	selected = new HashQueue();
	String id;
	for (int i = 0; i < sources.size(); i ++) {
	    id = (String )sources.elementAt(i);
	    this.selectSource(id);
	}
    }

    /**
     * As for overriding resetSelectedSources(String[]) in Profile.
     */
    public synchronized void resetSelectedSources(String[] ids) {
	// Same rules as the Vector form.
	selected = new HashQueue();
	for (int i = 0; i < ids.length; i ++)
	    this.selectSource(ids[i]);
    }
    
    public synchronized Vector getSites() {
        return sites;
    }

    /**
     * As for overriding selectSite(String) in Profile.
     * Appends the site name to site_order unless already there,
     * and removes it from the non selected sites.
     */
    public synchronized void selectSite(String site_name) {
	// site_order holds no duplicate names, and after this call the name is not in
	// non_selected_sites. Only a change is flagged as a modification.
	if (!site_order.contains(site_name)) {
	    site_order.addElement(site_name);
	    setModified();
	}
	if (non_selected_sites.removeElement(site_name))
	    setModified();
    }

    /**
     * Select site at ith position in site_order Vector.
     */
    public synchronized void selectSiteAt(String site_name, int i)
    {
	// i applies to the list after the removal, so it must lie within 0..size of the shortened list
	// or insertElementAt throws.
	site_order.removeElement(site_name);
	site_order.insertElementAt(site_name, i);
	non_selected_sites.removeElement(site_name);
	setModified();
    }

    /**
     * As for overriding addSite(String, String) in Profile.
     * Http protocol (http://) will be added (if needed).
     * An existing site with the same name is replaced.
     * Return false if url is null or empty.
     */
    public synchronized boolean
    addSite(String site_name, String url, String icon)
    {
	// A null or empty url is refused before removeSite runs, so an existing site with that name is
	// kept.
	if (url == null || url.length() == 0)
	    return false;
	// Removing first keeps site names unique. It also drops the name from site_order and
	// non_selected_sites, and the new site is not put back in either.
	removeSite(site_name);
	if (url.indexOf("://") == -1 &&
	    url.charAt(0) != '/') {
	    url = "http://" + url;
	}
	sites.addElement(new NamedSite(site_name, url, icon));
	setModified();
	return true;
    }

    /**
     * As for overriding removeSite(String) in Profile.
     * Return the deleted position in site_order. -1 if not present.
     */
    public synchronized int removeSite(String site_name)
    {
	int index = getNamedSiteIndex(site_name);
	NamedSite site = null;
	if (index != -1) {
	    site = (NamedSite )sites.elementAt(index);
	    sites.removeElementAt(index);
	}
	non_selected_sites.removeElement(site_name);
	// A position is reported only when the name matched a stored site; a name found only in
	// site_order still yields -1.
	int site_order_pos =
	    site == null ? -1 : site_order.indexOf(site.name);
	site_order.removeElement(site_name);
	// Flags a modification even when nothing matched.
	setModified();
	return site_order_pos;
    }

    /**
     * As for overriding removeSitesStartsWith(Vector)
     */
    public synchronized void removeSitesStartsWith(Vector urls) {
	NamedSite site;
	String url;
	for (int i = 0; i < sites.size();) {
	    site = (NamedSite )sites.elementAt(i);
	    String title = site.name;
	    url = site.url;
	    int j;
	    for (j = 0; j < urls.size(); j ++) {
		String startString = (String )urls.elementAt(j);
		// indexOf returning 0 means url starts with startString.
		if (url.indexOf(startString) == 0) {
		    sites.removeElementAt(i);
		    non_selected_sites.removeElement(title);
		    site_order.removeElement(title);
		    break;
		}
	    }
	    // j reaches urls.size() only when no prefix matched. After a removal, i stays put because
	    // the next site has shifted into that slot.
	    if (j == urls.size()) // not removed, so...
		i ++;
	}
	setModified();
    }

    /**
     * As for overriding getSiteOrder() in Profile.
     */
    public synchronized Vector getSiteOrder() {
	return site_order;
    }

    /**
     * As for overriding resetSiteOrder(Vector) in Profile.
     */
    public synchronized void resetSiteOrder(Vector site_order) {
	// Stores a shallow copy, so later adds and removes on the caller's Vector do not show here.
	this.site_order = (Vector )site_order.clone();
	setModified();
    }

    /**
     * As for overriding getNonSelectedSites() in Profile.
     */
    public synchronized Vector getNonSelectedSites()
	{return non_selected_sites;}

    /**
     * As for overriding resetNonSelectedSites(Vector) in Profile.
     */
    public synchronized void resetNonSelectedSites(Vector sites) {
	// Stores a shallow copy, so later adds and removes on the caller's Vector do not show here.
	this.non_selected_sites = (Vector )sites.clone();
	setModified();
    }

    /**
     * As for overriding deSelectSite(String) in Profile.
     */
    public synchronized void deSelectSite(String site_name) {
	// Moves the name from site_order to non_selected_sites without duplicating it.
	if (!non_selected_sites.contains(site_name))
	    non_selected_sites.addElement(site_name);
	site_order.removeElement(site_name);
	setModified();
    }

    /**
     * As for overriding isSiteDeselected(String) in Profile.
     * Ignores existence of given site in site_order.
     */
    public synchronized boolean isSiteDeselected(String site_name) {
	return non_selected_sites.contains(site_name);
    }

    /**
     * As for overriding isSiteSelected(String) in Profile.
     */
    public synchronized boolean isSiteSelected(String site_name) {
	return site_order.contains(site_name);
    }

    /**
     * As for overriding getNamedSite(String) in Profile.
     * Return null if not found.
     */
    public synchronized NamedSite getNamedSite(String name) {
	int pos = getNamedSiteIndex(name);
	if (pos != -1)
	    return (NamedSite )sites.elementAt(pos);
	return null;
    }
    
    /**
     * As for overriding getNamedSiteIndex(String) in Profile.
     * Return -1 if not found.
     */
    public synchronized int getNamedSiteIndex(String name) {
	int i;
	for (i = 0; i < sites.size(); i ++) {
	    // Linear scan by exact name; a site with a null name makes this throw.
	    if (((NamedSite )sites.elementAt(i)).name.equals(name))
		break;
	}
	if (i == sites.size())
	    return -1;
	else
	    return i;
    }

    /**
     * As for overriding getShowRecentQuery() in Profile.
     */
    public synchronized boolean getShowRecentQuery()
    {
	if ((property & PROPERTY_SHOW_RECENTQUERY) == 0)
	    return false;
	return true;
    }

    /**
     * As for overriding setShowRecentQuery(boolean) in Profile.
     */
    public synchronized void setShowRecentQuery(boolean show)
    {
	if (show)
	    property |=  PROPERTY_SHOW_RECENTQUERY;
	else
	    property &= ~PROPERTY_SHOW_RECENTQUERY;
	setModified();
    }

    /**
     * As for overriding getHideSources() in Profile.
     */
    public synchronized boolean getHideSources()
    {
	if ((property & PROPERTY_HIDE_SOURCES) == 0)
	    return false;
	return true;
    }

    /**
     * As for overriding setHideSources(boolean) in Profile.
     */
    public synchronized void setHideSources(boolean show)
    {
	if (show)
	    property |=  PROPERTY_HIDE_SOURCES;
	else
	    property &= ~PROPERTY_HIDE_SOURCES;
	setModified();
    }
    
    /**
     * As for overriding getKeyword() in Profile.
     */ 
    public synchronized String getKeyword() {
        return this.keyword;
    }

    /**
     * As for overriding setKeyword(String) in Profile.
     */ 
    public synchronized void setKeyword(String k) {
        // null is ignored, and the old keyword is kept.
        if (k != null && !k.equals(keyword)) {
	   this.keyword= k;
	   setModified();
	}
    }   

}
