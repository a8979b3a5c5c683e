// Stand-in for the ExoPlayer 2 library: a progressive stream or file.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

public final class ExtractorMediaSource extends MediaSource {

    public interface EventListener {
        void onLoadError(IOException error);
    }

    /**
     * The extractors factory, handler, listener and cache key are ignored here, so load errors
     * never reach the listener as they do in ExoPlayer.
     */
    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, DefaultExtractorsFactory extractorsFactory,
            int minLoadableRetryCount, Handler eventHandler, EventListener eventListener, String customCacheKey) {
        super(uri, dataSourceFactory, minLoadableRetryCount, C.TYPE_OTHER);
    }
}
