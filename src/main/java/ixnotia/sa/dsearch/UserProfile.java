/*
 * Keeps one user's search settings, demographic strings, subscribed and unsubscribed category
 * lists and per-category Profile objects, and links them to the user's UserInfo account record.
 * Each mutator sets either modified, for profile fields, or infoModified, for UserInfo fields.
 * update() then writes the profile to a file named after the user id and pushes account changes to
 * the users data file. init() sets the user id that profileFile and update rely on, loads the file
 * through read(), and on failure can build and save defaults. Per-category profiles are created
 * lazily by getProfile from clones of each category's template profile.
 */
package ixnotia.sa.dsearch;

import ixnotia.sa.util.HashQueue;
import ixnotia.sa.util.Log;
import ixnotia.sa.util.RAFSerializable;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.HTTPRequest;
import ixnotia.sa.wserver.WebContext;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Persists itself through save/read in a length-prefixed, tagged record format; almost every
 * method locks the instance, so one profile's state changes under a single monitor.
 */
public class UserProfile implements RAFSerializable {

    // version of the RAF file format
    public static String VERSION  = "1.0";

    // user id
    private String userid;

    // all selected category
    private HashQueue selected = new HashQueue();

    // not selected category
    private HashQueue not_selected = new HashQueue();

    // the id of the last saved category
    private String cat_id = "Web";

    // the id of the last selected navigation button
    private String last_nav_id = "";

    // all categories profile
    private Hashtable profiles = new Hashtable();

    // highlight settings
    private static int BOLD = 1;
    private static int RAISE_FONT = 2;
    private static int CHANGE_COLOR = 4;
    private static int BLINK = 8;
    /**
     * Bit set of the four highlight flags above; the default 1 | 4 = 5 means bold plus color
     * change, and each getX/setX pair tests or flips exactly one bit.
     */
    private int highlight_setting = BOLD | CHANGE_COLOR;

    private int color = 0x00ff0000; // color for highlight red
    private int timeout = 10000; // 10 seconds

    private int min_no_engines = 1;

    // show summary settings
    private int no_showSummary = 10;
    /**
     * getNoHitsToShow returns no_showSummary when summaries are shown and no_hideSummary
     * otherwise.
     */
    private int no_hideSummary = 20;

    // look ahead
    private int look_ahead = 2;

    // serach mode
    public static final int MODE_RELEVANCE = 0;
    public static final int MODE_SPEED = 1;
    private int mode = MODE_SPEED;

    // properties
    private static int PROP_SHOW_SCORE = 1;
    private static int PROP_PREFETCH_GRAPHICS = 2;
    private static int PROP_SHOW_SUMMARY = 4;
    private static int PROP_SHOW_HIGHLIGHTER = 8;
    private static int PROP_ENABLE_HINT = 16;
    private static int PROP_BEGINNER_MODE = 32;
    private static int PROP_CAT_SORT = 64;
    /**
     * Counts setEnableHint(false) calls; it is not written by save, so every newly constructed
     * profile starts counting from 0.
     */
    int cnt_selected_doc;
    static int MIN_SELECTED_DOC_COUNT = 5;
    /**
     * Default is 4 | 2 | 16 | 32 | 64 | 8 = 126, every property bit except PROP_SHOW_SCORE.
     */
    int      properties = PROP_SHOW_SUMMARY |
	                  PROP_PREFETCH_GRAPHICS |
		          PROP_ENABLE_HINT |
			  PROP_BEGINNER_MODE |
			  PROP_CAT_SORT |
		          PROP_SHOW_HIGHLIGHTER;

    // max saved query size
    int size_savedQuery = 10;

    // max recent query size
    int size_recentQuery = 20;

    // email address
    private String emailAddr = "";

    // zip code
    private String zipcode = "";

    // industry
    private String industry = "";

    // occupation
    private String occupation = "";

    // gender
    private String gender = "";

    // marriied
    private String married = "";

    // age
    private String age = "";

    // education
    private String education = "";

    // browser
    private String  browser = "";

    private static final int PREF_FIRST_TIME = 0x01;
    private static final int PREF_NOTIFY     = 0x02;
    /**
     * Default 1 | 2 = 3; stored as a long under the PREFERENCE tag, so read must use readLong for
     * it.
     */
    private long             prefs           = PREF_FIRST_TIME | PREF_NOTIFY;
    /**
     * Account data (names, password, admin flag); null until init loads or creates it, and the
     * delegating getters and setters below need it non-null.
     */
    UserInfo                 info;
    
    /**
     * These strings are the record tags in the profile file; renaming one makes read send older
     * files' values to its "Ignore tag" branch.
     */
    private static String LOOK_AHEAD = "Look ahead";
    private static String LAST_CAT_ID = "Last category ID";
    private static String PROFILE = "CatProfile";
    private static String LAST_NAV_ID = "Last Nav ID";
    private static String EMAILADDRESS = "EmailAddress";
    private static String ZIPCODE = "ZipCode";
    private static String INDUSTRY = "Industry";
    private static String OCCUPATION = "Occupation";
    private static String GENDER = "Gender";
    private static String MARRIED = "Married";
    private static String PREFERENCE = "Preference";
    private static String AGE = "Age";
    private static String EDUCATION = "Education";
    private static String HIGHLIGHT_SETTING = "Highlight setting";
    private static String COLOR = "Color";
    private static String SELECTED_CAT = "Selected Category";
    private static String NON_SELECTED_CAT = "Not Selected Category";
    private static String SAVED_QUERY_SIZE = "Saved query size";
    private static String RECENT_QUERY_SIZE = "Recent query size";
    private static String TIMEOUT = "Timeout";
    private static String MIN_NO_ENGINES = "Min of engines";
    private static String NUM_SHOW_SUMMARY = "ShowSM Num Docs";
    private static String NUM_HIDE_SUMMARY = "HideSM Num Docs";
    private static String SEARCH_MODE = "Search mode";
    private static String PROPERTIES = "Properties";
    private static String BROWSER = "browser";


