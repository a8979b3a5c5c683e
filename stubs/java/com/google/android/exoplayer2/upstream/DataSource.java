// Stand-in for the ExoPlayer 2 library: a readable source of bytes; read returns -1 at the end.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;

public interface DataSource {

    void open(DataSpec dataSpec) throws IOException;

    int read(byte[] buffer, int offset, int readLength) throws IOException;

    void close() throws IOException;

    interface Factory {
        DataSource createDataSource();
    }
}
