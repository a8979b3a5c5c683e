// Stand-in for the ExoPlayer 2 OkHttp extension: HTTP data sources that load through the given OkHttp call factory.
package com.google.android.exoplayer2.ext.okhttp;

import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public final class OkHttpDataSourceFactory implements HttpDataSource.Factory {

    private final Call.Factory _callFactory;
    private final String _userAgent;

    /**
     * bandwidthMeter is ignored here, unlike the library, which reports transfers to it.
     */
    public OkHttpDataSourceFactory(Call.Factory callFactory, String userAgent, BandwidthMeter bandwidthMeter) {
        _callFactory = callFactory;
        _userAgent = userAgent;
    }

    @Override
    public HttpDataSource createDataSource() {
        return new HttpDataSource() {
            private Response _response;
            private InputStream _stream;

            @Override
            public void open(DataSpec dataSpec) throws IOException {
                // Only the URI is used; the library also sends the spec's position and length as a
                // Range header.
                Request request = new Request.Builder().url(dataSpec.uri.toString())
                        .header("User-Agent", _userAgent).build();
                _response = _callFactory.newCall(request).execute();
                if (!_response.isSuccessful()) {
                    int code = _response.code();
                    close();
                    throw new IOException("Response code: " + code);
                }
                _stream = _response.body().byteStream();
            }

            @Override
            public int read(byte[] buffer, int offset, int readLength) throws IOException {
                return _stream.read(buffer, offset, readLength);
            }

            @Override
            public void close() {
                if (_response != null) {
                    _response.close();
                    _response = null;
                }
            }
        };
    }
}
