// Stand-in for the Firebase Realtime Database (not Google's code): ordered, filtered views.
package com.google.firebase.database;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** orderByChild, startAt/endAt/equalTo and limitToFirst/Last with Firebase's ordering. */
public class Query {
    final Db db;
    final List<String> path;
    String orderByChild;
    Object start, end;
    boolean hasStart, hasEnd;
    int limitFirst = -1, limitLast = -1;

    Query(Db db, List<String> path) {
        this.db = db;
        this.path = path;
    }

    private Query copy() {
        Query q = new Query(db, path);
        q.orderByChild = orderByChild;
        q.start = start;
        q.end = end;
        q.hasStart = hasStart;
        q.hasEnd = hasEnd;
        q.limitFirst = limitFirst;
        q.limitLast = limitLast;
        return q;
    }

    /**
     * Only child ordering exists here. Firebase also offers orderByKey, orderByValue and
     * orderByPriority.
     */
    public Query orderByChild(@NonNull String child) {
        Query q = copy();
        q.orderByChild = child;
        return q;
    }

    public Query startAt(String value) { return startAtValue(value); }
    public Query startAt(double value) { return startAtValue(value); }
    public Query endAt(String value) { return endAtValue(value); }
    public Query equalTo(String value) { return startAtValue(value).endAtValue(value); }
    public Query equalTo(boolean value) { return startAtValue(value).endAtValue(value); }

    private Query startAtValue(Object value) {
        Query q = copy();
        q.start = value;
        q.hasStart = true;
        return q;
    }

    private Query endAtValue(Object value) {
        Query q = copy();
        q.end = value;
        q.hasEnd = true;
        return q;
    }

    /**
     * Any limit is accepted, including zero, which keeps nothing. Firebase throws for a limit that
     * is not positive, or when a second limit is set on the same query.
     */
    public Query limitToFirst(int limit) {
        Query q = copy();
        q.limitFirst = limit;
        return q;
    }

    public Query limitToLast(int limit) {
        Query q = copy();
        q.limitLast = limit;
        return q;
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(db, path);
    }

    public ValueEventListener addValueEventListener(@NonNull ValueEventListener listener) {
        db.register(this, listener);
        return listener;
    }

    public ChildEventListener addChildEventListener(@NonNull ChildEventListener listener) {
        db.register(this, listener);
        return listener;
    }

    public void addListenerForSingleValueEvent(@NonNull ValueEventListener listener) {
        db.register(this, new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                db.unregister(this);
                listener.onDataChange(snapshot);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                db.unregister(this);
                listener.onCancelled(error);
            }
        });
    }

    public void removeEventListener(@NonNull ValueEventListener listener) {
        // Db.unregister drops every registration of this listener on the database, across all
        // queries, while Firebase removes it only from the query it is called on.
        db.unregister(listener);
    }

    public void removeEventListener(@NonNull ChildEventListener listener) {
        db.unregister(listener);
    }

    /** The query's current result; children in query order. */
    DataSnapshot evaluate() {
        Object value = db.get(path);
        DatabaseReference ref = getRef();
        if (!(value instanceof Map)) return new DataSnapshot(ref, value);
        Map<?, ?> children = (Map<?, ?>) value;
        List<String> keys = new ArrayList<>();
        for (Object k : children.keySet()) keys.add((String) k);
        Comparator<String> byKey = Query::compareKeys;
        if (orderByChild != null) {
            keys.sort(Comparator.<String, Object>comparing(k -> orderValue(children.get(k)), Query::compareValues).thenComparing(byKey));
        } else {
            keys.sort(byKey);
        }
        List<String> kept = new ArrayList<>();
        for (String k : keys) {
            // Without orderByChild, the bounds are compared with the key string itself. Firebase's
            // default order is by priority, so there startAt and endAt filter on priority instead.
            Object v = orderByChild != null ? orderValue(children.get(k)) : k;
            if (hasStart && compareValues(v, start) < 0) continue;
            if (hasEnd && compareValues(v, end) > 0) continue;
            kept.add(k);
        }
        // When both limits are set, they apply in turn: first then last. Firebase throws when a
        // query sets both.
        if (limitFirst >= 0 && kept.size() > limitFirst) kept = kept.subList(0, limitFirst);
        if (limitLast >= 0 && kept.size() > limitLast) kept = kept.subList(kept.size() - limitLast, kept.size());
        Map<String, Object> result = new LinkedHashMap<>();
        for (String k : kept) result.put(k, children.get(k));
        return new DataSnapshot(ref, result.isEmpty() ? null : result, true);
    }

    private Object orderValue(Object child) {
        Object v = child;
        for (String part : orderByChild.split("/")) {
            if (!(v instanceof Map)) return null;
            v = ((Map<?, ?>) v).get(part);
        }
        return v;
    }

    /** Firebase's order: null, false, true, numbers, strings, objects. */
    static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }

    /** Keys that are 32-bit integers come first, numerically; then the others as strings. */
    static int compareKeys(String a, String b) {
        Integer ia = intKey(a), ib = intKey(b);
        if (ia != null && ib != null) return Integer.compare(ia, ib);
        if (ia != null) return -1;
        if (ib != null) return 1;
        return a.compareTo(b);
    }

    private static Integer intKey(String k) {
        if (!k.matches("-?(0|[1-9][0-9]{0,9})")) return null;
        try {
            return Integer.parseInt(k);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
