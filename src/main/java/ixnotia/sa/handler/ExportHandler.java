package ixnotia.sa.handler;

import ixnotia.sa.dsearch.Category;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.HTTPRequest;
import ixnotia.sa.wserver.HTTPResponse;
import ixnotia.sa.wserver.RequestHandler;
import ixnotia.sa.wserver.WebContext;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Answers another server's category update request (ChannelUpdateThread):
 * GET /Export?id=&lt;escaped id&gt;:&lt;lastModifyTime&gt;&amp;id=...
 * The reply is the container Category.export writes into DIR_DATA/export: the
 * categories with their engines and files, "Not-modified" for an id whose time
 * matches, "Non-exist" for an unknown id.
 */
public class ExportHandler implements RequestHandler {
	public void service(HTTPRequest req, HTTPResponse res) throws IOException {
		Vector catids = new Vector();
		Hashtable timetable = new Hashtable();
		Vector v = req.getParameterVector("id", false);
		for (int i = 0; v != null && i < v.size(); i++) {
			// the id is escaped, so the last ":" starts the time
			String s = (String)v.elementAt(i);
			int k = s.lastIndexOf(':');
			if (k == -1) continue;
			String id = WebUtil.unEscape(s.substring(0, k));
			catids.addElement(id);
			timetable.put(id, s.substring(k + 1));
		}

		File f = File.createTempFile("export", ".dat",
			new File(WebContext.DIR_DATA + File.separator + WebContext.DIR_USER_EXPORT));
		Category.export(f.getPath(), catids, timetable);
		// export deletes its file when it fails: sendFile then answers 404
		try {
			res.sendFile(f.getPath());
		} finally {
			f.delete();
		}
	}
}
