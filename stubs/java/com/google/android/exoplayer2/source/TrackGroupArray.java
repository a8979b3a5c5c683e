// Stand-in for the ExoPlayer 2 library: track groups (only passed to listeners).
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}
