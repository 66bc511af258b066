// Stand-in for Firebase Storage's UploadTask (the library is not served here).
package com.google.firebase.storage;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {
    public class TaskSnapshot {
        private final long bytesTransferred;
        private final long totalByteCount;
        private final StorageMetadata metadata;

        TaskSnapshot(long bytesTransferred, long totalByteCount, StorageMetadata metadata) {
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
            this.metadata = metadata;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return totalByteCount;
        }

        /** Null while the upload runs, as no metadata was sent with it; the server's metadata once it is done. */
        public StorageMetadata getMetadata() {
            return metadata;
        }

        public StorageReference getStorage() {
            return reference;
        }
    }

    private final StorageReference reference;

    UploadTask(StorageReference reference) {
        this.reference = reference;
    }
}
