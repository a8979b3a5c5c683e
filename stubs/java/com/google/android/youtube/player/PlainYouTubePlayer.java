// Stand-in for the YouTube Android Player API: the player handed out when the YouTube app is installed; no video output.
package com.google.android.youtube.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Keeps the loaded video or playlist id, the play/pause state and a clock position. The host app's
 * videos are unknown here, so every video or playlist counts as VIDEO_DURATION_MILLIS long.
 * Loading starts playback, as the real player does; listener calls run on the main looper.
 */
public class PlainYouTubePlayer implements YouTubePlayer {

    public static final int VIDEO_DURATION_MILLIS = 10 * 60 * 1000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private PlaybackEventListener mPlaybackListener;
    private PlayerStateChangeListener mStateListener;
    private String mVideoId;
    private String mPlaylistId;
    private boolean mPlaying;
    private int mPosition;
    private long mStartedAt;

    private final Runnable mEnd = new Runnable() {
        @Override
        public void run() {
            mPlaying = false;
            mPosition = VIDEO_DURATION_MILLIS;
            if (mPlaybackListener != null) mPlaybackListener.onStopped();
            if (mStateListener != null) mStateListener.onVideoEnded();
        }
    };

    /**
     * The style is ignored in this stub, while the real player uses it to show or hide its
     * controls.
     */
    @Override
    public void setPlayerStyle(PlayerStyle style) {
    }

    @Override
    public void setPlaybackEventListener(PlaybackEventListener listener) {
        mPlaybackListener = listener;
    }

    @Override
    public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
        mStateListener = listener;
    }

    @Override
    public void loadVideo(String videoId) {
        load(videoId, null);
    }

    @Override
    public void loadPlaylist(String playlistId) {
        load(null, playlistId);
    }

    private void load(String videoId, final String playlistId) {
        stopClock();
        mVideoId = videoId;
        mPlaylistId = playlistId;
        mPosition = 0;
        final String loadedId = videoId != null ? videoId : playlistId;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mStateListener != null) {
                    mStateListener.onLoading();
                    // For a playlist this passes the playlist id, whereas the real player reports
                    // the id of the video it loaded from the playlist.
                    mStateListener.onLoaded(loadedId);
                    mStateListener.onVideoStarted();
                }
                play();
            }
        });
    }

    @Override
    public void play() {
        if (mPlaying || (mVideoId == null && mPlaylistId == null)) return;
        if (mPosition >= VIDEO_DURATION_MILLIS) mPosition = 0;
        mPlaying = true;
        mStartedAt = SystemClock.elapsedRealtime();
        mHandler.postDelayed(mEnd, VIDEO_DURATION_MILLIS - mPosition);
        if (mPlaybackListener != null) mPlaybackListener.onPlaying();
    }

    @Override
    public void pause() {
        if (!mPlaying) return;
        stopClock();
        if (mPlaybackListener != null) mPlaybackListener.onPaused();
    }

    @Override
    public boolean isPlaying() {
        return mPlaying;
    }

    @Override
    public int getCurrentTimeMillis() {
        if (!mPlaying) return mPosition;
        return (int) Math.min(VIDEO_DURATION_MILLIS, mPosition + SystemClock.elapsedRealtime() - mStartedAt);
    }

    @Override
    public int getDurationMillis() {
        return (mVideoId == null && mPlaylistId == null) ? 0 : VIDEO_DURATION_MILLIS;
    }

    @Override
    public void seekToMillis(int milliSeconds) {
        mPosition = Math.max(0, Math.min(VIDEO_DURATION_MILLIS, milliSeconds));
        if (mPlaying) {
            mStartedAt = SystemClock.elapsedRealtime();
            mHandler.removeCallbacks(mEnd);
            mHandler.postDelayed(mEnd, VIDEO_DURATION_MILLIS - mPosition);
        }
        if (mPlaybackListener != null) mPlaybackListener.onSeekTo(mPosition);
    }

    /**
     * Only stops the clock and drops listeners; the real player throws IllegalStateException on
     * any call made after release.
     */
    @Override
    public void release() {
        stopClock();
        mHandler.removeCallbacksAndMessages(null);
        mPlaybackListener = null;
        mStateListener = null;
    }

    public String getVideoId() {
        return mVideoId;
    }

    public String getPlaylistId() {
        return mPlaylistId;
    }

    private void stopClock() {
        mPosition = getCurrentTimeMillis();
        mPlaying = false;
        mHandler.removeCallbacks(mEnd);
    }
}
