/*
 * Wraps android.media.MediaPlayer behind PlayerWrapper's state machine. The caller sets a URL
 * while IDLE and then calls prepareAsync, which builds a fresh MediaPlayer. MediaPlayer callbacks
 * then move the shared state to STARTED, PLAYBACK_COMPLETE or ERROR. Each control method first
 * checks the current state against the states MediaPlayer accepts and otherwise does nothing, or
 * returns -1 for queries. Lost connections are tracked by the internetGone flag, which keeps
 * errors in ERROR from being reported while the connection is down.
 */
package com.sollavo.core.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.sollavo.core.utils.Logger;

import java.io.IOException;
import java.util.EnumSet;

/**
 * Plays through android.media.MediaPlayer with the same states as ExoPlayerWrapper: PREPARING
 * while it prepares, STARTED once prepared (it starts itself), PLAYBACK_COMPLETE at the end and
 * ERROR on an error, unless the connection is known to be gone.
 */
public class NativePlayerWrapper extends PlayerWrapper implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Null before the first prepareAsync and again after release.
     */
    private MediaPlayer _player;
    private String _streamUrl;
    /**
     * Stored so a volume set before the player exists is applied when prepareAsync creates it.
     */
    private float _currentVolume = 1;

    public NativePlayerWrapper(Context context) {
        super(context);
    }

    @Override
    public void setDataSource(String url) {
        // Only an idle wrapper takes a new URL. In any other state the call is logged and ignored.
        if (_currentState == State.IDLE) {
            _streamUrl = url;
        } else {
            Logger.logD("NativePlayer: Can't set stream URL while player in state " + _currentState);
        }
    }

    @Override
    public String getDataSource() {
        return _streamUrl;
    }

    @Override
    public void prepareAsync() {
        // With no URL the call returns and the state is left unchanged.
        if (_streamUrl == null) {
            Logger.logE("NativePlayer: stream url cannot be null");
            return;
        }
        _player = new MediaPlayer();
        _player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        _player.setOnPreparedListener(this);
        _player.setOnCompletionListener(this);
        _player.setOnErrorListener(this);
        _player.setVolume(_currentVolume, _currentVolume);
        try {
            // An IOException here puts the wrapper in ERROR, and preparation never starts.
            _player.setDataSource(_streamUrl);
        } catch (IOException e) {
            Logger.logE("NativePlayer: can't open " + _streamUrl + ": " + e);
            setState(State.ERROR);
            return;
        }
        // PREPARING is set before the async prepare, so onPrepared's STARTED always comes after
        // it.
        setState(State.PREPARING);
        _player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback starts as soon as preparing ends, with no PREPARED state reported in between.
        mp.start();
        setState(State.STARTED);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        setState(State.PLAYBACK_COMPLETE);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Logger.logE("NativePlayer: error what=" + what + " extra=" + extra);
        // As in ExoPlayerWrapper, errors while the connection is gone are left to the internet
        // monitoring.
        if (!internetGone) {
            setState(State.ERROR);
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public void changePlayedUrl(String streamUrl) {
        // The URL is set directly, skipping the IDLE check in setDataSource, and a new player is
        // prepared at once.
        release();
        _streamUrl = streamUrl;
        prepareAsync();
    }

    @Override
    public boolean isPlaying() {
        // Reports false in ERROR even if the released or broken player still says it plays.
        return _player != null && _currentState != State.ERROR && _player.isPlaying();
    }

    @Override
    public void seekTo(int msec) {
        // These are the states where MediaPlayer accepts a seek. In any other state the call does
        // nothing.
        if (EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            _player.seekTo(msec);
        }
    }

    @Override
    public boolean isSeekEnabled() {
        // Live streams report no duration.
        return getDuration() > 0;
    }

    @Override
    public void start() {
        // This resumes a paused or completed player. From IDLE, PREPARING, STOPPED or ERROR
        // nothing happens.
        if (EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            _player.start();
            setState(State.STARTED);
        }
    }

    @Override
    public void pause() {
        if (EnumSet.of(State.STARTED, State.PAUSED).contains(_currentState)) {
            _player.pause();
            setState(State.PAUSED);
        }
    }

    @Override
    public void stop() {
        // IDLE and ERROR are left alone. A stop from STOPPED stops the player again.
        if (EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED,
                State.PLAYBACK_COMPLETE, State.PREPARING).contains(_currentState)) {
            stopPlayer();
            setState(State.STOPPED);
        }
    }

    @Override
    public void forcedStop() {
        // Unlike stop, this doesn't look at the state. It also moves IDLE or ERROR to STOPPED.
        stopPlayer();
        setState(State.STOPPED);
    }

    /**
     * MediaPlayer can't stop while it prepares, so a preparing player is released instead.
     */
    private void stopPlayer() {
        // Releasing sets the player to null, so the next prepareAsync builds a new one.
        if (_currentState == State.PREPARING) {
            release();
        } else if (_player != null) {
            _player.stop();
        }
    }

    @Override
    public void reset() {
        // An idle wrapper is left as it is. Otherwise the player is freed and a new URL can be
        // set.
        if (!_currentState.equals(State.IDLE)) {
            release();
            setState(State.IDLE);
        }
    }

    @Override
    public void release() {
        if (_player != null) {
            _player.release();
            _player = null;
        }
    }

    @Override
    public void setPosition(int position) {
        // Unlike seekTo, this also allows STOPPED.
        if (_player != null && EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            _player.seekTo(position);
        }
    }

    @Override
    public int getPosition() {
        if (_player != null && EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            int duration = getDuration();
            // After completion the full duration is reported. For example, a 180000 ms show
            // reports 180000 rather than the player's last position.
            if (_currentState == State.PLAYBACK_COMPLETE && duration >= 0) {
                return duration;
            }
            return _player.getCurrentPosition();
        }
        return -1;
    }

    @Override
    public int getDuration() {
        if (_player != null && EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            return _player.getDuration();
        }
        return -1;
    }

    @Override
    public void setVolume(float volume, boolean influenceSystemVolume) {
        // Only the MediaPlayer's left and right gain change. The value is kept either way for
        // later players.
        if (_player != null) {
            _player.setVolume(volume, volume);
        }
        _currentVolume = volume;
    }

    @Override
    public float getVolume() {
        return _currentVolume;
    }

    @Override
    public void bufferingOnLooseConnection() {
        // Marks the connection as lost and shows PREPARING as buffering. Errors that come while
        // the flag is set don't move the state to ERROR. A wrapper already PREPARING or in ERROR
        // is not touched.
        if (!EnumSet.of(State.PREPARING, State.ERROR).contains(getState())) {
            internetGone = true;
            setState(State.PREPARING);
        }
    }

    /**
     * Both of these methods only clear the flag. Neither changes the state or restarts playback.
     */
    public void internetGain() {
        internetGone = false;
    }

    @Override
    public void connectionBack() {
        internetGone = false;
    }
}
