/*
 * Fetches timeline pages over HTTP and publishes them as a list of JSON rows, inserting a title
 * row wherever the calendar day changes. loadPage builds the request from SubjectArgs and an
 * optional seq id cursor, marks loading, and sets the status to initial or pagination. It then
 * runs an HttpRequestTask on the thread pool. onResponse groups the returned entries by day
 * through buildItems and posts the rows, then clears loading and posts completed. lastDate carries
 * over between pages, so a page that continues the previous day gets no repeated title; a null
 * cursor resets it.
 */
package mobi.calrono.appsv2.activityTimeline;

import android.os.AsyncTask;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import mobi.calrono.app.CalronoApplication;
import mobi.calrono.app.feeds.HttpRequestTask;
import mobi.calrono.app.feeds.DateStringConverter;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimelineViewModel extends AndroidViewModel {
    /**
     * Status strings that TimelineFragment compares against: initial for a null-cursor request,
     * pagination for a cursor request, completed after any response.
     */
    String statusInitial = "initialLoad";
    String statusPagination = "pagination";
    String statusCompleted = "completed";

    private SubjectArgs args;
    private boolean loading;
    MutableLiveData<List<JSONObject>> items = new MutableLiveData<>();
    MutableLiveData<String> status = new MutableLiveData<>();
    /**
     * Day key (dd-MM-yyyy) of the last grouped entry; kept across pages so no duplicate title
     * appears at a page boundary.
     */
    private String lastDate;


    TimelineViewModel(SubjectArgs args) {
        super(CalronoApplication.getInstance());
        this.args = args;
    }

    private String formatDateLabel(Date date){
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.US);

        Date today = new Date();

        Calendar tl = Calendar.getInstance();
        tl.setTime(today);

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        //Check today or yesterday
        String dateStr;
        // Today and Yesterday apply only within the same year and month. E.g. an entry on the 31st
        // seen on the 1st of the next month gets the full formatted date.
        if( tl.get(Calendar.YEAR) - cal.get(Calendar.YEAR) == 0
                && tl.get(Calendar.MONTH) - cal.get(Calendar.MONTH) == 0
        ){
            if(cal.get(Calendar.DATE) == tl.get(Calendar.DATE)){
                dateStr = "Today";
            }
            else if(cal.get(Calendar.DATE) - tl.get(Calendar.DATE) == -1){
                dateStr = "Yesterday";
            }
            else {
                dateStr = dateFormat.format(date);
            }
        } else {
            dateStr = dateFormat.format(date);
        }

        return dateStr;
    }

    /**
     * Each entry's created_at is reduced to a day key, and a title row goes before it when the key
     * differs from lastDate. E.g. two entries on 05-03-2024 then one on 04-03-2024 give: title,
     * entry, entry, title, entry. An unparseable date gives a null key, so lastDate == null holds
     * again and every consecutive such entry gets its own title.
     */
    private List buildItems(JSONArray jsonArray) {
        List items = new ArrayList();
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        int count = jsonArray.length();
        for (int i = 0; i < count; i++) {
            JSONObject item = jsonArray.optJSONObject(i);
            Date tempDate = null;
            String createdDate = null;
            try {
                tempDate = dateTimeFormat.parse(DateStringConverter.convert(item.optString("created_at")));
                createdDate = dateFormat.format(tempDate);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if(lastDate == null || !lastDate.equals(createdDate)) {
                lastDate = createdDate;
                // The label is Today, Yesterday or "EEE, dd MMM yyyy"; it is null when the date
                // could not be parsed.
                items.add(createTitleItem(tempDate == null ? null : formatDateLabel(tempDate)));
            }
            items.add(item);
        }
        return items;
    }

    private JSONObject createTitleItem(String date) {
        JSONObject jsonObject = new JSONObject();
        CalronoHelper.putSafe(jsonObject, "displayType", "title");
        CalronoHelper.putSafe(jsonObject, "date", date);
        return jsonObject;
    }

    private JSONObject buildParams(String nextId) {
        JSONObject params = new JSONObject();
        if (args != null) {
            CalronoHelper.putSafe(params, "subject_id", args.getSubjectId());
            CalronoHelper.putSafe(params, "subject_app_id", args.getAppId());
            // The cursor, like the ids, is added only when args are present; a null nextId asks
            // for the first page.
            CalronoHelper.putSafe(params, "seq_id", nextId);
        }
        return params;
    }

    private void onResponse(String nextId, String result, int statusCode) {
        if (statusCode == 200) {
            JSONObject response = CalronoHelper.parseJson(result);
            if (response.optBoolean("success")) {
                // A null cursor means the list starts over, so grouping restarts and the first row
                // gets a title.
                if(nextId == null) {
                    lastDate = null;
                }
                JSONArray jsonArray = response.optJSONArray("result");
                getItems().postValue(buildItems(jsonArray));
            }
        }
        // These run for every response, including non-200 or unsuccessful ones, so the spinner
        // stops and scrolling may request again.
        loading = false;
        status.postValue(statusCompleted);
    }

    private void setLoadStatus(String nextId) {
        // setValue requires the main thread; loadPage is called from fragment lifecycle, scroll
        // and refresh callbacks.
        status.setValue(nextId == null ? statusInitial : statusPagination);
    }

    public MutableLiveData<List<JSONObject>> getItems() {
        return items;
    }

    public MutableLiveData<String> getStatus() {
        return status;
    }

    public boolean isLoading() {
        return loading;
    }

    public void loadPage(String nextId) {
        JSONObject params = buildParams(nextId);
        JSONObject reqObj = new JSONObject();
        CalronoHelper.putSafe(reqObj, "data", params);
        CalronoHelper.putSafe(reqObj, "url", AppConstants.baseUrl + "customer-insight/mobile/activity-timeline/");

        loading = true;
        setLoadStatus(nextId);

        // The callback captures nextId so onResponse can tell a first-page load from a paged one.
        new HttpRequestTask(getApplication().getApplicationContext(), (result, statusCode) -> {
            onResponse(nextId, result, statusCode);
        }, 2).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reqObj);
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }
}
