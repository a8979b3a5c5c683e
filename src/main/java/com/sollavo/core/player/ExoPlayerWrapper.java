/*
 * Plays a stream URL through an ExoPlayer 2 SimpleExoPlayer while exposing the PlayerWrapper state
 * machine of IDLE, PREPARING, STARTED, PAUSED, STOPPED and the rest. prepareAsync builds a track
 * selector, the player, an OkHttp-backed data source factory and a media source picked from the
 * URL's extension, then prepares with play-when-ready set. Player, source and audio callbacks map
 * ExoPlayer states and errors onto wrapper states. A one-second watchdog on a Handler counts
 * seconds of buffering or error, restarting the player once and then stopping and releasing it
 * with a toast. Callers set the URL while IDLE before calling prepareAsync, and most controls
 * ignore calls outside their allowed states.
 */
package com.sollavo.core.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;
import com.nobexinc.v2.rc.R;

import java.io.IOException;
import java.util.EnumSet;

import okhttp3.OkHttpClient;

/**
 * Implements the listener interfaces so that one instance can register itself with the player, the
 * media sources and the track selector, and receive every event in one place.
 */
public class ExoPlayerWrapper extends PlayerWrapper implements ExoPlayer.EventListener, AudioRendererEventListener,
        AdaptiveMediaSourceEventListener, ExtractorMediaSource.EventListener, TrackSelector.InvalidationListener {

    private static final String TAG = "ExoPlayerWrapper";
    /**
     * Counted in watchdog ticks rather than seconds; at TIME_INTERVAL of 1000 ms this gives 10
     * seconds of buffering or error before the watchdog acts.
     */
    private static final int MIN_BUFFERING_TIME = 10;
    /**
     * Minimum loadable retry count handed to the HLS and extractor sources.
     */
    private static final int MIN_LOAD_RETRY_COUNT = 5;
    /**
     * Number of restarts allowed: with 1, the first 10-second stall restarts the player and the
     * next one stops it, unless reInitCount was reset between them.
     */
    private static final int MIN_RELOAD_COUNT = 1;

    private static final int TIME_INTERVAL = 1000;
    public static final String PLAYBACK_ACTION = "playbackAction";

    /**
     * Consecutive watchdog ticks seen in STATE_BUFFERING; zeroed on any tick in another state and
     * when playback reaches READY.
     */
    private int bufferingSecsCount = 0;
    /**
     * Consecutive ticks with isError set and internet not lost; 10 of them stop the player.
     */
    private int errorBufferingSecCount = 0;
    /**
     * Set by onPlayerError and both onLoadError methods, and cleared only when the player reaches
     * READY with playWhenReady on.
     */
    private boolean isError = false;
    private boolean internetLost = false;
    /**
     * Restarts done so far; reset only on a tick with an error or lost internet, or after the
     * watchdog stops the player.
     */
    private int reInitCount = 0;
    /**
     * Watchdog run every TIME_INTERVAL on handler. Example: with no error, 10 buffering ticks and
     * reInitCount 0 restart the player; 10 more buffering ticks after that find reInitCount 1, so
     * it stops, releases and shows the connection error toast.
     */
    private Runnable bufferingListener = new Runnable() {
        @Override
        public void run() {
            boolean repeatListener = true;
            // Lost internet takes priority over errors, so error ticks are not counted during an
            // outage and an outage alone never stops the player.
            if (isError || internetLost) {
                bufferingSecsCount = 0;
                reInitCount = 0;
                if (isError && !internetLost) {
                    errorBufferingSecCount++;
                    if (errorBufferingSecCount >= MIN_BUFFERING_TIME) {
                        Log.d(TAG, "No need re-init player any more. Stop it and release");
                        // Stop comes before release because release nulls _player; release also
                        // removes this runnable's pending posts, and repeatListener false keeps it
                        // from being posted again.
                        stop();
                        PlaybackServiceHelper.setLastAction(PlaybackService.ACTION_STOP);
                        release();
                        errorBufferingSecCount = 0;
                        repeatListener = false;
                        String message = LocaleUtils.getInstance().getString(R.string.connection_error_message);
                        Toast.makeText(SollavoApplication.getAppContext(), message, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                errorBufferingSecCount = 0;
                // Only the READY-or-other switch resets the count, so the 10 ticks must be
                // uninterrupted buffering.
                if (_player != null && _player.getPlaybackState() == ExoPlayer.STATE_BUFFERING)
                    bufferingSecsCount++;
                else {
                    bufferingSecsCount = 0;
                    errorBufferingSecCount = 0;
                }
                if (bufferingSecsCount >= MIN_BUFFERING_TIME) {
                    if (reInitCount < MIN_RELOAD_COUNT) {
                        Log.d(TAG, "Player in buffering already " + MIN_BUFFERING_TIME + " seconds. Start re-init player.");
                        // restartPlayer ends in prepareAsync, which posts this runnable again, so
                        // it must not repost here as well or it would be queued twice and tick
                        // twice a second.
                        restartPlayer();
                        repeatListener = false;
                        reInitCount++;
                        bufferingSecsCount = 0;
                    } else {
                        Log.d(TAG, "No need re-init player any more. Stop it and release");
                        stop();
                        PlaybackServiceHelper.setLastAction(PlaybackService.ACTION_STOP);
                        release();
                        reInitCount = 0;
                        bufferingSecsCount = 0;
                        repeatListener = false;
                        String message = LocaleUtils.getInstance().getString(R.string.connection_error_message);
                        Toast.makeText(SollavoApplication.getAppContext(), message, Toast.LENGTH_LONG).show();
                    }
                }
            }
            // The watchdog keeps itself alive by reposting after each tick in which it took no
            // stopping or restarting action.
            if (repeatListener)
                handler.postDelayed(this, TIME_INTERVAL);
        }
    };
    /**
     * new Handler() binds to the Looper of the thread that constructs the wrapper, so watchdog
     * ticks run on that thread.
     */
    private Handler handler = new Handler();
    // Bandwidth meter to measure and estimate bandwidth.
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();

    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    private static final int BUFFER_SEGMENT_COUNT = 256;
    private SimpleExoPlayer _player;
    private String _streamUrl;
    /**
     * Last requested volume, returned by getVolume even when no player exists; prepareAsync resets
     * it to 1.
     */
    private float _currentVolume;
    private MediaCodecRenderer _audioTrackRenderer;
    private String userAgent;
    private OkHttpClient okHttpClient;
    /**
     * Handler passed to every media source so their load events are delivered on the thread that
     * called prepareAsync.
     */
    private Handler mainHandler;
    /**
     * Metered factory built in prepareAsync; buildMediaSource reads it, so it must exist before
     * any source is built.
     */
    private DataSource.Factory mediaDataSourceFactory;
    private DefaultTrackSelector trackSelector;

    public ExoPlayerWrapper(Context context) {
        super(context);
    }

    @Override
    public void setDataSource(String i_url) {
        // A URL is accepted only in IDLE; in any other state it is logged and the previous URL is
        // kept.
        if (_currentState == State.IDLE) {
            _streamUrl = i_url;
        } else {
            Logger.logD("ExoPlayer: Can't set stream URL while player in state " + _currentState);
        }
    }

    /**
     * Tears down and rebuilds the player for the same _streamUrl: stop moves the state to STOPPED,
     * release detaches the listener and cancels the watchdog, and prepareAsync builds a fresh
     * player and restarts the watchdog.
     */
    private void restartPlayer() {
        Log.d(TAG, "1) Stop current playing");
        stop();
        Log.d(TAG, "2) Release current player");
        release();
        Log.d(TAG, "3) Re-init player");
        prepareAsync();
    }

    /**
     * With useBandwidthMeter true, both the outer factory and the HTTP factory report transfers to
     * the shared static BANDWIDTH_METER that drives adaptive track selection.
     */
    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
        return new DefaultDataSourceFactory(_context, useBandwidthMeter ? BANDWIDTH_METER : null,
                buildHttpDataSourceFactory(useBandwidthMeter));
    }

    /**
     * Reads okHttpClient and userAgent, so it is only called after prepareAsync has assigned them.
     */
    private HttpDataSource.Factory buildHttpDataSourceFactory(boolean useBandwidthMeter) {
        return new OkHttpDataSourceFactory(okHttpClient, userAgent, useBandwidthMeter ? BANDWIDTH_METER : null);
    }

    @Override
    public String getDataSource() {
        return _streamUrl;
    }

    @Override
    public void prepareAsync() {
        // A null URL is only logged: no state change, no player and no watchdog.
        if (_streamUrl == null) {
            Logger.logE("ExoPlayer: stream url cannot be null");
        } else {
            // The first watchdog tick comes one second after preparation starts.
            handler.postDelayed(bufferingListener, TIME_INTERVAL);
            mainHandler = new Handler();

            TrackSelection.Factory audioTrackSelectionFactory = new AdaptiveTrackSelection.Factory(BANDWIDTH_METER);
            trackSelector = new DefaultTrackSelector(audioTrackSelectionFactory);
            // Registers this wrapper as the selector's invalidation listener.
            trackSelector.init(this);

            LoadControl loadControl = new DefaultLoadControl();

            // Falls back to the application context when the wrapper has none.
            if (_context != null) {
                _player = ExoPlayerFactory.newSimpleInstance(_context, trackSelector, loadControl);
            } else {
                _player = ExoPlayerFactory.newSimpleInstance(SollavoApplication.getAppContext(),
                        trackSelector, loadControl);
            }
            _player.addListener(this);
            _player.setAudioDebugListener(this);
            // Playback starts by itself once ready, and onPlayerStateChanged then moves the state
            // to STARTED.
            _player.setPlayWhenReady(true);
            _currentVolume = 1;



            // userAgent and okHttpClient are set here, before buildDataSourceFactory, which needs
            // them.
            if (_context != null) {
                userAgent = Util.getUserAgent(_context, TAG);
            } else {
                userAgent = Util.getUserAgent(SollavoApplication.getAppContext(), TAG);
            }

            okHttpClient = new OkHttpClient.Builder().followRedirects(true).build();

            // Must precede buildMediaSource, which passes this factory to every source type.
            mediaDataSourceFactory = buildDataSourceFactory(true);
            MediaSource mediaSources = buildMediaSource(Uri.parse(_streamUrl), null);
            // Both reset flags are true, so the new source starts from its default position with a
            // cleared playlist state.
            _player.prepare(mediaSources, true, true);
            setState(State.PREPARING);
        }
    }

    /**
     * Picks the source type from the override extension if given, otherwise from the URI's last
     * path segment, and from an empty string when there is none. Example: a path ending in
     * stream.m3u8 gives TYPE_HLS, while a segment with no known extension gives TYPE_OTHER and a
     * plain extractor source. Any other type value throws IllegalStateException.
     */
    private MediaSource buildMediaSource(Uri uri, String overrideExtension) {
        int type = Util.inferContentType(!TextUtils.isEmpty(overrideExtension) ? "." + overrideExtension
                : (!TextUtils.isEmpty(uri.getLastPathSegment()) ? uri.getLastPathSegment() : ""));
        MediaSource source;
        switch (type) {
            case C.TYPE_SS:
                // For SmoothStreaming and DASH the manifest is loaded through an unmetered factory
                // and the media chunks through the metered one, so only chunk downloads feed the
                // bandwidth estimate.
                source = new SsMediaSource(uri, buildDataSourceFactory(false),
                        new DefaultSsChunkSource.Factory(mediaDataSourceFactory), mainHandler, this);
                break;
            case C.TYPE_DASH:
                source = new DashMediaSource(uri, buildDataSourceFactory(false),
                        new DefaultDashChunkSource.Factory(mediaDataSourceFactory), mainHandler, this);
                break;
            case C.TYPE_HLS:
                source = new HlsMediaSource(uri, mediaDataSourceFactory, MIN_LOAD_RETRY_COUNT, mainHandler, this);
                break;
            case C.TYPE_OTHER:
                // DefaultExtractorsFactory lets the source detect the container from the stream
                // bytes; its errors arrive in onLoadError(IOException).
                source = new ExtractorMediaSource(uri, mediaDataSourceFactory,
                        new DefaultExtractorsFactory(), MIN_LOAD_RETRY_COUNT, mainHandler,
                        this, null);
                break;
            default:
                throw new IllegalStateException("Unsupported type: " + type);
        }
        return source;
    }

    /**
     * The audio renderer callbacks only log; none of them changes state.
     */
    @Override
    public void onAudioEnabled(DecoderCounters counters) {
        Log.d(TAG, "Exoplayer V2. onAudioEnabled");
    }

    @Override
    public void onAudioSessionId(int audioSessionId) {
        Log.d(TAG, "Exoplayer V2. onAudioSessionId");
    }

    @Override
    public void onAudioDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        Log.d(TAG, "Exoplayer V2. onAudioDecoderInitialized");
    }

    @Override
    public void onAudioInputFormatChanged(Format format) {
        Log.d(TAG, "Exoplayer V2. onAudioInputFormatChanged");
    }

    @Override
    public void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
        Log.d(TAG, "Exoplayer V2. onAudioTrackUnderrun");
    }

    @Override
    public void onAudioDisabled(DecoderCounters counters) {
        Log.d(TAG, "Exoplayer V2. onAudioDisabled");
    }



    /**
     * Swaps the stream without the IDLE check of setDataSource. An existing player is stopped,
     * rewound and reprepared in place, and its watchdog keeps running; without a player it falls
     * back to a full prepareAsync.
     */
    @Override
    public void changePlayedUrl(String streamUrl) {
        _streamUrl = streamUrl;
        if (_player != null) {
            MediaSource mediaSources = buildMediaSource(Uri.parse(_streamUrl), null);
            _player.stop();
            _player.seekTo(0);
            _player.prepare(mediaSources, false, true);
            _player.setPlayWhenReady(true);
            setState(State.PREPARING);
        } else {
            prepareAsync();
        }
    }

    /**
     * True only while the player is READY and set to play; buffering, paused or ERROR state all
     * give false.
     */
    @Override
    public boolean isPlaying() {
        return _player != null && _currentState != State.ERROR
                && _player.getPlaybackState() == ExoPlayer.STATE_READY
                && _player.getPlayWhenReady();
    }

    @Override
    public void seekTo(int msec) {
        // Ignored in IDLE, PREPARING, STOPPED and the error states.
        if (EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            _player.seekTo(msec);
        }
    }

    /**
     * Dynamic windows such as live streams always report false, even when marked seekable;
     * otherwise the current window's isSeekable flag decides.
     */
    @Override
    public boolean isSeekEnabled() {
        boolean ret =  false;
        Timeline timeline = _player.getCurrentTimeline();
        if (timeline != null) {
            int playerWindow = _player.getCurrentWindowIndex();
            Timeline.Window window = timeline.getWindow(playerWindow, new Timeline.Window());
            if (!window.isDynamic) {
                ret = window.isSeekable;
            }
        }
        return ret;
    }

    @Override
    public void pause() {
        // Only STARTED or PAUSED can pause, so a pause during PREPARING is dropped.
        if (EnumSet.of(State.STARTED, State.PAUSED).contains(_currentState)) {
            _player.setPlayWhenReady(false);
            setState(State.PAUSED);
        }
    }

    @Override
    public void start() {
        Logger.logE("ERROR: start() with State = " + _currentState);
        // Resumes from PREPARED, PAUSED or PLAYBACK_COMPLETE, and also re-asserts play in STARTED.
        if (EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETE)
                .contains(_currentState)) {
            _player.setPlayWhenReady(true);
            setState(State.STARTED);
        }
    }

    /**
     * Unlike stop, sets STOPPED whatever the current state is, and does not rewind.
     */
    @Override
    public void forcedStop() {

        if (_player != null) {
            _player.stop();
        }
        setState(State.STOPPED);
    }

    /**
     * Read by the watchdog and by onPlayerStateChanged; it suspends error counting and lets
     * buffering map to PREPARING.
     */
    @Override
    public void setInternetLost(boolean isItLost) {
        internetLost = isItLost;
    }

    @Override
    public void stop() {
        Logger.logD("stop()");
        Logger.logE("ERROR: stop() with State = " + _currentState);
        // IDLE, ERROR and any other unlisted state are left as they are; in the listed ones the
        // player is stopped, rewound to 0, and the state becomes STOPPED.
        if (EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED,
                State.PLAYBACK_COMPLETE, State.PREPARING).contains(_currentState)) {
            if (_player != null) {
                _player.stop();
                _player.seekTo(0);
            }
            setState(State.STOPPED);
        }
    }

    /**
     * Releasing and returning to IDLE is what lets setDataSource accept a new URL.
     */
    @Override
    public void reset() {
        if (!_currentState.equals(State.IDLE)) {
            Logger.logD("reset()");
            release();
            setState(State.IDLE);
        }
    }

    /**
     * Everything, including cancelling the watchdog, happens only when a player exists; the
     * wrapper state is not changed here.
     */
    @Override
    public void release() {
        if (_player != null) {
            _player.removeListener(this);
            _player.release();
            Logger.logE("ERROR: ExoPlayer. 'release' " );
            _player = null;
            trackSelector = null;
            if (handler != null && bufferingListener != null) {
                handler.removeCallbacks(bufferingListener);
            }
        }
        Logger.logD("release()");
    }

    @Override
    public void setPosition(int position) {
        Logger.logV("MPS setPosition position: " + position + " player=" + _player + " _currentState=" + _currentState);
        // Unlike seekTo, this also works in STOPPED, checks for a null player and swallows any
        // exception from the seek.
        if (_player != null && EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            try {
                _player.seekTo(position);
            } catch (Exception ex) {
                Logger.logV("MPS seekTo exception: " + ex);
            }
        }
    }

    /**
     * Returns -1 when no position is available; after playback completes it reports the duration
     * so the position shows the end.
     */
    @Override
    public int getPosition() {
        if (_player != null && EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            int duration = getDuration();
            if (_currentState == State.PLAYBACK_COMPLETE && duration >= 0) {
                return duration;
            }
            try {
                // ExoPlayer positions are long milliseconds; the int cast truncates them to fit
                // the wrapper's API.
                return (int) _player.getCurrentPosition();
            } catch (Exception ignored) {
            }
        }
        return -1;
    }

    @Override
    public int getDuration() {
        // Same state gate as getPosition; -1 means no duration is available.
        if (_player != null && EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            try {
                return (int) _player.getDuration();
            } catch (Exception ignored) {
            }
        }
        return -1;
    }

    @Override
    public void setVolume(float volume, boolean influenceSystemVolume) {
        Logger.logD("ExoPlayerWrapper setVolume volume=" + volume);
        // The value is stored even without a player, so getVolume reflects the last request.
        if (_player != null) {
            _player.setVolume(volume);
        }
        _currentVolume = volume;
    }

    @Override
    public float getVolume() {
        return _currentVolume;
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Reaching READY while set to play counts as started and clears both the stall counter and
        // the error flag, so the watchdog goes back to normal counting.
        if (playWhenReady && playbackState == ExoPlayer.STATE_READY) {
            Logger.logE("ERROR: onPlayerStateChanged() set state to STARTED");
            setState(State.STARTED);
            bufferingSecsCount = 0;
            isError = false;
        }

        // ENDED maps to PLAYBACK_COMPLETE, which getPosition uses to report the duration.
        if (playbackState == ExoPlayer.STATE_ENDED) {
            setState(State.PLAYBACK_COMPLETE);
        }
        // Buffering maps to PREPARING only while internet is reported lost; ordinary buffering
        // keeps the current state.
        if (playbackState == ExoPlayer.STATE_BUFFERING & internetLost) {
            Log.e(TAG, "onPlayerStateChanged() set state to PREPARING");
            setState(State.PREPARING);
        }
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroupArray, TrackSelectionArray trackSelectionArray) {

    }

    /**
     * Ignored while internetGone is set by bufferingOnLooseConnection. Otherwise a message
     * containing 429 maps to REDIRECT and any other error maps to ERROR, and isError starts the
     * watchdog's error count.
     */
    @Override
    public void onPlayerError(ExoPlaybackException e) {
        if (!internetGone) {
            // When the service's stop flag is set, the whole playback service is stopped.
            if (PlaybackService.getInstance().getShouldStopFlag()) {
                PlaybackServiceHelper.stop(_context, PlaybackDataStore.getInstance().isPlayedShowLive());
            }
            if (e != null && !TextUtils.isEmpty(e.getMessage()) && e.getMessage().contains("429")) {
                setState(State.REDIRECT);
            } else {
                setState(State.ERROR);
            }
            Logger.logE("ERROR: Exoplayer got an error " + e.getMessage());
            isError = true;
        }
    }

    @Override
    public void onPositionDiscontinuity() {
        Log.d(TAG, "ExoPlayerWrapper:  onPositionDiscontinuity");
    }

    @Override
    public void onLoadStarted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs) {
        Log.d(TAG, "ExoPlayerWrapper:  onLoadStarted");
    }

    @Override
    public void onLoadCompleted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {
        Log.d(TAG, "ExoPlayerWrapper:  onLoadCompleted");
    }

    @Override
    public void onLoadCanceled(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {
        Log.d(TAG, "ExoPlayerWrapper:  onLoadCanceled");
    }

    /**
     * Marks the connection as gone and shows PREPARING, unless the state is already PREPARING or
     * ERROR, in which case internetGone is left unchanged.
     */
    @Override
    public void bufferingOnLooseConnection() {
        Logger.logD("Internet connection gone");
        Logger.logE("ERROR: Exoplayer. Internet connection gone. Player state: " + getState());
        if (!EnumSet.of(State.PREPARING, State.ERROR).contains(getState())) {
            internetGone = true;
            setState(State.PREPARING);
        }
    }

    /**
     * Clearing the flag makes onPlayerError handle errors again.
     */
    @Override
    public void connectionBack() {
        internetGone = false;
    }

    /**
     * Adaptive source load failures show PREPARING and raise isError, so the watchdog counts
     * toward stopping unless playback recovers to READY first.
     */
    @Override
    public void onLoadError(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded, IOException e, boolean wasCanceled) {
        setState(State.PREPARING);
        Log.d(TAG, "ExoPlayerWrapper: AdaptiveMediaSourceEvents.onLoadError " + (e != null ? e.getMessage() : "UNKNOWN"));
        isError = true;
    }

    @Override
    public void onUpstreamDiscarded(int trackType, long mediaStartTimeMs, long mediaEndTimeMs) {
        Log.d(TAG, "ExoPlayerWrapper:  onUpstreamDiscarded");
    }

    @Override
    public void onDownstreamFormatChanged(int trackType, Format format, int trackSelectionReason, Object trackSelectionData, long mediaTimeMs) {
        Log.d(TAG, "ExoPlayerWrapper:  onDownstreamFormatChanged");
    }

    /**
     * Extractor source load failures raise isError without changing the wrapper state.
     */
    @Override
    public void onLoadError(IOException e) {
        Logger.logE("ERROR: ExtractorMediaSourcesEvents. Load error " + (e != null ? e.getMessage() : "UNKNOWN"));
        isError = true;
    }

    @Override
    public void onTrackSelectionsInvalidated() {

    }
}
