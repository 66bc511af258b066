package mobi.calrono.app.landing;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.StreamUtils;
import mobi.calrono.app.httphelpers.RetryableRequest;
import mobi.calrono.app.httphelpers.SimpleMTokenHandler;
import mobi.calrono.app.util.NetworkRequestHeaders;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

/**
 * Sends a GET, or a multipart POST, to params[0]'s "url". A POST carries params[0]'s "data" as
 * text part "bulkData". Responses flagged as having an invalid token go to SimpleMTokenHandler
 * with a copy for retry. All others go to the callback.
 */
public class ServerRequestTask extends AsyncTask<JSONObject, Void, JSONObject>  implements RetryableRequest {

    public static final int GET = 1;
    public static final int POST = 2;

    private ResultCallback callback;
    InputStream inputStream = null;
    private String responseBody;
    HttpResponse httpResponse;
    private int statusCode;
    private int requestType;
    private MultipartEntityBuilder multipartBuilder;
    Context context;
    private JSONObject[] params;
    private SimpleMTokenHandler errorHandler = new SimpleMTokenHandler();
    private boolean sendAuth = false;
    String accountId;

    public ServerRequestTask(Context context, ResultCallback callback, int requestType,
                              String accountId) {
        this.callback = callback;
        this.requestType = requestType;
        this.accountId = accountId;
        setContext(context);
    }

    /**
     * An error callback to retry this request.
     */
    @Override
    public void retry() {
        // An AsyncTask instance can execute only once, so a retry runs a fresh copy with the same
        // params.
        ServerRequestTask serverRequestTask = createTask();
        serverRequestTask.execute(serverRequestTask.getParams());
    }

    /**
     * Gets the url used for this request.
     *
     * @return The url used for this request.
     */
    @Override
    public String getUrl() {
        return params[0].optString("url");
    }

    /**
     * Gets data for this request.
     *
     * @return JSON data for this request.
     */
    @Override
    public String getRequestData() {
        // Requires params[0] to hold "data" as a JSON object.
        return params[0].optJSONObject("data").toString();
    }

    /**
     * Creates and returns copy of this ServerRequestTask. Context for the copy is
     * set with the application context of this ServerRequestTask.
     *
     * @return Returns a copy of this ServerRequestTask.
     */
    public ServerRequestTask createTask() {
        // The copy shares params and callback; its response, status and multipartBuilder start
        // empty. Its context is the application context.
        ServerRequestTask copyRequestTask = new ServerRequestTask();

        copyRequestTask.callback = this.callback;
        copyRequestTask.inputStream = this.inputStream;
        copyRequestTask.httpResponse = this.httpResponse;
        copyRequestTask.requestType = this.requestType;
        copyRequestTask.context = this.context.getApplicationContext();
        copyRequestTask.params = this.params;
        copyRequestTask.sendAuth = this.sendAuth;
        copyRequestTask.accountId = this.accountId;
        return copyRequestTask;
    }

    @Override
    protected JSONObject doInBackground(JSONObject... params) {
        try {
            this.params = params;
            if (multipartBuilder == null)
                multipartBuilder = MultipartEntityBuilder.create();

            multipartBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

            URL url = new URL(params[0].optString("url"));

            HttpURLConnection urlConnection = NetworkRequestHeaders.openConnection(context, url,
                    accountId, sendAuth);

            if (requestType == GET) {
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoOutput(false);
                urlConnection.connect();
                // If the connection fails, statusCode stays 0. getInputStream
                // throws on 4xx and 5xx responses, so the status is read first. responseBody
                // stays null, so parseJson receives the text "null".
                statusCode = urlConnection.getResponseCode();
                InputStream inputStream = urlConnection.getInputStream();
                responseBody = StreamUtils.readStream(inputStream);
                inputStream.close();
                urlConnection.disconnect();
            } else if (requestType == POST) {

                urlConnection.setRequestMethod("POST");
                Charset chars = Charset.forName("utf-8");

                ContentType contentType = ContentType.create(
                        ContentType.TEXT_PLAIN.getMimeType(), chars);

                multipartBuilder.addPart("bulkData", new StringBody(params[0].optString("data"),
                        contentType));

                HttpEntity entity = multipartBuilder.build();
                // The entity's Content-Type carries the multipart boundary. It must be set before
                // the output stream opens the connection, or setting it fails.
                urlConnection.addRequestProperty(
                        entity.getContentType().getName(), entity.getContentType().getValue());

                OutputStream os = urlConnection.getOutputStream();
                entity.writeTo(urlConnection.getOutputStream());
                os.close();

                urlConnection.connect();
                InputStream inputStream = urlConnection.getInputStream();
                statusCode = urlConnection.getResponseCode();
                responseBody = StreamUtils.readStream(inputStream);
                inputStream.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        if(responseBody != null) {
            Log.v("server response", responseBody);
        }
        return CalronoHelper.parseJson(responseBody + "");
    }

    /**
     * Gets parameters for this request.
     *
     * @return Returns parameters for this request.
     */
    public JSONObject[] getParams() {
        return this.params;
    }

    @Override
    protected void onPostExecute(JSONObject response) {
        // Any non-empty "error" field is toasted, whatever the status.
        if (response != null && !response.optString("error").equals("")) {
            Toast.makeText(context,
                    response.optString("error"), Toast.LENGTH_LONG).show();
        }

        // Invalid-token responses skip the callback, and the handler gets a copy it can retry.
        // handleSyncPush runs in both cases.
        if (CalronoHelper.isTokenInvalid(response)) {
            errorHandler.handle(context, createTask(), response);
        } else {
            if (callback != null) {
                callback.onResult(response, statusCode);
            }

            super.onPostExecute(response);
        }

        CalronoHelper.handleSyncPush(context, response);
    }

    /**
     * Sets application context for this ServerRequestTask.
     *
     * @param applicationContext Context whose application context is set for this
     *                           ServerRequestTask.
     */
    public void setContext(Context applicationContext) {
        // Only the application context is kept, so a running task holds no Activity.
        context = applicationContext.getApplicationContext();
    }

    public ServerRequestTask(Context context, ResultCallback callback, int requestType,
                              boolean sendAuth) {
        this.callback = callback;
        this.requestType = requestType;
        setContext(context);
        this.sendAuth = sendAuth;
        // Reads the account saved under "currentAccountId", which LoginResultTask writes.
        accountId = CacheStore.getString(context, "currentAccountId");
    }

    /**
     * Used by createTask(), which sets the fields directly.
     */
    public ServerRequestTask() {
    }
}
