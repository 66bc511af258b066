/*
 * Downloads one URL on a background thread into a file whose name CalronoHelper.urlToId derives
 * from the URL, plus a given extension, first under the account document path and then renamed
 * into the docs path. Callers pass the URL followed by the extension to execute. While bytes
 * arrive a percentage is published; onProgressUpdate keeps it in progress for getProgress and
 * forwards it to the listener. When the task ends, the listener learns whether a path was
 * returned, and WorkflowActivity.removeCached is called with the computed file name.
 */
package mobi.calrono.appsv2;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import mobi.calrono.app.feeds.DocumentHelper;
import mobi.calrono.app.helpers.CalronoHelper;

public class FileDownloader extends AsyncTask<String, Integer, String> {
    Context context;
    int progress = 0;
    DownloadListener listener;
    /**
     * Set in doInBackground and read in onPostExecute; still null there if the task failed before
     * the name was computed.
     */
    String fileName;

    public FileDownloader(Context context, DownloadListener listener) {
        this.listener = listener;
        this.context = context;
    }

    /**
     * sUrl[0] is the URL and sUrl[1] the extension; a missing element throws inside the try, so
     * the task returns null instead of crashing.
     */
    @Override
    protected String doInBackground(String... sUrl) {
        File file = null;
        InputStream input = null;
        FileOutputStream output = null;
        try {
            URL url = new URL(sUrl[0]);
            String finalFilePath = "";
            URLConnection urlConnection = url.openConnection();
            urlConnection.connect();
            // this will be useful so that you can show a typical 0-100% progress bar
            int fileLength = urlConnection.getContentLength();
            // download the file
            input = urlConnection.getInputStream();

            if (input == null) {
                throw new RuntimeException("stream is null");
            }
            // The directory for an empty name must exist before createNewFile can make the file
            // inside it.
            file = new File(DocumentHelper.getAccountDocPath(context, ""));
            if (!file.exists()) {
                file.mkdirs();
            }

            fileName = CalronoHelper.urlToId(sUrl[0]);
            file = new File(DocumentHelper.getAccountDocPath(context, fileName + "." + sUrl[1]));
            file.createNewFile();
            finalFilePath = file.getAbsolutePath();
            output = new FileOutputStream(file);

            byte data[] = new byte[100 * 1024];
            long total = 0;
            int count;
            // getContentLength gives -1 when the length is unknown, and then no percentage is
            // published; otherwise, for example, 51200 of 204800 bytes gives 25.
            while ((count = input.read(data)) > 0) {
                total += count;
                // writing data to file
                output.write(data, 0, count);
                // publishing the progress....
                // After this onProgressUpdate will be called
                if (fileLength > 0) publishProgress((int) (total * 100 / fileLength));
            }
            // Streams are closed before the rename so every written byte is in the file being
            // moved.
            input.close();
            output.close();
            // A failed rename throws, which sends control to the catch block, where the downloaded
            // file is deleted and null is returned.
            if (!file.renameTo(new File(DocumentHelper.getDocsFilePath(context,fileName + "." + sUrl[1])))) {
                throw new RuntimeException("rename failed");
            }

            return finalFilePath;

        } catch (Exception e) {
            Log.e("Error: ", Log.getStackTraceString(e));
            if (file != null) file.delete();
        } finally {
            // Runs on every path, including after the closes above; exceptions while closing are
            // ignored.
            try { if (output != null) output.close(); } catch (Exception ignored) {}
            try { if (input != null) input.close(); } catch (Exception ignored) {}
        }
        return null;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Runs on the main thread; success means only that doInBackground returned a path, and
     * fileName may be null here.
     */
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (listener != null) listener.onFinished(result != null);
        WorkflowActivity.removeCached(fileName);
    }

    /**
     * Runs on the main thread; progress holds the latest percent for getProgress.
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        progress = values[0];
        if (listener != null) {
            listener.onProgress(values[0]);
        }
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

}
