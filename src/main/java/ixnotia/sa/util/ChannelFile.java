package ixnotia.sa.util;

import ixnotia.sa.wserver.WebContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 *
 * A data file carried inside a category export: a category's own file
 * (categories/id/name) or a parser class (classes/a/b/C.class). The path is
 * relative to the data directory and uses separator between its parts,
 * whatever the platform, because it travels between servers.
 *
 * Format: [UTF path][long number of bytes, -1 when the file does not exist][bytes]
 */

public class ChannelFile implements RAFSerializable {

    public static final String separator = "/";

    private String path;

    public ChannelFile() {}

    /**
     * @param path the path relative to the data directory, parts joined by separator
     */
    public ChannelFile(String path) {
        this.path = path;
    }

    private static File toFile(String path) {
        return new File(WebContext.DIR_DATA + File.separator +
                        path.replace(separator.charAt(0), File.separatorChar));
    }

    /**
     * Write the path and the content of the file. A missing file (or a
     * directory) is written with no content.
     */
    public void save(RandomAccessFile raf) throws IOException {
        raf.writeUTF(path);
        File f = toFile(path);
        if (!f.isFile()) {
            raf.writeLong(-1);
            return;
        }
        byte[] buf = new byte[(int)f.length()];
        FileInputStream in = new FileInputStream(f);
        try {
            int off = 0;
            int n;
            while (off < buf.length && (n = in.read(buf, off, buf.length - off)) != -1) {
                off += n;
            }
            raf.writeLong(off);
            raf.write(buf, 0, off);
        } finally {
            in.close();
        }
    }

    /**
     * Read a file written by save and store it under the data directory.
     */
    public void read(RandomAccessFile raf) throws IOException {
        path = raf.readUTF();
        long size = raf.readLong();
        if (size < 0) {
            return;
        }
        File f = toFile(path);
        File dir = new File(f.getParent());
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        FileOutputStream out = new FileOutputStream(f);
        try {
            byte[] buf = new byte[4096];
            while (size > 0) {
                int n = raf.read(buf, 0, (int)Math.min(buf.length, size));
                if (n == -1) {
                    throw new IOException("ChannelFile: " + path + " is cut short");
                }
                out.write(buf, 0, n);
                size -= n;
            }
        } finally {
            out.close();
        }
    }

    public boolean equals(Object o) {
        return (o instanceof ChannelFile) &&
            path != null && path.equals(((ChannelFile)o).path);
    }

    public int hashCode() {
        return (path == null) ? 0 : path.hashCode();
    }
}
