/*
 * Loads one app's reports from the server and keeps the local database in step. load can first
 * emit the stored reports, then posts the filters to the app-data endpoint when a network is
 * available. refresh makes the same post for later pages. On success, handleResult either replaces
 * the stored online reports or processes a scroll page. A filtered request gets the server rows
 * back, and an unfiltered one gets the database's list. Every result reaches the caller through
 * LoadCallback.
 */
package mobi.calrono.appsv2.reportloader;

import android.content.Context;
import android.widget.Toast;

import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.feeds.HttpRequestTask;
import mobi.calrono.app.feeds.PostCallback;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.util.AsyncRunner;
import mobi.calrono.app.util.TaskCallback;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetworkDataSource  extends DataSource {
    String appId;
    /**
     * Obtained once in the constructor. It is used for the cached read, the replace-and-merge and
     * the page processing.
     */
    AppDatabase dbHelper;

    public NetworkDataSource(Context context, String accountId, String userId, String appId){
        super(context,accountId);
        this.appId = appId;
        dbHelper = AppDatabase.getInstance(context);
    }

    @Override
    public void load(JSONObject filters, boolean loadCached, LoadCallback callback){
        // The cached read is started before the network check, so it is requested even when
        // offline. It reports with isCache true, and because its onError is empty a failing read
        // sends no callback.
        if(loadCached) {
            new AsyncRunner().execute(new TaskCallback<JSONArray, Void>() {

                @Override
                public JSONArray runInBackground(Void[] objects) {
                    return getCachedReports();
                }

                @Override
                public void onResult(JSONArray cachedReports) {
                    callback.onLoaded(cachedReports,true);
                }

                @Override
                public void onError(Throwable throwable) { }
            }, new Void[0]);


        }
        if(NetworkUtils.isNetworkAvailable(context)) {
            fetchAppData(filters, callback);
        }else{
            // Offline first loads show a long toast and fail. A cached emission asked for above
            // may still arrive.
            Toast.makeText(context,
                    context.getString(R.string.no_network_available),
                    Toast.LENGTH_LONG).show();
            callback.onFailed();
        }
    }

    @Override
    public void refresh(String appId, JSONObject scrollReq, LoadCallback callback){
        // Unlike load, a refresh while offline fails without a toast.
        if(!NetworkUtils.isNetworkAvailable(context)){
            callback.onFailed();
        }else {
            fetchAppData(scrollReq, callback);
        }
    }

    /**
     * Reads the stored reports for this source's appId and accountId. load and handleResult both
     * call it inside runInBackground.
     */
    public JSONArray getCachedReports(){
        return dbHelper.getAppReports(appId, accountId);
    }

    public void fetchAppData(JSONObject filters, LoadCallback callback){
        JSONObject postData1 = new JSONObject();

        // A request counts as filtered when it holds a non-empty "filters" object or a non-empty
        // "filter_tags" array. For example, {"filters":{},"filter_tags":["x"]} is filtered, while
        // {"filters":{}} is not.
        boolean filtered = false;
        if(filters != null && filters.has("filters") && filters.optJSONObject("filters")!=null
                && filters.optJSONObject("filters").length() > 0){
            filtered = true;
        }else if(filters != null && filters.has("filter_tags") && filters.optJSONArray("filter_tags")!=null
                && filters.optJSONArray("filter_tags").length() > 0){
            filtered = true;
        }
        // The anonymous callback below can only capture an effectively final variable, hence this
        // copy.
        boolean finalFiltered = filtered;

        CalronoHelper.putSafe(postData1, "data", filters);
        CalronoHelper.putSafe(postData1, "url", AppConstants.baseUrl + "calrono/get-app-data/");


        PostCallback callback1 = new PostCallback() {
            @Override
            public void onResult(String response, int code) {
                // The body is parsed before the code is checked, but it is only read on a 200.
                JSONObject result = CalronoHelper.parseJson(response);
                if (code == 200) {
                    if(result.optBoolean("success")){

                        handleResult(result, finalFiltered, callback);

                    }else{
                        callback.onFailed();
                    }

                }else {
                    callback.onFailed();
                }
            }
        };

        HttpRequestTask getReports = new HttpRequestTask(context, callback1, 2,
                accountId);
        getReports.execute(new JSONObject[]{postData1});
    }

    /**
     * A null result returns without calling back, so the caller receives neither onRefreshed nor
     * onFailed.
     */
    private void handleResult(JSONObject result, boolean filtered, LoadCallback callback) {
        if (result == null)
            return;

        JSONObject resultData = result.optJSONObject("result");

        // When loadOnScroll is missing or false, the response is a full list. The app's online
        // reports are deleted before the new ones are merged, so reports the server no longer
        // sends disappear from the stored list.
        if (!resultData.optBoolean("loadOnScroll", false)) {

            new AsyncRunner().execute(new TaskCallback<JSONArray, Void>() {
                @Override
                public JSONArray runInBackground(Void[] objects) {
                    dbHelper.deleteOnlineReports(appId);
                    JSONArray onlineReports = resultData.optJSONArray("reports");
                    dbHelper.mergeReports(onlineReports, appId, accountId);
                    // A filtered request returns only the server rows, so stored unfiltered
                    // reports do not mix into the filtered view. An unfiltered request re-reads
                    // the whole stored list after the merge.
                    if(filtered){
                        return onlineReports;
                    }else{
                        return getCachedReports();
                    }
                }

                @Override
                public void onResult(JSONArray onlineReports) {
                    callback.onRefreshed(onlineReports);
                }

                @Override
                public void onError(Throwable throwable) {
                    callback.onFailed();
                }
            }, new Void[0]);

        } else {

            // When loadOnScroll is true the response is a scroll page. processReports handles it
            // without deleting anything, and its result is the list returned for an unfiltered
            // request.
            new AsyncRunner().execute(new TaskCallback<JSONArray, Void>() {
                @Override
                public JSONArray runInBackground(Void[] objects) {
                    JSONArray onlineReports = resultData.optJSONArray("reports");
                    JSONArray allReports = dbHelper.processReports(onlineReports, appId, accountId,false);
                    if(filtered){
                        return onlineReports;
                    }else{
                        return allReports;
                    }
                }

                @Override
                public void onResult(JSONArray object) {
                    callback.onRefreshed(object);
                }

                @Override
                public void onError(Throwable throwable) { callback.onFailed(); }
            }, new Void[0]);
        }
    }


    @Override
    public void fetch(JSONObject filters, JSONObject filter, String requestedView, JSONObject dropdown, String searchText,
                      JSONArray nodes, String sequenceId, LoadCallback callback) {

    }
}
