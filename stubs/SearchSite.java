/*
 * SearchSite: a stand-in for the outside search engines the categories query,
 * which cannot be had here. Not part of the product.
 *
 * Start from the project root:  java stubs/SearchSite.java <port>
 *
 * It listens on localhost and searches the HTML pages in stubs/docs/ for the
 * words of qt (a page matches if it holds any of them; ranked by how often).
 *   GET or POST /a/search?qt=<words>&st=<first hit, 0-based>   source a
 *   GET or POST /b/search?...                                  source b
 *   GET /docs/<file>.htm                                       the documents
 * The two sources hold different documents, some in both (same URL).
 * POST takes the same parameters in the body. A result page has 3 hits, the
 * total, and a next link while more hits remain, one construct per line, as
 * ixnotia.sa.parser.UltraseekParser reads it.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchSite {

    static final int PER_PAGE = 3;

    static final Map<String, List<String>> SOURCES = Map.of(
        "a", List.of("coffee-beans.htm", "espresso.htm", "java-island.htm", "tea-history.htm",
                     "java-language.htm", "javabeans.htm", "search-engines.htm", "web-servers.htm"),
        "b", List.of("java-language.htm", "javabeans.htm", "search-engines.htm", "web-servers.htm",
                     "applets.htm", "servlets.htm", "http-protocol.htm", "html-basics.htm"));

    static final Map<String, String> DOCS = new HashMap<>();

    record Hit(String file, int score) {}

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        for (List<String> files : SOURCES.values()) {
            for (String f : files) {
                DOCS.put(f, Files.readString(Path.of("stubs/docs", f), StandardCharsets.ISO_8859_1));
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", SearchSite::handle);
        server.start();
        System.out.println("SearchSite listening on localhost:" + port);
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String[] parts = path.split("/");  // "", "a", "search"  or  "", "docs", "<file>"
        if (parts.length == 3 && parts[1].equals("docs") && DOCS.containsKey(parts[2])) {
            send(ex, 200, DOCS.get(parts[2]));
        } else if (parts.length == 3 && SOURCES.containsKey(parts[1]) && parts[2].equals("search")) {
            Map<String, String> params = new HashMap<>();
            parse(ex.getRequestURI().getRawQuery(), params);
            if (ex.getRequestMethod().equals("POST")) {
                parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), params);
            }
            send(ex, 200, resultPage(parts[1], params.getOrDefault("qt", ""), params.getOrDefault("st", "0")));
        } else {
            send(ex, 404, "<html><body>Not found</body></html>\n");
        }
    }

    static String resultPage(String source, String qt, String stParam) {
        List<String> words = words(qt);
        List<Hit> hits = new ArrayList<>();
        for (String f : SOURCES.get(source)) {
            int score = 0;
            for (String w : words(text(DOCS.get(f)))) {
                if (words.contains(w)) {
                    score++;
                }
            }
            if (score > 0) {
                hits.add(new Hit(f, score));
            }
        }
        hits.sort(Comparator.comparingInt(Hit::score).reversed().thenComparing(Hit::file));
        int st = stParam.matches("\\d+") ? Integer.parseInt(stParam) : 0;

        StringBuilder sb = new StringBuilder();
        sb.append("<html><head><title>Results</title></head><body>\n");
        sb.append("<p class=\"total\">").append(hits.size()).append("</p>\n");
        sb.append("<ol start=\"").append(st + 1).append("\">\n");
        for (int i = st; i < Math.min(st + PER_PAGE, hits.size()); i++) {
            Hit h = hits.get(i);
            String doc = DOCS.get(h.file());
            sb.append("<li class=\"hit\"><a href=\"/docs/").append(h.file()).append("\">")
              .append(between(doc, "<title>", "</title>")).append("</a>")
              .append(" <span class=\"score\">").append(h.score()).append("</span>")
              .append(" <span class=\"size\">").append((doc.length() + 1023) / 1024).append("K</span>")
              .append("<br><span class=\"summary\">").append(summary(between(doc, "<p>", "</p>")))
              .append("</span></li>\n");
        }
        sb.append("</ol>\n");
        if (st + PER_PAGE < hits.size()) {
            sb.append("<a class=\"next\" href=\"/").append(source).append("/search?qt=")
              .append(URLEncoder.encode(qt, StandardCharsets.ISO_8859_1))
              .append("&amp;st=").append(st + PER_PAGE).append("\">Next</a>\n");
        }
        sb.append("<!-- end of results -->\n</body></html>\n");
        return sb.toString();
    }

    /** The first 20 words of a paragraph. */
    static String summary(String p) {
        String[] w = p.split("\\s+");
        return w.length <= 20 ? p : String.join(" ", List.of(w).subList(0, 20)) + " ...";
    }

    /** A page's text without its tags. */
    static String text(String html) {
        return html.replaceAll("<[^>]*>", " ");
    }

    /** Lower-case words; anything but letters and digits separates them. */
    static List<String> words(String s) {
        List<String> ret = new ArrayList<>();
        for (String w : s.toLowerCase().split("[^a-z0-9]+")) {
            if (!w.isEmpty()) {
                ret.add(w);
            }
        }
        return ret;
    }

    static String between(String s, String start, String end) {
        int i = s.indexOf(start) + start.length();
        return s.substring(i, s.indexOf(end, i));
    }

    static void parse(String query, Map<String, String> params) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq),
                           URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.ISO_8859_1));
            }
        }
    }

    static void send(HttpExchange ex, int code, String html) throws IOException {
        byte[] body = html.getBytes(StandardCharsets.ISO_8859_1);
        ex.getResponseHeaders().set("Content-Type", "text/html");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
