// Stand-in for the Google Cast library: the texts and images shown by a receiver for its media.
package com.google.android.gms.cast;

import android.os.Bundle;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.List;

public class MediaMetadata {
    public static final int MEDIA_TYPE_MUSIC_TRACK = 3;

    /**
     * These key strings are shorter than the Cast library's namespaced keys, so nothing should
     * rely on their exact values.
     */
    public static final String KEY_TITLE = "title";
    public static final String KEY_SUBTITLE = "subtitle";
    public static final String KEY_ALBUM_ARTIST = "albumArtist";
    public static final String KEY_ALBUM_TITLE = "albumTitle";

    private final int mMediaType;
    private final Bundle mValues = new Bundle();
    private final List<WebImage> mImages = new ArrayList<WebImage>();

    public MediaMetadata(int mediaType) {
        mMediaType = mediaType;
    }

    public void putString(String key, String value) {
        mValues.putString(key, value);
    }

    public String getString(String key) {
        return mValues.getString(key);
    }

    public void addImage(WebImage image) {
        mImages.add(image);
    }
}
