/*
 * Serves files, an endless WAV stream and a Shoutcast v1 stats page for the app under test.
 */
package com.mivorio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the outside web servers the app talks to: the hosts of its remote audio files and
 * podcast feeds, and a Shoutcast (v1) radio server. It serves the files of a folder over HTTP
 * (Content-Type from the file name, Content-Length), an endless audio stream at /stream, and that
 * stream's Shoutcast stats page at /7.html, whose listener figures count the stream connections
 * it really serves.
 *
 * Run: java stubs/server/com/mivorio/stubs/StubServer.java [port] [folder]  (8089, stubs/www)
 */
public class StubServer {
    public static final int DEFAULT_PORT = 8089;
    public static final String STREAM_PATH = "/stream";
    public static final String STATS_PATH = "/7.html";
    /** 8 kHz, 8-bit mono PCM: 8000 bytes a second, 64 kbit/s. */
    private static final int SAMPLE_RATE = 8000;
    private static final int MAX_LISTENERS = 32;

    private static final Map<String, String> MIME_TYPES = Map.of(
            "wav", "audio/wav", "mp3", "audio/mpeg", "ogg", "audio/ogg", "xml", "application/rss+xml",
            "html", "text/html", "txt", "text/plain", "json", "application/json");

    private final File root;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<InetSocketAddress> listeners = new ArrayList<>();
    private int peakListeners;
    private volatile String songTitle = "Stub Radio - Test Tone";
    private volatile boolean running;

    public StubServer(int port, File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File folder = new File(args.length > 1 ? args[1] : "stubs/www");
        new StubServer(port, folder).start();
        System.out.println("Stub server on http://localhost:" + port + "/ serving " + folder);
    }

    public StubServer start() {
        running = true;
        server.start();
        return this;
    }

    public void stop() {
        running = false;
        server.stop(0);
        executor.shutdownNow();
    }

    public String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    public void setSongTitle(String songTitle) {
        this.songTitle = songTitle;
    }

    public synchronized int getCurrentListeners() {
        return listeners.size();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals(STREAM_PATH)) {
                stream(exchange);
            } else if (path.equals(STATS_PATH)) {
                send(exchange, 200, "text/html", stats().getBytes(StandardCharsets.UTF_8));
            } else {
                File file = new File(root, path).getCanonicalFile();
                if (!file.getPath().startsWith(root.getCanonicalPath()) || !file.isFile()) {
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, mimeType(file.getName()), Files.readAllBytes(file.toPath()));
                }
            }
        } finally {
            exchange.close();
        }
    }

    private static String mimeType(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        return MIME_TYPES.getOrDefault(extension, "application/octet-stream");
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            exchange.getResponseBody().write(body);
        }
    }

    /** The Shoutcast v1 stats line: current,status,peak,max,unique,bitrate,song title. */
    private synchronized String stats() {
        Set<String> hosts = new HashSet<>();
        for (InetSocketAddress listener : listeners) {
            hosts.add(listener.getAddress().getHostAddress());
        }
        // The stream status field is always 1 here, unlike a real Shoutcast v1 server, which
        // reports whether a source is connected. The peak is also never reset while the server
        // runs.
        return "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + listeners.size() + ",1,"
                + peakListeners + "," + MAX_LISTENERS + "," + hosts.size() + "," + (SAMPLE_RATE * 8 / 1000) + ","
                + songTitle + "</body></html>";
    }

    /** Sends a WAV header that never ends, then a 440 Hz tone in real time until the client leaves. */
    private void stream(HttpExchange exchange) throws IOException {
        InetSocketAddress listener = exchange.getRemoteAddress();
        synchronized (this) {
            listeners.add(listener);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-name", "Stub Radio");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(SAMPLE_RATE * 8 / 1000));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(wavHeader(0x7ffffff0));
            byte[] chunk = new byte[SAMPLE_RATE / 10];
            for (int i = 0; i < chunk.length; i++) {
                chunk[i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE));
            }
            while (running) {
                out.write(chunk);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException clientLeft) {
            // the listener disconnected or the server stopped
        } finally {
            synchronized (this) {
                listeners.remove(listener);
            }
        }
    }

    static byte[] wavHeader(int dataBytes) {
        java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataBytes)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataBytes);
        return header.array();
    }
}
