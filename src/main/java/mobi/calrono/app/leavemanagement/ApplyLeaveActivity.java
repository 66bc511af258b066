/*
 * Runs the flow for applying for leave: it loads applied leave dates from the local database in
 * the background, then shows the form fragment and swaps calendar, optional-leave and session
 * pickers into the same container on the back stack. Fragments read and write the request through
 * the accessors here, which all share one JSON object, leaveForm, holding "type", "duration",
 * "leave_reason", and "applied_from"/"applied_to" objects with "date" and "half". Calendar pickers
 * mark earlier leaves through dateIcons, built from the leave inbox cursor. Back and close pop the
 * back stack first; with nothing left, a non-empty form asks for confirmation before finishing.
 */
package mobi.calrono.app.leavemanagement;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.leavemanagement.Fragment.ApplyLeaveFragment;
import mobi.calrono.app.leavemanagement.Fragment.OptionalLeaveSelectFragment;
import mobi.calrono.appsv2.ToolbarStyler;
import mobi.calrono.appsv2.theme.GreenTheme;

import org.json.JSONObject;

public class ApplyLeaveActivity extends BaseActivity {
    Calendar calendar;
    /**
     * Formats the selected date handed to the session picker as "dd-MM-yyyy", the same pattern the
     * form's date strings are parsed with; Locale.US keeps the digits fixed.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
    public List<String> appliedDates;
    private JSONObject leaveForm = new JSONObject();
    public static int maxSessionCode = 2;
    /** Request code of the leave type picker (UserLeaveBalance) that the form opens. */
    public static final int LEAVE_TYPE_REQUEST = 2;
    /**
     * Maps a calendar day to the drawable id of its leave marker. highlightLeaves adds to it on
     * every picker opening and it is never cleared, so entries persist across openings.
     */
    public HashMap<Date, Integer> dateIcons = new HashMap<>();
    AppDatabase leaveDb;
    GreenTheme toolbarHelper;
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_leave);
        calendar = Calendar.getInstance();
        leaveDb = AppDatabase.getInstance(getApplicationContext());
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setupToolbar();
        setInitialTitle();
        // Dates are loaded off the main thread, and the form is only shown once appliedDates has
        // been filled.
        loadLeaveDates();

    }

    /**
     * Reads leave dates from the local database on the pool executor. onPostExecute then shows the
     * form on the main thread, after appliedDates is set.
     */
    private void loadLeaveDates() {
        String mode = getIntent().getStringExtra("mode");
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                // Runs on a pool thread; appliedDates stays null until this returns.
                appliedDates = leaveDb.getLeaveDates();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs on the main thread after doInBackground, so the form sees appliedDates
                // already set.
                showLeaveForm();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void showLeaveForm() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        ApplyLeaveFragment fragment = new ApplyLeaveFragment();
        // No back stack entry is added, so the form is the base screen that every picker pops back
        // to.
        transaction.replace(R.id.applyLeaveActivity, fragment, "applyLeave");
        // The dates may arrive after the state was saved or the screen was destroyed; a screen
        // created again loads them anew.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public String getScreenName() {
        return AppConstants.LeaveConstants.leaveModule;
    }

    public void setNote(String leaveReason) {
        CalronoHelper.putSafe(leaveForm, "leave_reason", leaveReason);
    }

    /**
     * range is a leaveForm key such as "applied_from". The object under that key must already
     * exist, because optJSONObject yields null otherwise; setFromDate and setToDate
     * create it. Any other halfDay value leaves the form unchanged.
     */
    public void putLeaveData(String range, String halfDay) {
        // halfDay must not be null, since a switch on a null String throws NullPointerException.
        switch (halfDay) {
            case "FIRSTHALF":
                CalronoHelper.putSafe(leaveForm.optJSONObject(range), "half", "first");
                break;
            case "SECONDHALF":
                CalronoHelper.putSafe(leaveForm.optJSONObject(range), "half", "second");
                break;
            case "FULLDAY":
                CalronoHelper.putSafe(leaveForm.optJSONObject(range), "half", "full");
                break;
        }
    }

    public void showCalendar(CaldroidListener listener, boolean isFirstDate) {
        // Shows the calendar for the from-date (isFirstDate true) or to-date. When isFirstDate is
        // true but no from-date is set, control falls to the else-if, so an existing to-date is
        // highlighted instead.
        CaldroidFragment caldroidFragment = new LeaveCalendarFragment();

        setCalendarArguments(caldroidFragment);
        applyWorkingDays(caldroidFragment);

        caldroidFragment.setCaldroidListener(listener);
        if (isFirstDate)
            setToolbarTitle(getString(R.string.select_from_date));
        else
            setToolbarTitle(getString(R.string.select_to_date));

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
        transaction.replace(R.id.applyLeaveActivity, caldroidFragment, "caldroidFrag");
        transaction.addToBackStack("caldroidFrag");
        // Fills dateIcons from a fresh inbox cursor before the loop below paints it;
        // highlightLeaves closes the cursor it is given.
        highlightLeaves(leaveDb.getLeaveInboxCursor()); //Highlights
        transaction.commit();
        Date selectedDate = null;
        if (isFirstDate && !getFromDate().equals("")) {
            selectedDate = CalronoHelper.parseDate(getFromDate(), "dd-MM-yyyy");
        } else if (!getToDate().equals("")) {
            selectedDate = CalronoHelper.parseDate(getToDate(), "dd-MM-yyyy");
        }

        // Paints every stored marker first, so the selected-date background set afterwards takes
        // the place of a marker on the same day.
        for (Date date : dateIcons.keySet())
            caldroidFragment.setBackgroundDrawableForDate(ContextCompat.getDrawable(this, dateIcons.get(date)), date);
        if (selectedDate != null) {
            caldroidFragment.setBackgroundDrawableForDate(ContextCompat.getDrawable(this, R.drawable.calender_selected_date_background), selectedDate);
            caldroidFragment.setTextColorForDate(R.color.whit, selectedDate);
            caldroidFragment.setSelectedDates(selectedDate, selectedDate);
        }
        caldroidFragment.refreshView();
    }

    public void showOptionalLeavePicker(OptionalLeaveSelectFragment.OnDateSelectedListener listener) {
        // Passes the current to-date string, which is "" when none is set.
        OptionalLeaveSelectFragment optionalLeaveSelectFragment = OptionalLeaveSelectFragment.newInstance(getToDate());
        optionalLeaveSelectFragment.setListener(listener);

        setToolbarTitle(getString(R.string.select_optional_leave));
        highlightLeaves(leaveDb.getLeaveInboxCursor());
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
        transaction.replace(R.id.applyLeaveActivity, optionalLeaveSelectFragment, "optionalFrag");
        transaction.addToBackStack("optionalFrag");
        transaction.commit();
    }

    public void finishSelection() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // popBackStack only queues a pop, so the count stays fixed during the loop and one pop is
        // queued per entry, returning to the form.
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
            fragmentManager.popBackStack();
        }
    }

    public void openSessionPicker(Fragment targetFragment, int sessionId, boolean from_btn, boolean is_same_date, String halfLeaveSession, Date selected_date) {
        Bundle extras = new Bundle();
        // The session id doubles as the request code, both in the arguments and in
        // setTargetFragment below, so the picker can report back to the fragment that opened it.
        extras.putInt("RequestCode", sessionId);
        extras.putBoolean("from_btn", from_btn);
        extras.putBoolean("is_same_date", is_same_date);
        extras.putString("halfLeaveSession", halfLeaveSession);
        extras.putString("selected_date", dateFormat.format(selected_date));
        Fragment fragment = new SelectSessionFragment();
        fragment.setArguments(extras);
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
        transaction.replace(R.id.applyLeaveActivity, fragment, "sessionFrag");
        transaction.addToBackStack("caldroidFrag");
        fragment.setTargetFragment(targetFragment, sessionId);
        transaction.commit();
    }

    public void setLeaveDays(String duration) {
        CalronoHelper.putSafe(leaveForm, "duration", duration);
    }

    public void removeDuration() {
        // With the key gone, getDuration falls back to 0.
        leaveForm.remove("duration");
    }

    public void setLeaveType(JSONObject leaveType) {
        CalronoHelper.putSafe(leaveForm, "type", leaveType);
    }

    public JSONObject getLeaveType() {
        return leaveForm.optJSONObject("type");
    }

    public double getDuration() {
        // setLeaveDays stores a String; optDouble parses it, so "1.5" gives 1.5 and a non-numeric
        // value gives 0.
        return leaveForm.optDouble("duration", 0d);
    }

    private boolean hasNoBalance() {
        // A type whose "no_balance" is true skips the balance check in validateLeave.
        return leaveForm.optJSONObject("type") != null && leaveForm.optJSONObject("type").optBoolean("no_balance");
    }

    public boolean validateLeave() {
        if (hasNoBalance()) return true;
        // Example: duration 3 with balance 2 shows the toast and returns false. The plural
        // quantity is 2 when balance exceeds 1 and 1 otherwise, so a balance of 0.5 uses the
        // singular form.
        if (getDuration() > getTypeBalance() && !hasNoBalance()){
            // With no type chosen the balance is 0, so any positive duration fails without a
            // toast.
            if (getLeaveType() != null)
                Toast.makeText(this, getResources().getQuantityString(R.plurals.leaves_left, getTypeBalance() > 1 ? 2 : 1, getTypeBalance()), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * A type without "balance" yields NaN from optDouble. Comparisons with NaN are false, so
     * validateLeave then returns true.
     */
    public double getTypeBalance() {
        if (leaveForm.optJSONObject("type") != null)
            return leaveForm.optJSONObject("type").optDouble("balance");
        return 0;
    }

    public void removeAppliedDates() {
        // Removing both objects also drops their "half" session values.
        leaveForm.remove("applied_from");
        leaveForm.remove("applied_to");
    }

    public void setToolbarTitle(final String title) {

        // The title is applied 50 ms later; the no-argument Handler binds to the calling thread's
        // looper, so callers need one, as the main thread has.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getContentHelper().setStyledTitle(title);
            }
        }, 50);
    }

    public void setFromDate(String date) {
        // Creates the nested object on first use; later calls only replace "date", keeping any
        // "half" set by putLeaveData.
        if (leaveForm.optJSONObject("applied_from") == null) {
            JSONObject applied_from = new JSONObject();
            CalronoHelper.putSafe(applied_from, "date", date);
            CalronoHelper.putSafe(leaveForm, "applied_from", applied_from);
        } else
            CalronoHelper.putSafe(leaveForm.optJSONObject("applied_from"), "date", date);
    }

    public void setToDate(String date) {
        if (leaveForm.optJSONObject("applied_to") == null) {
            JSONObject applied_to = new JSONObject();
            CalronoHelper.putSafe(applied_to, "date", date);
            CalronoHelper.putSafe(leaveForm, "applied_to", applied_to);
        } else
            CalronoHelper.putSafe(leaveForm.optJSONObject("applied_to"), "date", date);
    }

    public String getFromDate() {
        // Returns "" when no from-date object exists; optString also gives "" when the object
        // lacks "date".
        if (leaveForm.optJSONObject("applied_from") != null)
            return leaveForm.optJSONObject("applied_from").optString("date");
        else
            return "";
    }

    public String getFromSession() {
        if (leaveForm.optJSONObject("applied_from") != null)
            return leaveForm.optJSONObject("applied_from").optString("half");
        else
            return "";
    }

    public JSONObject getLeaveData() {
        // Returns the live object, so changes made by callers change the form itself.
        return leaveForm;
    }

    public String getToDate() {
        if (leaveForm.optJSONObject("applied_to") != null)
            return leaveForm.optJSONObject("applied_to").optString("date");
        else
            return "";
    }

    public String getToSession() {
        if (leaveForm.optJSONObject("applied_to") != null)
            return leaveForm.optJSONObject("applied_to").optString("half");
        else
            return "";
    }

    // Two different markers on the same date combine into a full day.
    private void addDateIcon(Date date, int ic) {
        // Example: firsthalf then secondhalf on one day gives fullday; the same marker twice
        // leaves the entry unchanged.
        if (!dateIcons.containsKey(date))
            dateIcons.put(date, ic);
        else if (ic != dateIcons.get(date))
            dateIcons.put(date, R.drawable.fullday_vector);
    }

    private void handleBack() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // After 50 ms, pops the top picker if there is one; otherwise hands off to
                // finishOrDiscard.
                int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
                if (backStackEntryCount > 0) {
                    if (backStackEntryCount >= 1) {
                        getSupportFragmentManager().popBackStack();
                    } else {
                        onBackPressed();
                    }
                } else {
                    finishOrDiscard();
                }
            }
        }, 50);
    }

    public void finishOrDiscard() {
        // Any key counts as unsaved input, even a leave type chosen on its own.
        if (leaveForm != null && leaveForm.length() > 0) {
            confirmDiscard();
        } else {
            // 0 equals RESULT_CANCELED.
            setResult(0);
            finish();
        }
    }

    public void clearLeaveType() {
        leaveForm.remove("type");
    }

    private void setCalendarArguments(CaldroidFragment caldroidFragment) {
        Bundle args = new Bundle();
        Date date = CalronoHelper.parseDate(getFromDate(), "dd-MM-yyyy");
        // Date.getMonth and Calendar.MONTH are zero-based and the argument is one-based, so a
        // from-date in March gives 2 and passes 3. The year always comes from the current
        // calendar.
        args.putInt("month", (date != null ? date.getMonth() : calendar.get(Calendar.MONTH)) + 1);
        args.putInt("year", calendar.get(Calendar.YEAR));
        args.putBoolean("enableSwipe", true);
        args.putBoolean("sixWeeksInCalendar", true);
        caldroidFragment.setArguments(args);
    }

    private void highlightLeaves(Cursor leaveDates) {
        // Each inbox row is expanded into its days. A one-day leave is first half when
        // from_session is "first", else second half when to_session is "second", else full day. On
        // longer leaves the first day follows from_session, the last follows to_session, and the
        // days between are full.
        if (leaveDates.moveToFirst()) {
            do {
                List<String> datesBetween = WorkingdaysHandler.getDatesBetween(leaveDates.getString(leaveDates.getColumnIndex("from_date")), leaveDates.getString(leaveDates.getColumnIndex("to_date")));
                for (int j = 0; j < datesBetween.size(); j++) {
                    if (datesBetween.size() == 1) {
                        Date date = CalronoHelper.parseDate(datesBetween.get(j), "dd-MM-yyyy");
                        if (leaveDates.getString(leaveDates.getColumnIndex("from_session")).equals("first"))
                            addDateIcon(date, R.drawable.firsthalf_vector);
                        else if (leaveDates.getString(leaveDates.getColumnIndex("to_session")).equals("second"))
                            addDateIcon(date, R.drawable.secondhalf_vector);
                        else
                            addDateIcon(date, R.drawable.fullday_vector);
                    } else if (j == 0) {
                        markSessionDate(leaveDates, datesBetween, j, "from_session");
                    } else if (j == datesBetween.size() - 1) {
                        markSessionDate(leaveDates, datesBetween, j, "to_session");
                    } else {
                        addDateIcon(CalronoHelper.parseDate(datesBetween.get(j), "dd-MM-yyyy"), R.drawable.fullday_vector);
                    }
                }
            } while (leaveDates.moveToNext());
        }
        // Closed whether or not any row was read, so every call needs a fresh cursor.
        AppDatabase.closeCursor(leaveDates);
    }

    private void markSessionDate(Cursor leaveDates, List<String> datesBetween, int j, String fromSession) {
        Date date = CalronoHelper.parseDate(datesBetween.get(j), "dd-MM-yyyy");
        String session = leaveDates.getString(leaveDates.getColumnIndex(fromSession));
        // Any session other than "first" or "second" marks a full day; a null value throws in the
        // switch.
        switch (session) {
            case "first":
                addDateIcon(date, R.drawable.firsthalf_vector);
                break;
            case "second":
                addDateIcon(date, R.drawable.secondhalf_vector);
                break;
            default:
                addDateIcon(date, R.drawable.fullday_vector);
                break;
        }
    }

    private void setInitialTitle() {
        // Relies on contentHelper, which setupToolbar assigns, so onCreate calls setupToolbar
        // first.
        contentHelper.setStyledTitle(getString(R.string.fab_apply_leave));
    }

    public void confirmDiscard() {
        FeedViewUtils.showDialogSafely(ApplyLeaveActivity.this, getString(R.string.discard_confirmation), R.drawable.icon_discard_header, getResources().getColor(R.color.logout_header), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the click handler passed here, under the labels "no" and "yes", leads to
                // finishing.
                onDiscardConfirmed(v);
            }
        }, getString(R.string.no), getString(R.string.yes));

    }

    @Override
    public void onBackPressed() {
        // Back never reaches the default handling directly; handleBack decides between popping a
        // picker and finishing.
        handleBack();
    }

    public void setupToolbar() {
        toolbarHelper = new GreenTheme(getApplicationContext());
        // Assigns the inherited contentHelper that getContentHelper returns below and elsewhere.
        contentHelper = new ToolbarStyler(toolbar, toolbarHelper);
        applyStatusBarStyle(toolbarHelper.getSurfaceColor());
        getContentHelper().setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.close_search_new));
        getContentHelper().setNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });
    }

    public boolean isToDateSelected() {
        // True once setToDate has run and until removeAppliedDates drops the object.
        return leaveForm.optJSONObject("applied_to") != null;
    }

    /**
     * The dialog is dismissed before finishing so its window does not outlive the activity.
     */
    private void onDiscardConfirmed(View view) {
        FeedViewUtils.currentDialog.dismiss();
        finish();
    }

    public void applyWorkingDays(CaldroidFragment caldroidFragment) {
        // Disables on the calendar the dates that WorkingdaysHandler returns, so they cannot be
        // picked.
        caldroidFragment.setDisableDates(new WorkingdaysHandler(caldroidFragment, getApplicationContext()).getLeaveDates(getApplicationContext()));
    }
}
