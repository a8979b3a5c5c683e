// Stand-in for the ExoPlayer 2 library: default buffering policy (a plain config object here).
package com.google.android.exoplayer2;

public final class DefaultLoadControl implements LoadControl {
}
