/*
 * Keeps the chosen days as formatted strings in selected and mirrors each change onto a
 * LeaveCalendarFragment, so the set and the calendar highlights stay in step. onCreate seeds both
 * from the extra and installs the tap listener, and the Done action in the menu turns the set into
 * the result. Leaving through the close icon finishes with no result set.
 */
package mobi.calrono.app.leavemanagement;

import android.os.Bundle;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.appsv2.ToolbarStyler;
import mobi.calrono.appsv2.theme.GreenTheme;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Picks any number of days on a calendar, starting from the "dates" extra (dd-MM-yyyy strings):
 * a tap selects a day or clears it again. Done returns them as "dates", [{"date": "dd-MM-yyyy"}, ...],
 * with RESULT_OK.
 */
public class DateMultiselectActivity extends BaseActivity {

    /**
     * Insertion order is kept, so the result lists the starting dates first and then the taps in
     * order. Duplicates in the extra collapse to one entry.
     */
    private final Set<String> selected = new LinkedHashSet<>();
    private CaldroidFragment calendar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_date_multiselect);
        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        contentHelper = new ToolbarStyler(toolbar, new GreenTheme(getApplicationContext()));
        contentHelper.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.close_search_new));
        contentHelper.setNavigationClickListener(v -> finish());

        calendar = new LeaveCalendarFragment();
        JSONArray dates = CalronoHelper.parseJsonArray(getIntent().getStringExtra("dates"));
        // The null check lets a missing or unreadable extra start with nothing selected.
        for (int i = 0; dates != null && i < dates.length(); i++) {
            selected.add(dates.optString(i));
            calendar.setSelectedDate(CalronoHelper.parseDate(dates.optString(i), "dd-MM-yyyy"));
        }
        calendar.setCaldroidListener(new CaldroidListener() {
            @Override
            public void onSelectDate(Date date, View view) {
                // This uses the same pattern as the extra, so a tapped day matches a preselected
                // string of exactly that form, and a second tap removes it.
                String day = CalronoHelper.formatDate(date, "dd-MM-yyyy");
                // remove returns true when the day was already chosen, which makes each tap toggle
                // the day.
                if (selected.remove(day)) {
                    calendar.clearSelectedDate(date);
                } else {
                    selected.add(day);
                    calendar.setSelectedDate(date);
                }
                // Needed for the changed highlight to appear.
                calendar.refreshView();
            }
        });
        getSupportFragmentManager().beginTransaction().replace(R.id.calendar, calendar).commit();
    }

    private void returnDates(View view) {
        JSONArray dates = new JSONArray();
        for (String day : selected) {
            JSONObject date = new JSONObject();
            // Each day becomes its own object under "date", in the order of the set.
            CalronoHelper.putSafe(date, "date", day);
            dates.put(date);
        }
        Intent result = new Intent();
        result.putExtra("dates", dates.toString());
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.filter_page_menu, menu);
        TextView done = (TextView) menu.findItem(R.id.action_done).getActionView();
        done.setText(getString(R.string.done));
        done.setOnClickListener(this::returnDates);
        // The title is set along with the menu, after onCreate has created contentHelper.
        contentHelper.setStyledTitle(getString(R.string.selected_dates));
        return true;
    }

    @Override
    public String getScreenName() {
        return AppConstants.LeaveConstants.leaveModule;
    }
}
