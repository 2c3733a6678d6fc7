package ixnotia.sa.parser;

import ixnotia.sa.dsearch.UserProfile;
import ixnotia.sa.wserver.HTTPRequest;

import java.util.Vector;

/**
 * A plain item: an attribute, a key and a value, found by one or more
 * engines. Parsers use it for the total number of hits, collections,
 * next page links of GET engines and ads.
 */
public class GenericItem implements Item, Cloneable {

    protected String attribute;
    protected String key;
    protected String value;
    protected int rank;
    // ids of the engines that returned this item, the first one first
    protected Vector sources = new Vector();
    // status bits, see getStatus
    protected long status;

    /**
     * @param attribute The cluster name
     * @param key The identity of the item
     * @param value The display value
     * @param source The id of the engine that returned it
     */
    public GenericItem(String attribute, String key, String value, String source) {
        this.attribute = attribute;
        this.key = key;
        this.value = value;
        if (source != null) {
            sources.addElement(source);
        }
    }

    public Object getAttribute() {
        return attribute;
    }

    public Object getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    /**
     * Adds the other item's sources that this one does not have yet.
     */
    public void merge(Item item) {
        if (item == null) {
            return;
        }
        Object[] others = item.getSources();
        for (int i = 0; i < others.length; i++) {
            if (!sources.contains(others[i])) {
                sources.addElement(others[i]);
            }
        }
    }

    /**
     * Nothing to highlight in a generic item.
     */
    public void highlight(String query, UserProfile user) {
    }

    public Object clone() {
        try {
            GenericItem item = (GenericItem) super.clone();
            item.sources = (Vector) sources.clone();
            return item;
        } catch (CloneNotSupportedException e) {
            throw new InternalError();
        }
    }

    /**
     * The bare value: TitlesHandler reads the digits of the total from it.
     */
    public String toHTML(HTTPRequest req) {
        return value == null ? "" : value;
    }

    public boolean getStatus(long mask) {
        return (status & mask) != 0;
    }

    public void setStatus(long mask) {
        status |= mask;
    }

    public void clearStatus(long mask) {
        status &= ~mask;
    }

    public String getMajorSource() {
        return sources.size() == 0 ? null : (String) sources.elementAt(0);
    }

    public Object[] getSources() {
        Object[] ret = new Object[sources.size()];
        sources.copyInto(ret);
        return ret;
    }

    /**
     * Same class, attribute, key and value.
     */
    public boolean equals(Object withWhat) {
        if (withWhat == null || withWhat.getClass() != getClass()) {
            return false;
        }
        GenericItem item = (GenericItem) withWhat;
        return same(attribute, item.attribute) && same(key, item.key)
            && same(value, item.value);
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
