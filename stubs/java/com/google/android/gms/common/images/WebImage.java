// Stand-in for the Google Play services base library: an image a receiver loads by URL.
package com.google.android.gms.common.images;

import android.net.Uri;

public class WebImage {
    private final Uri mUrl;

    public WebImage(Uri url) {
        mUrl = url;
    }
}
