// Stand-in for the ExoPlayer 2 library: buffering policy (a plain config object here).
package com.google.android.exoplayer2;

public interface LoadControl {
}
