// Stand-in for Cloud Firestore (not Google's code).
package com.google.firebase.firestore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.stub.Mapper;

import java.util.Map;

public class DocumentSnapshot {
    private final DocumentReference ref;
    private final Map<String, Object> data;

    DocumentSnapshot(DocumentReference ref, Map<String, Object> data) {
        this.ref = ref;
        this.data = data;
    }

    @NonNull
    public String getId() {
        return ref.getId();
    }

    public boolean exists() {
        return data != null;
    }

    @Nullable
    public Map<String, Object> getData() {
        return data == null ? null : Fs.copy(data);
    }

    @Nullable
    public Object get(@NonNull String field) {
        return data == null ? null : Query.field(data, field);
    }

    @Nullable
    public <T> T toObject(@NonNull Class<T> valueType) {
        return data == null ? null : Mapper.fromPlain(Fs.copy(data), valueType);
    }
}
