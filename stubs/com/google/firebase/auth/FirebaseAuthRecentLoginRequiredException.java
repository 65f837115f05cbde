// Stand-in for Firebase Authentication's FirebaseAuthRecentLoginRequiredException (not Google's code).
package com.google.firebase.auth;

public class FirebaseAuthRecentLoginRequiredException extends FirebaseAuthException {
    public FirebaseAuthRecentLoginRequiredException(String errorCode, String message) {
        super(errorCode, message);
    }
}
