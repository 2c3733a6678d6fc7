package ixnotia.sa.dsearch;

import ixnotia.sa.util.Log;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.UpdateThread;
import ixnotia.sa.wserver.WebContext;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

/**
 * Fetches categories from the server that created them and applies the reply.
 *
 * The request is
 * <pre>
 * GET http://&lt;creator&gt;/Export?id=&lt;id&gt;:&lt;time&gt;&amp;id=&lt;id&gt;:&lt;time&gt;...
 * </pre>
 * one "id" parameter per category: the URL-escaped category ID, a ":" and the local
 * lastModifyTime in milliseconds (0 for a guide stub); the creator splits each value at its last
 * ":". Not separate id and time parameters: HTTPRequest drops a repeated equal value, so equal
 * times would lose their pairing. The creator answers with the container
 * that Category.export writes for those IDs, with that time table, so that an unchanged category
 * comes back as "Not-modified". The reply is written to DIR_DATA/import and applied with
 * Category.getUpdateFromFile. A category the reply does not settle is marked as an update error.
 */
public class ChannelUpdateThread
    extends Thread
{
    private String creator;
    private Vector ids;

    /**
     * Marks the categories as updating by this thread and, if start is set, starts it.
     * @param creator "host:port" of the server that created the categories
     * @param ids the category IDs
     */
    public ChannelUpdateThread(String creator, Vector ids, boolean start)
    {
	this.creator = creator;
	this.ids = (Vector)ids.clone();
	for (int i = 0; i < this.ids.size(); i++) {
	    Category c = Category.getCat((String)this.ids.elementAt(i), false);
	    if (c != null)
		c.setUpdating(this);
	}
	if (start)
	    start();
    }

    public void run()
    {
	File file = null;
	try {
	    StringBuffer url = new StringBuffer("http://").append(creator).append("/Export");
	    for (int i = 0; i < ids.size(); i++) {
		String id = (String)ids.elementAt(i);
		Category c = Category.getCat(id, false);
		url.append(i == 0 ? "?" : "&").append("id=").append(WebUtil.escape(id))
		    .append(":").append(c == null ? 0L : c.getLastModifyTime());
	    }
	    file = File.createTempFile("update", ".dat",
		new File(WebContext.DIR_DATA + File.separator + WebContext.DIR_USER_IMPORT));
	    if (!UpdateThread.getRemoteFile(url.toString(), file.getPath()))
		Log.channel_log.println("Error getting update from " + creator + " " + ids);
	    else if (!Category.getUpdateFromFile(file.getPath()))
		Log.channel_log.println("Error applying update from " + creator + " " + ids);
	}
	catch (IOException e) {
	    Log.channel_log.println("Error getting update from " + creator + " " + ids);
	    Log.error_log.print(Log.LOG_LEVEL_ALL, e);
	}
	finally {
	    if (file != null)
		file.delete();
	    // Whatever is still marked by this thread was not settled by the reply.
	    for (int i = 0; i < ids.size(); i++) {
		Category c = Category.getCat((String)ids.elementAt(i), false);
		if (c != null && c.getUpdateThread() == this) {
		    c.setStatus(Category.STATUS_UPDATE_ERROR);
		    c.setLastUpdateTime();
		    c.setUpdating(null);
		    if (c.isLoaded())
			c.save(false);
		}
	    }
	}
    }
}
