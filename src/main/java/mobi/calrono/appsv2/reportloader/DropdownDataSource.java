/*
 * Fetches the options of one dropdown from the server. It builds a request body from the dropdown
 * definition, an optional sequence id, search text, filter, nodes and the id set through
 * setDropdownId. It wraps that body with the options URL and sends it on a pool thread. A 200
 * response with success true hands its "options" array to onRefreshed, and every other outcome
 * calls onFailed.
 */
package mobi.calrono.appsv2.reportloader;

import android.content.Context;
import android.os.AsyncTask;

import mobi.calrono.app.feeds.HttpRequestTask;
import mobi.calrono.app.feeds.PostCallback;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class DropdownDataSource extends DataSource {

    /**
     * Null until setDropdownId is called. The value is kept for every later fetch, and whenever it
     * is non-empty it is sent as "_id".
     */
    String dropdownId ;
    public DropdownDataSource(Context context, String accountId) {
        super(context, accountId);
    }

    @Override
    public void fetch(JSONObject filters, JSONObject dropdown, String searchText, JSONObject filter, String requestedView, JSONArray nodes, String sequenceId, LoadCallback callback) {
        requestOptions(filters, dropdown, searchText, filter, nodes, sequenceId, callback);
    }

    private void requestOptions(JSONObject filters, JSONObject dropdown, String searchText, JSONObject filter, JSONArray nodes, String sequenceId, LoadCallback callback) {

        JSONObject body = new JSONObject();
        // optString gives "" when source_id is missing. The same value is also written under
        // AppConstants.sourceIdKey further down.
        CalronoHelper.putSafe(body, "appId", dropdown.optString("source_id"));
        // A sequence id made only of spaces is dropped because it is trimmed first. The search
        // text is not trimmed, so "  " is still sent as searchKeyword.
        if (sequenceId != null && !sequenceId.trim().equals("")) {
            CalronoHelper.putSafe(body, "seq_id", sequenceId);
        }
        CalronoHelper.putSafe(body, "accountId", accountId);
        CalronoHelper.putSafe(body, "view", "dd");
        CalronoHelper.putSafe(body, "sourceType", dropdown.optString("source"));
        CalronoHelper.putSafe(body, "dd_id", dropdown.optString("_id"));

        if (searchText != null && !searchText.equals("")) {
            CalronoHelper.putSafe(body, "searchKeyword", searchText);
        }

        CalronoHelper.putSafe(body, AppConstants.sourceIdKey, dropdown.optString("source_id"));
        if (filter != null) {
            CalronoHelper.putSafe(body, "filter", filter);
        }
        if (dropdownId != null && !dropdownId.equals("")) {

            CalronoHelper.putSafe(body, "_id", dropdownId);
        }

        // An empty nodes array is left out of the body, just like a null one.
        if (nodes != null && nodes.length() > 0) {
            CalronoHelper.putSafe(body, "nodes", nodes);
        }

        // The outer payload carries the target URL and nests the body under "data".
        // HttpRequestTask receives it as its only argument.
        JSONObject postData1 = new JSONObject();
        CalronoHelper.putSafe(postData1, "url", AppConstants.baseUrl + "calrono/get-dropdown-options/");
        CalronoHelper.putSafe(postData1, "data", body);

        PostCallback callback1 = new PostCallback() {
            @Override
            public void onResult(String response, int code) {
                // A non-200 code and a 200 without success true both end in onFailed, so the
                // caller cannot tell them apart.
                if (code == 200) {

                    JSONObject obj = CalronoHelper.parseJson(response);

                    if (obj.optBoolean("success")) {
                        // optJSONArray returns null when "options" is missing or is not an array,
                        // so onRefreshed can receive null.
                        callback.onRefreshed(obj.optJSONArray("options"));
                    } else {
                        callback.onFailed();
                    }
                } else {
                    callback.onFailed();
                }
            }
        };

        HttpRequestTask task = new HttpRequestTask(context,
                callback1, 2, accountId);
        // THREAD_POOL_EXECUTOR lets this request run alongside other AsyncTasks rather than
        // queuing on AsyncTask's default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new JSONObject[]{postData1});
    }

    public void setDropdownId(String dropdownId){
        this.dropdownId = dropdownId;
    }
}
