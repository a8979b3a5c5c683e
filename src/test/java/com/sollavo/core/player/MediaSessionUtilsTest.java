/*
 * Drives PlaybackService under Robolectric and checks what its MediaSessionUtils publishes to the
 * media session: metadata, playback state, the allowed actions and the foreground notification.
 * setUp swaps the session's binder for a proxy that passes published metadata and state to the
 * shadow controller, so the tests can read them back through controller. It also grabs the
 * session's callback stub, so tests can send commands the way a connected car client would. The
 * helpers poll with TestBackend.idleUntil until the expected show plays or the notification
 * settles. Each test starts with no last action and no played show, and tearDown destroys the
 * service and resets the current station to 1001.
 */
package com.sollavo.core.player;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.nobexinc.v2.rc.R;
import com.sollavo.TestBackend;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.player.PlayerWrapper.State;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import static android.support.v4.media.MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE;
import static android.support.v4.media.MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE;
import static android.support.v4.media.session.PlaybackStateCompat.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaSessionUtilsTest {
    /**
     * Package name passed as the calling client in the browse and callback calls; onGetRoot
     * returns a root for it and null for an unrelated package.
     */
    private static final String CAR = "com.google.android.projection.gearhead";
    /**
     * Actions present in every asserted action set, whatever the show or binding; each assertion
     * ORs play, pause, stop or the skips on top of these.
     */
    private static final long BASE = ACTION_PLAY_FROM_SEARCH | ACTION_PLAY_FROM_MEDIA_ID;
    private Application app;
    private PlaybackService service;
    private MediaSessionUtils utils;
    private MediaControllerCompat controller;
    /**
     * Session callback stub; calling its methods delivers transport commands to the session as if
     * a connected controller had sent them.
     */
    private ISessionCallback car;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestBackend.startWithStation();
        // Cleared before the service is created because PlaybackServiceHelper and
        // PlaybackDataStore are shared singletons that would otherwise carry over the previous
        // test's last action and played show.
        PlaybackServiceHelper.setLastAction(null);
        PlaybackDataStore.getInstance().setPlayedShow(null);
        service = Robolectric.setupService(PlaybackService.class);
        // The service's private MediaSessionUtils, read by reflection so sessionState can call
        // onStateChanged on it directly.
        utils = ReflectionHelpers.getField(service, "mMediaSessionUtils");
        controller = utils.getmMediaSession().getController();
        // The host's media session service: what the session publishes reaches its controller, and
        // a controller's (the car's) commands reach the session through its callback stub.
        final ShadowMediaController host = shadowOf((MediaController) controller.getMediaController());
        Object session = utils.getmMediaSession().getMediaSession();
        // Only setMetadata and setPlaybackState are forwarded to the host shadow; every other
        // binder call on the proxy returns null and has no effect.
        ReflectionHelpers.setField(session, "mBinder", Proxy.newProxyInstance(ISession.class.getClassLoader(),
                new Class<?>[] {ISession.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("setMetadata")) {
                            host.setMetadata((MediaMetadata) args[0]);
                        } else if (method.getName().equals("setPlaybackState")) {
                            host.setPlaybackState((PlaybackState) args[0]);
                        }
                        return null;
                    }
                }));
        car = ReflectionHelpers.getField(session, "mCbStub");
    }

    @After
    public void tearDown() throws Exception {
        // The service is destroyed before the backend is restored. The station is reset to 1001
        // because the car test leaves 1002 selected.
        service.onDestroy();
        SollavoDataStore.getInstance().setCurrentStationId("1001");
        TestBackend.restore();
    }

    /**
     * Polls until the helper reports playing and the played show has the given name. Each poll
     * first calls TestBackend.deliver(service), so commands queued since the last poll run before
     * the check.
     */
    private void waitForPlaying(final String showName) throws Exception {
        TestBackend.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                TestBackend.deliver(service);
                ShowModel played = PlaybackDataStore.getInstance().getPlayedShow();
                return PlaybackServiceHelper.isPlaying() && played != null && played.getName().equals(showName);
            }
        });
    }

    /**
     * Waits for a foreground notification with exactly two actions whose first icon is
     * firstAction, and for the session to hold metadata, then returns that notification. For
     * example, ic_pause_show is expected while playing and ic_play_show after a pause.
     */
    private Notification notification(final int firstAction) throws Exception {
        TestBackend.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                Notification n = shadowOf(service).getLastForegroundNotification();
                return n != null && n.actions != null && n.actions.length == 2
                        && n.actions[0].getIcon().getResId() == firstAction && controller.getMetadata() != null;
            }
        });
        return shadowOf(service).getLastForegroundNotification();
    }

    /**
     * Feeds a wrapper state straight to MediaSessionUtils with false as the second argument. It
     * then returns whatever the controller received through the binder proxy.
     */
    private PlaybackStateCompat sessionState(State state) {
        utils.onStateChanged(state, false);
        return controller.getPlaybackState();
    }

    @Test
    public void liveShowMetadataAndNotification() throws Exception {
        PlaybackServiceHelper.playLive(app);
        waitForPlaying("The Morning Report");
        // A live show gets pause and stop buttons. Its title is the show name and its second line
        // matches the metadata subtitle.
        Notification n = notification(R.drawable.ic_pause_show);
        assertEquals(R.drawable.ic_stop_show, n.actions[1].getIcon().getResId());
        assertEquals("The Morning Report", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Harbour Lights", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        MediaMetadataCompat metadata = controller.getMetadata();
        assertEquals("The Morning Report", metadata.getString(METADATA_KEY_DISPLAY_TITLE));
        assertEquals("Harbour Lights", metadata.getString(METADATA_KEY_DISPLAY_SUBTITLE));
        // The live show's album art is filled from the station logo, as the assertion message
        // says.
        assertNotNull("the station logo", metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART));

        // After a pause, the first button turns to play, the second stays stop, and the session
        // reports STATE_PAUSED.
        PlaybackServiceHelper.pause(app);
        TestBackend.deliver(service);
        assertEquals(R.drawable.ic_stop_show, notification(R.drawable.ic_play_show).actions[1].getIcon().getResId());
        assertEquals(STATE_PAUSED, controller.getPlaybackState().getState());
    }

    @Test
    public void onDemandShowMetadataTakesTheShowTextsAndImageUrl() throws Exception {
        // The app's own station logo PNG is served for every request, so the show's image URL
        // returns a decodable image.
        final byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/logo_station.png"));
        final MockWebServer images = new MockWebServer();
        images.setDispatcher(new Dispatcher() {
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody(new Buffer().write(png));
            }
        });
        ShowModel show = new ShowModel(new JSONObject().put("name", "City Hall Weekly").put("description", "Local politics")
                .put("streamUrl", TestBackend.start() + "/media/show1.m3u8").put("streamUrlType", 3)
                .put("imageUrl", images.url("/art.png").toString()));
        PlaybackDataStore.getInstance().setPlayedShow(show);
        PlaybackServiceHelper.play(app, show);
        waitForPlaying("City Hall Weekly");
        // Waits until the image server has seen at least two requests as well as metadata, so the
        // album art is in place before it is read.
        TestBackend.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return controller.getMetadata() != null && images.getRequestCount() >= 2;
            }
        });
        MediaMetadataCompat metadata = controller.getMetadata();
        assertEquals("City Hall Weekly", metadata.getString(METADATA_KEY_DISPLAY_TITLE));
        assertEquals("Local politics", metadata.getString(METADATA_KEY_DISPLAY_SUBTITLE));
        assertNotNull("downloaded from the show's image URL", metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART));
        // Shut down here, once the art has been fetched; the rest of the test does not use this
        // server.
        images.shutdown();

        // A PLAY that replaces a PLAY keeps the played show, so the live show gets its notification.
        PlaybackServiceHelper.playLive(app);
        waitForPlaying("The Morning Report");
        TestBackend.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                Notification n = shadowOf(service).getLastForegroundNotification();
                return n != null && "The Morning Report".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
            }
        });
    }

    @Test
    public void sessionActionsFollowLiveOnDemandAndCar() throws Exception {
        // The played show is the station's current show, and STARTED then offers stop rather than
        // pause.
        PlaybackDataStore.getInstance().setPlayedShow(SollavoDataStore.getInstance().getCurrentShow());
        assertEquals(BASE | ACTION_STOP, sessionState(State.STARTED).getActions());

        // A show built from a name alone gets the on-demand actions: pause while STARTED, play
        // while PAUSED.
        PlaybackDataStore.getInstance().setPlayedShow(new ShowModel(new JSONObject().put("name", "On demand")));
        // A bind with an unrelated action returns no binder and adds no skip actions.
        assertNull(service.onBind(new Intent("com.example.BIND")));
        assertEquals(BASE | ACTION_PAUSE, sessionState(State.STARTED).getActions());
        assertEquals(BASE | ACTION_PLAY, sessionState(State.PAUSED).getActions());

        // A bind through the media-browser interface returns a binder, and the STARTED and PAUSED
        // action sets asserted after it include next and previous.
        assertNotNull(service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        long skips = ACTION_SKIP_TO_NEXT | ACTION_SKIP_TO_PREVIOUS;
        assertEquals(BASE | ACTION_PAUSE | skips, sessionState(State.STARTED).getActions());
        assertEquals(BASE | ACTION_PLAY | skips, sessionState(State.PAUSED).getActions());
        // PREPARING is published as buffering, and a null wrapper state as stopped.
        assertEquals(STATE_BUFFERING, sessionState(State.PREPARING).getState());
        assertEquals(STATE_STOPPED, sessionState(null).getState());
    }

    @Test
    public void carBrowsesPlaysAndSwitchesStations() throws Exception {
        // An unknown package is refused a browse root.
        assertNull(service.onGetRoot("com.example.untrusted", 4321, null));
        String root = service.onGetRoot(CAR, 4321, null).getRootId();
        // Children are loaded for the car's root; the listing itself is read back below with
        // getMediaItemsById.
        service.onLoadChildren(root, ReflectionHelpers.callConstructor(MediaBrowserServiceCompat.Result.class,
                ReflectionHelpers.ClassParameter.from(Object.class, CAR)));
        // The listing onLoadChildren sends (a Result's receiving end is package-private).
        List<MediaBrowserCompat.MediaItem> stations = ReflectionHelpers.callInstanceMethod(service, "getMediaItemsById",
                ReflectionHelpers.ClassParameter.from(String.class, root));
        // The root lists two stations. The second is 1002, titled Radio Two and playable.
        assertEquals(2, stations.size());
        assertEquals("1002", stations.get(1).getMediaId());
        assertEquals("Radio Two", stations.get(1).getDescription().getTitle().toString());
        assertTrue(stations.get(1).isPlayable());
        // After only browsing, before anything has played, the session already reports a paused
        // state.
        assertEquals(STATE_PAUSED, controller.getPlaybackState().getState());

        // Playing media id 1002 starts its show, Afternoon Mix. With two stations, next from the
        // second goes to The Morning Report and a station-switch broadcast is sent.
        car.onPlayFromMediaId(CAR, 0, 4321, "1002", null);
        waitForPlaying("Afternoon Mix");
        car.onNext(CAR, 0, 4321);
        waitForPlaying("The Morning Report");
        boolean switched = false;
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            switched |= PlaybackService.MESSAGE_PLAYBACK_STATION_SWITCHED.equals(broadcast.getAction());
        }
        assertTrue(switched);
        // Previous returns to Afternoon Mix and leaves 1002 as the current station.
        car.onPrevious(CAR, 0, 4321);
        waitForPlaying("Afternoon Mix");
        assertEquals("1002", SollavoDataStore.getInstance().getCurrentStationId());

        // A search with an empty query ends in INITIAL. The deliver call inside the poll runs
        // whatever command the search queued.
        car.onPlayFromSearch(CAR, 0, 4321, "", null);
        TestBackend.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                TestBackend.deliver(service);
                return PlaybackServiceHelper.getPlaybackState() == PlaybackService.PlaybackState.INITIAL;
            }
        });
        // A lower-case query matching the Radio Two title plays that station's show.
        car.onPlayFromSearch(CAR, 0, 4321, "radio two", null);
        waitForPlaying("Afternoon Mix");
    }
}
