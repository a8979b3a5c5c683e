package com.sollavo.v2.utils;

import android.net.Uri;

public class ImageUtils {

    /**
     * A Fresco URI for a drawable of this app ("res:///" followed by the resource id).
     */
    public static Uri generateLocalUri(int resId) {
        return Uri.parse("res:///" + resId);
    }
}
