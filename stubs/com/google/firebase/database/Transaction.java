// Stand-in for the Firebase Realtime Database (not Google's code): transaction outcome types.
package com.google.firebase.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class Transaction {
    public interface Handler {
        @NonNull
        Result doTransaction(@NonNull MutableData currentData);

        void onComplete(@Nullable DatabaseError error, boolean committed, @Nullable DataSnapshot currentData);
    }

    public static class Result {
    }

    public static Result success(@NonNull MutableData data) {
        return new Result();
    }
}
