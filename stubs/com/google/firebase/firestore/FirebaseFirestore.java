// Stand-in for Cloud Firestore (not Google's code): loaded from the data file's "firestore" map.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.firebase.stub.Stub;

import java.util.Map;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;
    static {
        Stub.onReset(() -> {
            synchronized (FirebaseFirestore.class) {
                instance = null;
            }
        });
    }

    final Fs fs;

    @SuppressWarnings("unchecked")
    private FirebaseFirestore() {
        fs = new Fs((Map<String, Object>) Stub.data().get("firestore"));
    }

    @NonNull
    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) instance = new FirebaseFirestore();
        return instance;
    }

    /**
     * The body is empty, so the flag is ignored; Firestore turns its debug logging on or off with
     * it.
     */
    public static void setLoggingEnabled(boolean enabled) {
    }

    @NonNull
    public CollectionReference collection(@NonNull String path) {
        return new CollectionReference(this, path);
    }

    @NonNull
    public DocumentReference document(@NonNull String path) {
        return new DocumentReference(this, path);
    }

    @NonNull
    public WriteBatch batch() {
        return new WriteBatch(this);
    }

    /** Runs the function on the main looper; its writes are applied together when it returns. */
    @NonNull
    public <T> Task<T> runTransaction(@NonNull Transaction.Function<T> function) {
        // The function runs exactly once and is never retried, where Firestore may call it again
        // when documents it read change before the commit.
        return Stub.call(() -> {
            Transaction transaction = new Transaction(this);
            T result = function.apply(transaction);
            transaction.batch.commitNow();
            return result;
        });
    }
}
