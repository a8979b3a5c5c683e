// Stand-in for the ExoPlayer 2 library: decoder statistics (only passed to listeners).
package com.google.android.exoplayer2.decoder;

public final class DecoderCounters {
}
