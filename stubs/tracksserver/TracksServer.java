/*
 * Stand-in for the server that the app's tracks come from, which can't be had here: a plain HTTP
 * file server (JDK only) on the loopback address, serving the placeholder audio files of
 * stubs/tracks. Run by the start commands and tests, or by hand:
 * java stubs/tracksserver/TracksServer.java [port]
 */
package tracksserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class TracksServer {

    private final HttpServer server;

    public TracksServer(int port, Path directory) throws IOException {
        Path root = directory.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, Files.size(file));
                try (OutputStream body = exchange.getResponseBody()) {
                    Files.copy(file, body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    /** The address the tracks are served at, ending in a slash. */
    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        TracksServer server = new TracksServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080, Paths.get("stubs", "tracks"));
        System.out.println("Serving stubs/tracks at " + server.url());
    }
}
