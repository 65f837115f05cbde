// Stand-in for Cloud Storage for Firebase (not Google's code): an object is a local file.
package com.google.firebase.storage;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.firebase.stub.Stub;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

public class StorageReference {
    private final File root;
    private final String path;

    StorageReference(File root, String path) {
        this.root = root;
        this.path = path;
    }

    @NonNull
    public StorageReference child(@NonNull String name) {
        return new StorageReference(root, path.isEmpty() ? name : path + "/" + name);
    }

    @NonNull
    public String getPath() {
        return "/" + path;
    }

    /** The object's address: the folder stands for the bucket. */
    @NonNull
    @Override
    public String toString() {
        return "gs://" + root.getName() + getPath();
    }

    private File file() {
        return new File(root, path);
    }

    /** Stores the bytes; the task's result is the number of bytes written. */
    @NonNull
    public Task<Long> putBytes(@NonNull byte[] bytes) {
        return Stub.call(() -> {
            File f = file();
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), bytes);
            return (long) bytes.length;
        });
    }

    /** A file URI that image loaders can open. */
    @NonNull
    public Task<Uri> getDownloadUrl() {
        return Stub.call(() -> {
            if (!file().isFile()) throw new FileNotFoundException("Object does not exist at location " + getPath());
            return Uri.fromFile(file());
        });
    }
}
