package com.sollavo.core.player;

import android.content.Context;

import com.sollavo.core.player.streamer.StreamingConsts;

/**
 * The player for continuous streams on 32-bit ARM. It plays through ExoPlayerWrapper, which
 * infers the container from the URL, so the stream type is only kept.
 */
public class StreamerPlayerWrapper extends ExoPlayerWrapper {

    /**
     * Starts as UNKNOWN, the same value StreamType.parse gives for a code it does not know.
     */
    private StreamingConsts.StreamType _streamType = StreamingConsts.StreamType.UNKNOWN;

    public StreamerPlayerWrapper(Context context) {
        super(context);
    }

    public void setStreamType(StreamingConsts.StreamType streamType) {
        _streamType = streamType;
    }
}
