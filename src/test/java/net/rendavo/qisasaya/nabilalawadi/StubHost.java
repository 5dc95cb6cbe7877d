// Test helper: serves stubs/ (the podcasts' host stand-in) over loopback HTTP at http://127.0.0.1:18765/.
package net.rendavo.qisasaya.nabilalawadi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

final class StubHost {
    static final int PORT = 18765;
    /**
     * Relative path, so the files are looked up from the test's working directory.
     */
    private static final File ROOT = new File("stubs");

    // Robolectric loads this class once per sandbox, so the server and the overrides are kept in
    // the system properties, where every sandbox's copy finds the same ones. Values are {status,
    // content type, body}.
    @SuppressWarnings("unchecked")
    private static final Map<String, Object[]> overrides = (Map<String, Object[]>)
            System.getProperties().computeIfAbsent("StubHost.overrides", k -> new ConcurrentHashMap<>());
    @SuppressWarnings("unchecked")  // requests seen, by path
    private static final Map<String, Integer> requests = (Map<String, Integer>)
            System.getProperties().computeIfAbsent("StubHost.requests", k -> new ConcurrentHashMap<>());

    static void start() {
        // Properties is shared JVM-wide, so the first sandbox binds the port and later calls reuse
        // that server; if binding fails the exception propagates and nothing is stored, so a later
        // call tries again.
        System.getProperties().computeIfAbsent("StubHost.server", k -> {
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
                server.createContext("/", StubHost::handle);
                // Daemon handler threads let the JVM exit although the server is never stopped;
                // the cached pool also lets a delayed override sleep without holding up other
                // requests.
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread thread = new Thread(r, "StubHost");
                    thread.setDaemon(true);
                    return thread;
                }));
                server.start();
                return server;
            } catch (IOException e) {
                throw new IllegalStateException("StubHost cannot listen on 127.0.0.1:" + PORT, e);
            }
        });
    }

    static String url(String path) {
        return "http://127.0.0.1:" + PORT + "/" + (path.startsWith("/") ? path.substring(1) : path);
    }

    static void override(String path, int status, String contentType, String body) {
        override(path, status, contentType, body, 0);
    }

    /** As above, answered only after delayMs (a slow host). */
    static void override(String path, int status, String contentType, String body, long delayMs) {
        // The status boxes to Integer and delayMs to Long, matching the casts in handle; a null
        // body is stored as "" so handle never calls getBytes on null.
        overrides.put(normalize(path), new Object[] {status, contentType, body != null ? body : "", delayMs});
    }

    /**
     * Clears the maps shared by every sandbox but leaves the server running.
     */
    static void reset() {
        overrides.clear();
        requests.clear();
    }

    static int requests(String path) {
        return requests.getOrDefault(normalize(path), 0);
    }

    /** Whether the path answers 2xx, as an override or as a file under stubs/. */
    static boolean serves(String path) {
        Object[] answer = overrides.get(normalize(path));
        // An override wins over a file even when the file exists; integer division keeps only the
        // hundreds digit, e.g. 204 / 100 = 2 counts, 301 / 100 = 3 does not.
        return answer != null ? (Integer) answer[0] / 100 == 2 : file(path).isFile();
    }

    private static String normalize(String path) {
        return path.startsWith("/") ? path : "/" + path;
    }

    private static File file(String path) {  // nothing outside stubs/
        return path.contains("..") ? new File("") : new File(ROOT, path);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Request paths always begin with "/", so these keys match the normalized paths used by
        // requests(path) and override.
        requests.merge(path, 1, Integer::sum);
        Object[] answer = overrides.get(path);
        int status = 404;
        String type = "text/plain";
        byte[] body = "not found".getBytes(StandardCharsets.UTF_8);
        if (answer != null) {
            try {
                Thread.sleep((Long) answer[3]);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            status = (Integer) answer[0];
            type = (String) answer[1];
            body = ((String) answer[2]).getBytes(StandardCharsets.UTF_8);
        } else if (file(path).isFile()) {
            status = 200;
            type = path.endsWith(".xml") ? "application/rss+xml" : path.endsWith(".wav") ? "audio/wav"
                    : path.endsWith(".html") ? "text/html" : "application/octet-stream";
            body = Files.readAllBytes(file(path).toPath());
        }
        // An override may carry a null content type, in which case no Content-Type header is sent.
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        // With this server a length of 0 would announce a chunked body instead, which is why an
        // empty body is sent as -1.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);  // -1: no body
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
