package com.sollavo.core.models;

import com.sollavo.core.player.streamer.StreamingConsts;

import org.json.JSONObject;

/**
 * The on-play answer: the ad to play before the content; an empty audio URL means none.
 */
public class PrerollModel extends Model {

    public PrerollModel(JSONObject json) {
        super(json);
    }

    public String getAudioUrl() {
        return mJson.optString("audioUrl");
    }

    public StreamingConsts.StreamType getAudioType() {
        // A missing type, like a missing duration, reads as 0.
        return StreamingConsts.StreamType.parse(mJson.optInt("audioType"));
    }

    public int getDuration() {
        return mJson.optInt("duration");
    }

    public String getImageUrl() {
        return mJson.optString("imageUrl");
    }

    public String getClickUrl() {
        return mJson.optString("clickUrl");
    }
}