    /**
     * Only this flag makes update rewrite the profile file; it is cleared only after a successful
     * save.
     */
    private boolean modified = false;  // true if user profile is modified

    /**
     * Only this flag makes update write info to the users data file.
     */
    private boolean infoModified = false;  // true if user info is modified

    /**
     * profileFile requires the user's file to sit directly inside this directory.
     */
    private String baseDir = WebContext.DIR_DATA + File.separator +
	                     WebContext.DIR_USER_PROFILE;

    // ad info
    private String imageName;
    private String adStr;

    /**
     * isFetchingAd only tests this for null, so storing null through setFetchingAd is the only way
     * to make it report false again.
     */
    private Thread fetchThread;

    private boolean hideCatList = false;

    private static int LABEL_HOME_UPDATE_TIME;
    
    /**
     * Uses the default baseDir under WebContext.DIR_DATA.
     */
    public UserProfile () {
    }

    /**
     * Profile file becomes baseDir plus the separator plus the user id.
     */
    public UserProfile (String baseDir) {
	this.baseDir = baseDir;
    }

    public synchronized UserInfo getUserInfo() {
	return info;
    }

    /**
     * Returns false rather than failing when no UserInfo is attached yet.
     */
    public synchronized boolean isAdmin() {

	if(info == null)
	    return false;
	
	return info.isAdmin();
    }
    /**
     * Sets infoModified, not modified, so update writes the users data file but leaves the profile
     * file alone.
     */
    public synchronized void setAdmin( boolean admin) {
	
	info.setAdmin(admin);
	infoModified = true;
    }
    public String getFirstName() {
	return info.getFirstName();
    }
    public synchronized void setFirstName(String name) {
	info.setFirstName(name);
	infoModified = true;
    }
    public boolean getHideCatList() {
	return hideCatList;
    }
    /**
     * Changes no flag and is not part of save, so this value only lasts while the object does.
     */
    public synchronized void setHideCatList(boolean b) {
	hideCatList = b;
    }

    public String getLastName() {
	return info.getLastName();
    }
    public synchronized void setLastName(String name) {
	info.setLastName(name);
	infoModified = true;
    }
    public String getPassword() {
	return info.getPassword();
    }
    public synchronized void setPassword(String passwd) {
	info.setPassword(passwd);
	infoModified = true;
    }

    public synchronized String getBrowser() {
      return browser;
    }

    /**
     * Null is ignored; a different non-null value is stored, marked for saving and logged to the
     * event log as "userid, BROWSER, value", while an equal value changes nothing.
     */
    public synchronized void setBrowser(String browser) {
      if (browser == null) {
	return;
      }

      if (this.browser != null) {
        if (!browser.equals(this.browser)) {
          this.browser = browser;
          this.setModified();

          if (Log.event_log != null) {
	    StringBuffer buf = new StringBuffer(100);
	    buf.append(userid).append(", ");
	    buf.append("BROWSER").append(", ");
	    buf.append(browser);
	    Log.event_log.println(buf.toString());
	  }
        }
      }
    }

    public synchronized String getEducation() {
      return education;
    }

    public synchronized void setEducation(String edu) {
	education = edu;
	setModified();
    }
    public synchronized String getAge() {
      return age;
    }

    public synchronized void setAge(String a) {
	age = a;
	setModified();
    }
    public synchronized String getMarried() {
      return married;
    }

    public synchronized void setMarried(String m) {
	married = m;
	setModified();
    }
    /**
     * Each boolean getter of this kind tests one bit of properties, prefs or highlight_setting;
     * the matching setter ORs the bit in or ANDs it out, then marks the profile modified.
     */
    public synchronized boolean getShowScore() {

	if ((properties & PROP_SHOW_SCORE) == 0)
	    return false;
	else
	    return true;
    }

    public synchronized void setShowScore(boolean b) {
	if (b)
	    properties |= PROP_SHOW_SCORE;
	else
	    properties &= ~PROP_SHOW_SCORE;

	setModified();
    }
    public synchronized boolean getNotify() {

	if ((prefs & PREF_NOTIFY) == 0)
	    return false;
	else
	    return true;
    }

    public synchronized void setNotify(boolean b) {
	if (b)
	    prefs |= PREF_NOTIFY;
	else
	    prefs &= ~PREF_NOTIFY;

	setModified();
    }
    public synchronized String getGender() {
      return gender;
    }

    public synchronized void setGender(String g) {
	gender = g;
	setModified();
    }
    public synchronized String getOccupation() {
      return occupation;
    }

