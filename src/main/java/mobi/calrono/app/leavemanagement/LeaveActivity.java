/*
 * Runs the leave screen and holds the state its tabs and fragments share. onCreate reads the
 * intent and loads the cached profile ids and versions. It then attaches the details fragment,
 * hidden, before the pager creates the tabs. listAdapter.data holds the balance rows: setBalances
 * replaces it, and updateBalance and adjustBalance edit rows in it, found by their "type". Back
 * press hides the details and restores the list, tab and menu state.
 */
package mobi.calrono.app.leavemanagement;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.leavemanagement.Adapter.LeaveBalanceAdapter;
import mobi.calrono.app.leavemanagement.Fragment.CancelLeaveFragment;
import mobi.calrono.app.leavemanagement.Fragment.LeaveInboxFragment;
import mobi.calrono.appsv2.theme.GreenTheme;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's leave screen: the inbox and balance tabs of LeaveTabsPagerAdapter (team tabs in manager
 * view), with the details of a tapped leave shown inline over the list.
 */
public class LeaveActivity extends BaseActivity {
    /** Request code of the apply screen; LeaveInboxFragment handles request 1. */
    public static int defaultTab = 1;
    /**
     * compensatoryLeave is the row setBalances picked, or null when no row has that sub_type;
     * leaveData is parsed from the "leaveData" intent extra.
     */
    public JSONObject compensatoryLeave, leaveData;
    public Fragment leaveFragment, currentFragment;
    public LeaveBalanceAdapter listAdapter;
    public View rootLayout, listContainer, divider;
    public TabLayout tabLayout;
    public GreenTheme themeHelper;
    /**
     * Only filterVisible starts true; isReady turns true only once onCreate has attached the
     * pager.
     */
    public boolean detailsShown, pendingExit, animatingTab, fromNotification, isManagerView, isReady, filterActive, filterVisible = true;
    public int slideOffset, listTop;
    public String leaveProfileId, holidayProfileId, workdayProfileId;
    public int leaveVersion, holidayVersion, workdayVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leave);
        themeHelper = new GreenTheme(getApplicationContext());
        leaveData = CalronoHelper.parseJson(getIntent().getStringExtra("leaveData"));
        isManagerView = getIntent().getBooleanExtra("isManagerView", false);
        // True whenever the extra is present, whatever its value.
        fromNotification = getIntent().hasExtra("notification_data");
        listAdapter = new LeaveBalanceAdapter(this, "balance");
        // Fills the three id and version pairs before any tab fragment is created; loadProfile
        // reads accountDetails.
        loadLeaveProfile();
        loadHolidayProfile();
        loadWorkdayProfile();
        tabLayout = findViewById(R.id.tabLayout);
        divider = findViewById(R.id.tabDivider);
        // The inbox binds the details view when it is created, so the details fragment comes first.
        currentFragment = new CancelLeaveFragment();
        currentFragment.setArguments(new Bundle());
        // commitNow runs the transaction at once, so getView on the next line already returns the
        // fragment's view; a plain commit would leave it null there.
        getSupportFragmentManager().beginTransaction().replace(R.id.leaveDetails, currentFragment).commitNow();
        currentFragment.getView().setVisibility(View.GONE);
        ViewPager pager = findViewById(R.id.leavePager);
        pager.setAdapter(new LeaveTabsPagerAdapter(this, getSupportFragmentManager(), isManagerView));
        tabLayout.setupWithViewPager(pager);
        isReady = true;
    }

    @Override
    public void onBackPressed() {
        // With no details open, back keeps its default behaviour.
        if (!detailsShown) {
            super.onBackPressed();
            return;
        }
        detailsShown = false;
        currentFragment.getView().setVisibility(View.GONE);
        // clearAnimation stops any slide still running, so the hidden views don't finish animating
        // into place.
        currentFragment.getView().clearAnimation();
        tabLayout.clearAnimation();
        // listContainer must already be set by whoever showed the details, or this throws a
        // NullPointerException.
        listContainer.clearAnimation();
        if (leaveFragment instanceof LeaveInboxFragment) {
            LeaveInboxFragment inbox = (LeaveInboxFragment) leaveFragment;
            inbox.refreshLayout.clearAnimation();
            // In manager view the menu stays INVISIBLE, so it keeps its space in the layout.
            inbox.actionMenu.setVisibility(isManagerView ? View.INVISIBLE : View.VISIBLE);
        }
        setDividerVisible(false);
        setFilterVisible(true);
    }

    @Override
    public String getScreenName() {
        return AppConstants.LeaveConstants.leaveModule;
    }

    /** The balance rows shown in the balance tab; the comp-off type is the one of sub_type compensatory. */
    public void setBalances(JSONArray balances) {
        // The adapter keeps this array itself, so later balance edits change these same rows.
        listAdapter.data = balances;
        compensatoryLeave = null;
        // The loop doesn't stop at a match, so with two compensatory rows the last one wins; every
        // element must be an object, or optJSONObject returns null and this throws.
        for (int i = 0; i < balances.length(); i++) {
            if ("compensatory".equals(balances.optJSONObject(i).optString("sub_type"))) {
                compensatoryLeave = balances.optJSONObject(i);
            }
        }
        listAdapter.notifyDataSetChanged();
    }

    /** Sets the balance of the given leave type as the server reports it. */
    public void updateBalance(String type, double balance) {
        JSONObject row = findBalance(type);
        if (row != null) {
            CalronoHelper.putSafe(row, "balance", balance);
            listAdapter.notifyDataSetChanged();
        }
    }

    /** Takes a leave's duration off its type's balance, or gives it back when restore is set. */
    public void adjustBalance(JSONObject leave, boolean restore) {
        JSONObject row = findBalance(leave.optString("type"));
        if (row != null) {
            // A missing duration counts as 0; for example balance 5 and duration 1.5 give 3.5, or
            // 6.5 when restore is set.
            double duration = leave.optDouble("duration", 0);
            CalronoHelper.putSafe(row, "balance", row.optDouble("balance", 0) + (restore ? duration : -duration));
            listAdapter.notifyDataSetChanged();
        }
    }

    private JSONObject findBalance(String type) {
        // Returns the first row whose type equals the given one exactly (case matters), or null;
        // an unknown type makes both callers do nothing.
        for (int i = 0; i < listAdapter.data.length(); i++) {
            if (type.equals(listAdapter.data.optJSONObject(i).optString("type"))) {
                return listAdapter.data.optJSONObject(i);
            }
        }
        return null;
    }

    /** The stored leaves of the inbox table; a query keeps those whose type, status or reason holds it. */
    public JSONArray fetchLeaves(String inbox, String query) {
        JSONArray leaves = AppDatabase.getInstance(getApplicationContext()).getLeaveInbox(inbox);
        // A null or empty query returns the database's array as is, unfiltered.
        if (query == null || query.isEmpty()) {
            return leaves;
        }
        JSONArray matches = new JSONArray();
        String needle = query.toLowerCase();
        for (int i = 0; i < leaves.length(); i++) {
            JSONObject leave = leaves.optJSONObject(i);
            // The three fields are joined with spaces, so a query such as "sick pending" matches a
            // leave of type "sick" with status "pending"; the match ignores case.
            String text = (leave.optString("type") + " " + leave.optString("status") + " " + leave.optString("leave_reason")).toLowerCase();
            if (text.contains(needle)) {
                matches.put(leave);
            }
        }
        return matches;
    }

    public boolean hasActiveFilter(JSONArray leaveTypes, JSONArray statuses) {
        // Two empty arrays mean no filter is active.
        return leaveTypes.length() > 0 || statuses.length() > 0;
    }

    public void updateMenuIcons(boolean filtered) {
        filterActive = filtered;
        // invalidateOptionsMenu has the options menu rebuilt, so it can reflect the new flag.
        invalidateOptionsMenu();
    }

    public void setFilterVisible(boolean visible) {
        filterVisible = visible;
        invalidateOptionsMenu();
    }

    public void setDividerVisible(boolean visible) {
        divider.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** The current account's cached profiles: their first entry gives the id and version sent with each request. */
    public void loadLeaveProfile() {
        JSONObject profile = loadProfile("leaveProfiles");
        // A profile without these keys gives an id of "" and a version of 0.
        leaveProfileId = profile.optString("_id");
        leaveVersion = profile.optInt("version");
    }

    public void loadHolidayProfile() {
        JSONObject profile = loadProfile("holidayProfiles");
        holidayProfileId = profile.optString("_id");
        holidayVersion = profile.optInt("version");
    }

    public void loadWorkdayProfile() {
        JSONObject profile = loadProfile("workdayProfiles");
        workdayProfileId = profile.optString("_id");
        workdayVersion = profile.optInt("version");
    }

    private JSONObject loadProfile(String name) {
        // The key is the name, "_" and the account id; only the first cached entry is used, and a
        // missing one falls back to an empty object.
        JSONObject profile = CacheStore.getJsonArray(this, name + "_" + accountDetails.optString("accountId")).optJSONObject(0);
        return profile != null ? profile : new JSONObject();
    }
}
