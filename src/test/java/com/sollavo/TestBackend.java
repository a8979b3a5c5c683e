package com.sollavo;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sollavo.backend.BackendServer;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.player.PlaybackService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

/**
 * The backend stand-in for tests: one server for the whole run (cached models keep its URLs),
 * serving a copy of the sample data that a test may change, and recording the event requests.
 */
public final class TestBackend {
    /**
     * Copy-on-write because the server's handler threads add while test code reads and clears.
     */
    public static final List<String> EVENTS = new CopyOnWriteArrayList<>();
    /**
     * Keeps each file's content from before its first write(), so restore() brings back the sample
     * even after several writes.
     */
    private static final Map<File, byte[]> sOriginals = new HashMap<>();
    private static File sData;

    /**
     * Only the first call creates the server; later calls return the same URL. Synchronized so two
     * callers cannot start two servers.
     */
    public static synchronized String start() throws IOException {
        if (sData == null) {
            // Tests change a temporary copy, so write() never touches the sample data.
            sData = Files.createTempDirectory("backend").toFile();
            copy(new File("stubs/backend/data"), sData);
            HttpServer server = BackendServer.start(0, sData);
            for (String station : new String[] {"1001", "1002"}) {
                // HttpServer picks the longest matching context, so these event paths answer here
                // and nowhere else. The whole URI, query included, is recorded.
                server.createContext("/" + station + "/event/", new HttpHandler() {
                    @Override
                    public void handle(HttpExchange exchange) throws IOException {
                        EVENTS.add(exchange.getRequestURI().toString());
                        byte[] body = "{}".getBytes(StandardCharsets.UTF_8);
                        // The length must be the exact byte count, since a positive value fixes
                        // the Content-Length.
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

    /** Starts the backend, makes station 1001 current and waits for its models. */
    public static String startWithStation() throws Exception {
        String url = start();
        SollavoDataStore.getInstance().setCurrentStationId("1001");
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                SollavoDataStore store = SollavoDataStore.getInstance();
                return store.getClientFeatures() != null && store.getCurrentShow() != null
                        && store.getPlayingSongs() != null && store.getShows(false, null) != null
                        && store.getPosts(PostsModel.Type.PODCASTS, null, false) != null
                        && store.getPosts(PostsModel.Type.VIDEOS, null, false) != null;
            }
        });
        return url;
    }

    /** Fetches the client features again (after write() or restore()) and waits for the answer. */
    public static void refreshFeatures() throws Exception {
        // Compared by identity: waits until a new model object replaces the old one. If none
        // arrives, idleUntil fails after its timeout.
        final ClientFeaturesModel old = SollavoDataStore.getInstance().getClientFeatures();
        SollavoDataStore.getInstance().getClientFeatures(true);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return SollavoDataStore.getInstance().getClientFeatures() != old;
            }
        });
    }

    /** Puts the app on top of the running tasks (the host's part), or takes it off. */
    public static void setAppOnTop(boolean onTop) {
        // An empty list when onTop is false, so no task reports the app.
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
        if (onTop) {
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.topActivity = new ComponentName(getApplication(), "com.sollavo.v2.activities.TabsBaseActivity");
            tasks.add(task);
        }
        shadowOf((ActivityManager) getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
    }

    /** Hands the service every intent the app has started it with, as the host would. */
    public static void deliver(PlaybackService service) {
        Intent intent;
        // Drains every queued start in order. Each is passed with flags 0 and start id 1.
        while ((intent = shadowOf(getApplication()).getNextStartedService()) != null) {
            service.onStartCommand(intent, 0, 1);
        }
    }

    private static void copy(File from, File to) throws IOException {
        // from must be an existing directory. Files.copy refuses existing targets, so to must
        // start empty, as the fresh temporary directory does.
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

    /**
     * Also forgets recorded events; call after every test so none leak into the next.
     */
    public static synchronized void restore() throws IOException {
        for (Map.Entry<File, byte[]> original : sOriginals.entrySet()) {
            Files.write(original.getKey().toPath(), original.getValue());
        }
        sOriginals.clear();
        EVENTS.clear();
    }

    /** Runs the main looper (and lets the loading threads work) until the condition holds, up to 10 s. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // 500 × 20 ms is about 10 s. The final check runs once more, so a condition met on the
        // last idle still passes.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("condition not reached", condition.call());
    }
}
