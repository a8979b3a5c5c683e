package com.sollavo.core.requests;

import android.location.Location;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.PrerollModel;
import com.sollavo.core.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells the backend that playback starts, with the listener's last known location; the answer is
 * the preroll to play first.
 */
public class OnPlayRequest extends ModelRequest {

    public OnPlayRequest() {
        super("on_play");
    }

    @Override
    protected String getUrl() {
        // With no known location the plain URL is sent. Otherwise the coordinates go in the query,
        // e.g. ?lat=1.5&lon=2.0.
        Location location = Utils.getCurrentLocation();
        if (location == null) {
            return super.getUrl();
        }
        return super.getUrl() + "?lat=" + location.getLatitude() + "&lon=" + location.getLongitude();
    }

    @Override
    protected Model parseModel(JSONObject json) throws JSONException {
        return new PrerollModel(json);
    }
}
