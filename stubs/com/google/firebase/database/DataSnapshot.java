// Stand-in for the Firebase Realtime Database (not Google's code): an immutable copy of a location.
package com.google.firebase.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.stub.Mapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Unlike Firebase's DataSnapshot, this stub has no hasChild, hasChildren or getPriority methods.
 */
public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object value;
    private final boolean ordered;

    DataSnapshot(DatabaseReference ref, Object value) {
        this(ref, value, false);
    }

    DataSnapshot(DatabaseReference ref, Object value, boolean ordered) {
        this.ref = ref;
        this.value = value;
        this.ordered = ordered;
    }

    Object rawValue() {
        return value;
    }

    @Nullable
    public String getKey() {
        return ref.getKey();
    }

    @NonNull
    public DatabaseReference getRef() {
        return ref;
    }

    public boolean exists() {
        return value != null;
    }

    @Nullable
    public Object getValue() {
        return Mapper.arrayLike(Db.deepCopy(value));
    }

    @Nullable
    public <T> T getValue(@NonNull Class<T> valueType) {
        return Mapper.fromPlain(Db.deepCopy(value), valueType);
    }

    @Nullable
    public <T> T getValue(@NonNull GenericTypeIndicator<T> t) {
        return Mapper.fromPlain(Db.deepCopy(value), t.type());
    }

    @NonNull
    public DataSnapshot child(@NonNull String path) {
        Object v = value;
        for (String part : path.split("/")) v = v instanceof Map ? ((Map<?, ?>) v).get(part) : null;
        return new DataSnapshot(ref.child(path), v);
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    @NonNull
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            List<String> keys = new ArrayList<>();
            for (Object k : ((Map<?, ?>) value).keySet()) keys.add((String) k);
            if (!ordered) keys.sort(Query::compareKeys);
            for (String k : keys) children.add(new DataSnapshot(ref.child(k), ((Map<?, ?>) value).get(k)));
        }
        return children;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + value + " }";
    }
}
