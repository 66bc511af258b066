// Stand-in for Firestore's Query (the library is not served here): filters, order, cursor and limit over the in-memory documents.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    private enum Operator { EQUAL, ARRAY_CONTAINS, GREATER_THAN }

    private static final class Filter {
        final String field;
        final Operator operator;
        final Object value;

        Filter(String field, Operator operator, Object value) {
            this.field = field;
            this.operator = operator;
            this.value = value;
        }
    }

    private static final class Order {
        final String field;
        final Direction direction;

        Order(String field, Direction direction) {
            this.field = field;
            this.direction = direction;
        }
    }

    final FirebaseFirestore firestore;
    final String collectionPath;
    private final List<Filter> filters;
    private final List<Order> orders;
    final long limit;
    final DocumentSnapshot startAfter;

    Query(FirebaseFirestore firestore, String collectionPath) {
        this(firestore, collectionPath, Collections.emptyList(), Collections.emptyList(), -1, null);
    }

    private Query(FirebaseFirestore firestore, String collectionPath, List<Filter> filters, List<Order> orders,
                  long limit, DocumentSnapshot startAfter) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.filters = filters;
        this.orders = orders;
        this.limit = limit;
        this.startAfter = startAfter;
    }

    private Query where(String field, Operator operator, Object value) {
        List<Filter> f = new ArrayList<>(filters);
        f.add(new Filter(field, operator, ClassMapper.serialize(value)));
        return new Query(firestore, collectionPath, f, orders, limit, startAfter);
    }

    public Query whereEqualTo(String field, Object value) {
        return where(field, Operator.EQUAL, value);
    }

    public Query whereArrayContains(String field, Object value) {
        return where(field, Operator.ARRAY_CONTAINS, value);
    }

    public Query whereGreaterThan(String field, Object value) {
        return where(field, Operator.GREATER_THAN, value);
    }

    public Query orderBy(String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    public Query orderBy(String field, Direction direction) {
        List<Order> o = new ArrayList<>(orders);
        o.add(new Order(field, direction));
        return new Query(firestore, collectionPath, filters, o, limit, startAfter);
    }

    /**
     * Any value is accepted: 0 yields no documents and a negative value means no limit; Firestore
     * throws IllegalArgumentException when the limit is not positive.
     */
    public Query limit(long limit) {
        return new Query(firestore, collectionPath, filters, orders, limit, startAfter);
    }

    public Query startAfter(DocumentSnapshot snapshot) {
        return new Query(firestore, collectionPath, filters, orders, limit, snapshot);
    }

    /**
     * The task has already completed when it is returned, unlike Firestore's get(), which
     * completes later.
     */
    public Task<QuerySnapshot> get() {
        List<DocumentSnapshot> documents = firestore.database.run(this);
        List<DocumentChange> changes = new ArrayList<>();
        for (int i = 0; i < documents.size(); i++) {
            changes.add(new DocumentChange((QueryDocumentSnapshot) documents.get(i), DocumentChange.Type.ADDED, -1, i));
        }
        return Tasks.forResult(new QuerySnapshot(documents, changes));
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return firestore.database.watch(this, listener);
    }

    /** A document is left out when it lacks a field that the query filters or orders on, as the server does. */
    boolean matches(Map<String, Object> data) {
        for (Order o : orders) {
            if (!DocumentSnapshot.has(data, o.field)) {
                return false;
            }
        }
        for (Filter f : filters) {
            if (!DocumentSnapshot.has(data, f.field)) {
                return false;
            }
            Object value = DocumentSnapshot.lookup(data, f.field);
            switch (f.operator) {
                case EQUAL:
                    if (compareValues(value, f.value) != 0) {
                        return false;
                    }
                    break;
                case ARRAY_CONTAINS:
                    if (!(value instanceof List) || !containsValue((List<?>) value, f.value)) {
                        return false;
                    }
                    break;
                default:
                    if (rank(value) != rank(f.value) || compareValues(value, f.value) <= 0) {
                        return false;
                    }
            }
        }
        return true;
    }

    /** The query's order: its orderBy fields (an inequality field first when none is given), then the document id. */
    int compare(DocumentSnapshot a, DocumentSnapshot b) {
        List<Order> effective = new ArrayList<>(orders);
        if (effective.isEmpty()) {
            for (Filter f : filters) {
                if (f.operator == Operator.GREATER_THAN) {
                    effective.add(new Order(f.field, Direction.ASCENDING));
                    break;
                }
            }
        }
        Direction last = Direction.ASCENDING;
        for (Order o : effective) {
            int c = compareValues(a.get(o.field), b.get(o.field));
            last = o.direction;
            if (c != 0) {
                return o.direction == Direction.ASCENDING ? c : -c;
            }
        }
        int c = a.getId().compareTo(b.getId());
        return last == Direction.ASCENDING ? c : -c;
    }

    private static boolean containsValue(List<?> list, Object value) {
        for (Object item : list) {
            if (compareValues(item, value) == 0) {
                return true;
            }
        }
        return false;
    }

    /** Firestore's order of types: null, booleans, numbers, timestamps, strings, references, arrays, maps. */
    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof Timestamp) return 3;
        if (v instanceof String) return 4;
        if (v instanceof DocumentReference) return 5;
        if (v instanceof List) return 6;
        return 7;
    }

    @SuppressWarnings("unchecked")
    static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) {
            return Integer.compare(ra, rb);
        }
        switch (ra) {
            case 0:
                return 0;
            case 1:
                return Boolean.compare((Boolean) a, (Boolean) b);
            case 2:
                // Double.compare puts NaN after every other number, which is the reverse of
                // Firestore's order.
                return a instanceof Long && b instanceof Long ? Long.compare((Long) a, (Long) b)
                        : Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            case 3:
                return ((Timestamp) a).compareTo((Timestamp) b);
            case 4:
                // Compares UTF-16 code units, while Firestore orders strings by their UTF-8 bytes.
                return ((String) a).compareTo((String) b);
            case 5:
                return ((DocumentReference) a).path.compareTo(((DocumentReference) b).path);
            case 6: {
                List<Object> la = (List<Object>) a, lb = (List<Object>) b;
                for (int i = 0; i < Math.min(la.size(), lb.size()); i++) {
                    int c = compareValues(la.get(i), lb.get(i));
                    if (c != 0) {
                        return c;
                    }
                }
                return Integer.compare(la.size(), lb.size());
            }
            default:
                // Unequal maps are ordered by their hash codes, and two unequal maps with the same
                // hash compare as 0; Firestore orders maps by their keys, then by their values.
                return Objects.equals(a, b) ? 0 : Integer.compare(a.hashCode(), b.hashCode());
        }
    }
}
