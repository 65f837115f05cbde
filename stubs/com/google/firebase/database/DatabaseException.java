// Stand-in for the Firebase Realtime Database (not Google's code).
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }
}
