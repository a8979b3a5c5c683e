/*
 * One song of the playing-songs list. Missing fields read as "".
 */
package com.sollavo.core.models;

import org.json.JSONObject;

public class SongModel extends Model {

    public SongModel(JSONObject json) {
        super(json);
    }

    public String getTitle() {
        return mJson.optString("title");
    }

    public String getArtist() {
        return mJson.optString("artist");
    }

    public String getImageUrl() {
        return mJson.optString("imageUrl");
    }
}
