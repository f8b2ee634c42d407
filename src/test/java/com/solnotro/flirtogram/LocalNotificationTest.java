/*
 * Tests LocalNotification. A notification is posted only when it has both a title and a text; it
 * is ongoing, can be replaced in place and can be hidden. A LocalNotificationRemoveService,
 * started by the constructor, clears it when the task is removed. The tests also check the helpers
 * that report whether a package is installed and whether a vip process is running.
 */
package com.solnotro.flirtogram;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    private Context app;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void ongoingNotificationIsPostedReplacedAndRemoved() {
        // Constructing with id 12 starts LocalNotificationRemoveService, which is checked before
        // anything is shown.
        LocalNotification local = new LocalNotification(app, 12);
        assertEquals(LocalNotificationRemoveService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        local.setTitle("Title");
        local.setText("First");
        local.setScreen("Chat");
        local.setLargeIcon("male_1");
        local.show();
        Notification n = shadowOf(notifications).getNotification(12);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(n.getLargeIcon() != null);
        // The screen set with setScreen travels in the content intent as the "section" extra.
        assertEquals("Chat", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("section"));

        local.setText("Second");
        local.update();
        // update() reposts under the same id 12, so one notification is replaced rather than a
        // second one added.
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("Second", shadowOf(notifications).getNotification(12).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        local.hide();
        assertEquals(0, shadowOf(notifications).size());

        local.show();
        // Removing the task through the service cancels the shown notification.
        Robolectric.buildService(LocalNotificationRemoveService.class).create().get().onTaskRemoved(null);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void nothingIsPostedWithoutTitleAndText() {
        LocalNotification local = new LocalNotification(app);
        local.setTitle("Title");
        local.show();
        // An empty title counts as missing, just like an unset text; neither show() posts anything
        // under id 100.
        local.setTitle("");
        local.setText("Text");
        local.show();
        assertNull(shadowOf(notifications).getNotification(100));
    }

    @Test
    public void installedAndVipAppChecks() {
        assertTrue(LocalNotification.appInstalled(app, app.getPackageName()));
        // A package name that is not installed reports false.
        assertFalse(LocalNotification.appInstalled(app, "com.solnotro.vip"));

        LocalNotification local = new LocalNotification(app);
        // With no process named com.solnotro.vip in the running list this returns true; once such
        // a process is listed it returns false.
        assertTrue(local.vipAppIsRunning());
        ActivityManager.RunningAppProcessInfo vip = new ActivityManager.RunningAppProcessInfo();
        vip.processName = "com.solnotro.vip";
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(vip));
        assertFalse(local.vipAppIsRunning());
    }
}
