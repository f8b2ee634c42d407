package com.solnotro.flirtogram;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Robolectric keeps the app's classes, and so their static state, from one test to the next:
 * this sets it back to what a fresh process has.
 */
final class Statics {
    /**
     * Every test should call this first.
     */
    static void reset() throws Exception {
        set(FDCActivity.class, "foreground", false);
        FDCActivity.mActivityRef = null;
        FDCActivity.errorInNative = false;
        RecieverInetStatus.activityForefround = false;
        RecieverInetStatus.inetStatusWasChecked = false;
        set(RecieverInetStatus.class, "lastActivityForefround", false);
        set(RecieverInetStatus.class, "lastInetStatus", false);
        clearThrottle();
        for (String name : new String[] {"lockerLogging", "countersLogging", "levelsLogging", "sendUrl"}) {
            set(LogService.class, name, null);
        }
        LogService.handler = null;
        // Detaches key-value storage; until a context is set, writes are dropped.
        ru.solrovio.socialk12.KVStorage.setContext(null);
    }

    /** Forgets when each push type was last shown, as a new process does. */
    static void clearThrottle() throws Exception {
        // Each service keeps its own map, so both are cleared.
        for (Class<?> service : new Class<?>[] {MyFirebaseMessagingService.class, GcmIntentService.class}) {
            ((Map<?, ?>) field(service, "lastNotificationTimes").get(null)).clear();
        }
    }

    static Field field(Class<?> owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        // The fields are private.
        f.setAccessible(true);
        return f;
    }

    private static void set(Class<?> owner, String name, Object value) throws Exception {
        field(owner, name).set(null, value);
    }
}
