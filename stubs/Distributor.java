/*
 * Distributor: a stand-in for the distributor's servers (the category guide, the
 * distributor settings and the report collectors), which cannot be had here.
 * Not part of the product.
 *
 * Start from the project root:  java stubs/Distributor.java [port [dir]]
 * (port 8093, dir <temp folder>/distributor). It listens on localhost:
 *   GET  /<file>   sends dir/<file>, or else stubs/distributor/<file>: guide.txt
 *                  (express.txt CategoryGuide), distributor.txt and logo.gif
 *                  (distributor.txt config_url)
 *   POST /<file>   appends the request body to dir/<file> and answers "OK": the
 *                  usage report (ReportURL) and the category reports (CategoryInfo)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class Distributor {

    static final Path SHIPPED = Path.of("stubs/distributor");
    static Path dir;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8093;
        dir = args.length > 1 ? Path.of(args[1]) : Path.of(System.getProperty("java.io.tmpdir"), "distributor");
        Files.createDirectories(dir);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", Distributor::handle);
        server.start();
        System.out.println("Distributor listening on localhost:" + port + ", keeping what it receives in " + dir);
    }

    static void handle(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(1);
        byte[] body;
        int code = 200;
        if (name.isEmpty() || name.contains("/") || name.startsWith(".")) {
            code = 404;
            body = "Not found\n".getBytes();
        } else if (ex.getRequestMethod().equals("POST")) {
            Files.write(dir.resolve(name), ex.getRequestBody().readAllBytes(),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            body = "OK\n".getBytes();
        } else if (Files.isRegularFile(dir.resolve(name))) {
            body = Files.readAllBytes(dir.resolve(name));
        } else if (Files.isRegularFile(SHIPPED.resolve(name))) {
            body = Files.readAllBytes(SHIPPED.resolve(name));
        } else {
            code = 404;
            body = "Not found\n".getBytes();
        }
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
