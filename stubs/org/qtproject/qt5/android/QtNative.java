/*
 * Stand-in for Qt for Android's QtNative (no registry serves Qt's Java classes). It only keeps the
 * running Qt activity; the real class also loads Qt and the app's native library, and this one
 * loads nothing.
 */
package org.qtproject.qt5.android;

import android.app.Activity;

public class QtNative {
    private static Activity activity;

    public static Activity activity() {
        return activity;
    }

    public static void setActivity(Activity qtActivity) {
        activity = qtActivity;
    }
}
