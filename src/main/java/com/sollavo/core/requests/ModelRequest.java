/*
 * Subclasses choose the path and, by overriding parseModel, the model. send builds the URL at call
 * time, runs the request on OkHttp's queue and funnels each outcome through deliver. deliver logs
 * failures and, if a handler is set, posts the callback to the main thread.
 */
package com.sollavo.core.requests;

import android.os.Handler;
import android.os.Looper;

import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.Model;
import com.sollavo.core.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A GET of {baseUrl}/{stationId}/{path} on the station's backend. The answer reaches the handler
 * on the main thread.
 */
public class ModelRequest {

    public interface ResponseHandler {
        void onSuccess(ModelRequest request, Model model);

        void onFailure(ModelRequest request, Throwable error, String content);
    }

    /**
     * One client is shared by all requests and created on the first send.
     */
    private static OkHttpClient sClient;

    private final String mPath;
    private ResponseHandler mHandler;

    public ModelRequest(String path) {
        mPath = path;
    }

    public void setHandler(ResponseHandler handler) {
        mHandler = handler;
    }

    /**
     * Makes the model of the answer; requests that are only acknowledged have none.
     */
    protected Model parseModel(JSONObject json) throws JSONException {
        return null;
    }

    /**
     * Read at send time, so a station change affects later sends; e.g. backend B, station 42 and
     * path on_play give B/42/on_play.
     */
    protected String getUrl() {
        return AppConfigDataStore.getInstance().getBackendUrl() + "/"
                + SollavoDataStore.getInstance().getCurrentStationId() + "/" + mPath;
    }

    public void send() {
        Request request = new Request.Builder().url(getUrl()).build();
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(null, e, null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read before the status check, so an error response's text still
                // reaches onFailure as content.
                String content = response.body().string();
                if (!response.isSuccessful()) {
                    deliver(null, new IOException("Response code: " + response.code()), content);
                    return;
                }
                try {
                    // A null model from parseModel still counts as success, since success is
                    // decided only by the absence of an error.
                    deliver(parseModel(new JSONObject(content)), null, content);
                } catch (JSONException e) {
                    deliver(null, e, content);
                }
            }
        });
    }

    private void deliver(final Model model, final Throwable error, final String content) {
        if (error != null) {
            Logger.logW("Request " + mPath + " failed: " + error);
        }
        // The handler is read when the answer arrives, so one set after send but before the answer
        // still gets it.
        final ResponseHandler handler = mHandler;
        if (handler == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    handler.onSuccess(ModelRequest.this, model);
                } else {
                    handler.onFailure(ModelRequest.this, error, content);
                }
            }
        });
    }

    /**
     * Synchronized so that two first sends on different threads cannot create two clients.
     */
    private static synchronized OkHttpClient getClient() {
        if (sClient == null) {
            sClient = new OkHttpClient();
        }
        return sClient;
    }
}
