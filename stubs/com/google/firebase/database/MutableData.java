// Stand-in for the Firebase Realtime Database (not Google's code): the value inside a transaction.
package com.google.firebase.database;

import androidx.annotation.Nullable;

import com.google.firebase.stub.Mapper;

/**
 * Unlike Firebase's MutableData, this stub has only key and value access, with no child,
 * getChildren, hasChildren or priority methods.
 */
public class MutableData {
    private final String key;
    Object value;

    MutableData(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    @Nullable
    public String getKey() {
        return key;
    }

    @Nullable
    public Object getValue() {
        return Mapper.arrayLike(value);
    }

    @Nullable
    public <T> T getValue(Class<T> valueType) {
        return Mapper.fromPlain(value, valueType);
    }

    public void setValue(@Nullable Object value) {
        this.value = Mapper.toPlain(value, false);
    }
}
