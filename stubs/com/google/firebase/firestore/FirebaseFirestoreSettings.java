// Stand-in for Firestore's FirebaseFirestoreSettings (the library is not served here); the in-memory store has nothing to tune.
package com.google.firebase.firestore;

public class FirebaseFirestoreSettings {
    public static class Builder {
        public FirebaseFirestoreSettings build() {
            return new FirebaseFirestoreSettings();
        }
    }
}
