package ixnotia.sa.wserver;

import ixnotia.sa.dsearch.Category;
import ixnotia.sa.dsearch.ExcludeInfo;
import ixnotia.sa.dsearch.GenericProfile;
import ixnotia.sa.dsearch.UserProfile;
import ixnotia.sa.dsearch.UserStatus;
import ixnotia.sa.util.Cache;
import ixnotia.sa.util.HLPage;
import ixnotia.sa.util.HTMLHighlighter;
import ixnotia.sa.util.Log;
import ixnotia.sa.util.WebUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

public class WebContext{
    /** WebServer version */
    public static String   EXPRESS_VERSION = "";
    /** Express ID**/
    public static String   EXPRESS_ID = null;
    /** Operating system info */
    public static String   OS = "";
    /** Java runtime info */
    public static String   JVM = "";
    /** Default user profile ID */
    public static String   DEFAULT_USER_PROFILE_ID = "defprof.dat";

    /** Internal random generator */
    public static Random randomGenerator = new Random(System.currentTimeMillis());

    /** Directory name for html files */
    public static String   ROOT = "webdocs";
    /** Directory for system configuration */
    public static final String   DIR_SYSTEM_CONFIG = "config";
    /** Directory for login and special pages decoration in HTML */
    public static final String   DIR_SYSTEM_TEMPLATE = "template";
    public static final String   DIR_SYSTEM_LOGIN_TEMPLATE = "login";
    public static final String   DIR_SYSTEM_HELP = "help";

    /** Directory for user specific data */
    public static String   DIR_DATA = new StringBuffer("..").append(java.io.File.separator).append("Data").toString();
    /** Directory for global channel files */
    public static final String   DIR_USER_CHANNEL = "categories";
    /** Directory for administrative configuration */
    public static final String   DIR_USER_CONFIG = "admin";
    /** Directory for user profiles */
    public static String   DIR_USER_PROFILE = "profiles";
    /** Directory for ad files */
    public static String   DIR_USER_AD_CACHE = "cache";
    /** Directory for highlight files */
    public static final String   DIR_USER_HLDOCS  = "hldocs";
    /** Directory for user custom class file */
    public static final String   DIR_USER_CLASS  = "classes";
    /** Directory for imported files */
    public static final String   DIR_USER_IMPORT = "import";
    /** Directory for exported files */
    public static final String   DIR_USER_EXPORT = "export";
    /** Directory for custom source files created by user */
    public static final String   DIR_USER_SOURCES = "sources";
    /** Directory for all logs */
    public static String   DIR_USER_LOG     = "log";

    /** Log file for access log */
    private static final String  ACCESS_LOG_FILENAME = "access_log.txt";
    /** Log file for tracing log */
    private static final String  TRACE_LOG_FILENAME = "trace_log.txt";
    /** Log file to log all warnings, exceptions, errors */
    private static final String  ERROR_LOG_FILENAME = "error_log.txt";
    /** Log file to log all channel update */
    private static final String  CHANNEL_LOG_FILENAME = "category_log.txt";
    /** Log file to log events */
    private static final String  EVENT_LOG_FILENAME = "event_log.txt";

    /** WebServer configuration parameters filename in Server Config directory */
    public static final String   PROPERTY_FILENAME = "properties.dat";
    public static final String   LOCAL_FILENAME = ".local";
    /** WebServer configuration parameters filename in Server Data directory */
    public static final String   USER_CONFIG_FILENAME = "config.txt";

    /** Express configuration parameters filename in the system config directory */
    public static final String   SYSTEM_CONFIG = "express.txt";

    /** Guide update frequency in milliseconds (long interval) */
    public static long guideUpdateFrequency = 24 * 60 * 60 * 1000;
    /** Ad server response timeout in milliseconds (ad request timeout) */
    public static long adTimeout = 30 * 1000;
    /** Guide last update time */
    private static long  guideLastUpdate = System.currentTimeMillis() - guideUpdateFrequency;
    /**
     * Starts at the current time. guideLastUpdate starts one guideUpdateFrequency earlier, so it
     * reads as a full interval old. Both are replaced by values saved in config.txt.
     */
    private static long  distributorLastUpdate = System.currentTimeMillis();
    /** Update thread sleep time in milliseconds (short interval) */
    public static long update_sleep_time = 5 * 60 * 1000;
    /** Idle time before a channel update will happen in milliseconds */
    public static long idle_time = 10 * 60 * 1000;
    /** Special promotion for the channel provider*/
    public static String promo = "";
    /** Software upgrade frequency in milliseconds */
    public static long softwareUpdateFrequency = 7 * 24 * 60 * 60 * 1000;
    /** Status report frequency in milliseconds */
    public static long statusReportFrequency = 1 * 24 * 60 * 60 * 1000;
    /** Channel guide file reside in remote server */
    public static String channelGuide = "";
    /** Channel information file reside in remote server */
    public static String channelInfo = "";
    /** Status report URL */
    public static String reportURL = "";
    /** Email URL */
    public static String emailURL = "";
    /** Help URL */
    public static String helpURL = "";
    /** Minimum try interval when error occurs */
    public static long minimumTryInterval = 8 * 60 * 60 * 1000; //8 hours
    /** Old Express file creator (internal use only, used for converting old express file system to new express file system) */
    public static String oldCreator = "";
    /** New Express file creator (internal use only, used for converting old express file system to new express file system) */
    public static String newCreator = "";

    /**
     * Persisted in config.txt as LastStatusReport; stays 0 until a value is set.
     */
    public static long lastStatusReport = 0;


    /** Idle user cleaning thread */
    private static Thread cln_thread = null;
    /** Periodic update thread */
    private static Thread update_thread = null;

    /** TCP/IP port HTTP server running on */
    private static int port = 1234;
    /** Log level */
    private static int log_level = 1;
    /** Resolve client addresses */
    private static boolean resolveClientAddress = true;
    /** Allow automatic category update */
    private static boolean enableUpdateCat = true;
    /** Secret key for WebServer */
    private static int key;
    /** Accept new users */
    private static boolean acceptNewUser = true;
    /** Are we locked down? */
    private static boolean lockDown = false;
    /**  The proxy host for http */
    private static String httpProxyHost = "";
    /**  The proxy port for http */
    private static String httpProxyPort = "";
    /**  External access? */
    private static boolean externalAccess = false;
    /**  Cookie required? */
    private static boolean cookieRequired = false;
    /**  Admin set default categories (instead of copying from distributor catetgories) */
    private static boolean adminSetDefaultCategories = false;

