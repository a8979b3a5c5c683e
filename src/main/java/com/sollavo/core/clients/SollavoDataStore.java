/*
 * Caches the current station's backend models and fetches them on demand. Each getter maps to a
 * request path. getModel keys the cache by station id and path, and starts a ModelRequest when the
 * caller asks to refresh or nothing is cached yet, unless a request for that key is already
 * pending. When a response arrives, the cache is updated and the listeners of the getter's
 * notification are told, on the main thread via DataStore. Until then the getter returns the old
 * cached value or null.
 */
package com.sollavo.core.clients;

import android.net.Uri;
import android.text.TextUtils;

import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.ShowsModel;
import com.sollavo.core.models.StationInfo;
import com.sollavo.core.requests.ModelRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The current station's models. A getter answers from the cache; when asked to refresh, or when
 * nothing is cached yet, it also fetches the model and tells the listeners of its notification.
 */
public class SollavoDataStore extends DataStore {
    public static final String CLIENT_FEATURES_NOTIFICATION = "CLIENT_FEATURES_NOTIFICATION";
    public static final String CURRENT_SHOW_NOTIFICATION = "CURRENT_SHOW_NOTIFICATION";
    public static final String PLAYING_SONGS_NOTIFICATION = "PLAYING_SONGS_NOTIFICATION";
    public static final String SHOWS_NOTIFICATION = "SHOWS_NOTIFICATION";
    public static final String PODCASTS_NOTIFICATION = "PODCASTS_NOTIFICATION";
    public static final String VIDEOS_NOTIFICATION = "VIDEOS_NOTIFICATION";

    private static SollavoDataStore sInstance;

    // Keyed by station id and request path.
    private final Map<String, Model> mModels = new HashMap<>();
    /**
     * Keys with a request in flight. This stops repeated getter calls from sending duplicate
     * requests.
     */
    private final Set<String> mPendingRequests = new HashSet<>();
    /**
     * Stays null until set, and reads then fall back to the first configured station.
     */
    private String mCurrentStationId;

    public static synchronized SollavoDataStore getInstance() {
        if (sInstance == null) {
            sInstance = new SollavoDataStore();
        }
        return sInstance;
    }

    public ClientFeaturesModel getClientFeatures() {
        return getClientFeatures(false);
    }

    public ClientFeaturesModel getClientFeatures(boolean refresh) {
        return (ClientFeaturesModel) getModel("client_features", CLIENT_FEATURES_NOTIFICATION, refresh);
    }

    public ShowModel getCurrentShow() {
        // Always called with refresh off, so this model is fetched once per station and then
        // served from the cache.
        return (ShowModel) getModel("current_show", CURRENT_SHOW_NOTIFICATION, false);
    }

    public PlayingSongsModel getPlayingSongs() {
        return (PlayingSongsModel) getModel("playing_songs", PLAYING_SONGS_NOTIFICATION, false);
    }

    public ShowsModel getShows(boolean refresh, String source) {
        return (ShowsModel) getModel(withSource("shows", source), SHOWS_NOTIFICATION, refresh);
    }

    public PostsModel getPosts(PostsModel.Type type, String source, boolean refresh) {
        if (type == PostsModel.Type.PODCASTS) {
            return (PostsModel) getModel(withSource("podcasts", source), PODCASTS_NOTIFICATION, refresh);
        }
        return (PostsModel) getModel(withSource("videos", source), VIDEOS_NOTIFICATION, refresh);
    }

    public StationInfo[] getStationsInfo() {
        return AppConfigDataStore.getInstance().getStations();
    }

    public synchronized String getCurrentStationId() {
        // The fallback is the first configured station. An empty station array would throw here.
        return mCurrentStationId != null ? mCurrentStationId : getStationsInfo()[0].getId();
    }

    public synchronized void setCurrentStationId(String stationId) {
        mCurrentStationId = stationId;
    }

    public StationInfo getCurrentStationInfo() {
        for (StationInfo station : getStationsInfo()) {
            // A set id that matches no configured station gives null.
            if (station.getId().equals(getCurrentStationId())) {
                return station;
            }
        }
        return null;
    }

    public String getCurrentStationName() {
        StationInfo station = getCurrentStationInfo();
        // "" rather than null when the current id matches no station.
        return station != null ? station.getName() : "";
    }

    private static String withSource(String path, String source) {
        // Without a source the path is unchanged. With source "a b" it becomes
        // "shows?source=a%20b".
        return TextUtils.isEmpty(source) ? path : path + "?source=" + Uri.encode(source);
    }

    private synchronized Model getModel(final String path, final String notificationName, boolean refresh) {
        final String key = getCurrentStationId() + "/" + path;
        // add returns false when the key is already pending. A refresh asked for while a request
        // is in flight is then dropped, and no second request starts.
        if ((refresh || !mModels.containsKey(key)) && mPendingRequests.add(key)) {
            ModelRequest request = new ModelRequest(path) {
                @Override
                protected Model parseModel(JSONObject json) throws JSONException {
                    // The model type is chosen from the path, because the request itself knows
                    // only the path.
                    return parse(path, json);
                }
            };
            request.setHandler(new ModelRequest.ResponseHandler() {
                @Override
                public void onSuccess(ModelRequest request, Model model) {
                    synchronized (SollavoDataStore.this) {
                        // The key leaves the pending set before listeners are told, so a listener
                        // may start a new fetch at once.
                        mPendingRequests.remove(key);
                        mModels.put(key, model);
                    }
                    notifyModelFetched(notificationName, model);
                }

                @Override
                public void onFailure(ModelRequest request, Throwable error, String content) {
                    synchronized (SollavoDataStore.this) {
                        // A failure leaves any earlier cached model in place, so getters keep
                        // returning it.
                        mPendingRequests.remove(key);
                    }
                    notifyModelFetchFailed(notificationName, error);
                }
            });
            request.send();
        }
        // This may be null on the first call, or stale while a refresh runs. The fresh value comes
        // through the notification.
        return mModels.get(key);
    }

    private static Model parse(String path, JSONObject json) throws JSONException {
        // Matching is by prefix, so paths with a "?source=" query still match. Any other path,
        // such as podcasts or videos, is parsed as PostsModel.
        if (path.startsWith("client_features")) {
            return new ClientFeaturesModel(json);
        } else if (path.startsWith("current_show")) {
            return new ShowModel(json);
        } else if (path.startsWith("playing_songs")) {
            return new PlayingSongsModel(json);
        } else if (path.startsWith("shows")) {
            return new ShowsModel(json);
        }
        return new PostsModel(json);
    }
}
