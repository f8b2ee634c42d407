/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (no registry reached here serves it): a
 * push's string extras. The extra "notification.body" is its notification part; all other string
 * extras are its data.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    static final String NOTIFICATION_BODY = "notification.body";

    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    public RemoteMessage(Bundle extras) {
        for (String key : extras.keySet()) {
            // Reserved keys such as "from" stay in data, unlike Firebase.
            if (!key.equals(NOTIFICATION_BODY) && extras.get(key) instanceof String) {
                data.put(key, extras.getString(key));
            }
        }
        String body = extras.getString(NOTIFICATION_BODY);
        notification = body == null ? null : new Notification(body);
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
