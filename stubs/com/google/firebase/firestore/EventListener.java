// Stand-in for Firestore's EventListener (the library is not served here): receives each snapshot of a watched query or document.
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
