/*
 * Tracks how far a file has grown toward an expected size. A background loop reads the file
 * length, turns it into a whole percent and publishes it to a progress bar and a percent label on
 * the UI thread. Once exactly 100 is reached, it posts a completion call to the callback through a
 * handler created in onPreExecute.
 */
package mobi.calrono.app.feeds;

import android.os.AsyncTask;
import android.os.Handler;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import mobi.calrono.app.feeds.post.FeedActionCallback;

public class DownloadProgressTask extends AsyncTask<Void, Integer, Void> {
    private TextView percentText;
    private ProgressBar progressBar;
    private String filePath;
    private float totalSize;
    private Handler handler;

    public DownloadProgressTask(String filePath, float totalSize, ProgressBar progressBar, TextView percentText, FeedActionCallback callback) {
        this.filePath = filePath;
        this.totalSize = totalSize;
        this.progressBar = progressBar;
        this.percentText = percentText;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... arg0) {

        File file = new File(filePath);
        float length = file.length();
        long initialTime = System.currentTimeMillis();
        long currentTime = System.currentTimeMillis();
        // Whole percent of totalSize, truncated; e.g. 512 of 2048 bytes gives 25.
        int progress = (int) (length * 100 / totalSize);
        publishProgress(progress);
        // Poll the file size until it is complete, cancelled, or a minute has passed
        while (progress < 100 && currentTime - initialTime < 60000 && !isCancelled()) {
            length = file.length();
            progress = (int) (length * 100 / totalSize);
            currentTime = System.currentTimeMillis();
            // Inside the loop only nonzero multiples of five are published, which limits UI
            // updates; e.g. 37 is skipped and 40 is sent.
            if (progress != 0 && progress % 5 == 0) {
                publishProgress(progress);
            }
        }
        // The final value is published however the loop ended: completion, the one-minute limit or
        // cancellation.
        publishProgress(progress);

        if(callback != null){
            // Only an exact 100 triggers completion; a timeout, or a file that outgrows totalSize
            // and so gives more than 100, produces no call.
            if(progress == 100){
                // The handler belongs to the thread that ran onPreExecute, so onComplete runs
                // there and not on this worker thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onComplete(true, "null");
                    }
                });
            }
        }

        return null;
    }
    private FeedActionCallback callback;
    @Override
    protected void onProgressUpdate(Integer... progress) {
        // this method is called on the main thread/UI thread
        super.onProgressUpdate(progress);
        try {
            progressBar.setProgress(progress[0]);
            percentText.setText(progress[0] + "%");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Created here so it binds to the thread running onPreExecute, which runs before
        // doInBackground uses it.
        handler = new Handler();
    }
}
