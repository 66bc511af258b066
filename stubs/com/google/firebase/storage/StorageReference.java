// Stand-in for Firebase Storage's StorageReference (the library is not served here): one object path in the bucket.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Maps one object path to a file under the bucket folder; uploads and downloads copy bytes on the
 * storage executor and finish their task from there.
 */
public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder sb = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) {
                sb.append(sb.length() == 0 ? "" : "/").append(segment);
            }
        }
        return new StorageReference(storage, sb.toString());
    }

    public String getPath() {
        return "/" + path;
    }

    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private File file() {
        return new File(storage.bucketDirectory, path);
    }

    public UploadTask putBytes(byte[] bytes) {
        return putStream(new ByteArrayInputStream(bytes));
    }

    public UploadTask putFile(Uri uri) {
        try {
            return putStream("file".equals(uri.getScheme()) ? new FileInputStream(uri.getPath())
                    : FirebaseApp.getInstance().getApplicationContext().getContentResolver().openInputStream(uri));
        } catch (IOException e) {
            UploadTask task = new UploadTask(this);
            task.fail(e);
            return task;
        }
    }

    public UploadTask putStream(InputStream stream) {
        UploadTask task = new UploadTask(this);
        storage.executor.execute(() -> {
            try (InputStream in = stream) {
                File target = file();
                target.getParentFile().mkdirs();
                long size = Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                String type = URLConnection.guessContentTypeFromName(getName());
                task.progress(task.new TaskSnapshot(size, size, null));
                task.succeed(task.new TaskSnapshot(size, size,
                        new StorageMetadata(type != null ? type : "application/octet-stream", size)));
            } catch (IOException e) {
                task.fail(e);
            }
        });
        return task;
    }

    public FileDownloadTask getFile(File destinationFile) {
        FileDownloadTask task = new FileDownloadTask();
        storage.executor.execute(() -> {
            if (!file().isFile()) {
                task.fail(notFound());
                return;
            }
            try {
                Files.copy(file().toPath(), destinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                long size = destinationFile.length();
                task.progress(task.new TaskSnapshot(size));
                task.succeed(task.new TaskSnapshot(size));
            } catch (IOException e) {
                task.fail(e);
            }
        });
        return task;
    }

    /** The address of the stored object, which getReferenceFromUrl and image loaders both read. */
    public Task<Uri> getDownloadUrl() {
        // Completes at once with a file Uri of the local copy, whereas Firebase Storage completes
        // later with an https download URL.
        return file().isFile() ? Tasks.forResult(Uri.fromFile(file())) : Tasks.forException(notFound());
    }

    /**
     * A plain FirebaseException here, while the library fails with StorageException, a
     * FirebaseException subclass whose error code marks the object as not found.
     */
    private FirebaseException notFound() {
        return new FirebaseException("Object does not exist at location: " + getPath());
    }
}
