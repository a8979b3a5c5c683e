/*
 * Checks that casting takes over playback: PlaybackService moves a played show to a
 * CastPlayerWrapper when a Cast session starts, and a wrapper maps receiver status and session
 * loss to its states. Every test shares the same setup: the backend with station 1001 current, a
 * played show at SHOW_URL, and the states list that the listener registered in load fills.
 * tearDown ends any session and runs its callbacks, destroys the service, and then restores the
 * backend documents and events.
 */
package com.sollavo.core.player;

import android.app.Application;
import android.os.Looper;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.sollavo.TestBackend;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.player.PlayerWrapper.State;
import com.sollavo.v2.common.PreferenceSettings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CastPlayerWrapperTest {
    /**
     * Serves as the played show's stream URL and as the wrapper's data source, and is also the key
     * under which the resume position is saved.
     */
    private static final String SHOW_URL = "http://127.0.0.1:9/media/show.mp3";
    private Application app;
    private SessionManager sessions;
    private PlaybackService service;
    private final List<State> states = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestBackend.startWithStation();
        // Clears the last action so the assertions on it see only what this test causes.
        PlaybackServiceHelper.setLastAction(null);
        PlaybackDataStore.getInstance().setPlayedShow(new ShowModel(new JSONObject().put("streamUrl", SHOW_URL)));
        sessions = CastContext.getSharedInstance(app).getSessionManager();
        // The Cast singleton outlives the services and wrappers of earlier tests: forget their listeners.
        ((List<?>) ReflectionHelpers.getField(sessions, "mCastStateListeners")).clear();
        ((List<?>) ReflectionHelpers.getField(sessions, "mListeners")).clear();
    }

    @After
    public void tearDown() throws Exception {
        // The session is ended and its callbacks are run on the looper before the service is
        // destroyed.
        sessions.endCurrentSession();
        idle();
        if (service != null) {
            service.onDestroy();
        }
        TestBackend.restore();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitForPlaying() throws Exception {
        TestBackend.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return PlaybackServiceHelper.isPlaying();
            }
        });
    }

    /**
     * The listener is set before the data source and prepareAsync so that every state the load
     * reports lands in states; idle then runs the load's queued callbacks.
     */
    private CastPlayerWrapper load() {
        CastPlayerWrapper wrapper = new CastPlayerWrapper(app, sessions);
        wrapper.setStateListener(new PlayerWrapper.StateListener() {
            public void onStateChanged(PlayerWrapper playerWrapper, State state, String extra) {
                states.add(state);
            }
        });
        wrapper.setDataSource(SHOW_URL);
        wrapper.prepareAsync();
        idle();
        return wrapper;
    }

    @Test
    public void castSessionTakesOverThePlayedShow() throws Exception {
        service = Robolectric.setupService(PlaybackService.class);
        PlaybackServiceHelper.playLive(app);
        // playLive only starts the service by intent; the recorded intent is handed to
        // onStartCommand by hand.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        waitForPlaying();

        // Starting a session stops local playback at once, so the state falls back to INITIAL with
        // ACTION_STOP as the last action; the service then plays again through the cast wrapper.
        sessions.startSession("Living Room");
        assertEquals(PlaybackService.PlaybackState.INITIAL, PlaybackServiceHelper.getPlaybackState());
        assertEquals(PlaybackService.ACTION_STOP, PlaybackServiceHelper.getLastAction());

        waitForPlaying();
        assertEquals(CastPlayerWrapper.class, service.getPlaerClass());
        RemoteMediaClient receiver = sessions.getCurrentCastSession().getRemoteMediaClient();
        MediaInfo media = receiver.getMediaInfo();
        // The current show is cast as a live HLS stream from position 0, with the title from the
        // sample data.
        assertEquals(SollavoDataStore.getInstance().getCurrentShow().getStreamUrl(), media.getContentId());
        assertEquals("application/x-mpegURL", media.getContentType());
        assertEquals(MediaInfo.STREAM_TYPE_LIVE, media.getStreamType());
        assertEquals("Radio One", media.getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertEquals(0, receiver.getApproximateStreamPosition());

        sessions.endCurrentSession();
        assertFalse(receiver.isPlaying());
        assertEquals(PlaybackService.PlaybackState.INITIAL, PlaybackServiceHelper.getPlaybackState());
    }

    @Test
    public void receiverStatusMapsToWrapperStates() throws Exception {
        sessions.startSession("Living Room");
        idle();
        // 42000 of 60000 ms is saved for SHOW_URL before the load, so the receiver starts at 42000
        // ms; the .mp3 source goes out as buffered audio/mpeg.
        PreferenceSettings.getInstance().saveShowPosition(SHOW_URL, 42000, 60000);
        CastPlayerWrapper wrapper = load();
        RemoteMediaClient receiver = sessions.getCurrentCastSession().getRemoteMediaClient();
        assertEquals("audio/mpeg", receiver.getMediaInfo().getContentType());
        assertEquals(MediaInfo.STREAM_TYPE_BUFFERED, receiver.getMediaInfo().getStreamType());
        assertEquals(42000, receiver.getApproximateStreamPosition());
        assertEquals(State.STARTED, wrapper.getState());
        assertTrue(wrapper.isPlaying());

        // Each receiver command reaches the wrapper's state only after idle: pause gives PAUSED,
        // play gives STARTED and stop gives IDLE.
        receiver.pause();
        idle();
        assertEquals(State.PAUSED, wrapper.getState());
        receiver.play();
        idle();
        assertEquals(State.STARTED, wrapper.getState());
        receiver.stop();
        idle();
        assertEquals(State.IDLE, wrapper.getState());
    }

    @Test
    public void sessionLossAndRefusedLoadsStop() throws Exception {
        CastPlayerWrapper wrapper = load();
        assertTrue("nothing is loaded without a session", states.isEmpty());

        sessions.startSession("Living Room");
        // prepareAsync called right after startSession, before the session has connected, ends in
        // STOPPED. The wrapper is then reset and given its source again before the next load.
        wrapper.prepareAsync();
        idle();
        assertEquals("a load before the session connects fails", State.STOPPED, wrapper.getState());

        wrapper.reset();
        wrapper.setDataSource(SHOW_URL);
        wrapper.prepareAsync();
        idle();
        RemoteMediaClient receiver = sessions.getCurrentCastSession().getRemoteMediaClient();
        assertTrue(receiver.isPlaying());
        // Suspending the session stops both the wrapper and the receiver, with no idle needed.
        sessions.suspendSession(0);
        assertEquals(State.STOPPED, wrapper.getState());
        assertFalse(receiver.isPlaying());

        sessions.resumeSession();
        // states is cleared before each failSession so only that failure's own STOPPED counts,
        // both for a resumed session and for a newly started one.
        states.clear();
        sessions.failSession(1);
        assertTrue(states.contains(State.STOPPED));

        sessions.startSession("Kitchen");
        states.clear();
        sessions.failSession(1);
        assertTrue(states.contains(State.STOPPED));
    }
}
