// Stand-in for the ExoPlayer 2 library: container extractors (a plain config object here).
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory {
}