    public synchronized void setOccupation(String o) {
	occupation = o;
	setModified();
    }
    public synchronized String getIndustry() {
      return industry;
    }

    public synchronized void setIndustry(String z) {
	industry = z;
	setModified();
    }
    public synchronized String getZipCode() {
      return zipcode;
    }

    public synchronized void setZipCode(String z) {
	zipcode = z;
	setModified();
    }
    public synchronized String getEmailAddress() {
      return emailAddr;
    }

    public synchronized void setEmailAddress(String e) {
	emailAddr = e;
	setModified();
    }

    public synchronized String getUserId() {
      return userid;
    }

    public synchronized boolean getBold() {
      if ((highlight_setting & BOLD) == 0)
	return false;
      else
	return true;
    }

    public synchronized void setBold(boolean b) {
      if (b)
	highlight_setting |= BOLD;
      else
	highlight_setting &= ~BOLD;

      setModified();
    }
    
    public synchronized boolean getRaiseFont() {
      if ((highlight_setting & RAISE_FONT) == 0)
	return false;
      else
	return true;
    }
    
    public synchronized void setRaiseFont(boolean b) {
      if (b)
	highlight_setting |= RAISE_FONT;
      else
	highlight_setting &= ~RAISE_FONT;

      setModified();
    }
    
    public synchronized boolean getChangeColor() {
      if ((highlight_setting & CHANGE_COLOR) == 0)
	return false;
      else
	return true;
    }
    
    public synchronized void setChangeColor(boolean b) {
      if (b)
	highlight_setting |= CHANGE_COLOR;
      else
	highlight_setting &= ~CHANGE_COLOR;

      setModified();
    }
    
    public synchronized boolean getBlink() {
      if ((highlight_setting & BLINK) == 0)
	    return false;
      else
	    return true;
    }

    public synchronized void setBlink(boolean b) {
	if (b)
	    highlight_setting |= BLINK;
	else
	    highlight_setting &= ~BLINK;

	setModified();
    }

    public synchronized int getColor() {
	return color;
    }

    /**
     * Returns early on an unchanged value so that no needless save is triggered; the int setters
     * below follow the same pattern.
     */
    public synchronized void setColor(int c) {
      if(color == c)
	return;
      
      color = c;
      setModified();
    }

    public synchronized int getLookAhead() {
	return look_ahead;
    }

    public synchronized void setLookAhead(int i) {
      if(look_ahead == i)
	return;
      
      look_ahead = i;
      setModified();
    }

    /**
     * Inverted sense: a set PROP_SHOW_HIGHLIGHTER bit means shown, so this returns true only when
     * the bit is clear.
     */
    public synchronized boolean getHideHighlighter() {
	if ((properties & PROP_SHOW_HIGHLIGHTER) != 0)
	    return false;
	else
	    return true;
    }

    /**
     * Hiding clears the show bit and showing sets it.
     */
    public synchronized void setHideHighlighter(boolean b) {
	if (b)
	    properties &= ~PROP_SHOW_HIGHLIGHTER;
	else
	    properties |= PROP_SHOW_HIGHLIGHTER;

	setModified();
    }
    /**
     * Only raises the flag; nothing reaches disk until update runs.
     */
    synchronized void setModified() {
	modified = true;
    }
    public synchronized int getTimeout() {
	return timeout;
    }

    public synchronized void setTimeout(int to) {
      if(timeout == to)
	return;
      
      timeout = to;
      setModified();
    }

    public synchronized int getMinNoOfEngines() {

	return min_no_engines;
    }

    public synchronized void setMinNoOfEngines(int to) {
      if(min_no_engines == to)
	return;
      
      min_no_engines = to;
      setModified();
    }

    public synchronized boolean getPrefetchGraphics() {
	if ((properties & PROP_PREFETCH_GRAPHICS) == 0)
	    return false;
	else
	    return true;
    }

    public synchronized void setPrefetchGraphics(boolean b) {
	if (b)
	    properties |= PROP_PREFETCH_GRAPHICS;
	else
	    properties &= ~PROP_PREFETCH_GRAPHICS;

	setModified();
    }

    public synchronized boolean getBeginnerMode() {
	if ((properties & PROP_BEGINNER_MODE) == 0)
	    return false;
	else
	    return true;
    }

    public synchronized void setBeginnerMode(boolean b) {
	if (b)
	    properties |= PROP_BEGINNER_MODE;
	else
	    properties &= ~PROP_BEGINNER_MODE;

	setModified();
    }

    public synchronized boolean getCategorySort() {
	if ((properties & PROP_CAT_SORT) == 0)
	    return false;
	else
	    return true;
    }

    public synchronized void setCategorySort(boolean b) {
	if (b)
	    properties |= PROP_CAT_SORT;
	else
	    properties &= ~PROP_CAT_SORT;

	setModified();
    }

    public synchronized boolean getEnableHint() {
	if ((properties & PROP_ENABLE_HINT) == 0)
	    return false;
	else
	    return true;
    }

    /**
     * Enabling sets the bit at once. Disabling only counts: starting from 0, the first four false
     * calls leave the hint on and the fifth brings the count to 5 and clears the bit. Enabling
     * again does not reset the count, and the profile is marked modified even when nothing
     * changed.
     */
    public synchronized void setEnableHint(boolean b) {
	if(b)
	    properties |= PROP_ENABLE_HINT;
	else{
	    cnt_selected_doc++;
	    if(cnt_selected_doc >= MIN_SELECTED_DOC_COUNT)
		properties &= ~PROP_ENABLE_HINT;
	}

	setModified();
    }

