// A stand-in for the stations' remote servers, which can't be had: a small HTTP server on this
// machine's loopback. It serves the files of a folder (GET /name), an endless live audio stream
// (GET /live, the bytes of live.mp3 in that folder sent in a loop at the stream's bitrate) and
// that stream's Shoutcast v1 status page (GET /7.html), computed from the server's own state:
// listeners connected now, the peak, the configured maximum, unique listeners and the bitrate.
// Run: java -cp target/classes net.mivorio.dev260045.app556216.StandInServer [port] [folder]
// (defaults 8000 and stubs/media).
package net.mivorio.dev260045.app556216;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInServer {

    /** The file in the folder that /live plays in a loop. */
    public static final String LIVE_FILE = "live.mp3";
    /** The stream's configured maximum of listeners; more are turned away. */
    public static final int MAX_LISTENERS = 32;
    /** The stream's configured bitrate in kbit/s; /live sends at this rate. */
    public static final int BITRATE = 128;

    private final int requestedPort;
    private final File folder;
    private HttpServer server;
    private ExecutorService executor;

    private int currentListeners;
    private int peakListeners;
    private final Set<String> uniqueListeners = new HashSet<String>();

    public StandInServer(int port, File folder) {
        this.requestedPort = port;
        this.folder = folder;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "StandInServer");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** The port bound (the chosen one when the server was created with port 0). */
    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!"GET".equals(ex.getRequestMethod())) {
                send(ex, 405, "text/plain", "Method not allowed".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            String path = ex.getRequestURI().getPath();
            if ("/live".equals(path)) {
                live(ex);
            } else if ("/7.html".equals(path)) {
                send(ex, 200, "text/html", statusPage().getBytes(StandardCharsets.UTF_8));
            } else {
                file(ex, path);
            }
        } finally {
            ex.close();
        }
    }

    private void file(HttpExchange ex, String path) throws IOException {
        File f = new File(folder, path);
        boolean inFolder = f.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator);
        if (!inFolder || !f.isFile()) {
            send(ex, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = URLConnection.guessContentTypeFromName(f.getName());
        send(ex, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(f.toPath()));
    }

    /** The Shoutcast v1 status line: current,status,peak,max,unique,bitrate,songtitle. */
    private synchronized String statusPage() {
        File live = new File(folder, LIVE_FILE);
        int status = live.isFile() ? 1 : 0;
        String title = status != 0 ? live.getName().replaceFirst("\\.[^.]*$", "") : "";
        return "<html><body>" + currentListeners + "," + status + "," + peakListeners + ","
                + MAX_LISTENERS + "," + uniqueListeners.size() + "," + BITRATE + "," + title
                + "</body></html>";
    }

    private void live(HttpExchange ex) throws IOException {
        File live = new File(folder, LIVE_FILE);
        if (!live.isFile()) {
            send(ex, 404, "text/plain", "No source connected".getBytes(StandardCharsets.US_ASCII));
            return;
        }
        byte[] audio = Files.readAllBytes(live.toPath());
        synchronized (this) {
            if (currentListeners >= MAX_LISTENERS) {
                send(ex, 503, "text/plain", "Server full".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(ex.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            int chunk = BITRATE * 1000 / 8 / 10; // a tenth of a second of audio
            int pos = 0;
            while (!Thread.currentThread().isInterrupted()) {
                int n = Math.min(chunk, audio.length - pos);
                out.write(audio, pos, n);
                out.flush();
                pos = (pos + n) % audio.length;
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException gone) {
            // The listener hung up, or the server stops.
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        File folder = new File(args.length > 1 ? args[1] : "stubs/media");
        StandInServer s = new StandInServer(port, folder);
        s.start();
        System.out.println("StandInServer on http://127.0.0.1:" + s.getPort() + "/ serving " + folder.getAbsolutePath());
    }
}
