package com.sollavo.core.requests;

import android.net.Uri;

import com.sollavo.core.models.ShowModel;

public class RecordEventRequest extends ModelRequest {

    /**
     * Private, so every event request is built by a factory that URL-encodes its values.
     */
    private RecordEventRequest(String path) {
        super(path);
    }

    /**
     * Records what became of a push message, e.g. code 1: received but not shown.
     */
    public static RecordEventRequest newPushIdRequest(String messageId, int code) {
        return new RecordEventRequest("event/push?msgID=" + Uri.encode(messageId) + "&code=" + code);
    }

    /**
     * Records a change of the music volume by the given number of steps while the show plays.
     */
    public static RecordEventRequest newVolumeChangedRequest(ShowModel show, int change) {
        // show must not be null, since its name is read here.
        return new RecordEventRequest("event/volume_changed?show=" + Uri.encode(show.getName())
                + "&change=" + change);
    }
}
