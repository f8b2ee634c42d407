/*
 * Checks FDCActivity's lifecycle bookkeeping and the way it passes sign-in results on. The tests
 * cover self-registration in mActivityRef, the foreground flags that follow resume and pause, and
 * the rule that LogService starts on create only when logging is switched on. The SignIn shadow
 * records native sign-in callbacks, so a cancelled result shows up in NativeSide.calls.
 */
package com.solnotro.flirtogram;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import ru.solrovio.socialk12.AndroidWebBrowserK12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every test in this class runs with the SignIn shadow in place of the native sign-in callbacks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeSide.SignIn.class)
public class FDCActivityTest {
    @Before
    public void setUp() throws Exception {
        Statics.reset();
        NativeSide.calls.clear();
    }

    @Test
    public void appStartRegistersItselfFollowsForegroundAndHandsOnResults() {
        ActivityController<FDCActivity> controller = Robolectric.buildActivity(FDCActivity.class).setup();
        FDCActivity activity = controller.get();
        assertSame(activity, FDCActivity.mActivityRef.get());
        assertTrue(FDCActivity.isForeground() && RecieverInetStatus.activityForefround);
        // Statics were reset, so logging is off and create started no service.
        assertNull("logging is off", shadowOf(activity).getNextStartedService());

        controller.pause();
        // Pause clears both the activity's flag and the receiver's copy.
        assertFalse(FDCActivity.isForeground() || RecieverInetStatus.activityForefround);
        controller.resume();
        assertTrue(FDCActivity.isForeground());

        // A cancelled VK sign-in (its request code) handed to the activity reaches the sign-in code.
        activity.onActivityResult(61992, Activity.RESULT_CANCELED, new Intent());
        assertEquals("[cancelled]", NativeSide.calls.toString());
        // The stored "state" value becomes 1; the default of -1 would show that nothing was
        // stored.
        assertEquals(1, AndroidWebBrowserK12.getIntValue(activity, "state", -1));

        controller.pause().stop().destroy();
        // onDestroy sets the static field itself to null.
        assertNull(FDCActivity.mActivityRef);
    }

    @Test
    public void logServiceStartsWhenLoggingIsOn() {
        // Logging is switched on before create, and create() alone is enough because the service
        // starts in onCreate.
        LogService.setCountersLogging(RuntimeEnvironment.getApplication(), true);
        FDCActivity activity = Robolectric.buildActivity(FDCActivity.class).create().get();
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(LogService.class.getName(), started.getComponent().getClassName());
    }
}
