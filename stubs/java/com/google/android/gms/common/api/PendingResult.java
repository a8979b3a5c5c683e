// Stand-in for the Google Play services base library: the answer of a request, handed over on the main looper.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R> {
    private final R mResult;
    private final Status mFailure;

    /** A null failure means success with result. */
    public PendingResult(R result, Status failure) {
        mResult = result;
        mFailure = failure;
    }

    public void setResultCallback(final ResultCallbacks<? super R> callbacks) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mFailure == null) {
                    callbacks.onSuccess(mResult);
                } else {
                    callbacks.onFailure(mFailure);
                }
            }
        });
    }
}
