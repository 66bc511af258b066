/*
 * Fetches dropdown options from the server one page at a time and stores each page. Each execute()
 * posts a request built from appDefinition and the current pagination object. The response handler
 * saves the returned options on a worker thread, adds the request to responses, then calls
 * execute() again or reports completion. The inherited pagination field is the state shared
 * between pages: each successful response replaces it, and its prior value is kept for storage. A
 * failed response, or a successful one without options, ends the chain.
 */
package mobi.calrono.app.sync;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Calendar;

import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.feeds.HttpRequestTask;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONObject;

public class PagedOptionsSync extends BaseSyncTask {
    PagedOptionsSync(Context ctx, PagedSyncCallback listener, JSONObject appDefinition) {
        super(ctx, listener, appDefinition);
    }

    /**
     * Builds the request envelope: a "data" object naming the dropdown's source, display field,
     * own id and source type, with fixed view "dd" and the offline flag, plus a "url" key.
     * Pagination is read when the request is built, so each page request carries the state
     * returned by the previous response.
     */
    private JSONObject buildOptionsRequest() {
        String url = AppConstants.baseUrl + "calrono/get-dropdown-options/";

        JSONObject request = new JSONObject();
        JSONObject data = new JSONObject();

        CalronoHelper.putSafe(data, AppConstants.sourceIdKey, appDefinition.optString("source_id"));
        CalronoHelper.putSafe(data, "fieldId", appDefinition.optString("display_field_id"));
        CalronoHelper.putSafe(data, "dd_id", appDefinition.optString("_id"));
        CalronoHelper.putSafe(data, "sourceType", appDefinition.optString("source"));
        CalronoHelper.putSafe(data, "view", "dd");
        CalronoHelper.putSafe(data, "offline", true);
        CalronoHelper.putSafe(data, "pagination", pagination);

        CalronoHelper.putSafe(request, "data", data);
        CalronoHelper.putSafe(request, "url", url);

        return request;
    }

    /**
     * Runs as the HttpRequestTask callback. A non-200 status or success false goes to
     * handleResponse. Success with options stores them and may fetch again. Success without
     * options records the parsed result and completes.
     */
    private void onOptionsResponse(JSONObject request, String response, int statusCode) {
        recordTiming(request);

        if (statusCode == 200) {
            JSONObject result = CalronoHelper.parseJson(response);
            if (result.optBoolean("success")) {
                // The old pagination is captured before it is overwritten, so storeReports
                // receives both the previous and the new page state.
                final JSONObject previousPagination = pagination;
                pagination = result.optJSONObject("pagination");

                final JSONObject options = result.optJSONObject("options");
                if (options != null) {
                    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... voids) {
                            storeReports(options, pagination, request, previousPagination);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            // The request joins responses only after storage has finished, so
                            // completion is never reported for a page that is not yet saved.
                            responses.put(request);

                            // Another page is fetched while hasChanges reports true for this page.
                            // execute() builds a new HttpRequestTask each time because an
                            // AsyncTask instance can run only once.
                            if (hasChanges(options)) {
                                PagedOptionsSync.this.execute();
                            } else {
                                notifyComplete(appDefinition);
                            }
                        }
                    };

                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    CalronoHelper.putSafe(request, "response", result);
                    responses.put(request);
                    notifyComplete(appDefinition);
                }
            } else {
                // A failed response flagged "deleted" first removes this dropdown's offline
                // metadata for the account, and then the error is passed on.
                if (result.optBoolean("deleted")) {
                    AppDatabase db = AppDatabase.getInstance(context);
                    db.deleteOfflineDropdownMeta(appDefinition.optString("_id"), accountId, null);
                }

                handleResponse(response, appDefinition, request);
            }
        } else {
            handleResponse(response, appDefinition, request);
        }
    }

    @Override
    public void execute() {
        // The same request object is captured by the callback and filled with startTime below, so
        // recordTiming later sees the timestamp for this page.
        final JSONObject request = new JSONObject();
        task = new HttpRequestTask(context, (String response, int statusCode) -> {
            onOptionsResponse(request, response, statusCode);
        }, 2, accountId);
        // Incremented once per page request.
        count++;

        // The start time is kept both in the inherited field and as epoch milliseconds inside the
        // request.
        CalronoHelper.putSafe(request, "startTime", (startTime = Calendar.getInstance().getTime()).getTime());

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buildOptionsRequest());
    }
}
