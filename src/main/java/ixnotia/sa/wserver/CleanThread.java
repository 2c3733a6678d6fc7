package ixnotia.sa.wserver;

import ixnotia.sa.util.Log;

/**
 * Package Ixnotia Web service
 *
 * Idle user cleaning thread: every update_sleep_time it saves and drops the
 * users idle for an hour and trims the highlighting caches.
 */

class CleanThread extends Thread {

	CleanThread() {
		super("CleanThread");
	}

	public void run() {
		while (true) {
			try {
				Thread.sleep(WebContext.update_sleep_time);
				WebContext.checkCaches();
			} catch (Exception e) {
				Log.error_log.println("CleanThread::run exception " + e.getMessage());
				Log.error_log.print(Log.LOG_LEVEL_ALL, e);
			}
		}
	}
}
