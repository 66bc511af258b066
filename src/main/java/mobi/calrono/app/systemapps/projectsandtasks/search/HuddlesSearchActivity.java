/*
 * Runs the search screen: a toolbar search field above a four-tab pager of result fragments (top
 * result, projects, my tasks, people), all sharing one SearchViewModel scoped to this activity.
 * Typed text is debounced by 400 ms and then written to the view model with setSearchKey, which
 * the fragments observe in order to run their own searches. Tabs can also be switched from outside
 * the activity by posting an index to the view model's getPageIndex. onCreate must set up the
 * toolbar, then the theme helpers, then the pager, and onCreateOptionsMenu later relies on the
 * helpers that step created.
 */
package mobi.calrono.app.systemapps.projectsandtasks.search;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.systemapps.projectsandtasks.projects.FragmentsPagerAdapter;
import mobi.calrono.appsv2.ToolbarStyler;
import mobi.calrono.appsv2.theme.LightTheme;
import mobi.calrono.appsv2.theme.tabs.TabStyler;

public class HuddlesSearchActivity extends BaseActivity {
    ViewPager viewPager;
    TabLayout tabLayout;
    EditText searchEditText;
    public LightTheme searchTabHelper;
    ProjectsSearchFragment projectsFragment;
    TopResultSearchFragment topResultFragment;
    MyTasksSearchFragment myTasksFragment;
    PeopleSearchFragment peopleSearchFragment;
    /**
     * Only the debounced search is posted to this handler, so clearing all of its callbacks
     * cancels just the pending search.
     */
    Handler handler = new Handler();

    protected Toolbar toolbar;
    /**
     * Obtained with ViewModelProviders.of(this); the fragments call
     * ViewModelProviders.of(getActivity()) and so get this same instance.
     */
    private SearchViewModel viewModel;

    @Override
    public String getScreenName() { return null; }

    private void initViews() {
        toolbar = findViewById(R.id.tool_bar);
        AppBarLayout appBarLayout = findViewById(R.id.appBar);
        viewPager = findViewById(R.id.viewPager);
        tabLayout = findViewById(R.id.tabLayout);

        // Has to run before onCreateOptionsMenu, which calls getSupportActionBar() and would get
        // null without it.
        setSupportActionBar(toolbar);
    }

    private void onCloseClicked(View view) {
        finish();
    }

    private void selectTab(Integer index) {
        viewPager.setCurrentItem(index);
    }

    private void setupPager() {
        List<Fragment> fragments = new ArrayList<Fragment>();
        // The names are matched to tabs by position, so this order has to stay the same as the
        // order the fragments are added below.
        String [] tabNames = {getString(R.string.top_result), getString(R.string.projects), getString(R.string.my_tasks), getString(R.string.people)};

        projectsFragment = ProjectsSearchFragment.newInstance();
        myTasksFragment = MyTasksSearchFragment.newInstance();
        topResultFragment = TopResultSearchFragment.newInstance();
        peopleSearchFragment = PeopleSearchFragment.newInstance();

        fragments.add(topResultFragment);
        fragments.add(projectsFragment);
        fragments.add(myTasksFragment);
        fragments.add(peopleSearchFragment);

        // selectTab indexes follow this list: 0 is top result, 1 projects, 2 my tasks, 3 people.
        FragmentsPagerAdapter fragmentsPagerAdapter = new FragmentsPagerAdapter(getSupportFragmentManager(), fragments);

        tabLayout.setupWithViewPager(viewPager);
        viewPager.setAdapter(fragmentsPagerAdapter);
        // Keeps up to two pages on each side of the current one alive; from tab 0 that means pages
        // 0 to 2, and the people page gets its view only once the user reaches tab 1 or beyond.
        viewPager.setOffscreenPageLimit(2);

        TabStyler.setupTabs(tabLayout, HuddlesSearchActivity.this, tabNames, 0, searchTabHelper);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {}

            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageSelected(int position) {
                // Restyles every tab for the new position, whether it was reached by swiping, by
                // tapping or through selectTab.
                TabStyler.styleTabs(tabLayout, position, searchTabHelper);
            }
        });

        // Lets any holder of the shared view model switch tabs by posting an index to
        // getPageIndex.
        viewModel.getPageIndex().observe(this, (tabIndex) -> {
            selectTab(tabIndex);
        });
    }

    public void setupSearchHelpers() {
        searchTabHelper = new LightTheme(HuddlesSearchActivity.this);
        // Assigns the inherited contentHelper from the toolbar that initViews set, so it has to
        // run after initViews; onCreateOptionsMenu then uses it to tint and style the menu.
        contentHelper = new ToolbarStyler(toolbar, searchTabHelper);
        applyStatusBarStyle(searchTabHelper.backgroundColor);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_huddles_search);

        viewModel = ViewModelProviders.of(this).get(SearchViewModel.class);

        // Order matters: setupSearchHelpers needs the toolbar from initViews, and setupPager
        // passes searchTabHelper to TabStyler, so that helper must already exist.
        initViews();
        setupSearchHelpers();
        setupPager();
    }

    private TextWatcher textWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            if (charSequence != null) {
                // Debounce: search only after typing pauses for 400 ms
                handler.removeCallbacksAndMessages(null);
                // For example, typing "a", "b" and "c" 100 ms apart posts three times, but each
                // post removes the one before it, so setSearchKey runs once, with "abc", about 400
                // ms after the last key.
                handler.postDelayed(searchRunnable, 400);
            }
        }

        public void afterTextChanged(Editable editable) {

        }
    };

    Runnable searchRunnable = new Runnable() {
        public void run() {
            // Reads the field's text when the runnable fires rather than the text from the change
            // event, so it always sends the latest value; searchEditText is set by then because
            // this is only posted from the watcher attached to it.
            viewModel.setSearchKey(searchEditText.getText().toString());
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.huddles_search, menu);

        contentHelper.tintMenuIcons(menu);

        // The expanded search field takes the title's place.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        MenuItem mSearch = menu.findItem(R.id.search);

        if (searchView != null) {
            // search_src_text is the id of the EditText inside the AppCompat SearchView; the
            // watcher is attached to that field because the SearchView itself is not given a query
            // listener.
            searchEditText = searchView.findViewById(R.id.search_src_text);

            if (searchEditText != null) {
                searchEditText.setHint(getString(R.string.search));
                searchEditText.addTextChangedListener(textWatcher);
            }

            contentHelper.styleSearchView(mSearch);
            // Opens the field already expanded, so the user can type without first tapping the
            // search icon.
            searchView.onActionViewExpanded();
            searchView.setIconified(false);
        }

        contentHelper.setNavigationIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_arrow_back_24px));
        // The back arrow closes the whole search screen.
        contentHelper.setNavigationClickListener(this::onCloseClicked);

        return true;
    }
}
