/*
 * EmailGateway: a stand-in for the e-mail gateway that /HandleEmail posts to
 * (express.txt EmailURL), which cannot be had here. Not part of the product.
 * It sends no mail: it keeps each accepted message as a file.
 *
 * Start from the project root:  java stubs/EmailGateway.java [port [dir]]
 * (port 8092, dir <temp folder>/email). It listens on localhost and takes, on
 * any path, the form UserProfileHandler.handleEmail posts: product_id,
 * login_name, version, from, to (addresses separated by commas), subject,
 * confirm and email_msg (last; with the configuration and logs appended).
 * It answers one line:
 *   -1 invalid address          "from" is not an address
 *   -2 invalid address=><to>    a "to" address is not one (the first bad one)
 *   0                           accepted: kept as dir/mail<n>.txt, one
 *                               "name: value" line a field, an empty line,
 *                               then the message
 * An address is name@host.domain without spaces.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public class EmailGateway {

    static File dir;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8092;
        dir = args.length > 1 ? new File(args[1]) : new File(System.getProperty("java.io.tmpdir"), "email");
        dir.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", EmailGateway::handle);
        server.start();
        System.out.println("EmailGateway listening on localhost:" + port + ", keeping messages in " + dir);
    }

    static void handle(HttpExchange ex) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.ISO_8859_1));
            }
        }
        String answer;
        String badTo = null;
        for (String to : form.getOrDefault("to", "").split(",")) {
            if (badTo == null && !isAddress(to.trim())) {
                badTo = to.trim();
            }
        }
        if (!isAddress(form.getOrDefault("from", ""))) {
            answer = "-1 invalid address";
        } else if (badTo != null) {
            answer = "-2 invalid address=>" + badTo;
        } else {
            answer = "0";
            StringBuilder mail = new StringBuilder();
            for (Map.Entry<String, String> e : form.entrySet()) {
                if (!e.getKey().equals("email_msg")) {
                    mail.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
                }
            }
            mail.append('\n').append(form.getOrDefault("email_msg", ""));
            synchronized (EmailGateway.class) {
                int n = 1;
                while (new File(dir, "mail" + n + ".txt").exists()) {
                    n++;
                }
                Files.writeString(new File(dir, "mail" + n + ".txt").toPath(), mail, StandardCharsets.ISO_8859_1);
            }
        }
        byte[] out = (answer + "\n").getBytes(StandardCharsets.ISO_8859_1);
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    static boolean isAddress(String s) {
        return s.matches("[^@\\s,]+@[^@\\s,]+\\.[^@\\s,]+");
    }
}
