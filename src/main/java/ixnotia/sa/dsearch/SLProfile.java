/*
 * Stores one more string than GenericProfile, the preferred source ID, and persists it after the
 * superclass data in its own length-prefixed, versioned block of tagged entries. read must mirror
 * save: the superclass data first, then this block.
 */
package ixnotia.sa.dsearch;

import ixnotia.sa.util.Log;
import ixnotia.sa.util.WebUtil;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * SLProfile remembers the state of a Search Link category: besides the GenericProfile fields,
 * the one source shown, by its ID.
 */
public class SLProfile
    extends GenericProfile
{
    public static String VERSION = "1.0";
    private static String PREFERRED_SOURCE = "Preferred Source";
    private String preferredSource = "";

    /**
     * The ID of the preferred source, "" when none is set.
     */
    public synchronized String getPreferredSource()
    {
	return preferredSource;
    }

    public synchronized void setPreferredSource(String preferredSource)
    {
	if (!this.preferredSource.equals(preferredSource)) {
	    this.preferredSource = preferredSource;
	    setModified();
	}
    }

    public synchronized Object clone()
    {
	SLProfile clone = new SLProfile();
	GenericProfile.copy(clone, this);
	clone.preferredSource = preferredSource;
	return clone;
    }

    public synchronized void read(RandomAccessFile raf)
	throws IOException
    {
	super.read(raf);
	long start = raf.getFilePointer();
	long total = raf.readLong();
	long cur, size, pos;
	String tag, version = raf.readUTF();
	// A different version skips the whole block by its stored length, so later data stays aligned.
	if (!version.equals(VERSION)) {
	    raf.seek(start + total);
	    return;
	}
	cur = raf.getFilePointer();
	while (cur < start + total) {
	    tag = raf.readUTF();
	    pos = raf.getFilePointer();
	    // Each entry's size counts from its size field, so seeking to pos + size also skips
	    // unknown tags.
	    size  = raf.readLong();
	    if (tag.equals(PREFERRED_SOURCE)) {
		preferredSource = raf.readUTF();
	    } else {
		Log.trace_log.println(Log.LOG_LEVEL_ALL,
				      "Ignore tag: " + tag + " size: " + size);
	    }
	    raf.seek(pos + size);
	    cur = raf.getFilePointer();
	}
    }

    public synchronized void save(RandomAccessFile raf)
	throws IOException
    {
	super.save(raf);
	long start = raf.getFilePointer();
	// A placeholder length that is patched once the end is known: a block spanning 40 bytes stores
	// 40, and read stops at start + 40.
	raf.writeLong(start);
	raf.writeUTF(VERSION);
	WebUtil.writeRAF(raf, PREFERRED_SOURCE, preferredSource);
	long over = raf.getFilePointer();
	raf.seek(start);
	raf.writeLong(over - start);
	raf.seek(over);
    }
}
