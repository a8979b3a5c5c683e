/*
 * Holds the app's fixed configuration as a lazily created singleton: the backend address, the
 * built-in station list and feature switches. Each getter computes or returns its value on demand,
 * so nothing needs to be called first. SollavoDataStore reads the stations from here to pick and
 * describe the current station.
 */
package com.sollavo.core.clients;

import com.sollavo.core.models.StationInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's own configuration: the backend it talks to, its stations and its switches.
 */
public class AppConfigDataStore {
    // The system property "sollavo.backend.url" points the app at another backend (e.g. a test's port).
    private static final String BACKEND_URL_PROPERTY = "sollavo.backend.url";
    /**
     * Used whenever the system property is unset.
     */
    private static final String DEFAULT_BACKEND_URL = "http://127.0.0.1:8080";

    private static AppConfigDataStore sInstance;

    private StationInfo[] mStations;

    /**
     * Synchronized so that two threads asking at once still share one instance.
     */
    public static synchronized AppConfigDataStore getInstance() {
        if (sInstance == null) {
            sInstance = new AppConfigDataStore();
        }
        return sInstance;
    }

    public String getBackendUrl() {
        // Read on every call, so setting the property later, such as in a test, takes effect on
        // the next request.
        return System.getProperty(BACKEND_URL_PROPERTY, DEFAULT_BACKEND_URL);
    }

    public synchronized StationInfo[] getStations() {
        // The array is built once on first call and the same array is returned afterwards.
        if (mStations == null) {
            try {
                mStations = new StationInfo[]{
                        new StationInfo(new JSONObject().put("id", "1001").put("name", "Radio One")
                                .put("strapline", "News and talk").put("logo", "logo_station")),
                        new StationInfo(new JSONObject().put("id", "1002").put("name", "Radio Two")
                                .put("strapline", "Music all day").put("logo", "logo_station"))
                };
            } catch (JSONException e) {
                // put only fails on invalid values, which these constant strings never are, so
                // this is turned into an unchecked error.
                throw new IllegalStateException(e);
            }
        }
        return mStations;
    }

    public boolean isChromecastEnabled() {
        // A constant switch, so Chromecast is on for every build.
        return true;
    }
}
