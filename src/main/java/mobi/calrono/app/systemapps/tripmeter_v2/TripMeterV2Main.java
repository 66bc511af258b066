/*
 * Trip meter screen with two tabs, activities and trips, in a pager whose tab styling follows the
 * selected page. onCreate wires the pager and tabs, reads the cached user details for the account,
 * styles the toolbar, and asks TrackingHelper to send tracking points for the account. The
 * toolbar's team button opens TripMeterManagerActivity and is shown only when the cached details
 * mark the user as a manager; the back arrow finishes the screen.
 */
package mobi.calrono.app.systemapps.tripmeter_v2;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.systemapps.travelreimbursement.TravelHelper;
import mobi.calrono.app.tracking.trackingpointslog.RawTrackingPointsActivity;
import mobi.calrono.appsv2.ToolbarStyler;
import mobi.calrono.appsv2.TrackingHelper;
import mobi.calrono.appsv2.theme.LightTheme;
import mobi.calrono.appsv2.theme.tabs.TabStyler;

import org.joda.time.DateTime;
import org.json.JSONObject;

import weekcalendar.WeekCalendar;

public class TripMeterV2Main extends BaseActivity {
    public LightTheme themeHelper;
    JSONObject userDetails;
    CustomTripMeterViewPager tripMeterViewPager;
    TabLayout tabLayout;
    Toolbar toolbar;
    TripPagerAdapter pagerAdapter;
    WeekCalendar weekCalendar;
    protected boolean loaded = false;
    boolean manager = false;
    DateTime selectedDate = null;
    private MenuItem doneMenuItem;
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Restyles the tab strip for the newly selected page; the scroll callbacks do nothing.
            TabStyler.styleTabs(tabLayout, position, themeHelper);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };
    View.OnClickListener navigationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    public String getScreenName() {
        return AppConstants.ModuleKeys.tripMeterModule;
    }

    private void setupViews() {
        tripMeterViewPager = (CustomTripMeterViewPager) findViewById(R.id.tripMeterViews);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        // Binding the tabs to the pager keeps tab taps and page swipes in step, and the listener
        // added next restyles the tabs on each change.
        tabLayout.setupWithViewPager(tripMeterViewPager);
        tripMeterViewPager.addOnPageChangeListener(pageChangeListener);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        pagerAdapter = new TripPagerAdapter(getSupportFragmentManager(), this);
        tripMeterViewPager.setAdapter(pagerAdapter);

    }

    private void openTripMeterManager() {
        Intent i = new Intent(getApplicationContext(), TripMeterManagerActivity.class);
        startActivity(i);
    }

    private void setupBackground() {
        tabLayout.setBackgroundResource(R.color.pure_white);
    }

    private void setupTitle() {
        // The title is the trip meter name, two spaces, then the app_code string formatted with
        // the app version name.
        SpannableStringBuilder ss = new SpannableStringBuilder(getString(R.string.trip_meter) + "  " + getString(R.string.app_code, CalronoHelper.getAppVersionName(this)));
        // Characters from offset 10 to the end are drawn at half size; for example, a 25-character
        // title has characters 10 to 24 shrunk.
        ss.setSpan(new RelativeSizeSpan(0.5f), 10, ss.length(), 0); // set size
        getContentHelper().setStyledTitle(ss);
    }

    public void setupUi() {
        themeHelper = new LightTheme(this);
        // contentHelper must be set before setupTitle, which styles the title through
        // getContentHelper().
        contentHelper = new ToolbarStyler(toolbar, themeHelper);
        applyStatusBarStyle(themeHelper.backgroundColor);
        setupTitle();
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(navigationClickListener);
        // A long press on the title (trip meter and app version) opens the tracking-points log.
        toolbar.setOnLongClickListener(v -> {
            startActivity(new Intent(this, RawTrackingPointsActivity.class).putExtra("accountId", getAccountId()));
            return true;
        });
        getContentHelper().setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.back_arrow));
        applyStatusBarStyle(themeHelper.surfaceColor);
        // Two tabs, activities first and trips second, with index 0 selected.
        TabStyler.setupTabs(tabLayout, this, new String[]{getString(R.string.activities), getString(R.string.trips)}, 0, themeHelper);
        setupBackground();
    }

    protected void returnExpenseResult(JSONObject data) {
        // Returns the given expense data to the caller with result code 3, marked as an added
        // expense of travel type "trip", then closes the screen.
        Intent i = new Intent();
        i.putExtra("expense_item_data", data.toString());
        i.putExtra("expense_status", TravelHelper.Expense.ADD_EXPENSE);
        i.putExtra("travel_type", "trip");
        setResult(3, i);
        finish();
    }

    @Override
    public void finish() {
        // The week calendar is released before the screen closes, when one is held.
        if (weekCalendar != null) {
            weekCalendar.release();
        }
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_meter_v2_main);
        // setupViews runs first because setupUi uses the toolbar and tab layout it finds;
        // userDetails is loaded here so the menu can read it later.
        setupViews();
        // Cached per account under "userDetails_" plus the account id; the menu code allows it to
        // be null.
        userDetails = CacheStore.getJsonObject(this, "userDetails_" + getAccountId());
        setupUi();
        TrackingHelper.sendTrackingPoints(getApplicationContext(), getAccountId());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.input_page_menu, menu);
        // The done item of the shared input-page menu is reused as the team button, with a team
        // icon.
        doneMenuItem = menu.findItem(R.id.action_done).setVisible(true);
        doneMenuItem.setIcon(R.drawable.ic_team_24dp);
        contentHelper.tintMenuIcons(menu);

        // A null userDetails or a missing isManager key counts as 0, which hides the team button;
        // any nonzero value shows it.
        int isManager = userDetails != null ? userDetails.optInt("isManager", 0) : 0;
        if (isManager == 0)
            doneMenuItem.setVisible(false);
        else
            doneMenuItem.setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_done) {
            openTripMeterManager();
            return true;
        }
        // Every item is reported as handled, but only the team button does anything.
        return true;
    }
}
