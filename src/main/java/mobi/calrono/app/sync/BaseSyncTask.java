/*
 * Runs the shared part of a paged sync for one definition object taken from the "dd" key. It
 * builds each request body from that definition's id and the current pagination, times each round
 * trip into a per-request metadata object, and collects those metadata objects in responses.
 * Server results are written to AppDatabase as new, updated and deleted record arrays, and the
 * collected metadata goes to the PagedSyncCallback as a summary. Subclasses implement execute,
 * must set startTime before recordTiming runs or the timing is skipped, and must assign task so
 * cancelTask can reach it.
 */
package mobi.calrono.app.sync;

import android.content.Context;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.feeds.HttpRequestTask;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseSyncTask {
     /**
      * Number of requests sent by this task; subclasses raise it once per page and it appears only
      * in the timing log.
      */
     int count = 0;
     /**
      * Set once at construction, so it does not change when a subclass later replaces pagination.
      */
     boolean isSinglePage = false;
     JSONObject appDefinition;
     JSONObject pagination;
     Date startTime, endTime;
     protected Context context;
     protected String accountId;
     /**
      * Grows by one metadata object per finished request and is sent whole in every summary.
      */
     JSONArray responses  = new JSONArray();
     protected HttpRequestTask task;
     protected PagedSyncCallback listener;

    BaseSyncTask(Context context,PagedSyncCallback listener, JSONObject jsonObject) {
        this.context = context;
        this.listener = listener;
        appDefinition = jsonObject.optJSONObject("dd");
        pagination = jsonObject.optJSONObject("pagination");
        // A missing pagination object and an empty one both count as single page, which later
        // selects insertDdReports over insertOfflineData for new records.
        isSinglePage = (pagination == null || pagination.length() == 0);
        accountId = appDefinition.optString("accountId");
    }

    /**
     * The summary carries the whole responses array, so each later page repeats the metadata of
     * all earlier pages.
     */
    private JSONObject buildRequestSummary(){
        JSONObject json = new JSONObject();
        CalronoHelper.putSafe(json, "_id", appDefinition.optString("_id"));
        CalronoHelper.putSafe(json, "lbl", appDefinition.optString("lbl"));
        CalronoHelper.putSafe(json, "accountId", appDefinition.optString("accountId"));
        CalronoHelper.putSafe(json, "request", responses);
        return json;
    }
    void recordTiming(JSONObject metaData) {
        try {
            endTime = Calendar.getInstance().getTime();
            // The seconds and minutes below are each the full elapsed time, not a split: 90,000 ms
            // gives 90 seconds and 1 minute, so the log reads "1 minutes 90 seconds".
            long diff = endTime.getTime() - startTime.getTime();
            long diffSeconds = TimeUnit.MILLISECONDS.toSeconds(diff);
            long diffMinutes = TimeUnit.MILLISECONDS.toMinutes(diff);

            Log.v("syncLogDD", appDefinition.optString("lbl"));
            Log.v("syncLogDD",
                    "Count: " + count + " Time taken to get response: " + diffMinutes + " minutes "
                            + diffSeconds + " seconds");

            CalronoHelper.putSafe(metaData, "endTime", endTime.getTime());
            CalronoHelper.putSafe(metaData, "difference", diff);
            CalronoHelper.putSafe(metaData, "seconds", diffSeconds);
            CalronoHelper.putSafe(metaData, "minutes", diffMinutes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void notifyComplete(JSONObject appDef) {
        if (listener != null) {
            listener.onPageLoaded(buildRequestSummary());
            listener.onSyncError(appDef);
        }
    }

    /**
     * The returned object holds the endpoint under "url" and the body under "data"; the body
     * carries the current pagination, so each call asks for the page that follows the last one
     * received.
     */
    JSONObject buildRequest() {
        String Url = AppConstants.baseUrl + "calrono/get-app-data/";

        JSONObject updateParams = new JSONObject();
        JSONObject data = new JSONObject();
        CalronoHelper.putSafe(data, "appId", appDefinition.optString("_id"));
        CalronoHelper.putSafe(data, "offline", Boolean.TRUE);
        CalronoHelper.putSafe(data, "pagination", pagination);
        CalronoHelper.putSafe(updateParams, "data", data);
        CalronoHelper.putSafe(updateParams, "url", Url);
        return updateParams;

    }

    abstract void execute();

    String getAppId()
    {
        // Empty string, not null, when there is no definition.
        String appId = "";
        if(appDefinition != null)
            appId = appDefinition.optString("_id");
        return appId;
    }

    /**
     * Used for non-200 replies and replies without success: the raw text and the definition go
     * into metaData, which is appended, and the listener then gets the summary followed by
     * onSyncFinished.
     */
    void handleResponse(String response, JSONObject appDef, JSONObject metaData) {
        try {
            CalronoHelper.putSafe(metaData, "response", response);
            CalronoHelper.putSafe(metaData, "metaData", appDef);
            responses.put(metaData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (listener != null) {
            listener.onPageLoaded(buildRequestSummary());
            listener.onSyncFinished(appDef);
        }
    }

    protected void storeReports(JSONObject result, JSONObject pagination, JSONObject metaData, JSONObject oldPagination) {
        // Any non-empty "reset" value wipes the stored dropdown data before this page is inserted,
        // so the page replaces rather than merges; optString returns text for any present value,
        // including false.
        if(pagination != null && !pagination.optString("reset").equals("")) {
            AppDatabase.getInstance(context).deleteOfflineDropdown(appDefinition, accountId);
        }
        // Local start time, so timing the store does not overwrite the request's startTime field.
        Date startTime = Calendar.getInstance().getTime();
        JSONArray newRecords = result.optJSONArray("new");
        JSONArray updatedRecords = result.optJSONArray("updated");
        JSONArray deletedRecords = result.optJSONArray("deleted");

        // The pagination passed in is saved before any records, each time this method runs.
        AppDatabase.getInstance(context).updateDropdownPagination(accountId, appDefinition.optString("_id"), pagination);
        if (newRecords != null && newRecords.length() > 0) {
            // The shared static counter adds only new records; updated and deleted ones are not
            // counted.
            OfflineAppReportsSyncService.syncedCount += newRecords.length();
            if(isSinglePage) {
                AppDatabase.getInstance(context).insertDdReports(appDefinition, newRecords, accountId, "online");
            } else {
                AppDatabase.getInstance(context).insertOfflineData(appDefinition, newRecords, accountId, "online");
            }
        }
        if (updatedRecords != null && updatedRecords.length() > 0) {
            AppDatabase.getInstance(context).insertOfflineData(appDefinition, updatedRecords, accountId, "online");
        }
        if (deletedRecords != null && deletedRecords.length() > 0) {
            AppDatabase.getInstance(context).deleteOfflineDropdowns(appDefinition.optString("_id"), accountId, deletedRecords);
        }

        try {
            Date endTime = Calendar.getInstance().getTime();
            long diff = endTime.getTime() - startTime.getTime();
            long diffSeconds = TimeUnit.MILLISECONDS.toSeconds(diff);
            long diffMinutes = TimeUnit.MILLISECONDS.toMinutes(diff);
            int newRecLength = newRecords == null ? 0 : newRecords.length();
            JSONObject json = new JSONObject();

            CalronoHelper.putSafe(json, "startTime", startTime.getTime());
            CalronoHelper.putSafe(json, "endTime", endTime.getTime());
            CalronoHelper.putSafe(json, "difference", diff);
            CalronoHelper.putSafe(json, "seconds", diffSeconds);
            CalronoHelper.putSafe(json, "new", newRecLength);
            // The pagination sent with the request, that is the one that produced these records,
            // not the next one.
            CalronoHelper.putSafe(json,"pagination", oldPagination);

            CalronoHelper.putSafe(metaData, "insertionDetails", json);
            Log.v("syncLogDD",
                    "Time taken for store " + newRecLength + " reports: " + diffMinutes + " minutes "
                            + diffSeconds + " seconds");

            Log.v("syncLogDD", "Pagination: " + oldPagination);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when any of the three arrays has at least one entry; an empty or missing array counts
     * as no change.
     */
    boolean hasChanges(JSONObject result) {
        return (result.optJSONArray("new") != null && result.optJSONArray("new").length() > 0)
                || (result.optJSONArray("updated") != null
                && result.optJSONArray("updated").length() > 0)
                || (result.optJSONArray("deleted") != null
                && result.optJSONArray("deleted").length() > 0);
    }

    /**
     * Cancels with interruption; does nothing before the first request has been created.
     */
    void cancelTask() {
        if (task != null) {
            task.cancel(true);
        }
    }
}
