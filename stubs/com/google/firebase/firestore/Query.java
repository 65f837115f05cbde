// Stand-in for Cloud Firestore (not Google's code): filters, order, cursors and limit.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.stub.Mapper;
import com.google.firebase.stub.Stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore firestore;
    CollectionReference collection;
    private final List<Object[]> filters = new ArrayList<>();      // {field, op, value}
    private final List<Object[]> orders = new ArrayList<>();       // {field, Direction}
    private Object[] startAfter, endBefore;
    private DocumentSnapshot startAfterDoc;
    private long limit = -1;

    Query(FirebaseFirestore firestore, CollectionReference collection) {
        this.firestore = firestore;
        this.collection = collection;
    }

    private Query copy() {
        Query q = new Query(firestore, collection);
        q.filters.addAll(filters);
        q.orders.addAll(orders);
        q.startAfter = startAfter;
        q.endBefore = endBefore;
        q.startAfterDoc = startAfterDoc;
        q.limit = limit;
        return q;
    }

    private Query where(String field, String op, Object value) {
        Query q = copy();
        q.filters.add(new Object[]{field, op, Mapper.toPlain(value, true)});
        return q;
    }

    @NonNull public Query whereEqualTo(@NonNull String field, Object value) { return where(field, "==", value); }
    @NonNull public Query whereGreaterThan(@NonNull String field, @NonNull Object value) { return where(field, ">", value); }
    @NonNull public Query whereGreaterThanOrEqualTo(@NonNull String field, @NonNull Object value) { return where(field, ">=", value); }

    @NonNull
    public Query orderBy(@NonNull String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    @NonNull
    public Query orderBy(@NonNull String field, @NonNull Direction direction) {
        Query q = copy();
        q.orders.add(new Object[]{field, direction});
        return q;
    }

    @NonNull
    public Query limit(long limit) {
        Query q = copy();
        q.limit = limit;
        return q;
    }

    @NonNull
    public Query startAfter(Object... values) {
        Query q = copy();
        q.startAfter = plain(values);
        return q;
    }

    @NonNull
    public Query startAfter(@NonNull DocumentSnapshot snapshot) {
        Query q = copy();
        q.startAfterDoc = snapshot;
        return q;
    }

    @NonNull
    public Query endBefore(Object... values) {
        Query q = copy();
        q.endBefore = plain(values);
        return q;
    }

    private static Object[] plain(Object[] values) {
        Object[] out = new Object[values.length];
        for (int i = 0; i < values.length; i++) out[i] = Mapper.toPlain(values[i], true);
        return out;
    }

    @NonNull
    public Task<QuerySnapshot> get() {
        return Stub.call(() -> {
            List<QueryDocumentSnapshot> docs = run();
            List<DocumentChange> changes = new ArrayList<>();
            for (QueryDocumentSnapshot d : docs) changes.add(new DocumentChange(DocumentChange.Type.ADDED, d));
            return new QuerySnapshot(docs, changes);
        });
    }

    @NonNull
    public ListenerRegistration addSnapshotListener(@NonNull EventListener<QuerySnapshot> listener) {
        return firestore.fs.register(this, null, listener);
    }

    /** The effective order: explicit orders, an inequality field first if not ordered, then the id. */
    private List<Object[]> effectiveOrders() {
        List<Object[]> result = new ArrayList<>(orders);
        for (Object[] f : filters) {
            if (!"==".equals(f[1]) && result.stream().noneMatch(o -> o[0].equals(f[0]))) {
                result.add(0, new Object[]{f[0], Direction.ASCENDING});
                break;
            }
        }
        return result;
    }

    List<QueryDocumentSnapshot> run() {
        List<Object[]> order = effectiveOrders();
        List<QueryDocumentSnapshot> out = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : firestore.fs.collection(collection.path).entrySet()) {
            Map<String, Object> data = e.getValue();
            boolean keep = true;
            for (Object[] f : filters) keep &= matches(field(data, (String) f[0]), (String) f[1], f[2]);
            for (Object[] o : order) keep &= field(data, (String) o[0]) != null;
            if (keep) out.add(new QueryDocumentSnapshot(collection.document(e.getKey()), data));
        }
        out.sort((a, b) -> compareDocs(a, b, order));
        if (startAfterDoc != null) out.removeIf(d -> compareDocs(d, startAfterDoc, order) <= 0);
        if (startAfter != null) out.removeIf(d -> compareToCursor(d, startAfter, order) <= 0);
        if (endBefore != null) out.removeIf(d -> compareToCursor(d, endBefore, order) >= 0);
        if (limit >= 0 && out.size() > limit) out = new ArrayList<>(out.subList(0, (int) limit));
        return out;
    }

    private static int compareDocs(DocumentSnapshot a, DocumentSnapshot b, List<Object[]> order) {
        Direction last = Direction.ASCENDING;
        for (Object[] o : order) {
            last = (Direction) o[1];
            int c = compareValues(a.get((String) o[0]), b.get((String) o[0]));
            if (c != 0) return last == Direction.ASCENDING ? c : -c;
        }
        int c = a.getId().compareTo(b.getId());
        return last == Direction.ASCENDING ? c : -c;
    }

    private static int compareToCursor(DocumentSnapshot d, Object[] cursor, List<Object[]> order) {
        // Cursor values beyond the number of effective orders are ignored here, where Firestore
        // throws IllegalArgumentException when a cursor has more values than the query has orders.
        for (int i = 0; i < cursor.length && i < order.size(); i++) {
            int c = compareValues(d.get((String) order.get(i)[0]), cursor[i]);
            if (c != 0) return order.get(i)[1] == Direction.ASCENDING ? c : -c;
        }
        return 0;
    }

    static Object field(Map<String, Object> data, String path) {
        Object v = data;
        for (String part : path.split("\\.")) {
            if (!(v instanceof Map)) return null;
            v = ((Map<?, ?>) v).get(part);
        }
        return v;
    }

    private static boolean matches(Object value, String op, Object arg) {
        // A null or missing field never matches, so whereEqualTo(field, null) finds nothing here;
        // Firestore returns the documents whose field holds null.
        if (value == null) return false;
        if (rank(value) != rank(arg)) return false;
        int c = compareValues(value, arg);
        switch (op) {
            case "==": return c == 0;
            case ">": return c > 0;
            default: return c >= 0;
        }
    }

    /** Firestore's order of types: null, booleans, numbers, timestamps, strings, arrays, maps. */
    @SuppressWarnings("unchecked")
    static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (a instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof Timestamp) return ((Timestamp) a).compareTo((Timestamp) b);
        if (a instanceof String) return ((String) a).compareTo((String) b);
        // Lists compare by their printed text, so [10] sorts before [9] because the character 1
        // precedes 9; Firestore compares arrays element by element, where 9 comes first.
        if (a instanceof List) return Arrays.deepToString(((List<Object>) a).toArray()).compareTo(Arrays.deepToString(((List<Object>) b).toArray()));
        // Two maps, or two values of any other unranked type, compare equal here; Firestore orders
        // maps by their entries.
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof Timestamp) return 3;
        if (v instanceof String) return 4;
        if (v instanceof List) return 5;
        return 6;
    }
}
