/*
 * Serves one folder's files over HTTP on the loopback address: single files, an RSS feed listing
 * them, an endless paced stream that cycles through them in name order, and a one-line statistics
 * page built from counters that the stream handlers update.
 */
package audioserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.Executors;

/**
 * Stand-in for the audio web server that the playlists name. It listens on localhost and serves
 * the audio files of one folder: GET /NAME answers the file NAME of that folder, and GET /feed.xml
 * a podcast feed (RSS) with one episode for each of those files, GET /stream a live stream that plays
 * the files one after another without end, and GET /7.html the stream's SHOUTcast statistics.
 * Run: java -cp target/classes audioserver.AudioServer PORT FOLDER
 */
public class AudioServer {
    private final HttpServer server;
    private final File folder;
    /** The stream is sent at this many bytes a second. */
    private static final int STREAM_BYTES_PER_SECOND = 16000;
    private static final int MAX_LISTENERS = 32;
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peakListeners = new AtomicInteger();
    private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();
    private volatile String song = "";

    public AudioServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serveFile);
        server.createContext("/feed.xml", this::serveFeed);
        server.createContext("/stream", this::serveStream);
        server.createContext("/7.html", this::serveStats);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath().substring(1));
        if (!file.isFile() || !file.getParentFile().equals(folder)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private void serveFeed(HttpExchange exchange) throws IOException {
        String base = "http://localhost:" + getPort() + "/";
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>")
                .append(folder.getName()).append("</title>\n");
        for (File file : audioFiles()) {
            String type = URLConnection.guessContentTypeFromName(file.getName());
            rss.append("<item><title>").append(file.getName()).append("</title><enclosure url=\"").append(base)
                    .append(file.getName()).append("\" length=\"").append(file.length()).append("\" type=\"")
                    .append(type != null ? type : "application/octet-stream").append("\"/></item>\n");
        }
        byte[] body = rss.append("</channel></rss>\n").toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/rss+xml");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private File[] audioFiles() {
        File[] files = folder.listFiles(File::isFile);
        Arrays.sort(files);
        return files;
    }

    /** Sends the folder's files in turn, paced, until the listener goes away. */
    private void serveStream(HttpExchange exchange) throws IOException {
        File[] files = audioFiles();
        String type = files.length > 0 ? URLConnection.guessContentTypeFromName(files[0].getName()) : null;
        exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        exchange.sendResponseHeaders(200, 0);
        peakListeners.accumulateAndGet(listeners.incrementAndGet(), Math::max);
        uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        byte[] chunk = new byte[STREAM_BYTES_PER_SECOND / 10];
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = 0; files.length > 0; i = (i + 1) % files.length) {
                song = files[i].getName();
                try (InputStream in = new FileInputStream(files[i])) {
                    for (int n; (n = in.read(chunk)) != -1; ) {
                        out.write(chunk, 0, n);
                        out.flush();
                        Thread.sleep(100);
                    }
                }
            }
        } catch (IOException | InterruptedException gone) {
            // The listener closed the connection.
        } finally {
            listeners.decrementAndGet();
        }
    }

    /** current listeners, status (1 = on air), peak, max, unique listeners, bitrate (kbps), song. */
    private void serveStats(HttpExchange exchange) throws IOException {
        // The status field is always 1 and the bitrate a fixed 16000 * 8 / 1000 = 128, whatever
        // file is playing, while a SHOUTcast server reports both from its connected source.
        // MAX_LISTENERS is only reported here: serveStream admits every listener, whereas
        // SHOUTcast turns away listeners beyond its maximum.
        String stats = listeners.get() + ",1," + peakListeners.get() + "," + MAX_LISTENERS + "," + uniqueListeners.size()
                + "," + (STREAM_BYTES_PER_SECOND * 8 / 1000) + "," + song;
        byte[] body = ("<html><body>" + stats + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        AudioServer server = new AudioServer(Integer.parseInt(args[0]), new File(args[1]).getAbsoluteFile());
        server.start();
        System.out.println("Serving " + args[1] + " on http://localhost:" + server.getPort() + "/");
    }
}
