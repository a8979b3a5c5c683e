// Stand-in for the Google Cast framework library: the sessions with the simulated receiver.
package com.google.android.gms.cast.framework;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * There is no session until a run or a test starts one with startSession, as a user picking a
 * receiver would; suspendSession, resumeSession, failSession and endCurrentSession play the rest of
 * the receiver's part. Listeners are called on the caller's thread, except that a starting or
 * resuming session connects later on the main looper. A listener added twice is called twice.
 */
public class SessionManager {
    private final List<SessionManagerListener<Session>> mListeners = new ArrayList<SessionManagerListener<Session>>();
    private final List<CastStateListener> mCastStateListeners = new ArrayList<CastStateListener>();
    private CastSession mSession;
    private String mSessionId;
    private boolean mResuming;
    private int mCastState = CastState.NOT_CONNECTED;

    SessionManager() {
    }

    public void addSessionManagerListener(SessionManagerListener<Session> listener) {
        mListeners.add(listener);
    }

    public void removeSessionManagerListener(SessionManagerListener<Session> listener) {
        mListeners.remove(listener);
    }

    public void addCastStateListener(CastStateListener listener) {
        mCastStateListeners.add(listener);
    }

    /** The session being started, connected or suspended; null when there is none. */
    public CastSession getCurrentCastSession() {
        return mSession;
    }

    /** Stand-in only: the user picks the receiver deviceName. */
    public void startSession(String deviceName) {
        endCurrentSession();
        mSession = new CastSession(deviceName);
        mSessionId = UUID.randomUUID().toString();
        mResuming = false;
        for (SessionManagerListener<Session> listener : listeners()) {
            listener.onSessionStarting(mSession);
        }
        setCastState(CastState.CONNECTING);
        connectLater(mSession);
    }

    /** Stand-in only: the connection to the receiver of a connected session drops. */
    public void suspendSession(int reason) {
        if (mSession == null || mCastState != CastState.CONNECTED) {
            return;
        }
        mSession.mConnected = false;
        for (SessionManagerListener<Session> listener : listeners()) {
            listener.onSessionSuspended(mSession, reason);
        }
        setCastState(CastState.NOT_CONNECTED);
    }

    /** Stand-in only: a suspended session reconnects. */
    public void resumeSession() {
        if (mSession == null || mCastState != CastState.NOT_CONNECTED) {
            return;
        }
        mResuming = true;
        for (SessionManagerListener<Session> listener : listeners()) {
            listener.onSessionResuming(mSession, mSessionId);
        }
        setCastState(CastState.CONNECTING);
        connectLater(mSession);
    }

    /** Stand-in only: a session that is starting or resuming fails to connect. */
    public void failSession(int error) {
        if (mSession == null || mCastState != CastState.CONNECTING) {
            return;
        }
        Session session = mSession;
        mSession = null;
        for (SessionManagerListener<Session> listener : listeners()) {
            if (mResuming) {
                listener.onSessionResumeFailed(session, error);
            } else {
                listener.onSessionStartFailed(session, error);
            }
        }
        setCastState(CastState.NOT_CONNECTED);
    }

    /** Stand-in only: the user disconnects from the receiver. */
    public void endCurrentSession() {
        if (mSession == null) {
            return;
        }
        Session session = mSession;
        for (SessionManagerListener<Session> listener : listeners()) {
            listener.onSessionEnding(session);
        }
        session.mConnected = false;
        mSession = null;
        for (SessionManagerListener<Session> listener : listeners()) {
            listener.onSessionEnded(session, 0);
        }
        setCastState(CastState.NOT_CONNECTED);
    }

    private void connectLater(final CastSession session) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The session may have failed or ended meanwhile.
                if (mSession != session || mCastState != CastState.CONNECTING) {
                    return;
                }
                session.mConnected = true;
                for (SessionManagerListener<Session> listener : listeners()) {
                    if (mResuming) {
                        listener.onSessionResumed(session, true);
                    } else {
                        listener.onSessionStarted(session, mSessionId);
                    }
                }
                setCastState(CastState.CONNECTED);
            }
        });
    }

    private void setCastState(int castState) {
        if (mCastState == castState) {
            return;
        }
        mCastState = castState;
        for (CastStateListener listener : new ArrayList<CastStateListener>(mCastStateListeners)) {
            listener.onCastStateChanged(castState);
        }
    }

    private List<SessionManagerListener<Session>> listeners() {
        return new ArrayList<SessionManagerListener<Session>>(mListeners);
    }
}
