// Stand-in for Firebase Cloud Messaging (not Google's code): a message built from its data map.
package com.google.firebase.messaging;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;
    private final Notification notification;

    /**
     * Firebase builds its RemoteMessage from a Bundle or its Builder; this data-map constructor
     * belongs to this stub alone.
     */
    public RemoteMessage(@NonNull Map<String, String> data, @Nullable String title, @Nullable String body) {
        this.data = new HashMap<>(data);
        this.notification = title == null && body == null ? null : new Notification(title, body);
    }

    @NonNull
    public Map<String, String> getData() {
        return data;
    }

    @Nullable
    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title, body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        @Nullable public String getTitle() { return title; }
        @Nullable public String getBody() { return body; }
    }
}
