// Stand-in for the ExoPlayer 2 library: media format (only passed to listeners).
package com.google.android.exoplayer2;

public final class Format {
}
