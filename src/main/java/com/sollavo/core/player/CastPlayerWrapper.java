/*
 * Plays a stream on a Cast receiver behind the same player interface used for local playback, and
 * keeps the inherited State in step with what the receiver reports. A caller sets the URL while
 * idle. prepareAsync then takes the remote media client from the current cast session, registers
 * this object as its listener, and loads the currently played show with metadata drawn from the
 * station data store. The control methods act on the receiver only when the inherited state allows
 * it, and onStatusUpdated then replaces that state with the receiver's own. Session failure,
 * ending, resume failure and suspension all force a stop, and release detaches the listener and
 * drops the client.
 */
package com.sollavo.core.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.ResultCallbacks;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.player.streamer.StreamingConsts;
import com.sollavo.v2.common.PreferenceSettings;

import java.util.EnumSet;

public class CastPlayerWrapper extends PlayerWrapper
        implements SessionManagerListener<Session>, RemoteMediaClient.Listener {
    private static final String TAG = "CastPlayerWrapper";

    private Context context;
    /**
     * URL to load. It is set only while IDLE or by changePlayedUrl, and its ending decides the
     * content type sent to the receiver.
     */
    private String _streamUrl;
    /**
     * Last requested volume. It is reset to 1.0 on each successful prepareAsync and updated only
     * by setVolume, so getVolume reports what was asked for rather than what the receiver reports.
     */
    private float _currentVolume;
    /**
     * Client of the current cast session. It is null until prepareAsync finds one and null again
     * after release, so seekTo, pause, start, setVolume and changePlayedUrl dereference it only
     * after a successful prepareAsync.
     */
    private RemoteMediaClient _remoteMediaClient;
    private StreamingConsts.StreamType _initialPathType;
    private SessionManager _sessionManager;

    Handler mediaStateListener;
    /**
     * Set true by stop, forcedStop and an idle receiver status, and false by the other receiver
     * statuses.
     */
    private boolean shouldExitStateListener;

    /**
     * Registers for session events as soon as a manager is given, so the failure and ending
     * callbacks can stop playback even before a state listener is set.
     */
    public CastPlayerWrapper(Context context, SessionManager sessionManager) {
        super(context);
        this.context = context;
        _sessionManager = sessionManager;

        if (_sessionManager != null) {
            _sessionManager.addSessionManagerListener(this);
        }

    }

    @Override
    public void setStateListener(StateListener stateListener) {
        // Ties session callbacks to the state listener: clearing the listener unregisters this
        // object from the manager, and setting one registers it again.
        super.setStateListener(stateListener);
        if (stateListener == null) {
            if (_sessionManager != null) {
                _sessionManager.removeSessionManagerListener(this);
            }
        } else {
            if (_sessionManager != null) {
                _sessionManager.addSessionManagerListener(this);
            }
        }
    }

    @Override
    public void setDataSource(String path) {
        // A URL is accepted only in IDLE; in any other state it is logged and ignored, so call
        // reset before changing the URL of a used player.
        if (_currentState != State.IDLE) {
            Log.d(TAG, "Can't set stream URL while player in state " + _currentState);
        } else {
            _streamUrl = path;
        }
    }

    @Override
    public void bufferingOnLooseConnection() {
        // The flag is kept on the base class; this class never clears the cast session when the
        // connection drops.
        internetGone = true;
    }

    @Override
    public void connectionBack() {
        internetGone = false;
    }

    @Override
    public String getDataSource() {
        return _streamUrl;
    }

    @Override
    public void prepareAsync() {
        // The URL, the manager and a current cast session must all be present; each missing one is
        // logged, and the call returns without changing state.
        if (_streamUrl == null || _sessionManager == null || _sessionManager.getCurrentCastSession() == null) {
            if (_streamUrl == null){
                Log.e(TAG, "Stream url cannot be null");
            }

            if (_sessionManager == null){
                Log.e(TAG, "Chromecast does not connected. SasstionManager is null.");
            }
            if (_sessionManager != null && _sessionManager.getCurrentCastSession() == null){
                Log.e(TAG, "Chromecast does not connected. Current session is null. Please make connection");
            }
            return;
        }

        _currentVolume = 1.0f;
        _remoteMediaClient = _sessionManager.getCurrentCastSession().getRemoteMediaClient();

        if (_remoteMediaClient != null) {
            _remoteMediaClient.addListener(this);
            // The loaded show comes from the playback store, while _streamUrl supplies only the
            // content id and content type.
            ShowModel showModel = PlaybackDataStore.getInstance().getPlayedShow();
            // A show is live only when it is both endless and live. Only non-live shows resume
            // from the position saved under their stream URL; live ones start at 0.
            boolean isLive = showModel.isEndless() && showModel.isLive();
            int playPosition = 0;
            if (!isLive) {
                playPosition = PreferenceSettings.getInstance()
                        .getShowPosition(showModel.getStreamUrl());
            }
            startRemotePlaying(showModel, playPosition);
        }
    }

    /**
     * Loads with autoplay. The state moves to STARTED on success or STOPPED on failure only once
     * the receiver answers, so until then it keeps its previous value.
     */
    private void startRemotePlaying(@NonNull ShowModel show, int seekTo) {
        _remoteMediaClient
                .load(createMediaInfo(show), true, seekTo)
                .setResultCallback(new ResultCallbacks<RemoteMediaClient.MediaChannelResult>() {
                    @Override
                    public void onSuccess(@NonNull RemoteMediaClient.MediaChannelResult mediaChannelResult) {
                        Log.d(TAG, "Chromecast connected successfully");
                        setState(State.STARTED);
                    }

                    @Override
                    public void onFailure(@NonNull Status status) {
                        Log.e(TAG, "Chromecast connection failed." + status.getStatusMessage());
                        setState(State.STOPPED);
                    }
                });
    }

    private MediaInfo createMediaInfo(final ShowModel show) {
        final boolean isLive = show.isEndless() && show.isLive();

        // Live shows use the station logo, and keep an empty string if that lookup throws. Other
        // shows use their own image.
        String imageUrl = "";
        try {
            imageUrl = SollavoDataStore.getInstance().getClientFeatures().getStatioLogoUrl();
        } catch (Exception ex){
            ex.printStackTrace();
        }
        if (!isLive) {
            if (show != null) {
                imageUrl = show.getImageUrl();
            } else {
                imageUrl = "";
            }
        }

        String stationTitle = SollavoDataStore.getInstance().getCurrentStationName();
        String stationTagline = SollavoDataStore.getInstance().getCurrentStationInfo().getStrapline();
        // Live shows are sent as live streams with no fixed end; all others are sent as buffered.
        int streamType = isLive ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED;
        // The content type is chosen from the text after the last dot, before any query or
        // fragment. For example, "x/live.m3u8?t=1" gives "m3u8", which maps to HLS. Any other
        // ending, or a URL without a dot, is sent as audio/mpeg.
        String extension = _streamUrl.replaceFirst("[?#].*", "");
        extension = extension.substring(extension.lastIndexOf(".") + 1);
        String contentType = extension.equals("m3u8") ? "application/x-mpegURL" : "audio/mpeg";

        // The station name and strapline fill both the title/subtitle and the album fields, so
        // receivers that show either pair display the station.
        com.google.android.gms.cast.MediaMetadata md = new com.google.android.gms.cast.MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
        md.putString(MediaMetadata.KEY_TITLE, stationTitle);
        md.putString(MediaMetadata.KEY_SUBTITLE, stationTagline);
        md.putString(MediaMetadata.KEY_ALBUM_ARTIST, stationTitle);
        md.putString(MediaMetadata.KEY_ALBUM_TITLE, stationTagline);
        md.addImage(new WebImage(Uri.parse(imageUrl)));
        md.addImage(new WebImage(Uri.parse(imageUrl)));

        // The stream URL is also used as the media content id.
        return new MediaInfo.Builder(_streamUrl)
                .setContentType(contentType)
                .setStreamType(streamType)
                .setMetadata(md).build();
    }

    @Override
    public boolean isPlaying() {
        // True only with a client, a current session, a state other than ERROR, and the receiver
        // itself reporting playback.
        return _remoteMediaClient != null
                && (_sessionManager != null && _sessionManager.getCurrentCastSession() != null)
                && _currentState != State.ERROR && _remoteMediaClient.isPlaying();
    }

    @Override
    public void seekTo(int msec) {
        // Seeks in IDLE, PREPARING, STOPPED or ERROR are silently ignored.
        if (EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            _remoteMediaClient.seek(msec);
        }
    }

    @Override
    public boolean isSeekEnabled() {
        // Seeking is reported as available even for live shows.
        return true;
    }

    @Override
    public void pause() {
        // PAUSED is set at once; the next receiver status update may replace it.
        if (EnumSet.of(State.STARTED, State.PAUSED).contains(_currentState)) {
            _remoteMediaClient.pause();
            setState(State.PAUSED);
        }
    }

    @Override
    public void start() {
        Log.d(TAG, "start() with State = " + _currentState);
        // STARTED is set at once, ahead of the receiver's confirmation through onStatusUpdated.
        if (EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            _remoteMediaClient.play();
            setState(State.STARTED);
        }
    }

    @Override
    public void stop() {
        // With a connected session, the receiver is stopped only in the listed states. Without
        // one, the state still becomes STOPPED, so callers do not wait on a receiver that is gone.
        if (_sessionManager != null && _sessionManager.getCurrentCastSession() != null &&
                _sessionManager.getCurrentCastSession().isConnected()) {
            Log.d(TAG, "Cast player wrapper. stop()");
            if (EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE, State.PREPARING)
                    .contains(_currentState)) {
                _remoteMediaClient.stop();
                Log.d(TAG, "CastPlayerWrapper.stop() with State = " + _currentState);
                setState(State.STOPPED);
            }
        } else {
            setState(State.STOPPED);
        }
        shouldExitStateListener = true;
    }

    @Override
    public void changePlayedUrl(String streamUrl) {
        // Unlike setDataSource, this works in any state. It stops the receiver and reloads the
        // currently played show from position 0 under the new URL.
        _remoteMediaClient.stop();
        _streamUrl = streamUrl;
        ShowModel showModel = PlaybackDataStore.getInstance().getPlayedShow();

        startRemotePlaying(showModel, 0);
    }

    @Override
    public void forcedStop() {
        // Skips the state checks of stop, so a session that is ending or failing always ends local
        // playback when a client exists.
        if (_remoteMediaClient != null) {
            _remoteMediaClient.stop();
            setState(State.STOPPED);
        }
        shouldExitStateListener = true;
    }

    @Override
    public void setInternetLost(boolean isItLost) {

    }

    @Override
    public void reset() {
        // Releases the client and returns to IDLE, which lets setDataSource accept a new URL; it
        // does nothing if the player is already IDLE.
        if (!_currentState.equals(State.IDLE)) {
            Log.d(TAG, "reset()");
            release();
            setState(State.IDLE);
        }
    }

    @Override
    public void release() {
        if (_remoteMediaClient != null) {
            // The listener is removed before the reference is cleared, so no further status
            // callbacks reach onStatusUpdated, which reads this field without a null check.
            _remoteMediaClient.removeListener(this);
            _remoteMediaClient = null;
        }
        Log.d(TAG, "release()");
    }

    @Override
    public void setPosition(int position) {
        Log.d(TAG, "MPS setPosition position: " + position + " player=" + _remoteMediaClient + " _currentState=" + _currentState);
        if (_remoteMediaClient != null) {
            // In the listed states, which include STOPPED, this seeks directly and logs any error.
            // It then always passes through seekTo, which applies its own state check.
            if (EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
                try{
                    _remoteMediaClient.seek(position);
                } catch(Exception ex) {
                    Log.e(TAG, "MPS seekTo exception: " + ex);
                }
            }
        }

        seekTo(position);
    }

    @Override
    public int getPosition() {
        if (_remoteMediaClient != null) {
            if (EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
                int duration = getDuration();
                // After completion, the duration stands in for the position. For example, a
                // finished track of 180000 ms reports 180000 rather than the receiver's
                // approximate position. A result of -1 means unknown.
                if (_currentState == State.PLAYBACK_COMPLETE && duration >= 0) {
                    return duration;
                }

                try {
                    return (int) _remoteMediaClient.getApproximateStreamPosition();
                } catch (Exception ignore) { }
            }
        }

        return -1;
    }

    @Override
    public int getDuration() {
        if (_remoteMediaClient != null) {
            // Returns -1 when there is no client, the state is not listed, or the receiver call
            // throws.
            if (EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
                try {
                    return (int) _remoteMediaClient.getStreamDuration();
                } catch (Exception ignore) { }
            }
        }

        return -1;
    }

    @Override
    public void setVolume(float volume, boolean force) {
        // Goes straight to the receiver stream volume; the force flag has no effect here.
        _remoteMediaClient.setStreamVolume(volume);
        _currentVolume = volume;
    }

    @Override
    public float getVolume() {
        return _currentVolume;
    }

    @Override
    public void onStatusUpdated() {
        // PLAYING maps to STARTED, BUFFERING to PREPARING and PAUSED to PAUSED; both IDLE and
        // UNKNOWN map to IDLE. Only IDLE sets the exit flag, and any other receiver state leaves
        // the player state unchanged.
        switch (_remoteMediaClient.getPlayerState()) {
            case MediaStatus.PLAYER_STATE_PLAYING:
                setState(State.STARTED);
                Log.d(TAG, "Current State is PLAYING");
                shouldExitStateListener = false;
                break;
            case MediaStatus.PLAYER_STATE_BUFFERING:
                setState(State.PREPARING);
                Log.d(TAG, "Current State is PREPARING");
                shouldExitStateListener = false;
                break;
            case MediaStatus.PLAYER_STATE_PAUSED:
                shouldExitStateListener = false;
                setState(State.PAUSED);
                Log.d(TAG, "Current State is PAUSED");
                break;
            case MediaStatus.PLAYER_STATE_IDLE:
                shouldExitStateListener = true;
                setState(State.IDLE);
                Log.d(TAG, "Current State is IDLE");
                break;
            case MediaStatus.PLAYER_STATE_UNKNOWN:
                setState(State.IDLE);
                Log.d(TAG, "Current State is UNKNOWN");
                shouldExitStateListener = false;
                break;
            default:
                break;
        }
    }

    @Override
    public void onMetadataUpdated() {

    }

    @Override
    public void onQueueStatusUpdated() {

    }

    @Override
    public void onPreloadStatusUpdated() {

    }

    @Override
    public void onSendingRemoteMediaRequest() {

    }

    @Override
    public void onSessionStarting(Session session) {

    }

    @Override
    public void onSessionStarted(Session session, String s) {

    }

    @Override
    public void onSessionStartFailed(Session session, int i) {
        // A session that fails to start ends playback through forcedStop.
        forcedStop();
    }

    @Override
    public void onSessionEnding(Session session) {
        // A cast session that is ending ends playback through forcedStop.
        forcedStop();
    }

    @Override
    public void onSessionEnded(Session session, int i) {

    }

    @Override
    public void onSessionResuming(Session session, String s) {

    }

    @Override
    public void onSessionResumed(Session session, boolean b) {

    }

    @Override
    public void onSessionResumeFailed(Session session, int i) {
        // A cast session that fails to resume ends playback through forcedStop.
        forcedStop();
    }

    @Override
    public void onSessionSuspended(Session session, int i) {
        // A suspended cast session ends playback through forcedStop.
        forcedStop();
    }
}
