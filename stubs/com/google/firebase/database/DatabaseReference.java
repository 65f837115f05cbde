// Stand-in for the Firebase Realtime Database (not Google's code): a location in the tree.
package com.google.firebase.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.firebase.stub.Stub;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class DatabaseReference extends Query {

    DatabaseReference(Db db, List<String> path) {
        super(db, path);
    }

    public interface CompletionListener {
        void onComplete(@Nullable DatabaseError error, @NonNull DatabaseReference ref);
    }

    public DatabaseReference child(@NonNull String pathString) {
        List<String> p = new ArrayList<>(path);
        // Empty segments are dropped and no key is checked, whereas Firebase throws
        // DatabaseException for keys containing characters such as '.', '#', '$', '[' or ']'.
        for (String part : pathString.split("/")) if (!part.isEmpty()) p.add(part);
        return new DatabaseReference(db, p);
    }

    @Nullable
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    @Nullable
    /** A child with a new key that sorts after every key made before it. */
    public DatabaseReference push() {
        return child(PushIds.next());
    }

    public Task<Void> setValue(@Nullable Object value) {
        db.set(path, value);
        return Stub.result(null);
    }

    public void setValue(@Nullable Object value, @Nullable CompletionListener listener) {
        db.set(path, value);
        if (listener != null) Stub.post(() -> listener.onComplete(null, this));
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /**
     * The handler runs once, on a posted callback, and data.value is written whatever
     * doTransaction returns. Firebase can rerun the handler when the data changes underneath it,
     * and writes nothing for an aborted result.
     */
    public void runTransaction(@NonNull Transaction.Handler handler) {
        Stub.post(() -> {
            MutableData data = new MutableData(getKey(), db.get(path));
            try {
                handler.doTransaction(data);
            } catch (RuntimeException e) {
                handler.onComplete(DatabaseError.fromException(e), false, null);
                return;
            }
            db.set(path, data.value);
            handler.onComplete(null, true, new DataSnapshot(this, db.get(path)));
        });
    }

    @Override
    public String toString() {
        return db.url + "/" + String.join("/", path);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DatabaseReference && ((DatabaseReference) o).db == db && ((DatabaseReference) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    /** Push keys: 8 characters of time, then 12 random ones that grow within the same millisecond. */
    static final class PushIds {
        private static final String CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
        private static final SecureRandom random = new SecureRandom();
        private static long lastTime;
        private static final int[] lastRandom = new int[12];

        static synchronized String next() {
            long now = System.currentTimeMillis();
            boolean same = now == lastTime;
            lastTime = now;
            char[] id = new char[20];
            for (int i = 7; i >= 0; i--) {
                id[i] = CHARS.charAt((int) (now % 64));
                now /= 64;
            }
            if (!same) {
                for (int i = 0; i < 12; i++) lastRandom[i] = random.nextInt(64);
            } else {
                int i = 11;
                while (i >= 0 && lastRandom[i] == 63) lastRandom[i--] = 0;
                if (i >= 0) lastRandom[i]++;
            }
            for (int i = 0; i < 12; i++) id[8 + i] = CHARS.charAt(lastRandom[i]);
            return new String(id);
        }
    }
}
