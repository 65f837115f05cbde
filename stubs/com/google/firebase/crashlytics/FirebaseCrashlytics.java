// Stand-in for Firebase Crashlytics (not Google's code): records go to the log.
package com.google.firebase.crashlytics;

import android.util.Log;

import androidx.annotation.NonNull;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    @NonNull
    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void recordException(@NonNull Throwable throwable) {
        Log.w("Crashlytics", "recorded exception", throwable);
    }

    public void log(@NonNull String message) {
        Log.i("Crashlytics", message);
    }
}
