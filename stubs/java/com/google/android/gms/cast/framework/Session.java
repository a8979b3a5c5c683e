// Stand-in for the Google Cast framework library: a session with a receiver.
package com.google.android.gms.cast.framework;

public abstract class Session {
    private final String mDeviceName;
    boolean mConnected;

    Session(String deviceName) {
        mDeviceName = deviceName;
    }

    public boolean isConnected() {
        return mConnected;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + mDeviceName + ")";
    }
}
