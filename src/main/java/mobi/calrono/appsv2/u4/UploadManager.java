/*
 * Runs the two-stage upload of a video picked through a content URI. A task is registered under
 * its temp id first. begin then posts the task's info to the server to get upload settings:
 * bucket, key, region and Cognito identity details. A success reply drives S3 uploads of the
 * thumbnail and of a local copy of the video. Every step looks the task up by temp id in a shared
 * static map, so register must come before begin. A failed or unsuccessful server call is reported
 * through the task's listener, while UploadTask watches the S3 transfer itself.
 */
package mobi.calrono.appsv2.u4;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import mobi.calrono.app.feeds.DocumentHelper;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.network.ApiService;
import mobi.calrono.app.network.Callback;
import mobi.calrono.app.network.RetrofitFactory;
import mobi.calrono.appsv2.v3.CognitoIdentityProvider;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class UploadManager {
    /**
     * Tasks keyed by temp id. The map is created on the first register, so find returns null
     * before any task is registered.
     */
    private static HashMap<String, UploadTask> uploads;

    public static void register(String tempId, UploadTask task){
        if(uploads == null)
            uploads = new HashMap<>();

        // A second task under the same temp id replaces the first.
        uploads.put(tempId, task);
    }

    /**
     * Expects bulkData to be the server's result, with identity_pool_id, region, identity_id,
     * token, bucket and key. The task must hold a response with "filename", and a thumbnail.
     */
    private static void configureAndUpload(Context context, JSONObject bulkData, DocumentFile file, UploadTask task){
        System.out.println("configureUploaderAndStartUpload ..");

        CognitoIdentityProvider provider = new CognitoIdentityProvider(null,
                bulkData.optString("identity_pool_id"),
                Regions.fromName(bulkData.optString("region")),
                bulkData.optString("identity_id"),
                bulkData.optString("token"));
        // Credentials come from the developer identity built above, in the same region the S3
        // client is set to.
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(context, provider, Regions.fromName(bulkData.optString("region")));

        AmazonS3 s3 = new AmazonS3Client(credentialsProvider);
        s3.setRegion(Region.getRegion(bulkData.optString("region")));

        TransferUtility.Builder transferUtilityBuilder = TransferUtility.builder();
        transferUtilityBuilder.context(context);
        transferUtilityBuilder.awsConfiguration(AWSMobileClient.getInstance().getConfiguration());
        transferUtilityBuilder.s3Client(s3);

        TransferUtility transferUtility = transferUtilityBuilder.build();

        // The thumbnail upload starts before the video is copied and gets no observer. Its key is
        // the video's key with "_thumbnail.jpg" appended.
        transferUtility.upload(
                bulkData.optString("bucket"),
                bulkData.optString("key") + "/" + task.getResponse().optString("filename")+"_thumbnail.jpg",
                saveThumbnailToFile(context, task.getThumbnail(), task.getResponse().optString("filename")+"_thumbnail.jpg"),
                CannedAccessControlList.PublicRead
        );

        File fileSource;
        try {
            // The document's content is copied into app-specific external storage under a
            // time-based name such as VIDEO<millis>.mp4, and that copy is what goes to S3.
            String extension = DocumentHelper.getFileExtension(context, file.getUri());

            String fileSourceName = "VIDEO" + System.currentTimeMillis() + "." + extension;
            fileSource = new File(context.getExternalFilesDir(null), fileSourceName );

            try (InputStream inputStream = context.getContentResolver().openInputStream(file.getUri());
                 OutputStream output = new FileOutputStream(fileSource)) {

            byte[] buffer = new byte[1024 * 100]; // 100KB
            int count;

            // Copies in 100 KB chunks until read returns no bytes. Both streams are closed by
            // try-with-resources.
            while ((count = inputStream.read(buffer)) > 0) {
                output.write(buffer, 0, count);
            }

            }
        } catch (Exception e){
            e.printStackTrace();
            // On any copy error the method returns before the video transfer is created, so no
            // observer is attached and the result is not set.
            return;
        }

        TransferObserver observer = transferUtility.upload(
                bulkData.optString("bucket"),
                bulkData.optString("key") + "/" + task.getResponse().optString("filename"),
                fileSource,
                CannedAccessControlList.PublicRead
        );

        // observeTransfer shows the progress notification. On completion it hands the task to
        // BulkVideoSender, which reads "key" from the result set next.
        task.observeTransfer(context, observer);
        task.setResult(bulkData);
    }

    /**
     * Sends the task's info as bulkData. With no task or no info, "{}" is sent. Only a success
     * response moves on to startUpload, passing its "result"; any other outcome tells the task's
     * listener that the upload failed.
     */
    private static void sendToServer(Context context, String uri, String tempId){
        UploadTask task = find(tempId);
        JSONObject params = new JSONObject();
        if(task != null && task.getInfo() != null)
            params = task.getInfo();

        System.out.println("*****************");
        System.out.println("Starting Send to Server");

        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        builder.addFormDataPart("bulkData", params.toString());

        MultipartBody formBody = builder.build();

        RetrofitFactory.getInstance(context).create(ApiService.class).getCognitoLoginDetails(formBody).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody rawResponse) {
                System.out.println("Send to Server Success");
                JSONObject response;
                try {
                    response = CalronoHelper.parseJson(rawResponse.string());
                } catch (Exception ignored){
                    response = new JSONObject();
                }

                if(response.optBoolean("success")){
                    // The server's "result" object becomes bulkData for the S3 stage, and the task
                    // is looked up again there by temp id.
                    startUpload(context, uri, response.optJSONObject("result"), tempId);
                } else {
                    reportFailed(task);
                }
            }

            @Override
            public void onNetworkError(IOException e) {
                reportFailed(task);
            }

            @Override
            public void onFailure(Throwable t) {
                reportFailed(task);
            }

            @Override
            public void onError(String message) {
                reportFailed(task);
            }
        });
    }

    /** Tells the task's listener, when there is one, that its upload failed. */
    static void reportFailed(UploadTask task){
        if(task != null && task.getListener() != null){
            task.getListener().onUploadFailed();
        }
    }

    public static File saveThumbnailToFile(Context context, Bitmap bitmap, String fileName){
        try{
            // The name is only a prefix: createTempFile appends random characters and ".tmp". A
            // prefix under three characters throws, and like any other error, including a null
            // bitmap, that ends in null.
            File f = File.createTempFile(fileName, null, context.getCacheDir());

            FileOutputStream fOut = new FileOutputStream(f);
            bitmap.compress(Bitmap.CompressFormat.PNG, 85 /*ignored for PNG*/, fOut);
            fOut.flush();
            fOut.close();

            return f;
        } catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    public static UploadTask find(String tempId){
        if(uploads != null)
            return uploads.get(tempId);
        else
            return null;
    }

    private static void startUpload(Context context, String uri, JSONObject bulkData, String tempId){
        System.out.println("startUpload....");
        // Nothing happens when the URI no longer resolves to an existing document or the task is
        // gone from the map. Neither case is reported as a failure.
        DocumentFile file = DocumentFile.fromSingleUri(context, Uri.parse(uri));

        if(file != null && file.exists()){
            System.out.println("startUpload file exists");
            UploadTask task = find(tempId);
            if(task != null) {
                configureAndUpload(context, bulkData, file, task);
            }
        }
    }

    /**
     * The task must already be registered under tempId for its info and listener to be used.
     */
    public static void begin(Context context, String uri, String tempId) {
        sendToServer(context, uri, tempId);
    }
}
