/*
 * Receives download progress percentages, then a final success flag together with the file id.
 */
package mobi.calrono.app.email;

public interface DownloadCallback {
    void onProgress(int progress);
    void onFinished(boolean isSuccessful, String fileId);
}
