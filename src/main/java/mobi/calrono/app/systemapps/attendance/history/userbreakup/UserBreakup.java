/*
 * Shows the manager's team for one day: who is at work, not at work and on leave. onCreate forces
 * the manager view, builds the pager and starts the first load; the previous and next callbacks
 * move the calendar by one day and reload. Each load shows the cached day first and then the
 * server's reply, which is cached under the same key. Tapping a member opens DayBreakup with that
 * member as "author".
 */
package mobi.calrono.app.systemapps.attendance.history.userbreakup;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.network.ApiService;
import mobi.calrono.app.network.RetrofitFactory;
import mobi.calrono.app.systemapps.attendance.Attnd;
import mobi.calrono.app.systemapps.attendance.history.AttendanceHistoryActivity;
import mobi.calrono.app.systemapps.attendance.history.daybreakup.DayBreakup;
import mobi.calrono.app.util.TransitionUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The manager's team, one day at a time: who is at work, who is not and who is on leave. A team
 * member opens that member's month history.
 */
public class UserBreakup extends AttendanceHistoryActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Put on the intent before super.onCreate runs, so this screen always opens in the manager
        // view whatever the caller passed.
        getIntent().putExtra("viewType", Attnd.AppViewType.MANAGER_VIEW);
        super.onCreate(savedInstanceState);
        setupPager();
        showDay();
        // Posted to the pager's queue, so the first load starts only after the setup calls above
        // have run.
        viewPager.post(this::loadAttendance);
    }

    @Override
    protected void setupHeader() {
        authorName.setText(R.string.team);
        profilePic.setVisibility(View.GONE);
    }

    private void showDay() {
        boolean today = isSameDay(calendar, Calendar.getInstance());
        currentMonthText.setText(today ? AppConstants.todayLabel.toString()
                : new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(calendar.getTime()));
        // The dimmed next button matches the guard in onNextMonth, which stops at today.
        nextButton.setAlpha(today ? 0.3f : 1.0f);
    }

    /**
     * Shows the cached day at once, then asks the server and caches its answer.
     */
    @Override
    protected void loadAttendance() {
        // The same string is the cache key for both the read and the write below, so a later visit
        // to this day finds the stored reply.
        final String day = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US).format(calendar.getTime());
        final AppDatabase db = AppDatabase.getInstance(getApplicationContext());
        atWorkFragment.startRefreshing();
        retryMessage.setVisibility(View.GONE);
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... voids) {
                // Type 1 keeps team days apart from DayBreakup's month entries, which use 0. The
                // key is the manager's own user id, not a member's.
                return db.getAttendanceHistory(1, getUserId(), getAccountId(), day);
            }

            @Override
            protected void onPostExecute(JSONObject cached) {
                // On a cache miss the list waits for the server's reply.
                if (cached != null) {
                    applyDayData(cached, false);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // The server gets the day without a time, while the cache key keeps the full timestamp.
        JSONObject bulkData = CalronoHelper.buildJson("accountId", getAccountId(), "user", getUserId(),
                "date", new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(calendar.getTime()));
        ApiService apiService = RetrofitFactory.createRetrofit(getApplicationContext()).create(ApiService.class);
        request(apiService.getManagerAttendanceDetails(bulkDataBody(bulkData)), result -> {
            db.insertAttendanceHistory(getApplicationContext(), result, getAccountId(), getUserId(), day, 1);
            applyDayData(result, true);
        });
    }

    /**
     * Opens the month history of the tapped team member.
     */
    @Override
    protected void onRecordClicked(View v, JSONArray members) {
        JSONObject member = members.optJSONObject((int) v.getTag());
        // Rows without an "author" object open nothing.
        if (member == null || member.optJSONObject("author") == null) return;
        Intent intent = new Intent(this, DayBreakup.class);
        intent.putExtra("accountDetailsDto", accountDetails.toString());
        intent.putExtra("viewType", Attnd.AppViewType.MANAGER_VIEW);
        intent.putExtra("author", member.optJSONObject("author").toString());
        startActivity(intent);
        TransitionUtil.slideRightToCenter(this);
    }

    @Override
    protected void onPreviousMonth() {
        // The inherited month callbacks step by one day here; on the first of a month, Calendar
        // rolls back to the last day of the previous month.
        calendar.add(Calendar.DATE, -1);
        showDay();
        loadAttendance();
    }

    @Override
    protected void onNextMonth() {
        if (isSameDay(calendar, Calendar.getInstance())) return;
        calendar.add(Calendar.DATE, 1);
        showDay();
        loadAttendance();
    }

    @Override
    public void refreshData() {
        loadAttendance();
    }
}
