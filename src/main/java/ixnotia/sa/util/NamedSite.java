package ixnotia.sa.util;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 *
 * A site with a name, a URL and a description (a personal or related site).
 */

public class NamedSite implements RAFSerializable {

    public String name = "";
    public String url = "";
    public String description = "";

    public NamedSite() {}

    /**
     * A null argument is kept as "".
     */
    public NamedSite(String name, String url, String description) {
        this.name = (name == null) ? "" : name;
        this.url = (url == null) ? "" : url;
        this.description = (description == null) ? "" : description;
    }

    public void save(RandomAccessFile raf) throws IOException {
        raf.writeUTF(name);
        raf.writeUTF(url);
        raf.writeUTF(description);
    }

    public void read(RandomAccessFile raf) throws IOException {
        name = raf.readUTF();
        url = raf.readUTF();
        description = raf.readUTF();
    }
}
