// Stand-in for Cloud Storage for Firebase (not Google's code): files kept in a local folder
// (system property firebase.stub.storage, default <tmp>/firebase-storage).
package com.google.firebase.storage;

import androidx.annotation.NonNull;

import java.io.File;

public class FirebaseStorage {
    @NonNull
    public static FirebaseStorage getInstance() {
        return new FirebaseStorage();
    }

    @NonNull
    public StorageReference getReference() {
        File root = new File(System.getProperty("firebase.stub.storage", new File(System.getProperty("java.io.tmpdir"), "firebase-storage").getPath()));
        return new StorageReference(root, "");
    }
}
