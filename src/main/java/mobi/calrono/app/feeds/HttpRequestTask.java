/*
 * Runs one HTTP request off the main thread, a GET when requestMode is 1 and a multipart POST when
 * it is 2, reading the URL and data from the first JSONObject passed to execute. The background
 * step stores the response code and body; the main-thread step parses the body, shows any "error"
 * text as a toast, and either passes token failures to the token handler or delivers the raw body
 * and code to the callback. copy() carries the saved params, builder and flags into a fresh task,
 * so a retry resends the same request.
 */
package mobi.calrono.app.feeds;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.StreamUtils;
import mobi.calrono.app.httphelpers.RetryableRequest;
import mobi.calrono.app.httphelpers.SimpleMTokenHandler;
import mobi.calrono.app.util.NetworkRequestHeaders;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

public class HttpRequestTask extends AsyncTask<JSONObject, Void, String> implements RetryableRequest {

    private String responseBody;
    private int responseCode;
    /**
     * 1 means GET and 2 means POST; any other value sends nothing, so the task returns the text
     * "null".
     */
    private int requestMode;
    HttpResponse response;
    /**
     * Saved at the start of doInBackground so that getUrl, getRequestData and retry can rebuild
     * the request later.
     */
    private JSONObject[] requestParams;
    private SimpleMTokenHandler tokenHandler;
    Context context;
    InputStream inputStream = null;
    private boolean authRequired;
    private PostCallback callback;
    private MultipartEntityBuilder multipartBuilder;
    /**
     * Set once the "bulkData" part is in the builder, so a copy that reuses the same builder does
     * not add the part a second time.
     */
    private boolean bulkDataAdded;
    String accountId;

    {
        // Instance initializers run before every constructor body, including the empty one, so
        // every task has a handler and auth stays off unless the boolean constructor turns it on.
        tokenHandler = new SimpleMTokenHandler();
        authRequired = false;
    }

    /**
     * Initializes with the current account id.
     */
    public HttpRequestTask(Context context, PostCallback callback, int requestMode) {
        this.callback = callback;
        this.requestMode = requestMode;
        setContext(context);
        // The account id is read from the cache when the task is built, not when it runs.
        accountId = CacheStore.getString(context, "currentAccountId");
    }

    public HttpRequestTask(Context context, PostCallback callback, int requestMode, String accountId) {
        this.callback = callback;
        this.requestMode = requestMode;
        this.accountId = accountId;
        setContext(context);
    }

    public HttpRequestTask(Context context, PostCallback callback, int requestMode, boolean authRequired) {
        this.callback = callback;
        this.requestMode = requestMode;
        setContext(context);
        this.authRequired = authRequired;
        accountId = CacheStore.getString(context, "currentAccountId");
    }

    public HttpRequestTask(Context context, PostCallback callback, int requestMode, MultipartEntityBuilder multipartBuilder) {
        this.callback = callback;
        this.requestMode = requestMode;
        setContext(context);
        this.multipartBuilder = multipartBuilder;
        accountId = CacheStore.getString(context, "currentAccountId");
    }

    /**
     * A fallback empty constructor mainly used
     * for cloning oneself
     */
    public HttpRequestTask() {

    }

    /**
     * The message is stored under "javaException" only when the exception has one; the "exception"
     * entry is always the localized timeout text.
     */
    private JSONObject exceptionToJson(Exception e){
        JSONObject object = new JSONObject();
        CalronoHelper.putSafe(object, "exception", context.getString(R.string.timeout_exception));

        if(e!=null && e.getMessage()!=null){
            CalronoHelper.putSafe(object, "javaException", e.getMessage());
        }

        return object;
    }

    @Override
    public void retry() {
        // An AsyncTask can be executed only once, so a retry runs a new copy with the saved
        // params.
        HttpRequestTask task = copy();
        task.execute(task.getParams());
    }

    @Override
    public String getUrl() {
        return requestParams[0].optString("url");
    }

    @Override
    public String getRequestData() {
        return requestParams[0].optJSONObject("data").toString();
    }

    /**
     * Response fields are copied too, so a retried task starts with the previous body and code
     * until its own run replaces them.
     */
    public HttpRequestTask copy() {
        HttpRequestTask task = new HttpRequestTask();
        task.callback= callback;
        task.inputStream = inputStream;
        task.responseBody = responseBody;
        task.responseCode = responseCode;
        task.response = response;
        task.requestMode = requestMode;
        task.context = context.getApplicationContext();
        task.requestParams = requestParams;
        task.authRequired = authRequired;
        task.multipartBuilder = multipartBuilder;
        task.bulkDataAdded = bulkDataAdded;
        task.accountId = accountId;
        return task;
    }

