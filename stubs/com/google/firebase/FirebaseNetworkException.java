// Stand-in for Firebase's FirebaseNetworkException (not Google's code).
package com.google.firebase;

public class FirebaseNetworkException extends FirebaseException {
    public FirebaseNetworkException(String message) {
        super(message);
    }
}
