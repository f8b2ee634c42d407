package com.solnotro.flirtogram;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBroadcastReceiver;

import ru.solrovio.socialk12.AndroidWebBrowserK12;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the app's native Qt side in tests: Robolectric shadows whose static methods take
 * the native calls and record them. Each extends the shadow of its class's Android parent.
 */
final class NativeSide {
    /**
     * Shared by all tests; each test clears it in setUp.
     */
    static final List<String> calls = new ArrayList<>();

    @Implements(AndroidWebBrowserK12.class)
    public static class SignIn extends ShadowActivity {
        @Implementation
        protected static void cancelled_SOCIALK12() {
            calls.add("cancelled");
        }

        @Implementation
        protected static void error_SOCIALK12() {
            calls.add("error");
        }

        @Implementation
        protected static void authorizationAppSuccess_SOCIALK12(String acc, String ref, int ttl, String id) {
            calls.add("success " + acc + " " + ref + " " + ttl + " " + id);
        }

        @Implementation
        protected static boolean onRedirect_SOCIALK12(String url) {
            calls.add("redirect " + url);
            // Reports every redirect as handled.
            return true;
        }
    }

    @Implements(RecieverInetStatus.class)
    public static class InetStatus extends ShadowBroadcastReceiver {
        @Implementation
        protected static void onStatusChanged(boolean status) {
            calls.add("status " + status);
        }
    }
}
