/*
 * Base for a background POST that sends one string as the multipart field "bulkData". When the
 * JSON reply has success true, its "result" array goes to SyncManager together with the parsed
 * payloadKey. doInBackground maps every failure to one of three fixed marker strings.
 * onPostExecute reads those markers to choose between retrying through the subclass's onRetry,
 * giving up after the third attempt, or handling an invalid token; it then broadcasts
 * "app-updated" and sets the reload flag. An AsyncTask runs only once, so each retry executes a
 * fresh task from createTask.
 */
package mobi.calrono.app.httphelpers;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.StreamUtils;
import mobi.calrono.app.sync.SyncManager;

import org.apache.http.HttpEntity;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;

public abstract class NetworkRequestTask extends AsyncTask<String, Void, String> implements RetryableRequest {

    /**
     * JSON text, parsed with CalronoHelper.parseJson and passed to syncAccounts alongside the
     * server results.
     */
    final String payloadKey;
    /**
     * Number of this try; once it reaches 3, a network failure stops retrying.
     */
    protected final int attempt;
    protected Context context;
    /**
     * Raw server body, set only when the stream was read successfully.
     */
    protected String response;
    private SimpleMTokenHandler responseHandler = new SimpleMTokenHandler();
    /**
     * When true, the auth headers are not added to the connection.
     */
    boolean skipConnectionSetup;

    public  NetworkRequestTask(Context context, int attempt, String payloadKey) {
        this.attempt = attempt;
        this.payloadKey = payloadKey;
        this.context = context;

    }

    /**
     * These strings must match exactly the failure markers that doInBackground returns.
     */
    private boolean isNetworkError(String response) {
        return "Internet Connection Problem!".equals(response) ||
                "Connection Timed Out!".equals(response) ||
                "Socket Timed Out!".equals(response);
    }

    /**
     * "Connection Timed Out!" is not retried here: it throws, and the catch in onPostExecute only
     * prints the trace.
     */
    private void handleError(String response) throws Exception {
        if ("Internet Connection Problem!".equals(response)) {
            this.onRetry();
        } else if ("Socket Timed Out!".equals(response)) {
            this.onRetry();
        } else {
            throw new Exception(response);
        }
    }

    @Override
    public void retry() {
        // The new task runs with its own url and data, in the order doInBackground reads them
        // (params[0] then params[1]).
        RetryableRequest request = (RetryableRequest) createTask();
        ((AsyncTask<String, Void, String>) request).execute(request.getUrl(), request.getRequestData());
    }
   
    protected abstract void onRetry();

    /**
     * A fresh copy of this request, since an AsyncTask instance runs only once.
     */
    public abstract AsyncTask createTask();

    @Override
    protected String doInBackground(String... params) {
        // params[0] is the URL and params[1] the body. Fewer params throw inside the try and come
        // back as "Internet Connection Problem!".
        HttpURLConnection connection = null;
        try {
            Log.d("calrono", "Network Hit #" + attempt);
            Log.d("calrono", params[0] + "is the url and the data is" + params[1]);

            MultipartEntityBuilder builder = MultipartEntityBuilder.create();

            URL url = new URL(params[0]);
            connection = (HttpURLConnection) url.openConnection();
            // Read timeout is 40 s and connect timeout 50 s; a read timeout surfaces as
            // SocketTimeoutException.
            connection.setReadTimeout(40000);
            connection.setConnectTimeout(50000);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            if (!skipConnectionSetup)
                CalronoHelper.setAuthHeaders(connection, context);

            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestMethod("POST");

            //Populating Data

            builder.addTextBody("bulkData", params[1]);

            //Build the entity
            HttpEntity entity = builder.build();

            //setting the entity as request properties
            connection.addRequestProperty(entity.getContentType().getName(), entity.getContentType().getValue());

            //request to server is being send here

            OutputStream out = connection.getOutputStream();

            // The body is written with the boundary taken from the Content-Type header set above,
            // because both come from the same entity.
            entity.writeTo(connection.getOutputStream());
            out.close();

            connection.connect();

            //response from server is received here

            InputStream is = connection.getInputStream();
            connection.getResponseCode();

            String serverResponse = StreamUtils.readStream(is);
            this.response = serverResponse;

            Log.d("calrono", "*****************Temp Log serverResponse length, it's value " + this.response.length() + this.response);

            // A body that is not JSON, or a failure inside syncAccounts, falls to the generic
            // catch as "Internet Connection Problem!", which leads to a retry.
            JSONObject jsonObject = new JSONObject(serverResponse);
            if (jsonObject.optBoolean("success")) {

                JSONArray jsonArray = jsonObject.optJSONArray("result");
                // The sync runs on the background thread, before onPostExecute.
                new SyncManager(context).syncAccounts(jsonArray, CalronoHelper.parseJson(payloadKey));
            }
            return this.response;

        } catch (ConnectTimeoutException e) {
            Log.d("calrono", "Connection Timed Out: " + e.toString());
            return "Connection Timed Out!";

        } catch (SocketTimeoutException e) {
            Log.d("calrono", "Socket Timed Out: " + e.toString());
            return "Socket Timed Out!";
        } catch (Exception e) {
            Log.d("calrono", "Exception: " + e.toString());
            return "Internet Connection Problem!";
        } finally {
            // The connection is released on every path, success or failure.
            if (connection != null) connection.disconnect();
        }
    }


    @Override
    protected void onPostExecute(String response) {

        try {
            // With "Socket Timed Out!", attempt 1 calls onRetry; attempt 3 throws, is printed, and
            // skips both the broadcast and the reload flag.
            if (isNetworkError(response)) {
                Log.w("calrono", this.context.getString(R.string.network_conn_problems) + response);
                if (this.attempt >= 3) {
                    throw new Exception(context.getString(R.string.err_while_performing_network_operations));
                } else {
                    handleError(response);
                    return;
                }
            }
            JSONObject json = CalronoHelper.parseJson(response);
            // An invalid token hands a fresh copy of this request to the token handler, and the
            // broadcast below still follows.
            if (CalronoHelper.isTokenInvalid(json)) {
                this.responseHandler.handle(this.context, (RetryableRequest) createTask(), json);
            }

            // Any response that is not a network marker and does not throw reaches this point,
            // even when success is false.
            LocalBroadcastManager.getInstance(this.context).sendBroadcast(new Intent("app-updated"));
            CalronoHelper.updateReloadFlag(this.context,1);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
