package com.sollavo.core.models;

import org.json.JSONObject;

/**
 * A page of the app's drawer, listed in the client features.
 */
public class PageModel extends Model {

    public enum Type {
        RECENTSHOWS, FULLPLAYERHOME
    }

    public PageModel(JSONObject json) {
        super(json);
    }

    /**
     * Null for a page type this app doesn't know.
     */
    public Type getType() {
        for (Type type : Type.values()) {
            // The name must match exactly, case included: "RECENTSHOWS" matches, "recentShows"
            // doesn't.
            if (type.name().equals(mJson.optString("type"))) {
                return type;
            }
        }
        return null;
    }
}
