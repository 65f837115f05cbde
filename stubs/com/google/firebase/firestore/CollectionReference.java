// Stand-in for Cloud Firestore (not Google's code).
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;

public class CollectionReference extends Query {
    final String path;

    /**
     * Any path is accepted here; Firestore throws IllegalArgumentException for a collection path
     * with an even number of segments.
     */
    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, null);
        this.path = path;
        this.collection = this;
    }

    @NonNull
    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    @NonNull
    public String getPath() {
        return path;
    }

    /** A document with a new 20-character id. */
    @NonNull
    public DocumentReference document() {
        return document(AutoId.next());
    }

    @NonNull
    public DocumentReference document(@NonNull String id) {
        return new DocumentReference(firestore, path + "/" + id);
    }

    @NonNull
    public Task<DocumentReference> add(@NonNull Object data) {
        DocumentReference ref = document();
        return ref.set(data).continueWith(t -> ref);
    }

    static final class AutoId {
        private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        private static final java.security.SecureRandom random = new java.security.SecureRandom();

        static String next() {
            StringBuilder id = new StringBuilder();
            for (int i = 0; i < 20; i++) id.append(CHARS.charAt(random.nextInt(CHARS.length())));
            return id.toString();
        }
    }
}
