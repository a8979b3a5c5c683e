/*
 * Parses the "shows" array into ShowModel objects once at construction, keeping their order. The
 * same list is returned on each call.
 */
package com.sollavo.core.models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public class ShowsModel extends Model {

    private final ArrayList<ShowModel> mShows = new ArrayList<>();

    public ShowsModel(JSONObject json) {
        super(json);
        JSONArray shows = mJson.optJSONArray("shows");
        // A missing array gives an empty list. A non-object entry becomes a show with empty
        // fields.
        for (int i = 0; shows != null && i < shows.length(); i++) {
            mShows.add(new ShowModel(shows.optJSONObject(i)));
        }
    }

    public ArrayList<ShowModel> getAllShows() {
        return mShows;
    }
}
