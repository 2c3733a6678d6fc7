package ixnotia.sa.util;

import java.util.Hashtable;
import java.util.Vector;

/**
 *
 * A table of unique keys that also keeps the order of its keys, like a
 * queue: new keys join the end, and adjustSize drops the oldest ones.
 */

public class HashQueue implements Cloneable {

    /** Number of entries adjustSize keeps */
    static final int MAX_SIZE = 100;

    private Hashtable table = new Hashtable();
    private Vector order = new Vector();

    /**
     * Add a key at the end. An existing key gets the new value and keeps
     * its place.
     */
    public synchronized void add(Object key, Object value) {
        if (!table.containsKey(key)) {
            order.addElement(key);
        }
        table.put(key, value);
    }

    /**
     * Put a key at position index (or at the end if index is past it),
     * moving it there if it is already present.
     */
    public synchronized void addAt(Object key, Object value, int index) {
        remove(key);
        if (index > order.size()) {
            index = order.size();
        }
        order.insertElementAt(key, index);
        table.put(key, value);
    }

    /**
     * Put a key at the end, moving it there if it is already present.
     */
    public synchronized void put(Object key, Object value) {
        remove(key);
        order.addElement(key);
        table.put(key, value);
    }

    public synchronized Object get(Object key) {
        return table.get(key);
    }

    /**
     * @return true if the key was present
     */
    public synchronized boolean remove(Object key) {
        if (table.remove(key) == null) {
            return false;
        }
        order.removeElement(key);
        return true;
    }

    public synchronized boolean contains(Object key) {
        return table.containsKey(key);
    }

    /**
     * @return a new Vector of the keys in order
     */
    public synchronized Vector keys() {
        return (Vector)order.clone();
    }

    public synchronized int size() {
        return order.size();
    }

    /**
     * Reorder the keys: the keys found in svec come first, in the order of
     * svec, then the others in their present order. Keys in svec that are
     * not present are ignored.
     */
    public synchronized void setOrder(Vector svec) {
        Vector neworder = new Vector();
        for (int i = 0; i < svec.size(); i++) {
            Object key = svec.elementAt(i);
            if (table.containsKey(key) && !neworder.contains(key)) {
                neworder.addElement(key);
            }
        }
        for (int i = 0; i < order.size(); i++) {
            Object key = order.elementAt(i);
            if (!neworder.contains(key)) {
                neworder.addElement(key);
            }
        }
        order = neworder;
    }

    /**
     * Drop the oldest keys until at most MAX_SIZE are left.
     */
    public synchronized void adjustSize() {
        while (order.size() > MAX_SIZE) {
            table.remove(order.elementAt(0));
            order.removeElementAt(0);
        }
    }

    /**
     * A copy with its own table and order; the values are shared.
     */
    public synchronized Object clone() {
        try {
            HashQueue hq = (HashQueue)super.clone();
            hq.table = (Hashtable)table.clone();
            hq.order = (Vector)order.clone();
            return hq;
        } catch (CloneNotSupportedException e) {
            throw new InternalError();
        }
    }
}
