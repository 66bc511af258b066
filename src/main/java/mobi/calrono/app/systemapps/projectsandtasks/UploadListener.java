/*
 * Receives an upload's progress values and its final success flag with result.
 */
package mobi.calrono.app.systemapps.projectsandtasks;

import mobi.calrono.app.systemapps.projectsandtasks.models.Attachments;

public interface UploadListener {
    void onProgress(int progress);
    void onUploadComplete(boolean isSuccess, Attachments attachments);
}
