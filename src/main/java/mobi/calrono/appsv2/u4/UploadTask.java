/*
 * Holds the state of one upload, keyed by a temp id, and watches its S3 transfer. A caller sets
 * the info sent to the server, the thumbnail, the response naming the file and the upload data.
 * UploadManager then stores the server's settings as the result and attaches a transfer observer.
 * Progress and state changes update a system notification and the listener. On completion the
 * upload data goes to a new BulkVideoSender, which posts it and stores the reply.
 */
package mobi.calrono.appsv2.u4;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;

import mobi.calrono.app.R;

import org.json.JSONObject;

public class UploadTask {
    private String tempId;
    private UploadListener listener;
    private JSONObject result;
    private JSONObject uploadData;
    private JSONObject info;
    private Bitmap thumbnail;
    private JSONObject response;
    private NotificationManager notificationManager;
    /**
     * Created by showNotification and reused by every transfer callback, so observeTransfer calls
     * it before registering the listener.
     */
    private NotificationCompat.Builder builder;

    public UploadTask(String tempId){
        this.tempId = tempId;
    }

    /**
     * Posts a notification on the upload channel with a progress bar at 0 of 100. Alerting only
     * once keeps later progress updates silent.
     */
    private void showNotification(Context context, int id) {
        builder = new NotificationCompat.Builder(context, "upload_channel_id");
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        builder.setSmallIcon(R.drawable.logo_small);
        builder.setContentTitle(context.getString(R.string.uploading));
        builder.setContentText("");
        builder.setProgress(100, 0, false);
        builder.setOnlyAlertOnce(true);
        notificationManager.notify(id, builder.build());
    }

    UploadListener getListener() {
        return listener;
    }

    public JSONObject getResult() {
        return result;
    }

    JSONObject getResponse() {
        return response;
    }

    public JSONObject getInfo() {
        return info;
    }

    public Bitmap getThumbnail(){
        return thumbnail;
    }

    public void setListener(UploadListener listener) {
        this.listener = listener;
    }

    void setResult(JSONObject result) {
        this.result = result;
    }

    public void setUploadData(JSONObject uploadData) {
        this.uploadData = uploadData;
    }

    public void setResponse(JSONObject response) {
        this.response = response;
    }

    void observeTransfer(Context context, TransferObserver observer) {
        // The notification id is the transfer id, so the id each callback receives updates this
        // same notification.
        showNotification(context, observer.getId());
        observer.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                System.out.println("TransferListener .. onStateChanged .. STATE" + state);
                if (TransferState.COMPLETED == state) {
                    builder.setContentTitle(context.getString(R.string.uploading_completed));
                    builder.setProgress(0, 0, false);
                    notificationManager.notify(id, builder.build());

                    if(listener != null){
                        listener.onUploadTaskReady(UploadTask.this);
                    }

                    // Completion starts the second stage. uploadData, which must hold a "videos"
                    // array, is posted with paths built from the result.
                    BulkVideoSender bvs = new BulkVideoSender(tempId);
                    bvs.upload(uploadData, UploadTask.this);
                } else if (TransferState.FAILED == state) {
                    System.out.println("TransferListener .. onStateChanged .. FAILED STATE");
                    // A failed state only removes the notification; the listener hears of errors
                    // through onError.
                    notificationManager.cancel(id);
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                // Float division keeps the fraction: 512 of 2048 bytes gives 0.25, so 25. With a
                // total of 0 and nothing sent, the NaN result casts to 0.
                int progress = (int) (((float)bytesCurrent / bytesTotal) * 100);
                if(listener != null){
                    listener.onProgressUpdated(progress);
                }
                builder.setProgress(100, progress, false);
                builder.setContentTitle(context.getString(R.string.uploading));
                builder.setContentText("");
                notificationManager.notify(id, builder.build());
            }

            @Override
            public void onError(int id, Exception ex) {
                System.out.println("TransferListener .. onError .. " +ex.getMessage());
                // Errors reach the listener as onUploadFailed, without the exception.
                if(listener != null){
                    listener.onUploadFailed();
                }
                builder.setContentTitle(context.getString(R.string.uploading_failed));
            }
        });
    }

    public void setInfo(JSONObject info){
        this.info = info;
    }

    public void setThumbnail(Bitmap thumbnail){
        this.thumbnail = thumbnail;
    }
}
