package ixnotia.sa.util;

/**
 *
 * An object that keeps its state somewhere else and can be told to
 * store it, e.g. before it is dropped from a cache.
 */

public interface Saveable {

    public void save();
}
