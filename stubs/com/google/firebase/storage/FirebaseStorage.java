// Stand-in for Firebase Storage's FirebaseStorage (the library is not served here): one bucket per process, kept in a temporary folder, no network.
package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseStorage {
    static final String BUCKET = "default-bucket";
    private static FirebaseStorage instance;

    final File bucketDirectory;
    /** Uploads and downloads run here, one at a time, as the library runs them off the main thread. */
    final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "storage");
        t.setDaemon(true);
        return t;
    });

    private FirebaseStorage() {
        try {
            bucketDirectory = Files.createTempDirectory("firebase-storage").toFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    public StorageReference getReference(String location) {
        return getReference().child(location);
    }

    /** Takes a gs://bucket/path address or a download URL that this storage gave out. */
    public StorageReference getReferenceFromUrl(String fullUrl) {
        String gs = "gs://" + BUCKET + "/";
        String download = Uri.fromFile(bucketDirectory) + "/";
        if (fullUrl.startsWith(gs)) {
            return getReference(fullUrl.substring(gs.length()));
        }
        if (fullUrl.startsWith(download)) {
            return getReference(fullUrl.substring(download.length()));
        }
        throw new IllegalArgumentException("The storage Uri could not be parsed.");
    }
}
