/*
 * Robolectric tests of UrlListener, the activity that a VIEW intent for the app's scheme reaches.
 * It saves the link in preferences and then finishes. When FDCActivity.mActivityRef holds no live
 * activity it starts a new FDCActivity; otherwise it restarts the running activity's own intent.
 */
package com.solnotro.flirtogram;

import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.WeakReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UrlListenerTest {
    @Before
    public void setUp() throws Exception {
        // This clears FDCActivity.mActivityRef, so the first open() finds no running app.
        Statics.reset();
    }

    private UrlListener open(String url) {
        return Robolectric.buildActivity(UrlListener.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(url))).create().get();
    }

    @Test
    public void deepLinkIsSavedAndOpensTheApp() {
        UrlListener listener = open("flirtogram://profile/42?ref=mail%20x");
        // Only the part after "flirtogram:" is saved, and it stays URL-encoded, with %20
        // unchanged.
        assertEquals("//profile/42?ref=mail%20x",
                listener.getSharedPreferences("com.companyk12.FDCActivity.openUrlPath", 0).getString("url", null));
        assertEquals(FDCActivity.class.getName(), shadowOf(listener).getNextStartedActivity().getComponent().getClassName());
        assertTrue(listener.isFinishing());

        // The main activity was collected without being destroyed: a fresh one is started too.
        FDCActivity.mActivityRef = new WeakReference<>(null);
        listener = open("flirtogram://chat");
        assertEquals(FDCActivity.class.getName(), shadowOf(listener).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRunningAppIsBroughtForwardWithItsIntent() {
        FDCActivity running = Robolectric.buildActivity(FDCActivity.class).setup().get();
        UrlListener listener = open("flirtogram://chat");
        // assertSame requires the running activity's intent object itself, not a new intent to the
        // same class.
        assertSame(running.getIntent(), shadowOf(listener).getNextStartedActivity());
    }
}
