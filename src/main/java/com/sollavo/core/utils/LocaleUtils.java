package com.sollavo.core.utils;

import android.content.Context;

/**
 * Texts for the UI. The app ships one language, so a text passed in is returned as it is.
 */
public class LocaleUtils {
    private static LocaleUtils sInstance;

    public static synchronized LocaleUtils getInstance() {
        if (sInstance == null) {
            sInstance = new LocaleUtils();
        }
        return sInstance;
    }

    public String getString(int resId) {
        return getString(SollavoApplication.getAppContext(), resId);
    }

    public String getString(Context context, int resId) {
        // A null context falls back to the application context, which stays null until
        // SollavoApplication.onCreate has run.
        return (context != null ? context : SollavoApplication.getAppContext()).getString(resId);
    }

    public String getString(String text) {
        return text;
    }
}
