// Stand-in for the ExoPlayer 2 library: track selector base (no tracks here, so selections are never invalidated).
package com.google.android.exoplayer2.trackselection;

public abstract class TrackSelector {

    public interface InvalidationListener {
        void onTrackSelectionsInvalidated();
    }

    public final void init(InvalidationListener listener) {
    }
}
