package ixnotia.sa.util;

import ixnotia.sa.wserver.WebContext;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

/**
 *
 * An utility class to log standard information, error, or debug information
 * to a specified log file.
 */

public class Log {

    public static Log access_log;
    public static Log trace_log;
    public static Log error_log;
    public static Log channel_log;
    public static Log event_log;

    public static final int LOG_LEVEL_NONE = 0;
    public static final int LOG_LEVEL_NORMAL = 1;
    // Print everything : use it wisely!
    public static final int LOG_LEVEL_ALL = 1000;

    // The current log level
    // Higher numbered log levels print more
    int level = LOG_LEVEL_NORMAL;

    private OutputStream out;
    private PrintStream ps;
    private RandomAccessFile f;
    private String filename;

    public static final String deliminator = ", ";

    /** Set default file size to 100 KB */
    static final long MAX_SIZE = 100 * 1024;

    // Whether to clean the log file if the log file exceeds the max_size
    boolean limitSize = true;

    boolean showLongTimestamp = false;

    public Log() {}

    public Log(String _filename, boolean limitSize, boolean showLongTimestamp) throws IOException {
        this.limitSize = limitSize;
        this.showLongTimestamp = showLongTimestamp;
        setFile(_filename);
    }

    public Log(String _filename) throws IOException {
        setFile(_filename);
    }

    private void clean(String filename, long size) {
        File file = new File(filename);

        if (file.length() > size) {
            file.delete();
        }
    }

    /**
     * Close the file currently being logged.
     */
    public synchronized void close() {
        try {
            if (ps != null) {
                ps.flush();
                ps.close();
                ps = null;
            }

            if (out != null) {
                out.close();
                out = null;
            }

            if (f == null) {
                return;
            }

            f.close();
            f = null;
        } catch (IOException ioe) {
            ;
        }
    }

    /**
     * Flush the log (without closing it).
     */
    public synchronized void flush() {
        if (ps != null) {
            ps.flush();
        }
    }

    /**
     * @return The current logging level.
     */
    public synchronized int getLevel() {
        return level;
    }

    /**
     * Sets the current logging level.
     * @param level logging level to use.
     */
    public synchronized void setLevel(int level) {
        this.level = level;
    }

    public synchronized boolean getShowLongTimestamp() {
        return showLongTimestamp;
    }

    public synchronized void setShowLongTimestamp(boolean showLongTimestamp) {
        this.showLongTimestamp = showLongTimestamp;
    }

    /**
     * Returns the name of the current log file.
     */
    public synchronized String getFileName() {
        return filename;
    }

    /**
     * Sets the log file.
     * @param filename name of log file to use.
     */
    public synchronized void setFile(String filename) throws IOException {
        close();
        if (limitSize) {
            clean(filename, MAX_SIZE);
        }
        this.filename = filename;
        f = new RandomAccessFile(filename, "rw");
        f.seek(f.length());
        out = new FileOutputStream(f.getFD());
        ps  = new PrintStream(out,true);
    }

    /**
     * Print a String to the log along with a separator line and a timestamp.
     * @param str String to print.
     */
    public synchronized void println(String str) {
        if ( ps != null && (level != 0)) {
            Date date = new Date();

            if (showLongTimestamp) {
                ps.print(date.getTime() + " - ");
            }
            ps.print("[" + date.toLocaleString() + "]" + " - " + str);
            ps.print(WebUtil.line_separator);
        }
    }

    public synchronized void print(String str) {
        if ( ps != null && (level != 0)) {
            Date date = new Date();

            if (showLongTimestamp) {
                ps.print(date.getTime() + " - ");
            }
            ps.print("[" + date.toLocaleString() + "]" + " - " + str);
        }
    }

    /**
     * Print a String to the log along with a separator line and a timestamp -
     * only if the current logging level is greater than or equal to the
     * specified threshold.
     * @param threshhold Level to use in comparison.
     * @param str String to print.
     */
    public synchronized void println(int threshhold, String str) {
        if (level >= threshhold) {
            println(str);
        }
    }

    public synchronized void print(int threshhold, String str) {
        if (level >= threshhold) {
            print(str);
        }
    }

    public synchronized void print(Throwable tw) {
        if ( ps != null && (level != 0)) {
            Date date = new Date();
            if (showLongTimestamp) {
                ps.print(date.getTime() + " - ");
            }
            ps.print("[" + date.toLocaleString() + "]" + " - " + WebUtil.line_separator);
            tw.printStackTrace(ps);
        }
    }

    public synchronized void print(int threshould, Throwable tw) {
        if (level >= threshould) {
            print(tw);
        }
    }

    public synchronized void sendToIxnotia() throws IOException {
        if (f.length() == 0) {
            WebContext.lastStatusReport = System.currentTimeMillis();
            WebContext.saveContext();
            return;
        }

        close();

        try {
            URL dest_url = new URL(WebContext.reportURL);
            URLConnection destCon = dest_url.openConnection();

            destCon.setDoOutput(true);
            OutputStream out = destCon.getOutputStream();

            PrintStream ps = new PrintStream(out);
            BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(filename));

            ps.println("##Start Report##");
            ps.println("ExpressVersion" + deliminator + WebContext.EXPRESS_VERSION);
            ps.println("SerialNumber" + deliminator + WebContext.EXPRESS_ID);
            ps.println("Distributor" + deliminator + WebContext.distributor_id);
            ps.println("Host" + deliminator + WebContext.getServerName() + ":" + WebContext.getPort());
            ps.println("OS" + deliminator + WebContext.OS);
            ps.println("JVM"+deliminator + WebContext.JVM);
            ps.println();

            byte[] buffer = new byte[1024];
            int n = 0;
            while ((n = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }

            inputStream.close();
            ps.println("##End Report##");
            ps.flush();
            out.close();

            // Read the server reply and ignore it; an error reply throws
            DataInputStream dinputStream = new DataInputStream(destCon.getInputStream());
            String str = null;
            while ((str = dinputStream.readLine()) != null) {
            }
            dinputStream.close();

            // Checking destination web server status
            if (ps.checkError() == false) {
                new File(filename).delete();
                WebContext.lastStatusReport = System.currentTimeMillis();
                WebContext.saveContext();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            error_log.println("Exception when sending statistics report ");
            error_log.print(LOG_LEVEL_ALL, e);
        }
        setFile(filename);
    }
}
