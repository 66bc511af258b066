/*
 * Uploads one attachment to Firebase Storage at "files/<folderName>/<fileId>" and then records it
 * as an activity entry. configure stores the context, listener and data and immediately calls
 * startUpload. For images it uploads bytes processed from the attachment's temp URI; for other
 * types it streams from fileUri. Progress snapshots update a percentage and may replace the
 * attachment's content type. A continuation then fetches the download URL. On success the
 * attachment is updated and saved, this uploader is removed from
 * PNTFileUploadService.uploadersByKey, and the listener is told.
 */
package mobi.calrono.app.systemapps.projectsandtasks.attachments;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.StorageTask;
import com.google.firebase.storage.UploadTask;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Map;

import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.PhotoProcessor;
import mobi.calrono.app.systemapps.projectsandtasks.UploadListener;
import mobi.calrono.app.systemapps.projectsandtasks.models.Attachments;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.AttachmentsData;
import mobi.calrono.app.systemapps.projectsandtasks.TaskDisplayUtils;

public class AttachmentUploader {
    private Context context;
    private Attachments attachment;
    private String folderName;
    private UploadListener listener;
    private int progress = 0;
    private Uri fileUri;
    private String contentType = "";
    private String ownerId;
    /**
     * The caller's map; saveAttachment adds a "data" entry to it before saving.
     */
    private Map<String, Object> extraData;

    /**
     * Copies the content type, URL, id and name into an AttachmentsData and puts it under "data"
     * in extraData. The map must have been set by configure. The entry is saved under
     * "attachments/" for ownerId.
     */
    public void saveAttachment(Attachments attachmentNew) {
        AttachmentsData attachmentsData = new AttachmentsData();
        attachmentsData.setContentType(attachmentNew.getContentType());
        attachmentsData.setFileUrl(attachmentNew.getFileUrl());
        attachmentsData.setId(attachmentNew.getFileId());
        attachmentsData.setName(attachmentNew.getName());
        extraData.put("data", attachmentsData);
        TaskDisplayUtils.saveActivity(extraData, "attachments/", attachmentNew, ownerId);
    }

    /**
     * Kept as a field so every upload attempt attaches the same listener.
     */
    OnProgressListener<UploadTask.TaskSnapshot> progressListener = (snapshot) -> onProgress(snapshot);

    public int getProgress(){
        return progress;
    }

    /**
     * All fields must be set before startUpload runs, which is why the upload starts only at the
     * end of this method.
     */
    public void configure(Context context, UploadListener listener, Attachments attachment, String folderName, Uri fileUri, Map<String, Object> extraData, String ownerId) {
        this.context = context;
        this.listener = listener;
        this.attachment = attachment;
        this.fileUri = fileUri;
        this.folderName = folderName;
        this.extraData = extraData;
        this.ownerId = ownerId;
        startUpload();
    }

    public void setListener(UploadListener listener) {
        this.listener = listener;
    }

    public void startUpload() {
        // Reset so that a restarted upload picks up the content type again from the first snapshot
        // that has metadata.
        contentType = "";
        StorageReference reference = FirebaseStorage.getInstance().getReference("files/" + folderName).child(attachment.getFileId());
        StorageTask uploadTask = null;
        // "image" is a marker for images still to be processed. They upload as processed bytes
        // from the temp URI, not from fileUri.
        if (attachment.getContentType().equals("image")) {
            PhotoProcessor processor = new PhotoProcessor();
            byte[] data = processor.getProcessedImageBytes(context, Uri.parse(attachment.getTempUri()));
            uploadTask = reference.putBytes(data);
        } else {
            InputStream stream = null;
            try {
                stream = context.getContentResolver().openInputStream(fileUri);
                uploadTask = reference.putStream(stream);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                if (listener != null)
                    listener.onUploadComplete(false, null);
            }

        }
        // When the file can't be opened, nothing is uploaded and the listener is told it failed.
        if(uploadTask ==null)
            return;
        // The order matters: progress reports come first, then the download URL is fetched only
        // after the upload, and the final handler sees either the URL or the failure.
        uploadTask.
                addOnProgressListener(progressListener)
                .continueWithTask(createUrlContinuation(reference))
                .addOnCompleteListener(createCompleteListener(fileUri));
    }

    private Continuation<UploadTask.TaskSnapshot, Task<Uri>> createUrlContinuation(StorageReference reference) {
        return snapshotTask -> resolveDownloadUrl(reference, snapshotTask);
    }

    private OnCompleteListener<Uri> createCompleteListener(Uri uri) {
        return task -> onUploadFinished(uri, task);
    }

    /**
     * On a failed upload the listener is told here, and rethrowing the exception makes the
     * continuation fail. onUploadFinished then takes its failure branch and shows a toast.
     */
    private Task<Uri> resolveDownloadUrl(StorageReference reference, Task<UploadTask.TaskSnapshot> snapshotTask) throws Exception {
        if (!snapshotTask.isSuccessful()) {
            listener.onUploadComplete(false, null);
            throw snapshotTask.getException();
        }
        return reference.getDownloadUrl();
    }

    /**
     * tempUri is set to the uploaded file's URI before the map key is derived from it. The key
     * therefore comes from fileUri, even for images whose temp URI pointed elsewhere.
     */
    private void onUploadFinished(Uri uri, Task<Uri> task) {
        if (task.isSuccessful()) {
            Uri downloadUrl = task.getResult();
            attachment.setTempUri(uri.toString());
            attachment.setFileUrl(downloadUrl.toString());
            attachment.setFileUploadStatus("added");
            String key = CalronoHelper.urlToId(attachment.getTempUri());
            saveAttachment(attachment);
            if(PNTFileUploadService.uploadersByKey.containsKey(key)){
                PNTFileUploadService.uploadersByKey.remove(key);
            }
            if (listener != null) {
                listener.onUploadComplete(true, attachment);
            } else {
                Toast.makeText(context, "Callback is null", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, "Upload Failed - upload file " + task.getException(), Toast.LENGTH_SHORT).show();
        }
    }

    private void onProgress(UploadTask.TaskSnapshot snapshot) {
         // Percentage of bytes sent, truncated. For example, 512 of 2048 gives 25. A zero total
         // gives NaN, which the int cast turns into 0.
         progress = (int)((((float)snapshot.getBytesTransferred()/ (float)snapshot.getTotalByteCount()))*100.0);
        // The first snapshot that carries metadata replaces the attachment's content type,
        // except the "image" marker.
        if (contentType.equals("") && snapshot.getMetadata() != null && !"image".equals(attachment.getContentType())){
            contentType = snapshot.getMetadata().getContentType();
            attachment.setContentType(contentType);
        }
        if(listener != null)
            listener.onProgress(progress);
    }
}
