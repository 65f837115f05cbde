// Stand-in for the Places SDK (needs Google services that are not here; not Google's code): initialisation only.
package com.google.android.libraries.places.api;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.Locale;

public final class Places {
    private static boolean initialized;

    public static void initialize(@NonNull Context context, @NonNull String apiKey, @NonNull Locale locale) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
