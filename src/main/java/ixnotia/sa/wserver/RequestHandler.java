package ixnotia.sa.wserver;

import java.io.IOException;

/**
 * Package Ixnotia Web service
 *
 * A handler of the requests for some paths (config/service.txt). A new
 * instance serves each request.
 */

public interface RequestHandler {

	public void service(HTTPRequest req, HTTPResponse res) throws IOException;
}
