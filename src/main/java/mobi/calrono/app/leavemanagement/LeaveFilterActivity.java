/*
 * Builds the filter screen's check boxes at run time and returns the ticked ones to the caller.
 * Each box's tag holds the raw value and its text a capitalized copy. applyFilter collects the
 * tags of the ticked boxes in list order and has AppDatabase turn them into the "query" condition.
 * Tapping the Done action view is the only path that sets a result; the close icon finishes
 * without one.
 */
package mobi.calrono.app.leavemanagement;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.appsv2.ToolbarStyler;
import mobi.calrono.appsv2.theme.GreenTheme;

import org.json.JSONArray;

/**
 * Filter of the leave lists: the leave types (the "balance" extra, else the cached balances) and
 * the statuses as check boxes, ticked from the "leave" and "status" extras. Done returns the
 * chosen type names as "leave", the statuses as "status" and the inbox condition that selects
 * them as "query", with result code 1 (RESULT_FIRST_USER).
 */
public class LeaveFilterActivity extends BaseActivity {

    /**
     * Gives the order of the status boxes; these exact strings are returned as the status values.
     */
    private static final String[] STATUSES = {"pending", "approved", "rejected", "canceled", "approved-canceled"};
    private LinearLayout typeList, statusList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leave_filter);
        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        contentHelper = new ToolbarStyler(toolbar, new GreenTheme(getApplicationContext()));
        contentHelper.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.close_search_new));
        contentHelper.setNavigationClickListener(v -> finish());
        typeList = findViewById(R.id.leave_type);
        statusList = findViewById(R.id.status);

        JSONArray types = CalronoHelper.parseJsonArray(getIntent().getStringExtra("balance"));
        // parseJsonArray can give null, so a missing or empty extra falls back to the stored
        // balances.
        if (types == null || types.length() == 0) {
            types = AppDatabase.getInstance(getApplicationContext()).getLeaveBalance();
        }
        JSONArray chosenTypes = CalronoHelper.parseJsonArray(getIntent().getStringExtra("leave"));
        // Either chosen array may be null; addOption then leaves every box unticked.
        JSONArray chosenStatuses = CalronoHelper.parseJsonArray(getIntent().getStringExtra("status"));
        for (int i = 0; i < types.length(); i++) {
            addOption(typeList, types.optJSONObject(i).optString("type"), chosenTypes);
        }
        for (String status : STATUSES) {
            addOption(statusList, status, chosenStatuses);
        }
    }

    private void addOption(LinearLayout list, String value, JSONArray chosen) {
        CheckBox option = new CheckBox(this);
        option.setTag(value);
        option.setText(FeedViewUtils.capitalize(value));
        for (int i = 0; chosen != null && i < chosen.length(); i++) {
            // Ignores case, so a chosen "Sick" ticks the box for "sick"; a repeated value only
            // ticks it again.
            if (chosen.optString(i).equalsIgnoreCase(value)) option.setChecked(true);
        }
        list.addView(option);
    }

    private JSONArray checked(LinearLayout list) {
        JSONArray values = new JSONArray();
        for (int i = 0; i < list.getChildCount(); i++) {
            // The cast holds because addOption puts only check boxes in these lists.
            CheckBox option = (CheckBox) list.getChildAt(i);
            // The tag is returned rather than the capitalized text, so the values match what the
            // caller passed in.
            if (option.isChecked()) values.put(option.getTag());
        }
        return values;
    }

    private void applyFilter(View view) {
        JSONArray types = checked(typeList);
        JSONArray statuses = checked(statusList);
        Intent result = new Intent();
        result.putExtra("leave", types.toString());
        result.putExtra("status", statuses.toString());
        // Types and statuses both go to buildWhereClause, with null as its third argument.
        result.putExtra("query", AppDatabase.getInstance(getApplicationContext()).buildWhereClause(types, statuses, null));
        // RESULT_FIRST_USER is 1, the result code the caller checks for.
        setResult(RESULT_FIRST_USER, result);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.filter_page_menu, menu);
        TextView done = (TextView) menu.findItem(R.id.action_done).getActionView();
        done.setText(getString(R.string.done));
        // An item with an action view takes the taps itself, so the listener goes on the view, not
        // on onOptionsItemSelected.
        done.setOnClickListener(this::applyFilter);
        contentHelper.setStyledTitle(getString(R.string.filter));
        return true;
    }

    @Override
    public String getScreenName() {
        return AppConstants.LeaveConstants.leaveModule;
    }
}
