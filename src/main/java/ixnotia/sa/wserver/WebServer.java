package ixnotia.sa.wserver;

import ixnotia.sa.util.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Package Ixnotia Web service
 *
 * The HTTP server: sets up the context from the command line
 * [DataDir [port [loglevel]]], then serves each connection in a WebThread.
 */

public class WebServer {

	/** Time of the last request served, or of the start */
	private static long activeTimestamp = System.currentTimeMillis();

	public static synchronized long getActiveTimestamp() {
		return activeTimestamp;
	}

	public static synchronized void setActiveTimestamp() {
		activeTimestamp = System.currentTimeMillis();
	}

	public static void main(String[] args) throws IOException {
		WebContext.updateContext(args);
		WebContext.init();
		ServerSocket server = new ServerSocket(WebContext.getPort());
		setActiveTimestamp();
		System.out.println("WebServer listening on port " + WebContext.getPort());

		while (true) {
			try {
				Socket sock = server.accept();
				new WebThread(sock).start();
			} catch (IOException e) {
				Log.error_log.println("WebServer::main accept exception " + e.getMessage());
				Log.error_log.print(Log.LOG_LEVEL_ALL, e);
			}
		}
	}
}
