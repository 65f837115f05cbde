// Stand-in for Google Analytics for Firebase (not Google's code): events go to the log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class FirebaseAnalytics {
    @NonNull
    public static FirebaseAnalytics getInstance(@NonNull Context context) {
        return new FirebaseAnalytics();
    }

    public void logEvent(@NonNull String name, @Nullable Bundle params) {
        Log.i("Analytics", name + " " + params);
    }
}
