/*
 * Drives PlaybackService and its ExoPlayerWrapper against two servers: the test backend, which
 * serves sample media and records station events, and a MockWebServer whose dispatcher picks a
 * response by path. Each test plays a show through PlaybackServiceHelper and hands the started
 * intents to the service. It then advances the main looper's clock to reach timed behaviour such
 * as the buffering watchdog. setUp puts the app on top of the tasks. tearDown destroys the
 * service, clears the played show, shuts down the mock server and restores the backend.
 */
package com.sollavo.core.player;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.nobexinc.v2.rc.R;
import com.sollavo.TestBackend;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.player.PlaybackService.PlaybackState;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExoPlayerWrapperTest {
    private Application app;
    private PlaybackService service;
    private MockWebServer server;
    private String backend;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = TestBackend.startWithStation();
        TestBackend.setAppOnTop(true);
        PlaybackServiceHelper.setLastAction(null);
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // A /429 path always answers 429. A /stall path promises 1000000 bytes and sends
                // no body, so loading never finishes. Any other path returns a short body.
                if (request.getPath().startsWith("/429")) {
                    return new MockResponse().setResponseCode(429);
                } else if (request.getPath().startsWith("/stall")) {
                    return new MockResponse().setHeader("Content-Length", "1000000");
                }
                return new MockResponse().setBody("media");
            }
        });
        server.start();
        service = Robolectric.setupService(PlaybackService.class);
    }

    @After
    public void tearDown() throws Exception {
        service.onDestroy();
        PlaybackDataStore.getInstance().setPlayedShow(null);
        server.shutdown();
        TestBackend.restore();
    }

    private void play(String url, boolean live) throws Exception {
        // The show carries its URL, a streamUrlType of 3 and the live flag, and is set as the
        // played show before the play intent is sent.
        ShowModel show = new ShowModel(new JSONObject().put("streamUrl", url).put("streamUrlType", 3).put("live", live));
        PlaybackDataStore.getInstance().setPlayedShow(show);
        PlaybackServiceHelper.play(app, show);
        // The intents PlaybackServiceHelper started are only recorded; deliver passes them to
        // onStartCommand.
        TestBackend.deliver(service);
    }

    private void waitFor(final PlaybackState state) throws Exception {
        TestBackend.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return PlaybackServiceHelper.getPlaybackState() == state;
            }
        });
    }

    private void waitForRequests(final int count) throws Exception {
        TestBackend.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return server.getRequestCount() == count;
            }
        });
    }

    /**
     * Reads the service's private playerWrapper field by name, so renaming that field breaks these
     * tests at run time.
     */
    private PlayerWrapper wrapper() throws Exception {
        Field field = PlaybackService.class.getDeclaredField("playerWrapper");
        field.setAccessible(true);
        return (PlayerWrapper) field.get(service);
    }

    /**
     * idleFor moves the looper clock forward and runs the delayed tasks that fall due in that
     * span, so seconds of timeouts pass without real waiting.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void sourcesPlayByExtensionAndOnlyAnEndedHlsSeeks() throws Exception {
        // An HLS show from the backend that is not live can seek and reports its 60000 ms
        // duration; a live HLS show cannot seek.
        play(backend + "/media/show1.m3u8", false);
        waitFor(PlaybackState.PLAYING);
        assertTrue(wrapper() instanceof ExoPlayerWrapper);
        assertTrue(wrapper().isSeekEnabled());
        assertEquals(60000, PlaybackServiceHelper.getDuration());

        play(backend + "/media/live1.m3u8", true);
        waitFor(PlaybackState.PLAYING);
        assertFalse(wrapper().isSeekEnabled());

        // DASH, Smooth Streaming and plain MP3 URLs are each played from the mock server, and the
        // next request it recorded must be that path, in play order.
        for (String path : new String[] {"/dash/a.mpd", "/ss/a.ism", "/radio.mp3"}) {
            play(server.url(path).toString(), true);
            waitFor(PlaybackState.PLAYING);
            assertEquals(path, server.takeRequest().getPath());
        }
    }

    @Test
    public void http429RedirectsAndOtherRefusalsFail() throws Exception {
        // A 429 answer is retried until the request count reaches the asserted 6, and then becomes
        // REDIRECT rather than ERROR.
        play(server.url("/429/live.m3u8").toString(), false);
        waitFor(PlaybackState.REDIRECT);
        assertEquals(6, server.getRequestCount());
        Intent redirect = null;
        // All broadcasts are scanned and the last one carrying the REDIRECT state is kept; it must
        // be a playback-state change marked as an error.
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            if (broadcast.getSerializableExtra(PlaybackService.PLAYBACK_STATE_KEY) == PlaybackState.REDIRECT) {
                redirect = broadcast;
            }
        }
        assertEquals(PlaybackService.MESSAGE_PLAYBACK_STATE_CHANGED, redirect.getAction());
        assertTrue(redirect.getBooleanExtra(PlaybackService.PLAYBACK_ERROR_KEY, false));
        TestBackend.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return TestBackend.EVENTS.contains("/1001/event/on_end?error=false");
            }
        });
        // After the redirect, the station gets an on_end event without an error, and the service
        // is sent ACTION_STOP.
        assertEquals(PlaybackService.ACTION_STOP, shadowOf(app).peekNextStartedService().getAction());

        // Events are cleared so the redirect's on_end cannot satisfy the checks on the missing
        // stream, which must report on_end with error=true only.
        TestBackend.EVENTS.clear();
        play(backend + "/media/missing.m3u8", false);
        waitFor(PlaybackState.ERROR);
        TestBackend.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return TestBackend.EVENTS.contains("/1001/event/on_end?error=true");
            }
        });
        assertFalse(TestBackend.EVENTS.contains("/1001/event/on_end?error=false"));
    }

    @Test
    public void bufferingWatchdogRestartsOnceThenStops() throws Exception {
        play(server.url("/stall.mp3").toString(), true);
        // With the stall source, 9500 ms of looper time bring no new request, and the watchdog
        // restarts the load once by 10500 ms. 10000 ms more end playback: the state is INITIAL,
        // the last action is ACTION_STOP, a connection error toast appears, and no third request
        // comes in the next 30000 ms.
        waitForRequests(1);
        idle(9500);
        assertEquals(1, server.getRequestCount());
        assertEquals(PlaybackState.LOADING, PlaybackServiceHelper.getPlaybackState());

        idle(1000);
        waitForRequests(2);
        assertEquals(PlaybackState.LOADING, PlaybackServiceHelper.getPlaybackState());

        idle(10000);
        assertEquals(PlaybackState.INITIAL, PlaybackServiceHelper.getPlaybackState());
        assertEquals(PlaybackService.ACTION_STOP, PlaybackServiceHelper.getLastAction());
        assertEquals(app.getString(R.string.connection_error_message), ShadowToast.getTextOfLatestToast());
        idle(30000);
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void bufferingWatchdogWaitsWhileTheInternetIsLost() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the stalled load is not restarted even after 30000 ms.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        play(server.url("/stall.mp3").toString(), true);
        waitForRequests(1);
        idle(30000);
        assertEquals(1, server.getRequestCount());
        assertEquals(PlaybackState.LOADING, PlaybackServiceHelper.getPlaybackState());

        // Once the network is back the wait starts over: 10500 ms later there is still only one
        // request, and the restart follows within about the next second.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        idle(10500);
        assertEquals(1, server.getRequestCount());
        idle(1000);
        waitForRequests(2);
    }
}
