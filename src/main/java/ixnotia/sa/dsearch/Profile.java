package ixnotia.sa.dsearch;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The per-category state of a user: a category keeps one as its template, and each user gets a
 * clone of it (Category.getClonedProfile). GenericProfile is the implementation.
 */
public interface Profile
{
    public String getCatID();

    public void setCatID(String cat_id);

    public void setUserProfile(UserProfile user_profile);

    /**
     * Read and restore the data from RandomAccessFile.
     */
    public void read(RandomAccessFile raf) throws IOException;

    /**
     * Flush the data to RandomAccessFile.
     */
    public void save(RandomAccessFile raf) throws IOException;

    public Object clone();
}
