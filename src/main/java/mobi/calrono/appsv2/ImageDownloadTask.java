/*
 * Downloads one URL into the app's cache directory on a background thread. It is executed with the
 * URL as the first argument and the cache file name as the second. Bytes are copied in 100 KB
 * chunks, and a percentage is published whenever the server reports a content length. On the UI
 * thread, the FeedCallback receives notifyIndex for each progress value and notifyResult(success,
 * path) at the end. On failure the path is null and any partial file is deleted.
 */
package mobi.calrono.appsv2;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ImageDownloadTask extends AsyncTask<String, Integer, String> {
    FeedCallback listener;
    Context context;
    public ImageDownloadTask(Context c, FeedCallback callback) {
        listener = callback;
        this.context = c;
    }
    @Override
    protected String doInBackground(String... strings) {
        File outputFile = null;
        InputStream isStream = null;
        FileOutputStream outputStream = null;
        try {
            URL url = new URL(strings[0]);
            URLConnection connection = url.openConnection();
            connection.connect();
            // -1 when the length is unknown, in which case no progress is published.
            int fileLength = connection.getContentLength();
            isStream = connection.getInputStream();
            if (isStream == null) {
                throw new RuntimeException("stream is null");
            }
            // If the file already exists, createNewFile leaves it in place and FileOutputStream
            // truncates it, so a repeated name overwrites the earlier download.
            outputFile = new File(context.getCacheDir(), strings[1]);
            outputFile.createNewFile();
            String outputPath = outputFile.getAbsolutePath();
            outputStream = new FileOutputStream(outputFile);
            byte[] buffer = new byte[1024*100];
            long downloadSize = 0;
            int readSize;
            // read returns -1 at end of stream, which ends the loop.
            while ((readSize = isStream.read(buffer)) > 0) {
                downloadSize += readSize;
                outputStream.write(buffer, 0, readSize);

                if (fileLength > 0) {
                    // The multiplication is done in long to avoid int overflow. For example,
                    // 512000 of 2048000 bytes gives 25. The value is published after every chunk,
                    // so the same percentage can repeat.
                    int progress = (int) ((downloadSize * 100) / fileLength);
                    publishProgress(progress);
                }
            }
            isStream.close();
            outputStream.close();
            return outputPath;
        } catch (Exception exception) {
            Log.e("Error: ", Log.getStackTraceString(exception));
            if(outputFile != null)
                outputFile.delete();
        } finally {
            try { if (isStream != null) isStream.close(); } catch (IOException ignored) { }
            try { if (outputStream != null) outputStream.close(); } catch (IOException ignored) { }
        }
        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        if (listener != null) {
            // Success is inferred solely from a non-null path.
            listener.notifyResult(s != null, s);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        int progress = values[0];
        if (listener != null) {
            listener.notifyIndex(progress);
        }
    }
}
