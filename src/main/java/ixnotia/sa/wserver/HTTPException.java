package ixnotia.sa.wserver;

import java.io.IOException;

/**
 * Package Ixnotia Web service
 *
 * An error to be answered with an HTTP status. The message starts with the
 * status code, so that it can follow "HTTP/1.0 " in the response line.
 */

public class HTTPException extends IOException {

	/**
	 * An internal server error (500).
	 */
	public HTTPException(String msg) {
		this(500, msg);
	}

	public HTTPException(int code, String msg) {
		super(code + " " + msg);
	}
}