    public synchronized boolean getShowSummary() {
	if ((properties & PROP_SHOW_SUMMARY) == 0)
	    return false;
	else
	    return true;
    }

    public synchronized void setShowSummary(boolean b) {
	if (b)
	    properties |= PROP_SHOW_SUMMARY;
	else
	    properties &= ~PROP_SHOW_SUMMARY;

	setModified();
    }

    public synchronized int getNoDocsShowSummary() {
	return no_showSummary;
    }

    public synchronized void setNoDocsShowSummary(int value) {
      if(no_showSummary == value)
	return;
      
      no_showSummary = value;
      setModified();
    }

    public synchronized int getNoDocsHideSummary() {
	return no_hideSummary;
    }

    public synchronized void setNoDocsHideSummary(int value) {
      if(no_hideSummary == value)
	return;
      
      no_hideSummary = value;
      setModified();
    }

    public synchronized String getLastSlotNavID() {
	return last_nav_id;
    }

    public synchronized void setLastSlotNavID(String id) {

	// id must be non-null; the profile is marked modified only when the id differs.
	if (!id.equals(last_nav_id)) {
	    last_nav_id = id;
	    setModified();
	}
    }

    // call will get user profile lock for the duration
    public synchronized int getNoHitsToShow(HTTPRequest request) {
	// Follows the request's own summary flag instead of the stored PROP_SHOW_SUMMARY property.
	if (request.showSummary())
	    return no_showSummary;
	else
	    return no_hideSummary;
    }

    // call will get user profile lock for the duration
    public synchronized int getNoHitsToShow() {
	// Reentrant call on the same lock, so the stored property decides here.
	if (getShowSummary())
	    return no_showSummary;
	else
	    return no_hideSummary;
    }

    public synchronized int getMode() {
	return mode;
    }

    public synchronized void setMode(int m) {
      
      if(mode == m)
	return;
	mode = m;
	setModified();
    }

    public synchronized int getMaxSavedQuerySize () {
	return size_savedQuery;
    }

    // negative sizes are treated as 0
    public synchronized void setMaxSavedQuerySize(int s) {

	// Negative values clamp to 0, for example -3 becomes 0; a clamped value equal to the current
	// size returns without marking.
	if (s < 0)
	    s = 0;

	if(size_savedQuery == s)
	    return;
    
	setModified();
	size_savedQuery = s;
	    
	GenericProfile gp;
	Object       key;
	Profile      profile;
	
	// Pushes the new limit into every GenericProfile already created; profiles created later get
	// it in getProfile.
	for (Enumeration e = profiles.keys(); e.hasMoreElements();) {
	    key = e.nextElement();
	    profile = (Profile)profiles.get(key);
	
	    // apply to all generic profile 
	    if (profile instanceof GenericProfile) {
		gp = (GenericProfile)profile;
	    
		gp.setMaxSavedSearchSize(s);
	    }
	}
	
    }

    public synchronized int getMaxRecentQuerySize() {
	return size_recentQuery;
    }

    public synchronized void setMaxRecentQuerySize(int s) {
	// Same clamping and propagation as setMaxSavedQuerySize, applied to recent-query history.
	if (s < 0)
	    s = 0;

	if(size_recentQuery == s)
	    return;
	setModified();
	size_recentQuery = s;
	GenericProfile gp;
	Object       key;
	Profile      profile;
	
	for (Enumeration e = profiles.keys(); e.hasMoreElements();) {
	    key = e.nextElement();
	    profile = (Profile)profiles.get(key);
	
	    // apply to all generic profile 
	    if (profile instanceof GenericProfile) {
		gp = (GenericProfile)profile;
	    
		gp.setRecentQuerySize(s);
	    }
	}
    }

    public synchronized String getCategoryID() {
	return cat_id;
    }

    // setCategoryID returns the category ID eventually set for the 
    // user.  If the ID caller passed in is null or unknown, the current
    // category is kept ("Web" if it is empty). If that category does not
    // exist either, the default category ID is used.
    public String setCategoryID(String c) {
	// An unknown id is treated like null. For example, "X" with no category falls back to the
	// current cat_id, "Web" if that is empty; if that category is missing too,
	// Category.getDefaultCatID is used, and a null default leaves cat_id unchanged.
	if (c != null) {
	    Category cat = Category.getCat(c, false);
	    if (cat == null)
		c = null;
	}

	if (c == null) {
	    c = getCategoryID();
	    if (c.length() == 0)
		c = "Web";
	}

	Category cat = Category.getCat(c, false);
	if (cat == null)
	    c = Category.getDefaultCatID();

	String result;
	// Only the assignment runs under the lock, since the Category lookups above do not touch this
	// object; setModified is not called here.
	synchronized(this) {
	    if (c != null && !c.equals(cat_id)) {
		cat_id = c;
	    }
	    result = cat_id;
	}

	return result;
    }
	

    // returns the profile. If c is null, returns
    // the profile for this user's current category. 

