// Stand-in for Cloud Firestore (not Google's code): direct access for the backend stand-in's
// server code, as a server SDK has it.
package com.google.firebase.firestore;

import java.util.Collections;
import java.util.Map;

public final class ServerAccess {
    private ServerAccess() {}

    /** Writes the document (Dates and Timestamps become Timestamps). */
    public static void set(String path, Map<String, Object> data) {
        FirebaseFirestore.getInstance().fs.write(Collections.singletonMap(path, Fs.data(data)));
    }
}
