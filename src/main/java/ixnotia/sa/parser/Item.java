package ixnotia.sa.parser;

import ixnotia.sa.dsearch.UserProfile;
import ixnotia.sa.wserver.HTTPRequest;

/**
 * One piece of a search engine's result page: a hit, the next page link,
 * the total number of hits, a collection or an ad. The attribute names
 * the cluster the item belongs to ("hit", "Next Page", "total number of hits",
 * "collection", "ad"). Duplicates are found with equals and merged.
 */
public interface Item {

    /**
     * The cluster name of the item.
     */
    public Object getAttribute();

    /**
     * The identity of the item: the document URL of a hit, the id of a collection.
     */
    public Object getKey();

    /**
     * The display value: a hit's title, a collection's name, the URL of the next page.
     */
    public Object getValue();

    public int getRank();

    public void setRank(int rank);

    /**
     * Merge a duplicate of this item into it.
     */
    public void merge(Item item);

    /**
     * Highlight the query terms in the item.
     */
    public void highlight(String query, UserProfile user);

    /**
     * A copy that shares no sources with this item.
     */
    public Object clone();

    public String toHTML(HTTPRequest req);

    /**
     * Status bits: 1 selected, 2 viewed.
     */
    public boolean getStatus(long mask);

    public void setStatus(long mask);

    public void clearStatus(long mask);

    /**
     * The id of the engine that first returned the item.
     */
    public String getMajorSource();

    /**
     * The ids of the engines that returned the item.
     */
    public Object[] getSources();
}
