/*
 * Tests push delivery end to end under Robolectric. Each push is broadcast as a GCM receive
 * intent, and the manifest's receiver must start GcmIntentService. The test then runs that
 * service's onHandleIntent itself and reads the notification posted under id 1. setUp starts
 * TestBackend with a station, clears the stored last message id and creates a PlaybackService.
 * tearDown stops that service, restores the backend and refreshes client features if a test
 * replaced them. The tests cover notification content and the tap path into TabsBaseActivity,
 * dropped repeats and suppressed messages, and which intents and feature settings allow a
 * notification.
 */
package com.sollavo.core.push;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sollavo.TestBackend;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.v2.activities.SplashActivity;
import com.sollavo.v2.activities.TabsBaseActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {
    private Application app;
    private NotificationManager notifications;
    /**
     * Captured at setup so tearDown can tell, by reference, whether a test swapped the client
     * features and must refresh them.
     */
    private ClientFeaturesModel features;
    private PlaybackService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        TestBackend.startWithStation();
        features = SollavoDataStore.getInstance().getClientFeatures();
        // Resets the stored last message id, so ids pushed in an earlier test do not count as
        // repeats here.
        PushUtils.setLastMessageId(app, "");
        // Created here so a test can start live playback on it and tearDown can stop it.
        service = Robolectric.setupService(PlaybackService.class);
    }

    @After
    public void tearDown() throws Exception {
        service.stop();
        TestBackend.restore();
        if (SollavoDataStore.getInstance().getClientFeatures() != features) {
            TestBackend.refreshFeatures();
        }
    }

    /**
     * The id is pasted in unescaped, which holds for the plain ids used here; page, showid and
     * station are what the tap test later reads back as payload.
     */
    private static String message(String id) {
        return "{\"msgID\":\"" + id + "\",\"title\":\"Breaking\",\"text\":\"Big news\",\"page\":\"RECENTSHOWS\","
                + "\"showid\":\"77\",\"station\":\"1001\"}";
    }

    // Delivered as GCM does: the manifest's receiver starts the service, which handles the intent.
    private Notification push(Intent gcm) {
        // Without this, a notification left over from an earlier push would make
        // getNotification(1) non-null even when this push posted nothing.
        notifications.cancelAll();
        app.sendBroadcast(gcm.setAction("com.google.android.c2dm.intent.RECEIVE"));
        // Runs the receiver, which only starts the service; the service itself does not run on its
        // own.
        shadowOf(getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // The started intent is handed to onHandleIntent directly, so the work runs synchronously
        // on the test thread.
        Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
        return shadowOf(notifications).getNotification(1);
    }

    private Notification push(String message) {
        return push(new Intent().putExtra("message", message));
    }

    /**
     * Polls until the backend records the push event with code=1 for this id, the event the tests
     * expect after a suppressed push.
     */
    private void awaitSuppressedEvent(final String id) throws Exception {
        TestBackend.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                for (String event : TestBackend.EVENTS) {
                    if (event.endsWith("/event/push?msgID=" + id + "&code=1")) return true;
                }
                return false;
            }
        });
    }

    @Test
    public void pushBecomesNotificationWhoseTapOpensTheDeepLink() throws Exception {
        Notification notification = push(message("m1"));
        assertEquals("Breaking", shadowOf(notification).getContentTitle().toString());
        assertEquals("Big news", shadowOf(notification).getContentText().toString());

        // The notification's PendingIntent targets SplashActivity, which must then start
        // TabsBaseActivity carrying the push payload.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        Robolectric.buildActivity(SplashActivity.class, tap).setup();
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(TabsBaseActivity.class.getName(), main.getComponent().getClassName());
        TabsBaseActivity tabs = Robolectric.buildActivity(TabsBaseActivity.class, main).setup().get();
        assertEquals("77", tabs.getUniquePayload("showid"));
        assertEquals("RECENTSHOWS", tabs.getUniquePayload("page"));
        assertEquals("1001", tabs.getUniquePayload("station"));
    }

    @Test
    public void repeatsDroppedAndSuppressedMessagesRecordedNotRemembered() throws Exception {
        assertNotNull(push(message("m1")));
        // Same msgID twice: the second push gives no notification.
        assertNull(push(message("m1")));

        TestBackend.setAppOnTop(true);
        // While the app is on top, m2 is not shown but its event is recorded; once the app leaves
        // the top, m2 notifies, so a suppressed id is not remembered as a repeat.
        assertNull(push(message("m2")));
        awaitSuppressedEvent("m2");
        TestBackend.setAppOnTop(false);
        assertNotNull(push(message("m2")));

        PlaybackServiceHelper.setLastAction(null);
        PlaybackServiceHelper.playLive(app);
        // playLive only queues a service start, so the queued intent is delivered to the existing
        // service by hand.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        TestBackend.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return service.isPlaying();
            }
        });
        // A push during playback is suppressed and recorded like one made while the app is on top.
        assertNull(push(message("m3")));
        awaitSuppressedEvent("m3");
    }

    @Test
    public void onlyRegularMessagesWithContentNotifyWhilePushIsEnabled() throws Exception {
        // An empty "message" falls back to the "default" extra, which still yields a notification.
        assertNotNull(push(new Intent().putExtra("message", "").putExtra("default", message("m4"))));
        // A deleted_messages type is dropped even when it carries a full message.
        assertNull(push(new Intent().putExtra("message_type", "deleted_messages").putExtra("message", message("m5"))));
        assertNull(push(new Intent().putExtra("other", "x")));

        // Round-trips the current features through JSON with pushEnabled set to false and serves
        // them under station 1001.
        TestBackend.write("1001/client_features.json", new JSONObject(features.toJSON().toString()).put("pushEnabled", false).toString());
        TestBackend.refreshFeatures();
        assertNull(push(message("m6")));
        // None of the dropped pushes in this test, including the one blocked by disabled push,
        // recorded an event.
        assertEquals(Collections.emptyList(), TestBackend.EVENTS);
    }
}