    /** IP address of the express */
    public static String   server_ip = "127.0.0.1";
    /**
     * Null when the local host lookup failed.
     */
    private static InetAddress iaddr = null;
    private static String server_hostname = ""; //used in redirect

    /** Cache of user status by user ID */
    private static Cache cacheUserStatus = null;
    /** Default user profile */
    public static UserProfile defaultUserProfile;

    static {
	try {
	    iaddr = InetAddress.getLocalHost();
	    if (iaddr != null) {
		byte addr[] = iaddr.getAddress();
		long seed = 0L;
		StringBuffer buf = new StringBuffer();
		for(int i=0 ; i<addr.length ; i++) {
		    seed = (((int) addr[i]) & 0xff) + seed * 1000;
		    if (buf.length() > 0) buf.append(".");
		    buf.append(((int) addr[i]) & 0xff);
		}
		randomGenerator = new Random(System.currentTimeMillis() + seed);
		server_ip = buf.toString();
	    }
	}catch(java.net.UnknownHostException ex) {
	    ex.printStackTrace();
	}
    }

    /**
     * May return null if the local host could not be resolved.
     */
    public static InetAddress getLocalAddress() {
	return iaddr;
    }

    /**
     * Return if client should see ads
     * @return true if client should see ads
     */
    public static synchronized boolean showAd() {
        return true; //always display ad
    }
    /**
     * Return WebServer key
     * @return WebServer key
     */
    public static synchronized int getKey() {
	return key;
    }
    /**
     * Set WebServer key
     * @param n WebServer key
     */
    public static synchronized void setKey(int n) {
	key = n;
    }
    /**
     * Set HTTP Proxy Host
     * @param n HTTP Proxy Host
     */
    public static synchronized void setHTTPProxyHost(String n) {
	httpProxyHost = n;
    }
    /**
     * Get HTTP Proxy Host
     * @return HTTP Proxy Host
     */
    public static synchronized String getHTTPProxyHost() {
	return httpProxyHost;
    }
    /**
     * Set HTTP Proxy Port
     * @param n HTTP Proxy Port; ignored if not a number
     */
    public static synchronized void setHTTPProxyPort(String n) {
	// Null or empty clears the port. A non-numeric value is ignored and the previous port kept.
	if (n == null || n.length()==0) {
	    httpProxyPort = "";
	    return;
	}
	try {
	    Integer.parseInt(n);
	    httpProxyPort = n;
	}catch(Exception ex) { }
    }
    /**
     * Get HTTP Proxy Port
     * @return HTTP Proxy Port
     */
    public static synchronized String getHTTPProxyPort() {
	return httpProxyPort;
    }
    /**
     * Set the server name
     * @param name the server hostname
     */
    public static synchronized void setServerName(String name) {
	server_hostname = name;
    }
    /**
     * Return the server name
     * @return the server name
     */
    public static synchronized String getServerName() {
        // Falls back to the local host name. The result is stored, so a later saveContext persists
        // it as ServerHostname.
        if (server_hostname == null || server_hostname.length()==0) {
            if (iaddr == null) {
                try {
                    iaddr = InetAddress.getLocalHost();
                }catch(java.net.UnknownHostException ex) {
                    if (Log.error_log != null) {
                        Log.error_log.println("Can't get local host IP");
                        Log.error_log.print(ex);
                    }
                    else ex.printStackTrace();
                }
            }
            if (iaddr != null) {
                server_hostname = iaddr.getHostName();
            }
        }
        return server_hostname;
    }
    /** Return CookieRequired
     * @return true if cookies are required
     */
    public static synchronized boolean getCookieRequired() {
	return cookieRequired;
    }
    /**
     * Set CookieRequired
     * @param n true or false
     */
    public static synchronized void setCookieRequired(boolean n) {
	cookieRequired = n;
    }

    /** Return ExternalAccess
     * @return true if external access is allowed
     */
    public static synchronized boolean getExternalAccess() {
	return externalAccess;
    }
    /**
     * Set ExternalAccess
     * @param n true or false
     */
    public static synchronized void setExternalAccess(boolean n) {
	externalAccess = n;
    }
    /**
     * Return port number
     * @return port number
     */
    public static synchronized int getPort() {
	return port;
    }
    /**
     * Set port number
     * @param n port number
     */
    public static synchronized void setPort(int n) {
	port = n;
    }

    /**
     * Return log level
     * @return log level
     */
    public static synchronized int getLogLevel() {
	return log_level;
    }
    /**
     * Set log level
     * @param n log level
     */
    public static synchronized void setLogLevel(int n) {
	log_level = n;
	// Call only after init has opened the logs. The level also goes to channel_log, which init
	// started at 1000.
	Log.trace_log.setLevel(log_level);
	Log.access_log.setLevel(log_level);
	Log.channel_log.setLevel(log_level);
    }
    /**
     * Return whether automatic category update is enabled
     * @return true or false
     */
    public static synchronized boolean getEnableUpdateCat() {
	return enableUpdateCat;
    }
    /**
     * Enable/disable automatic category update
     * @param n true or false
     */
    public static synchronized void setEnableUpdateCat(boolean n) {
	enableUpdateCat = n;
    }

    /**
     * Return ResolveClientAddress
     * @return true or false
     */
    public static synchronized boolean getResolveClientAddress() {
	return resolveClientAddress;
    }
    /**
     * Set ResolveClientAddress
     * @param n true or false
     */
    public static synchronized void setResolveClientAddress(boolean n) {
	resolveClientAddress = n;
    }

    /**
     * Set adminSetDefaultCategories and save the context if it changed
     * @param admin true or false
     */
    public static synchronized void setAdminSetDefaultCategories(boolean admin) {
        // Saves only when the value actually changes.
        if (admin != adminSetDefaultCategories) {
            try {
                adminSetDefaultCategories = admin;
                WebContext.saveContext();
            }catch(IOException ex) {
                Log.error_log.println(new StringBuffer("WebContext::setAdminSetDefaultCategories exception ").append(ex.getMessage()).toString());
                Log.error_log.print(Log.LOG_LEVEL_ALL, ex);
            }
        }
    }
    /**
     * Return LockDown
     * @return true or false
     */
    public static synchronized boolean getLockDown() {
	return lockDown;
    }
    /**
     * Set LockDown
     * @param n true or false
     */
    public static synchronized void setLockDown(boolean n) {
	lockDown = n;
    }
    /**
     * Return accept new user
     * @return true if new users are accepted
     */
    public static synchronized boolean getAcceptNewUser() {
	return acceptNewUser;
    }
    /**
     * Set accept new user
     * @param n true or false
     */
    public static synchronized void setAcceptNewUser(boolean n) {
	acceptNewUser = n;
    }

