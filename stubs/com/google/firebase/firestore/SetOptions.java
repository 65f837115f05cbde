// Stand-in for Cloud Firestore (not Google's code): set() merges into the document.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

public final class SetOptions {
    private SetOptions() {}

    @NonNull
    public static SetOptions merge() {
        return new SetOptions();
    }
}
