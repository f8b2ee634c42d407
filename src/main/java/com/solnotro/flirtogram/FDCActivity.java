/*
 * Main activity that hosts the Qt UI and keeps state about itself in static fields. onCreate
 * publishes a weak reference to itself, registers a connectivity receiver and, when logging is
 * enabled, starts LogService. onDestroy unregisters the receiver and clears the reference.
 * onResume and onPause keep its own foreground flag and RecieverInetStatus.activityForefround
 * equal. Activity results are passed on to AndroidWebBrowserK12, and two getters read the system
 * bar heights from platform resources.
 */
package com.solnotro.flirtogram;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;

import org.qtproject.qt5.android.bindings.QtActivity;

import ru.solrovio.socialk12.AndroidWebBrowserK12;

import java.lang.ref.WeakReference;

/**
 * The app's main activity, hosting the Qt UI. Services and receivers reach it through the static
 * members while it lives.
 */
public class FDCActivity extends QtActivity {
    public static WeakReference<FDCActivity> mActivityRef = null;
    public static boolean errorInNative = false;
    private static boolean foreground = false;

    private final RecieverInetStatus inetStatusReceiver = new RecieverInetStatus();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A weak reference lets the activity be garbage-collected even though a static field
        // points at it.
        mActivityRef = new WeakReference<FDCActivity>(this);
        // Unregistered in onDestroy; the register and unregister calls must stay paired or the
        // receiver stays attached after the activity is gone.
        registerReceiver(inetStatusReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        if (LogService.getNeedLogging(this)) {
            startService(new Intent(this, LogService.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The chained assignment sets both flags to true in one statement, so they always agree.
        foreground = RecieverInetStatus.activityForefround = true;
    }

    @Override
    protected void onPause() {
        foreground = RecieverInetStatus.activityForefround = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(inetStatusReceiver);
        // The field itself becomes null, not just its referent, so readers must null-check the
        // field before calling get().
        mActivityRef = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AndroidWebBrowserK12.onActivityResult(this, requestCode, resultCode, data);
    }

    public static boolean isForeground() {
        return foreground;
    }

    public static int getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is turned into an unchecked exception, so callers get no checked
            // exception to handle.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * The status bar's height in pixels, so an ad can clear it.
     */
    public float getTopShift() {
        return systemDimension("status_bar_height");
    }

    /**
     * The navigation bar's height in pixels.
     */
    public float getBottomShift() {
        return systemDimension("navigation_bar_height");
    }

    private float systemDimension(String name) {
        // getIdentifier returns 0 when the platform has no dimension of that name; the method then
        // returns 0 pixels instead of failing the lookup.
        int id = getResources().getIdentifier(name, "dimen", "android");
        return id == 0 ? 0 : getResources().getDimension(id);
    }
}
