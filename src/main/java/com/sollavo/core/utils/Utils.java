/*
 * Holds a process-wide last known location, which is null until set, and tells whether the active
 * network is a connected Wi-Fi network.
 */
package com.sollavo.core.utils;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Utils {
    private static Location sCurrentLocation;

    public static void setCurrentLocation(Location location) {
        sCurrentLocation = location;
    }

    public static Location getCurrentLocation() {
        return sCurrentLocation;
    }

    public static boolean areWeWifi() {
        ConnectivityManager cm = (ConnectivityManager) SollavoApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // False when there is no active network, when it is not connected, or when it is mobile or
        // another type.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
