// Stand-in for Cloud Firestore (not Google's code).
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.firebase.stub.Stub;

import java.util.Map;

public class DocumentReference {
    final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    @NonNull
    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    @NonNull
    public String getPath() {
        return path;
    }

    @NonNull
    public CollectionReference getParent() {
        return new CollectionReference(firestore, path.substring(0, path.lastIndexOf('/')));
    }

    @NonNull
    public CollectionReference collection(@NonNull String name) {
        return new CollectionReference(firestore, path + "/" + name);
    }

    @NonNull
    public Task<DocumentSnapshot> get() {
        return Stub.call(() -> new DocumentSnapshot(this, firestore.fs.get(path)));
    }

    @NonNull
    public Task<Void> set(@NonNull Object data) {
        return firestore.batch().set(this, data).commit();
    }

    @NonNull
    public Task<Void> set(@NonNull Object data, @NonNull SetOptions options) {
        return firestore.batch().set(this, data, options).commit();
    }

    @NonNull
    public Task<Void> update(@NonNull Map<String, Object> data) {
        return firestore.batch().update(this, data).commit();
    }

    @NonNull
    public Task<Void> update(@NonNull String field, Object value, Object... moreFieldsAndValues) {
        Map<String, Object> data = new java.util.LinkedHashMap<>();
        data.put(field, value);
        // An unpaired trailing argument is silently dropped here, where Firestore throws
        // IllegalArgumentException for an odd count.
        for (int i = 0; i + 1 < moreFieldsAndValues.length; i += 2) data.put((String) moreFieldsAndValues[i], moreFieldsAndValues[i + 1]);
        return update(data);
    }

    @NonNull
    public Task<Void> delete() {
        return firestore.batch().delete(this).commit();
    }

    @NonNull
    public ListenerRegistration addSnapshotListener(@NonNull EventListener<DocumentSnapshot> listener) {
        return firestore.fs.register(null, this, listener);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DocumentReference && ((DocumentReference) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
