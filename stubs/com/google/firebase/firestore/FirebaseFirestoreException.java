// Stand-in for Cloud Firestore (not Google's code).
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import com.google.firebase.FirebaseException;

public class FirebaseFirestoreException extends FirebaseException {
    public enum Code { ABORTED, NOT_FOUND, UNKNOWN }

    /**
     * The code is ignored and no getCode exists, unlike Firestore's exception, which keeps it.
     */
    public FirebaseFirestoreException(@NonNull String message, @NonNull Code code) {
        super(message);
    }
}
