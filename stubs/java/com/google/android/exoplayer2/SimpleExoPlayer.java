// Stand-in for the ExoPlayer 2 library: the player. prepare() loads the source's URI through its DataSource.Factory
// on a worker thread (no audio is output); listener callbacks run on the looper of the thread that created it.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SimpleExoPlayer implements ExoPlayer {

    private final Handler _handler;
    private final List<EventListener> _listeners = new CopyOnWriteArrayList<EventListener>();
    private boolean _playWhenReady;
    private int _playbackState = STATE_IDLE;
    private Timeline _timeline;
    private long _durationMs = C.TIME_UNSET;
    // The position at _positionClockMs; while playing it runs on with SystemClock.elapsedRealtime().
    private long _positionMs;
    private long _positionClockMs;
    private float _volume = 1;
    private Loader _loader;

    /**
     * Unlike the library, where STATE_ENDED follows the renderers finishing the media, here it
     * comes from a handler timer set to the remaining duration, and only while playing with a
     * known duration.
     */
    private final Runnable _endReached = new Runnable() {
        @Override
        public void run() {
            setPlaybackState(STATE_ENDED);
        }
    };

    SimpleExoPlayer() {
        Looper looper = Looper.myLooper();
        _handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void addListener(EventListener listener) {
        _listeners.add(listener);
    }

    public void removeListener(EventListener listener) {
        _listeners.remove(listener);
    }

    public void setAudioDebugListener(AudioRendererEventListener listener) {
        // No audio output, so there are no audio events to report.
    }

    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        cancelLoading();
        freezePosition();
        if (resetPosition) {
            _positionMs = 0;
        }
        if (resetState) {
            _timeline = null;
            _durationMs = C.TIME_UNSET;
        }
        _loader = new Loader(mediaSource);
        _loader.start();
        setPlaybackState(STATE_BUFFERING);
    }

    public void stop() {
        cancelLoading();
        setPlaybackState(STATE_IDLE);
    }

    public void release() {
        cancelLoading();
        _listeners.clear();
        setPlaybackState(STATE_IDLE);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (playWhenReady != _playWhenReady) {
            freezePosition();
            _playWhenReady = playWhenReady;
            updateEndTimer();
            notifyStateChanged();
        }
    }

    public boolean getPlayWhenReady() {
        return _playWhenReady;
    }

    public int getPlaybackState() {
        return _playbackState;
    }

    public void seekTo(long positionMs) {
        freezePosition();
        _positionMs = Math.max(0, positionMs);
        if (_playbackState == STATE_ENDED && _positionMs < _durationMs) {
            setPlaybackState(STATE_READY);
        } else {
            updateEndTimer();
        }
    }

    /**
     * The position is wall-clock time since the last freeze, not rendered media as in the library:
     * frozen at 500 ms with 2000 ms elapsed it reads 2500, clamped to a 1500 ms duration it reads
     * 1500.
     */
    public long getCurrentPosition() {
        long position = _positionMs;
        if (isPlaying()) {
            position += SystemClock.elapsedRealtime() - _positionClockMs;
        }
        return _durationMs != C.TIME_UNSET ? Math.min(position, _durationMs) : position;
    }

    public long getDuration() {
        return _durationMs;
    }

    public Timeline getCurrentTimeline() {
        return _timeline;
    }

    public int getCurrentWindowIndex() {
        return 0;
    }

    public void setVolume(float volume) {
        _volume = volume;
    }

    public float getVolume() {
        return _volume;
    }

    private boolean isPlaying() {
        return _playWhenReady && _playbackState == STATE_READY;
    }

    private void freezePosition() {
        _positionMs = getCurrentPosition();
        _positionClockMs = SystemClock.elapsedRealtime();
    }

    private void updateEndTimer() {
        _handler.removeCallbacks(_endReached);
        if (isPlaying() && _durationMs != C.TIME_UNSET) {
            _handler.postDelayed(_endReached, Math.max(0, _durationMs - getCurrentPosition()));
        }
    }

    private void setPlaybackState(int playbackState) {
        if (playbackState != _playbackState) {
            freezePosition();
            _playbackState = playbackState;
            updateEndTimer();
            notifyStateChanged();
        }
    }

    private void notifyStateChanged() {
        for (EventListener listener : _listeners) {
            listener.onPlayerStateChanged(_playWhenReady, _playbackState);
        }
    }

    private void cancelLoading() {
        if (_loader != null) {
            _loader._canceled = true;
            _loader = null;
        }
    }

    private void onSourceLoaded(long durationMs) {
        _durationMs = durationMs;
        _timeline = new Timeline(durationMs != C.TIME_UNSET, durationMs == C.TIME_UNSET);
        setPlaybackState(STATE_READY);
    }

    private void onSourceError(IOException e) {
        setPlaybackState(STATE_IDLE);
        ExoPlaybackException error = new ExoPlaybackException(e);
        for (EventListener listener : _listeners) {
            listener.onPlayerError(error);
        }
    }

    /**
     * Reads the source until its end or until cancelled, retrying a failed load up to the source's
     * minLoadableRetryCount times. A progressive or DASH/SmoothStreaming source is ready at its first
     * bytes; an HLS playlist is read whole first, for its duration.
     */
    private final class Loader extends Thread {

        private final MediaSource _source;
        private volatile boolean _canceled;
        private boolean _delivered;

        Loader(MediaSource source) {
            _source = source;
            setDaemon(true);
        }

        @Override
        public void run() {
            // Failed attempts are retried at once, while the library's loader adds a growing delay
            // between retries; with minLoadableRetryCount 3 there are up to four attempts before
            // the error is delivered.
            for (int attempt = 0; !_canceled; attempt++) {
                try {
                    load();
                    return;
                } catch (IOException e) {
                    if (attempt >= _source.minLoadableRetryCount) {
                        deliver(e, C.TIME_UNSET);
                        return;
                    }
                }
            }
        }

        private void load() throws IOException {
            DataSource dataSource = _source.dataSourceFactory.createDataSource();
            try {
                dataSource.open(new DataSpec(_source.uri));
                boolean hls = _source.type == C.TYPE_HLS;
                ByteArrayOutputStream playlist = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while (!_canceled && (read = dataSource.read(buffer, 0, buffer.length)) != -1) {
                    if (hls) {
                        playlist.write(buffer, 0, read);
                    } else if (!_delivered) {
                        _delivered = true;
                        deliver(null, C.TIME_UNSET);
                    }
                }
                if (hls) {
                    deliver(null, getPlaylistDuration(playlist.toString("UTF-8")));
                }
            } finally {
                dataSource.close();
            }
        }

        // An ended playlist (#EXT-X-ENDLIST) lasts the sum of its #EXTINF:<seconds>, entries; a live one is unknown.
        private long getPlaylistDuration(String playlist) {
            if (!playlist.contains("#EXT-X-ENDLIST")) {
                return C.TIME_UNSET;
            }
            double seconds = 0;
            for (String line : playlist.split("\n")) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    seconds += Double.parseDouble(line.substring(8, comma >= 0 ? comma : line.length()));
                }
            }
            return Math.round(seconds * 1000);
        }

        private void deliver(final IOException error, final long durationMs) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    if (_canceled) {
                        return;
                    }
                    if (error != null) {
                        onSourceError(error);
                    } else {
                        onSourceLoaded(durationMs);
                    }
                }
            });
        }
    }
}
