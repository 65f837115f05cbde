// Stand-in for Cloud Firestore (not Google's code): direct access for the backend stand-in's
// server code, as a server SDK has it, and its triggers, as Cloud Functions have them.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class ServerAccess {
    private static final List<Consumer<String>> triggers = new CopyOnWriteArrayList<>();

    private ServerAccess() {}

    /** Writes the document (Dates and Timestamps become Timestamps). */
    public static void set(String path, Map<String, Object> data) {
        FirebaseFirestore.getInstance().fs.write(Collections.singletonMap(path, Fs.data(data)));
    }

    /** Sets the fields of an existing document; a missing document is left missing. */
    public static void update(String path, Map<String, Object> fields) {
        try {
            FirebaseFirestore firestore = FirebaseFirestore.getInstance();
            firestore.batch().update(firestore.document(path), fields).commitNow();
        } catch (FirebaseFirestoreException ignored) {
        }
    }

    /** The ids of the documents directly inside the collection. */
    public static List<String> ids(String collectionPath) {
        return new ArrayList<>(FirebaseFirestore.getInstance().fs.collection(collectionPath).keySet());
    }

    /** Runs the server code after each write with the path of the written or deleted document. */
    public static void onWrite(Consumer<String> trigger) {
        triggers.add(trigger);
    }

    static void written(String path) {
        for (Consumer<String> trigger : triggers) trigger.accept(path);
    }
}
