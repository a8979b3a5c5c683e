// Stand-in for the ExoPlayer 2 library: a track selection and its factory (plain config objects here).
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {

    interface Factory {
    }
}
