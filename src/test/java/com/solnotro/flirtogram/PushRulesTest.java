/*
 * Tests the rules that decide whether an incoming push becomes a notification, and what that
 * notification shows. Pushes are built and delivered through PushTest's push, deliver and
 * deliverGcm helpers; each notification is read back by id, which equals the push type in these
 * tests. Settings and counters live in the push_params preferences, and a static map of per-type
 * display times throttles repeats, which Statics.clearThrottle empties between deliveries. The
 * tests cover the saved type list, the three-second throttle, the sender blacklist, the event-id
 * requirement, Russian plural counters, the GCM path and its wake lock, and the avatar download
 * with bundled fallback art.
 */
package com.solnotro.flirtogram;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Map;

import static com.solnotro.flirtogram.PushTest.deliver;
import static com.solnotro.flirtogram.PushTest.push;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode gives the bitmaps real pixels, so icon colours and sizes can be read back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushRulesTest {
    private Context app;
    private NotificationManager notifications;
    private SharedPreferences params;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        Statics.reset();
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Mode 0 is Context.MODE_PRIVATE; this file holds the type list, counters and gender that
        // the rules read.
        params = app.getSharedPreferences("com.companyk12.FDCActivity.push_params", 0);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    private String text(int id) {
        Notification n = shadowOf(notifications).getNotification(id);
        // Returns null when nothing was posted under that id, so a dropped push reads as null.
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void savedTypeListDecidesTypesBelow99() {
        params.edit().putString("typesList", "7,40").commit();
        deliver(push("type", "1", "msg", "message"));
        deliver(push("type", "7", "msg", "gift"));
        deliver(push("type", "100", "msg", "news"));
        assertNull(text(1));
        assertEquals("gift", text(7));
        // With the list "7,40", type 1 is dropped because it is not listed, type 7 is shown, and
        // type 100 is outside the listed range, so it is shown regardless.
        assertEquals("news", text(100));
    }

    @Test
    public void aTypeIsShownAgainOnlyAfterThreeSeconds() throws Exception {
        deliver(push("type", "99", "msg", "first"));
        deliver(push("type", "99", "msg", "second"));
        deliver(push("type", "100", "msg", "other type"));
        assertEquals("first", text(99));
        assertEquals("other type", text(100));

        @SuppressWarnings("unchecked")
        Map<Integer, Long> shown = (Map<Integer, Long>) Statics.field(MyFirebaseMessagingService.class, "lastNotificationTimes").get(null);
        // The map stores seconds; back-dating type 99 by exactly three seconds makes the next push
        // of that type due again.
        shown.put(99, System.currentTimeMillis() / 1000L - 3);
        deliver(push("type", "99", "msg", "third"));
        assertEquals("third", text(99));
    }

    @Test
    public void blacklistedSendersAreDropped() throws Exception {
        // With "12300" in the blacklist, a push from sender 123 is dropped while sender 124
        // passes.
        app.getSharedPreferences("com.companyk12.FDCActivity.push_params_blacklist", 0).edit()
                .putStringSet("sender_ids", Collections.singleton("12300")).commit();
        deliver(push("type", "99", "msg", "blocked", "sender_id", "123"));
        assertNull(text(99));
        Statics.clearThrottle();
        deliver(push("type", "99", "msg", "allowed", "sender_id", "124"));
        assertEquals("allowed", text(99));
    }

    @Test
    public void eventTypesNeedAnEventIdUnlessMass() throws Exception {
        // Each dropped push still takes its type's throttle slot, so the slot is cleared between.
        deliver(push("type", "40", "msg", "no id"));
        Statics.clearThrottle();
        // An empty id as it arrives from a parcel: equal to "" but not the same object.
        deliver(push("type", "40", "msg", "empty id", "event_id", new String()));
        // Both the missing id and the empty id leave nothing under type 40.
        assertNull(text(40));
        Statics.clearThrottle();
        // is_mass "1" exempts the push from needing an event id.
        deliver(push("type", "40", "msg", "mass", "is_mass", "1"));
        assertEquals("mass", text(40));
        Statics.clearThrottle();
        deliver(push("type", "40", "msg", "with id", "event_id", "e1"));
        assertEquals("with id", text(40));
    }

    @Test
    public void countersChoosePluralFormsAndTitle() throws Exception {
        deliver(push("type", "1", "msg", "hello", "sender_id", "1", "title", "Anna"));
        assertEquals("hello", text(1));
        Statics.clearThrottle();
        deliver(push("type", "1", "msg", "hello", "sender_id", "2", "title", "Boris"));
        Notification n = shadowOf(notifications).getNotification(1);
        // A second sender switches the notification to a counter: the title becomes the app name
        // and the text becomes a count.
        assertEquals(app.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("2 новых сообщения", text(1));

        int[] counts = {1, 4, 5, 20, 21, 22, 25, 30, 111};
        String[] forms = {"новое сообщение", "новых сообщения", "новых сообщений", "новых сообщений",
                "новое сообщение", "новых сообщения", "новых сообщений", "новых сообщений", "новое сообщение"};
        params.edit().remove("sender_ids_talk").commit();
        for (int i = 0; i < counts.length; i++) {
            // The stored count is set one below the target, and the push adds one; for example, a
            // stored 20 gives 21, which takes the singular form.
            params.edit().putInt("countOfNewMessagestalk", counts[i] - 1).commit();
            Statics.clearThrottle();
            deliver(push("type", "1", "msg", ""));
            assertEquals(counts[i] + " " + forms[i], text(1));
        }
        params.edit().putInt("countOfNewMessagesgift", 2).commit();
        deliver(push("type", "7", "msg", "", "sender_id", "1"));
        // The gift counter works the same way: a stored 2 plus this push gives 3 with the gift
        // form.
        assertEquals("3 новых подарка", text(7));
    }

    @Test
    public void gcmPathAppliesTheSameRulesAndAlwaysReleasesItsWakeLock() throws Exception {
        ActivityController<FDCActivity> activity = Robolectric.buildActivity(FDCActivity.class).setup();
        // Even a push that arrives while the activity is visible ends with the wake lock released.
        assertFalse(PushTest.deliverGcm("type", "99", "msg", "while visible").isHeld());
        activity.pause();
        // deleted_messages pushes are ignored, and the type-40 push with no event id is dropped,
        // so nothing is posted.
        PushTest.deliverGcm("type", "99", "msg", "deleted", "message_type", "deleted_messages");
        PushTest.deliverGcm("type", "40", "msg", "no event id");
        assertEquals(0, shadowOf(notifications).size());
        Statics.clearThrottle();
        PushTest.deliverGcm("type", "40", "msg", "event", "event_id", "e1");
        // The second event arrives inside type 40's three-second window, so the first text stays.
        PushTest.deliverGcm("type", "40", "msg", "too soon", "event_id", "e2");
        assertEquals("event", text(40));
    }

    private int largeIconColor(int id) {
        Notification n = shadowOf(notifications).getNotification(id);
        Bitmap icon = ((BitmapDrawable) n.getLargeIcon().loadDrawable(app)).getBitmap();
        // Reads the centre pixel, which lies inside the drawn art.
        return icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
    }

    @Test
    public void avatarIsDownloadedOrFallsBackToBundledArt() throws Exception {
        // A 20x10 solid green PNG, so its 2:1 aspect and its colour can be recognised in the icon.
        Bitmap avatar = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        avatar.eraseColor(Color.GREEN);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        avatar.compress(Bitmap.CompressFormat.PNG, 100, png);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/avatar", exchange -> {
            // Not image/*: the JVM would hand back an image producer rather than a stream.
            exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(png.toByteArray());
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();

        deliver(push("type", "100", "msg", "m", "img", "\"" + base + "/avatar\""));
        Bitmap icon = ((BitmapDrawable) shadowOf(notifications).getNotification(100).getLargeIcon().loadDrawable(app)).getBitmap();
        // The URL wrapped in quotes is still fetched, and the icon keeps the source's 2:1
        // width-to-height ratio.
        assertEquals(2 * icon.getHeight(), icon.getWidth());
        assertEquals(Color.GREEN, largeIconColor(100));

        // HttpServer answers an unregistered path with 404, so this push falls back to bundled
        // art.
        deliver(push("type", "599", "msg", "m", "img", base + "/missing"));
        assertEquals(Color.rgb(239, 108, 0), largeIconColor(599));

        // With the saved gender changed, the fallback uses different bundled art with a different
        // centre colour.
        params.edit().putString("gender", "other").commit();
        deliver(push("type", "101", "msg", "m", "img", base + "/missing"));
        assertEquals(Color.rgb(136, 14, 79), largeIconColor(101));
    }
}
