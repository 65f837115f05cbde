// Stand-in for Cloud Firestore (not Google's code).
package com.google.firebase.firestore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.Timestamp;
import com.google.firebase.stub.Mapper;

import java.util.Date;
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

    @NonNull
    public DocumentReference getReference() {
        return ref;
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
    public String getString(@NonNull String field) {
        Object v = get(field);
        return v == null ? null : String.valueOf(v);
    }

    @Nullable
    public Date getDate(@NonNull String field) {
        Object v = get(field);
        return v instanceof Timestamp ? ((Timestamp) v).toDate() : null;
    }

    @Nullable
    public <T> T toObject(@NonNull Class<T> valueType) {
        return data == null ? null : Mapper.fromPlain(Fs.copy(data), valueType);
    }
}
