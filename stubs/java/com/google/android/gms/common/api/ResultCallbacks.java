// Stand-in for the Google Play services base library: receives the outcome of a PendingResult.
package com.google.android.gms.common.api;

public abstract class ResultCallbacks<R> {
    public abstract void onSuccess(R result);

    public abstract void onFailure(Status status);
}