    public Profile getProfile(String c) {

	// A null c means this user's current category.
	if (c == null)
	    c = getCategoryID();

	Category cat = Category.getCat(c, true);

        // if category is no longer valid, or c is invalid, return null
        if (cat == null) {
            return null;
        }

	synchronized(this) {
	    try {
		Profile p;
		p = (Profile)profiles.get(c);

		// Still need to check if the category changed. At this time, this category
		// exists though.
		if (p != null) {
		    // A cached profile is reused only if its class name still equals the class registered
		    // for the category's current type; on a mismatch it is logged and replaced by a fresh
		    // one below.
		    String old_type = p.getClass().getName();
		    String new_type = Category.profile_class_names[cat.getType()];
		    
		    if  (!old_type.equals(new_type)) {
			Log.trace_log.println("Userprofile:getProfile: Category type has changed. Old: " + old_type + " New: " + new_type);
		    } else
			return p;
		}
		
		// New profile: cloned from the category's template, unsaved defaults filled in, linked
		// back to this user, given this user's query-history sizes, stored under c and marked for
		// saving.
		p = cat.getClonedProfile();
		checkDefaults(cat, p);
		p.setUserProfile(this);

		if (p instanceof GenericProfile) {
		    ((GenericProfile)p).setRecentQuerySize(size_recentQuery);
		    ((GenericProfile)p).setMaxSavedSearchSize(size_savedQuery);
		}
		profiles.put(c, p);
		setModified();
		return p;
	    } catch (Exception e) {
		// Any failure while building, including a ClassCastException from checkDefaults, drops the
		// cached entry and yields null.
		profiles.remove(c);   // no category
		return null;
	    }
	}
    }

    /**
     * Returns true if the file was read or defaults were created and saved, and false if reading
     * failed and createDefault is off. Only the collections, flags and user id are reset here;
     * other fields keep their current values unless read or the defaults branch overwrites them.
     */
    public synchronized boolean init(String id, boolean createDefault,
				     boolean getInfoFromUsersDataFile) {

	boolean             read = false;
	RandomAccessFile    raf = null;
	File                f;

	userid = id;
	modified = false;
	infoModified = false;
	profiles = new Hashtable();
	selected = new HashQueue();
	not_selected = new HashQueue();

	try {
	    if(getInfoFromUsersDataFile) {
		// An unknown user is turned into an IOException so that it takes the same default-creation
		// path as a missing or unreadable file.
		info = UserInfo.getUserInfo(userid);
		if(info == null) {
		    throw new IOException(userid + " not found in users file. Assume new.");
		}
	    }

	    f = profileFile();
	    raf = new RandomAccessFile(f, "r");
	    read(raf);
	    read = true;
	} catch (IOException e) {

	    // Reached on a missing file, a version mismatch, an id rejected by profileFile or a read
	    // error; fields that read had already set stay set.
	    if (createDefault) {
		if (Log.trace_log != null)
		    Log.trace_log.println(Log.LOG_LEVEL_ALL,
					  "Create default user profile " + userid);

		if(getInfoFromUsersDataFile) {
		    // Start with defaults.
		    
		    UserProfile defaultProfile = WebContext.defaultUserProfile;
		    
		    // Copies the settings of WebContext.defaultUserProfile, cloning the category lists so
		    // that this user's subscriptions do not share the default queues.
		    highlight_setting = defaultProfile.highlight_setting;
		    color = defaultProfile.color; // color for highlight red
		    selected = (HashQueue)defaultProfile.selected.clone();
		    not_selected = (HashQueue)defaultProfile.not_selected.clone();
		    look_ahead = defaultProfile.look_ahead;
		    timeout = defaultProfile.timeout;
		    min_no_engines = defaultProfile.min_no_engines;
		    no_showSummary = defaultProfile.no_showSummary;
		    no_hideSummary = defaultProfile.no_hideSummary;
		    mode = defaultProfile.mode;
		    size_savedQuery = defaultProfile.size_savedQuery;
		    size_recentQuery = defaultProfile.size_recentQuery;
		    prefs  = defaultProfile.prefs;
		    properties = defaultProfile.properties;
		    info = UserInfo.getUserInfo(userid);
		    if(info == null) {
			info = new UserInfo("","",userid,false, "");
			info.setPassword("");
			infoModified = true;
			// The first user created while the user list is empty becomes admin.
			if(UserInfo.getAllUsers().size() == 0)
			    info.setAdmin(true);
		    }
		}
		modified = true;
		// Writes the new defaults to disk immediately, and the user data file too when
		// infoModified is set.
		update();
		read = true;
	    }
	} finally {
	    try {
		if (raf != null)
		    raf.close();
	    } catch (IOException e) {
	    }
	}

	return read;
    }

    // profile file of the current user, which must lie directly in baseDir
    private File profileFile() throws IOException {
	// Canonical paths make ids such as "../other" or "a/b" resolve outside baseDir, so their
	// parent differs from base and they are rejected with an IOException.
	File f = new File(baseDir + File.separator + userid);
	File base = new File(baseDir + File.separator).getCanonicalFile();
	File parent = f.getCanonicalFile().getParentFile();
	if (parent == null || !parent.equals(base))
	    throw new IOException("Invalid user id " + userid);
	return f;
    }

