/*
 * Posts a JSON payload to the fixed cache-update URL through NetworkRequestTask and keeps the
 * payload so it can be sent again. onRetry starts a new task on the thread pool with the attempt
 * number raised by one. createTask builds a copy at the same attempt. context3 holds the context
 * those new tasks need.
 */
package mobi.calrono.app.sync;

import android.content.Context;
import android.os.AsyncTask;

import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.httphelpers.NetworkRequestTask;

import org.json.JSONObject;

public class SyncRequestTask extends NetworkRequestTask {
    private final JSONObject requestData;
    Context context3;
    public SyncRequestTask(Context ctx, int attempt, JSONObject requestData) {
        super(ctx, attempt, requestData.toString());
        this.requestData = requestData;
        this.context3 = ctx;
    }

    @Override
    public String getUrl() {
        return AppConstants.updateCacheUrl;
    }

    @Override
    public String getRequestData() {
        return requestData.toString();
    }

    @Override
    protected void onRetry() {
        // A fresh instance is required because an AsyncTask cannot be executed twice.
        new SyncRequestTask(context3, attempt + 1, requestData).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                AppConstants.updateCacheUrl, requestData.toString());
    }

    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);
    }

    @Override
    public SyncRequestTask createTask() {
        return new SyncRequestTask(context3, attempt, requestData);
    }
}
