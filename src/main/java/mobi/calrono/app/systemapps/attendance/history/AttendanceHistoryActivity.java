/*
 * Shows one month or one day of attendance as three pager tabs (at work, not at work and on
 * leave), and leaves loading, header and month navigation to subclasses. onCreate binds views
 * before theming. setupPager must run before any reply is applied, because it creates the three
 * fragments that applyMonthData, applyDayData and showRetry write to. Server replies pass through
 * request, which hands a success's result on and turns every failure into a retry banner. For the
 * shown current month, when isFirstLoad is false, loadWorkingDays first grafts locally stored
 * actions onto the newest fetched day on a background thread. It groups them into day records and,
 * in check-in mode, adds stored check-ins for the spans they cover.
 */
package mobi.calrono.app.systemapps.attendance.history;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.network.Callback;
import mobi.calrono.app.network.MyCall;
import mobi.calrono.app.systemapps.InputTextView;
import mobi.calrono.app.systemapps.attendance.AttendanceMainActivity;
import mobi.calrono.app.systemapps.attendance.Attnd;
import mobi.calrono.app.util.NetworkStateReceiver;
import mobi.calrono.app.util.TransitionUtil;
import mobi.calrono.appsv2.ToolbarStyler;
import mobi.calrono.appsv2.theme.GreyWhiteTheme;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AttendanceHistoryActivity extends AttendanceBaseActivity {

    /**
     * Index of the selected tab: 0 at work, 1 not at work, 2 on leave. It is static, so every
     * instance of every subclass shares one value; setupPager resets it to 0 and the page listener
     * keeps it current.
     */
    public static int currentPage = 0;
    public JSONObject attendanceData;
    protected MenuItem menuItem;
    public String accountId;
    /**
     * Pager pages in tab order. The adapter serves these instances directly, and setupTabs and the
     * page listener assume indexes 0, 1 and 2 hold the at-work, not-at-work and on-leave
     * fragments.
     */
    public ArrayList<Fragment> fragments = new ArrayList<>();
    public boolean dataLoaded = false;
    /**
     * The month or day being shown. It is compared with a fresh Calendar.getInstance() to decide
     * whether the shown period is the present one, and with each reply so that replies for another
     * period are dropped.
     */
    public Calendar calendar = Calendar.getInstance();
    public ViewPager viewPager;
    public TabLayout tabLayout;
    public AttendanceDayList atWorkFragment;
    public NotAtWorkFragment notAtWorkFragment;
    public OnLeaveFragment onLeaveFragment;
    public View atWorkTabView;
    public View notAtWorkTabView;
    public View onLeaveTabView;
    public TextView atWorkLabel, atWorkSubLabel, notAtWorkLabel, notAtWorkSubLabel, onLeaveLabel, onLeaveSubLabel;
    public Context context;
    protected IntentFilter connectivityFilter;
    /**
     * Chooses the route in applyMonthData: false sends working days through loadWorkingDays, which
     * merges local actions first, while true hands them to the at-work fragment as they came.
     */
    public boolean isFirstLoad = false;
    public Activity activity;
    public AppDatabase attendanceDataSource;
    public ImageView prevButton, nextButton;
    public LinearLayout headerAuthorBlock;
    public LinearLayout profilePic;
    public InputTextView authorName;
    public TextView currentMonthText;
    public InputTextView authorDesignation;
    public Toolbar toolbar;
    public TextView retryButton;
    public RelativeLayout retryMessage;
    public Attnd.AppViewType viewType;
    /**
     * Check-in mode, read from the optional checkIn extra and false when absent. Only when it is
     * set do the record builders attach a checkin array and fill it from the local store.
     */
    boolean isCheckIn = false;
    public AttendancePagerAdapter pagerAdapter;
    public View.OnClickListener prevClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onPreviousMonth();
        }
    };
    public View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onNextMonth();
        }
    };

    /**
     * Appends stored check-ins to a day record. The query starts at the time of the day's last
     * listed check-in, or at minTime when the day lists none; maxTime bounds the span and isMerged
     * is passed to the store unchanged. Results go through buildSyncActions and are appended in
     * the order returned.
     */
    private void addCheckInEntries(JSONObject day, String minTime, String maxTime, boolean isMerged) {
        JSONArray checkinTimes = day.optJSONArray("checkin");
        String fromTimeString = minTime;

        // A check-in list with entries moves the lower bound from minTime to its last entry's
        // time.
        if (checkinTimes != null && checkinTimes.length() > 0) {
            JSONObject lastCheckin = checkinTimes.optJSONObject(checkinTimes.length() - 1);

            fromTimeString = lastCheckin.optString("action_time");
        }

        JSONArray newCheckinTimes = attendanceDataSource.getCheckinsBetween(fromTimeString, maxTime, getAccountId(), isMerged);
        JSONArray syncCheckinTimes = attendanceDataSource.buildSyncActions(newCheckinTimes);

        // The array is created only after the query and only when the key is missing, so an
        // existing list keeps its entries and the appends below have an array to go into.
        if (checkinTimes == null) {

            CalronoHelper.putSafe(day, "checkin", new JSONArray());
        }

        for (int k = 0; k < syncCheckinTimes.length(); k++) {
            day.optJSONArray("checkin")
                    .put(syncCheckinTimes.optJSONObject(k));
        }
    }

    // Merges locally stored actions that follow the fetched records into them.
    private JSONArray mergeAttendanceRecords(JSONArray fetchedRecords, JSONArray pendingActions) {
        JSONArray mergedRecords = new JSONArray();
        // Index 0 is taken as the newest fetched day, the same newest-first order that
        // buildRecords returns; pending actions either continue that day or start later days.
        JSONObject lastRecord = fetchedRecords.optJSONObject(0);
        JSONArray lastCheckinTimes = lastRecord.optJSONArray("checkin");
        JSONArray lastBreakUps = lastRecord.optJSONArray("break_ups");

        // The last login of that day anchors minTime and the same-day test below.
        JSONObject lastLogin = findLastLogin(lastBreakUps);

        // actions starts as the fetched day's own break_ups array, so appending pending actions to
        // it also extends that record's break_ups in place; fillRecordSummary later recomputes the
        // record's fields from it.
        JSONArray actions = lastBreakUps;
        String startTime = findFirstLoginTime(lastBreakUps);
        JSONObject lastBreakUp = lastBreakUps.optJSONObject(lastBreakUps.length() - 1);
        // A new day starts when the fetched day already ended in a logout and the first pending
        // action falls on another day than its last login. Pending actions then go into a fresh
        // array and build a new record. Example: the fetched day ends with a logout and the next
        // pending login is the following morning, so isNewDayRecord is true.
        boolean isNewDayRecord = lastBreakUp.optString("action").equals("logout") &&
                !isSameDayText(pendingActions.optJSONObject(0).optString("action_time"), lastLogin.optString("action_time"));
        if (isNewDayRecord) {
            actions = new JSONArray();
        }
        String minTime = lastLogin.optString("action_time");

        if (isNewDayRecord) {
            startTime = pendingActions.optJSONObject(0).optString("action_time");
            minTime = startTime;
            // A new day in another month than the fetched day's last login belongs to a different
            // month's list, so the fetched records are returned unmerged.
            if (!isSameMonthText(lastLogin.optString("action_time"), pendingActions.optJSONObject(0).optString("action_time"))) {
                return fetchedRecords;
            }
        }

        for (int i = 0; i < pendingActions.length(); i++) {
            JSONObject currentAction = pendingActions.optJSONObject(i);

            if (currentAction == null) continue;

            actions.put(currentAction);
            // A logout closes a stretch. For a new day it builds and collects a record from the
            // actions gathered so far; otherwise it refreshes the summary of lastRecord, which
            // already holds these actions through the shared array.
            if (currentAction.optString("action").equals("logout")) {
                if (isNewDayRecord) {

                    // lastRecord now points at the new day, and the flag is cleared below, so
                    // later logouts on the same day take the else branch and refresh this record
                    // instead of the fetched one.
                    lastRecord = buildDayRecord(actions);

                    if (isCheckIn) {
                        // Adds check-ins between this new day's first login and this logout;
                        // isMerged is true here and false for the fetched day in the else branch.
                        addCheckInEntries(lastRecord, minTime, currentAction.optString("action_time"), true);
                    }

                    mergedRecords.put(lastRecord);
                    isNewDayRecord = false;
                } else {

                    if (isCheckIn) {

                        addCheckInEntries(lastRecord, minTime, currentAction.optString("action_time"), false);
                    }

                    fillRecordSummary(lastRecord);
                    lastRecord.remove("office");
                }

                // Stops at the first logout that falls in another month than the fetched day's
                // last break-up; pending actions after it are not merged.
                boolean sameMonth = isSameMonthText(lastBreakUp.optString("action_time"),
                        currentAction.optString("action_time"));
                if (!sameMonth) {
                    break;
                }

            } else if (isCheckIn) {
                // add checkin entries
                if (i == pendingActions.length() - 1 && !isNewDayRecord) {

                    // Only for the last pending action, when it is not a logout and no new day is
                    // open. Stored check-ins are queried with its time as the lower bound and an
                    // empty string as the upper bound, and appended to lastRecord.
                    JSONArray newCheckinTimes = attendanceDataSource.getCheckinsBetween(currentAction.optString("action_time"), "", getAccountId(), true);
                    JSONArray syncCheckinTimes = attendanceDataSource.buildSyncActions(newCheckinTimes);

                    for (int k = 0; k < syncCheckinTimes.length(); k++) {
                        lastRecord.optJSONArray("checkin")
                                .put(syncCheckinTimes.optJSONObject(k));
                    }
                }
            }

            if (i < pendingActions.length() - 1) {

                // Looks one action ahead. A login on another day than startTime opens a new day,
                // so the next actions go into a fresh array and startTime and minTime move to that
                // login. When the fetched day had no login, startTime is null and no split
                // happens.
                JSONObject nextAction = pendingActions.optJSONObject(i + 1);
                // check if new day is started. then we need to reset actions array and add to mergedRecords
                if (startTime != null && nextAction.optString("action").equals("login")) {
                    if (!isSameDayText(startTime, nextAction.optString("action_time"))) {
                        isNewDayRecord = true;
                        actions = new JSONArray();
                        startTime = nextAction.optString("action_time");
                        minTime = startTime;

                    }
                }
            }


        }
        // If the loop ended inside a new day that has no logout yet, its record is built here from
        // what was gathered. Otherwise the fetched day, or the last built day, gets its summary
        // refreshed once more.
        if (isNewDayRecord) {

            if (actions.length() > 0) {
                JSONObject record = buildDayRecord(actions);

                if (isCheckIn) {
                    // A day whose last action is a login is still open, so stored check-ins from
                    // that login on are added.
                    JSONObject lastAction = actions.optJSONObject(actions.length() - 1);

                    if (lastAction.optString("action").equals("login")) {
                        // add checkin entries
                        JSONArray newCheckinTimes = attendanceDataSource.getCheckinsBetween(lastAction.optString("action_time"), "", getAccountId(), true);
                        JSONArray syncCheckinTimes = attendanceDataSource.buildSyncActions(newCheckinTimes);

                        for (int k = 0; k < syncCheckinTimes.length(); k++) {
                            record.optJSONArray("checkin")
                                    .put(syncCheckinTimes.optJSONObject(k));
                        }
                    }
                }

                mergedRecords.put(record);
            }
        } else {

            fillRecordSummary(lastRecord);
            lastRecord.remove("office");
        }
        // mergedRecords was filled oldest first. Reversing puts the newest day first and the
        // fetched days follow, which keeps newest-first order. When no new day was built,
        // fetchedRecords is returned, its newest day possibly extended in place.
        JSONArray finalRecords = (JSONArray) CalronoHelper.reverseArray(mergedRecords);

        if (finalRecords.length() > 0) {

            for (int i = 0; i < fetchedRecords.length(); i++) {
                finalRecords.put(fetchedRecords.opt(i));
            }
            return finalRecords;
        }
        return fetchedRecords;
    }

    protected abstract void loadAttendance();

    protected abstract void setupHeader();

    protected abstract void onRecordClicked(View v, JSONArray breakUps);

    protected abstract void onPreviousMonth();

    protected abstract void onNextMonth();

    public abstract void refreshData();

    /**
     * Plays the exit transition: slide right for the manager view and slide from the bottom
     * otherwise. It is called after finishing, from both the toolbar arrow and the back key.
     */
    private void navigateBack() {
        if (viewType == Attnd.AppViewType.MANAGER_VIEW) {
            TransitionUtil.fadeInSlideRight(activity);
        } else {
            TransitionUtil.fadeInSlideBottom(activity);
        }
    }

    /**
     * Returns the time of the first login in the list, or null for a null list or one without a
     * login; mergeAttendanceRecords treats null as no day splitting.
     */
    private String findFirstLoginTime(JSONArray breakUps) {
        if (breakUps == null) return null;
        for (int j = 0; j < breakUps.length(); j++) {
            if (breakUps.optJSONObject(j).optString("action").equals("login")) {
                return breakUps.optJSONObject(j).optString("action_time");
            }
        }
        return null;
    }

    /**
     * Scans from the end and returns the last login action itself, or null when the list is null
     * or has no login.
     */
    private JSONObject findLastLogin(JSONArray breakUps) {
        if (breakUps == null) return null;
        for (int j = breakUps.length() - 1; j >= 0; j--) {
            JSONObject breakUp = breakUps.optJSONObject(j);
            if (breakUp.optString("action").equals("login")) {
                return breakUp;
            }
        }
        return null;
    }

    /**
     * Builds a new day record from a non-empty list of one day's actions, storing that list as
     * break_ups. Location fields and display_action come from the last action. If the day is on a
     * break, display_time is the time since the pause and working_time uses totalWorkedMinutes.
     * Otherwise display_time is the last action's clock time and working_time uses
     * workedMinutesForStatus. A ParseException is logged and leaves date, times and checkin unset.
     */
    private JSONObject buildDayRecord(JSONArray dayActions) {
        SimpleDateFormat inputTime = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS", Locale.US);
        SimpleDateFormat outputDate = new SimpleDateFormat("dd MMM yyyy", Locale.US);
        SimpleDateFormat outputTime = new SimpleDateFormat("hh:mm aa", Locale.US);
        JSONObject lastAction = dayActions.optJSONObject(dayActions.length() - 1);

        JSONObject jsonObject = new JSONObject();
        long totalWorkedMinutes = 0;

        CalronoHelper.putSafe(jsonObject, "display_location", lastAction.optString("display_location"));
        CalronoHelper.putSafe(jsonObject, "latitude", lastAction.opt("latitude"));
        CalronoHelper.putSafe(jsonObject, "longitude", lastAction.opt("longitude"));
        CalronoHelper.putSafe(jsonObject, "break_ups", dayActions);
        CalronoHelper.putSafe(jsonObject, "display_action", lastAction.optString("action"));

        JSONObject lastLogin = findLastLogin(dayActions);

        String date = null, workingTime = null;
        try {

            // The date comes from the last login when there is one, so the day is dated by its
            // login rather than by a later action.
            Date time = inputTime.parse(lastLogin != null ? lastLogin.optString("action_time") : lastAction.optString("action_time"));
            Date lastUpdateTime = inputTime.parse(lastAction.optString("action_time"));

            boolean isBreakTime = lastAction.optString("action").equals("pause");

            // Example: a last action that is a pause twenty minutes ago gives display_time
            // formatMinutes(20). A last logout at 17:30 gives "05:30 PM" through the hh:mm aa
            // pattern in Locale.US.
            if (isBreakTime) {
                String breakUpTime = lastAction.optString("action_time");
                long minutesSinceBreakUp = AttendanceMainActivity.minutesSince(breakUpTime);

                workingTime = AttendanceMainActivity.formatMinutes(minutesSinceBreakUp);
                totalWorkedMinutes = AttendanceMainActivity.totalWorkedMinutes(dayActions);
            } else {

                workingTime = outputTime.format(lastUpdateTime);
                totalWorkedMinutes = AttendanceMainActivity.workedMinutesForStatus(dayActions);
            }

            CalronoHelper.putSafe(jsonObject, "working_time", totalWorkedMinutes);
            CalronoHelper.putSafe(jsonObject, "total_time", AttendanceMainActivity.formatMinutes(totalWorkedMinutes));
            date = outputDate.format(time);

            CalronoHelper.putSafe(jsonObject, "date", date);
            CalronoHelper.putSafe(jsonObject, "display_time", workingTime);

            // The empty checkin array is added only in check-in mode and only after parsing
            // succeeded; callers append stored check-ins to it.
            if (isCheckIn)
            CalronoHelper.putSafe(jsonObject, "checkin", new JSONArray());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Hides the title on the action bar. The navigation arrow finishes the activity and then plays
     * the exit transition.
     */
    private void setupToolbar() {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AttendanceHistoryActivity.this.finish();
                navigateBack();
            }
        });
    }

    /**
     * Calendar.MONTH counts from 0 while the reply's month counts from 1, hence the +1. A calendar
     * in March gives 2 + 1 = 3 and matches month 3 of the same year.
     */
    private boolean isCurrentMonth(JSONObject json) {
        return json.optInt("month") == calendar.get(Calendar.MONTH) + 1
                && json.optInt("year") == calendar.get(Calendar.YEAR);
    }

    /**
     * Formats the shown calendar date with the same dd-MM-yyyy pattern and compares both as
     * LocalDate values, so the time of day plays no part.
     */
    private boolean isToday(String date) {

        DateTimeFormatter formatter = DateTimeFormat.forPattern("dd-MM-yyyy");
        try {
            LocalDate localDate = formatter.parseLocalDate(date);
            LocalDate localDateToCompare = formatter.parseLocalDate(new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(calendar.getTime()));
            if (!localDate.equals(localDateToCompare)) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Both texts must follow the dd-MM-yyyy HH:mm:ss.SSS pattern, or Joda throws
     * IllegalArgumentException; the comparison uses the day-of-year fields.
     */
    public static boolean isSameDayText(String date1, String date2) {

        DateTimeFormatter formatter = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss.SSS");
        DateTime dt1 = formatter.parseDateTime(date1);
        DateTime dt2 = formatter.parseDateTime(date2);

        return dt1.dayOfYear().get() == dt2.dayOfYear().get();

    }

    /**
     * Same pattern rule as isSameDayText; the comparison uses the month-of-year fields.
     */
    private boolean isSameMonthText(String date1, String date2) {

        DateTimeFormatter formatter = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss.SSS");
        DateTime dt1 = formatter.parseDateTime(date1);
        DateTime dt2 = formatter.parseDateTime(date2);

        return dt1.getMonthOfYear() == dt2.getMonthOfYear();
    }

    private void applyTypefaces() {
        currentMonthText.setTypeface(fonts.getMediumFont());
        authorName.setTypeface(fonts.getMediumFont());
        authorDesignation.setTypeface(fonts.getRegularFont());
        authorName.setTextColor(themeColors.primaryTextColor);
        authorDesignation.setTextColor(themeColors.primaryTextColor);
    }

    /**
     * Replaces the theme colors set by the base class with GreyWhiteTheme before anything below
     * reads them. It needs bindViews to have run, because it styles the toolbar and header views.
     */
    @Override
    public void applyTheme() {
        super.applyTheme();
        themeColors = new GreyWhiteTheme(this);
        contentHelper = new ToolbarStyler(toolbar, themeColors);
        getToolbar().setTitleTextColor(themeColors.primaryTextColor);
        getContentHelper().setNavigationIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_arrow_back_24px));
        // mutate() gives this toolbar its own drawable state, so the tint does not spread to other
        // users of the same icon.
        getToolbar().getNavigationIcon().mutate().setColorFilter(themeColors.secondaryTextColor, PorterDuff.Mode.SRC_ATOP);
        // The subclass fills the header first; applyTypefaces then styles the header text views.
        setupHeader();

        applyTypefaces();
    }

    /**
     * Refreshes the summary fields of an existing record from its own break_ups, which must be
     * non-empty. Unlike buildDayRecord, it always uses totalWorkedMinutes, copies is_auto_logout
     * from the last action, and leaves any checkin array as it is.
     */
    private void fillRecordSummary(JSONObject record) {
        JSONArray breakUps = record.optJSONArray("break_ups");
        SimpleDateFormat inputTime = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS", Locale.US);
        SimpleDateFormat outputDate = new SimpleDateFormat("dd MMM yyyy", Locale.US);
        SimpleDateFormat outputTime = new SimpleDateFormat("hh:mm aa", Locale.US);
        JSONObject lastAction;

        long totalWorkedMinutes = AttendanceMainActivity.totalWorkedMinutes(breakUps);
        lastAction = breakUps.optJSONObject(breakUps.length() - 1);

        CalronoHelper.putSafe(record, "display_location", lastAction.optString("display_location"));
        CalronoHelper.putSafe(record, "working_time", totalWorkedMinutes);
        CalronoHelper.putSafe(record, "break_ups", breakUps);
        CalronoHelper.putSafe(record, "total_time", AttendanceMainActivity.formatMinutes(totalWorkedMinutes));
        CalronoHelper.putSafe(record, "display_action", lastAction.optString("action"));
        CalronoHelper.putSafe(record, "latitude", lastAction.opt("latitude"));
        CalronoHelper.putSafe(record, "longitude", lastAction.opt("longitude"));
        CalronoHelper.putSafe(record, "is_auto_logout", lastAction.optBoolean("is_auto_logout"));

        JSONObject lastLogin = findLastLogin(breakUps);

        String date = "";
        String workingTime = "";
        try {

            // date and display_time are written only when both times parse; on a ParseException
            // the record keeps its earlier values for these keys.
            Date time = inputTime.parse(lastLogin != null ? lastLogin.optString("action_time") : lastAction.optString("action_time"));
            Date lastUpdateTime = inputTime.parse(lastAction.optString("action_time"));

            boolean isBreakTime = lastAction.optString("action").equals("pause");


            if (isBreakTime) {
                String breakUpTime = lastAction.optString("action_time");
                long minutesSinceBreakUp = AttendanceMainActivity.minutesSince(breakUpTime);

                workingTime = AttendanceMainActivity.formatMinutes(minutesSinceBreakUp);

            } else {

                workingTime = outputTime.format(lastUpdateTime);

            }

            date = outputDate.format(time);

            CalronoHelper.putSafe(record, "date", date);
            CalronoHelper.putSafe(record, "display_time", workingTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    /**
     * Groups a flat list of actions into one record per day, newest day first. A login on another
     * day than the previous login closes the gathered actions into a record, while logins on the
     * same day stay in it, so several sessions make one record. Null entries are skipped. Example:
     * login 08:00 and logout 17:00 on one day, then login 09:00 the next day, gives two records,
     * returned as the second day and then the first.
     */
    public JSONArray buildRecords(JSONArray actions) {

        JSONArray dayActions = new JSONArray();
        JSONArray records = new JSONArray();

        String minTime = null;
        String currentDayStartTime = null;
        String maxTime = null;
        for (int i = 0; i < actions.length(); i++) {
            JSONObject currentAction = actions.optJSONObject(i);

            if (currentAction == null) continue;

            // Only a login can open a new day; every other action sets maxTime and joins the
            // current day.
            if (currentAction.optString("action").equals("login")) {
                if (currentDayStartTime != null && !isSameDayText(currentDayStartTime,
                        currentAction.optString("action_time"))) {

                    JSONObject record = buildDayRecord(dayActions);

                    if (isCheckIn) {
                        // add checkin entries
                        JSONArray newCheckinTimes = attendanceDataSource.getCheckinsBetween(minTime, maxTime, getAccountId(), true);
                        JSONArray syncCheckinTimes = attendanceDataSource.buildSyncActions(newCheckinTimes);

                        for (int k = 0; k < syncCheckinTimes.length(); k++) {
                            record.optJSONArray("checkin")
                                    .put(syncCheckinTimes.optJSONObject(k));
                        }

                        // Sets the bounds for the next day: minTime moves to the login that opened
                        // it, and maxTime is cleared until that day's first non-login action sets
                        // it.
                        minTime = currentAction.optString("action_time");
                        maxTime = "";
                    }

                    records.put(record);

                    dayActions = new JSONArray();
                }

                currentDayStartTime = currentAction.optString("action_time");
                // minTime is set here only at the first login; later days get it from the check-in
                // branch above.
                if (minTime == null)
                    minTime = currentAction.optString("action_time");
            } else {
                maxTime = currentAction.optString("action_time");
            }


            dayActions.put(currentAction);
        }

        // The last gathered day is built after the loop. In check-in mode with a known start, its
        // check-ins are queried from minTime with an empty string as the upper bound.
        if (dayActions.length() > 0) {
            JSONObject record = buildDayRecord(dayActions);

            if (isCheckIn) {
                if (minTime != null && !minTime.equals("")) {
                    // add checkin entries
                    JSONArray newCheckinTimes = attendanceDataSource.getCheckinsBetween(minTime, "", getAccountId(), true);
                    JSONArray syncCheckinTimes = attendanceDataSource.buildSyncActions(newCheckinTimes);

                    for (int k = 0; k < syncCheckinTimes.length(); k++) {
                        record.optJSONArray("checkin")
                                .put(syncCheckinTimes.optJSONObject(k));
                    }
                }
            }

            records.put(record);
        }


        // Records were collected oldest first; reversing gives the newest-first order that
        // mergeAttendanceRecords and loadWorkingDays read from index 0.
        return (JSONArray) CalronoHelper.reverseArray(records);
    }

    /**
     * Reads the launch extras and looks up the views. The viewType extra is needed, since extras
     * is used without a null check.
     */
    public void bindViews() {
        Bundle extras = getIntent().getExtras();
        viewType = (Attnd.AppViewType) extras.get("viewType");

        // checkIn is read only when present, so isCheckIn otherwise keeps its false default.
        if (extras.containsKey("checkIn")) {
            isCheckIn = (boolean) extras.get("checkIn");
        }

        context = this;
        activity = this;
        attendanceDataSource = AppDatabase.getInstance(getApplicationContext());
        accountId = accountDetails.optString("accountId");

        nextButton = (ImageView) findViewById(R.id.next_btn);
        prevButton = (ImageView) findViewById(R.id.prev_btn);
        viewPager = (ViewPager) findViewById(R.id.view_pager);

        profilePic = (LinearLayout) findViewById(R.id.profile_pic);
        authorName = (InputTextView) findViewById(R.id.author_name);
        currentMonthText = (TextView) findViewById(R.id.current_month);
        authorDesignation = (InputTextView) findViewById(R.id.author_designation);
        TextView title = (TextView) findViewById(R.id.title);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        headerAuthorBlock = (LinearLayout) findViewById(R.id.header_author_block);
        retryButton = (TextView) findViewById(R.id.retry_button);
        retryMessage = (RelativeLayout) findViewById(R.id.retry_message);
        ViewGroup headerLayout = (ViewGroup) findViewById(R.id.headerLayout);

        nextButton.setOnClickListener(nextClickListener);
        prevButton.setOnClickListener(prevClickListener);
        networkStateReceiver = new NetworkStateReceiver(this, R.id.root_layout, null);
        connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

        setupToolbar();
    }

    /**
     * Needs tabLayout linked to the pager with its three tabs, which setupPager arranges before
     * calling this. Each tab gets the same custom layout with a main and a sub label, and the
     * first tab starts styled as selected, matching currentPage 0.
     */
    public void setupTabs() {
        for (int i = 0; i < 3; i++) {
            tabLayout.getTabAt(i).setCustomView(R.layout.attnd_tab_layout);
        }

        atWorkTabView = tabLayout.getTabAt(0).getCustomView();
        atWorkLabel = atWorkTabView.findViewById(R.id.first_label);
        atWorkSubLabel = atWorkTabView.findViewById(R.id.second_label);
        atWorkLabel.setTypeface(fonts.getRegularFont());
        atWorkLabel.setText("At work");

        notAtWorkTabView = tabLayout.getTabAt(1).getCustomView();
        notAtWorkLabel = notAtWorkTabView.findViewById(R.id.first_label);
        notAtWorkSubLabel = notAtWorkTabView.findViewById(R.id.second_label);
        notAtWorkLabel.setTypeface(fonts.getRegularFont());
        notAtWorkLabel.setText("Not at work");

        onLeaveTabView = tabLayout.getTabAt(2).getCustomView();
        onLeaveLabel = onLeaveTabView.findViewById(R.id.first_label);
        onLeaveSubLabel = onLeaveTabView.findViewById(R.id.second_label);
        onLeaveLabel.setTypeface(fonts.getRegularFont());
        onLeaveLabel.setText("On leave");

        atWorkLabel.setTextColor(ContextCompat.getColor(context, R.color.attnd_monitor_text_selected));
        atWorkSubLabel.setTextColor(ContextCompat.getColor(context, R.color.attnd_monitor_text_selected));


        atWorkLabel.setTypeface(fonts.getBoldFont());
        notAtWorkLabel.setTypeface(fonts.getRegularFont());
        onLeaveLabel.setTypeface(fonts.getRegularFont());

        atWorkSubLabel.setTypeface(fonts.getBoldFont());
        notAtWorkSubLabel.setTypeface(fonts.getRegularFont());
        onLeaveSubLabel.setTypeface(fonts.getRegularFont());
    }

    /**
     * Compares day of year and year, so the same date in two different years does not match.
     */
    public boolean isSameDay(Calendar cal1, Calendar cal2) {
        return cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
    }

    public boolean isSameMonth(Calendar cal1, Calendar cal2) {
        return cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
    }

    /**
     * Creates the three fragments and wires the pager and tabs. It must run before any reply or
     * failure is handled, since the fragment fields are null until then.
     */
    public void setupPager() {
        currentPage = 0;

        atWorkFragment = new AttendanceDayList();
        notAtWorkFragment = new NotAtWorkFragment();
        onLeaveFragment = new OnLeaveFragment();

        fragments.add(atWorkFragment);
        fragments.add(notAtWorkFragment);
        fragments.add(onLeaveFragment);

        pagerAdapter = new AttendancePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        viewPager.setCurrentItem(currentPage);
        // A limit of 3 exceeds the two neighbours any of the three pages can have, so all pages
        // stay alive while swiping.
        viewPager.setOffscreenPageLimit(3);

        // The tab layout is looked up here, not in bindViews, and must be linked to the pager
        // before setupTabs reads its tabs.
        tabLayout = (TabLayout) findViewById(R.id.tab_selector);
        tabLayout.setupWithViewPager(viewPager);
        setupTabs();

        // On each page change, the chosen tab's labels get the selected color and bold font and
        // the others get the plain ones; the menu item shows only on the at-work tab.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                int enabledColor = ContextCompat.getColor(context, R.color.attnd_monitor_text_selected);
                int disabledColor = ContextCompat.getColor(context, R.color.attnd_monitor_text_unselected);

                if (position == 0) {

                    if (menuItem != null) {
                        menuItem.setVisible(true);
                    }

                    setTabColors(enabledColor, disabledColor, disabledColor);

                    atWorkLabel.setTypeface(fonts.getBoldFont());
                    notAtWorkLabel.setTypeface(fonts.getRegularFont());
                    onLeaveLabel.setTypeface(fonts.getRegularFont());

                    atWorkSubLabel.setTypeface(fonts.getBoldFont());
                    notAtWorkSubLabel.setTypeface(fonts.getRegularFont());
                    onLeaveSubLabel.setTypeface(fonts.getRegularFont());
                } else if (position == 1) {

                    if (menuItem != null) {
                        menuItem.setVisible(false);
                    }

                    setTabColors(disabledColor, enabledColor, disabledColor);
                    atWorkLabel.setTypeface(fonts.getRegularFont());
                    notAtWorkLabel.setTypeface(fonts.getBoldFont());
                    onLeaveLabel.setTypeface(fonts.getRegularFont());

                    atWorkSubLabel.setTypeface(fonts.getRegularFont());
                    notAtWorkSubLabel.setTypeface(fonts.getBoldFont());
                    onLeaveSubLabel.setTypeface(fonts.getRegularFont());
                } else if (position == 2) {

                    if (menuItem != null) {
                        menuItem.setVisible(false);
                    }

                    setTabColors(disabledColor, disabledColor, enabledColor);
                    atWorkLabel.setTypeface(fonts.getRegularFont());
                    notAtWorkLabel.setTypeface(fonts.getRegularFont());
                    onLeaveLabel.setTypeface(fonts.getBoldFont());

                    atWorkSubLabel.setTypeface(fonts.getRegularFont());
                    notAtWorkSubLabel.setTypeface(fonts.getRegularFont());
                    onLeaveSubLabel.setTypeface(fonts.getBoldFont());
                }
                // Keeps the shared static index in step with the pager.
                currentPage = position;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Wraps the whole JSON text in a single form field named bulkData of a multipart form body.
     */
    protected static MultipartBody bulkDataBody(JSONObject bulkData) {
        return new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("bulkData", bulkData.toString()).build();
    }

    protected interface ResultHandler {
        void onResult(JSONObject result);
    }

    /**
     * Hands a successful reply's "result" on; any failure stops the spinners and offers a retry.
     */
    protected void request(MyCall<ResponseBody> call, final ResultHandler handler) {
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onNetworkError(IOException e) {
                showRetry(getString(R.string.no_network_conn_available));
            }

            @Override
            public void onFailure(Throwable t) {
                showRetry(getString(R.string.technical_error));
            }

            @Override
            public void onError(String e) {
                showRetry(e);
            }

            @Override
            public void onSuccess(ResponseBody body) {
                JSONObject response;
                try {
                    // A body that cannot be read counts as no reply and falls to the retry path
                    // below.
                    response = CalronoHelper.parseJson(body.string());
                } catch (IOException e) {
                    response = null;
                }
                // Success needs the success flag set to true and a result object. Anything else,
                // including a well-formed reply with success false, shows the generic technical
                // error.
                if (response != null && response.optBoolean("success") && response.optJSONObject("result") != null) {
                    handler.onResult(response.optJSONObject("result"));
                } else {
                    showRetry(getString(R.string.technical_error));
                }
            }
        });
    }

    /**
     * Shared failure path: all three fragments stop refreshing, the message shows as a toast, and
     * the retry banner appears with a button that calls refreshData. Needs setupPager and
     * bindViews to have run.
     */
    private void showRetry(String message) {
        atWorkFragment.stopRefreshing();
        notAtWorkFragment.stopRefreshing();
        onLeaveFragment.stopRefreshing();
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        retryMessage.setVisibility(View.VISIBLE);
        // Each failure sets a fresh listener on the same button, replacing the previous one.
        retryButton.setOnClickListener(v -> refreshData());
    }

    /**
     * Each tab's main label and sub label share one color.
     */
    public void setTabColors(int atWorkTabColor, int notAtWorkTabColor, int onLeaveTabColor) {
        atWorkLabel.setTextColor(atWorkTabColor);
        atWorkSubLabel.setTextColor(atWorkTabColor);
        notAtWorkLabel.setTextColor(notAtWorkTabColor);
        notAtWorkSubLabel.setTextColor(notAtWorkTabColor);
        onLeaveLabel.setTextColor(onLeaveTabColor);
        onLeaveSubLabel.setTextColor(onLeaveTabColor);
    }

    /**
     * super finishes the activity, and the exit transition follows, as with the toolbar arrow.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        navigateBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_breakup_base);
        // bindViews must run first, because applyTheme uses the toolbar and header views it looks
        // up.
        bindViews();
        applyTheme();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Calls the receiver's handler directly with an empty intent, so it runs once on each
        // resume without waiting for a connectivity broadcast.
        networkStateReceiver.onReceive(this, new Intent());
    }

    /**
     * Runs on a pool thread. It looks up locally stored actions that follow the newest fetched
     * day's last action and merges them in, or, in check-in mode with nothing pending, adds newer
     * stored check-ins. It then hands the list to the at-work fragment on the main thread. The
     * JSON from the reply is changed in place on that pool thread.
     */
    private void loadWorkingDays(JSONArray workingDays) {

        new AsyncTask<JSONArray, Void, JSONArray>() {
            @Override
            protected JSONArray doInBackground(JSONArray... params) {
                JSONArray workingDays = params[0];
                // Only index 0, the newest day, is ever extended; a missing day, or one without
                // break-ups, is passed on unchanged.
                JSONObject current = workingDays.optJSONObject(0);
                if (current != null) {

                    JSONArray breakUps = current.optJSONArray("break_ups");
                    if (breakUps != null && breakUps.length() > 0) {

                        JSONObject lastBreakUpOrCheckin = breakUps.optJSONObject(breakUps.length() - 1);
                        if (lastBreakUpOrCheckin == null) return workingDays;

                        // latestActionSequence++ passes the old value to the query and then holds
                        // the next expected one. Example: a last fetched action of 41 queries with
                        // 41 and then expects the first stored action to be 42; if it is 43, the
                        // fetched days are shown unmerged.
                        int latestActionSequence = lastBreakUpOrCheckin.optInt("action_sequence");

                        JSONArray pendingActions = attendanceDataSource.getAttendanceActionsAfterSequence(latestActionSequence++, getAccountId());
                        if (pendingActions != null && pendingActions.length() > 0) {

                            // Merges only when the stored actions continue the fetched ones
                            // without a gap; otherwise the fetched days are returned as they are.
                            if (pendingActions.optJSONObject(0).optInt("action_sequence") == latestActionSequence) {
                                JSONArray mergedRecords = mergeAttendanceRecords(workingDays, pendingActions);


                                return mergedRecords;
                            }
                        } else {
                            // still check for pending checkin entires

                            try {
                                // Nothing pending: if the newest day is still open on a login,
                                // newer stored check-ins are appended. Any exception here is
                                // logged, so the summary refresh below still runs.
                                if (isCheckIn) {
                                    // add checkin entries

                                    if (lastBreakUpOrCheckin.optString("action").equals("login")) {
                                        JSONArray checkinTimes = current.optJSONArray("checkin");

                                        String minTime = lastBreakUpOrCheckin.optString("action_time");

                                        // The query starts from the last listed check-in when
                                        // there is one, and from the login otherwise.
                                        if (checkinTimes.length() > 0) {
                                            JSONObject lastCheckin = checkinTimes.optJSONObject(checkinTimes.length() - 1);

                                            minTime = lastCheckin.optString("action_time");
                                        }
                                        JSONArray newCheckinTimes = attendanceDataSource.getCheckinsBetween(minTime, null, getAccountId(), false);

                                        if (newCheckinTimes.length() > 0) {
                                            JSONArray syncCheckinTimes = attendanceDataSource.buildSyncActions(newCheckinTimes);

                                            for (int k = 0; k < syncCheckinTimes.length(); k++) {
                                                current.optJSONArray("checkin")
                                                        .put(syncCheckinTimes.optJSONObject(k));
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Recomputes the summary, such as the time since a pause, even when
                            // nothing was appended.
                            fillRecordSummary(current);
                        }
                    }

                }
                return workingDays;
            }

            @Override
            protected void onPostExecute(JSONArray jsonArray) {
                super.onPostExecute(jsonArray);

                // Back on the main thread. The list counts as current when the shown calendar is
                // in this month and year, and the finish flag is always true on this path.
                atWorkFragment.updateList(jsonArray, isSameMonth(calendar, Calendar.getInstance()), true);

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, workingDays);
    }

    /**
     * Ignores replies for any month other than the shown one. Working days take the merging path
     * unless isFirstLoad is set, while the other two lists go straight to their fragments.
     * onFinish reaches the at-work fragment only on the direct path.
     */
    public void applyMonthData(JSONObject responseJson, boolean onFinish) {
        if (isCurrentMonth(responseJson)) {
            if (!isFirstLoad) {
                loadWorkingDays(responseJson.optJSONArray("working_days"));
            } else {
                atWorkFragment.updateList(responseJson.optJSONArray("working_days"), isSameMonth(calendar, Calendar.getInstance()), onFinish);
            }

            notAtWorkFragment.updateList(responseJson.optJSONArray("not_working_days"));
            onLeaveFragment.updateList(responseJson.optJSONArray("on_leave"));
        }
    }

    /**
     * A null reply is ignored. Otherwise the reply is applied only when its attendance_date is the
     * shown calendar day, and the at-work list counts as current when that day is today.
     */
    public void applyDayData(JSONObject responseJson, boolean onFinish) {
        if (responseJson == null) {
            return;
        }

        if (isToday(responseJson.optString("attendance_date"))) {
            atWorkFragment.updateList(responseJson.optJSONArray("at_work"), isSameDay(calendar, Calendar.getInstance()), onFinish);
            notAtWorkFragment.updateList(responseJson.optJSONArray("not_at_work"));
            onLeaveFragment.updateList(responseJson.optJSONArray("on_leave"));
        }
    }

    /**
     * Serves the prebuilt fragments from the fragments list by position, so the page count is that
     * list's size.
     */
    public class AttendancePagerAdapter extends FragmentStatePagerAdapter {
        public AttendancePagerAdapter(FragmentManager fm)
        { super(fm); }

        @Override
        public Fragment getItem(int pos) {
            return fragments.get(pos);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        // No pager state is saved
        @Override
        public Parcelable saveState() {
            return null;
        }
    }
}