    private static int LABEL_SUBSCRIBED_CATEGORIES = 1;
    private static int LABEL_PORT                  = 2;
    private static int LABEL_USER_ID               = 3;
    private static int LABEL_USERNAME              = 4;
    private static int LABEL_IMAGE                 = 5;
    private static int LABEL_FIRSTTIME             = 6;
    
    /**
     * The whole file is rewritten from offset 0. Mode "rw" does not truncate, so bytes from an
     * older, longer record may remain past the end, but read stops at the length stored in the
     * header and never parses them.
     */
    public synchronized void update() {
	
	RandomAccessFile raf = null;

	if (modified) {
	    Log.trace_log.println(Log.LOG_LEVEL_ALL,
				  "Saving user profile " + userid);
	    try {
		raf = new RandomAccessFile(profileFile(),
				       "rw");
		save(raf);

		// Stays true when save throws, so the next update tries again.
		modified = false;
	    } catch (IOException e) {
		if (Log.error_log != null) {
		    Log.error_log.println ("Error saving UserProfile " + userid
					   + " " + e.getMessage());
		    Log.error_log.print (1000, e);
		}
	    } finally {
		try {
		    if (raf != null)
			raf.close();
		} catch (IOException e) {
		}
	    }
	    Log.trace_log.println(Log.LOG_LEVEL_ALL,
				  "End of saving user profile " + userid);
	}
	// Account changes are written independently of the profile file, whether or not the profile
	// save succeeded.
	if(info != null && infoModified) {
	    UserInfo.updateUser(info);
	    UserInfo.saveUserDataFile();
	    infoModified = false;
	}

    }

    /**
     * Moves every subscribed id into not_selected, so isNewCategory still reports them as known
     * afterwards.
     */
    public synchronized void clearSubscribedList() {

	Vector v = selected.keys();
	String cat;

	for (int i = 0; i < v.size(); i++) {
	    cat = (String) v.elementAt(i);
	    not_selected.add(cat, cat);
	}
	selected = new HashQueue();
	setModified();
    }

    public synchronized void setSubscribedList(Vector svec) {

	selected.setOrder(svec);
	setModified();
    }

    public synchronized Vector getCategoryList() {
	return selected.keys();
    }

    public synchronized boolean isSubscribed(String catid) {
	return selected.contains(catid);
    }

    /**
     * New means the id appears in neither the subscribed nor the unsubscribed list.
     */
    public synchronized boolean isNewCategory(String catid) {
	if (selected.contains(catid) || not_selected.contains(catid))
	    return false;
	else
	    return true;
    }

    // id must be valid category
    // This should be used sparingly. It is better to use setSubscribedList once.
    public void subscribeCategory(String id) {

	subscribeCategory(id, false);
    }

    // id must be valid category
    // with category sorting off and append set, the id goes to the bottom of the list
    public void subscribeCategory(String id, boolean append) {

	// Unknown ids and folders are ignored.
	Category cat = Category.getCat(id, true);

	if (cat == null) {
	    return;
	}
	if (cat.isFolder()) {
	    return;
	}
	int pos = 0;
	// With sorting on, pos becomes the index of the first entry whose name is at or after the new
	// name, skipping "Web" and unknown ids. For example, in [Web, Books, Travel], "Music" passes
	// Books and stops at Travel, giving pos 2; if no entry stops the loop, pos equals the list
	// size.
	if (getCategorySort()) {
	    Vector v = getCategoryList();
	    String cat_name = cat.getName();
	    String name;
	    for (pos = 0; pos < v.size(); pos++) {
		Category c = Category.getCat((String) v.elementAt(pos), false);
		if (c == null)
		    continue;
		if (c.getID().equals("Web")) 
		    continue;
		name = c.getName();
		
		if (cat_name.compareTo(name) <= 0)
		    break;
	    }
	} else {
	    // With sorting off, the id goes to the front unless append is set.
	    if (append)
		pos = selected.size();
	}

	// Only the insert holds the lock; the sort scan above takes it call by call, so the list may
	// change between the scan and the insert.
	synchronized(this) {
	    selected.addAt(id, id, pos);
	    not_selected.remove(id);
	}

	// Loads the category's data if that has not happened yet.
	if (!cat.isLoaded()) {
	    cat.updateFromCreator(false, 0L);
	}

	setModified();
    }

    public synchronized void unSubscribeCategory(String id) {
	// A subscribed id is dropped without being moved to not_selected, so isNewCategory reports it
	// as new again; its cached profile is discarded too.
	if (!selected.remove(id)) {
	    not_selected.remove(id);
	}
	profiles.remove(id);
	setModified();
    }

    /**
     * Using to print out info for debugging
     */
    public String toString () {
	StringBuffer buf = new StringBuffer();
	
	buf.append("CAT: ").append(cat_id);
	buf.append(" PROFILES: ").append(profiles);
    
	return buf.toString();
    }


    // RAF serializable interface

