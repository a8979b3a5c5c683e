// Stand-in for the ExoPlayer 2 library: hands out the given HTTP factory's data sources (only http(s) URIs are played here).
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory implements DataSource.Factory {

    private final DataSource.Factory _baseDataSourceFactory;

    public DefaultDataSourceFactory(Context context, BandwidthMeter bandwidthMeter,
            DataSource.Factory baseDataSourceFactory) {
        _baseDataSourceFactory = baseDataSourceFactory;
    }

    @Override
    public DataSource createDataSource() {
        // Every URI scheme goes to the HTTP source here, unlike ExoPlayer.
        return _baseDataSourceFactory.createDataSource();
    }
}