    /**
     * Return distributor last update time
     * @return distributor last update time
     */
    public static synchronized long getDistributorLastUpdate() {
	return distributorLastUpdate;
    }
    /**
     * Set distributor last update time to current time
     */
    public static synchronized void setDistributorLastUpdate() {
	// Persisted at once, so the time survives a restart.
	distributorLastUpdate = System.currentTimeMillis();
	try {
	    saveContext();
	}catch(IOException ex) {
	    Log.error_log.println("Error saving distributor last update in context.");
	    Log.error_log.print(Log.LOG_LEVEL_ALL, ex);
	}
    }

    /**
     * Return guide last update time
     * @return guide last update time
     */
    public static synchronized long getGuideLastUpdate() {
	return guideLastUpdate;
    }
    /**
     * Set guide last update time to current time
     */
    public static synchronized void setGuideLastUpdate() {
	// Persisted at once, so the time survives a restart.
	guideLastUpdate = System.currentTimeMillis();
	try {
	    saveContext();
	}catch(IOException ex) {
	    Log.error_log.println("Error saving guide last update in context.");	 
	    Log.error_log.print(Log.LOG_LEVEL_ALL, ex);
	}
    }

    /**
     * Set webcontext up by the name of setting file
     * @param args input from Command line
     * @exception IOException Any IO errors
     */
    static synchronized void updateContext(String[] args) throws IOException {
	// Set web context
	int n = 0;
	boolean dirty = false;
	if (args.length > 0) {
	    DIR_DATA = args[n++];
	    dirty = true;
	}
	// The directories must exist before config.txt is read, because that file lives under
	// DIR_DATA/admin. DIR_DATA has to be replaced from args[0] before either call.
	initDirectory();
	initUserConfigParameters();

	// Command-line values override config.txt. With only args[0], the AIOOBE on args[1] leaves
	// both port and log level unchanged. With two args, port is set and only the log level keeps
	// its file value. A non-numeric value throws NumberFormatException, which is not caught here.
	try {
	    port = Integer.parseInt(args[1]);
	    log_level = Integer.parseInt(args[2]);
	}catch(ArrayIndexOutOfBoundsException ex) { }
	// The ID is generated only when config.txt supplied none, and it is then saved, so it stays
	// stable across restarts.
	if (EXPRESS_ID == null) {
	    EXPRESS_ID = String.valueOf(Math.abs(randomGenerator.nextInt()));
	    dirty = true;
	}
	// Port and log level from the command line are persisted only when this write happens, which
	// means only when args[0] was given or a new ID was made.
	if (dirty) saveContext();
    }

    private static synchronized void initDirectory() throws IOException {
        File f;
        String[] dirs = {DIR_DATA,
                         new StringBuffer(DIR_DATA).append(java.io.File.separator).append(DIR_USER_CONFIG).toString(),
                         new StringBuffer(DIR_DATA).append(java.io.File.separator).append(DIR_USER_CHANNEL).toString(),
                         new StringBuffer(DIR_DATA).append(java.io.File.separator).append(DIR_USER_SOURCES).toString(),
                         new StringBuffer(DIR_DATA).append(java.io.File.separator).append(DIR_USER_PROFILE).toString(),
                         new StringBuffer(DIR_DATA).append(java.io.File.separator).append(DIR_USER_LOG).toString(),
                         new StringBuffer(DIR_DATA).append(java.io.File.separator).append(DIR_USER_AD_CACHE).toString(),
                         new StringBuffer(DIR_DATA).append(java.io.File.separator).append(DIR_USER_HLDOCS).toString(),
                         new StringBuffer(DIR_DATA).append(java.io.File.separator).append(DIR_USER_CLASS).toString(),
                         new StringBuffer(DIR_DATA).append(java.io.File.separator).append(DIR_USER_IMPORT).toString(),
                         new StringBuffer(DIR_DATA).append(java.io.File.separator).append(DIR_USER_EXPORT).toString()};

        // mkdir creates one level only, so DIR_DATA is listed first and its parent must already
        // exist. Any directory that cannot be created aborts startup.
        for (int i=0; i<dirs.length; i++) {
            f = new File(dirs[i]);
            if (!f.isDirectory()) {
                if (!f.mkdir()) {
                    throw new IOException(new StringBuffer("Failed to create directory ").append(f.getAbsolutePath()).toString());
                }
            }
        }
        // The web root is never created here. It must already exist relative to the working
        // directory.
        f = new File(ROOT);
        if (!f.isDirectory()) {
            throw new IOException(new StringBuffer("Web root directory ").append(f.getAbsolutePath()).append(" does not exist.").toString());
        }
    }


    /** Read system and user configuration parameters
     */
    public static synchronized void initContext() {
	initSystemConfigParameters();
	initUserConfigParameters();
    }

