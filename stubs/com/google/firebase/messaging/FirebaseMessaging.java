// Stand-in for Firebase Cloud Messaging (not Google's code): the push server is not rebuilt, so
// nothing pushes by itself; topics are remembered.
package com.google.firebase.messaging;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.firebase.stub.Stub;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private final Set<String> topics = Collections.synchronizedSet(new TreeSet<>());
    static {
        Stub.onReset(instance.topics::clear);
    }

    @NonNull
    public static FirebaseMessaging getInstance() {
        return instance;
    }

    @NonNull
    public Task<Void> subscribeToTopic(@NonNull String topic) {
        topics.add(topic);
        return Stub.result(null);
    }

    @NonNull
    public Task<Void> unsubscribeFromTopic(@NonNull String topic) {
        topics.remove(topic);
        return Stub.result(null);
    }

    /** The topics subscribed to now. */
    @NonNull
    public Set<String> getTopics() {
        return new TreeSet<>(topics);
    }

    @NonNull
    public Task<String> getToken() {
        return Stub.result("stub-token");
    }
}
