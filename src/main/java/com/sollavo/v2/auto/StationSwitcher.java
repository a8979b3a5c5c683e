package com.sollavo.v2.auto;

import android.text.TextUtils;
import android.util.Log;

import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.StationInfo;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.SollavoApplication;

/**
 * Switches the current station for the car: playback stops, the station changes, and once the
 * new station's current show and client features are known the listener is told, so it can play
 * it live.
 */
public class StationSwitcher implements DataStore.ModelsListener {
    private static final String TAG = "StationSwitcher";

    public interface StationSwitchListener {
        void onStationSwitchedSuccess();
    }

    /**
     * One switcher per process, created by the first getInstance call.
     */
    private static StationSwitcher sInstance;

    private StationSwitchListener mListener;

    private StationSwitcher(StationSwitchListener listener) {
        mListener = listener;
    }

    /**
     * The listener takes effect only on the first call; later calls return the existing instance
     * unchanged and must use setOnStationSwitchedListener.
     */
    public static synchronized StationSwitcher getInstance(StationSwitchListener listener) {
        if (sInstance == null) {
            sInstance = new StationSwitcher(listener);
        }
        return sInstance;
    }

    public void setOnStationSwitchedListener(StationSwitchListener listener) {
        mListener = listener;
    }

    /**
     * Switches to the given station unless it is already the current one (or unknown); answers
     * whether it switched.
     */
    public boolean playSelectedStation(String stationId) {
        SollavoDataStore store = SollavoDataStore.getInstance();
        // Nothing happens for an empty id, the current station, or an id missing from the station
        // list.
        if (TextUtils.isEmpty(stationId) || stationId.equals(store.getCurrentStationId())
                || indexOf(store.getStationsInfo(), stationId) < 0) {
            return false;
        }
        switchTo(stationId);
        return true;
    }

    /**
     * Moves by step (+1 next, -1 previous) through the stations, wrapping around at either end.
     */
    public void switchToStation(int step) {
        SollavoDataStore store = SollavoDataStore.getInstance();
        StationInfo[] stations = store.getStationsInfo();
        // An unknown current station counts as index 0.
        int current = Math.max(indexOf(stations, store.getCurrentStationId()), 0);
        // The double modulo keeps the index in range for negative steps: from index 0 with step -1
        // over 5 stations, (-1 % 5 + 5) % 5 = 4.
        int next = ((current + step) % stations.length + stations.length) % stations.length;
        switchTo(stations[next].getId());
    }

    private static int indexOf(StationInfo[] stations, String stationId) {
        for (int i = 0; i < stations.length; i++) {
            if (stations[i].getId().equals(stationId)) {
                return i;
            }
        }
        return -1;
    }

    private void switchTo(String stationId) {
        Log.d(TAG, "Switching to station " + stationId);
        // Playback stops before the station changes, so the old stream never plays under the new
        // station.
        PlaybackServiceHelper.stop(SollavoApplication.getAppContext(), true, true);
        SollavoDataStore store = SollavoDataStore.getInstance();
        store.setCurrentStationId(stationId);
        // Registering before the check below means a fetch that completes afterwards is still
        // heard.
        store.registerListeners(this, SollavoDataStore.CURRENT_SHOW_NOTIFICATION,
                SollavoDataStore.CLIENT_FEATURES_NOTIFICATION);
        // Cached models answer at once; otherwise the fetches started here notify later.
        onModelFetched(null, null);
    }

    /**
     * Playing needs both the new station's current show and its client features.
     */
    @Override
    public void onModelFetched(String notificationName, Object fetchedModel) {
        SollavoDataStore store = SollavoDataStore.getInstance();
        // Both models are needed; the first notification alone is ignored until the second
        // arrives.
        if (store.getCurrentShow() != null && store.getClientFeatures() != null) {
            // Unregistering before calling the listener means each switch reports success at most
            // once.
            store.unregisterListeners(this, SollavoDataStore.CURRENT_SHOW_NOTIFICATION,
                    SollavoDataStore.CLIENT_FEATURES_NOTIFICATION);
            if (mListener != null) {
                mListener.onStationSwitchedSuccess();
            }
        }
    }

    @Override
    public void onModelFetchFailed(String notificationName, Throwable throwable) {
        // Either failure ends the switch; the listener is not called.
        SollavoDataStore.getInstance().unregisterListeners(this, SollavoDataStore.CURRENT_SHOW_NOTIFICATION,
                SollavoDataStore.CLIENT_FEATURES_NOTIFICATION);
        Log.e(TAG, "Models of the new station not loaded: " + throwable);
    }
}
