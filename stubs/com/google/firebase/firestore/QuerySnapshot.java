// Stand-in for Firestore's QuerySnapshot (the library is not served here): a query's documents and what changed since the last snapshot.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds given documents and changes; unlike Firestore, its metadata never reports a cached
 * snapshot or pending writes.
 */
public class QuerySnapshot implements Iterable<QueryDocumentSnapshot> {
    private final List<DocumentSnapshot> documents;
    private final List<DocumentChange> changes;

    QuerySnapshot(List<DocumentSnapshot> documents, List<DocumentChange> changes) {
        this.documents = documents;
        this.changes = changes;
    }

    public List<DocumentSnapshot> getDocuments() {
        return new ArrayList<>(documents);
    }

    public List<DocumentChange> getDocumentChanges() {
        return new ArrayList<>(changes);
    }

    public SnapshotMetadata getMetadata() {
        return SnapshotMetadata.SERVER;
    }

    public int size() {
        return documents.size();
    }

    public boolean isEmpty() {
        return documents.isEmpty();
    }

    @Override
    public Iterator<QueryDocumentSnapshot> iterator() {
        List<QueryDocumentSnapshot> list = new ArrayList<>();
        for (DocumentSnapshot d : documents) {
            list.add((QueryDocumentSnapshot) d);
        }
        return list.iterator();
    }
}
