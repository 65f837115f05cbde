// Stand-in for Cloud Firestore (not Google's code): writes applied together.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.firebase.stub.Stub;

import java.util.LinkedHashMap;
import java.util.Map;

public class WriteBatch {
    private final FirebaseFirestore firestore;
    private final Map<String, Map<String, Object>> writes = new LinkedHashMap<>();
    private String missing;

    WriteBatch(FirebaseFirestore firestore) {
        this.firestore = firestore;
    }

    private Map<String, Object> current(DocumentReference ref) {
        return writes.containsKey(ref.getPath()) ? writes.get(ref.getPath()) : firestore.fs.get(ref.getPath());
    }

    @NonNull
    public WriteBatch set(@NonNull DocumentReference ref, @NonNull Object data) {
        writes.put(ref.getPath(), Fs.data(data));
        return this;
    }

    @NonNull
    public WriteBatch set(@NonNull DocumentReference ref, @NonNull Object data, @NonNull SetOptions options) {
        Map<String, Object> merged = current(ref) == null ? new LinkedHashMap<>() : Fs.copy(current(ref));
        merge(merged, Fs.data(data));
        writes.put(ref.getPath(), merged);
        return this;
    }

    @SuppressWarnings("unchecked")
    private static void merge(Map<String, Object> into, Map<String, Object> data) {
        for (Map.Entry<String, Object> e : data.entrySet()) {
            Object old = into.get(e.getKey());
            if (old instanceof Map && e.getValue() instanceof Map) merge((Map<String, Object>) old, (Map<String, Object>) e.getValue());
            else into.put(e.getKey(), e.getValue());
        }
    }

    /** Dotted keys name nested fields; the document must exist. */
    @NonNull
    @SuppressWarnings("unchecked")
    public WriteBatch update(@NonNull DocumentReference ref, @NonNull Map<String, Object> data) {
        Map<String, Object> doc = current(ref);
        if (doc == null) {
            if (missing == null) missing = ref.getPath();
            return this;
        }
        doc = Fs.copy(doc);
        for (Map.Entry<String, Object> e : data.entrySet()) {
            String[] parts = e.getKey().split("\\.");
            Map<String, Object> node = doc;
            for (int i = 0; i < parts.length - 1; i++) {
                Object child = node.get(parts[i]);
                if (!(child instanceof Map)) {
                    child = new LinkedHashMap<String, Object>();
                    node.put(parts[i], child);
                }
                node = (Map<String, Object>) child;
            }
            Object plain = com.google.firebase.stub.Mapper.toPlain(e.getValue(), true);
            node.put(parts[parts.length - 1], plain);
        }
        writes.put(ref.getPath(), doc);
        return this;
    }

    @NonNull
    public WriteBatch delete(@NonNull DocumentReference ref) {
        writes.put(ref.getPath(), null);
        return this;
    }

    /**
     * The queued writes stay in the batch after commit, so the batch can be changed or committed
     * again, whereas Firestore throws on any use of a batch after commit() has been called.
     */
    void commitNow() throws FirebaseFirestoreException {
        if (missing != null) {
            throw new FirebaseFirestoreException("No document to update: " + missing, FirebaseFirestoreException.Code.NOT_FOUND);
        }
        firestore.fs.write(writes);
    }

    @NonNull
    public Task<Void> commit() {
        try {
            commitNow();
            return Stub.result(null);
        } catch (FirebaseFirestoreException e) {
            return Stub.failure(e);
        }
    }

}
