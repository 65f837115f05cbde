// Stand-in for the Firebase Realtime Database (not Google's code): one in-memory JSON tree.
package com.google.firebase.database;

import com.google.firebase.stub.Mapper;
import com.google.firebase.stub.Stub;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** The tree of one database URL, and the listeners registered on its queries. */
final class Db {
    final String url;
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    Db(String url, Object initial) {
        this.url = url;
        this.root = normalize(Mapper.toPlain(initial, false));
    }

    static final class Registration {
        final Query query;
        final Object listener;
        Map<String, Object> lastChildren;
        Object lastValue;
        boolean delivered;

        Registration(Query query, Object listener) {
            this.query = query;
            this.listener = listener;
        }
    }

    synchronized Object get(List<String> path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return deepCopy(node);
    }

    /** Writes a plain value (null removes), resolves server values and notifies listeners. */
    void set(List<String> path, Object value) {
        synchronized (this) {
            Object plain = normalize(resolveServerValues(Mapper.toPlain(value, false)));
            root = setIn(root, path, 0, plain);
        }
        dispatch();
    }

    private static Object setIn(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        Map<String, Object> map = node instanceof Map ? castMap(node) : new LinkedHashMap<>();
        Object child = setIn(map.get(path.get(i)), path, i + 1, value);
        if (child == null) map.remove(path.get(i));
        else map.put(path.get(i), child);
        return map.isEmpty() ? null : map;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object o) {
        return (Map<String, Object>) o;
    }

    private static Object resolveServerValues(Object v) {
        if (v instanceof Map) {
            Map<String, Object> m = castMap(v);
            // Only the timestamp placeholder is replaced, and it uses this device's clock rather
            // than server time. Other server values, such as increments, are stored as the
            // placeholder maps themselves.
            if (m.size() == 1 && "timestamp".equals(m.get(".sv"))) return System.currentTimeMillis();
            for (Map.Entry<String, Object> e : m.entrySet()) e.setValue(resolveServerValues(e.getValue()));
        }
        return v;
    }

    /** Lists are stored as maps keyed "0".."n-1"; empty maps and null children vanish. */
    private static Object normalize(Object v) {
        if (v instanceof List) {
            Map<String, Object> m = new LinkedHashMap<>();
            List<?> list = (List<?>) v;
            for (int i = 0; i < list.size(); i++) m.put(String.valueOf(i), list.get(i));
            v = m;
        }
        if (v instanceof Map) {
            Map<String, Object> m = castMap(v);
            for (Iterator<Map.Entry<String, Object>> it = m.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, Object> e = it.next();
                e.setValue(normalize(e.getValue()));
                if (e.getValue() == null) it.remove();
            }
            return m.isEmpty() ? null : m;
        }
        return v;
    }

    static Object deepCopy(Object v) {
        if (v instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) out.put(String.valueOf(e.getKey()), deepCopy(e.getValue()));
            return out;
        }
        return v;
    }

    synchronized void register(Query query, Object listener) {
        Registration r = new Registration(query, listener);
        registrations.add(r);
        Stub.post(() -> deliver(r));
    }

    synchronized void unregister(Object listener) {
        registrations.removeIf(r -> r.listener == listener);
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

    /** Delivers the registration's query result if it changed since the last delivery. */
    private void deliver(Registration r) {
        if (!active(r)) return;
        DataSnapshot snapshot = r.query.evaluate();
        if (r.listener instanceof ValueEventListener) {
            Object value = snapshot.rawValue();
            if (r.delivered && Objects.equals(value, r.lastValue)) return;
            r.delivered = true;
            r.lastValue = value;
            ((ValueEventListener) r.listener).onDataChange(snapshot);
            return;
        }
        // Child listeners only ever get removed, added and changed events here. onChildMoved is
        // never called, even when a change reorders the children, and onCancelled is never called
        // either.
        ChildEventListener listener = (ChildEventListener) r.listener;
        Map<String, Object> before = r.lastChildren == null ? new LinkedHashMap<>() : r.lastChildren;
        Map<String, Object> now = new LinkedHashMap<>();
        List<DataSnapshot> children = new ArrayList<>();
        for (DataSnapshot child : snapshot.getChildren()) {
            now.put(child.getKey(), child.rawValue());
            children.add(child);
        }
        r.lastChildren = now;
        for (String key : before.keySet()) {
            if (!now.containsKey(key)) {
                listener.onChildRemoved(new DataSnapshot(r.query.getRef().child(key), before.get(key)));
                if (!active(r)) return;
            }
        }
        String previous = null;
        for (DataSnapshot child : children) {
            String key = child.getKey();
            if (!before.containsKey(key)) listener.onChildAdded(child, previous);
            else if (!Objects.equals(before.get(key), now.get(key))) listener.onChildChanged(child, previous);
            if (!active(r)) return;
            previous = key;
        }
    }
}
