package com.sollavo.core.push;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers the id of the last push message shown, so a repeated delivery can be dropped.
 */
public class PushUtils {
    private static final String PREFS_NAME = "push";
    private static final String LAST_MESSAGE_ID_KEY = "lastMessageId";

    public static String getLastMessageId(Context context) {
        // Returns an empty string, not null, when nothing is stored yet, so callers can compare
        // with equals directly.
        return getPreferences(context).getString(LAST_MESSAGE_ID_KEY, "");
    }

    public static void setLastMessageId(Context context, String messageId) {
        // apply writes to disk in the background, but the next getLastMessageId sees the new value
        // at once.
        getPreferences(context).edit().putString(LAST_MESSAGE_ID_KEY, messageId).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
