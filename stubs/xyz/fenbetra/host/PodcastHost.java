package xyz.fenbetra.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

/**
 * Stand-in for the podcast's host: the episode URLs of the app point at this machine, and this
 * small HTTP server on 127.0.0.1 answers them with generated audio. GET (or HEAD) of
 * /&lt;name&gt;.wav gives a real PCM WAV file, a few seconds of a tone whose pitch follows the
 * name; /&lt;name&gt;.mp3 gives the same bytes as audio/mpeg. Paths under /html/ answer a text/html
 * page, as a host's error page would. Anything else is 404. The port comes from the first
 * argument, else the system property podcasthost.port, else 8734.
 */
public final class PodcastHost {

    public static final int DEFAULT_PORT = 8734;

    private static final int SAMPLE_RATE = 22050;
    private static final int SECONDS = 3;

    private PodcastHost() {
    }

    /** Starts serving on 127.0.0.1 at the port (0 picks a free one) and returns the server. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", PodcastHost::handle);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "PodcastHost");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return server;
    }

    /** Serves until the process is killed. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0])
                : Integer.getInteger("podcasthost.port", DEFAULT_PORT);
        HttpServer server = start(port);
        System.out.println("PodcastHost serving on http://localhost:" + server.getAddress().getPort() + "/");
        // The server's threads are daemons, so this thread keeps the process alive.
        try {
            Thread.currentThread().join();
        } catch (InterruptedException exc) {
            server.stop(0);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            if (!"GET".equals(method) && !"HEAD".equals(method)) {
                answer(exchange, 405, "text/plain", "Method not allowed".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/html/")) {
                answer(exchange, 200, "text/html; charset=utf-8",
                        "<html><body><p>Not an episode.</p></body></html>".getBytes(StandardCharsets.UTF_8));
            } else if (isEpisode(path, ".wav")) {
                answer(exchange, 200, "audio/wav", wav(name(path)));
            } else if (isEpisode(path, ".mp3")) {
                answer(exchange, 200, "audio/mpeg", wav(name(path)));
            } else {
                answer(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    /** True for "/<name><extension>" with a non-empty name and no further directory. */
    private static boolean isEpisode(String path, String extension) {
        return path.endsWith(extension) && path.lastIndexOf('/') == 0
                && path.length() > 1 + extension.length();
    }

    private static String name(String path) {
        return path.substring(1, path.lastIndexOf('.'));
    }

    private static void answer(HttpExchange exchange, int code, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        if (head)
            exchange.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
        exchange.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /**
     * A 16-bit mono PCM WAV file of SECONDS seconds of a sine tone, between 220 and 880 Hz
     * depending on the name, fading in and out so it starts and ends silent.
     */
    static byte[] wav(String name) {
        double frequency = 220 + Math.floorMod(name.hashCode(), 13) * 55;
        int samples = SAMPLE_RATE * SECONDS;
        int dataSize = samples * 2;
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + dataSize);
        writeAscii(out, "RIFF");
        writeInt(out, 36 + dataSize);
        writeAscii(out, "WAVE");
        writeAscii(out, "fmt ");
        writeInt(out, 16);               // size of the format chunk
        writeShort(out, 1);              // PCM
        writeShort(out, 1);              // mono
        writeInt(out, SAMPLE_RATE);
        writeInt(out, SAMPLE_RATE * 2);  // bytes per second
        writeShort(out, 2);              // bytes per frame
        writeShort(out, 16);             // bits per sample
        writeAscii(out, "data");
        writeInt(out, dataSize);
        int fade = SAMPLE_RATE / 20;
        for (int i = 0; i < samples; ++i) {
            double gain = Math.min(1.0, Math.min(i, samples - 1 - i) / (double) fade);
            double value = Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE) * gain * 0.5;
            writeShort(out, (int) Math.round(value * Short.MAX_VALUE));
        }
        return out.toByteArray();
    }

    private static void writeAscii(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        out.write(bytes, 0, bytes.length);
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value);
        out.write(value >> 8);
        out.write(value >> 16);
        out.write(value >> 24);
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        out.write(value);
        out.write(value >> 8);
    }
}