    /**
     * Set WebServer configuration parameters
     */
    public static synchronized void initUserConfigParameters() {
	try {
	    DataInputStream fid = new DataInputStream(new FileInputStream(new StringBuffer(DIR_DATA).append(java.io.File.separator).append(DIR_USER_CONFIG).append(java.io.File.separator).append(USER_CONFIG_FILENAME).toString()));
	    String line = null;

	    while((line = fid.readLine()) != null) {
		// Each line is name=value, split at the first "=", so a value may itself contain "=".
		// Lines without "=" are skipped, including the "[EXPRESS]" header that saveContext writes.
		// Unknown names are ignored.
		int idx = line.indexOf(SEPARATOR);
		if (idx == -1) continue;
		String name = line.substring(0, idx);
		String value = line.substring(idx + SEPARATOR.length());
		// Flags are true only for the exact value "1". Numeric values must parse; otherwise the
		// NumberFormatException propagates, and later lines are not read. A missing file keeps
		// every default.
		if (name.equals(ID)) WebContext.EXPRESS_ID = value;
		else if (name.equals(PORT)) port = Integer.parseInt(value);
		else if (name.equals(LOG_LEVEL)) log_level = Integer.parseInt(value);
		else if (name.equals(SERVER_HOSTNAME)) server_hostname = value;
		else if (name.equals(ENABLE_UPDATE_CAT)) enableUpdateCat = value.equals("1");
		else if (name.equals(KEY)) key = Integer.parseInt(value);
		else if (name.equals(RESOLVE_CLIENT_ADDR)) resolveClientAddress = value.equals("1");
		else if (name.equals(LAST_GUIDE_UPDATE)) guideLastUpdate = Long.parseLong(value);
		else if (name.equals(LAST_DISTRIBUTOR_UPDATE)) distributorLastUpdate = Long.parseLong(value);
		else if (name.equals(LAST_STATUS_REPORT)) lastStatusReport = Long.parseLong(value);
		else if (name.equals(HTTP_PROXY_HOST)) httpProxyHost = value;
		else if (name.equals(HTTP_PROXY_PORT)) httpProxyPort = value;
		else if (name.equals(ACCEPT_NEWUSER)) acceptNewUser = value.equals("1");
		else if (name.equals(LOCKDOWN)) lockDown = value.equals("1");
		else if (name.equals(ADMIN_SET_DEFAULT_CATS)) adminSetDefaultCategories = value.equals("1");
		else if (name.equals(EXTERNAL_ACCESS)) externalAccess = value.equals("1");
		else if (name.equals(COOKIE_REQUIRED)) cookieRequired = value.equals("1");
	    }
	    fid.close();
	}catch (IOException e) {
	    // keep defaults
	}
    }

    /**
     * Set WebServer configuration parameters from express configuration file
     */
    public static synchronized void initSystemConfigParameters() {
        try {
	    DataInputStream fid = new DataInputStream(new FileInputStream(new StringBuffer(DIR_SYSTEM_CONFIG).append(java.io.File.separator).append(SYSTEM_CONFIG).toString()));
	    String line = null;

	    while((line = fid.readLine()) != null) {
                // Blank lines and lines starting with "#" are comments in express.txt.
                if (line.length() == 0 || line.charAt(0) == '#')
                    continue;
		int idx = line.indexOf(SEPARATOR);
		if (idx == -1) continue;
		// This local "key" shadows the static WebServer key; only the local is used in this loop.
		String key = line.substring(0, idx);
		String value = line.substring(idx + SEPARATOR.length());
                // Interval values in express.txt are in seconds and are stored in milliseconds.
                // For example, SleepTime=300 gives 300000, the 5-minute default, and
                // MinimumTryInterval=28800 gives 8 hours.
                if (key.equals(CHANNEL_GUIDE)) channelGuide = value;
                else if (key.equals(CHANNEL_INFO)) channelInfo = value;
                else if (key.equals(REPORT_URL)) reportURL = value;
                else if (key.equals(EMAIL_URL)) emailURL = value;
                else if (key.equals(HELP_URL)) helpURL = value;
                else if (key.equals(MINIMUM_TRY_INTERVAL)) minimumTryInterval = Long.parseLong(value)*1000;
                else if (key.equals(OLD_CREATOR)) oldCreator = value;
                else if (key.equals(NEW_CREATOR)) newCreator = value;
                else if (key.equals(SLEEP_TIME)) update_sleep_time = Long.parseLong(value) * 1000;
                else if (key.equals(IDLE_TIME)) idle_time = Long.parseLong(value) * 1000;
                else if (key.equals(UPDATE_FREQUENCY)) softwareUpdateFrequency = Long.parseLong(value) * 1000;
                else if (key.equals(REPORT_FREQUENCY)) statusReportFrequency = Long.parseLong(value) * 1000;
                else if (key.equals(VERSION_LABEL)) EXPRESS_VERSION= value;
	    }
	    fid.close();
	}catch (IOException e) {
	    // keep defaults
	}
    }

    /**
     * Save WebServer configuration parameters
     * @exception IOException Any I/O error
     */
    public static synchronized void saveContext() throws IOException {
	try {
	    // Rewrites the whole file each time. Every value read by initUserConfigParameters is
	    // written back, so names added there must also be added here.
	    PrintStream fid = new PrintStream(new FileOutputStream(new StringBuffer(DIR_DATA).append(java.io.File.separator).append(DIR_USER_CONFIG).append(java.io.File.separator).append(USER_CONFIG_FILENAME).toString()));
	    // This header has no separator, so the reader skips it.
	    fid.println("[EXPRESS]");
	    fid.println(new StringBuffer(ID).append(SEPARATOR).append(WebContext.EXPRESS_ID).toString());
	    fid.println(new StringBuffer(PORT).append(SEPARATOR).append(port).toString());
	    fid.println(new StringBuffer(LOG_LEVEL).append(SEPARATOR).append(log_level).toString());
	    fid.println(new StringBuffer(SERVER_HOSTNAME).append(SEPARATOR).append(server_hostname).toString());
	    fid.println(new StringBuffer(KEY).append(SEPARATOR).append(key).toString());
	    fid.println(new StringBuffer(RESOLVE_CLIENT_ADDR).append(SEPARATOR).append(resolveClientAddress?"1":"0").toString());
	    fid.println(new StringBuffer(LAST_GUIDE_UPDATE).append(SEPARATOR).append(guideLastUpdate).toString());
	    fid.println(new StringBuffer(LAST_DISTRIBUTOR_UPDATE).append(SEPARATOR).append(distributorLastUpdate).toString());
	    fid.println(new StringBuffer(LAST_STATUS_REPORT).append(SEPARATOR).append(lastStatusReport).toString());
	    fid.println(new StringBuffer(HTTP_PROXY_HOST).append(SEPARATOR).append(httpProxyHost).toString());
	    fid.println(new StringBuffer(HTTP_PROXY_PORT).append(SEPARATOR).append(httpProxyPort).toString());
	    fid.println(new StringBuffer(ACCEPT_NEWUSER).append(SEPARATOR).append(acceptNewUser?"1":"0").toString());
	    fid.println(new StringBuffer(LOCKDOWN).append(SEPARATOR).append(lockDown?"1":"0").toString());
	    fid.println(new StringBuffer(ADMIN_SET_DEFAULT_CATS).append(SEPARATOR).append(adminSetDefaultCategories?"1":"0").toString());
	    fid.println(new StringBuffer(EXTERNAL_ACCESS).append(SEPARATOR).append(externalAccess?"1":"0").toString());
	    fid.println(new StringBuffer(COOKIE_REQUIRED).append(SEPARATOR).append(cookieRequired?"1":"0").toString());
	    fid.println(new StringBuffer(ENABLE_UPDATE_CAT).append(SEPARATOR).append(enableUpdateCat?"1":"0").toString());
	    fid.close();
	}catch(IOException e) {
	    // An open failure is printed and swallowed, so callers' catch blocks never see an
	    // IOException from this body.
	    e.printStackTrace();
	}
    }

