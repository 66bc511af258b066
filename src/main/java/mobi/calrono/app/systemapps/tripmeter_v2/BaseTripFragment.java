/*
 * Shared base for the trip screens: it keeps the host activity and the selected date range, turns
 * that range into a request for the server's timeline, and hands the returned days to the subclass
 * through processTrips with isOnline set to true. refresh drives the spinner and starts
 * fetchTimeline, whose callback chooses between the server data and what is already stored
 * locally. InsertChunksTask writes chunks to the local database off the main thread. Subclasses
 * must assign refreshLayout and fromDate before calling refresh. The host must be a
 * TripMeterV2Main, because onAttach casts the context to it.
 */
package mobi.calrono.app.systemapps.tripmeter_v2;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.feeds.HttpRequestTask;
import mobi.calrono.app.feeds.PostCallback;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseTripFragment extends Fragment {

    TripMeterV2Main tripMeterActivity;
    View emptyLayout;
    SwipeRefreshLayout refreshLayout;
    /**
     * Start and end of the range; toDate may be null, which makes refresh send no end date.
     */
    DateTime fromDate;
    DateTime toDate;
    protected abstract void processTrips(JSONArray data, boolean isOnline);
    /**
     * Most recent timeline request, kept so that a new fetch can cancel the one before it.
     */
    HttpRequestTask fetchTask;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        tripMeterActivity = (TripMeterV2Main) context;
    }

    /**
     * Reparses the Joda ISO string, whose offset such as +05:30 matches XXX, into day-month-year;
     * on a parse failure it returns an empty string, which refresh treats as no range.
     */
    String formatDate(DateTime date){
        String dateString;
        try {
            Date inputDate = (new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX",Locale.getDefault())).parse(date.toString());
            SimpleDateFormat outputFormat = new SimpleDateFormat("dd-MM-yyyy",Locale.getDefault());
            dateString = outputFormat.format(inputDate);
        } catch (ParseException e) {
            dateString = "";
            e.printStackTrace();
        }
        return dateString;
    }

    protected void refresh(){
        String from = formatDate(fromDate);
        String to = toDate != null ? formatDate(toDate) : "";

        refreshLayout.setRefreshing(true);
        // An empty start date means formatDate failed, so no request is sent and the spinner is
        // stopped at once.
        if (!from.equals("")){
            fetchTimeline(from, to);
        }else{
            refreshLayout.setRefreshing(false);
        }
    }

    protected void fetchTimeline(String fromDate, String toDate){
        JSONObject postData = new JSONObject();
        CalronoHelper.putSafe(postData, "accountId", tripMeterActivity.getAccountId());
        CalronoHelper.putSafe(postData, "userId", tripMeterActivity.getUserId());
        CalronoHelper.putSafe(postData, "fromDate", fromDate);

        // The server only gets toDate when one was given; refresh passes an empty string for a
        // null end date.
        if (!toDate.equals("")){
            CalronoHelper.putSafe(postData, "toDate", toDate);
        }

        JSONObject reqData  = new JSONObject();
        CalronoHelper.putSafe(reqData, "data", postData);
        CalronoHelper.putSafe(reqData, "url", AppConstants.baseUrl+"tracking/get-timeline-activity/");

        if (fetchTask != null)
            fetchTask.cancel(true);

        // Inside the callback, fromDate is the dd-MM-yyyy string parameter, which shadows the
        // DateTime field, and it is the value hasTripMeterData is checked against.
        fetchTask = new HttpRequestTask(tripMeterActivity, new PostCallback() {
            @Override
            public void onResult(String res, int status) {
                refreshLayout.setRefreshing(false);
                // Replies with any other status only stop the spinner and leave the current list
                // as it is.
                if (status == 200) {
                    JSONObject result = CalronoHelper.parseJson(res);
                    if (result != null && result.length() > 0 && result.optBoolean("success") && result.has("result")) {
                        JSONArray data = result.optJSONArray("result");
                        // An empty result is only shown when nothing is stored locally
                        if (data.length() > 0 || !AppDatabase.getInstance(tripMeterActivity.getApplicationContext()).hasTripMeterData(fromDate, tripMeterActivity.getAccountId())){
                            processTrips(data, true);
                        }
                    }else{
                        // No usable result received for those days
                        if (!AppDatabase.getInstance(tripMeterActivity.getApplicationContext()).hasTripMeterData(fromDate, tripMeterActivity.getAccountId())){
                           // An empty array still reaches processTrips so the empty layout
                           // appears, but only when nothing is stored locally, so cached trips
                           // stay on screen after an unsuccessful reply.
                           processTrips(new JSONArray(), true);
                        }
                    }
                }
            }
        }, 2);
        fetchTask.execute(reqData);
    }

    /**
     * Background writer for one day's chunks; execute must be given the chunk array first and the
     * date string second, matching the casts in doInBackground.
     */
    static class InsertChunksTask extends AsyncTask<Object, Void, Void>{
        String accountId;
        String lastDate = "";
        AppDatabase database;

        InsertChunksTask(Context context, String accountId){
            this.accountId = accountId;
            database = AppDatabase.getInstance(context);
        }

        @Override
        protected Void doInBackground(Object... params) {
            JSONArray chunks = (JSONArray) params[0];
            lastDate = (String) params[1];
            // replaceTripMeterChunks runs on the background thread, and its return value is only
            // logged.
            Log.v("calrono", "inserted chunks : "+database.replaceTripMeterChunks(chunks, lastDate, accountId));
            return null;
        }
    }
}
