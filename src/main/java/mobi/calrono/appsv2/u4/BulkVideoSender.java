/*
 * Finishes a video upload after its S3 transfer completes. It rewrites the first video entry of
 * the upload data with the S3 paths and posts the data to the server. On a success reply it stores
 * the returned post locally: in the group posts table when a post with the same temp_id is already
 * there, otherwise in the feeds table. Every failed or unsuccessful call goes to
 * UploadManager.reportFailed.
 */
package mobi.calrono.appsv2.u4;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;

import mobi.calrono.app.CalronoApplication;
import mobi.calrono.app.feedsV2.models.Feeds;
import mobi.calrono.app.feedsV2.models.OtherPosts;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.network.ApiService;
import mobi.calrono.app.network.Callback;
import mobi.calrono.app.network.RetrofitFactory;
import mobi.calrono.app.room.CalronoDBTools;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class BulkVideoSender {
    /**
     * The tempId argument is not kept; all state comes from the task passed to upload.
     */
    BulkVideoSender(String tempId){

    }

    /**
     * Returns without storing when the response or its "result" object is missing. The result is
     * reparsed through its string form into a Gson tree that the Gson models deserialize from.
     */
    public static void saveUploadResult(JSONObject response){
        if(response == null) return;
        JSONObject result = response.optJSONObject("result");
        if(result == null) return;
        String tempId = result.optString("temp_id");

        Gson gson = new Gson();
        JsonObject jsonObject = gson.fromJson(result.toString(), JsonObject.class);

        OtherPosts otherPosts = CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).getGroupDao().findByTempId(tempId);

        if(otherPosts != null){
            OtherPosts op = gson.fromJson(jsonObject, OtherPosts.class);
            // Copies the source type from the locally stored row onto the server's version before
            // insertPost writes it.
            op.setSourceType(otherPosts.getSourceType());
            CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).getGroupDao().insertPost(op);
        } else {
            Feeds feeds = gson.fromJson(jsonObject, Feeds.class);
            CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).getEventDao().insertFeed(feeds);
        }
    }

    public void upload(JSONObject bulkData, UploadTask task){
        JSONArray videos = bulkData.optJSONArray("videos");
        JSONArray newVideos = new JSONArray();
        // bulkData must hold a non-empty "videos" array, and only its first entry is used. With
        // key "abc" and filename "v1.mp4" the paths become "abc/v1.mp4" and
        // "abc/v1.mp4_thumbnail.jpg". These match the S3 keys UploadManager.configureAndUpload
        // used when the task's response names the same file.
        JSONObject videoObject = videos.optJSONObject(0);
        CalronoHelper.putSafe(videoObject, "_id", videoObject.optString("fileUuid"));
        CalronoHelper.putSafe(videoObject, "filepath", task.getResult().optString("key") + "/" + videoObject.optString("filename"));
        CalronoHelper.putSafe(videoObject, "thumbnail", task.getResult().optString("key") + "/" + videoObject.optString("filename")+"_thumbnail.jpg");

        newVideos.put(videoObject);
        // Replaces the original array, so any further entries are left out of what is sent.
        CalronoHelper.putSafe(bulkData, "videos", newVideos);

        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        builder.addFormDataPart("bulkData", bulkData.toString());
        MultipartBody formBody = builder.build();

        RetrofitFactory.getInstance(CalronoApplication.getInstance().getApplicationContext()).create(ApiService.class).createPost(formBody).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody rawResponse) {
                JSONObject response;
                try {
                    response = CalronoHelper.parseJson(rawResponse.string());
                } catch (Exception ignored){
                    response = new JSONObject();
                }

                if(response.optBoolean("success")){
                    // The reply is stored and passed on only when the task has a listener.
                    if(task.getListener() != null){
                        saveUploadResult(response);
                        task.getListener().onResponseReceived(response);
                    }
                } else {
                    UploadManager.reportFailed(task);
                }
            }

            @Override
            public void onNetworkError(IOException e) {
                UploadManager.reportFailed(task);
            }

            @Override
            public void onFailure(Throwable t) {
                UploadManager.reportFailed(task);
            }

            @Override
            public void onError(String message) {
                UploadManager.reportFailed(task);
            }
        });
    }
}
