// Stand-in for the Firebase Realtime Database (not Google's code): one in-memory tree per URL.
package com.google.firebase.database;

import com.google.firebase.stub.Stub;

import java.util.HashMap;
import java.util.Map;

/**
 * getInstance(url) gives the database at that URL, loaded from the data file's "databases" map;
 * getInstance() is the one under the key "default".
 */
public class FirebaseDatabase {
    private static final Map<String, FirebaseDatabase> instances = new HashMap<>();
    static {
        Stub.onReset(() -> {
            synchronized (instances) {
                instances.clear();
            }
        });
    }

    final Db db;

    private FirebaseDatabase(Db db) {
        this.db = db;
    }

    public static FirebaseDatabase getInstance() {
        return getInstance("default");
    }

    @SuppressWarnings("unchecked")
    public static FirebaseDatabase getInstance(String url) {
        String key = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        synchronized (instances) {
            FirebaseDatabase instance = instances.get(key);
            if (instance == null) {
                Map<String, Object> databases = (Map<String, Object>) Stub.data().get("databases");
                Object tree = databases == null ? null : databases.get(key);
                if (tree == null && databases != null) tree = databases.get(key + "/");
                instance = new FirebaseDatabase(new Db(key, tree));
                instances.put(key, instance);
            }
            return instance;
        }
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(db, new java.util.ArrayList<>());
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }
}
