// Stand-in for Firestore's DocumentReference (the library is not served here).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentReference {
    final FirebaseFirestore firestore;
    final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        if (Database.segments(path) % 2 != 0) {
            throw new IllegalArgumentException("Invalid document reference. Document references must have an even number of segments, but " + path + " has " + Database.segments(path));
        }
        this.firestore = firestore;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return path;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, Database.normalize(path + "/" + collectionPath));
    }

    /**
     * Gives an already-completed task that reads the store at the moment of the call; Firestore's
     * get() completes later, from the server or the cache.
     */
    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(new DocumentSnapshot(firestore, path, firestore.database.read(path)));
    }

    public Task<Void> set(Object data) {
        return firestore.database.commit(Collections.singletonList(write(Database.SET, data)));
    }

    public Task<Void> update(Map<String, Object> data) {
        return firestore.database.commit(Collections.singletonList(write(Database.UPDATE, data)));
    }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        return update(fields(field, value, moreFieldsAndValues));
    }

    public Task<Void> delete() {
        return firestore.database.commit(Collections.singletonList(new Database.Write(Database.DELETE, path, null)));
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return firestore.database.watch(this, listener);
    }

    @SuppressWarnings("unchecked")
    Database.Write write(int kind, Object data) {
        Object fields = ClassMapper.serialize(data);
        if (!(fields instanceof Map)) {
            throw new IllegalArgumentException("Invalid data. Data must be a Map<String, Object> or a suitable POJO object");
        }
        return new Database.Write(kind, path, (Map<String, Object>) fields);
    }

    static Map<String, Object> fields(String field, Object value, Object... more) {
        if (more.length % 2 != 0) {
            throw new IllegalArgumentException("Missing value in call to update(). There must be an even number of arguments that alternate between field names and values");
        }
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(field, value);
        for (int i = 0; i < more.length; i += 2) {
            map.put((String) more[i], more[i + 1]);
        }
        return map;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DocumentReference && ((DocumentReference) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
