package com.sollavo.core.models;

import org.json.JSONObject;

/**
 * A model read from the backend's JSON. Missing texts read as "".
 */
public abstract class Model {
    protected final JSONObject mJson;

    public Model(JSONObject json) {
        // Null JSON becomes an empty object, so getters never need null checks.
        mJson = json != null ? json : new JSONObject();
    }

    public JSONObject toJSON() {
        return mJson;
    }
}
