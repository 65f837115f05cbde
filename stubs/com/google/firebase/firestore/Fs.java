// Stand-in for Cloud Firestore (not Google's code): the documents, kept in memory.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;
import com.google.firebase.stub.Mapper;
import com.google.firebase.stub.Stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/** Documents by path ("orders/abc", "orders/abc/Comments/x") and the snapshot listeners. */
final class Fs {
    private final TreeMap<String, Map<String, Object>> docs = new TreeMap<>();
    private final List<Registration> registrations = new ArrayList<>();

    @SuppressWarnings("unchecked")
    Fs(Map<String, Object> initial) {
        if (initial == null) return;
        for (Map.Entry<String, Object> e : initial.entrySet()) {
            docs.put(e.getKey(), (Map<String, Object>) fromJson(e.getValue()));
        }
    }

    /** The data file writes timestamps as {"__timestamp": millis or ISO-8601}. */
    @SuppressWarnings("unchecked")
    private static Object fromJson(Object v) {
        if (v instanceof Map) {
            Map<String, Object> m = (Map<String, Object>) v;
            if (m.size() == 1 && m.containsKey("__timestamp")) {
                Object t = m.get("__timestamp");
                long ms = t instanceof Number ? ((Number) t).longValue() : java.time.Instant.parse((String) t).toEpochMilli();
                return new Timestamp(new java.util.Date(ms));
            }
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : m.entrySet()) out.put(e.getKey(), fromJson(e.getValue()));
            return out;
        }
        if (v instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object item : (List<?>) v) out.add(fromJson(item));
            return out;
        }
        return v;
    }

    synchronized Map<String, Object> get(String path) {
        Map<String, Object> d = docs.get(path);
        return d == null ? null : copy(d);
    }

    /** Documents directly inside a collection, by id. */
    synchronized Map<String, Map<String, Object>> collection(String path) {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        String prefix = path + "/";
        for (Map.Entry<String, Map<String, Object>> e : docs.tailMap(prefix).entrySet()) {
            if (!e.getKey().startsWith(prefix)) break;
            String rest = e.getKey().substring(prefix.length());
            if (!rest.contains("/")) out.put(rest, copy(e.getValue()));
        }
        return out;
    }

    /**
     * Applies writes atomically, runs the server's triggers, then notifies listeners. A null value
     * deletes the document.
     */
    void write(Map<String, Map<String, Object>> writes) {
        synchronized (this) {
            for (Map.Entry<String, Map<String, Object>> w : writes.entrySet()) {
                if (w.getValue() == null) docs.remove(w.getKey());
                else docs.put(w.getKey(), copy(w.getValue()));
            }
        }
        for (String path : writes.keySet()) ServerAccess.written(path);
        dispatch();
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> copy(Map<String, Object> m) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : m.entrySet()) {
            Object v = e.getValue();
            if (v instanceof Map) v = copy((Map<String, Object>) v);
            else if (v instanceof List) v = new ArrayList<>((List<Object>) v);
            out.put(e.getKey(), v);
        }
        return out;
    }

    /** A bean or map as document data. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> data(Object o) {
        Object plain = Mapper.toPlain(o, true);
        if (!(plain instanceof Map)) throw new IllegalArgumentException("Invalid document data: " + o);
        return (Map<String, Object>) plain;
    }

    static final class Registration {
        final Query query;
        final DocumentReference doc;
        final EventListener<?> listener;
        Map<String, Map<String, Object>> last;
        boolean delivered;

        Registration(Query query, DocumentReference doc, EventListener<?> listener) {
            this.query = query;
            this.doc = doc;
            this.listener = listener;
        }
    }

    ListenerRegistration register(Query query, DocumentReference doc, EventListener<?> listener) {
        Registration r = new Registration(query, doc, listener);
        synchronized (this) {
            registrations.add(r);
        }
        Stub.post(() -> deliver(r));
        return () -> {
            synchronized (Fs.this) {
                registrations.remove(r);
            }
        };
    }

    private synchronized boolean active(Registration r) {
        return registrations.contains(r);
    }

    private void dispatch() {
        List<Registration> copy;
        synchronized (this) {
            copy = new ArrayList<>(registrations);
        }
        for (Registration r : copy) Stub.post(() -> deliver(r));
    }

    @SuppressWarnings("unchecked")
    private void deliver(Registration r) {
        // Every event from this class carries a null error; Firestore can instead deliver a
        // FirebaseFirestoreException, such as on a denied read, after which that listener gets no
        // more events.
        if (!active(r)) return;
        if (r.doc != null) {
            Map<String, Object> now = get(r.doc.getPath());
            Map<String, Map<String, Object>> state = new LinkedHashMap<>();
            state.put(r.doc.getId(), now);
            if (r.delivered && Objects.equals(state, r.last)) return;
            r.delivered = true;
            r.last = state;
            ((EventListener<DocumentSnapshot>) r.listener).onEvent(new DocumentSnapshot(r.doc, now), null);
            return;
        }
        List<QueryDocumentSnapshot> result = r.query.run();
        Map<String, Map<String, Object>> now = new LinkedHashMap<>();
        for (QueryDocumentSnapshot s : result) now.put(s.getId(), s.getData());
        Map<String, Map<String, Object>> before = r.last == null ? new LinkedHashMap<>() : r.last;
        List<DocumentChange> changes = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : before.entrySet()) {
            if (!now.containsKey(e.getKey())) {
                changes.add(new DocumentChange(DocumentChange.Type.REMOVED,
                        new QueryDocumentSnapshot(r.query.collection.document(e.getKey()), e.getValue())));
            }
        }
        for (QueryDocumentSnapshot s : result) {
            if (!before.containsKey(s.getId())) changes.add(new DocumentChange(DocumentChange.Type.ADDED, s));
            else if (!Objects.equals(before.get(s.getId()), now.get(s.getId()))) changes.add(new DocumentChange(DocumentChange.Type.MODIFIED, s));
        }
        if (r.delivered && changes.isEmpty()) return;
        r.delivered = true;
        r.last = now;
        ((EventListener<QuerySnapshot>) r.listener).onEvent(new QuerySnapshot(result, changes), null);
    }
}
