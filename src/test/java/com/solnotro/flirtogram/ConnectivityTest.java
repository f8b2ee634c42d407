/*
 * Tests the connectivity receiver that FDCActivity registers. A broadcast reaches the native
 * status callback only while the activity is in the foreground, and a missing native
 * implementation sets FDCActivity.errorInNative. The tests also cover the online check and the
 * wifi switching done through the live activity. Each broadcast is followed by idling the main
 * looper, so receivers have run before the assertions.
 */
package com.solnotro.flirtogram;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest {
    private Context app;

    @Before
    public void setUp() throws Exception {
        Statics.reset();
        NativeSide.calls.clear();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Idling the main looper runs the queued receiver before the helper returns.
     */
    private void connectivityChange() {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The InetStatus shadow records each status change in NativeSide.calls instead of calling into
     * native code.
     */
    @Test
    @Config(shadows = NativeSide.InetStatus.class)
    public void connectivityChangeReachesNativeWhileInTheForeground() {
        ActivityController<FDCActivity> activity = Robolectric.buildActivity(FDCActivity.class).setup();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = manager.getActiveNetworkInfo();
        connectivityChange();
        shadowOf(manager).setActiveNetworkInfo(null);
        connectivityChange();
        // A second offline broadcast in a row: the expected list holds only three entries, so a
        // repeated status is not passed on.
        connectivityChange();
        shadowOf(manager).setActiveNetworkInfo(wifi);
        connectivityChange();
        assertEquals("[status true, status false, status true]", NativeSide.calls.toString());

        // After pause the receiver no longer forwards changes, so the call count stays at 3.
        activity.pause();
        connectivityChange();
        assertEquals(3, NativeSide.calls.size());
        assertFalse(FDCActivity.errorInNative);
    }

    @Test
    public void missingNativeSideSetsErrorInNative() {
        // Without the shadow the native callback cannot run, and the receiver records that by
        // setting errorInNative.
        Robolectric.buildActivity(FDCActivity.class).setup();
        connectivityChange();
        assertTrue(FDCActivity.errorInNative);
    }

    @Test
    public void noActiveNetworkIsOffline() {
        Robolectric.buildActivity(FDCActivity.class).setup();
        // Robolectric starts with an active network, so the no-argument check reports online.
        assertTrue(RecieverInetStatus.getInetStatus());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(RecieverInetStatus.getInetStatus(app));
    }

    @Test
    public void wifiIsSwitchedThroughTheQtActivity() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ActivityController<FDCActivity> activity = Robolectric.buildActivity(FDCActivity.class).setup();
        assertTrue(RecieverInetStatus.setWifiDisable());
        assertFalse(wifi.isWifiEnabled());
        assertTrue(RecieverInetStatus.setWifiEnable());
        assertTrue(wifi.isWifiEnabled());
        activity.pause().stop().destroy();
        // After destroy mActivityRef is null, so with no activity to act through the switch
        // returns false.
        assertFalse("no Qt activity", RecieverInetStatus.setWifiEnabled(false));
    }
}
