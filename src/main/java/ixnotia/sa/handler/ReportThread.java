package ixnotia.sa.handler;

import ixnotia.sa.dsearch.Category;
import ixnotia.sa.util.Log;
import ixnotia.sa.wserver.WebContext;

import java.io.DataInputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reports a local public category to the master server: POSTs its guide
 * record (Category.toGuideFormat) to the CategoryInfo address of
 * config/express.txt. Starts itself; logs the outcome and never throws.
 */

class ReportThread extends Thread {
	Category cat;

	ReportThread(Category cat) {
		super("ReportThread");
		this.cat = cat;
		start();
	}

	public void run() {
		String dest = WebContext.channelInfo;
		String what = "category";
		try {
			what = "[" + cat.getName() + "] (" + cat.getID() + ")";
			if (dest == null || dest.length() == 0) {
				Log.channel_log.println("Not reported " + what + ": no CategoryInfo address");
				return;
			}
			URLConnection con = new URL(dest).openConnection();
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "text/plain");
			PrintStream ps = new PrintStream(con.getOutputStream());
			Category.toGuideFormat(ps, cat);
			ps.close();

			// Read the server reply and ignore it
			DataInputStream in = new DataInputStream(con.getInputStream());
			while (in.readLine() != null) {
			}
			in.close();
			Log.channel_log.println("Reported " + what + " to " + dest);
		} catch (Exception e) {
			Log.error_log.println("Error reporting " + what + " to " + dest + ": " + e.getMessage());
			Log.error_log.print(Log.LOG_LEVEL_ALL, e);
		}
	}
}
