/*
 * StationServer: a stand-in for the outside SHOUTCAST-style internet radio
 * station server, for trying the app by hand only (not part of the app build).
 * It serves an endless silent MP3 stream (/stream), plain files from a folder
 * (/<name>) and the SHOUTCAST v1 status page (/7.html), counting its own
 * listeners. It listens on localhost (the loopback address) only.
 *
 * Start it from the repository root with:
 *     java stubs/station/StationServer.java [port] [root]
 * port defaults to 8000, root (the folder of files to serve) to stubs/station/files.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class StationServer {
    static final int MAX_LISTENERS = 32;
    static final int BITRATE = 128;
    static final int FRAME_LENGTH = 417;
    static final double FRAMES_PER_SECOND = 44100.0 / 1152.0;
    static final String[] TITLES = {
        "The Quiet Hour - Empty Room",
        "Nobody Sings - Soft Static",
        "Late Night Lull - Still Air",
    };

    static final long startMillis = System.currentTimeMillis();
    static final Set<String> uniqueClients = ConcurrentHashMap.newKeySet();
    static int currentListeners;
    static int peakListeners;
    static Path root;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        root = Path.of(args.length > 1 ? args[1] : "stubs/station/files").toAbsolutePath().normalize();
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        HttpServer server = HttpServer.create(address, 0);
        server.createContext("/", StationServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(MAX_LISTENERS + 16));
        server.start();
        System.out.println("Station server listening on http://" + address.getAddress().getHostAddress()
                + ":" + port + "/ (stream /stream, status /7.html, files from " + root + ")");
    }

    static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod();
            if (!method.equals("GET") && !method.equals("HEAD")) {
                sendText(exchange, 405, "text/plain", "Method not allowed");
                return;
            }
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/stream")) {
                stream(exchange);
            } else if (path.equals("/7.html")) {
                sendText(exchange, 200, "text/html", "<html><body>" + status() + "</body></html>");
            } else {
                sendFile(exchange, path.substring(1));
            }
        }
    }

    /**
     * The stream-status figure is always 1 and the maximum is the fixed MAX_LISTENERS, where a
     * SHOUTCAST server reports its source's state and its configured limit.
     */
    static synchronized String status() {
        return currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                + uniqueClients.size() + "," + BITRATE + "," + currentTitle();
    }

    /**
     * The title cycles through TITLES once a minute from startup; 61 minutes in gives 61 % 3 = 1,
     * the second title. A SHOUTCAST server takes it from the source's metadata.
     */
    static String currentTitle() {
        long minutes = (System.currentTimeMillis() - startMillis) / 60000;
        return TITLES[(int) (minutes % TITLES.length)];
    }

    static synchronized boolean addListener(String client) {
        if (currentListeners >= MAX_LISTENERS) {
            return false;
        }
        currentListeners++;
        peakListeners = Math.max(peakListeners, currentListeners);
        uniqueClients.add(client);
        return true;
    }

    static synchronized void removeListener() {
        currentListeners--;
    }

    static void stream(HttpExchange exchange) throws IOException {
        String client = exchange.getRemoteAddress().getAddress().getHostAddress();
        if (!addListener(client)) {
            sendText(exchange, 503, "text/plain", "Server full");
            return;
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-name", "Stub Station");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            exchange.getResponseHeaders().set("Cache-Control", "no-cache");
            // A length of 0 makes the JDK server send a chunked body with no end, and no
            // icy-metaint is offered, so no titles travel in-band as they can from a SHOUTCAST
            // stream.
            exchange.sendResponseHeaders(200, 0);
            byte[] frame = new byte[FRAME_LENGTH];
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xFB;
            frame[2] = (byte) 0x90;
            frame[3] = (byte) 0x64;
            OutputStream out = exchange.getResponseBody();
            long start = System.nanoTime();
            long sent = 0;
            while (true) {
                double elapsed = (System.nanoTime() - start) / 1e9;
                long due = (long) (elapsed * FRAMES_PER_SECOND) + 1;
                if (sent < due) {
                    for (; sent < due; sent++) {
                        out.write(frame);
                    }
                    out.flush();
                } else {
                    Thread.sleep(10);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away
        } finally {
            removeListener();
        }
    }

    static void sendFile(HttpExchange exchange, String name) throws IOException {
        if (name.isEmpty() || name.contains("..")) {
            sendText(exchange, 404, "text/plain", "Not found");
            return;
        }
        Path file = root.resolve(name).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            sendText(exchange, 404, "text/plain", "Not found");
            return;
        }
        byte[] body = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Type", contentType(name));
        send(exchange, 200, body);
    }

    static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        if (lower.endsWith(".pls")) return "audio/x-scpls";
        if (lower.endsWith(".m3u")) return "audio/x-mpegurl";
        if (lower.endsWith(".html")) return "text/html";
        return "application/octet-stream";
    }

    static void sendText(HttpExchange exchange, int code, String type, String text) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        send(exchange, code, text.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }
}
