/*
 * A one-shot AsyncTask: doInBackground opens an HTTP connection to the URL and reports whether it
 * answers with a code below 400. Any exception on the way counts as invalid. onPostExecute then
 * calls exactly one of the listener's two methods. Each instance can run only once, as with any
 * AsyncTask.
 */
package com.sollavo.v2.utils;

import android.os.AsyncTask;

import com.sollavo.core.utils.Logger;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Requests the URL off the main thread; a response code below 400 is a valid link. The listener is
 * called on the main thread.
 */
public class LinkChecker extends AsyncTask<Void, Void, Boolean> {

    public interface ResponseListener {
        void valid();

        void invalid();
    }

    /**
     * Applied separately to connecting and to reading, so a slow server can hold a check for about
     * twice this long.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    private final String mUrl;
    private final ResponseListener mListener;

    public LinkChecker(String url, ResponseListener listener) {
        mUrl = url;
        mListener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // For example, 200 is valid and 404 or 500 is invalid; a redirect that isn't followed
            // still counts as valid because its code is below 400.
            return connection.getResponseCode() < 400;
        } catch (Exception e) {
            Logger.logE("LinkChecker: " + mUrl + " " + e.getMessage());
            return false;
        } finally {
            if (connection != null) {
                // Runs whether the check succeeded or failed, so the connection is released either
                // way.
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean isValid) {
        // doInBackground returns only true or false, so unboxing here can't meet a null.
        if (isValid) {
            mListener.valid();
        } else {
            mListener.invalid();
        }
    }
}
