// Part of the in-memory Firestore stand-in (the library is not served here): the documents, the writes and the snapshot listeners.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

final class Database {
    /** Document path ("a/b/c/d") to its fields. */
    private final Map<String, Map<String, Object>> documents = new TreeMap<>();
    private final List<Watch> watches = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    static final int SET = 0, UPDATE = 1, DELETE = 2;

    /** One write of a batch, a transaction or a single call; UPDATE keys may be dotted field paths. */
    static final class Write {
        final int kind;
        final String path;
        final Map<String, Object> data;

        Write(int kind, String path, Map<String, Object> data) {
            this.kind = kind;
            this.path = path;
            this.data = data;
        }
    }

    static String normalize(String path) {
        StringBuilder sb = new StringBuilder();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                sb.append(sb.length() == 0 ? "" : "/").append(segment);
            }
        }
        return sb.toString();
    }

    static int segments(String path) {
        return path.isEmpty() ? 0 : path.split("/").length;
    }

    static String parentOf(String documentPath) {
        int slash = documentPath.lastIndexOf('/');
        return slash < 0 ? "" : documentPath.substring(0, slash);
    }

    synchronized Map<String, Object> read(String path) {
        Map<String, Object> data = documents.get(path);
        return data == null ? null : copy(data);
    }

    /** Applies all writes or none: an update of a missing document fails the whole commit. */
    Task<Void> commit(List<Write> writes) {
        synchronized (this) {
            for (Write w : writes) {
                if (w.kind == UPDATE && !documents.containsKey(w.path)
                        && !createdEarlier(writes, w)) {
                    return Tasks.forException(new FirebaseFirestoreException(
                            "No document to update: " + w.path, FirebaseFirestoreException.Code.NOT_FOUND));
                }
            }
            for (Write w : writes) {
                if (w.kind == DELETE) {
                    documents.remove(w.path);
                } else if (w.kind == SET) {
                    Map<String, Object> data = new LinkedHashMap<>();
                    for (Map.Entry<String, Object> e : w.data.entrySet()) {
                        apply(data, Collections.singletonList(e.getKey()), e.getValue());
                    }
                    documents.put(w.path, data);
                } else {
                    Map<String, Object> data = copy(documents.get(w.path));
                    for (Map.Entry<String, Object> e : w.data.entrySet()) {
                        apply(data, Arrays.asList(e.getKey().split("\\.")), e.getValue());
                    }
                    documents.put(w.path, data);
                }
            }
            for (Watch watch : watches) {
                watch.refresh();
            }
        }
        // The returned task has already completed once the store has changed, unlike Firestore,
        // whose write task completes only when the server acknowledges the write.
        return Tasks.forResult(null);
    }

    private static boolean createdEarlier(List<Write> writes, Write update) {
        for (Write w : writes) {
            if (w == update) {
                return false;
            }
            if (w.kind == SET && w.path.equals(update.path)) {
                return true;
            }
        }
        return false;
    }

    /** Puts one value at a field path, resolving the sentinels against what is stored. */
    @SuppressWarnings("unchecked")
    private static void apply(Map<String, Object> target, List<String> fieldPath, Object value) {
        for (String key : fieldPath.subList(0, fieldPath.size() - 1)) {
            Object next = target.get(key);
            if (!(next instanceof Map)) {
                next = new LinkedHashMap<String, Object>();
                target.put(key, next);
            }
            target = (Map<String, Object>) next;
        }
        String key = fieldPath.get(fieldPath.size() - 1);
        if (value instanceof FieldValue) {
            FieldValue fv = (FieldValue) value;
            Object old = target.get(key);
            switch (fv.kind) {
                case SERVER_TIMESTAMP:
                    // Resolves to the device's current time, and snapshots show that value at
                    // once; Firestore by default shows null for the field until the server sets
                    // it.
                    target.put(key, Timestamp.now());
                    break;
                case DELETE:
                    target.remove(key);
                    break;
                case INCREMENT:
                    target.put(key, old instanceof Long && fv.operand instanceof Long
                            ? (Object) ((Long) old + (Long) fv.operand)
                            : (Object) ((old instanceof Number ? ((Number) old).doubleValue() : 0) + fv.operand.doubleValue()));
                    break;
                default:
                    List<Object> list = old instanceof List ? new ArrayList<>((List<Object>) old) : new ArrayList<>();
                    for (Object element : fv.elements) {
                        Object stored = ClassMapper.serialize(element);
                        if (fv.kind == FieldValue.Kind.ARRAY_UNION && !list.contains(stored)) {
                            list.add(stored);
                        } else if (fv.kind == FieldValue.Kind.ARRAY_REMOVE) {
                            list.removeAll(Collections.singleton(stored));
                        }
                    }
                    target.put(key, list);
            }
        } else if (value instanceof Map) {
            Map<String, Object> nested = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                apply(nested, Collections.singletonList(e.getKey()), e.getValue());
            }
            target.put(key, nested);
        } else {
            target.put(key, value);
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T copy(T value) {
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                map.put(e.getKey(), copy(e.getValue()));
            }
            return (T) map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object o : (List<Object>) value) {
                list.add(copy(o));
            }
            return (T) list;
        }
        return value;
    }

    /** The documents that a query matches, in its order, cut by its cursor and limit. */
    synchronized List<DocumentSnapshot> run(Query query) {
        List<DocumentSnapshot> result = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : documents.entrySet()) {
            if (parentOf(e.getKey()).equals(query.collectionPath) && query.matches(e.getValue())) {
                result.add(new QueryDocumentSnapshot(query.firestore, e.getKey(), copy(e.getValue())));
            }
        }
        result.sort(query::compare);
        if (query.startAfter != null) {
            List<DocumentSnapshot> after = new ArrayList<>();
            for (DocumentSnapshot d : result) {
                if (query.compare(d, query.startAfter) > 0) {
                    after.add(d);
                }
            }
            result = after;
        }
        if (query.limit >= 0 && result.size() > query.limit) {
            result = new ArrayList<>(result.subList(0, (int) query.limit));
        }
        return result;
    }

    ListenerRegistration watch(Query query, EventListener<QuerySnapshot> listener) {
        return add(new Watch(query, null, listener, null));
    }

    ListenerRegistration watch(DocumentReference document, EventListener<DocumentSnapshot> listener) {
        return add(new Watch(null, document, null, listener));
    }

    private synchronized ListenerRegistration add(Watch watch) {
        watches.add(watch);
        watch.refresh();
        return () -> {
            synchronized (Database.this) {
                watch.active = false;
                watches.remove(watch);
            }
        };
    }

    /** A snapshot listener: on each commit it compares the new result with the last one delivered and posts the changes to the main thread. */
    private final class Watch {
        final Query query;
        final DocumentReference document;
        final EventListener<QuerySnapshot> queryListener;
        final EventListener<DocumentSnapshot> documentListener;
        boolean active = true;
        List<DocumentSnapshot> last;
        Map<String, Object> lastData;
        boolean delivered;

        Watch(Query query, DocumentReference document, EventListener<QuerySnapshot> queryListener,
              EventListener<DocumentSnapshot> documentListener) {
            this.query = query;
            this.document = document;
            this.queryListener = queryListener;
            this.documentListener = documentListener;
        }

        void refresh() {
            if (document != null) {
                Map<String, Object> data = documents.get(document.path);
                if (delivered && Objects.equals(data, lastData)) {
                    return;
                }
                delivered = true;
                lastData = copy(data);
                DocumentSnapshot snapshot = new DocumentSnapshot(document.firestore, document.path, copy(data));
                post(() -> documentListener.onEvent(snapshot, null));
                return;
            }
            List<DocumentSnapshot> now = run(query);
            List<DocumentChange> changes = changes(last == null ? Collections.emptyList() : last, now);
            if (last != null && changes.isEmpty()) {
                return;
            }
            last = now;
            QuerySnapshot snapshot = new QuerySnapshot(now, changes);
            post(() -> queryListener.onEvent(snapshot, null));
        }

        private void post(Runnable delivery) {
            main.post(() -> {
                if (active) {
                    delivery.run();
                }
            });
        }

        /** Removals first, then additions and modifications in query order, each index counted on the list as it stands after the earlier changes. */
        private List<DocumentChange> changes(List<DocumentSnapshot> before, List<DocumentSnapshot> after) {
            List<DocumentChange> changes = new ArrayList<>();
            List<DocumentSnapshot> tracker = new ArrayList<>(before);
            for (DocumentSnapshot old : before) {
                if (indexOf(after, old.getId()) < 0) {
                    int oldIndex = indexOf(tracker, old.getId());
                    tracker.remove(oldIndex);
                    changes.add(new DocumentChange((QueryDocumentSnapshot) old, DocumentChange.Type.REMOVED, oldIndex, -1));
                }
            }
            for (DocumentSnapshot doc : after) {
                int oldIndex = indexOf(tracker, doc.getId());
                DocumentChange.Type type;
                if (oldIndex < 0) {
                    type = DocumentChange.Type.ADDED;
                } else if (!Objects.equals(tracker.get(oldIndex).getData(), doc.getData())) {
                    type = DocumentChange.Type.MODIFIED;
                    tracker.remove(oldIndex);
                } else {
                    continue;
                }
                int newIndex = 0;
                while (newIndex < tracker.size() && query.compare(tracker.get(newIndex), doc) < 0) {
                    newIndex++;
                }
                tracker.add(newIndex, doc);
                changes.add(new DocumentChange((QueryDocumentSnapshot) doc, type, oldIndex, newIndex));
            }
            return changes;
        }

        private int indexOf(List<DocumentSnapshot> list, String id) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getId().equals(id)) {
                    return i;
                }
            }
            return -1;
        }
    }
}
