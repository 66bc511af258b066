/*
 * Copies the content behind a content URI into a file in the app's documents folder, then shares
 * that file as a FileProvider URI. doInBackground streams it in 10 KB chunks and publishes the
 * running size as formatted text. onPostExecute reports the result to the listener as either saved
 * or failed, keyed by fileName.
 */
package mobi.calrono.appsv2;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.core.content.FileProvider;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import mobi.calrono.app.feeds.DocumentHelper;

public class FileDownloadTask extends AsyncTask<String, String, Uri> {
    Context context;
    ImageResultListener listener;
    String fileName;

    public FileDownloadTask(Context context, ImageResultListener listener, String name) {
        this.listener=listener;
        this.context=context;
        fileName=name;
    }

    @Override
    protected Uri doInBackground(String... fileUrl) {
        BufferedOutputStream bufferedOutputStream = null;
        InputStream inputStream = null;
        try {
            File file=new File(DocumentHelper.getDocsFilePath(context,fileName+"."+fileUrl[1]));
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
            inputStream = context.getContentResolver().openInputStream(Uri.parse(fileUrl[0]));

            // An empty stream is treated as a failure, and null is returned.
            byte[] data = new byte[1024 * 10];
            int count = inputStream.read(data);
            if(count>=0) {
                int downloadedBytes = 0;
                do {
                    downloadedBytes += count;
                    bufferedOutputStream.write(data, 0, count);
                    // The total is cumulative, so after two full 10240-byte reads the published
                    // size is for 20480 bytes.
                    publishProgress(DocumentHelper.formatFileSize(downloadedBytes));
                } while ((count = inputStream.read(data)) >= 0);

                bufferedOutputStream.flush();
                // Forces the written bytes to storage before the URI is handed out.
                fileOutputStream.getFD().sync();
                bufferedOutputStream.close();
                inputStream.close();
                // The authority must match a provider declared as the package name plus
                // ".fileprovider".
                return FileProvider.getUriForFile(context,context.getPackageName()+".fileprovider", file);
            }
        } catch (Exception e) {
            // Any exception, such as a null stream from openInputStream or a missing provider,
            // leads to a null result.
            e.printStackTrace();
        } finally {
            // These also cover failures before the streams open, since closeQuietly skips nulls
            // and swallows close errors.
            closeQuietly(bufferedOutputStream);
            closeQuietly(inputStream);
        }

        return null;
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostExecute(Uri result) {
        super.onPostExecute(result);
        // Runs on the main thread, so listener callbacks can touch views.
        if(result!=null)
            listener.onImageSaved(fileName,result);
        else listener.onImageFailed(fileName);
    }
}
