// Stand-in for the Firebase Realtime Database (not Google's code): direct access for the backend
// stand-in's server code, as a server SDK has it.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;

public final class ServerAccess {
    private ServerAccess() {}

    private static List<String> path(String path) {
        List<String> parts = new ArrayList<>();
        for (String p : Arrays.asList(path.split("/"))) if (!p.isEmpty()) parts.add(p);
        return parts;
    }

    /** The plain value (maps, lists, strings, numbers, booleans) at the path, or null. */
    public static Object read(String url, String path) {
        return FirebaseDatabase.getInstance(url).db.get(path(path));
    }

    public static void write(String url, String path, Object value) {
        FirebaseDatabase.getInstance(url).db.set(path(path), value);
    }

    /** Replaces the value at the path by what the update makes of it, atomically. */
    public static Object update(String url, String path, UnaryOperator<Object> update) {
        Db db = FirebaseDatabase.getInstance(url).db;
        synchronized (db) {
            Object value = update.apply(db.get(path(path)));
            db.set(path(path), value);
            return value;
        }
    }
}
