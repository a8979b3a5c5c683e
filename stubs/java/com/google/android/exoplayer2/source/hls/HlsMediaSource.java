// Stand-in for the ExoPlayer 2 library: an HLS playlist.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public final class HlsMediaSource extends MediaSource {

    public HlsMediaSource(Uri uri, DataSource.Factory dataSourceFactory, int minLoadableRetryCount, Handler eventHandler,
            AdaptiveMediaSourceEventListener eventListener) {
        // The handler and listener are ignored, so ExoPlayer's load events never arrive.
        super(uri, dataSourceFactory, minLoadableRetryCount, C.TYPE_HLS);
    }
}
