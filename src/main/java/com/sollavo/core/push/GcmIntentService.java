/*
 * Handles Google Cloud Messaging intents that GcmBroadcastReceiver passes on, and turns data
 * messages into at most one status-bar notification. The "message" payload, or the "default" one,
 * is parsed as JSON and gated in order: the client push feature flag, then a repeat check against
 * PushUtils' last stored message id. A message that passes both is dropped if the app is in the
 * foreground or audio is playing, and a RecordEventRequest reports it instead. Otherwise a
 * notification is shown whose tap opens the app's launch activity, with the deep-link fields as an
 * extra. The wakeful intent is completed for every non-null intent.
 */
package com.sollavo.core.push;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.requests.RecordEventRequest;
import com.sollavo.v2.activities.SplashActivity;
import com.nobexinc.v2.rc.R;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {
    private final static String TAG = GcmIntentService.class.getSimpleName();

    /**
     * A fixed id, so each new push notification replaces the one shown before it.
     */
    private final static int NOTIFICATION_ID = 1;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent returns before completeWakefulIntent, since there is nothing to complete.
        if(intent == null){
            Log.e(TAG,"onHandleIntent. Intent argument is null. Can't continue.");
            return;
        }
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        Log.d(TAG, "Message type received: " + messageType);

        if (extras != null && !extras.isEmpty()) {
            // Send-error and deleted message types are deliberately ignored, but they still reach
            // the wake-lock release below.
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                handlePush(extras);
            }
        }
        // Releases the wake lock that the wakeful receiver took when it started this service.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void handlePush(Bundle extras) {
        String message = extras.toString();
        Log.d(TAG, "Received bundle: " + message);
        String content = extras.getString("message");
        // Falls back to the "default" key when "message" is missing or empty; a payload with
        // neither is dropped silently.
        if (TextUtils.isEmpty(content)) {
            content = extras.getString("default");
        }
        if (!TextUtils.isEmpty(content)) {
            handleContent(content);
        }
    }

    /**
     * Returns true when the app is in the foreground or PlaybackService reports playing; either
     * one suppresses the notification.
     */
    private boolean shouldnotShowNotification(Context context) {
        boolean shouldNotShow = false;
        boolean isPlaying = PlaybackService.getInstance() != null && PlaybackService.getInstance().isPlaying();
        boolean isAppInForeground = GcmRegisterUtils.checkAppInForeground(context);
        Log.d(TAG, "isPlaying = " + isPlaying + ". Is app in foreground  - " + isAppInForeground);
        if (isAppInForeground || isPlaying) {
            shouldNotShow = true;
        }
        return shouldNotShow;
    }

    private void handleContent(String content) {
        try {
            ClientFeaturesModel clientFeatures = SollavoDataStore.getInstance().getClientFeatures();
            if (clientFeatures != null && clientFeatures.isPushEnabled()) {
                Log.d(TAG, "enabled=" + clientFeatures.isPushEnabled());
                try {
                    // optString gives an empty string for missing keys, so every field is non-null
                    // for the equality check and the notification builder.
                    JSONObject obj = new JSONObject(content);
                    String msgID = obj.optString("msgID");
                    String topicID = obj.optString("topicID");
                    String title = obj.optString("title");
                    String text = obj.optString("text");
                    JSONObject deepObj = generateDeepObject(obj);
                    String lastMsgID = PushUtils.getLastMessageId(this);
                    // Only the most recently shown id is remembered, so a repeat is caught only if
                    // it matches that one id.
                    if (!lastMsgID.equals(msgID)) {
                        if (shouldnotShowNotification(this)) {
                            Log.d(TAG, "GCM message ignored");
                            // Suppressed messages are reported with the code 1 and are not stored
                            // as the last id, so a later re-delivery can still be shown.
                            RecordEventRequest request = RecordEventRequest.newPushIdRequest
                                    (msgID, 1);
                            request.send();
                        } else {
                            showPushNotification(title, text, deepObj);
                            // The id is saved only after the notification is posted, so a failure
                            // while building it lets a retry through.
                            PushUtils.setLastMessageId(this, msgID);
                        }
                    } else {
                        Log.d(TAG, "Message repeat of: " + lastMsgID);
                    }
                } catch (Exception ex) {
                    Log.d(TAG, "EX: " + ex);
                }
            } else {
                boolean isEnabled = clientFeatures != null && clientFeatures.isPushEnabled();
                Log.d(TAG, "enabled=" + isEnabled);
                Log.d(TAG, "User is null");
            }
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Copies the deep-link keys into a new object. "page" and "station" are always written, even
     * as empty strings, and the rest only when non-empty. For example, {"page":"home","link":""}
     * yields {"page":"home","station":""}.
     */
    private JSONObject generateDeepObject(JSONObject obj) throws JSONException {
        String page = obj.optString("page");
        String link = obj.optString("link");
        String clickUrl = obj.optString("clickurl");
        String showId = obj.optString("showid");
        String stationId = obj.optString("station");
        String source = obj.optString("source");
        JSONObject deepObj = new JSONObject();
        deepObj.put("page", page);
        deepObj.put("station", stationId);
        if (!TextUtils.isEmpty(link)) {
            deepObj.put("link", link);
        }
        if (!TextUtils.isEmpty(clickUrl)) {
            deepObj.put("clickurl", clickUrl);
        }
        if (!TextUtils.isEmpty(showId)) {
            deepObj.put("showid", showId);
        }
        if (!TextUtils.isEmpty(source)) {
            deepObj.put("source", source);
        }
        return deepObj;
    }

    public void showPushNotification(String title, String text, JSONObject deepObj) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        Notification n = createPushNotification(title, text, deepObj);
        mNotificationManager.notify(NOTIFICATION_ID, n);
    }

    public Notification createPushNotification(String title, String text, JSONObject deepObj) {
        // Opens the package's own launch activity and falls back to SplashActivity when the
        // package manager returns none.
        Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(
                getPackageName());
        if (notificationIntent == null) {
            notificationIntent = new Intent(this, SplashActivity.class);
        }

        // CLEAR_TOP removes activities above an existing instance of the target, so the tap lands
        // on it with the new extras.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra(SplashActivity.NOTIFICATION_PARAMS, deepObj.toString());
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // extras, so the single notification always carries the latest deep-link object.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this,
                        0,
                        notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        // Big-text style lets long message text show in full when the notification is expanded.
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(text);
        // Auto-cancel removes the notification on tap; only the default sound is enabled.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_notification)
                        .setLargeIcon(
                                BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher
                                ))
                        .setDefaults(Notification.DEFAULT_SOUND)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setStyle(style)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent);
        return builder.build();
    }
}