    static synchronized Properties setSystemProperties() {
	Properties props = System.getProperties();
	// Proxy properties are set only when a host is configured. An empty host leaves any existing
	// proxy properties untouched.
	if (httpProxyHost.length() > 0) {
	    props.put("proxySet", "true");
	    props.put("proxyHost", httpProxyHost);
	    props.put("proxyPort", httpProxyPort);
	}
	// The agent string embeds the os.name system property, e.g. "Mozilla/3.04 (" + os.name + ")".
	props.put("http.agent", new StringBuffer("Mozilla/3.04 (").append(props.getProperty("os.name")).append(")").toString());
	System.setProperties(props);
	return props;
    }

    /**
     * Initialize Web Server
     * @exception IOException Any IO errors
     */
    public static synchronized void init() throws IOException {
	// Load configuration
	initContext();
	// Open logs
	Log.access_log = new Log(new StringBuffer(WebContext.DIR_DATA).append(java.io.File.separator).append(WebContext.DIR_USER_LOG).append(java.io.File.separator).append(ACCESS_LOG_FILENAME).toString());
	// The logs are opened before anything below that writes to them, such as initContentTypeTable
	// and clearCaches.
	Log.access_log.setLevel(log_level);
	Log.trace_log = new Log(new StringBuffer(WebContext.DIR_DATA).append(java.io.File.separator).append(WebContext.DIR_USER_LOG).append(java.io.File.separator).append(TRACE_LOG_FILENAME).toString());
	Log.trace_log.setLevel(log_level);
	Log.error_log = new Log(new StringBuffer(WebContext.DIR_DATA).append(java.io.File.separator).append(WebContext.DIR_USER_LOG).append(java.io.File.separator).append(ERROR_LOG_FILENAME).toString());
	// The error, channel and event logs start at 1000, independent of log_level. setLogLevel later
	// also changes channel_log, but never error_log or event_log.
	Log.error_log.setLevel(1000);
	Log.channel_log = new Log(new StringBuffer(WebContext.DIR_DATA).append(java.io.File.separator).append(WebContext.DIR_USER_LOG).append(java.io.File.separator).append(CHANNEL_LOG_FILENAME).toString());
	Log.channel_log.setLevel(1000);
	Log.event_log = new Log(new StringBuffer(WebContext.DIR_DATA).append(java.io.File.separator).append(WebContext.DIR_USER_LOG).append(java.io.File.separator).append(EVENT_LOG_FILENAME).toString(), false, true);
	Log.event_log.setLevel(1000);
	// Proxy and agent properties are applied before OS, JVM and the line separator are read from
	// the same Properties.
	Properties props = setSystemProperties();
	OS = new StringBuffer(String.valueOf(props.getProperty("os.name"))).append(" ").append(props.getProperty("os.arch")).append(" ").append(props.getProperty("os.version")).toString();
	JVM = new StringBuffer("Java ").append(props.getProperty("java.version")).append(" ").append("Class version ").append(props.getProperty("java.class.version")).append(" ").append(props.getProperty("java.vendor")).toString();
	WebUtil.line_separator = props.getProperty("line.separator");
	initHandlerMap();
	initContentTypeTable();
	// reset runs before initDistributor, which registers the distributor category through
	// Category.addCat. Category.init runs after that.
	Category.reset();
	Vector defaultCats = initDistributor();
	Category.init();

	// The default profile is kept under DIR_DATA/admin as DEFAULT_USER_PROFILE_ID.
	defaultUserProfile = new UserProfile(new StringBuffer(WebContext.DIR_DATA).append(java.io.File.separator).append(WebContext.DIR_USER_CONFIG).toString());
	defaultUserProfile.init(DEFAULT_USER_PROFILE_ID, true, false);
	// Creates cacheUserStatus. It must run before the threads start and before any getUserStatus
	// call.
	clearCaches();

	// start idle time cleaning thread
	cln_thread = new CleanThread();
	cln_thread.setPriority(Thread.MIN_PRIORITY);
	cln_thread.start();

	// start periodic update thread
	update_thread = new UpdateThread();
	update_thread.setPriority(Thread.MIN_PRIORITY);
	update_thread.start();

	// create the default subscription list from the distributor.txt file
        if (!adminSetDefaultCategories && distributor_id.length() > 0) {
            // Applies only when the admin has not chosen defaults and distributor.txt set a
            // distributor_id.
            defaultUserProfile.setCategorySort(false); //reset sorting
            // A non-empty [default_categories] list replaces the subscriptions in file order.
            // Otherwise only the distributor channel is added to the existing list.
            if (defaultCats.size() != 0) {
                defaultUserProfile.clearSubscribedList();
                
                for (int i = 0; i < defaultCats.size(); i++) {
                    defaultUserProfile.subscribeCategory((String)defaultCats.elementAt(i), true);
                }
            } else {
                defaultUserProfile.subscribeCategory(DISTRIBUTOR_CHANNEL_ID);
            }
        }

	Log.access_log.println(new StringBuffer("Starting WebServer ").append(EXPRESS_VERSION).append(" port:").append(port).append(" on ").append(getServerName()).append(" ").append(server_ip).append(" ").append(OS).append(" ").append(JVM).toString());
    }

    /**
     * Clean up Web Server
     */
    static synchronized void cleanUp() {
	// Stops the threads before closing the logs they may still write to. cln_thread and
	// update_thread are null unless init has run.
	clearCaches();
	cln_thread.stop();
	update_thread.stop();
	Log.access_log.close();
	Log.trace_log.close();
	Log.error_log.close();
	Log.channel_log.close();
	Log.event_log.close();
    }

