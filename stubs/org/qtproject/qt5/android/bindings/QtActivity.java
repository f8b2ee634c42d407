/*
 * Stand-in for Qt for Android's QtActivity (no registry serves Qt's Java classes): an Activity that
 * is QtNative's activity while it lives. The real one also loads Qt and the app's native library
 * and shows the Qt UI; this one loads and shows nothing.
 */
package org.qtproject.qt5.android.bindings;

import android.app.Activity;
import android.os.Bundle;

import org.qtproject.qt5.android.QtNative;

public class QtActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QtNative.setActivity(this);
    }

    @Override
    protected void onDestroy() {
        if (QtNative.activity() == this) {
            QtNative.setActivity(null);
        }
        super.onDestroy();
    }
}
