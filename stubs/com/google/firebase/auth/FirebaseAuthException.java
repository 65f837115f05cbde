// Stand-in for Firebase Authentication's FirebaseAuthException (not Google's code).
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthException extends FirebaseException {
    public FirebaseAuthException(String errorCode, String message) {
        super(message);
    }
}
