// Stand-in for the Firebase backend (not Google's code): shared state of the stand-in.
package com.google.firebase.stub;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the stand-in's data once from the JSON file named by the system property
 * {@code firebase.stub.data}: {"databases": {url: tree}, "firestore": {"coll/doc": {...}},
 * "accounts": [{"uid", "email", "password", "display_name"}]}. Callbacks and task results are
 * delivered on the main looper, as Firebase does.
 */
public final class Stub {
    public static final String DATA_PROPERTY = "firebase.stub.data";
    private static Map<String, Object> data;
    private static final List<Runnable> resetHooks = new ArrayList<>();

    private Stub() {}

    /** The loaded data file as plain maps and lists (empty when no file is set). */
    @SuppressWarnings("unchecked")
    public static synchronized Map<String, Object> data() {
        if (data == null) {
            data = new LinkedHashMap<>();
            String file = System.getProperty(DATA_PROPERTY);
            if (file != null && new File(file).isFile()) {
                try {
                    String text = new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8);
                    data = (Map<String, Object>) fromJson(new JSONObject(text));
                } catch (Exception e) {
                    throw new IllegalStateException("Cannot read " + file, e);
                }
            }
        }
        return data;
    }

    /** Drops every instance and reloads the data file at next use (each test starts afresh). */
    public static synchronized void reset() {
        data = null;
        for (Runnable hook : resetHooks) hook.run();
    }

    public static synchronized void onReset(Runnable hook) {
        resetHooks.add(hook);
    }

    public static Object fromJson(Object json) {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            JSONObject o = (JSONObject) json;
            for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                String k = keys.next();
                map.put(k, fromJson(o.opt(k)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            JSONArray a = (JSONArray) json;
            for (int i = 0; i < a.length(); i++) list.add(fromJson(a.opt(i)));
            return list;
        }
        if (json == JSONObject.NULL) return null;
        if (json instanceof Integer) return ((Integer) json).longValue();
        return json;
    }

    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static <T> Task<T> result(T value) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        post(() -> source.setResult(value));
        return source.getTask();
    }

    public static <T> Task<T> failure(Exception e) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        post(() -> source.setException(e));
        return source.getTask();
    }

    /** Runs work on the main looper and completes the task with its result or exception. */
    public static <T> Task<T> call(java.util.concurrent.Callable<T> work) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        post(() -> {
            try {
                source.setResult(work.call());
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }
}
