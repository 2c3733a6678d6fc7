package ixnotia.sa.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 *
 * A timed cache: every entry remembers when it was last put or got, and
 * adjustSize drops the entries left alone for too long, saving the ones
 * that are Saveable.
 */

public class Cache {

    private Hashtable values = new Hashtable();
    private Hashtable accessTimes = new Hashtable();	// key -> Long

    /**
     * @return the value, or null; a hit counts as an access
     */
    public synchronized Object get(Object key) {
        Object value = values.get(key);
        if (value != null) {
            accessTimes.put(key, new Long(System.currentTimeMillis()));
        }
        return value;
    }

    public synchronized void put(Object key, Object value) {
        values.put(key, value);
        accessTimes.put(key, new Long(System.currentTimeMillis()));
    }

    public synchronized Object remove(Object key) {
        accessTimes.remove(key);
        return values.remove(key);
    }

    /**
     * Drop the entries not accessed for more than maxIdle milliseconds,
     * calling save() first on those that are Saveable.
     */
    public synchronized void adjustSize(long maxIdle) {
        long now = System.currentTimeMillis();
        Vector idle = new Vector();
        for (Enumeration e = accessTimes.keys(); e.hasMoreElements(); ) {
            Object key = e.nextElement();
            if (now - ((Long)accessTimes.get(key)).longValue() > maxIdle) {
                idle.addElement(key);
            }
        }
        for (int i = 0; i < idle.size(); i++) {
            Object value = remove(idle.elementAt(i));
            if (value instanceof Saveable) {
                ((Saveable)value).save();
            }
        }
    }
}
