/*
 * Pages through a day's trips, one TripDetailsFragment per entry of the "trips" JSON extra. A
 * header shows the day and a "current of total" count, and arrow buttons step the pager. onCreate
 * binds the views, applies the theme, reads the extras (which fill trips and write the header) and
 * then builds the pages. That order is required because formatDateText, updateArrowStates and the
 * pager adapter all read trips. The starting page is trips_count minus one, so trips_count is a
 * 1-based position.
 */
package mobi.calrono.appsv2;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.systemapps.tripmeter_v2.TripDayPagerAdapter;
import mobi.calrono.app.systemapps.tripmeter_v2.TripDetailsFragment;
import mobi.calrono.appsv2.theme.LightTheme;

import org.json.JSONArray;

public class TripMeterV2DetailActivity extends BaseActivity {

    Toolbar toolbar;
    private ViewPager tripsViewPager;
    public TextView currentMonthText;
    ImageView prevButton, nextButton;
    private JSONArray trips;
    String selectedDate;
    /**
     * The 1-based position of the trip to open first; 0 when the extra is absent.
     */
    int tripsCount = 0;
    RelativeLayout headerLayout;
    public LightTheme tripMeterTheme;

    View.OnClickListener navigationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // Pager positions start at 0 while the header counts from 1, so page 0 reads as trip
            // 1.
            currentMonthText.setText(formatDateText(position + 1));
            updateArrowStates(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }
    };

    View.OnClickListener prevClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // ViewPager clamps the requested item, so pressing an arrow at either end leaves the
            // page unchanged.
            tripsViewPager.setCurrentItem(tripsViewPager.getCurrentItem() - 1);
        }
    };

    View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            tripsViewPager.setCurrentItem(tripsViewPager.getCurrentItem() + 1);
        }
    };

    /**
     * selectedDate is expected as dd-MM-yyyy and is shown as dd MMM. For example, with page 2 of 5
     * trips the string resource receives the short day, 2 and 5.
     */
    private String formatDateText(int currentPage) {
        return getString(R.string.trip_date_text,
                CalronoHelper.reformatDateStr(selectedDate, "dd-MM-yyyy", "dd MMM"),
                currentPage,
                trips.length());
    }

    private void readTripsExtras() {
        trips = CalronoHelper.parseJsonArray(getIntent().getStringExtra("trips"));
        selectedDate = getIntent().getStringExtra("selectedDate");
        tripsCount = getIntent().getIntExtra("trips_count", 0);

        // Reimbursement views hide the whole header, so no count text is written.
        if (getIntent().getBooleanExtra("reimbursement", false)) {
            headerLayout.setVisibility(View.GONE);
        } else {
            // Math.max stops the header from reading trip 0 when trips_count is missing.
            currentMonthText.setText(formatDateText(Math.max(tripsCount, 1)));
        }
    }

    private void bindViews() {
        toolbar = findViewById(R.id.tool_bar);
        toolbar.setTitle(getString(R.string.trip_overview));
        toolbar.setTitleTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.pure_white));
        tripsViewPager = findViewById(R.id.tripsViewPager);
        currentMonthText = findViewById(R.id.current_month);
        prevButton = findViewById(R.id.prev_btn);
        nextButton = findViewById(R.id.next_btn);
        toolbar.setNavigationOnClickListener(navigationClickListener);
        tripsViewPager.addOnPageChangeListener(pageChangeListener);

        prevButton.setOnClickListener(prevClickListener);
        nextButton.setOnClickListener(nextClickListener);

        headerLayout = findViewById(R.id.headerLayout);
    }

    /**
     * Dims an arrow to 0.3 at the ends of the list. With 3 trips, page 0 dims prev and page 2 dims
     * next; with a single trip both arrows are dimmed.
     */
    private void updateArrowStates(int currentPage) {
        if (currentPage > 0) {
            prevButton.setAlpha(1.0f);
        } else {
            prevButton.setAlpha(0.3f);
        }

        if (currentPage < trips.length() - 1) {
            nextButton.setAlpha(1.0f);
        } else {
            nextButton.setAlpha(0.3f);
        }
    }

    private void setupPager(ArrayList<Fragment> tripsList) {
        TripDayPagerAdapter pagerAdapter = new TripDayPagerAdapter(getSupportFragmentManager(), tripsList, trips);
        tripsViewPager.setAdapter(pagerAdapter);

        // A trips_count of 0 asks for item -1, which ViewPager clamps to the first page.
        tripsViewPager.setCurrentItem(tripsCount - 1);

        // The arrows are set directly for the starting page instead of relying on the page-change
        // listener.
        updateArrowStates(tripsViewPager.getCurrentItem());
    }

    private void buildFragments() {
        ArrayList<Fragment> tripsList = new ArrayList<>();

        // trip numbers shown to the user start at 1
        for (int i = 0; i < trips.length(); i++) {
            tripsList.add(TripDetailsFragment.newInstance(trips.optJSONObject(i), i + 1));
        }

        setupPager(tripsList);
    }

    @Override
    public String getScreenName() {
        return AppConstants.ModuleKeys.tripMeterModule;
    }

    /**
     * Requires toolbar and currentMonthText to be bound already, and assigns the contentHelper
     * that styles the toolbar.
     */
    public void initTheme() {
        tripMeterTheme = new LightTheme(this);
        this.contentHelper = new ToolbarStyler(toolbar, tripMeterTheme);
        contentHelper.setNavigationIcon(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.back_arrow));
        contentHelper.setStyledTitle(getString(R.string.trip_overview));
        applyStatusBarStyle(tripMeterTheme.surfaceColor);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From Android M on, requests dark status-bar icons to suit the light theme's surface
            // colour.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        currentMonthText.setTypeface(tripMeterTheme.themeCache.getMediumFont());

        currentMonthText.setTextColor(tripMeterTheme.primaryTextColor);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trip_meter_detail);

        bindViews();
        initTheme();
        readTripsExtras();
        buildFragments();
    }
}
