/*
 * Tests that only the first LogJobService job runs the shared static logging thread. Later starts
 * finish their job at once, and stopping a job asks for a reschedule.
 */
package com.solnotro.flirtogram;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LogJobServiceTest {
    @Test
    public void firstStartRunsTheThreadLaterOnesFinishAtOnce() {
        LogJobService first = Robolectric.buildService(LogJobService.class).create().get();
        // Returning true keeps the job open while the static thread runs, so the job is not yet
        // finished.
        assertTrue(first.onStartJob(null));
        assertTrue(LogJobService.thread.isAlive());
        assertFalse(shadowOf(first).getIsJobFinished());

        LogJobService later = Robolectric.buildService(LogJobService.class).create().get();
        // The thread already exists, so this job returns false and is marked finished at once.
        assertFalse(later.onStartJob(null));
        assertTrue(shadowOf(later).getIsJobFinished());
        assertTrue("stop asks for a reschedule", later.onStopJob(null));
    }
}
