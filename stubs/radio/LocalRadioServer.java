package radio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * STAND-IN for the internet radio stations the app plays (they can't be had here): a small local
 * radio server, JDK only.
 *
 * <ul>
 * <li>{@code /stream1}, {@code /stream2}, ... ({@code /streamN}): a live MP3 stream (silent MPEG-1 Layer III
 * frames, 128 kbit/s, sent in real time) with SHOUTcast/Icecast {@code icy-*} response headers.</li>
 * <li>{@code /7.html}: the SHOUTcast status line that the track-info dialog shows, counted from the
 * streams being served: current listeners, stream status, peak listeners, max listeners, unique
 * listeners (distinct client addresses), bitrate, song title.</li>
 * <li>{@code /list.pls} and {@code /list.m3u}: playlist files naming {@code /stream1} and {@code /stream3} on
 * this same server (the host the client asked for).</li>
 * </ul>
 *
 * Start: {@code java stubs/radio/LocalRadioServer.java 8000}. Tests start it in-process with
 * {@code new LocalRadioServer().start(0)}, which returns the bound port.
 */
public final class LocalRadioServer {
    static final int BITRATE = 128;
    static final int MAX_LISTENERS = 32;
    /** One silent MPEG-1 Layer III frame: 128 kbit/s, 44.1 kHz, mono; 144 * 128000 / 44100 = 417 bytes. */
    static final byte[] SILENT_FRAME = new byte[417];
    static final long FRAME_NANOS = 1152L * 1000000000L / 44100;

    static {
        SILENT_FRAME[0] = (byte) 0xFF;
        SILENT_FRAME[1] = (byte) 0xFB;
        SILENT_FRAME[2] = (byte) 0x90;
        SILENT_FRAME[3] = (byte) 0xC4;
    }

    private final long startMillis = System.currentTimeMillis();
    /** Remote addresses of the listeners being streamed to, one entry per connection. */
    private final List<String> listeners = new ArrayList<String>();
    private int peakListeners;
    private HttpServer server;
    private ExecutorService executor;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        new LocalRadioServer().start(port);
        System.out.println("Local radio stand-in on http://localhost:" + port
                + "/ (streams /stream1, /stream2; status /7.html; playlists /list.pls, /list.m3u)");
    }

    /** Starts serving on 127.0.0.1 at the given port (0: any free port) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.matches("/stream[0-9]+")) {
                stream(exchange, path.substring(1));
            } else if (path.equals("/7.html")) {
                send(exchange, 200, "text/html", "<html><body>" + status() + "</body></html>");
            } else if (path.equals("/list.pls")) {
                send(exchange, 200, "audio/x-scpls", "[playlist]\nNumberOfEntries=2\n"
                        + "File1=" + url(exchange, "stream1") + "\nTitle1=" + stationName("stream1") + "\nLength1=-1\n"
                        + "File2=" + url(exchange, "stream3") + "\nTitle2=" + stationName("stream3") + "\nLength2=-1\n"
                        + "Version=2\n");
            } else if (path.equals("/list.m3u")) {
                send(exchange, 200, "audio/x-mpegurl", "#EXTM3U\n"
                        + "#EXTINF:-1," + stationName("stream1") + "\n" + url(exchange, "stream1") + "\n"
                        + "#EXTINF:-1," + stationName("stream3") + "\n" + url(exchange, "stream3") + "\n");
            } else {
                send(exchange, 404, "text/plain", "Not found\n");
            }
        } finally {
            exchange.close();
        }
    }

    /** The seven values of a SHOUTcast v1 status line. */
    synchronized String status() {
        // The stream status value is always 1 here, and the song title is always station 1's,
        // whichever streams are served; the listener counts cover all streams together.
        return listeners.size() + ",1," + peakListeners + "," + MAX_LISTENERS + "," + new HashSet<String>(listeners).size()
                + "," + BITRATE + "," + songTitle("stream1");
    }

    private void stream(HttpExchange exchange, String station) throws IOException {
        String listener = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            if (listeners.size() >= MAX_LISTENERS) {
                send(exchange, 503, "text/plain", "Server full\n");
                return;
            }
            listeners.add(listener);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-name", stationName(station));
            exchange.getResponseHeaders().set("icy-genre", "Silence");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            exchange.getResponseHeaders().set("icy-pub", "0");
            // Only these icy-* headers are sent. There is no icy-metaint header and no metadata
            // block in the audio even when a client asks for one, unlike SHOUTcast and Icecast
            // servers.
            exchange.sendResponseHeaders(200, 0);
            if ("HEAD".equals(exchange.getRequestMethod())) {
                return;
            }
            OutputStream out = exchange.getResponseBody();
            long next = System.nanoTime();
            // Sent in real time until the listener goes away (the write fails) or the server stops.
            while (!Thread.currentThread().isInterrupted()) {
                out.write(SILENT_FRAME);
                out.flush();
                next += FRAME_NANOS;
                long wait = next - System.nanoTime();
                if (wait > 0) {
                    Thread.sleep(wait / 1000000, (int) (wait % 1000000));
                }
            }
        } catch (IOException | InterruptedException gone) {
            // The listener disconnected.
        } finally {
            synchronized (this) {
                listeners.remove(listener);
            }
        }
    }

    static String stationName(String station) {
        return "Local radio " + station.substring("stream".length());
    }

    /** The stream plays numbered silent "songs" of one minute each. */
    String songTitle(String station) {
        return stationName(station) + " - Silence " + (1 + (System.currentTimeMillis() - startMillis) / 60000);
    }

    private static String url(HttpExchange exchange, String station) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = "localhost:" + exchange.getLocalAddress().getPort();
        }
        return "http://" + host + "/" + station;
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
