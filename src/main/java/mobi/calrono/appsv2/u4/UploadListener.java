/*
 * Callbacks set on an UploadTask to follow its upload and server reply.
 */
package mobi.calrono.appsv2.u4;

import org.json.JSONObject;

public interface UploadListener {
    void onUploadTaskReady(UploadTask task);

    void onResponseReceived(JSONObject serverReponse);

    void onProgressUpdated(int uploadPercent);

    void onUploadFailed();
}
