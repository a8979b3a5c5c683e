/*
 * Tests the recent-shows list in TabsBaseActivity. setUp writes three posts to the recent list
 * through PreferenceSettings: a video post, then two audio posts. It then builds the activity and
 * idles the main looper in 20 ms steps until the list shows three rows. Helpers read row titles
 * from the laid-out child views, click a row and return the activity it started, run a
 * pull-to-refresh or a search, and read the show name from an expanded-player intent. The tests
 * cover list order, refresh, autoplay of a tapped audio post, search filtering, and where a tapped
 * video opens depending on whether a YouTube package is installed.
 */
package com.sollavo.v2.fragments;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.nobexinc.v2.rc.R;
import com.sollavo.TestBackend;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.v2.activities.ExpandedPlayerActivity;
import com.sollavo.v2.activities.TabsBaseActivity;
import com.sollavo.v2.activities.WebActivity;
import com.sollavo.v2.common.PreferenceSettings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecentShowsFragmentTest {
    /**
     * The video post's clickURL, expected in the started intent whether the video opens in
     * WebActivity or in ExpandedPlayerActivity.
     */
    private static final String VIDEO_URL = "https://www.youtube.com/watch?v=sampleVid01";
    /**
     * Extra key under which both of those intents carry the URL, written out literally here.
     */
    private static final String URL_KEY = "com.sollavo.kiss.WebActivity.WEB_URL_KEY";
    private Application app;
    private TabsBaseActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestBackend.startWithStation();
        // Posts are listed newest first, so this first-added video ends up in row 2, Science Hour
        // in row 1 and Morning Mix in row 0.
        addPost("{\"type\":\"VIDEO\",\"title\":\"Studio Session\",\"clickURL\":\"" + VIDEO_URL + "\"}");
        addPost(audio("Science Hour", "show2"));
        addPost(audio("12. Morning Mix", "show1"));
        activity = Robolectric.buildActivity(TabsBaseActivity.class).setup().get();
        TestBackend.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
                // list() is null until the activity inflates it, and rows appear only after
                // layout, hence the null check inside the polling loop.
                return list() != null && list().getChildCount() == 3;
            }
        });
    }

    /**
     * The title is used both as the post title and as the show name, so showName() can match a
     * tapped row by its title; the stream points at a local .m3u8 URL.
     */
    private static String audio(String title, String media) {
        return "{\"type\":\"AUDIO\",\"title\":\"" + title + "\",\"show\":{\"name\":\"" + title
                + "\",\"streamUrl\":\"http://127.0.0.1/media/" + media + ".m3u8\",\"streamUrlType\":3}}";
    }

    private static void addPost(String json) throws Exception {
        PreferenceSettings.getInstance().writePostToRecentList(new PostModel(new JSONObject(json)));
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.listView);
    }

    /**
     * Reads only child views that are laid out, not adapter items, which is why the refresh test
     * also checks the adapter count.
     */
    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            titles.add(((TextView) list().getChildAt(i).findViewById(R.id.video_cell_title)).getText().toString());
        }
        return titles;
    }

    /**
     * Returns null when the click started no activity, which the stale-row check relies on.
     */
    private Intent tap(int row) {
        list().getChildAt(row).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    // What SwipeRefreshLayout calls when the list is pulled down.
    private List<String> pull() {
        // The pager's adapter is cast to the refresh listener and called directly, standing in for
        // the pull gesture; 100 ms of idling lets the reload reach the list.
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        ((SwipeRefreshLayout.OnRefreshListener) pager.getAdapter()).onRefresh();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        return titles();
    }

    private List<String> search(String query) {
        // Sets the query without submitting it, then idles so the filter is applied and the rows
        // are laid out again.
        activity.getSearchViewFoFragments().setQuery(query, false);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        return titles();
    }

    private static String showName(Intent intent) {
        // The ShowModel parcelable the expanded player receives; its name is the tapped post's
        // title.
        return ((ShowModel) intent.getParcelableExtra(ExpandedPlayerActivity.SHOW_MODEL_KEY)).getName();
    }

    @Test
    public void listsRecentPostsRefreshesOnPullAndAutoplaysATappedAudioPost() throws Exception {
        assertEquals(Arrays.asList("12. Morning Mix", "Science Hour", "Studio Session"), titles());

        // Row 1 is the audio post Science Hour, which must open the expanded player with autoplay
        // on.
        Intent open = tap(1);
        assertEquals(ExpandedPlayerActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra(ExpandedPlayerActivity.AUTOPLAY, false));
        assertEquals("Science Hour", showName(open));

        // Written after the activity loaded, so it shows only once the list is pulled.
        addPost(audio("The Book Club", "show3"));
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipeToRefresh);
        // Set by hand so the following assertFalse shows that the refresh turns the spinner off.
        swipe.setRefreshing(true);
        // The new post heads the list; only the first three rows are compared because fewer than
        // four may be laid out, while the adapter count below confirms all four.
        assertEquals(Arrays.asList("The Book Club", "12. Morning Mix", "Science Hour"), pull().subList(0, 3));
        assertEquals(4, list().getAdapter().getItemCount());
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void searchMatchesTrimmedTitlesInAnyCaseAndTapsOpenTheShownPost() {
        // "12" finds nothing although the title begins with "12. ", while "MORNING MIX" finds it,
        // so matching skips that leading number and ignores case.
        assertEquals(Collections.emptyList(), search("12"));
        assertEquals(Arrays.asList("12. Morning Mix"), search("MORNING MIX"));
        assertEquals(Arrays.asList("Science Hour"), search("hour"));
        // Row 0 of the filtered list is Science Hour, and the tap opens that post, not the post
        // that was in row 0 before filtering.
        assertEquals("Science Hour", showName(tap(0)));
        assertEquals(3, search("").size());

        // A tap on a row from before the list shrank, before the list is laid out again.
        View stale = list().getChildAt(2);
        activity.getSearchViewFoFragments().setQuery("hour", false);
        stale.performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void videoTapStopsAudioAndOpensYouTubeModeOnlyWhenTheAppIsInstalled() {
        // Row 2 is the video post; with no YouTube package installed it opens WebActivity and also
        // sends ACTION_STOP to PlaybackService.
        Intent web = tap(2);
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(VIDEO_URL, web.getStringExtra(URL_KEY));
        assertEquals(PlaybackService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());

        PackageInfo youTube = new PackageInfo();
        youTube.packageName = "com.google.android.youtube";
        // Installing a package under the YouTube package name makes the same tap open the expanded
        // player instead, still with the video URL.
        shadowOf(app.getPackageManager()).installPackage(youTube);
        Intent video = tap(2);
        assertEquals(ExpandedPlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(VIDEO_URL, video.getStringExtra(URL_KEY));
    }
}
