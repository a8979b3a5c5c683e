// Stand-in for the Google Play services base library: a failed connection's result (connecting never fails here).
package com.google.android.gms.common;

public class ConnectionResult {
    private ConnectionResult() {
    }
}
