/*
 * Runs PlaybackService end to end under Robolectric. Commands come in through
 * PlaybackServiceHelper, direct onStartCommand calls, media-button broadcasts, notification
 * pending intents and audio focus callbacks. The tests then check the helper's state, position and
 * duration, the order of state broadcasts, saved positions and the event URLs sent to the backend.
 * Helper commands are queued, so most steps call TestBackend.deliver(service) before asserting,
 * and idle advances the main looper clock for anything timed: position, preroll length,
 * auto-advance and reconnect limits. Tests that change client features or start a local stream
 * server record that, so tearDown can undo it.
 */
package com.sollavo.core.player;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.nobexinc.v2.rc.R;
import com.sollavo.TestBackend;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.PrerollModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.player.PlaybackService.PlaybackState;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.requests.OnPlayRequest;
import com.sollavo.v2.common.PreferenceSettings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {
    private Application app;
    private String base;
    private PlaybackService service;
    private MockWebServer stream;
    /**
     * Set by features(). It tells tearDown to refetch the client features and wait until ExoPlayer
     * is back on and on-demand-only is off.
     */
    private boolean featuresChanged;
    /**
     * Every state-change broadcast in arrival order: the PlaybackState extra, or the string
     * PREROLL when the preroll flag is set.
     */
    private final List<Object> states = new ArrayList<>();
    /**
     * Shared with the failingLive dispatcher, which answers 503 while this is true and a playlist
     * otherwise.
     */
    private final AtomicBoolean streamFails = new AtomicBoolean();
    /**
     * Counts every request the stream server receives, failed or not; the reconnect tests compare
     * it with exact totals.
     */
    private final AtomicInteger streamRequests = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        base = TestBackend.startWithStation();
        TestBackend.setAppOnTop(true);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A preroll broadcast is logged as PREROLL instead of its state, so the
                // prerollFromTheOnPlayAnswer test can find it in states.
                states.add(intent.getBooleanExtra(PlaybackService.IS_PREROLL_KEY, false) ? "PREROLL"
                        : intent.getSerializableExtra(PlaybackService.PLAYBACK_STATE_KEY));
            }
        }, new IntentFilter(PlaybackService.MESSAGE_PLAYBACK_STATE_CHANGED));
        PlaybackServiceHelper.setLastAction(null);
        PlaybackDataStore.getInstance().setPlayedShow(null);
        service = Robolectric.setupService(PlaybackService.class);
    }

    @After
    public void tearDown() throws Exception {
        // The local stream server exists only if failingLive ran, hence the null check.
        service.onDestroy();
        if (stream != null) {
            stream.shutdown();
        }
        TestBackend.restore();
        if (featuresChanged) {
            // Forces a refetch of the restored features file and waits for the defaults to read
            // back, so a later test does not see the changed flags.
            SollavoDataStore.getInstance().getClientFeatures(true);
            TestBackend.idleUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return SollavoDataStore.getInstance().getClientFeatures().getShouldUseExoPlayer()
                            && !SollavoDataStore.getInstance().getClientFeatures().isOnDemandOnly();
                }
            });
        }
    }

    private void send(Intent intent) {
        // Calls onStartCommand directly with the intent aimed at the service, so its effect can be
        // asserted without TestBackend.deliver.
        service.onStartCommand(intent.setClass(app, PlaybackService.class), 0, 1);
    }

    private void idle(int seconds) {
        // Advances the main looper clock. Playback position follows it, e.g. idle(5) while playing
        // moves the position by 5000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private PlaybackState state() {
        return PlaybackServiceHelper.getPlaybackState();
    }

    private void waitFor(final PlaybackState state) throws Exception {
        TestBackend.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return state() == state;
            }
        });
    }

    private void playShow(ShowModel show) throws Exception {
        // The played show is set before the play command is sent. Then the command is delivered
        // and the helper waits for PLAYING.
        PlaybackDataStore.getInstance().setPlayedShow(show);
        PlaybackServiceHelper.play(app, show);
        TestBackend.deliver(service);
        waitFor(PlaybackState.PLAYING);
    }

    private ShowModel post(int index) {
        // Show attached to the index-th podcast post. Posts 0, 1 and 2 are the order that next,
        // previous and auto-advance step through.
        return SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, null, false).getPosts().get(index).getShow();
    }

    private ShowModel show(String streamUrl, String prerollUrl) throws Exception {
        // Live, endless show with the given stream and preroll. JSONObject.put with a null value
        // stores no key, so a null prerollUrl gives a show without a preroll URL.
        return new ShowModel(new JSONObject().put("name", "Test").put("streamUrl", streamUrl).put("streamUrlType", 3)
                .put("live", true).put("endless", true).put("prerollUrl", prerollUrl).put("prerollUrlType", 3));
    }

    private ShowModel played() {
        return PlaybackDataStore.getInstance().getPlayedShow();
    }

    private void key(int action, int code) {
        // Sends a media-button broadcast to MediaButtonReceiver. The looper is run so the key
        // reaches the session, then any service command it queued is delivered.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(app, MediaButtonReceiver.class)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code)));
        shadowOf(Looper.getMainLooper()).idle();
        TestBackend.deliver(service);
    }

    private void notificationButton(long action) throws Exception {
        // Fires the same pending intent a notification button carries, then runs the looper and
        // delivers, as key() does.
        MediaButtonReceiver.buildMediaButtonPendingIntent(service, action).send();
        shadowOf(Looper.getMainLooper()).idle();
        TestBackend.deliver(service);
    }

    private void features(final boolean exoPlayer, final boolean onDemandOnly) throws Exception {
        featuresChanged = true;
        // Rewrites station 1001's client_features.json by text replacement, so it only changes
        // anything while the current JSON holds shouldUseExoPlayer true and onDemandOnly false
        // verbatim.
        TestBackend.write("1001/client_features.json", SollavoDataStore.getInstance().getClientFeatures().toJSON().toString()
                .replace("\"shouldUseExoPlayer\":true", "\"shouldUseExoPlayer\":" + exoPlayer)
                .replace("\"onDemandOnly\":false", "\"onDemandOnly\":" + onDemandOnly));
        SollavoDataStore.getInstance().getClientFeatures(true);
        // Waits until both flags read back with the requested values before the test goes on.
        TestBackend.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return SollavoDataStore.getInstance().getClientFeatures().getShouldUseExoPlayer() == exoPlayer
                        && SollavoDataStore.getInstance().getClientFeatures().isOnDemandOnly() == onDemandOnly;
            }
        });
    }

    /** A live stream on MockWebServer that answers 503 while streamFails is set. */
    private ShowModel failingLive() throws Exception {
        // Kept in the stream field so tearDown can shut it down.
        stream = new MockWebServer();
        stream.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                streamRequests.incrementAndGet();
                // The success body is a one-segment HLS playlist.
                return streamFails.get() ? new MockResponse().setResponseCode(503)
                        : new MockResponse().setBody("#EXTM3U\n#EXTINF:10.0,\na.aac\n");
            }
        });
        stream.start();
        return show(stream.url("/live.m3u8").toString(), null);
    }

    private void waitForRequests(final int count) throws Exception {
        TestBackend.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return streamRequests.get() >= count;
            }
        });
    }

    private void waitForLastState(final PlaybackState state) throws Exception {
        TestBackend.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Compares only the latest broadcast, by reference, which is valid for enum
                // constants. An earlier ERROR followed by LOADING does not satisfy it.
                return !states.isEmpty() && states.get(states.size() - 1) == state;
            }
        });
    }

    private void setConnected(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Installs an active mobile network whose detailed and coarse states both match connected,
        // so the service's connectivity checks see the change.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    @Test
    public void playLiveGoesFromLoadingToPlayingAndAnswersTheQueries() throws Exception {
        PlaybackServiceHelper.playLive(app);
        TestBackend.deliver(service);
        // After the first delivery the helper reports LOADING, counts as buffering and is not
        // idle.
        assertEquals(PlaybackState.LOADING, state());
        assertTrue(PlaybackServiceHelper.isBuffering());
        assertFalse(PlaybackServiceHelper.isIdle());
        waitFor(PlaybackState.PLAYING);
        assertTrue(PlaybackServiceHelper.isPlaying());
        assertFalse(PlaybackServiceHelper.isIdle() || PlaybackServiceHelper.isPlayingPreroll());
        // Playing live makes the station's current show the played show.
        assertEquals(SollavoDataStore.getInstance().getCurrentShow(), played());
        idle(5);
        // Five seconds of idling while playing gives position 5000.
        assertEquals(5000, PlaybackServiceHelper.getPosition());
        // Exactly two broadcasts are sent, LOADING then PLAYING, with no intermediate states.
        assertEquals(Arrays.<Object>asList(PlaybackState.LOADING, PlaybackState.PLAYING), states);
    }

    @Test
    public void pauseResumeAndStopFromTheHelperAndTheNotificationButtons() throws Exception {
        playShow(post(0));
        idle(5);
        // A pause from the notification takes effect without waiting. The position holds while
        // paused: 5 s played, then 5 s paused, still reads 5000.
        notificationButton(PlaybackStateCompat.ACTION_PAUSE);
        assertEquals(PlaybackState.PAUSED, state());
        assertTrue(PlaybackServiceHelper.isIdle());
        idle(5);
        assertEquals(5000, PlaybackServiceHelper.getPosition());
        notificationButton(PlaybackStateCompat.ACTION_PLAY);
        assertEquals(PlaybackState.PLAYING, state());
        idle(5);
        PlaybackServiceHelper.pause(app);
        TestBackend.deliver(service);
        assertEquals(PlaybackState.PAUSED, state());
        PlaybackServiceHelper.resume(app);
        TestBackend.deliver(service);
        assertEquals(PlaybackState.PLAYING, state());
        // 5 s before the notification pause plus 5 s after the notification play make 10000; the
        // helper pause and resume with no idle in between add nothing.
        assertEquals(10000, PlaybackServiceHelper.getPosition());
        PlaybackServiceHelper.stop(app);
        TestBackend.deliver(service);
        // Stop returns to INITIAL and clears the played show. INITIAL is broadcast once the looper
        // runs, and on_end with error=false reaches the backend.
        assertEquals(PlaybackState.INITIAL, state());
        assertNull(played());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaybackState.INITIAL, states.get(states.size() - 1));
        TestBackend.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return TestBackend.EVENTS.contains("/1001/event/on_end?error=false");
            }
        });
    }

    @Test
    public void volumeMuteAndAudioFocus() throws Exception {
        final List<Float> volumes = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                volumes.add(intent.getFloatExtra(PlaybackService.VOLUME_KEY, -1));
            }
        }, new IntentFilter(PlaybackService.MESSAGE_PLAYBACK_VOLUME_CHANGED));
        PlaybackServiceHelper.playLive(app);
        TestBackend.deliver(service);
        waitFor(PlaybackState.PLAYING);
        send(new Intent(PlaybackService.ACTION_VOLUME_SET).putExtra(PlaybackService.VOLUME_KEY, 0.5f));
        idle(1);
        // Volume set applies at once, and the volume-changed broadcast carries the new level.
        assertEquals(0.5f, service.getVolume(), 0);
        assertEquals(Float.valueOf(0.5f), volumes.get(volumes.size() - 1));
        send(new Intent(PlaybackService.ACTION_MUTE));
        // Mute lowers the volume to 0.001, not 0, and unmute restores the earlier 0.5.
        assertEquals(0.001f, service.getVolume(), 0);
        send(new Intent(PlaybackService.ACTION_UNMUTE));
        assertEquals(0.5f, service.getVolume(), 0);

        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Raising the system music volume by two steps is reported as a volume_changed event with
        // change=2 for the playing show.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamVolume(AudioManager.STREAM_MUSIC) + 2, 0);
        idle(1);
        TestBackend.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return TestBackend.EVENTS.contains("/1001/event/volume_changed?show=The%20Morning%20Report&change=2");
            }
        });

        // Listener taken from the audio focus request made when playback started. The test calls
        // it directly to simulate focus changes.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(am).getLastAudioFocusRequest().listener;
        // Ducking lowers the volume to 0.001, and regaining focus returns it to 0.5.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.001f, service.getVolume(), 0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(0.5f, service.getVolume(), 0);
        // A transient loss pauses at once, and regaining focus resumes.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(PlaybackState.PAUSED, state());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        waitFor(PlaybackState.PLAYING);
        // A permanent loss stops playback to INITIAL and abandons focus with the same listener.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(PlaybackState.INITIAL, state());
        assertEquals(focus, shadowOf(am).getLastAbandonedAudioFocusListener());

        // On a new show, duck, transient loss and regain end PLAYING at full volume 1, not at the
        // 0.5 set for the earlier live play.
        playShow(post(0));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(PlaybackState.PLAYING, state());
        assertEquals("ducked, then lost, then regained", 1f, service.getVolume(), 0);
    }

    @Test
    public void stickyMuteIgnoresFocusLossUntilUnmuted() throws Exception {
        PlaybackServiceHelper.playLive(app);
        TestBackend.deliver(service);
        waitFor(PlaybackState.PLAYING);
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(am).getLastAudioFocusRequest().listener;
        // While muted, both transient and permanent focus loss leave playback PLAYING. After
        // unmute, the same permanent loss stops it to INITIAL.
        send(new Intent(PlaybackService.ACTION_MUTE));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(PlaybackState.PLAYING, state());
        send(new Intent(PlaybackService.ACTION_UNMUTE));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(PlaybackState.INITIAL, state());
    }

    @Test
    public void prerollFromTheOnPlayAnswerPlaysBeforeTheContent() throws Exception {
        // The on_play answer carries a preroll audio URL. When the request succeeds, the handler
        // starts live play with it as the preroll.
        TestBackend.write("1001/on_play.json", "{\"audioUrl\": \"http://127.0.0.1:8080/media/show2.m3u8\", \"audioType\": 3}");
        OnPlayRequest request = new OnPlayRequest();
        request.setHandler(new ModelRequest.ResponseHandler() {
            @Override
            public void onSuccess(ModelRequest request, Model model) {
                PlaybackServiceHelper.playLive(app, (PrerollModel) model);
            }

            @Override
            public void onFailure(ModelRequest request, Throwable error, String content) {
            }
        });
        request.send();
        // The request completes asynchronously, so the test waits until the helper has queued a
        // start command before delivering.
        TestBackend.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(app).peekNextStartedService() != null;
            }
        });
        TestBackend.deliver(service);
        waitFor(PlaybackState.PLAYING);
        // The first PLAYING is the preroll itself; the PREROLL marker was broadcast and the
        // reported duration is 30000 ms.
        assertTrue(PlaybackServiceHelper.isPlayingPreroll());
        assertTrue(states.contains("PREROLL"));
        assertEquals(30000, PlaybackServiceHelper.getDuration());
        // Once 31 s have passed the preroll is over: the live content is PLAYING and reports
        // duration -1.
        idle(31);
        waitFor(PlaybackState.PLAYING);
        assertFalse(PlaybackServiceHelper.isPlayingPreroll());
        assertEquals(-1, PlaybackServiceHelper.getDuration());
    }

    @Test
    public void prerollThatFailsHandsOverToTheContent() throws Exception {
        // The content is the live stream and the preroll a URL the backend does not serve. The
        // preroll starts first, and its failure hands playback to the content.
        PlaybackServiceHelper.play(app, show(SollavoDataStore.getInstance().getCurrentShow().getStreamUrl(), base + "/media/missing.m3u8"));
        TestBackend.deliver(service);
        assertTrue(PlaybackServiceHelper.isPlayingPreroll());
        // Left undelivered: the STOP that ExoPlayerWrapper.onPlayerError queues for the failed preroll.
        waitFor(PlaybackState.PLAYING);
        assertFalse(PlaybackServiceHelper.isPlayingPreroll());
    }

    @Test
    public void nextPreviousAndAutoAdvanceGoThroughThePodcastPosts() throws Exception {
        // With switching by posts, next moves from post 0 to post 1 and puts Science Hour first in
        // the recent posts.
        PreferenceSettings.getInstance().setSwitchByShows(false);
        playShow(post(0));
        send(new Intent(PlaybackService.ACTION_SKIP_TO_NEXT));
        assertEquals(post(1), played());
        assertEquals("Science Hour", PreferenceSettings.getInstance().getRecentPosts().get(0).getTitle());
        waitFor(PlaybackState.PLAYING);
        // 31 s of playback is enough for auto-advance to post 2. Previous then goes back to post
        // 1, and a live play replaces the played show with the current live show.
        idle(31);
        assertEquals(post(2), played());
        waitFor(PlaybackState.PLAYING);
        send(new Intent(PlaybackService.ACTION_SKIP_TO_PREVIOUS));
        assertEquals(post(1), played());
        waitFor(PlaybackState.PLAYING);
        PlaybackServiceHelper.playLive(app);
        TestBackend.deliver(service);
        assertEquals(SollavoDataStore.getInstance().getCurrentShow(), played());
    }

    @Test
    public void skipByShowsUsesTheReversedListAndALatePreviousRestarts() throws Exception {
        // With switching by shows, next from post 0 keeps post 0's stream and previous lands on
        // post 1's, the reverse of the post order; recent posts stay empty.
        PreferenceSettings.getInstance().setSwitchByShows(true);
        playShow(post(0));
        send(new Intent(PlaybackService.ACTION_SKIP_TO_NEXT));
        assertEquals(post(0).getStreamUrl(), played().getStreamUrl());
        send(new Intent(PlaybackService.ACTION_SKIP_TO_PREVIOUS));
        assertEquals(post(1).getStreamUrl(), played().getStreamUrl());
        assertTrue(PreferenceSettings.getInstance().getRecentPosts().isEmpty());
        waitFor(PlaybackState.PLAYING);
        // After 15 s of playback, previous stays on the same stream and restarts it at position 0.
        idle(15);
        send(new Intent(PlaybackService.ACTION_SKIP_TO_PREVIOUS));
        assertEquals(post(1).getStreamUrl(), played().getStreamUrl());
        assertEquals(0, PlaybackServiceHelper.getPosition());
    }

    @Test
    public void positionIsSavedOnPauseAndRestoredOnTheNextStart() throws Exception {
        ShowModel show = post(0);
        playShow(show);
        idle(20);
        PlaybackServiceHelper.pause(app);
        TestBackend.deliver(service);
        // A pause after 20 s stores 20000 under the stream URL. A new play after stop seeks back
        // to it.
        assertEquals(20000, PreferenceSettings.getInstance().getShowPosition(show.getStreamUrl()));
        PlaybackServiceHelper.stop(app);
        TestBackend.deliver(service);
        playShow(show);
        assertEquals(20000, PlaybackServiceHelper.getPosition());
    }

    @Test
    public void onDemandOnlyKeepsThePlayedShowOnStopAndResumesTheLastPlayedShow() throws Exception {
        // With ExoPlayer on and on-demand-only set, 10 s before and 10 s after a pause add up to
        // 20000.
        features(true, true);
        ShowModel show = post(0);
        playShow(show);
        idle(10);
        PlaybackServiceHelper.pause(app);
        TestBackend.deliver(service);
        PlaybackServiceHelper.resume(app);
        TestBackend.deliver(service);
        idle(10);
        PlaybackServiceHelper.stop(app);
        TestBackend.deliver(service);
        // In this mode stop keeps the played show and stores the position on the last-played show;
        // the per-URL store stays 0. Playing again resumes at 20000.
        assertEquals(show, played());
        assertEquals(20000, PreferenceSettings.getInstance().getLastPlayedShow().getPlayedPosition());
        assertEquals(0, PreferenceSettings.getInstance().getShowPosition(show.getStreamUrl()));
        playShow(show);
        assertEquals(20000, PlaybackServiceHelper.getPosition());
    }

    @Test
    public void autoReconnectAfterAnErrorPlaysAgain() throws Exception {
        // Plays the stream once successfully, then makes it fail before the resume.
        playShow(failingLive());
        PlaybackServiceHelper.pause(app);
        TestBackend.deliver(service);
        streamFails.set(true);
        PlaybackServiceHelper.resume(app);
        TestBackend.deliver(service);
        TestBackend.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return states.contains(PlaybackState.ERROR);
            }
        });
        // An ERROR is broadcast, yet the helper is back to LOADING for a reconnect. When the
        // stream recovers it reaches PLAYING, after 8 requests in all.
        assertEquals(PlaybackState.LOADING, state());
        streamFails.set(false);
        waitFor(PlaybackState.PLAYING);
        assertEquals(8, streamRequests.get());
    }

    @Test
    public void autoReconnectOnlyAfterASuccessAndAtMostTwice() throws Exception {
        // The stream fails from the first play, so no reconnect is tried. The result is ERROR
        // after 6 requests, an idle helper, a queued STOP and an on_end event with error=true.
        streamFails.set(true);
        PlaybackServiceHelper.play(app, failingLive());
        TestBackend.deliver(service);
        waitForLastState(PlaybackState.ERROR);
        assertEquals(6, streamRequests.get());
        assertEquals(PlaybackState.ERROR, state());
        assertTrue(PlaybackServiceHelper.isIdle());
        assertEquals(PlaybackService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());
        TestBackend.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return TestBackend.EVENTS.contains("/1001/event/on_end?error=true");
            }
        });

        // After a successful play, a failure does reconnect. The counter is reset, and at 12
        // requests the state is still LOADING; ERROR comes at 18, three rounds of 6 requests.
        streamFails.set(false);
        playShow(show(stream.url("/live.m3u8").toString(), null));
        streamFails.set(true);
        streamRequests.set(0);
        PlaybackServiceHelper.pause(app);
        TestBackend.deliver(service);
        PlaybackServiceHelper.resume(app);
        TestBackend.deliver(service);
        waitForRequests(12);
        assertEquals(PlaybackState.LOADING, state());
        waitForLastState(PlaybackState.ERROR);
        assertEquals(18, streamRequests.get());
        assertEquals(PlaybackService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void internetMonitoringOfTheNativePlayerReconnectsOrStopsAfter30Seconds() throws Exception {
        // ExoPlayer is turned off so the native player is used. The live stream URL is registered
        // with a one-hour duration so the shadow media player can prepare it.
        features(false, false);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SollavoDataStore.getInstance().getCurrentShow().getStreamUrl()),
                new ShadowMediaPlayer.MediaInfo(3600000, 0));
        // The first command picks the wrapper by the service's initial stream type (AAC), not the live HLS one.
        PlaybackServiceHelper.playLive(app);
        TestBackend.deliver(service);
        // The stop and the one-second idle come before the second playLive, whose PLAYING state
        // the monitoring checks below start from.
        PlaybackServiceHelper.stop(app);
        TestBackend.deliver(service);
        idle(1);
        PlaybackServiceHelper.playLive(app);
        TestBackend.deliver(service);
        waitFor(PlaybackState.PLAYING);
        // Losing the network shows connection_lost and moves to LOADING. Getting it back within a
        // second plays again.
        setConnected(false);
        idle(1);
        assertEquals(app.getString(R.string.connection_lost), ShadowToast.getTextOfLatestToast());
        assertEquals(PlaybackState.LOADING, state());
        setConnected(true);
        idle(1);
        waitFor(PlaybackState.PLAYING);
        // A pause and resume while monitoring runs keeps one loop, so the 30 seconds stay 30.
        PlaybackServiceHelper.pause(app);
        TestBackend.deliver(service);
        PlaybackServiceHelper.resume(app);
        TestBackend.deliver(service);
        waitFor(PlaybackState.PLAYING);
        // After 30 s disconnected nothing has been queued yet. One more second shows the
        // connection error toast, and delivering what was queued ends in INITIAL.
        setConnected(false);
        idle(30);
        assertNull(shadowOf(app).peekNextStartedService());
        idle(1);
        assertEquals(app.getString(R.string.connection_error_message), ShadowToast.getTextOfLatestToast());
        TestBackend.deliver(service);
        assertEquals(PlaybackState.INITIAL, state());
    }

    @Test
    public void helperRulesAndStateConversion() throws Exception {
        PlayerWrapper.State[] from = PlayerWrapper.State.values();
        // Expected conversions in the declaration order of PlayerWrapper.State; adding or
        // reordering a wrapper state requires updating this array too.
        PlaybackState[] to = {PlaybackState.PAUSED, PlaybackState.LOADING, PlaybackState.PAUSED, PlaybackState.PLAYING,
                PlaybackState.PAUSED, PlaybackState.INITIAL, PlaybackState.PAUSED, PlaybackState.ERROR, PlaybackState.REDIRECT};
        for (int i = 0; i < from.length; i++) {
            assertEquals(from[i].name(), to[i], PlaybackState.convert(from[i]));
        }
        // With nothing played, the helper reports idle.
        assertTrue(PlaybackServiceHelper.isIdle());

        // Resume with nothing playing is sent as STOP. The second playLive is sent as PLAY, so
        // three commands in all.
        PlaybackServiceHelper.playLive(app);
        PlaybackServiceHelper.resume(app);
        PlaybackServiceHelper.playLive(app);
        List<Intent> sent = shadowOf(app).getAllStartedServices();
        assertEquals(Arrays.asList(PlaybackService.ACTION_PLAY, PlaybackService.ACTION_STOP, PlaybackService.ACTION_PLAY),
                Arrays.asList(sent.get(0).getAction(), sent.get(1).getAction(), sent.get(2).getAction()));
        assertEquals(3, sent.size());
        // Called with a null context, playLive still starts two more services, taking the count
        // from 3 to 5.
        PlaybackServiceHelper.playLive(null);
        assertEquals(5, shadowOf(app).getAllStartedServices().size());
    }

    @Test
    public void mediaKeysMapToActionsAndTheHeadsetHookPlaysOnlyWhenPaused() throws Exception {
        playShow(post(0));
        idle(5);
        // HEADSETHOOK pressed while playing and a PAUSE key release are both ignored, so the state
        // is still PLAYING at 5000 ms.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertEquals(PlaybackState.PLAYING, state());
        assertEquals(5000, PlaybackServiceHelper.getPosition());
        // A PAUSE key press pauses. HEADSETHOOK pressed while paused records PLAY as the last
        // action and playback resumes.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertEquals(PlaybackState.PAUSED, state());
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
        assertEquals(PlaybackService.ACTION_PLAY, PlaybackServiceHelper.getLastAction());
        waitFor(PlaybackState.PLAYING);
        // The NEXT and PREVIOUS keys step between posts 0 and 1, and STOP returns to INITIAL.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(post(1), played());
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(post(0), played());
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP);
        assertEquals(PlaybackState.INITIAL, state());
    }
}
