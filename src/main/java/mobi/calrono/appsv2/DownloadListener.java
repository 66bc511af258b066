/*
 * Callbacks for download progress in percent and a final success flag.
 */
package mobi.calrono.appsv2;

public interface DownloadListener {
    void onProgress(int progress);
    void onFinished(boolean success);
}
