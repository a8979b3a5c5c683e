package com.sollavo.core.ui.ads;

public class AdsManager {
    // The shortest time between two prerolls.
    private static final long AD_TIME_INTERVAL = 10 * 60 * 1000;

    /**
     * The value is in milliseconds: 10 * 60 * 1000 = 600000, which is ten minutes.
     */
    public static long getAdTimeInterval() {
        return AD_TIME_INTERVAL;
    }
}
