// Stand-in for the ExoPlayer 2 library: a decoder-backed renderer (only named as a type).
package com.google.android.exoplayer2.mediacodec;

public abstract class MediaCodecRenderer {
}
