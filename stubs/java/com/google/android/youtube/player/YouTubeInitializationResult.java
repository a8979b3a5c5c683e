// Stand-in for the YouTube Android Player API: YouTubeInitializationResult, the reasons an initialization fails.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SERVICE_MISSING
}
