/*
 * Applies one dashboard change, given as a JSON string in the first argument, to the local
 * Dashboards table on a background thread. The action field chooses the branch. deleted removes a
 * row, widgets_added stores a new row and then its data fetched from the server, and
 * widgets_removed fetches and stores the data again. Each failure, such as a missing field or a
 * network error, is logged, and the task returns an empty string.
 */
package mobi.calrono.app.misdashboard;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.JsonObject;

import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.network.ApiService;
import mobi.calrono.app.network.RetrofitFactory;
import mobi.calrono.app.room.CalronoDBTools;

import okhttp3.MultipartBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardUpdateTask extends AsyncTask<String, Void, String> {
    private Context context;

    public DashboardUpdateTask(Context context) {
        this.context = context;
    }

    protected String doInBackground(String... strings) {
        try {
            JSONObject body = CalronoHelper.parseJson(strings[0]);
            // getString throws when accountId or action is missing, which ends the task before any
            // database change.
            String accountId = body.getString("accountId");
            String action = body.getString("action");
            CalronoDBTools dbTools = CalronoDBTools.getInstance(context);
            ApiService apiService = RetrofitFactory.createRetrofit(context).create(ApiService.class);
            if (action.equals("deleted")) {
                // Only the first id in dashboard_ids is deleted; the other ids are ignored.
                String dashboardId = body.getJSONArray("dashboard_ids").getString(0);
                DashboardTable dashboardTable = new DashboardTable(accountId, dashboardId, null, null, null);
                dbTools.getMisDashboardDao().delete(dashboardTable);
            }
            if (action.equals("widgets_added")) {
                String name = body.getString("dashboard_name"),
                        id = body.getString("dashboard_id"),
                        version = body.optString("version");
                // The row starts with an empty JSON array as its data. Because the insert ignores
                // conflicts, an existing row keeps its old values until the update below.
                DashboardTable table = new DashboardTable(accountId, id, version, name, "[]");
                dbTools.getMisDashboardDao().insertAll(table);
                JsonObject bulkData = new JsonObject();
                bulkData.addProperty("dashboardId", id);
                MultipartBody.Builder formBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                formBuilder.addFormDataPart("bulkData", bulkData.toString());
                // execute runs the request synchronously on this background thread, with a form
                // body holding one bulkData part such as {"dashboardId":"d1"}.
                DashboardResponse response = apiService.getMisDashboardCall(formBuilder.build()).execute().body();
                // When the body is null or success is false, the row keeps the data written above.
                if (response != null) {
                    if (response.getSuccess()) {
                        String dashboardDataJson = response.getResult().getData();
                        dbTools.getMisDashboardDao().updateSettings(accountId, id, dashboardDataJson);
                    }
                }
            }
            if (action.equals("widgets_removed")) {
                String dashboardId = body.getString("dashboard_id");
                JsonObject bulkData = new JsonObject();
                bulkData.addProperty("dashboardId", dashboardId);
                MultipartBody.Builder formBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                formBuilder.addFormDataPart("bulkData", bulkData.toString());
                DashboardResponse response = apiService.getMisDashboardCall(formBuilder.build()).execute().body();

                if (response != null) {
                    if (response.getSuccess()) {
                        // Parsing throws unless data is a JSON array, and that skips the update;
                        // an empty array is stored as "[]".
                        JSONArray jsonArray = new JSONArray(response.getResult().getData());
                        if(jsonArray.length()>=1) {
                            dbTools.getMisDashboardDao().updateSettings(accountId, dashboardId, response.getResult().getData());

                        } else {
                            dbTools.getMisDashboardDao().updateSettings(accountId, dashboardId, "[]");

                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("tag",Log.getStackTraceString(e));

        }
        return "";
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);

    }


}
