package com.sollavo.v2.activities;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.youtube.player.PlainYouTubePlayer;
import com.google.android.youtube.player.YouTubePlayer;
import com.nobexinc.v2.rc.R;
import com.sollavo.TestBackend;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.ShowsDownloadManager;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.v2.common.PreferenceSettings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExpandedPlayerActivityTest {
    private static final String VIDEO_1 = "https://www.youtube.com/watch?v=sampleVid01";
    private static final String VIDEO_2 = "https://www.youtube.com/watch?v=sampleVid02";
    private static final String SOUNDCLOUD = "https://soundcloud.example/science-hour";
    private Application app;
    private ShadowApplication shadowApp;
    private String base;
    private ClientFeaturesModel features;
    private PlaybackService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        base = TestBackend.startWithStation();
        features = SollavoDataStore.getInstance().getClientFeatures();
        service = Robolectric.setupService(PlaybackService.class);
        // Clears the last action, played show and preroll time so one test's playback cannot shape
        // the next.
        PlaybackServiceHelper.setLastAction(null);
        PlaybackDataStore.getInstance().setPlayedShow(null);
        PreferenceSettings.getInstance().setPreviousPrerollTime(0);
        // These tests run with the app marked as on top.
        TestBackend.setAppOnTop(true);
    }

    @After
    public void tearDown() throws Exception {
        service.stop();
        PlaybackDataStore.getInstance().setPlayedShow(null);
        TestBackend.restore();
        if (SollavoDataStore.getInstance().getClientFeatures() != features) {
            TestBackend.refreshFeatures();
        }
    }

    /**
     * Takes alternating key and value arguments; an odd count throws
     * ArrayIndexOutOfBoundsException on the last key. The changed copy is written as the station's
     * feature file and then reloaded.
     */
    private void setFeatures(Object... keysAndValues) throws Exception {
        JSONObject json = new JSONObject(features.toJSON().toString());
        for (int i = 0; i < keysAndValues.length; i += 2) {
            json.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        TestBackend.write("1001/client_features.json", json.toString());
        TestBackend.refreshFeatures();
    }

    private ShowModel show(String media, boolean getInTouch) throws Exception {
        // The stream comes from the test backend's media folder; lawStreamUrl is the SoundCloud
        // link the web screen is expected to open. The show runs 3,600,000 ms, one hour, from
        // start to end.
        JSONObject json = new JSONObject().put("name", "Science Hour").put("streamUrl", base + "/media/" + media)
                .put("streamUrlType", 3).put("startTime", 1735639200000L).put("endTime", 1735642800000L)
                .put("lawStreamUrl", SOUNDCLOUD);
        // Without getInTouch the contact button is hidden.
        return new ShowModel(getInTouch ? json.put("getInTouch", new JSONObject().put("email", "sh@radio.example")) : json);
    }

    private ExpandedPlayerActivity open(ShowModel show, boolean autoplay) {
        Intent intent = new Intent(app, ExpandedPlayerActivity.class).putExtra(ExpandedPlayerActivity.SHOW_MODEL_KEY, show)
                .putExtra(ExpandedPlayerActivity.AUTOPLAY, autoplay).putExtra("source", "recent");
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(ExpandedPlayerActivity.class, intent).setup().get();
    }

    private ActivityController<ExpandedPlayerActivity> video(String url) {
        Intent intent = new Intent(app, ExpandedPlayerActivity.class).putExtra(ExpandedPlayerActivity.URL_KEY, url)
                .putExtra(ExpandedPlayerActivity.TITLE_KEY, "Studio Session");
        ActivityController<ExpandedPlayerActivity> controller = Robolectric.buildActivity(ExpandedPlayerActivity.class, intent).setup();
        // Runs work posted during setup, so the player is ready when the controller is returned.
        shadowOf(getMainLooper()).idle();
        return controller;
    }

    private ExpandedPlayerActivity openVideo(String url) {
        return video(url).get();
    }

    private static PlainYouTubePlayer player(ExpandedPlayerActivity activity) {
        // Reads a private field by name; renaming mYouTubePlayer breaks these tests.
        return ReflectionHelpers.getField(activity, "mYouTubePlayer");
    }

    /**
     * YouTube counts as installed once its package is known to the package manager.
     */
    private void installYouTube() {
        PackageInfo youTube = new PackageInfo();
        youTube.packageName = "com.google.android.youtube";
        shadowOf(app.getPackageManager()).installPackage(youTube);
    }

    private Intent nextService() throws Exception {
        // Waits because the service may be started later; peek leaves the intent queued and get
        // then removes it.
        TestBackend.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowApp.peekNextStartedService() != null;
            }
        });
        return shadowApp.getNextStartedService();
    }

    private Intent nextActivity() throws Exception {
        TestBackend.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowApp.peekNextStartedActivity() != null;
            }
        });
        return shadowApp.getNextStartedActivity();
    }

    private static void tap(ExpandedPlayerActivity activity, int id) {
        // Idles after the click so work the click posted runs before assertions.
        activity.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static void swipe(View view, float fromY, float toY) {
        // A down and an up 10 ms apart at x=160, with no move events in between.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 160, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 160, toY, 0));
    }

    @Test
    public void autoplayRequestsThePrerollWhichPlaysThroughTheServiceWithItsImage() throws Exception {
        // The assertion below expects this audioUrl to equal base plus /media/show4.m3u8.
        TestBackend.write("1001/on_play.json", "{\"audioUrl\":\"http://127.0.0.1:8080/media/show4.m3u8\",\"audioType\":3,"
                + "\"duration\":30,\"imageUrl\":\"http://127.0.0.1:8080/ad.png\",\"clickUrl\":\"https://ad.example/\"}");
        ShowModel show = show("show2.m3u8", true);
        final ExpandedPlayerActivity activity = open(show, true);
        assertEquals("Science Hour", ((TextView) activity.findViewById(R.id.hero_title)).getText().toString());

        Intent play = nextService();
        assertEquals(PlaybackService.ACTION_PLAY, play.getAction());
        assertEquals(show.getStreamUrl(), play.getStringExtra(PlaybackService.STREAM_URL_KEY));
        assertEquals(base + "/media/show4.m3u8", play.getStringExtra(PlaybackService.PREROLL_URL_KEY));
        assertEquals(show, PlaybackDataStore.getInstance().getPlayedShow());
        // The service only gets intents the test delivers by hand.
        service.onStartCommand(play, 0, 1);
        TestBackend.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.preroll_image).getVisibility() == View.VISIBLE;
            }
        });
        assertTrue(service.isPlaying() && service.isPlayingPreroll());
    }

    @Test
    public void miniPlayerControlsDriveThePlaybackService() throws Exception {
        ExpandedPlayerActivity activity = open(show("show1.m3u8", true), true);
        service.onStartCommand(nextService(), 0, 1);
        TestBackend.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return service.isPlaying();
            }
        });
        // Forward adds 30000 ms; two backward taps then reach position - 30000, which the
        // assertion expects to be held at 0, e.g. 0 → 30000 → 0 → 0.
        int position = service.getPosition();
        tap(activity, R.id.mini_player_forward_30);
        assertEquals(position + 30000, service.getPosition());
        tap(activity, R.id.mini_player_backward_30);
        tap(activity, R.id.mini_player_backward_30);
        assertEquals(0, service.getPosition());

        // While playing, the button sends PAUSE; once the pause is handled, the same button sends
        // RESUME.
        tap(activity, R.id.mini_player_play_pause);
        Intent pause = nextService();
        assertEquals(PlaybackService.ACTION_PAUSE, pause.getAction());
        service.onStartCommand(pause, 0, 1);
        shadowOf(getMainLooper()).idle();
        tap(activity, R.id.mini_player_play_pause);
        assertEquals(PlaybackService.ACTION_RESUME, nextService().getAction());
        tap(activity, R.id.mini_player_stop);
        assertEquals(PlaybackService.ACTION_STOP, nextService().getAction());
        tap(activity, R.id.mini_player_previous);
        assertEquals(PlaybackService.ACTION_SKIP_TO_PREVIOUS, nextService().getAction());
        tap(activity, R.id.mini_player_next);
        Intent next = nextService();
        assertEquals(PlaybackService.ACTION_SKIP_TO_NEXT, next.getAction());
        // The next skip is delivered only after the recent podcasts list has loaded.
        TestBackend.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, "recent", false) != null;
            }
        });
        service.onStartCommand(next, 0, 1);
        tap(activity, R.id.mini_player_next);
        service.onStartCommand(nextService(), 0, 1);
        shadowOf(getMainLooper()).idle();
        // After two skips the mini player shows the second next item.
        assertEquals("The Book Club", ((TextView) activity.findViewById(R.id.mini_player_title)).getText().toString());
    }

    @Test
    public void soundCloudShowsOpenTheWebScreenInWebViewModeOrWhenTheLinkCheckFails() throws Exception {
        // In web-view mode a SoundCloud show opens the web screen with its link and starts no
        // playback.
        setFeatures("waitForPreRoll", false, "soundCloudInWebView", true);
        open(show("show2.m3u8", true), true);
        assertEquals(SOUNDCLOUD, nextActivity().getStringExtra(ExpandedPlayerActivity.URL_KEY));
        assertNull(shadowApp.peekNextStartedService());

        // Out of web-view mode a stream that fails the link check opens the web screen instead of
        // playing.
        setFeatures("waitForPreRoll", false, "soundCloudInWebView", false, "shouldUseExoPlayer", false);
        open(show("missing.m3u8", true), true);
        Intent web = nextActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(SOUNDCLOUD, web.getStringExtra(ExpandedPlayerActivity.URL_KEY));
        assertNull(shadowApp.peekNextStartedService());

        ShowModel valid = show("show2.m3u8", true);
        // The same settings with a reachable stream start playback.
        open(valid, true);
        assertEquals(valid.getStreamUrl(), nextService().getStringExtra(PlaybackService.STREAM_URL_KEY));
    }

    @Test
    public void shareContactDownloadsAndClosingBySwipeDownOrBack() throws Exception {
        ExpandedPlayerActivity activity = open(show("show2.m3u8", true), false);
        tap(activity, R.id.share_button);
        Intent chooser = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Science Hour"));
        tap(activity, R.id.contact_us_button);
        assertEquals("mailto:sh@radio.example", shadowApp.getNextStartedActivity().getDataString());
        assertNull(shadowApp.peekNextStartedService());

        View hero = activity.findViewById(R.id.expanded_hero_container);
        // An upward swipe does not close the screen.
        swipe(hero, 400, 100);
        assertFalse(activity.isFinishing());
        // A touch at y=50, above where the last gesture ended, does not close it either.
        hero.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_DOWN, 160, 50, 0));
        hero.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_MOVE, 160, 50, 0));
        assertFalse("a touch above the last gesture's end", activity.isFinishing());
        // A downward swipe closes the screen.
        swipe(hero, 100, 400);
        assertTrue(activity.isFinishing());

        setFeatures("downloadsEnabled", true);
        // No AUTOPLAY extra, and a show without getInTouch.
        Intent intent = new Intent(app, ExpandedPlayerActivity.class)
                .putExtra(ExpandedPlayerActivity.SHOW_MODEL_KEY, show("show2.m3u8", false));
        ActivityController<ExpandedPlayerActivity> controller = Robolectric.buildActivity(ExpandedPlayerActivity.class, intent).setup();
        assertEquals(View.GONE, controller.get().findViewById(R.id.contact_us_button).getVisibility());
        // The download status receiver is registered while resumed and gone after pause.
        assertTrue(hasDownloadReceiver());
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
        controller.pause();
        assertFalse(hasDownloadReceiver());
    }

    private boolean hasDownloadReceiver() {
        for (ShadowApplication.Wrapper wrapper : shadowApp.getRegisteredReceivers()) {
            // Receivers are matched by action alone.
            if (wrapper.intentFilter.hasAction(ShowsDownloadManager.DOWNLOAD_STATUS_CHANGED)) return true;
        }
        return false;
    }

    @Test
    public void videoModePlaysPausesSavesPositionsAndSeeksInsideTheVideo() throws Exception {
        installYouTube();
        ActivityController<ExpandedPlayerActivity> controller = video(VIDEO_1);
        ExpandedPlayerActivity activity = controller.get();
        PlainYouTubePlayer player = player(activity);
        assertEquals("sampleVid01", player.getVideoId());
        assertTrue(player.isPlaying());
        assertEquals(View.GONE, activity.findViewById(R.id.showDetailsHeroView).getVisibility());
        assertEquals("Studio Session", ((TextView) activity.findViewById(R.id.mini_player_title)).getText().toString());

        // Five seconds of idling advance the video, so the pause position is at least 5000 ms.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        tap(activity, R.id.mini_player_play_pause);
        assertFalse(player.isPlaying());
        int paused = player.getCurrentTimeMillis();
        assertTrue(paused >= 5000);
        // Pausing saves the position keyed by the video URL.
        assertEquals(paused, PreferenceSettings.getInstance().getShowPosition(VIDEO_1));
        tap(activity, R.id.mini_player_play_pause);
        assertTrue(player.isPlaying());
        tap(activity, R.id.mini_player_forward_30);
        // Forward then backward returns to the paused position.
        assertEquals(paused + 30000, player.getCurrentTimeMillis());
        tap(activity, R.id.mini_player_backward_30);
        assertEquals(paused, player.getCurrentTimeMillis());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        tap(activity, R.id.mini_player_stop);
        assertFalse(player.isPlaying());
        // Stop saves the position two seconds after resuming: paused + 2000.
        assertEquals(paused + 2000, PreferenceSettings.getInstance().getShowPosition(VIDEO_1));
        // Video mode never starts the playback service.
        assertNull(shadowApp.peekNextStartedService());

        // The player must still respond after the activity is stopped and restarted.
        controller.pause().stop().restart().start().resume();
        tap(activity, R.id.mini_player_play_pause);
        assertTrue("the player works after the screen is shown again", player.isPlaying());
    }

    @Test
    public void previousAndNextVideoStayAtTheListEndsAndPreviousRestartsAfterTenSeconds() throws Exception {
        installYouTube();
        ExpandedPlayerActivity activity = openVideo(VIDEO_1);
        PlainYouTubePlayer player = player(activity);
        // Previous on the first video and next on the last keep the current video.
        tap(activity, R.id.mini_player_previous);
        assertEquals("sampleVid01", player.getVideoId());
        tap(activity, R.id.mini_player_next);
        assertEquals("sampleVid02", player.getVideoId());
        assertEquals("Behind the Morning Report", ((TextView) activity.findViewById(R.id.mini_player_title)).getText().toString());
        tap(activity, R.id.mini_player_next);
        assertEquals("sampleVid02", player.getVideoId());

        // After 15 s, more than ten, previous restarts the current video at 0; a second previous
        // goes back one video.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(15));
        tap(activity, R.id.mini_player_previous);
        assertEquals("sampleVid02", player.getVideoId());
        assertEquals(0, player.getCurrentTimeMillis());
        tap(activity, R.id.mini_player_previous);
        assertEquals("sampleVid01", player.getVideoId());
    }

    @Test
    public void playlistsLoadAndPlayerFailuresFallBackToTheWebScreen() throws Exception {
        installYouTube();
        // The playlist URL's list parameter becomes the playlist id.
        assertEquals("PL123", player(openVideo("https://www.youtube.com/playlist?list=PL123")).getPlaylistId());

        ExpandedPlayerActivity activity = openVideo(VIDEO_2);
        // A player error finishes the activity and opens the web screen with the same URL.
        activity.onError(YouTubePlayer.ErrorReason.NOT_PLAYABLE);
        assertTrue(activity.isFinishing());
        assertEquals(VIDEO_2, shadowApp.getNextStartedActivity().getStringExtra(WebActivity.URL_KEY));

        // Without the YouTube app a video opens the web screen right away.
        shadowOf(app.getPackageManager()).removePackage("com.google.android.youtube");
        activity = openVideo(VIDEO_1);
        assertTrue(activity.isFinishing());
        Intent web = shadowApp.getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(VIDEO_1, web.getStringExtra(WebActivity.URL_KEY));
    }
}