    public synchronized void save(RandomAccessFile raf) throws IOException {
	
	// Record layout: an 8-byte length, the VERSION string, tagged fields, one PROFILE block per
	// cached profile, then the two category lists.
	long pos = raf.getFilePointer();

	// placeholder, replaced by the record length at the end
	raf.writeLong(pos);

	// write version
	raf.writeUTF(VERSION);

	//save each 
	WebUtil.writeRAF(raf, LOOK_AHEAD, look_ahead);
	WebUtil.writeRAF(raf, HIGHLIGHT_SETTING, highlight_setting);
	WebUtil.writeRAF(raf, COLOR, color);
	WebUtil.writeRAF(raf, LAST_CAT_ID, cat_id);
	WebUtil.writeRAF(raf, SAVED_QUERY_SIZE, size_savedQuery);
	WebUtil.writeRAF(raf, RECENT_QUERY_SIZE, size_recentQuery);
	WebUtil.writeRAF(raf, TIMEOUT, timeout);
	WebUtil.writeRAF(raf, MIN_NO_ENGINES, min_no_engines);
	WebUtil.writeRAF(raf, NUM_SHOW_SUMMARY, no_showSummary);
	WebUtil.writeRAF(raf, NUM_HIDE_SUMMARY, no_hideSummary);
	WebUtil.writeRAF(raf, SEARCH_MODE, mode);	
	WebUtil.writeRAF(raf, LAST_NAV_ID, last_nav_id);
	WebUtil.writeRAF(raf, PROPERTIES, properties);

	WebUtil.writeRAF(raf, EMAILADDRESS, emailAddr);
	WebUtil.writeRAF(raf, ZIPCODE, zipcode);
	WebUtil.writeRAF(raf, INDUSTRY, industry);
	WebUtil.writeRAF(raf, OCCUPATION, occupation);
	WebUtil.writeRAF(raf, GENDER, gender);
	WebUtil.writeRAF(raf, MARRIED, married);
	WebUtil.writeRAF(raf, AGE, age);
	WebUtil.writeRAF(raf, EDUCATION, education);

	WebUtil.writeRAF(raf, BROWSER, browser);

        WebUtil.writeRAF(raf, PREFERENCE, prefs);
	//save profiles
	Object 	       key;
	Profile        profile;


	for (Enumeration e = profiles.keys(); e.hasMoreElements();) {
	    key = e.nextElement();
	    profile = (Profile)profiles.get(key);
	    
	    raf.writeUTF(PROFILE);
	    
	    // The block length is measured from this long's own position, which matches read, because
	    // read records fp just after the tag and then seeks to fp + length.
	    long catPos = raf.getFilePointer();
	    raf.writeLong(catPos);

	    // catName
	    raf.writeUTF((String)key);

	    // need type, in case category has changed since last saved
	    Category cat = Category.getCat((String)key, false);
	    // A category that no longer exists is written with type -1; on reading, such a block is
	    // skipped because the category lookup returns null.
	    raf.writeInt(cat == null ? -1 : cat.getType());
	    profile.save(raf);
	    long pos2 = raf.getFilePointer();
	    raf.seek(catPos);
	    raf.writeLong(pos2-catPos);  
	    raf.seek(pos2);
	}

	// write selected categories

	WebUtil.writeRAF(raf, SELECTED_CAT, selected.keys());
	WebUtil.writeRAF(raf, NON_SELECTED_CAT, not_selected.keys());
	long end = raf.getFilePointer();

	raf.seek(pos);
	raf.writeLong(end - pos);

	raf.seek(end);

    }

