package ixnotia.sa.util;

public interface WebConstants{

    public static final String CRLF = "\r\n";
    // Other Constants
    public static final String STARTNO = "st";
    public static final String HIDE_SUMMARY = "hs";

    public static final String QUERY_TERMS = "qt";

    public static final String SOURCE = "src";
    public static final String PAGE = "pg";

    /** constant name to save the unique serial number **/
    public static final String SERIAL_NO = "sn";

    /** variable name used to keep track of the advertisement link that was clicked on */
    public static final String AD_LINK = "adlk";

    public static final String ID = "id";
    public static final String SELECT = "select";
    public static final String CATEGORY = "cat";

    // Common http header fields
    public static final String CONTENT_LENGTH = "Content-Length";
    public static final String COOKIE = "Cookie";
    public static final String EXPIRES = "Expires";
    public static final String LOCATION = "Location";
    public static final String CONTENT_TYPE = "Content-Type";
    public static final String SET_COOKIE = "Set-Cookie";
    public static final String SERVER = "Server";
    public static final String USER_AGENT = "User-Agent";
    public static final String AUTHENTICATE = "WWW-Authenticate";
    public static final String AUTHORIZATION = "Authorization";
    public static final String REFERER = "Referer";

    // One day in milisecond
    public static final long ONE_DAY = 24 * 3600 * 1000;

    // One week in milisecond
    public static final long ONE_WEEK = ONE_DAY * 7;

    /**
     * Time of dynamically generated page will be expired
     */
    public static final long DYNAMIC_PAGE_EXPIRE = 1000 * 60 * 60; //one hour

    /**
     * Time to always expire a page
     **/
    public static final long ALWAYS_EXPIRE = -ONE_DAY;

    public static final long QUERY_SESSION_TIME = 5 * 60 * 1000; // 5mins

}
