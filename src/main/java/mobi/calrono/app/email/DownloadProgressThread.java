package mobi.calrono.app.email;

import android.app.DownloadManager;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

/**
 * Follows one DownloadManager download until it ends, reporting its percentage and its end to the
 * callback on the main thread.
 */
public class DownloadProgressThread extends Thread {

    private static final long POLL_INTERVAL_MS = 500;

    private final DownloadManager downloadManager;
    private final long downloadId;
    private final String fileId;
    private final DownloadCallback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public DownloadProgressThread(DownloadManager downloadManager, long downloadId, String fileId, DownloadCallback callback) {
        this.downloadManager = downloadManager;
        this.downloadId = downloadId;
        this.fileId = fileId;
        this.callback = callback;
    }

    @Override
    public void run() {
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        while (!isInterrupted()) {
            int status;
            long downloaded;
            long total;
            Cursor cursor = downloadManager.query(query);
            try {
                // A download that is no longer known to the manager (removed or cancelled) ends
                // as failed.
                if (cursor == null || !cursor.moveToFirst()) {
                    finish(false);
                    return;
                }
                status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                downloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            } finally {
                if (cursor != null) cursor.close();
            }
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                progress(100);
                finish(true);
                return;
            }
            if (status == DownloadManager.STATUS_FAILED) {
                finish(false);
                return;
            }
            if (total > 0) {
                progress((int) (downloaded * 100 / total));
            }
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void progress(int percentage) {
        mainHandler.post(() -> callback.onProgress(percentage));
    }

    private void finish(boolean isSuccessful) {
        mainHandler.post(() -> callback.onFinished(isSuccessful, fileId));
    }
}
