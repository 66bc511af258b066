/*
 * Shows a screen of events split into two swipeable tabs, upcoming and past, with a button that
 * opens event creation. onCreate inflates the layout, binds views, and loads the theme and toolbar
 * helper. It registers an "event" channel only when online, then builds the tabs and listeners.
 * setupActionBar must run before setupTabs, because setupTabs reads its colours from themeConfig.
 * The toolbar's back icon and title are set later, in onCreateOptionsMenu, through the helper
 * created in setupActionBar.
 */
package mobi.calrono.app.feedsV2;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.CalronoApplication;
import mobi.calrono.app.R;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.room.CalronoDBTools;
import mobi.calrono.appsv2.ToolbarStyler;
import mobi.calrono.appsv2.theme.CachedTheme;
import mobi.calrono.appsv2.theme.tabs.TabStyler;

public class EventsListActivity extends BaseActivity {

    ViewPager viewPager;

    TabLayout tabLayout;

    Toolbar toolbar;

    FloatingActionButton fab;

    String[] tabTitles;

    CachedTheme themeConfig;

    /**
     * Position 0 is upcoming and position 1 is past; this order must match tabTitles, because the
     * adapter pairs them by index.
     */
    private List<Fragment> createFragments() {
        List<Fragment> list = new ArrayList<>();
        list.add(EventsListFragment.newInstance("upcoming"));
        list.add(EventsListFragment.newInstance("past"));
        return list;
    }

    private void bindViews() {
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        fab = (FloatingActionButton) findViewById(R.id.fab_btn);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);

        // Titles are indexed in the same order as createFragments, so a tab added to one array
        // must also be added to the other.
        tabTitles = new String[]{getString(R.string.upcoming_event), getString(R.string.past_event)};

        // This needs toolbar to be non-null, so the findViewById call above must come first.
        setSupportActionBar(toolbar);
    }

    private void openNewEvent(View v) {
        startActivity(new Intent(EventsListActivity.this, NewEventActivity.class));
    }

    private void closeActivity(View v) {
        finish();
    }

    private void setupTabs() {
        // A limit of 2 keeps pages up to two positions away alive, so with two tabs neither
        // fragment is destroyed while swiping.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(new EventsPagerAdapter(getSupportFragmentManager(), createFragments()));

        // themeConfig is set in setupActionBar; calling setupTabs first would throw a
        // NullPointerException here.
        tabLayout.setSelectedTabIndicatorColor(themeConfig.secondaryTextColor);
        tabLayout.setTabTextColors(themeConfig.headerColor, themeConfig.secondaryTextColor);
        tabLayout.setBackgroundColor(themeConfig.backgroundColor);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // This rebuilds the tabs from the adapter's getPageTitle, so TabStyler must run after it
        // to style the tabs that now exist.
        tabLayout.setupWithViewPager(viewPager);
        TabStyler.setupTabs(tabLayout, getApplicationContext(), tabTitles, 0, themeConfig);
    }

    public void setupActionBar() {
        themeConfig = CachedTheme.getInstance(getApplicationContext(), 1);
        // contentHelper is inherited from BaseActivity and is what getContentHelper returns in
        // onCreateOptionsMenu.
        contentHelper = new ToolbarStyler(toolbar, themeConfig);
        applyStatusBarStyle(themeConfig.surfaceColor);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_events_list);
        bindViews();
        setupActionBar();

        // When offline, the channel registration is skipped and nothing in this class retries it.
        if (NetworkUtils.isOnline(getApplicationContext())) {
            CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext())
                    .getChannelDao().registerChannel(getAccountId(), "event");
        }

        setupTabs();

        fab.setOnClickListener(this::openNewEvent);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // This restyles every tab for the newly selected position so the themed selection
                // follows swipes as well as taps.
                TabStyler.styleTabs(tabLayout, position, themeConfig);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // No menu items are inflated here; the call only configures the toolbar, and returning
        // true lets the menu be shown.
        getContentHelper().setNavigationIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_arrow_back));
        getContentHelper().setStyledTitle(getString(R.string.events));
        getContentHelper().setNavigationClickListener(this::closeActivity);

        return true;
    }

    @Override
    public String getScreenName() {
        return null;
    }

    /**
     * Page titles come from the outer tabTitles array, so each fragment position needs a matching
     * title, or getPageTitle throws ArrayIndexOutOfBoundsException.
     */
    class EventsPagerAdapter extends FragmentPagerAdapter {

        public List<Fragment> fragments;

        public EventsPagerAdapter(@NonNull FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            // A null list yields zero pages instead of throwing.
            return fragments == null ? 0 : fragments.size();
        }
    }
}
