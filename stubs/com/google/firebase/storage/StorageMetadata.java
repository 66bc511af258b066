// Stand-in for Firebase Storage's StorageMetadata (the library is not served here).
package com.google.firebase.storage;

public class StorageMetadata {
    private final String contentType;
    private final long sizeBytes;

    StorageMetadata(String contentType, long sizeBytes) {
        this.contentType = contentType;
        this.sizeBytes = sizeBytes;
    }

    public String getContentType() {
        return contentType;
    }

    public long getSizeBytes() {
        return sizeBytes;
    }
}
