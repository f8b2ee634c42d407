/*
 * Robolectric tests of push handling. push() builds intents that deliver() starts on
 * MyFirebaseMessagingService; deliverGcm() instead sends a broadcast, which GcmBroadcastReceiver
 * turns into a start of GcmIntentService, and then runs that service's handler in the test thread.
 * Each test then checks one of four things: the shadow NotificationManager, a notification's saved
 * content intent, LogService's logging switches, or the preferences the service wrote. setUp
 * resets the app's static state first, so the foreground flag and the per-type last-shown times
 * never carry over from an earlier test.
 */
package com.solnotro.flirtogram;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        Statics.reset();
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Reads the arguments as key, value, key, value, so every extra is a String, the type
     * included. An odd count throws ArrayIndexOutOfBoundsException on the missing value.
     */
    static Intent push(String... keysAndValues) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyFirebaseMessagingService.class);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        return intent;
    }

    /** Delivers a push as FCM does: the service is started with the push's intent. */
    static void deliver(Intent push) {
        // create() runs before startCommand (flags 0, start id 1), in the platform's order. The
        // push is handled while the command runs, so its notification is already posted when this
        // returns.
        Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);
    }

    @Test
    public void firebasePushPostsNotificationUnderItsType() {
        deliver(push("type", "1", "msg", "Hi there", "sender_id", "\"123\"", "title", "Anna",
                "chat_id", "c7", "section", "Chat"));

        // The notification id is the push type: type 1 is read back as id 1, just as types 7 and
        // 99 are in the tests below.
        Notification n = shadowOf(notifications).getNotification(1);
        assertEquals("Anna", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hi there", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(n.getLargeIcon());
        Intent content = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(FDCActivity.class.getName(), content.getComponent().getClassName());
        assertEquals("Chat", content.getStringExtra("section"));
        assertEquals("1", content.getStringExtra("pushType"));
        assertEquals("c7", content.getStringExtra("chatId"));
        // The quoted sender_id "\"123\"" is expected back as 12300, just as "5" comes back as 500
        // in the GCM test.
        assertEquals("12300", content.getStringExtra("p_sender_id"));
        // The default of true makes this pass only when the service wrote isMass as false, not
        // when it left the extra out.
        assertFalse(content.getBooleanExtra("isMass", true));
    }

    @Test
    public void nothingIsShownWhileTheAppIsInTheForeground() {
        // setup() takes the activity to resumed, so the first push posts nothing. pause() ends the
        // foreground, and the same push then raises the count from 0 to 1.
        ActivityController<FDCActivity> activity = Robolectric.buildActivity(FDCActivity.class).setup();
        deliver(push("type", "99", "msg", "Hi"));
        assertEquals(0, shadowOf(notifications).size());
        activity.pause();
        deliver(push("type", "99", "msg", "Hi"));
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void servicePushesSwitchLoggingAndShowNothing() {
        // Traced switches: 1001 turns locker logging on and 1003 turns counters logging on. Then
        // 1000 turns locker logging off and 1002 turns counters logging off. Each leaves the other
        // flag as it was, and none of them posts a notification.
        deliver(push("type", "1001"));
        deliver(push("type", "1003"));
        assertTrue(LogService.getLockerLogging(app) && LogService.getCountersLogging(app));
        deliver(push("type", "1000"));
        assertFalse(LogService.getLockerLogging(app));
        assertTrue(LogService.getCountersLogging(app));
        deliver(push("type", "1002"));
        assertFalse(LogService.getCountersLogging(app));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void aTypeThatIsNoNumberIsShownAsAnUndefinedPush() {
        // A type that is not a number falls back to 99 on both paths, so both notifications land
        // under id 99. cancelAll between the two deliveries makes the second read see the GCM
        // notification.
        deliver(push("type", "chat", "msg", "Hi"));
        assertEquals("99", shadowOf(shadowOf(notifications).getNotification(99).contentIntent)
                .getSavedIntent().getStringExtra("pushType"));
        notifications.cancelAll();
        deliverGcm("type", "chat", "msg", "Hi");
        assertEquals("99", shadowOf(shadowOf(notifications).getNotification(99).contentIntent)
                .getSavedIntent().getStringExtra("pushType"));
    }

    @Test
    public void newTokenIsSavedWithTheAppVersion() {
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("token-1");
        android.content.SharedPreferences prefs = app.getSharedPreferences("FDCActivity", Context.MODE_PRIVATE);
        assertEquals("token-1", prefs.getString("registration_id", null));
        assertEquals(1, prefs.getInt("6.0", -1));
    }

    /**
     * Delivers a GCM push: the broadcast reaches GcmBroadcastReceiver, which starts GcmIntentService
     * under a wake lock; the service's worker then handles the intent. Returns the wake lock.
     */
    static PowerManager.WakeLock deliverGcm(String... keysAndValues) {
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            gcm.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        Application app = RuntimeEnvironment.getApplication();
        app.sendOrderedBroadcast(gcm, null);
        // The ordered broadcast is only queued. Idling the main looper runs the receiver, which
        // starts the service and takes the wake lock.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        // onHandleIntent runs in the test thread instead of the IntentService worker, so handling
        // and the lock release are finished when this returns.
        Robolectric.buildIntentService(GcmIntentService.class, started).create().get().onHandleIntent(started);
        return wakeLock;
    }

    @Test
    public void gcmPushReachesItsServiceAndReleasesTheWakeLock() {
        PowerManager.WakeLock wakeLock = deliverGcm("type", "7", "msg", "A gift", "sender_id", "5", "title", "Oleg");
        Notification n = shadowOf(notifications).getNotification(7);
        assertEquals("Oleg", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A gift", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(n.getLargeIcon());
        assertEquals("500", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("p_sender_id"));
        // The lock that deliverGcm saw held is released once the push has been handled.
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void cancelPushRemovesAllNotifications() {
        deliver(push("type", "1", "msg", "Hi"));
        deliver(push("type", "7", "msg", "Gift"));
        FDCActivity activity = Robolectric.buildActivity(FDCActivity.class).create().get();
        MyFirebaseMessagingService.cancelPush(activity);
        assertEquals(0, shadowOf(notifications).size());

        // Either service's cancelPush clears notifications the other service posted. Here GCM's
        // cancelPush removes a push the Firebase service showed.
        deliver(push("type", "99", "msg", "Hi"));
        GcmIntentService.cancelPush(activity);
        assertEquals(0, shadowOf(notifications).size());
    }
}