    /** Return the UserStatus given the user ID
     * @param id User ID
     * @param returnGuest load the profile if the user is not cached
     * @param addTemporary passed on to the profile initialization
     * @return UserStatus instance if found, null otherwise
     */
    public static synchronized UserStatus getUserStatus(String id, boolean returnGuest, boolean addTemporary) {
	// A cached status is returned regardless of returnGuest. On a miss with returnGuest false, the
	// result is null.
	UserStatus stat = (UserStatus)cacheUserStatus.get(id);
	if (stat == null && returnGuest) {
	    UserProfile prof = new UserProfile();
	    // Caches only when the profile loaded. On failure, null is returned and nothing is cached,
	    // so the next call retries.
	    if (prof.init(id, addTemporary, true)) {  //info loaded
		stat = new UserStatus(prof);
		cacheUserStatus.put(id, stat);
	    }
	}
	return stat;
    }
    /** Put the user status into User status cache
     * @param id User ID
     * @param s UserStatus instance
     */
    public static synchronized void putUserStatus(String id, UserStatus s) {
	cacheUserStatus.put(id, s);
    }
    /** return the UserStatus instance associate with user ID
     * @param id User ID
     * @return UserStatus instance if found, null otherwise
     */
    public static synchronized UserStatus getStatus(String id) {
	return (UserStatus)cacheUserStatus.get(id);
    }
    /** remove the UserStatus instance associate with user ID 
     * @param id User ID
     */
    public static synchronized void removeUserStatus(String id) {
	cacheUserStatus.remove(id);
    }

    /**
     * Clear the caches
     */
    static synchronized void clearCaches() {
	Log.trace_log.println(Log.LOG_LEVEL_ALL, "Clear caches");
	// The old cache gets adjustSize(3600000L), that is 60*60*1000, before it is replaced by an
	// empty one.
	if (cacheUserStatus != null) cacheUserStatus.adjustSize(3600000L);
	cacheUserStatus = new Cache();
	HTMLHighlighter.initCache();
	HLPage.initCache();
	// Highlight and export directories are emptied on every clear.
	WebUtil.deleteAllFiles(new StringBuffer(WebContext.DIR_DATA).append(java.io.File.separator).append(WebContext.DIR_USER_HLDOCS).toString(), false);
        WebUtil.deleteAllFiles(new StringBuffer(WebContext.DIR_DATA).append(java.io.File.separator).append(WebContext.DIR_USER_EXPORT).toString(), false);
	long fileTimeOut = 24 * 60 * 60 * 1000; // milliseconds = 1 day
	File f = new File(new StringBuffer(WebContext.DIR_DATA).append(java.io.File.separator).append(WebContext.DIR_USER_AD_CACHE).toString());
	String filenames[] = f.list();
	String dirname = new StringBuffer(f.getPath()).append(java.io.File.separator).toString();
	// An unreadable or missing ad cache directory ends the clear here, after the other caches are
	// reset.
	if (filenames == null) return;
	long curtime = System.currentTimeMillis();
	for(int i=0 ; i<filenames.length ; i++) {
	    f = new File(new StringBuffer(dirname).append(filenames[i]).toString());
	    // Ad cache files are removed once their last modification is over a day old, e.g. 86400001
	    // ms before now.
	    if (curtime - f.lastModified() > fileTimeOut) {
		f.delete();
	    }
	}
    }

    /**
     * check if the size of caches exceeds initial size
     */
    public static synchronized void checkCaches() {
	cacheUserStatus.adjustSize(3600000L);
	HTMLHighlighter.adjustCacheSize();
	HLPage.ajustCacheSize();
    }
    
    /** Return the service name for "path", falling back to the nearest enclosing directory */

    public static String getHandler(String path) {
	// An exact path entry wins over any directory entry. handlerMap stays null until init has run
	// initHandlerMap.
	String servicename = (String)handlerMap.get(path);
	if (servicename == null) {
            // Tries each enclosing directory prefix, longest first, ending in "/". For
            // "/a/b/c.html" the lookups are "/a/b/", "/a/", then "/". It stops after "/" (i==0)
            // even if that lookup is null. A path with no "/" skips the loop and returns null.
            for (int i = path.lastIndexOf("/"); i >= 0; i=path.lastIndexOf("/", i-1)) {
                servicename = (String)handlerMap.get(path.substring(0, i+1));
                if (servicename != null || i==0) 
                    return servicename;
            }
	}
	return servicename;
    }

    //content type handling
    private static void initContentTypeTable() {
        content_type_table = new Hashtable();
        content_type_suffix_table = new Hashtable();
        try {
            DataInputStream fid = new DataInputStream(new FileInputStream(new StringBuffer(DIR_SYSTEM_CONFIG).append(java.io.File.separator).append("contype.txt").toString()));
            String line;
	    while((line = fid.readLine()) != null) {
                StringTokenizer tok = new StringTokenizer(line);
                try {
                    // Each line is "suffix type", separated by whitespace; extra tokens are
                    // ignored. A later line for the same suffix or type overwrites the earlier
                    // mapping in that direction.
                    String suffix = tok.nextToken();
                    String type = tok.nextToken();
                    content_type_table.put(suffix, type);
                    content_type_suffix_table.put(type, suffix);
                }catch(NoSuchElementException ex) {
                    // Blank lines also land here, since they hold no token.
                    Log.error_log.println(new StringBuffer("Illegal format in contype.txt (ignore this line). [").append(line).append("]").toString());
                    Log.error_log.print(Log.LOG_LEVEL_ALL, ex);
                }
            }
            fid.close();
        }catch(IOException ex) {
            Log.error_log.println(new StringBuffer("WebContext::initContentTypeTable exception ").append(ex.getMessage()).toString());
            Log.error_log.print(Log.LOG_LEVEL_ALL, ex);
        }
    }

    public static synchronized String guessContentType(String filename) {
        String contype = null;
        // Only the text after the last "." counts, lowercased: "Page.GIF" looks up "gif". Keys
        // from contype.txt are stored as written, so only lowercase suffixes there can match. No
        // dot, or an unknown suffix, gives "text/html".
        int idx = filename.lastIndexOf(".");
        if (idx != -1) 
            contype = (String)content_type_table.get(filename.substring(idx+1).toLowerCase());
        if (contype != null) return contype;
        return "text/html"; //default content type
    }

