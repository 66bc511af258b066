/*
 * Lets the user pick a date range on a Caldroid calendar and returns it as a one-element JSON
 * array holding "from" and "to" strings. A range from the "selectedDate" extra, or one restored
 * from saved state, seeds fromDate and toDate and the calendar highlight. Each tap then adjusts
 * the range in the CaldroidListener. The Apply action view packs the range with the filter's
 * "_id", sets result code 1 and finishes. The close icon finishes without setting a result.
 */
package mobi.calrono.appsv2.filter;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.appsv2.ToolbarStyler;
import mobi.calrono.appsv2.theme.DefaultTheme2;

import org.json.JSONArray;
import org.json.JSONObject;

public class FilterCustomDateActivity extends BaseActivity {

    /**
     * Used both to parse the incoming range and to format the result, so both sides use
     * zero-padded day-month-year digits.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
    JSONObject filterObject;
    JSONArray selectedDates;
    CaldroidFragment calendarFragment;
    DefaultTheme2 themeConfig;
    Toolbar toolbar;
    /**
     * Both stay null until a range is seeded or picked. A null fromDate drives the "select from
     * date" title and makes Apply show an error toast instead of returning.
     */
    Date fromDate, toDate;

    /**
     * Only the first array element is read, and only if it has "from". On a parse failure the
     * trace is logged and the calendar is not updated.
     */
    private void applySelectedDates() {
        if (selectedDates != null && selectedDates.optJSONObject(0) != null && selectedDates.optJSONObject(0).has("from")) {
            try {
                fromDate = dateFormat.parse(selectedDates.optJSONObject(0).optString("from"));
                toDate = dateFormat.parse(selectedDates.optJSONObject(0).optString("to"));
                calendarFragment.setSelectedDates(fromDate, toDate);
                calendarFragment.refreshView();
                getContentHelper().setStyledTitle(getString(R.string.filter_date_lbl));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (calendarFragment != null) {
            // Caldroid's own state is saved under a fixed key, and onCreate reads it back with
            // restoreStatesFromKey using the same key.
            calendarFragment.saveStatesToKey(outState, "CALDROID_SAVED_STATE");
        }
        // The range is kept as epoch milliseconds, and only when both ends exist. onCreate
        // restores it only if both keys are present.
        if (fromDate != null && toDate != null) {
            outState.putLong("fromDate", fromDate.getTime());
            outState.putLong("toDate", toDate.getTime());
        }
    }

    @Override
    public String getScreenName() {
        return null;
    }

    /**
     * Creates contentHelper, so it must run before any getContentHelper call, including the one
     * inside applySelectedDates.
     */
    public void setupToolbar() {
        setSupportActionBar(toolbar);
        themeConfig = new DefaultTheme2(getApplicationContext());
        contentHelper = new ToolbarStyler(toolbar, themeConfig);
        applyStatusBarStyle(themeConfig.statusBarColor);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_custom_date);

        toolbar = findViewById(R.id.tool_bar);
        filterObject = CalronoHelper.parseJson(getIntent().getStringExtra("filter"));
        selectedDates = CalronoHelper.parseJsonArray(getIntent().getStringExtra("selectedDate"));

        setupToolbar();
        calendarFragment = new CaldroidFragment();
        // This assigns a static field, so it affects every CaldroidFragment in the process, not
        // just this one.
        CaldroidFragment.disabledBackgroundDrawable = R.drawable.calender_selected_date_background;
        Calendar calendar = Calendar.getInstance();
        if (savedInstanceState != null) {
            calendarFragment.restoreStatesFromKey(savedInstanceState, "CALDROID_SAVED_STATE");
        } else {
            Bundle args = new Bundle();
            // Calendar.MONTH is zero-based, so adding 1 gives the 1–12 month number. The calendar
            // opens on the current month and year.
            args.putInt("month", calendar.get(Calendar.MONTH) + 1);
            args.putInt("year", calendar.get(Calendar.YEAR));
            args.putBoolean("enableSwipe", true);
            args.putBoolean("sixWeeksInCalendar", true);
            calendarFragment.setArguments(args);
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.calHolder, calendarFragment);
        transaction.commit();
        // The intent's range is applied first and the saved-state range after it. After
        // recreation, the user's last picks therefore override the range that was passed in.
        applySelectedDates();
        if (savedInstanceState != null && savedInstanceState.containsKey("fromDate") && savedInstanceState.containsKey("toDate")) {
            fromDate = new Date(savedInstanceState.getLong("fromDate"));
            toDate = new Date(savedInstanceState.getLong("toDate"));
            calendarFragment.setSelectedDates(fromDate, toDate);
            calendarFragment.refreshView();
            getContentHelper().setStyledTitle(getString(R.string.filter_date_lbl));
        }
        // For example, tapping day 10 first sets from=to=10. Tapping day 15 then sets to=15.
        // Tapping day 5 moves from to 5 and keeps to=15. Tapping day 12 then sets to=12.
        calendarFragment.setCaldroidListener(new CaldroidListener() {
            @Override
            public void onSelectDate(Date d, View view) {
                // Clearing before reselecting removes the previous highlight, so only the new
                // from–to span is shown.
                calendarFragment.clearSelectedDates();
                // A date before the current start moves the start; the first pick sets both ends
                if (fromDate!=null && d.before(fromDate)) {
                    fromDate=d;
                } else if (fromDate==null) {
                    fromDate=d;
                    toDate=d;
                    getContentHelper().setStyledTitle(getString(R.string.filter_date_lbl));
                } else {
                    toDate = d;
                }
                calendarFragment.setSelectedDates(fromDate, toDate);
                calendarFragment.refreshView();
            }
        });


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.filter_page_menu, menu);
        menu.findItem(R.id.action_done).setVisible(true);
        menu.findItem(R.id.action_done).setTitle(getString(R.string.done).toUpperCase());
        // This runs after onCreate, so the prompt title appears only when no range was seeded. The
        // first pick replaces it with the filter date title.
        if (fromDate == null) {
            contentHelper.setStyledTitle(getString(R.string.select_from_date));
        }
        // The Apply button is the item's action view. Its text, color and click handler are set
        // only when the menu layout supplies one.
        View rootView = menu.findItem(R.id.action_done).getActionView();
        if(rootView != null){
            TextView actionButton = (TextView) rootView;
            actionButton.setText(getString(R.string.apply));
            actionButton.setTextColor(themeConfig.secondaryTextColor);
            rootView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                if (fromDate!=null) {
                                                    // The result mirrors the input format, an array with
                                                    // a single range object, so the caller can pass it
                                                    // back later as the "selectedDate" extra.
                                                    JSONObject output = new JSONObject();
                                                    CalronoHelper.putSafe(output , "from", dateFormat.format(fromDate));
                                                    CalronoHelper.putSafe(output, "to", dateFormat.format(toDate));

                                                    JSONArray selectedList = new JSONArray();
                                                    selectedList.put(output);
                                                    Intent intent = new Intent();
                                                    intent.putExtra("selectedList", selectedList.toString());
                                                    intent.putExtra("filterId", filterObject.optString("_id"));
                                                    // Result code 1 is not RESULT_OK, which is -1, so
                                                    // the caller must test for 1.
                                                    setResult(1, intent);
                                                    finish();
                                                } else {
                                                    Toast.makeText(getApplicationContext(), getString(R.string.filter_error_select_date), Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        }
            );
        }

        // The close icon finishes without calling setResult, so the caller receives
        // RESULT_CANCELED and no data.
        getContentHelper().setNavigationIcon(ContextCompat.getDrawable(getApplicationContext() ,  R.drawable.baseline_close_24_b));
        getContentHelper().setNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        return true;
    }
}
