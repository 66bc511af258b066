/*
 * Sends one leaderboard HTTP request off the main thread and hands the body and status code to a
 * PostCallback. doInBackground reads the URL, token and, for POST, bulk data from its arguments,
 * sends a GET or a multipart POST over a connection from NetworkRequestHeaders, and keeps the body
 * in the response field. onPostExecute then checks the parsed body for an invalid token: if so it
 * passes a fresh copy of the task to SimpleMTokenHandler, otherwise it calls the callback. retry
 * lets that copy run again with the stored arguments.
 */
package mobi.calrono.app.leaderboard;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import mobi.calrono.app.feeds.PostCallback;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.StreamUtils;
import mobi.calrono.app.httphelpers.RetryableRequest;
import mobi.calrono.app.httphelpers.SimpleMTokenHandler;
import mobi.calrono.app.util.NetworkRequestHeaders;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONObject;

public class LeaderboardRequestTask extends AsyncTask<String, Void, String> implements RetryableRequest {

    /**
     * 1 selects GET and 2 selects multipart POST; any other value skips both branches, so no
     * request is made and the current response is returned.
     */
    private int method;
    private PostCallback callback;
    private Context context;
    private String[] params;
    private SimpleMTokenHandler responseHandler = new SimpleMTokenHandler();
    private String response;
    private int responseCode;
    private int timeout = 60000;
    private int attempt;

    /**
     * An AsyncTask instance runs only once, so a retry needs a new task; the copy carries the
     * request settings, shares the same params array, context and callback, and gets its own
     * SimpleMTokenHandler from the field initializer. attempt is pre-incremented here before
     * copying, so a first copy leaves both tasks at 1 and a copy of that copy reaches 2.
     */
    public LeaderboardRequestTask copy() {
        LeaderboardRequestTask copy = new LeaderboardRequestTask();
        copy.response = this.response;
        copy.responseCode = this.responseCode;
        copy.timeout = this.timeout;
        copy.method = this.method;
        copy.params = this.params;
        copy.attempt = ++this.attempt;
        copy.context = this.context;
        copy.callback = this.callback;
        return copy;
    }

    @Override
    protected String doInBackground(final String... args) {
        HttpURLConnection httpUrlConnection = null;

        try {
            // Stored so that copy and retry can resend the same arguments; a copy made before this
            // runs would have no params.
            this.params = args;
            String mToken = args[1];
            URL  url = new URL(args[0]);


            httpUrlConnection = NetworkRequestHeaders.openConnection(context, url, mToken ,false);

            if (method == 1) {

                httpUrlConnection.setDoOutput(false);
                httpUrlConnection.setRequestMethod("GET");
                httpUrlConnection.connect();

                responseCode = httpUrlConnection.getResponseCode();
                // On an error status, getInputStream throws, so response keeps its earlier value.
                InputStream inputStream = httpUrlConnection.getInputStream();
                response = StreamUtils.readToString(inputStream);
                inputStream.close();

            } else if (method == 2) {
                // The content-type header, which carries the multipart boundary, is added from the
                // built entity before the output stream is opened, because request properties can
                // no longer be set once the connection is connected.
                httpUrlConnection.setRequestMethod("POST");

                MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                Charset chars = Charset.forName("utf-8");
                ContentType contentType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);
                // args[0] is the URL, args[1] the token and args[2] the bulk data

                builder.addPart("bulkData", new StringBody(args[2], contentType));

                HttpEntity entity = builder.build();

                httpUrlConnection.addRequestProperty(entity.getContentType().getName(), entity.getContentType().getValue());
                OutputStream outStream = httpUrlConnection.getOutputStream();
                entity.writeTo(httpUrlConnection.getOutputStream());

                outStream.close();
                httpUrlConnection.connect();
                responseCode = httpUrlConnection.getResponseCode();
                InputStream inputStream = httpUrlConnection.getInputStream();

                response = StreamUtils.readToString(inputStream);

                inputStream.close();
            }
        } catch (Exception e) {
            // Any failure, including an error status on getInputStream, is only logged; the method
            // still returns response, which is null on a fresh task or whatever value a copied
            // task carried over.
            e.printStackTrace();
            Log.e("ConnectionError", Log.getStackTraceString(e));
        } finally {
            // Runs on every path, so the connection is released after failures too.
            if (httpUrlConnection != null) {
                httpUrlConnection.disconnect();
            }
        }
        return response;
    }

    @Override
    protected void onPostExecute(String results) {
        super.onPostExecute(results);
        // Tasks built with the no-argument constructor stop here.
        if (context == null) {
            return;
        }
        JSONObject resultObj = CalronoHelper.parseJson(results);
        // When the token is invalid, the retry goes to the token handler, and the callback is
        // called by the retried copy instead.
        if (CalronoHelper.isTokenInvalid(resultObj)) {
            responseHandler.handle(this.context, copy(), resultObj);
        } else {
            if (callback != null) {
                if (results == null) {
                    // A null body, such as after a failed first attempt, is reported as an empty
                    // JSON array string together with the recorded responseCode, still 0 on a
                    // fresh task that never got a status.
                    callback.onResult(new JSONArray().toString(), responseCode);
                } else {
                    callback.onResult(results, responseCode);
                }
            }
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    public void retry() {
        // Executing reuses the params stored by the earlier run; calling this on a task that has
        // already run makes AsyncTask throw, which is why onPostExecute hands over a copy.
        execute(params);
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
     * Only tasks built here have a context and callback, so only they deliver results; copy
     * carries both over to retried tasks.
     */
    public LeaderboardRequestTask(Context context, int method, PostCallback callback) {

        this.callback = callback;
        this.method = method;
        this.context = context;
    }

    public LeaderboardRequestTask() {
    }
}
