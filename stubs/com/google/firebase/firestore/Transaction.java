// Stand-in for Firestore's Transaction (the library is not served here): reads the current documents and commits its writes together.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads go straight to the in-memory database while set and update only queue writes for a later
 * commit, so any read after a queued write is refused.
 */
public class Transaction {
    public interface Function<TResult> {
        TResult apply(Transaction transaction) throws FirebaseFirestoreException;
    }

    final FirebaseFirestore firestore;
    final List<Database.Write> writes = new ArrayList<>();

    Transaction(FirebaseFirestore firestore) {
        this.firestore = firestore;
    }

    public DocumentSnapshot get(DocumentReference reference) throws FirebaseFirestoreException {
        if (!writes.isEmpty()) {
            throw new IllegalStateException("Firestore transactions require all reads to be executed before all writes.");
        }
        return new DocumentSnapshot(firestore, reference.path, firestore.database.read(reference.path));
    }

    public Transaction set(DocumentReference reference, Object data) {
        writes.add(reference.write(Database.SET, data));
        return this;
    }

    public Transaction update(DocumentReference reference, Map<String, Object> data) {
        writes.add(reference.write(Database.UPDATE, data));
        return this;
    }

    public Transaction update(DocumentReference reference, String field, Object value, Object... moreFieldsAndValues) {
        return update(reference, DocumentReference.fields(field, value, moreFieldsAndValues));
    }
}
