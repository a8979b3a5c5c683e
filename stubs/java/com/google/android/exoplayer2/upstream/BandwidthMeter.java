// Stand-in for the ExoPlayer 2 library: bandwidth estimate (a plain config object here).
package com.google.android.exoplayer2.upstream;

public interface BandwidthMeter {
}
