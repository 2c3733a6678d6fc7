package ixnotia.sa.util;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 *
 * An object that writes itself to, and reads itself back from, a
 * RandomAccessFile at the current file pointer.
 */

public interface RAFSerializable {

    /**
     * Write the data at the current file pointer.
     */
    public void save(RandomAccessFile raf) throws IOException;

    /**
     * Read back the data written by save, from the current file pointer.
     */
    public void read(RandomAccessFile raf) throws IOException;
}
