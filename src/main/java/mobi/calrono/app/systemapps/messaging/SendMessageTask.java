/*
 * Posts a JSON payload, together with any images of its first message, as a multipart form to a
 * given URL on a background thread, then routes the parsed reply. doInBackground adds the account
 * id to bulkData and calls postBulkData. postBulkData scales each image, compresses it to JPEG in
 * the cache directory, and adds it before the bulkData text part. onPostExecute parses the reply,
 * passes it to handleResponse, then to CalronoHelper.handleSyncPush. Replies with an invalid token
 * go to SimpleMTokenHandler, which gets this task as a RetryableRequest. Replies to
 * pending-message sends delete the acknowledged messages locally, and other request types go to
 * the callback.
 */
package mobi.calrono.app.systemapps.messaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.httphelpers.RetryableRequest;
import mobi.calrono.app.httphelpers.SimpleMTokenHandler;
import mobi.calrono.app.util.NetworkRequestHeaders;
import mobi.calrono.app.util.ImageLoader;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class SendMessageTask extends AsyncTask<String, Void, String> implements RetryableRequest  {

    private Context context;
    private String url;
    private JSONObject bulkData;
    private String requestType; // Use this to identify request type from response

    /**
     * Use this to work on response in activity
     */
    private ResponseListener callback;
    /**
     * Used both to open the connection with account headers and as the "accountId" field written
     * into bulkData.
     */
    private String accountId;

    private static String errorToast;

    private SimpleMTokenHandler errorHandler = new SimpleMTokenHandler();
    /**
     * callback may be null only for "send pending messages request". For every other request type,
     * handleResponse calls it unconditionally.
     */
    public SendMessageTask(Context context, String url, JSONObject bulkData, String requestType, ResponseListener callback, boolean retryable,String accountId) {
        this.context = context;
        this.url = url;
        this.bulkData = bulkData;
        this.requestType = requestType;
        this.callback = callback;
        this.accountId = accountId;
    }

    /**
     * Only the messages array inside the reply's result object is used. The delete runs on a new
     * thread because this is reached from onPostExecute on the main thread. A null reply, a
     * missing result or an empty array leaves the pending rows in place, so they are sent again on
     * a later run.
     */
    private void handleMessages(JSONObject jsonObject) {
        JSONObject result = null;
        if (jsonObject != null) {
            result  = jsonObject.optJSONObject("result");
        }

        if(result != null){
            final JSONArray messages = result.optJSONArray("messages");

            //Delete from pending database if send message successful
            if(messages != null && messages.length() > 0){
                Thread thread = new Thread(new Runnable(){
                    @Override
                    public void run() {
                        AppDatabase.getInstance(context).deletePendingConversationMessages(messages);
                    }
                });
                thread.start();
            }

        }
    }

    /**
     * The Content-Type header, which carries the multipart boundary, must be set from the built
     * entity before the body is written. Otherwise the server cannot split the parts.
     */
    private InputStream postBulkData() throws IOException {
        URL urlObj = new URL(url);
        HttpURLConnection httpURLConnection = NetworkRequestHeaders.openConnection(context,urlObj,accountId,false);
        httpURLConnection.setRequestMethod("POST");
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

        // Only the images of the first message in "messages" are attached, each named by its
        // index: the first is "0", the second "1", and so on. Other messages' images are not sent.
        if(bulkData.optJSONArray("messages") != null && bulkData.optJSONArray("messages").optJSONObject(0).optJSONArray("images") != null){
            for(int i = 0; i < bulkData.optJSONArray("messages").optJSONObject(0).optJSONArray("images").length(); i++)
                attachImage(bulkData.optJSONArray("messages").optJSONObject(0).optJSONArray("images").optString(i),builder,i+"");
        }
        // The JSON goes in last as a UTF-8 text/plain part named "bulkData". By this point it
        // already contains the accountId added in doInBackground.
        Charset chars = Charset.forName("utf-8");
        ContentType contentType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(),chars);
        builder.addTextBody("bulkData",bulkData+"",contentType);
        HttpEntity entity = builder.build();
        httpURLConnection.addRequestProperty(entity.getContentType().getName(),entity.getContentType().getValue());
        OutputStream out = httpURLConnection.getOutputStream();
        entity.writeTo(httpURLConnection.getOutputStream());
        out.close();
        httpURLConnection.connect();

        //Get Response
        InputStream is = httpURLConnection.getInputStream();
        // HttpURLConnection.getInputStream throws an IOException on a 4xx or 5xx status, so an
        // error reply reaches doInBackground as an exception, not as a body.
        return is;
    }

    private void requireRequestType() {
        String reqType = this.requestType;
        switch(reqType) {
        }
    }

    /**
     * The copy shares the same bulkData object, which already holds accountId, and the same
     * callback. Only the AsyncTask execution state is new.
     */
    @Override
    public void retry() {
        // Just creating same object again and again (or you can say saving instance of this
        // object) because ASYNC Task can only run once
        // By doing this way you separate logic for retryability from this
        SendMessageTask instance = new SendMessageTask(context, url, bulkData, requestType, this.callback, true, accountId);
        instance.execute();
    }

    @Override
    public String getUrl() {
        return null;
    }

    @Override
    public String getRequestData() {
        return null;
    }


    /**
     * Example: a 2480x1000 bitmap is wider than 1240, so it goes through scaleBitmapTo1240, while
     * a 1000x800 one is kept as is. The result is saved as JPEG at quality 75 in a cache file
     * named by the index, replacing any earlier file with that name. Any failure is logged and
     * that image is skipped, and the request still goes out without it.
     */
    public void attachImage(String imageUrl,MultipartEntityBuilder builder,String fileName) {
        Bitmap bitmap;
        try {
            Uri u =Uri.parse(imageUrl);

            File newFile = new File(context.getCacheDir(),fileName);
            bitmap =  ImageLoader.loadBitmap(context, u);
            // Scale down images larger than 1240 pixels in either dimension
            if(bitmap.getWidth() > 1240.0F ||  bitmap.getHeight() > 1240.0F){
                bitmap = FeedViewUtils.scaleBitmapTo1240(bitmap);

            }

            newFile.createNewFile();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, byteArrayOutputStream);

            byte[] bytes = byteArrayOutputStream.toByteArray();

            FileOutputStream fileOutputStream = new FileOutputStream(newFile);
            fileOutputStream.write(bytes);
            fileOutputStream.flush();
            // The part name is the image URI string itself, and the uploaded filename is the index
            // plus ".jpeg".
            builder.addBinaryBody(imageUrl,newFile,ContentType.create("image/jpeg", Consts.ISO_8859_1),fileName+".jpeg");
            fileOutputStream.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected String doInBackground(String... params) {
        Log.i ("Dillu", context.getString(R.string.request_sent_to_server));
        // accountId is written into the payload before sending, so the server receives it inside
        // bulkData as well as through the connection headers.
        CalronoHelper.putSafe(bulkData,"accountId",accountId);
        String response = null;
        try {
            // try-with-resources closes the response stream after reading. A network or HTTP error
            // leaves response as null, and onPostExecute handles that as no reply.
            try (InputStream is = postBulkData()) {
                response = CalronoHelper.readStream(is);
            }


        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        JSONObject parsedJson = null;

        Log.i ("Dillu", AppConstants.serverResponsePrefix + " " + s);
        // A null or empty body leaves parsedJson null, and it is still passed to handleResponse.
        if (s != null && !s.equals("")) {
            parsedJson = CalronoHelper.parseJson(s);
        }
        handleResponse(parsedJson);
        // If we didn't got response or something went wrong then show toast according to request type
        if (parsedJson == null) {
            requireRequestType();
            if (errorToast != null) {
                Toast.makeText(context, errorToast, Toast.LENGTH_SHORT).show();
            }
        }
        // The raw string is parsed again here, so handleSyncPush also gets the parsed reply, or
        // whatever parseJson returns for a null body.
        CalronoHelper.handleSyncPush(context, CalronoHelper.parseJson(s));

    }

    void handleResponse(JSONObject response) {

        // The token check runs only on a non-null reply. A null reply goes straight to the
        // request-type routing, where a pending send does nothing and other types pass null to the
        // callback.
        if (response !=null && CalronoHelper.isTokenInvalid(response)) {
            errorHandler.handle(context,this, response);
        }else {
            String type = this.requestType;
            switch (type) {
                case "send pending messages request":
                    handleMessages(response);
                    break;
                default:
                    callback.onResponse(response, this.requestType);
            }
        }
    }

    @Override
    protected void onCancelled() {
        // Cancellation only logs. The callback is never called, so a listener gets no reply for a
        // cancelled request.
        super.onCancelled();
        Log.w("Dillu", "Server request cancelled");
    }
}
