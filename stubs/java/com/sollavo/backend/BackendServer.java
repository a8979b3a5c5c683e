// Stand-in for the station's backend: serves the JSON documents (and media files) of a data folder by request path.
package com.sollavo.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * GET /{stationId}/{name} answers data/{stationId}/{name}.json; any other file of the folder is
 * served by its own path. Event requests (/{stationId}/event/...) are printed and answered {}.
 * The text "127.0.0.1:8080" in served text files becomes the server's real address.
 * Usage: BackendServer [port (default 8080, 0 for a free one)] [data folder (default stubs/backend/data)]
 */
public class BackendServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File data = new File(args.length > 1 ? args[1] : "stubs/backend/data");
        HttpServer server = start(port, data);
        System.out.println("Backend stand-in on http://127.0.0.1:" + server.getAddress().getPort()
                + " serving " + data.getAbsolutePath());
    }

    public static HttpServer start(int port, final File dataFolder) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                if (path.contains("/event/")) {
                    System.out.println("EVENT " + exchange.getRequestURI());
                    answer(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                File file = new File(dataFolder, path);
                if (!file.isFile()) {
                    file = new File(dataFolder, path + ".json");
                }
                if (!file.isFile()) {
                    answer(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                String name = file.getName();
                byte[] body = Files.readAllBytes(file.toPath());
                if (name.endsWith(".json") || name.endsWith(".m3u8")) {
                    String address = "127.0.0.1:" + server.getAddress().getPort();
                    body = new String(body, StandardCharsets.UTF_8).replace("127.0.0.1:8080", address)
                            .getBytes(StandardCharsets.UTF_8);
                }
                String type = name.endsWith(".json") ? "application/json"
                        : name.endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : "application/octet-stream";
                answer(exchange, 200, type, body);
            }
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(code, head ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        if (!head) {
            out.write(body);
        }
        out.close();
    }
}
