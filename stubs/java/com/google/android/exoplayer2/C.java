// Stand-in for the ExoPlayer 2 library: content types and the unknown-time marker.
package com.google.android.exoplayer2;

public final class C {

    /**
     * ExoPlayer's TIME_UNSET is Long.MIN_VALUE + 1, not -1 as here.
     */
    public static final long TIME_UNSET = -1;

    public static final int TYPE_DASH = 0;
    public static final int TYPE_SS = 1;
    public static final int TYPE_HLS = 2;
    public static final int TYPE_OTHER = 3;

    private C() {
    }
}
