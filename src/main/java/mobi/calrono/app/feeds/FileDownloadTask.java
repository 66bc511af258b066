/*
 * Copies a picked document from a content URI into the app's docs folder on a background thread,
 * showing read/total sizes in the row's fileSize view as it goes. The params are fileName, postKey
 * and the source URI string, in that order. The result is a FileProvider URI for the copy, or null
 * on an I/O error or an empty source. ResultRunnable handles it on the UI thread 500 ms after
 * completion.
 */
package mobi.calrono.app.feeds;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import mobi.calrono.app.R;

public class FileDownloadTask  extends AsyncTask<String, String, Uri> {
    ImageView imageView;
    ProgressBar progressBar;
    File file;
    Activity activity;
    View rootView;
    String fileName;
    String postKey;
    TextView sizeView;

    /**
     * Both texts come from DocumentHelper.formatFileSize, and onProgressUpdate joins them as
     * read/total.
     */
    private String totalSizeText;
    private String progressText;
    private int totalBytesRead;
    private int lastChunkSize;
    /**
     * Set by cancel(). The copy still runs to the end; the flag only stops ResultRunnable from
     * adding the document entry.
     */
    boolean cancelled = false;

    public FileDownloadTask(Activity activity, ImageView imageView, ProgressBar progressBar, View rootView){
        this.activity = activity;
        this.imageView = imageView;
        this.progressBar = progressBar;
        this.rootView = rootView;
    }

    @Override
    protected Uri doInBackground(String... param) {
        BufferedOutputStream bufferedOutputStream = null;
        InputStream inputStream = null;
        try {
            fileName = param[0];
            postKey = param[1];

            file = new File(DocumentHelper.getDocsFilePath(activity, fileName));

            FileOutputStream fileOutputStream = new FileOutputStream(file);
            bufferedOutputStream = new BufferedOutputStream(fileOutputStream);

            inputStream = activity.getContentResolver().openInputStream(Uri.parse(param[2]));
            // The provider's reported size is taken as the total size; available() only counts
            // the bytes readable without blocking, which is 0 for many provider streams.
            totalSizeText = DocumentHelper.formatFileSize(DocumentFile.fromSingleUri(activity, Uri.parse(param[2])).length());

            // Reads up to 10240 bytes per pass and publishes after each one; a 25000-byte source
            // read in full chunks reports after 10240, 20480 and 25000 bytes.
            byte[] data = new byte[10240];

            lastChunkSize = 0;
            totalBytesRead = 0;

            while ((lastChunkSize = inputStream.read(data)) >= 0) {
                bufferedOutputStream.write(data, 0, lastChunkSize);
                totalBytesRead += lastChunkSize;
                progressText = DocumentHelper.formatFileSize(totalBytesRead);
                publishProgress(progressText);
            }

            // A source that gave no bytes returns null, which ResultRunnable treats as an error.
            if(totalBytesRead == 0){
                return null;
            }

            // Flushing and syncing the descriptor before close puts the bytes on disk before the
            // URI is handed out for viewing.
            bufferedOutputStream.flush();
            fileOutputStream.getFD().sync();
            bufferedOutputStream.close();

            inputStream.close();
            return FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        } catch (IOException io){
            Log.e(activity.getString(R.string.error), Log.getStackTraceString(io));
            return null;
        } finally {
            // Closes whatever an early return or exception left open, swallowing any error from
            // the close.
            closeQuietly(bufferedOutputStream);
            closeQuietly(inputStream);
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    protected void onPostExecute(Uri uri) {
        super.onPostExecute(uri);

        // The result is applied 500 ms later on the UI thread through the progress bar's handler.
        progressBar.postDelayed(new ResultRunnable(this, uri), 500);
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        sizeView.setText(values[0] + "/" + totalSizeText);
    }

    public void cancel(){
        cancelled = true;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Looked up before doInBackground starts, so onProgressUpdate can write to it.
        sizeView = rootView.findViewById(R.id.fileSize);
    }
}
