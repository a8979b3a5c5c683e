// Stand-in for the Google Play services base library: why a request failed.
package com.google.android.gms.common.api;

public class Status {
    private final String mStatusMessage;

    public Status(String statusMessage) {
        mStatusMessage = statusMessage;
    }

    public String getStatusMessage() {
        return mStatusMessage;
    }
}