    private static Hashtable content_type_table;
    private static Hashtable content_type_suffix_table;
    /**
     * Next numeric suffix for getContentTypeSuffix. It starts at 0 and is not saved.
     */
    private static int lastTemporaryIndex;

    public static synchronized String getContentTypeSuffix(String contype) {
        String suffix = (String)content_type_suffix_table.get(contype);
        if (suffix == null) {
            // An unknown type gets a numeric suffix "0", "1", ... It is registered both ways, so
            // guessContentType on a name ending ".0" returns it. Numbering restarts with each run.
            suffix = String.valueOf(lastTemporaryIndex++);
            content_type_table.put(suffix, contype);
            content_type_suffix_table.put(contype, suffix);
        }
        return suffix;
    }


    //distributor handling
    public static final String DIST_CONFIG_FILENAME = "distributor.txt";
    public static final String DISTRIBUTOR_CHANNEL_ID = "_distributor";

    /** distributor provider ID*/
    public static String distributor_id = "";
    public static String distributorConfigURLPath = null;
    public static boolean hasDistributorLogo = false;
    public static String distributorLogoFilename = "";
    public static long distributorUpdateFrequency = 7 * 24 * 60 * 60 * 1000;
    public static String dbclkSiteName = "ixnotia.express";
    public static Hashtable excludes = new Hashtable();

    private static String DIST_SEC = "distributor";
    private static String DIST_ID = "distributor_id";
    private static String DIST_UPDATE_FREQUENCY = "update_frequency"; //in seconds
    private static String DIST_DBCLK_SITE_NAME = "dclk_sitename";
    private static String DIST_CHANNEL_NAME = "cat_name";
    private static String DIST_KEYWORDS = "cat_keywords";
    private static String DIST_DESCRIPTION = "cat_description";
    private static String DIST_SEC_FINDER_SITE = "cat_site";
    private static String DIST_SITE_NAME = "name";
    private static String DIST_URL_NAME = "url";
    private static String DIST_DESCRIPTION_NAME = "description";
    private static String DIST_LOGO_FILENAME = "logo_filename";
    private static String DIST_CONFIG_URL = "config_url";
    private static String DIST_SEC_PREMIER = "premier";
    private static String DIST_SEC_DEFAULT_CATS = "default_categories";
    private static String DIST_EXCLUDE_URL = "ExcludeURL";
    private static String DIST_EXCLUDE_SOURCE = "ExcludeSource";
    private static String DIST_DEFAULT_SOURCE = "DefaultSource";

    private static Vector initDistributor() {
        Vector defaultCats = new Vector();

        // Resets distributor state so a reread reflects only the current file.
        // distributorUpdateFrequency and dbclkSiteName are not reset, so they keep earlier values
        // when the file drops them.
        distributor_id = ""; //clear distributor_id
        hasDistributorLogo = false;
        distributorLogoFilename = "";
        distributorConfigURLPath = null;
        excludes = new Hashtable();

        String chanName = "", chanKeywords = "", chanDescription = "";
        String distSiteName, distSiteURL, distSiteDescription;
        Vector siteNames = new Vector();
        Vector siteURLs = new Vector();
        Vector siteDescription = new Vector();

        // Any exception, including a missing file, ends parsing silently with whatever was read so
        // far. A missing file returns an empty list with distributor_id "".
        try {
	    File f = new File(new StringBuffer(DIR_DATA).append(java.io.File.separator).append(DIR_USER_CHANNEL).append(java.io.File.separator).append(DIST_CONFIG_FILENAME).toString());
	    DataInputStream fid = new DataInputStream(new FileInputStream(f));

            String line;
	    while((line = fid.readLine()) != null) {
                // Recognized headers are [distributor], [premier], [cat_site] and
                // [default_categories]. Any other "[...]" line starts an exclude section. Lines
                // outside a section are ignored.
                if (line.equals(new StringBuffer("[").append(DIST_SEC).append("]").toString())) {
                    while ((line = fid.readLine()) != null) {
                        // A section ends at the first empty line or at end of file.
                        if (line.length() == 0) break;
                        int idx = line.indexOf(SEPARATOR);
                        String key, value;
                        if (idx != -1) {
                            key = line.substring(0, idx);
                            value = line.substring(idx + SEPARATOR.length());
                        } else {
                            key = line;
                            value = "";
                        }
                        if (key.equals(DIST_ID)) {
                            distributor_id = value;
                        } else if (key.equals(DIST_LOGO_FILENAME)) {
                            distributorLogoFilename = value;
                        } else if (key.equals(DIST_CONFIG_URL)) {
                            if (value.length() > 0 && value.charAt(value.length()-1) != '/')
                                distributorConfigURLPath = new StringBuffer(value).append("/").toString();
                            else distributorConfigURLPath = value;
                        } else if (key.equals(DIST_CHANNEL_NAME)) {
                            chanName = value;
                        } else if (key.equals(DIST_KEYWORDS)) {
                            chanKeywords = value;
                        } else if (key.equals(DIST_DESCRIPTION)) {
                            chanDescription = value;
                        }
                    }
                    continue;
                } else if (line.equals(new StringBuffer("[").append(DIST_SEC_PREMIER).append("]").toString())) {
                    while ((line = fid.readLine()) != null) {
                        if (line.length() == 0) break;
                        int idx = line.indexOf(SEPARATOR);
                        String key, value;
                        if (idx != -1) {
                            key = line.substring(0, idx);
                            value = line.substring(idx + SEPARATOR.length());
                        } else {
                            key = line;
                            value = "";
                        }
                        if (key.equals(DIST_UPDATE_FREQUENCY)) {
                            try {
                                // Seconds in the file, milliseconds in memory. A non-numeric value
                                // keeps the previous frequency.
                                distributorUpdateFrequency = Long.parseLong(value) * 1000;
                            }catch(NumberFormatException ex) { }
                        } else if (key.equals(DIST_DBCLK_SITE_NAME)) {
                            dbclkSiteName = value;
                        }
                    }
                    continue;
                } else if (line.equals(new StringBuffer("[").append(DIST_SEC_FINDER_SITE).append("]").toString())) {
                    // Each [cat_site] section describes one site; repeat the section for more
                    // sites. Lines without "=" are skipped here.
                    distSiteName = null;
                    distSiteURL = null;
                    distSiteDescription = "";
                    while ((line = fid.readLine()) != null) {
                        if (line.length() <= 0) break;
                        int idx = line.indexOf(SEPARATOR);
                        String key, value;
                        if (idx != -1) {
                            key = line.substring(0, idx);
                            value = line.substring(idx + SEPARATOR.length());
                        } else continue;
                        if (key.equals(DIST_SITE_NAME)) {
                            distSiteName = value;
                        } else if (key.equals(DIST_URL_NAME)) {
                            distSiteURL = value;
                        } else if (key.equals(DIST_DESCRIPTION_NAME)) {
                            distSiteDescription = value;
                        }
                    }
                    //add site info if name and url are valid
                    if (distSiteName != null && distSiteName.length() > 0 && distSiteURL != null && distSiteURL.length() > 0) {
                        siteNames.addElement(distSiteName);
                        siteURLs.addElement(distSiteURL);
                        siteDescription.addElement(distSiteDescription);
                    }
                    continue;
                } else if (line.equals(new StringBuffer("[").append(DIST_SEC_DEFAULT_CATS).append("]").toString())) {
                    while ((line = fid.readLine()) != null) {
                        if (line.length() <= 0) break;
                        // One category ID per line. Duplicates are dropped and first-seen order is
                        // kept.
                        if (!defaultCats.contains(line))
                            defaultCats.addElement(line);
                    }
                    continue;
                } else if (line.length() > 0 && line.charAt(0) == '[') { //exclude section
                    // The title is the header without its brackets. A header missing "]" keeps
                    // everything after "[".
                    String title = (line.charAt(line.length()-1)==']')?line.substring(1,line.length()-1):line.substring(1);
                    Vector excludeURLs = new Vector();
                    Vector excludeSources = new Vector();
                    Vector defaultSources = new Vector();
                    while ((line = fid.readLine()) != null) {
                        if (line.length() == 0) break;
                        int idx = line.indexOf(SEPARATOR);
                        String key, value;
                        if (idx != -1) {
                            key = line.substring(0, idx);
                            value = line.substring(idx + SEPARATOR.length());
                        } else {
                            key = line;
                            value = "";
                        }
                        // Repeated keys accumulate. Unknown keys are ignored.
                        if (key.equals(DIST_EXCLUDE_URL)) excludeURLs.addElement(value);
                        else if (key.equals(DIST_EXCLUDE_SOURCE)) excludeSources.addElement(value);
                        else if (key.equals(DIST_DEFAULT_SOURCE)) defaultSources.addElement(value);
                    }
                    // A later section with the same title replaces the earlier one.
                    excludes.put(title, new ExcludeInfo(excludeURLs, excludeSources, defaultSources));
                }
            }
            fid.close();

            // The distributor category exists only when cat_name is non-empty. An ID listed alone
            // in the default subscription does not create it.
            if (chanName.length() > 0) {
                Category cat = new Category();
                cat.setID(DISTRIBUTOR_CHANNEL_ID);
                cat.setName(chanName);
                cat.setKeywords(chanKeywords);
                cat.setDescription(chanDescription);
                cat.setType(Category.TYPE_CONTENT);
                cat.setLoaded(true);
                
                //create distributor site list
                GenericProfile prof = (GenericProfile)cat.getProfile();
                for (int i=0; i<siteNames.size(); i++) {
                    String name = (String)siteNames.elementAt(i);
                    prof.addSite(name, (String)siteURLs.elementAt(i), (String)siteDescription.elementAt(i));
                    prof.selectSite(name);
                }
                cat.setPrivate(true);
                cat.save(true);
                cat.setLocal(true);
                Category.addCat(cat);
            }
            // The logo counts only if the named file exists in the categories directory.
            if (distributorLogoFilename.length() > 0 && new File(new StringBuffer(DIR_DATA).append(java.io.File.separator).append(DIR_USER_CHANNEL).append(java.io.File.separator).append(distributorLogoFilename).toString()).exists())
                hasDistributorLogo = true;
        }catch(Exception ex) {}
        return defaultCats;
    }