    @Override
    protected String doInBackground(JSONObject... params) {
        try {
            /**
             * Save the request information to regenerate it in case
             * token renewal occur.
             */
            requestParams = params;

            // Multi part builder
            if (multipartBuilder == null) {
                // Multipart constructors supply their own builder; the others get an empty one
                // here.
                multipartBuilder = MultipartEntityBuilder.create();
            }
            multipartBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

            URL url = new URL(params[0].optString("url"));
            HttpURLConnection connection = NetworkRequestHeaders.openConnection(context, url, accountId, authRequired);

            if(url.toString().equals(AppConstants.baseUrl+"calrono/get-dropdown-options/")){
                Log.v("syncLogDD", "Request sent");
            }

            if (requestMode == 1) {
                /**
                 * Execute GET request
                 */
                connection.setRequestMethod("GET");
                connection.setDoOutput(false);
                connection.connect();

                // get response body; error statuses carry theirs in the error stream
                this.responseCode = connection.getResponseCode();
                // For status 400 and above the body comes from the error stream, because
                // getInputStream throws for those codes.
                InputStream inputStream = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
                this.responseBody = StreamUtils.readStream(inputStream);
                inputStream.close();
                connection.disconnect();

            } else if (requestMode == 2) {
                /**
                 * Execute POST Request
                 */
                connection.setRequestMethod("POST");

                // add entity
                Charset charset = Charset.forName("utf-8");
                ContentType type = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), charset);
                // For example, when a token renewal retries this POST through a copy, the flag is
                // already true and the existing part is reused.
                if (!bulkDataAdded) {
                    multipartBuilder.addPart("bulkData", new StringBody(params[0].optString("data"), type));
                    bulkDataAdded = true;
                }
                HttpEntity entity = multipartBuilder.build();

                // add Content-Type header to request
                connection.addRequestProperty(entity.getContentType().getName(),entity.getContentType().getValue());

                // extract request output stream to write request data
                OutputStream outputStream = connection.getOutputStream();
                entity.writeTo(connection.getOutputStream());
                outputStream.close();

                connection.connect();

                // get response body; error statuses carry theirs in the error stream
                this.responseCode = connection.getResponseCode();
                InputStream inputStream = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
                this.responseBody = StreamUtils.readStream(inputStream);

                inputStream.close();
            }
        }
        catch (ConnectTimeoutException e) {
            // A timeout becomes a JSON body with an "exception" entry, so callers receive
            // parseable text instead of nothing.
            responseBody = exceptionToJson(e).toString();
        }
        catch (SocketTimeoutException e) {
            responseBody = exceptionToJson(e).toString();
        }
        catch (Exception e) {
            // Other failures leave responseBody unchanged, which is null on a first run.
            e.printStackTrace();
        }

        if(responseBody!=null)
            Log.v("server response", responseBody);
        // Concatenating with "" turns a null body into the string "null".
        return ""+responseBody;
    }

    /**
     * @return JSONObject[] with params
     */
    public JSONObject[] getParams() {
        return requestParams;
    }

    @Override
    protected void onPostExecute(String jsonResponse) {
        JSONObject jsonObject = CalronoHelper.parseJson(jsonResponse);
        // The toast appears only when the parsed body has a non-empty "error" value.
        if(jsonObject!=null && !jsonObject.optString("error").equals("")){
            Toast.makeText(context, jsonObject.optString("error"), Toast.LENGTH_LONG).show();
        }
        if (CalronoHelper.isTokenInvalid(jsonObject)) {
            // A copy goes to the handler so the request can be resent after renewal; the callback
            // is not called in this branch.
            tokenHandler.handle(context, copy(), jsonObject);
        } else {
            if (callback != null) {
                callback.onResult(jsonResponse, responseCode);
            }
            super.onPostExecute(jsonResponse);
        }
        // Runs after both branches, so sync handling sees every parsed response, including token
        // failures.
        CalronoHelper.handleSyncPush(context, jsonObject);
    }

    public void setContext(Context context) {
        // Only the application context is kept, so neither this task nor its copies hold the
        // context that was passed in.
        this.context = context.getApplicationContext();
    }
}
