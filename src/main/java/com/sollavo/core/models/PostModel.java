package com.sollavo.core.models;

import org.json.JSONObject;

/**
 * A post of the station: an audio post carries the show to play, a video post a YouTube link.
 */
public class PostModel extends Model {

    public enum Type {
        AUDIO, VIDEO
    }

    private final ShowModel mShow;

    public PostModel(JSONObject json) {
        super(json);
        JSONObject show = mJson.optJSONObject("show");
        // Null when the post carries no "show" object.
        mShow = show != null ? new ShowModel(show) : null;
    }

    public Type getType() {
        // Anything but exactly "VIDEO", a missing type included, counts as an audio post.
        return Type.VIDEO.name().equals(mJson.optString("type")) ? Type.VIDEO : Type.AUDIO;
    }

    public ShowModel getShow() {
        return mShow;
    }

    public String getTitle() {
        return mJson.optString("title");
    }

    public String getSummary() {
        return mJson.optString("summary");
    }

    public String getClickURL() {
        return mJson.optString("clickURL");
    }

    public boolean isContinuousPlay() {
        return mJson.optBoolean("continuousPlay");
    }
}
