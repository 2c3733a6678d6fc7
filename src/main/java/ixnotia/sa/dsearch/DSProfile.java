/*
 * Keeps one extra string option on top of the generic profile state, and persists it as its own
 * length-prefixed block placed right after the GenericProfile block. read and save call the
 * superclass first, so blocks must be read in the same order they were saved. clone copies the
 * base fields through GenericProfile.copy, then the option.
 */
package ixnotia.sa.dsearch;

import ixnotia.sa.util.Log;
import ixnotia.sa.util.WebUtil;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * DSProfile remembers the state.
 * This extends GenericProfile for most common data fields.
 */
public class DSProfile
    extends GenericProfile
{
    public static String VERSION = "1.0";
    private static String OPTION = "Option";
    private String option = "";

    public synchronized String getOption()
    {
        return option;
    }

    public synchronized void setOption(String option)
    {
        this.option = option;
    }

    public synchronized Object clone()
    {
	DSProfile clone = new DSProfile();
	GenericProfile.copy(clone, this);
	clone.option = option;
	return clone;
    }

    public synchronized void read(RandomAccessFile raf)
	throws IOException
    {
	super.read(raf);
	// The block opens with its total length counted from start; a different version skips the
	// whole block by seeking to start + total.
	long start = raf.getFilePointer();
	long total = raf.readLong();
	long cur, size, pos;
	String tag, version = raf.readUTF();
	if (!version.equals(VERSION)) {
	    raf.seek(start + total);
	    return;
	}
	cur = raf.getFilePointer();
	while (cur < start + total) {
	    // new fields not handled in GenericProfile
	    tag = raf.readUTF();
	    pos = raf.getFilePointer();
	    size  = raf.readLong();
	    if (tag.equals(OPTION)) {
		option = raf.readUTF();
	    } else {
		Log.trace_log.println(Log.LOG_LEVEL_ALL,
				      "Ignore tag: " + tag + " size: " + size);
	    }
	    // Seeking by each field's stored size lets unknown tags be skipped without parsing them.
	    raf.seek(pos + size);
	    cur = raf.getFilePointer();
	} 
    }

    public synchronized void save(RandomAccessFile raf)
	throws IOException
    {
	super.save(raf);
	long start = raf.getFilePointer();
	// Reserves the length slot; after the fields are written it is overwritten with over - start,
	// and the pointer returns to the end so later writes follow this block.
	raf.writeLong(start);
	raf.writeUTF(VERSION);
	WebUtil.writeRAF(raf, OPTION, option);
	long over = raf.getFilePointer();
	raf.seek(start);
	raf.writeLong(over - start);
	raf.seek(over);
    }
    
    public synchronized String toString()
    {
	return "DSProfile CATID: " + cat_id;
    }
}
