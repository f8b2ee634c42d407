/*
 * Smoke run that starts FDCActivity through its full launch lifecycle and prints three facts: the
 * self-registration, the foreground flag and whether LogService was started. It prints rather than
 * asserts, so it only fails if startup throws.
 */
package com.solnotro.flirtogram;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher does, under Robolectric: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        ActivityController<FDCActivity> controller = Robolectric.buildActivity(FDCActivity.class).setup();
        FDCActivity activity = controller.get();
        System.out.println("FDCActivity up and registered: " + (FDCActivity.mActivityRef.get() == activity));
        System.out.println("resumed, in the foreground: " + FDCActivity.isForeground());
        // getNextStartedService returns null when no service was started, which prints false.
        System.out.println("LogService started: " + (shadowOf(activity).getNextStartedService() != null));
    }
}
