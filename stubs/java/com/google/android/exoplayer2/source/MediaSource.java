// Stand-in for the ExoPlayer 2 library: what the player loads: the URI, the DataSource.Factory to load it with, how often a failed
// load is retried, and the content type (C.TYPE_*).
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

public abstract class MediaSource {

    public final Uri uri;
    public final DataSource.Factory dataSourceFactory;
    public final int minLoadableRetryCount;
    public final int type;

    protected MediaSource(Uri uri, DataSource.Factory dataSourceFactory, int minLoadableRetryCount, int type) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
        this.minLoadableRetryCount = minLoadableRetryCount;
        this.type = type;
    }
}
