// Stand-in for the ExoPlayer 2 library: an HTTP DataSource; open fails with "Response code: N" for a non-2xx answer.
package com.google.android.exoplayer2.upstream;

public interface HttpDataSource extends DataSource {

    interface Factory extends DataSource.Factory {
        @Override
        HttpDataSource createDataSource();
    }
}
