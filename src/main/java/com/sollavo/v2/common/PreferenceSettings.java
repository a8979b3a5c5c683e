/*
 * Stores the listener's settings in one private SharedPreferences file that is looked up on each
 * call. Per-show values are keyed by a prefix plus the stream URL. The recent posts and the last
 * played show are stored as JSON text. Every write uses apply, which updates the in-memory values
 * at once and writes to disk in the background. The recent list is kept newest first and capped at
 * MAX_RECENT_POSTS.
 */
package com.sollavo.v2.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollavo.core.models.PodcastOnlyModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.utils.SollavoApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The listener's settings: where each show (by stream URL) was left, the recently played posts,
 * the last played show and a few flags.
 */
public class PreferenceSettings {
    private static final String PREFERENCES_NAME = "sollavo_settings";
    private static final String POSITION_PREFIX = "position_";
    private static final String FINISHED_PREFIX = "finished_";
    private static final String RECENT_POSTS_KEY = "recent_posts";
    private static final String LAST_PLAYED_SHOW_KEY = "last_played_show";
    private static final String LAST_SELECTED_SOURCES_KEY = "last_selected_sources";
    private static final String SWITCH_BY_SHOWS_KEY = "switch_by_shows";
    private static final String OPENED_FROM_NOTIFICATION_KEY = "opened_from_notification";
    private static final String PREVIOUS_PREROLL_TIME_KEY = "previous_preroll_time";
    /**
     * The cap counts the newly written post too.
     */
    private static final int MAX_RECENT_POSTS = 20;

    /**
     * Created lazily inside the synchronized getInstance, so concurrent first calls share one
     * instance.
     */
    private static PreferenceSettings sInstance;

    public static synchronized PreferenceSettings getInstance() {
        if (sInstance == null) {
            sInstance = new PreferenceSettings();
        }
        return sInstance;
    }

    // Looked up on every call, so the settings always belong to the running application.
    private SharedPreferences getPreferences() {
        return SollavoApplication.getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public int getShowPosition(String streamUrl) {
        // The key is "position_" followed by the stream URL. A show with nothing saved, or one
        // whose position was removed, reads as 0.
        return getPreferences().getInt(POSITION_PREFIX + streamUrl, 0);
    }

    public void saveShowPosition(String streamUrl, int position, int duration) {
        getPreferences().edit().putInt(POSITION_PREFIX + streamUrl, position).apply();
    }

    public void removeShowPosition(String streamUrl) {
        getPreferences().edit().remove(POSITION_PREFIX + streamUrl).apply();
    }

    public void setShowFinished(String streamUrl, boolean isFinished) {
        getPreferences().edit().putBoolean(FINISHED_PREFIX + streamUrl, isFinished).apply();
    }

    /**
     * Puts the post first in the recent list; a post already there moves up instead of repeating.
     */
    public void writePostToRecentList(PostModel post) {
        // A saved post counts as the same only when its JSON text matches this exact string; such
        // a copy is dropped so the post appears once, at the front.
        String written = post.toJSON().toString();
        JSONArray saved = getRecentPostsArray();
        JSONArray posts = new JSONArray().put(post.toJSON());
        // Stops at the cap. For example, with 20 saved posts that don't include the new one, the
        // result is the new post plus the first 19, and the oldest is dropped. If the new post is
        // among the 20, its old copy is skipped and all 19 others are kept.
        for (int i = 0; i < saved.length() && posts.length() < MAX_RECENT_POSTS; i++) {
            JSONObject savedPost = saved.optJSONObject(i);
            // Entries that are not JSON objects are skipped as well as the duplicate.
            if (savedPost != null && !written.equals(savedPost.toString())) {
                posts.put(savedPost);
            }
        }
        getPreferences().edit().putString(RECENT_POSTS_KEY, posts.toString()).apply();
    }

    /**
     * The recently played posts, the latest first.
     */
    public List<PostModel> getRecentPosts() {
        JSONArray saved = getRecentPostsArray();
        List<PostModel> posts = new ArrayList<PostModel>();
        // Keeps the stored order, so the list comes back newest first.
        for (int i = 0; i < saved.length(); i++) {
            posts.add(new PostModel(saved.optJSONObject(i)));
        }
        return posts;
    }

    private JSONArray getRecentPostsArray() {
        try {
            // A missing key parses as "[]", giving an empty list. Unparseable text also gives an
            // empty array, so the next write starts a fresh list over it.
            return new JSONArray(getPreferences().getString(RECENT_POSTS_KEY, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    public void saveShow(PodcastOnlyModel show) {
        // Only one show is kept; each save replaces the previous one.
        getPreferences().edit().putString(LAST_PLAYED_SHOW_KEY, show.toJSON().toString()).apply();
    }

    /**
     * Null until a show has been saved.
     */
    public PodcastOnlyModel getLastPlayedShow() {
        String saved = getPreferences().getString(LAST_PLAYED_SHOW_KEY, null);
        try {
            // Null both when no show was saved and when the stored text is not valid JSON.
            return saved != null ? new PodcastOnlyModel(new JSONObject(saved)) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    public void setLastSelectedSources(String source) {
        getPreferences().edit().putString(LAST_SELECTED_SOURCES_KEY, source).apply();
    }

    public boolean getSwitchByShows() {
        return getPreferences().getBoolean(SWITCH_BY_SHOWS_KEY, false);
    }

    public void setSwitchByShows(boolean switchByShows) {
        getPreferences().edit().putBoolean(SWITCH_BY_SHOWS_KEY, switchByShows).apply();
    }

    public boolean getOpenedFromNotification() {
        return getPreferences().getBoolean(OPENED_FROM_NOTIFICATION_KEY, false);
    }

    public void setOpenedFromNotification(boolean openedFromNotification) {
        getPreferences().edit().putBoolean(OPENED_FROM_NOTIFICATION_KEY, openedFromNotification).apply();
    }

    public long getPreviousPrerollTime() {
        // 0 until a time has been set.
        return getPreferences().getLong(PREVIOUS_PREROLL_TIME_KEY, 0);
    }

    public void setPreviousPrerollTime(long time) {
        getPreferences().edit().putLong(PREVIOUS_PREROLL_TIME_KEY, time).apply();
    }
}
