package com.sollavo;

import android.os.Looper;

import com.sollavo.backend.BackendServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The backend stand-in for tests: one server for the whole run (cached models keep its URLs),
 * serving a copy of the sample data that a test may change, and recording the event requests.
 */
public final class TestBackend {
    public static final List<String> EVENTS = new CopyOnWriteArrayList<>();
    private static final Map<File, byte[]> sOriginals = new HashMap<>();
    private static File sData;

    public static synchronized String start() throws IOException {
        if (sData == null) {
            sData = Files.createTempDirectory("backend").toFile();
            copy(new File("stubs/backend/data"), sData);
            HttpServer server = BackendServer.start(0, sData);
            for (String station : new String[] {"1001", "1002"}) {
                server.createContext("/" + station + "/event/", new HttpHandler() {
                    @Override
                    public void handle(HttpExchange exchange) throws IOException {
                        EVENTS.add(exchange.getRequestURI().toString());
                        byte[] body = "{}".getBytes(StandardCharsets.UTF_8);
                        exchange.sendResponseHeaders(200, body.length);
                        exchange.getResponseBody().write(body);
                        exchange.close();
                    }
                });
            }
            System.setProperty("sollavo.backend.url", "http://127.0.0.1:" + server.getAddress().getPort());
        }
        return System.getProperty("sollavo.backend.url");
    }

    private static void copy(File from, File to) throws IOException {
        for (File file : from.listFiles()) {
            File target = new File(to, file.getName());
            if (file.isDirectory()) {
                target.mkdir();
                copy(file, target);
            } else {
                Files.copy(file.toPath(), target.toPath());
            }
        }
    }

    /** Replaces a served document (e.g. "1001/on_play.json") until restore(). */
    public static synchronized void write(String path, String content) throws IOException {
        File file = new File(sData, path);
        if (!sOriginals.containsKey(file)) {
            sOriginals.put(file, Files.readAllBytes(file.toPath()));
        }
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    public static synchronized void restore() throws IOException {
        for (Map.Entry<File, byte[]> original : sOriginals.entrySet()) {
            Files.write(original.getKey().toPath(), original.getValue());
        }
        sOriginals.clear();
        EVENTS.clear();
    }

    /** Runs the main looper (and lets the loading threads work) until the condition holds, up to 10 s. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("condition not reached", condition.call());
    }
}
