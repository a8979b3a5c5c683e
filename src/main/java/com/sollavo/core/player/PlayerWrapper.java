/*
 * Declares the contract a concrete player fulfils: setting and swapping the stream URL,
 * asynchronous preparation, transport controls, seeking and position, volume, and hooks for losing
 * and regaining the connection. The base class keeps only the context, the last state set and one
 * listener. getState returns whatever setState stored last, starting from IDLE.
 */
package com.sollavo.core.player;

import android.content.Context;

/**
 * Common face of the players PlaybackService drives. Each state change goes through setState,
 * which tells the listener.
 */
public abstract class PlayerWrapper {

    public enum State {
        IDLE, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, PLAYBACK_COMPLETE, ERROR, REDIRECT
    }

    public interface StateListener {
        void onStateChanged(PlayerWrapper playerWrapper, State state, String extra);
    }

    protected Context _context;
    protected State _currentState = State.IDLE;
    protected boolean internetGone = false;
    /**
     * Only one listener is held at a time; setting another replaces it, and null stops
     * notifications.
     */
    private StateListener _stateListener;

    public PlayerWrapper(Context context) {
        _context = context;
    }

    public void setStateListener(StateListener stateListener) {
        _stateListener = stateListener;
    }

    public State getState() {
        return _currentState;
    }

    public void setState(State state) {
        setState(state, null);
    }

    /**
     * The state is stored before the listener is called, so a listener that calls getState sees
     * the new value. The call is synchronous on the caller's thread, and the one-argument form
     * passes a null extra.
     */
    public void setState(State state, String extra) {
        _currentState = state;
        if (_stateListener != null) {
            _stateListener.onStateChanged(this, state, extra);
        }
    }

    public void setInternetLost(boolean isItLost) {
    }

    public abstract void setDataSource(String url);

    public abstract String getDataSource();

    public abstract void prepareAsync();

    public abstract void changePlayedUrl(String streamUrl);

    public abstract boolean isPlaying();

    public abstract void seekTo(int msec);

    public abstract boolean isSeekEnabled();

    public abstract void start();

    public abstract void pause();

    public abstract void stop();

    public abstract void forcedStop();

    public abstract void reset();

    public abstract void release();

    public abstract void setPosition(int position);

    public abstract int getPosition();

    public abstract int getDuration();

    public abstract void setVolume(float volume, boolean influenceSystemVolume);

    public abstract float getVolume();

    public abstract void bufferingOnLooseConnection();

    public abstract void connectionBack();
}
