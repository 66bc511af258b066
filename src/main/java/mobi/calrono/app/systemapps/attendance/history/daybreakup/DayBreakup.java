package mobi.calrono.app.systemapps.attendance.history.daybreakup;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.network.ApiService;
import mobi.calrono.app.network.RetrofitFactory;
import mobi.calrono.app.systemapps.attendance.Attnd;
import mobi.calrono.app.systemapps.attendance.history.AttendanceHistoryActivity;
import mobi.calrono.app.systemapps.attendance.history.SharedHolder;
import mobi.calrono.app.systemapps.attendance.history.sessionbreakup.SessionBreakup;
import mobi.calrono.app.util.TransitionUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One user's attendance month by month: the days at work, not at work and on leave. In the user
 * view it is the signed-in user's own history, with the actions not yet synced merged in; in the
 * manager view it is the history of the team member passed as "author". A day opens its sessions.
 */
public class DayBreakup extends AttendanceHistoryActivity {

    /**
     * The action sequences not yet synced; their rows show the sync flag.
     */
    public Set<Integer> selectedPositions = new HashSet<>();
    private JSONObject author;
    private String historyUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Month rows: one per day
        dataLoaded = true;
        super.onCreate(savedInstanceState);
        // Another user's history gets none of this device's pending actions merged in
        isFirstLoad = viewType == Attnd.AppViewType.MANAGER_VIEW;
        setupPager();
        showMonth();
        viewPager.post(this::loadAttendance);
    }

    @Override
    protected void setupHeader() {
        String authorJson = getIntent().getStringExtra("author");
        author = authorJson != null ? CalronoHelper.parseJson(authorJson) : null;
        historyUserId = author != null ? author.optString("_id") : getUserId();
        if (viewType == Attnd.AppViewType.MANAGER_VIEW && author != null) {
            authorName.setText(author.optString("name"));
            authorDesignation.setText(author.optString("designations"));
            FeedViewUtils.bindProfilePicWithLoader(profilePic, author, CalronoHelper.dpToPx(40, this));
        } else {
            authorName.setText(R.string.attendance_history);
            profilePic.setVisibility(View.GONE);
        }
    }

    private void showMonth() {
        currentMonthText.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(calendar.getTime()));
        nextButton.setAlpha(isSameMonth(calendar, Calendar.getInstance()) ? 0.3f : 1.0f);
    }

    /**
     * Shows the cached month at once, then asks the server and caches its answer.
     */
    @Override
    protected void loadAttendance() {
        final String monthDate = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US).format(calendar.getTime());
        final AppDatabase db = AppDatabase.getInstance(getApplicationContext());
        atWorkFragment.startRefreshing();
        retryMessage.setVisibility(View.GONE);
        new AsyncTask<Void, Void, JSONObject>() {
            private final Set<Integer> pendingSequences = new HashSet<>();

            @Override
            protected JSONObject doInBackground(Void... voids) {
                if (viewType != Attnd.AppViewType.MANAGER_VIEW) {
                    JSONArray pending = db.getPendingAttendanceActions(getAccountId());
                    for (int i = 0; i < pending.length(); i++) {
                        pendingSequences.add(pending.optJSONObject(i).optInt("action_sequence"));
                    }
                }
                return db.getAttendanceHistory(0, historyUserId, getAccountId(), monthDate);
            }

            @Override
            protected void onPostExecute(JSONObject cached) {
                selectedPositions.addAll(pendingSequences);
                if (cached != null) {
                    applyMonthData(cached, false);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        JSONObject bulkData = CalronoHelper.buildJson("accountId", getAccountId(), "user", historyUserId,
                "month", calendar.get(Calendar.MONTH) + 1, "year", calendar.get(Calendar.YEAR));
        ApiService apiService = RetrofitFactory.createRetrofit(getApplicationContext()).create(ApiService.class);
        request(apiService.getAttendanceHistory(bulkDataBody(bulkData)), result -> {
            db.insertAttendanceHistory(getApplicationContext(), result, getAccountId(), historyUserId, monthDate, 0);
            applyMonthData(result, true);
        });
    }

    /**
     * Opens the sessions of the tapped day; SessionBreakup steps through the other days of the
     * list.
     */
    @Override
    protected void onRecordClicked(View v, JSONArray days) {
        int position = (int) v.getTag();
        SharedHolder.getInstance().set(days);
        Intent intent = new Intent(this, SessionBreakup.class);
        intent.putExtra("accountDetailsDto", accountDetails.toString());
        intent.putExtra("viewType", viewType);
        intent.putExtra("date", days.optJSONObject(position).optString("date"));
        intent.putExtra("list_position", position);
        if (author != null) intent.putExtra("author", author.toString());
        startActivity(intent);
        TransitionUtil.slideRightToCenter(this);
    }

    @Override
    protected void onPreviousMonth() {
        calendar.add(Calendar.MONTH, -1);
        showMonth();
        loadAttendance();
    }

    // The future holds no attendance, so the current month is the last one
    @Override
    protected void onNextMonth() {
        if (isSameMonth(calendar, Calendar.getInstance())) return;
        calendar.add(Calendar.MONTH, 1);
        showMonth();
        loadAttendance();
    }

    @Override
    public void refreshData() {
        loadAttendance();
    }
}
