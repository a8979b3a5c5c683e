// Stand-in for the Google Cast framework library: the media channel to the simulated receiver; no media is fetched or played.
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the loaded MediaInfo, the receiver's player state and a position that runs with the clock
 * while playing. Each state change tells the listeners' onStatusUpdated on the main looper. The
 * receiver doesn't read the stream, so the duration is unknown (-1).
 */
public class RemoteMediaClient {

    public interface Listener {
        void onStatusUpdated();

        void onMetadataUpdated();

        void onQueueStatusUpdated();

        void onPreloadStatusUpdated();

        void onSendingRemoteMediaRequest();
    }

    public interface MediaChannelResult {
    }

    private final CastSession mSession;
    private final List<Listener> mListeners = new ArrayList<Listener>();
    private MediaInfo mMediaInfo;
    private int mPlayerState = MediaStatus.PLAYER_STATE_UNKNOWN;
    private long mPosition;
    private long mPositionTime;

    public RemoteMediaClient(CastSession session) {
        mSession = session;
    }

    public void addListener(Listener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    /** Fails unless the session is connected; autoplay decides between playing and paused. */
    public PendingResult<MediaChannelResult> load(MediaInfo mediaInfo, boolean autoplay, long playPosition) {
        if (!mSession.isConnected()) {
            return new PendingResult<MediaChannelResult>(null, new Status("Not connected to the receiver"));
        }
        mMediaInfo = mediaInfo;
        setPlayerState(autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED, playPosition);
        return new PendingResult<MediaChannelResult>(new MediaChannelResult() { }, null);
    }

    public MediaInfo getMediaInfo() {
        return mMediaInfo;
    }

    /**
     * Returns nothing where Cast's play() gives a PendingResult, and a call in any state but
     * PAUSED is dropped.
     */
    public void play() {
        if (mPlayerState == MediaStatus.PLAYER_STATE_PAUSED) {
            setPlayerState(MediaStatus.PLAYER_STATE_PLAYING, mPosition);
        }
    }

    public void pause() {
        if (mPlayerState == MediaStatus.PLAYER_STATE_PLAYING) {
            setPlayerState(MediaStatus.PLAYER_STATE_PAUSED, getApproximateStreamPosition());
        }
    }

    /**
     * Unlike load, this skips the connection check that Cast's requests make.
     */
    public void stop() {
        setPlayerState(MediaStatus.PLAYER_STATE_IDLE, 0);
    }

    public void seek(long position) {
        setPlayerState(mPlayerState, position);
    }

    public void setStreamVolume(double volume) {
        // The receiver's volume isn't modelled.
    }

    public boolean isPlaying() {
        return mPlayerState == MediaStatus.PLAYER_STATE_PLAYING;
    }

    public int getPlayerState() {
        return mPlayerState;
    }

    public long getApproximateStreamPosition() {
        if (mPlayerState == MediaStatus.PLAYER_STATE_PLAYING) {
            return mPosition + SystemClock.elapsedRealtime() - mPositionTime;
        }
        return mPosition;
    }

    public long getStreamDuration() {
        return -1;
    }

    private void setPlayerState(int playerState, long position) {
        mPlayerState = playerState;
        mPosition = position;
        mPositionTime = SystemClock.elapsedRealtime();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : new ArrayList<Listener>(mListeners)) {
                    listener.onStatusUpdated();
                }
            }
        });
    }
}
