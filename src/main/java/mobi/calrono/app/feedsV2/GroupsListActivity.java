/*
 * Lists groups in two tabs, the user's groups and an explore list, both shown by
 * GroupListFragment, with a toolbar search and a button that opens group creation. onCreate binds
 * views, styles the toolbar and builds the pager. The search field exists only after
 * onCreateOptionsMenu inflates the menu. From then on, a text watcher debounces typing and pushes
 * the query to both tab fragments. Back presses go to a discard confirmation when a
 * NewGroupFragment is first in the fragment manager's list.
 */
package mobi.calrono.app.feedsV2;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.feedsV2.models.GroupModel;
import mobi.calrono.appsv2.FieldSource;
import mobi.calrono.appsv2.FieldSourceDefaults;
import mobi.calrono.appsv2.ToolbarStyler;
import mobi.calrono.appsv2.theme.CachedTheme;
import mobi.calrono.appsv2.theme.tabs.TabStyler;

import org.json.JSONArray;

public class GroupsListActivity extends BaseActivity implements FieldSource {

    TabLayout tabLayout;

    ViewPager viewPager;

    Toolbar toolbar;

    String[] tabTitles;
    FloatingActionButton fab;
    CachedTheme themeConfig;
    private MenuItem searchMenuItem;
    /**
     * This stays null until onCreateOptionsMenu finds the SearchView's text field.
     */
    private EditText searchEditText;
    private Handler handler = new Handler();
    GroupsPagerAdapter pagerAdapter;

    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Every keystroke cancels all pending posts and schedules one run 400 ms later. Typing
            // "abc" quickly therefore searches once, with "abc", 400 ms after the last key.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(searchRunnable, 400);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Reads the fragment manager's first two fragments and casts both to GroupListFragment. It
     * relies on the two pager pages being the only fragments, in tab order, and fails if fewer
     * than two exist.
     */
    Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            // apply search
            Fragment listFragment = getSupportFragmentManager().getFragments().get(0);
            Fragment exploreFragment = getSupportFragmentManager().getFragments().get(1);
            String query = searchEditText.getText().toString();
            if (listFragment != null) {
                ((GroupListFragment) listFragment).setQuery(query);
            }
            if (exploreFragment != null) {
                ((GroupListFragment) exploreFragment).setQuery(query);
            }
        }
    };

    private void onFabClick(View v) {
        openNewGroup();
    }

    private void onBackClick(View v) {
        finish();
    }

    private void setupTabs() {
        // A limit of 2 keeps both tab fragments alive, so the search runnable can reach both.
        viewPager.setOffscreenPageLimit(2);
        pagerAdapter = new GroupsPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // The colours come from themeConfig, so setupActionBar must run before this method.
        tabLayout.setSelectedTabIndicatorColor(themeConfig.secondaryTextColor);
        tabLayout.setTabTextColors(themeConfig.headerColor, themeConfig.secondaryTextColor);
        tabLayout.setBackgroundColor(themeConfig.backgroundColor);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setupWithViewPager(viewPager);
        TabStyler.setupTabs(tabLayout, getApplicationContext(), tabTitles, 0, themeConfig);
    }

    public void setupActionBar() {
        setSupportActionBar(toolbar);
        themeConfig = CachedTheme.getInstance(getApplicationContext(), 1);
        contentHelper = new ToolbarStyler(toolbar, themeConfig);
        applyStatusBarStyle(themeConfig.surfaceColor);
    }

    public void openNewGroup() {
        startActivity(new Intent(GroupsListActivity.this, NewGroupActiviy.class));
    }

    /**
     * Only the first fragment is checked. If it is a NewGroupFragment, back asks it to confirm
     * discarding instead of leaving. An empty list or a null first entry falls through to the
     * default back behaviour.
     */
    @Override
    public void onBackPressed() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments.size() > 0) {
            if (fragments.get(0) != null) {
                if (fragments.get(0) instanceof NewGroupFragment) {
                    ((NewGroupFragment) fragments.get(0)).confirmDiscard();
                } else {
                    super.onBackPressed();
                }
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groups);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        tabLayout = (TabLayout) findViewById(R.id.tab);

        fab = (FloatingActionButton) findViewById(R.id.fab_btn);
        // Title order must match getItem: position 0 is the user's groups and position 1 is
        // explore.
        tabTitles = new String[]{getString(R.string.myGroups), getString(R.string.explore)};
        Intent intent = getIntent();
        String action = intent.getStringExtra("action");
        boolean launchedFromNotification = intent.getBooleanExtra("notification", false);

        setupActionBar();

        GroupModel groupModel = new GroupModel();

        fab.setOnClickListener(this::onFabClick);

        setupTabs();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.group_list, menu);
        getContentHelper().setNavigationIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_arrow_back));
        getContentHelper().setStyledTitle(getString(R.string.groups));
        getContentHelper().setNavigationClickListener(this::onBackClick);
        // This removes any toolbar click handler, so tapping the title does nothing on this
        // screen.
        getToolbar().setOnClickListener(null);
        searchMenuItem = menu.findItem(R.id.action_search);
        contentHelper.tintMenuIcons(menu);
        // The action view may be null. The inner text field is found by AppCompat's
        // search_src_text id, and the watcher is attached only if it exists.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        if (searchView != null) {
            contentHelper.styleSearchView(searchMenuItem);
            searchEditText = (EditText) searchView.findViewById(R.id.search_src_text);
            if (searchEditText != null) {
                searchEditText.setHint(getString(R.string.search));
                searchEditText.addTextChangedListener(searchWatcher);
            }
            contentHelper.styleSearchView(searchMenuItem);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public String getScreenName() {
        return null;
    }

    /**
     * Each FieldSource method passes straight to a FieldSourceDefaults helper with this activity
     * as the source.
     */
    @Override
    public boolean hasMoreFields() {
        return FieldSourceDefaults.isDirty(this);
    }

    @Override
    public boolean isEmptyForm() {
        return FieldSourceDefaults.isValid(this);
    }

    @Override
    public JSONArray getFieldList() {
        return FieldSourceDefaults.emptyFieldValues(this);
    }

    @Override
    public boolean containsField(String searchKeyword) {
        return FieldSourceDefaults.isFieldDisabled(this, searchKeyword);
    }

    /**
     * Position 0 gets a plain GroupListFragment; every other position gets one with "explore" set
     * to true. getCount is fixed at 2 to match tabTitles.
     */
    class GroupsPagerAdapter extends FragmentPagerAdapter {

        public GroupsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                Fragment fragment = new GroupListFragment();
                return fragment;
            } else {
                GroupListFragment fragment = new GroupListFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("explore", true);
                fragment.setArguments(bundle);
                return fragment;
            }
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
