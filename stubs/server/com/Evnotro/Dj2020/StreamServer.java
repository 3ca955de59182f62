package com.Evnotro.Dj2020;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the SHOUTcast radio server the app's live stream and online playlist live on, which
 * can't be had here. A small HTTP server on the host and port of the app's stream_url setting
 * (localhost only), compiled for the tests and the start runner only:
 * <ul>
 * <li>/stream: a live audio stream, the first WAV file of the app's assets looped for up to
 * STREAM_SECONDS or until the listener leaves; it counts its listeners.</li>
 * <li>/7.html: the SHOUTcast v1 status page that StreamInfoTask reads:
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle, with
 * the figures it really counts (current and unique: now connected; peak: most at once), the
 * maximum and song title from its settings and the bitrate of the looped file.</li>
 * <li>/playlist.m3u: one http://host:port/tracks/&lt;name&gt; line per audio file of the assets
 * (by file name; the first in path order where names repeat).</li>
 * <li>/tracks/&lt;name&gt;: that file's bytes.</li>
 * </ul>
 * Run: {@code StreamServer.main(new String[] {streamUrl})}, which stays up until the process ends;
 * with no argument the url is read from src/main/res/values/server.xml. Tests use start()/stop().
 */
final class StreamServer {
    static final int STREAM_SECONDS = 600;

    /** Settings: the listener capacity and the song title the status page reports. */
    int maxListeners = 32;
    String songTitle = "Dj2020 Live Mix";

    private final String host;
    private final int port;
    private final Map<String, File> tracks = new TreeMap<>();
    /** The looped source, read once: the first WAV file (a 44-byte header, then its data). */
    private final byte[] source;
    private final List<String> listeners = new ArrayList<>();
    private int peakListeners;
    private HttpServer server;
    private ExecutorService executor;

    /** A server on the host and port of streamUrl, serving the audio files under src/main/assets. */
    StreamServer(String streamUrl) {
        this(streamUrl, new File("src/main/assets"));
    }

    StreamServer(String streamUrl, File assets) {
        URI uri = URI.create(streamUrl);
        host = uri.getHost();
        port = uri.getPort();
        List<File> files = new ArrayList<>();
        collect(assets, files);
        for (File file : files) {
            if (!tracks.containsKey(file.getName())) {
                tracks.put(file.getName(), file);
            }
        }
        source = wav();
    }

    private static void collect(File dir, List<File> files) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, files);
            } else {
                files.add(child);
            }
        }
    }

    void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/stream", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                stream(exchange);
            }
        });
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, 200, "text/html", ("<html><body>" + status() + "</body></html>").getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/playlist.m3u", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                StringBuilder list = new StringBuilder();
                for (String name : tracks.keySet()) {
                    list.append("http://").append(host).append(':').append(port).append("/tracks/").append(name).append('\n');
                }
                send(exchange, 200, "audio/x-mpegurl", list.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/tracks/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                File file = tracks.get(exchange.getRequestURI().getPath().substring("/tracks/".length()));
                if (file == null) {
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "audio/wav", Files.readAllBytes(file.toPath()));
                }
            }
        });
        server.start();
    }

    void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The status page's figures, in SHOUTcast v1 order. */
    synchronized String status() {
        int bitrate = byteRate(source) * 8 / 1000;
        // streamstatus is always 1 here, even with no WAV source when /stream answers 503;
        // SHOUTcast reports 0 while no source is connected.
        return listeners.size() + ",1," + peakListeners + "," + maxListeners + ","
                + new HashSet<>(listeners).size() + "," + bitrate + "," + songTitle;
    }

    /** The first WAV file's bytes, or none. */
    private byte[] wav() {
        for (File file : tracks.values()) {
            if (file.getName().toLowerCase().endsWith(".wav")) {
                try {
                    return Files.readAllBytes(file.toPath());
                } catch (IOException e) {
                    return new byte[0];
                }
            }
        }
        return new byte[0];
    }

    private static int byteRate(byte[] wav) {
        return wav.length <= 44 ? 0 : (wav[28] & 0xff) | (wav[29] & 0xff) << 8 | (wav[30] & 0xff) << 16 | (wav[31] & 0xff) << 24;
    }

    private void stream(HttpExchange exchange) throws IOException {
        byte[] wav = source;
        int rate = byteRate(wav);
        if (rate <= 0) {
            send(exchange, 503, "text/plain", "No source".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            listeners.add(address);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // icy-name carries the song title here, whereas SHOUTcast sends the station name there
            // and gives titles through in-stream metadata, which this stub never sends, whatever
            // Icy-MetaData the client asks for.
            exchange.getResponseHeaders().set("icy-name", songTitle);
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            // The header once, then its data chunk looped, a tenth of a second at a time.
            out.write(wav, 0, 44);
            byte[] chunk = new byte[Math.max(1, rate / 10)];
            int offset = 44;
            // The stream ends after STREAM_SECONDS of audio (600 seconds), while a SHOUTcast
            // stream runs as long as its source does.
            for (int sent = 0; sent < STREAM_SECONDS * rate; sent += chunk.length) {
                for (int i = 0; i < chunk.length; i++) {
                    chunk[i] = wav[offset];
                    offset = offset + 1 < wav.length ? offset + 1 : 44;
                }
                out.write(chunk);
                out.flush();
                Thread.sleep(100);
            }
            out.close();
        } catch (IOException | InterruptedException e) {
            // The listener left or the server stopped.
        } finally {
            synchronized (this) {
                listeners.remove(address);
            }
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        String url = args.length > 0 ? args[0] : null;
        if (url == null) {
            String xml = new String(Files.readAllBytes(new File("src/main/res/values/server.xml").toPath()), StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("name=\"stream_url\"[^>]*>([^<]+)<").matcher(xml);
            url = m.find() ? m.group(1).trim() : null;
        }
        new StreamServer(url).start();
        System.out.println("Stream server on " + url);
    }
}
