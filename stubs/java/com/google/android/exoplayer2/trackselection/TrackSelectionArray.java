// Stand-in for the ExoPlayer 2 library: the selected tracks (only passed to listeners).
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
