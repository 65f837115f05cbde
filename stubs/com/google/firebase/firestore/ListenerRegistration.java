// Stand-in for Cloud Firestore (not Google's code).
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