    /**
     * These names are the on-disk keys of express.txt and config.txt. Renaming one makes existing
     * files lose that setting.
     */
    private static String SEPARATOR="=";
    private static String SLEEP_TIME="SleepTime";
    private static String IDLE_TIME="IdleTime";
    private static String UPDATE_FREQUENCY="UpdateFrequency";
    private static String REPORT_FREQUENCY="ReportFrequency";
    private static String CHANNEL_GUIDE="CategoryGuide";
    private static String CHANNEL_INFO="CategoryInfo";
    private static String REPORT_URL = "ReportURL";
    private static String MINIMUM_TRY_INTERVAL = "MinimumTryInterval";
    private static String OLD_CREATOR = "OldCreator";
    private static String NEW_CREATOR = "NewCreator";
    private static String EMAIL_URL = "EmailURL";
    private static String HELP_URL = "HelpURL";
    private static String VERSION_LABEL = "Version";
    private static String ID="ID";
    private static String PORT="Port";
    private static String LOG_LEVEL="LogLevel";
    private static String KEY="Key";
    private static String RESOLVE_CLIENT_ADDR="ResolveAddress";
    private static String SERVER_HOSTNAME = "ServerHostname";
    private static String LAST_GUIDE_UPDATE="LastGuideUpdate";
    private static String LAST_DISTRIBUTOR_UPDATE="LastDistributorUpdate";
    private static String LAST_STATUS_REPORT="LastStatusReport";
    private static String HTTP_PROXY_HOST="HTTPProxyServer";
    private static String HTTP_PROXY_PORT="HTTPProxyPort";
    private static String ACCEPT_NEWUSER="AcceptNewUser";
    private static String LOCKDOWN="LockDown";
    private static String ADMIN_SET_DEFAULT_CATS="AdminSetDefaultCats";
    private static String EXTERNAL_ACCESS="ExternalAccess";
    private static String COOKIE_REQUIRED="CookieRequired";
    private static String ENABLE_UPDATE_CAT="EnableUpdateCat";

    //handler map for webserver
    private static final String HANDLER_MAP_FILENAME = "service.txt";
    /**
     * Null until init calls initHandlerMap. getHandler needs it filled.
     */
    private static Hashtable handlerMap = null;
    private static void initHandlerMap() {
	handlerMap = new Hashtable();
	WebUtil.initMap(handlerMap, new StringBuffer(DIR_SYSTEM_CONFIG).append(File.separator).append(HANDLER_MAP_FILENAME).toString());
    }


}
