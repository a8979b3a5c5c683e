/*
 * Parses the live stream's song list and keeps only the first entry, as the current song. The live
 * flag is read from the JSON on each call.
 */
package com.sollavo.core.models;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The songs played on the live stream, the current one first.
 */
public class PlayingSongsModel extends Model {

    private final SongModel mCurrentSong;

    public PlayingSongsModel(JSONObject json) {
        super(json);
        JSONArray songs = mJson.optJSONArray("songs");
        // A missing or empty "songs" array leaves no current song (null). A non-object first entry
        // gives a SongModel with empty fields.
        mCurrentSong = songs != null && songs.length() > 0 ? new SongModel(songs.optJSONObject(0)) : null;
    }

    public SongModel getCurrentSong() {
        return mCurrentSong;
    }

    public boolean getIsLive() {
        return mJson.optBoolean("live");
    }
}
