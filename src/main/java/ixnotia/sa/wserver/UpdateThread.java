package ixnotia.sa.wserver;

import ixnotia.sa.dsearch.Category;
import ixnotia.sa.dsearch.ChannelUpdateThread;
import ixnotia.sa.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class UpdateThread extends Thread  {
	public static boolean needToRestart = false;
	static final long TRY_BACKDATE = 1471228928L;
	/**
	 * Starting the try times this far back lets the first pass meet the minimumTryInterval checks
	 * at once, as long as that interval is shorter than TRY_BACKDATE (about 17 days).
	 */
	static long lastStatsReportTry = System.currentTimeMillis() - TRY_BACKDATE;
	static long lastDistributorUpdateTry = System.currentTimeMillis() - TRY_BACKDATE;
	static long lastGuideUpdateTry = System.currentTimeMillis() - TRY_BACKDATE;
	static private boolean hasDistributorUpdate = false;

	UpdateThread() {
		super("UpdateThread");
	}

	/* a list of category ids to be updated */
	static private Vector idsToUpdate = new Vector();

	/* add a category to the list of ones to update */
	static synchronized public void addCatToUpdate(String id) {
		// Synchronized on the class together with computeCatsToUpdate, so the list is not changed
		// mid-scan. Ids are never removed in this class, so each pass re-examines every one
		// against the filters.
		if (!idsToUpdate.contains(id)) idsToUpdate.addElement(id);
	}
	/**
	 * Compute which categories to update.
	 * @return a Hashtable of updates, which maps creator to a vector of ids,
	 *         or null if category updates are disabled.
	 */
	static synchronized Hashtable computeCatsToUpdate() {
		/* would be better to check each server's enable update and then compute
		   a list that is passed to startUpdateChannels, but...*/
		if (!WebContext.getEnableUpdateCat()) return null;

		Hashtable updates = new Hashtable();
		long now = System.currentTimeMillis();
		
		for (int i=0; i < idsToUpdate.size(); i++) {
			String id = (String)idsToUpdate.elementAt(i);
			Category cat = Category.getCat(id, false);

			// Unknown ids are skipped but stay listed for later passes. An unloaded category
			// passes the frequency test whatever its age, yet still waits for minimumTryInterval.
			if (cat == null) continue;

			/* never try to update local categories! */
			if (cat.isLocal()) continue;
							
			/* never retrieve a category you created yourself! */
			if (cat.getCreator().equals(WebContext.getServerName()+":"+WebContext.getPort())) continue;

			/* don't update while it is already being updated! */
			if (cat.isUpdating()) continue;

			/* skip categories removed by their creator */
			if (cat.getStatus() == Category.STATUS_UPDATE_REMOVED) continue;
			/* don't update if last update time was less than the minimum */
			if (now - cat.getLastUpdateTime() <= WebContext.minimumTryInterval) continue;

			/* update if category is not loaded, or if its last update is older than Update Frequency */
			
			if (cat.isLoaded() && now - cat.getLastUpdateTime() <= cat.getFrequency())
				continue;

			/* if we get this far we're ready to add the category to the
			   list to be updated */
			String creator =  cat.getCreator();
			// Grouped by creator so that one ChannelUpdateThread fetches all ids from the same
			// server.
			Vector v = (Vector)updates.get(creator);
			if (v == null) {
				v = new Vector();
				updates.put(creator, v);
			}
			if (!v.contains(id)) v.addElement(id);
		}
	
		return updates;
	}

	/** gather idsToUpdate, group by creator, and start threads for them. This returns TRUE
	 * if any updates were started; otherwise, it returns FALSE.
	 */
	static boolean startUpdateChannels() {
		Hashtable updates = computeCatsToUpdate();
		if (updates == null || updates.size()==0) return false;

		for (Enumeration e = updates.keys(); e.hasMoreElements(); ) {
			String server = (String)e.nextElement();
			Vector ids = (Vector)updates.get(server);

			Log.channel_log.println("Updating from " + server + " " + ids);

			new ChannelUpdateThread( server, ids, true );
		}
		return true;
	}
	
	public void run() {
		try {
			// Waking every half update_sleep_time means periodic work starts within about 1.5
			// times update_sleep_time after the last request. An exception anywhere in the loop
			// ends it and the thread, after which no updates or restarts happen.
			while (true) {
				//sleep until time to do stuff
				Thread.sleep(WebContext.update_sleep_time/2);

				long current_time = System.currentTimeMillis();

				long tmp_active_timestamp = WebServer.getActiveTimestamp();
				// don't idle if a task has been served recently
				if (current_time - tmp_active_timestamp < WebContext.update_sleep_time ) {
					continue;
				}

				//clean up the caches for sessions that have expired
				WebContext.checkCaches();

				//check whether to shut down for a restart
				long idletime = current_time - tmp_active_timestamp;
				// Once idle longer than idle_time, a pass only restarts or waits. Reports and
				// updates run only while idleness lies between update_sleep_time and idle_time.
				if ((idletime > WebContext.idle_time)) {
					if (needToRestart || hasDistributorUpdate) {
						String reason = "";
						if (needToRestart)
							reason = "Categories have been updated, ";
						if (hasDistributorUpdate)
							reason += "Distributor has been updated, ";
						Log.access_log.println(reason + "restarting...");
						Log.access_log.close();
						Log.trace_log.close();
						Log.error_log.close();
						Log.channel_log.close();
						Log.event_log.close();
						System.exit(1);
					}
					continue;
				}
				//check whether it's time to send usage data 
				if (WebContext.reportURL != null && WebContext.reportURL.length() > 0 &&
					current_time - WebContext.lastStatusReport > WebContext.statusReportFrequency &&
					current_time - lastStatsReportTry > WebContext.minimumTryInterval) {
					// Stamped before the attempt, so a failing send is retried no sooner than
					// minimumTryInterval.
					lastStatsReportTry = current_time;
					Log.event_log.sendToIxnotia();
				}

				startUpdateChannels();

				//now check whether to update the catalog guide
				if (WebContext.getEnableUpdateCat() &&
					WebContext.channelGuide.length()>0 && 
					current_time - WebContext.getGuideLastUpdate() > WebContext.guideUpdateFrequency &&
					current_time - lastGuideUpdateTry > WebContext.minimumTryInterval) {
					//update guide
					lastGuideUpdateTry = current_time;
					if (getRemoteFile(WebContext.channelGuide,
									  WebContext.DIR_DATA + File.separator +
									  "admin" + File.separator + "guide.txt")) {
						Category.mergeGuide();
						Log.channel_log.println("Updated category guide");
						WebContext.setGuideLastUpdate();
					}
				}

				//check whether to update the distributor info
				if (WebContext.getEnableUpdateCat() && /* don't update when disabled */
				    WebContext.distributor_id.length() > 0 &&
					current_time - WebContext.getDistributorLastUpdate() >
					WebContext.distributorUpdateFrequency &&
					current_time - lastDistributorUpdateTry > WebContext.minimumTryInterval) {
					//update the distributor info
					lastDistributorUpdateTry = current_time;
					if (getRemoteFile(WebContext.distributorConfigURLPath + "distributor.txt",
									  WebContext.DIR_DATA + File.separator +
									  "categories" + File.separator + "distributor.txt")) {
						//update the logo file
						if (WebContext.hasDistributorLogo)
							getRemoteFile(WebContext.distributorConfigURLPath +
										  WebContext.distributorLogoFilename,
										  WebContext.DIR_DATA + File.separator +
										  "categories" + File.separator +
										  WebContext.distributorLogoFilename);
						// The logo fetch result is ignored; the update counts as done once
						// distributor.txt arrives.
						WebContext.setDistributorLastUpdate();
						//causes a restart once the server is idle
						hasDistributorUpdate = true;
						Log.channel_log.println("Updated distributor. ID: [" +
												WebContext.distributor_id + "]");
					}
				}
			} //end while
		} //end try
		catch (Exception e) {
			Log.error_log.println("UpdateThread::run exception " + e.getMessage());
			Log.error_log.print(Log.LOG_LEVEL_ALL, e);
			e.printStackTrace();
		}
	} //end run

	//copies a remote file to a local location
	public static boolean getRemoteFile (String remote_url, String local_file) {
		if (remote_url == null) return false;
		FilterInputStream input = null;
		FileOutputStream file_out = null;
		try {
				// The local file is opened only after the remote stream opens, so an unreachable
				// URL leaves the old file untouched. A failure during the copy leaves a partial
				// file and returns false.
				URL url = new URL(remote_url);
				input = new BufferedInputStream(url.openStream());
				file_out = new FileOutputStream(local_file);
				byte buf[] = new byte[1024];
				int n;
				while ((n = input.read(buf)) != -1)
					file_out.write(buf, 0, n);
				return true;
		}
		catch (Exception e) {
			Log.channel_log.println("Error getting " + remote_url);
			Log.error_log.print(Log.LOG_LEVEL_ALL, e);
			return false;
		}
		finally {
			try {
				if (file_out != null) file_out.close();
				if (input != null) input.close();
			} catch(IOException e) {}
		}
	}
}
