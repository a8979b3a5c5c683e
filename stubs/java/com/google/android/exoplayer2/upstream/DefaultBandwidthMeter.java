// Stand-in for the ExoPlayer 2 library: the default bandwidth meter (a plain config object here).
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter implements BandwidthMeter {
}
