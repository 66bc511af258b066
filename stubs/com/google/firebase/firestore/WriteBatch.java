// Stand-in for Firestore's WriteBatch (the library is not served here): writes collected and committed all at once.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Queues writes and passes the list to the database on commit; Firestore throws on any use after
 * commit, while this batch allows it.
 */
public class WriteBatch {
    private final FirebaseFirestore firestore;
    private final List<Database.Write> writes = new ArrayList<>();

    WriteBatch(FirebaseFirestore firestore) {
        this.firestore = firestore;
    }

    public WriteBatch set(DocumentReference reference, Object data) {
        writes.add(reference.write(Database.SET, data));
        return this;
    }

    public WriteBatch update(DocumentReference reference, Map<String, Object> data) {
        writes.add(reference.write(Database.UPDATE, data));
        return this;
    }

    public WriteBatch update(DocumentReference reference, String field, Object value, Object... moreFieldsAndValues) {
        return update(reference, DocumentReference.fields(field, value, moreFieldsAndValues));
    }

    public WriteBatch delete(DocumentReference reference) {
        writes.add(new Database.Write(Database.DELETE, reference.path, null));
        return this;
    }

    public Task<Void> commit() {
        return firestore.database.commit(writes);
    }
}
