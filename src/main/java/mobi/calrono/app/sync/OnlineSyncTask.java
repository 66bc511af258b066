/*
 * Fetches a definition's data page by page: each execute sends one request, a successful result is
 * stored on a background thread, and the task then calls execute again while the page still had
 * changes, reporting completion once a page comes back without any. Non-200 and unsuccessful
 * replies end the run through handleResponse.
 */
package mobi.calrono.app.sync;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Calendar;

import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.feeds.HttpRequestTask;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONObject;

public class OnlineSyncTask extends BaseSyncTask {
    OnlineSyncTask(Context context,PagedSyncCallback listener,JSONObject report) {
        super(context,listener,report);
    }
    @Override
    public void execute() {
        // Fresh per request, so each page gets its own entry in responses.
        JSONObject metaData = new JSONObject();
        task = new HttpRequestTask(context, (method, responseCode) -> {
            recordTiming(metaData);
            if(responseCode == 200) {
                JSONObject response = CalronoHelper.parseJson(method);
                if (response.optBoolean("success")) {
                    JSONObject result = response.optJSONObject("result");
                    if (result != null) {
                        // Kept so the stored insertion details name the page that was asked for,
                        // while pagination now holds the server's next value, which storeReports
                        // saves and the next request sends.
                        JSONObject oldPagination = pagination;
                        pagination = result.optJSONObject("pagination");
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... voids) {
                                storeReports(result, pagination, metaData, oldPagination);
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                                // Appended on the main thread after storing finishes, so the entry
                                // already includes insertionDetails.
                                responses.put(metaData);
                                // keep requesting pages while the server still returns changes
                                if (hasChanges(result)) {
                                    OnlineSyncTask.this.execute();
                                } else {
                                    notifyComplete(appDefinition);
                                }
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        CalronoHelper.putSafe(metaData, "response", response);
                        responses.put(metaData);
                        notifyComplete(appDefinition);
                    }
                } else {
                    // The definition is removed locally when the server marks it deleted, before
                    // the reply is recorded.
                    if (response.optBoolean("deleted")) {
                        AppDatabase.getInstance(context).deleteOfflineDropdownMeta(appDefinition.optString("_id"), accountId, null);
                    }
                    handleResponse(method, appDefinition, metaData);
                }
            } else {
                handleResponse(method, appDefinition, metaData);
            }
        }, 2, accountId);

        // Set just before dispatch, so recordTiming in the callback measures the round trip.
        count++;
        startTime = Calendar.getInstance().getTime();
        CalronoHelper.putSafe(metaData, "startTime", startTime.getTime());
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildRequest());
    }
}
