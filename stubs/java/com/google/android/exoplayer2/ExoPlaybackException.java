// Stand-in for the ExoPlayer 2 library: a playback failure, carrying the load failure's message (e.g. "Response code: 429").
package com.google.android.exoplayer2;

import java.io.IOException;

public final class ExoPlaybackException extends Exception {

    public ExoPlaybackException(IOException cause) {
        super(cause.getMessage(), cause);
    }
}
