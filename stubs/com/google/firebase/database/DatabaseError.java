// Stand-in for the Firebase Realtime Database (not Google's code).
package com.google.firebase.database;

import androidx.annotation.NonNull;

/**
 * Only a message is kept, whereas Firebase's error also carries a code and details.
 */
public class DatabaseError {
    private final String message;

    private DatabaseError(String message) {
        this.message = message;
    }

    public static DatabaseError fromException(Throwable e) {
        return new DatabaseError(String.valueOf(e.getMessage()));
    }

    @NonNull
    public String getMessage() {
        return message;
    }

    @NonNull
    public DatabaseException toException() {
        return new DatabaseException(message);
    }
}
