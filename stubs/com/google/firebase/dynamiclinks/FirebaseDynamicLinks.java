// Stand-in for Firebase Dynamic Links (not Google's code; the service is gone): links are
// computed from their inputs, and an intent's link is its data URI.
package com.google.firebase.dynamiclinks;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.firebase.stub.Stub;

public class FirebaseDynamicLinks {
    @NonNull
    public static FirebaseDynamicLinks getInstance() {
        return new FirebaseDynamicLinks();
    }

    @NonNull
    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }

    /** The link carried by the intent, or null when it carries none. */
    @NonNull
    public Task<PendingDynamicLinkData> getDynamicLink(@Nullable Intent intent) {
        return Stub.result(intent == null || intent.getData() == null ? null : new PendingDynamicLinkData(intent.getData()));
    }
}