    /**
     * Reads one record from the current file pointer and adds to the existing lists without
     * clearing them, which is why init resets them first.
     */
    public synchronized void read(RandomAccessFile raf) throws IOException {

	long pos = raf.getFilePointer();
	long offset = raf.readLong();
	String                version;
	Profile   profile;

	version = raf.readUTF();
	// On a version mismatch the pointer is moved past the whole record before throwing, and init
	// then takes its default path.
	if (!version.equals(VERSION)) {
	    raf.seek(pos + offset);
	    throw new IOException("Incompatible version");
	}

	long fp;
	long length;
	String tag;
	Vector v;

	// Every field carries its own length, so the seek at the bottom of the loop realigns the
	// pointer after each field, whether it was parsed, skipped or only partly read.
	while (raf.getFilePointer() < pos+offset) {
	    tag = raf.readUTF();
	    fp = raf.getFilePointer();
	    length = raf.readLong();

	    if (tag.equals(LOOK_AHEAD)) {
		look_ahead = raf.readInt();
	    } else if (tag.equals(HIGHLIGHT_SETTING)) {
		highlight_setting = raf.readInt();
	    } else if (tag.equals(COLOR)) {
		color = raf.readInt();
	    } else if (tag.equals(EMAILADDRESS)) {
		emailAddr = raf.readUTF();
	    } else if (tag.equals(ZIPCODE)) {
		zipcode = raf.readUTF();
	    } else if (tag.equals(INDUSTRY)) {
		industry = raf.readUTF();
	    } else if (tag.equals(OCCUPATION)) {
		occupation = raf.readUTF();
	    } else if (tag.equals(GENDER)) {
		gender = raf.readUTF();
	    } else if (tag.equals(MARRIED)) {
		married = raf.readUTF();
	    } else if (tag.equals(AGE)) {
		age = raf.readUTF();
	    } else if (tag.equals(EDUCATION)) {
		education = raf.readUTF();
	    } else if (tag.equals(BROWSER)) {
		browser = raf.readUTF();
	    } else if (tag.equals(LAST_CAT_ID)) {
		cat_id = raf.readUTF();
	    } else if (tag.equals(LAST_NAV_ID)) {
		last_nav_id = raf.readUTF();
	    } else if (tag.equals(SELECTED_CAT)) {
		v = new Vector();
		WebUtil.readRAFVector(raf, v);
		for (int j = 0; j < v.size(); j++) {
		    selected.add(v.elementAt(j), v.elementAt(j));
		}
	    } else if (tag.equals(NON_SELECTED_CAT)) {
		v = new Vector();
		WebUtil.readRAFVector(raf, v);
		for (int j = 0; j < v.size(); j++) 
		    not_selected.add(v.elementAt(j), v.elementAt(j));
	    } else if (tag.equals(SAVED_QUERY_SIZE)) {
		size_savedQuery = raf.readInt();
	    } else if (tag.equals(RECENT_QUERY_SIZE)) {
		size_recentQuery = raf.readInt();
	    } else if (tag.equals(TIMEOUT)) {
		timeout = raf.readInt();
	    } else if (tag.equals(MIN_NO_ENGINES)) {
		min_no_engines = raf.readInt();
	    } else if (tag.equals(NUM_SHOW_SUMMARY)) {
		no_showSummary = raf.readInt();
	    } else if (tag.equals(NUM_HIDE_SUMMARY)) {
		no_hideSummary = raf.readInt();
	    } else if (tag.equals(SEARCH_MODE)) {
		mode = raf.readInt();
	    } else if (tag.equals(PROPERTIES)) {
		properties = raf.readInt();
	    } else if (tag.equals(PREFERENCE)) {
              prefs = raf.readLong();
	    } else if (tag.equals(PROFILE)) {
		// The stored type must match the category's current type, so a profile saved under an old
		// type is skipped and rebuilt later by getProfile.
		String catName = raf.readUTF();
		int    type = raf.readInt();
		Category cat = Category.getCat(catName, false);
                // following code checks
                // if category has changed since last save
                // NOTE: if category has changed from one to subclass of other, or
                // other way around, this code gives no warnings
                if (cat == null) {
                    Log.trace_log.println(Log.LOG_LEVEL_ALL,
                                          "Category: " + catName +
                                          " does not exist anymore, skip its profile.");
                } else  if (cat.getType() != type) {
                    Log.trace_log.println(Log.LOG_LEVEL_ALL,
                                          "Category: " + catName +
                                          " changed type. skip its profile.");
                } else {
                    profile = cat.getClonedProfile();          
                    if (profile != null) {
                        profile.read(raf);
                        profile.setUserProfile(this);
                        profiles.put(catName, profile);
                    } else {
                        Log.trace_log.println("null profile for " + cat.getID() + " " + cat.getName());
                    }
                }
	    } else {
		Log.trace_log.println(Log.LOG_LEVEL_ALL,
				  "Ignore tag: " + tag + " size: " + length);
	    }

	    // Also skips the body of an unknown tag or an ignored PROFILE block.
	    raf.seek(fp+length);
	}
    }


    // certain defaults do not get serialized. We set them here.
    private void checkDefaults(Category c, Profile p) {

	if ((c == null) || (p == null))
	    return;

	if (p instanceof SLProfile) {
	    SLProfile slp = (SLProfile) p;
	    if (slp.getPreferredSource().length() == 0) {
		// An error here, such as an empty source list, is swallowed, so the preferred source stays
		// empty.
		try {
		    slp.setPreferredSource((String)c.getSourceIDs().elementAt(0)); // pick the first one if nothing else
		} catch (Exception e) {
		}
	    }
	} else {
	    // generic profile 

	    GenericProfile gp = (GenericProfile) p;

	    if (gp.getSelectedSources().size() == 0)
		gp.resetSelectedSources(c.getSourceIDs());
	}
    }

    public synchronized String getAd() {
        return(adStr);
    }

    public synchronized void putAd(String ad,String imgName) {
        adStr = ad;
        imageName = imgName;
    }

    public synchronized boolean isFetchingAd() {
	if (fetchThread == null)
	    return false;
	else
	    return true;
    }

    public synchronized void setFetchingAd(Thread t) {
	fetchThread = t;
    }


    // removes users whose profile file was not modified for about 120 days
    public static synchronized void cleanUp() {
	// Locks the class rather than any instance and scans the default profile directory, not an
	// instance's baseDir.
	long curTime = System.currentTimeMillis();

	File f = new File(WebContext.DIR_DATA + File.separator + WebContext.DIR_USER_PROFILE);
	if (!f.isDirectory()) {
	    return;
	}
	
	String[] arr = f.list();
	String filename;
	
	String dir =  f.getPath() + File.separator;

	if (arr == null) {
	    return;
	}
	
	for (int i = 0; i < arr.length; i++) {
	    filename = dir + arr[i];
	    
	    // 10368000000 ms = 120 days × 86400000 ms per day; the age is taken from the file's
	    // last-modified time, which update changes only when a save actually happens.
	    if (curTime - new File(filename).lastModified() > 10368000000L) {
		UserInfo.removeUser(arr[i], true);
	    }
	}
	
	// Written once after the whole scan, not per removed user.
	UserInfo.saveUserDataFile();
    }

    /**
     * Runs the stale-user cleanup as a standalone program.
     */
    public static void main(String[] args) {
	UserProfile.cleanUp();
    }
}
