// Stand-in for Cloud Firestore (not Google's code): reads now, writes when the function returns.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import java.util.Map;

public class Transaction {
    public interface Function<TResult> {
        TResult apply(@NonNull Transaction transaction) throws FirebaseFirestoreException;
    }

    final WriteBatch batch;
    private final FirebaseFirestore firestore;

    Transaction(FirebaseFirestore firestore) {
        this.firestore = firestore;
        this.batch = new WriteBatch(firestore);
    }

    @NonNull
    public DocumentSnapshot get(@NonNull DocumentReference ref) throws FirebaseFirestoreException {
        // Reads the stored document, ignoring writes queued in this transaction, and allows reads
        // after writes, which Firestore rejects.
        return new DocumentSnapshot(ref, firestore.fs.get(ref.getPath()));
    }

    @NonNull
    public Transaction set(@NonNull DocumentReference ref, @NonNull Object data) {
        batch.set(ref, data);
        return this;
    }

    @NonNull
    public Transaction update(@NonNull DocumentReference ref, @NonNull Map<String, Object> data) {
        batch.update(ref, data);
        return this;
    }

    @NonNull
    public Transaction delete(@NonNull DocumentReference ref) {
        batch.delete(ref);
        return this;
    }
}
