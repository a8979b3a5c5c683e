package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollavo.core.player.streamer.StreamingConsts;
import com.sollavo.core.utils.DateHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A show read from the backend's JSON, passed between components as that JSON's text.
 */
public class ShowModel extends Model implements Parcelable {

    public ShowModel(JSONObject json) {
        super(json);
    }

    public String getName() {
        return mJson.optString("name");
    }

    public String getDescription() {
        return mJson.optString("description");
    }

    public String getImageUrl() {
        return mJson.optString("imageUrl");
    }

    public String getStreamUrl() {
        return mJson.optString("streamUrl");
    }

    public StreamingConsts.StreamType getStreamUrlType() {
        // A missing type reads as 0 before StreamType.parse.
        return StreamingConsts.StreamType.parse(mJson.optInt("streamUrlType"));
    }

    /**
     * Null when the show has no preroll, so the callers' null checks play the content directly.
     */
    public String getPrerollUrl() {
        String url = mJson.optString("prerollUrl");
        return url.length() > 0 ? url : null;
    }

    public StreamingConsts.StreamType getPrerollUrlType() {
        return StreamingConsts.StreamType.parse(mJson.optInt("prerollUrlType"));
    }

    /**
     * The show's SoundCloud page, opened when its stream can't be played in the app.
     */
    public String getLawStreamUrl() {
        return mJson.optString("lawStreamUrl");
    }

    public boolean isLive() {
        return mJson.optBoolean("live");
    }

    public boolean isEndless() {
        return mJson.optBoolean("endless");
    }

    /**
     * The contact details of the show ("email", "phone"), null when it has none.
     */
    public JSONObject getGetInTouch() {
        return mJson.optJSONObject("getInTouch");
    }

    /**
     * An endless show is always on air; otherwise its start and end times (in millis) tell.
     */
    public DateHelper.Tense getTense() {
        long now = System.currentTimeMillis();
        // Missing times read as 0, so a show that is not endless and has no times is PAST. The end
        // is exclusive: with start 1000 and end 2000, a now of 2000 is PAST.
        long start = mJson.optLong("startTime");
        if (isEndless() || (start <= now && now < mJson.optLong("endTime"))) {
            return DateHelper.Tense.ONGOING;
        }
        return now < start ? DateHelper.Tense.FUTURE : DateHelper.Tense.PAST;
    }

    // A show read back from an intent is the same show as the one it was written from.
    @Override
    public boolean equals(Object other) {
        // Equal only when the serialized texts match exactly, key order included.
        return other instanceof ShowModel && mJson.toString().equals(((ShowModel) other).mJson.toString());
    }

    @Override
    public int hashCode() {
        // Follows equals; the JSON is serialized on every call.
        return mJson.toString().hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the JSON text is written, and createFromParcel reads back that single string.
        dest.writeString(mJson.toString());
    }

    public static final Parcelable.Creator<ShowModel> CREATOR = new Parcelable.Creator<ShowModel>() {
        @Override
        public ShowModel createFromParcel(Parcel source) {
            try {
                return new ShowModel(new JSONObject(source.readString()));
            } catch (JSONException e) {
                // Unreadable text gives an empty show rather than failing the unparcel.
                return new ShowModel(null);
            }
        }

        @Override
        public ShowModel[] newArray(int size) {
            return new ShowModel[size];
        }
    };
}
