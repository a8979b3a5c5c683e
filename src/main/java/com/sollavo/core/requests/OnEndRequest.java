package com.sollavo.core.requests;

import android.net.Uri;

/**
 * Tells the backend that playback ended, with the player's extra information and whether an error
 * ended it.
 */
public class OnEndRequest extends ModelRequest {

    public OnEndRequest(String extra, boolean isError) {
        // extra is URL-encoded and left out entirely when null. error always appears, as true or
        // false.
        super("event/on_end?error=" + isError + (extra != null ? "&extra=" + Uri.encode(extra) : ""));
    }
}
