// Stand-in for Firestore's SnapshotMetadata (the library is not served here): the in-memory store always answers as the server.
package com.google.firebase.firestore;

public class SnapshotMetadata {
    static final SnapshotMetadata SERVER = new SnapshotMetadata();

    public boolean isFromCache() {
        return false;
    }

    public boolean hasPendingWrites() {
        return false;
    }
}
