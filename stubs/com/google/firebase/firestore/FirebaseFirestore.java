// Stand-in for Firestore's FirebaseFirestore (the library is not served here): one in-memory database per process, no network.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    final Database database = new Database();
    private FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder().build();

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, Database.normalize(collectionPath));
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(this, Database.normalize(documentPath));
    }

    public WriteBatch batch() {
        return new WriteBatch(this);
    }

    /** Runs the function against the current documents and commits its writes; a failure leaves the store unchanged. */
    public <TResult> Task<TResult> runTransaction(Transaction.Function<TResult> updateFunction) {
        // Runs the function once, on the calling thread, while holding the store's lock; Firestore
        // runs it on a background thread and may retry it.
        synchronized (database) {
            Transaction transaction = new Transaction(this);
            TResult result;
            try {
                result = updateFunction.apply(transaction);
            } catch (Exception e) {
                return Tasks.forException(e);
            }
            return database.commit(transaction.writes).continueWith(task -> {
                task.getResult();
                return result;
            });
        }
    }

    public void setFirestoreSettings(FirebaseFirestoreSettings settings) {
        // Accepted at any time here; Firestore throws IllegalStateException once the instance has
        // been used.
        this.settings = settings;
    }

    public FirebaseFirestoreSettings getFirestoreSettings() {
        return settings;
    }
}
