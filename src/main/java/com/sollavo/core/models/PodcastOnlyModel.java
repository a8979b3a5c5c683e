/*
 * Stores the resume state of an on-demand show as JSON. The state is the position, the show, the
 * visit time and a finished flag. It can be built from saved JSON or from the four values.
 */
package com.sollavo.core.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The last played show of an on-demand-only app, with where the listener left it.
 */
public class PodcastOnlyModel extends Model {

    public PodcastOnlyModel(JSONObject json) {
        super(json);
    }

    /**
     * The show is nested as its own JSON, so saving and reading back round-trip through toJSON.
     */
    public PodcastOnlyModel(int playedPosition, ShowModel show, long lastVisitTime, boolean isFinished) throws JSONException {
        this(new JSONObject()
                .put("playedPosition", playedPosition)
                .put("show", show.toJSON())
                .put("lastVisitTime", lastVisitTime)
                .put("finished", isFinished));
    }

    public int getPlayedPosition() {
        // Gives 0 when the position is absent.
        return mJson.optInt("playedPosition");
    }

    public ShowModel getPlayedShow() {
        // A new ShowModel is built on each call. A missing show gives one with empty fields.
        return new ShowModel(mJson.optJSONObject("show"));
    }
}
