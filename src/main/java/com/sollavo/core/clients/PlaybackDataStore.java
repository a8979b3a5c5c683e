/*
 * Holds the single show the player is playing, plus one step of history, as a shared singleton.
 * Every change is announced through PLAYED_SHOW_CHANGED_NOTIFICATION to listeners registered on
 * this store. The fields are not synchronized.
 */
package com.sollavo.core.clients;

import com.sollavo.core.models.ShowModel;

/**
 * The show that the player plays (or is about to play).
 */
public class PlaybackDataStore extends DataStore {
    public static final String PLAYED_SHOW_CHANGED_NOTIFICATION = "PLAYED_SHOW_CHANGED_NOTIFICATION";

    private static PlaybackDataStore sInstance;

    private ShowModel mPlayedShow;
    private ShowModel mPreviousShow;

    public static synchronized PlaybackDataStore getInstance() {
        if (sInstance == null) {
            sInstance = new PlaybackDataStore();
        }
        return sInstance;
    }

    public ShowModel getPlayedShow() {
        return mPlayedShow;
    }

    public void setPlayedShow(ShowModel show) {
        // Only one previous show is kept. Two sets in a row drop the oldest one.
        mPreviousShow = mPlayedShow;
        mPlayedShow = show;
        notifyModelFetched(PLAYED_SHOW_CHANGED_NOTIFICATION, show);
    }

    /**
     * Puts back the show that was played before the last setPlayedShow.
     */
    public void returnPreviousShow() {
        mPlayedShow = mPreviousShow;
        // The history is cleared, so a second return in a row makes the played show null and
        // announces null.
        mPreviousShow = null;
        notifyModelFetched(PLAYED_SHOW_CHANGED_NOTIFICATION, mPlayedShow);
    }

    public boolean isPlayedShowLive() {
        // A null show counts as not live.
        return mPlayedShow != null && mPlayedShow.isLive();
    }

    public boolean shouldAutoReconnectOverCellular() {
        // A constant, so auto-reconnect over cellular is always allowed.
        return true;
    }
}
