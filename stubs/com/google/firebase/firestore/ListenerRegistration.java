// Stand-in for Firestore's ListenerRegistration (the library is not served here): stops a snapshot listener.
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
