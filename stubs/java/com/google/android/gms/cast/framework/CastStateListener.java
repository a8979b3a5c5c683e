// Stand-in for the Google Cast framework library: told each time the CastState changes.
package com.google.android.gms.cast.framework;

public interface CastStateListener {
    void onCastStateChanged(int newState);
}
