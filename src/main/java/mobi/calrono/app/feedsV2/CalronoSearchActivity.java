/*
 * Hosts a tabbed search screen whose tabs depend on the "action" intent extra: three poll voter
 * lists for "poll", seven global search tabs for "search", and channel and group lists for
 * anything else. onCreate finds the views, loads the theme and reads the extras, then builds the
 * fragments into the shared fragments list that SearchPagerAdapter serves to the ViewPager.
 * textWatcher and searchRunnable delay the text typed into the toolbar SearchView. In search mode
 * only the selected tab receives the query, and other tabs pick it up in onPageSelected; other
 * modes push the query to every fragment the screen holds. A result of 1 from a child started with
 * request code 1 is passed back to this screen's caller.
 */
package mobi.calrono.app.feedsV2;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.newfeeds.FeedsFragment;
import mobi.calrono.app.newfeeds.SearchAllFragment;
import mobi.calrono.appsv2.FieldSource;
import mobi.calrono.appsv2.FieldSourceDefaults;
import mobi.calrono.appsv2.PollFeedFragment;
import mobi.calrono.appsv2.ToolbarStyler;
import mobi.calrono.appsv2.theme.CachedTheme;
import mobi.calrono.appsv2.theme.tabs.TabStyler;

import org.json.JSONArray;

public class CalronoSearchActivity extends BaseActivity implements FieldSource {

    EventsListFragment globalPeople;
    UsersListFragment globalPosts;
    FeedsFragment globalPostList;
    ChannelListFragment channelList;
    GroupListFragment groupList;
    PollFeedFragment globalPolls;
    UsersListFragment votedPolls;
    UsersListFragment notVotedPolls;
    UsersListFragment invitedPolls;
    SearchAllFragment globalFeeds;
    ViewPager viewPager;
    TabLayout tabLayout;
    String[] tabTitles;
    String action;
    String itemId;
    /**
     * Every build method appends to this list and returns it. setupTabs calls exactly one builder,
     * once, so the list order is the tab order and must line up with tabTitles.
     */
    List<Fragment> fragments = new ArrayList<>();
    EditText searchText;
    /**
     * Used only for the delayed search. textWatcher clears all of its pending messages on each
     * change.
     */
    Handler handler = new Handler();

    /**
     * Holds the last trimmed text taken by applyQueryToTab. It stays null until the first
     * search-mode push.
     */
    String query = null;

    protected Toolbar toolbar;
    CachedTheme theme;

    /**
     * "action" picks the tab set and "_id" is used only by the poll tabs. Either may be null.
     */
    private void readIntentExtras() {
        this.action = getIntent().getStringExtra("action");
        this.itemId = getIntent().getStringExtra("_id");
    }

    /**
     * Maps a content type to a position in the seven-tab search layout. For example, "poll" gives
     * 4 and an unknown type gives 0, the All tab. A null type throws NullPointerException from the
     * String switch.
     */
    private int tabIndexForType(String type) {
        switch (type) {
            case "post":
                return 2;
            case "event":
                return 3;
            case "poll":
                return 4;
            case "channel":
                return 5;
            case "group":
                return 6;
            case "people":
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Animates the pager to the tab for type. Moving to a different page fires onPageSelected,
     * which restyles the tabs and applies the current query to that page.
     */
    public void selectTab(String type){
        viewPager.setCurrentItem(tabIndexForType(type),true);
    }

    /**
     * Builds the two-tab default layout. A "select" action asks the channel list for type "admin",
     * and both fragments receive the action even when it is null.
     */
    private List<Fragment> buildChannelGroupFragments() {
        Bundle channelArgs = new Bundle();
        Bundle groupArgs = new Bundle();
        channelList = new ChannelListFragment();
        channelArgs.putString("action", this.action);
        if (this.action != null && this.action.equals("select")){
            channelArgs.putString("type", "admin");
        }
        channelList.setArguments(channelArgs);
        fragments.add(channelList);
        groupList = new GroupListFragment();
        groupArgs.putString("action", this.action);
        groupList.setArguments(groupArgs);
        fragments.add(groupList);
        return fragments;
    }

    /**
     * Builds the seven search tabs in the order the titles in setupTabs expect: All, people,
     * posts, events, polls, channels, groups. tabIndexForType and applyQueryToTab rely on these
     * same positions.
     */
    private List<Fragment> buildSearchFragments() {

        Bundle searchArgs = new Bundle();
        Bundle channelArgs = new Bundle();
        Bundle groupArgs = new Bundle();
        globalFeeds = SearchAllFragment.Companion.newInstance();
        fragments.add(globalFeeds);

        //GLOBAL SEARCH
        searchArgs.putString("type", "global_search");
        searchArgs.putString("source", "global_search");
        searchArgs.putString("sub_type", "all");
        searchArgs.putString("_id",getUserId());
        globalPosts = UsersListFragment.newInstance(searchArgs);
        globalPosts.setArguments(searchArgs);
        fragments.add(globalPosts);
        globalPostList = new FeedsFragment();

        Bundle mArgs = new Bundle();
        mArgs.putString("_id",getUserId());
        mArgs.putString("type", "global_search_post");
        mArgs.putBoolean("newPost", false);
        globalPostList.setArguments(mArgs);
        fragments.add(globalPostList);
        globalPeople = new EventsListFragment();
        Bundle peopleArgs = new Bundle();
        peopleArgs.putString("type", "global_search");
        globalPeople.setArguments(peopleArgs);
        fragments.add(globalPeople);
        globalPolls = new PollFeedFragment();
        Bundle pollArgs = new Bundle();
        pollArgs.putString("type", "global_search_poll");
        pollArgs.putBoolean("newPost", false);
        globalPolls.setArguments(pollArgs);
        fragments.add(globalPolls);
        channelList = new ChannelListFragment();
        channelArgs.putString("action", this.action);
        channelArgs.putString("type", "global_search");
        channelList.setArguments(channelArgs);
        fragments.add(channelList);
        groupList = new GroupListFragment();
        groupArgs.putString("action", this.action);
        groupList.setArguments(groupArgs);
        fragments.add(groupList);
        return fragments;
    }

    /**
     * Builds three user lists for the poll named by the "_id" extra. They differ only in sub_type:
     * voted, not voted and invited.
     */
    private List<Fragment> buildPollFragments() {
        Bundle votedArgs = new Bundle();
        Bundle nVotedArgs = new Bundle();
        Bundle iPollArgs = new Bundle();
        votedArgs.putString("type", "poll");
        nVotedArgs.putString("type", "poll");
        iPollArgs.putString("type", "poll");
        votedArgs.putString("sub_type", "voted");
        nVotedArgs.putString("sub_type", "not_voted");
        iPollArgs.putString("sub_type", "invited");
        votedArgs.putString("_id", this.itemId);
        nVotedArgs.putString("_id", this.itemId);
        iPollArgs.putString("_id", this.itemId);
        votedPolls = UsersListFragment.newInstance(votedArgs);
        fragments.add(votedPolls);
        notVotedPolls = UsersListFragment.newInstance(nVotedArgs);
        fragments.add(notVotedPolls);
        invitedPolls = UsersListFragment.newInstance(iPollArgs);
        fragments.add(invitedPolls);
        return fragments;
    }

    /**
     * Binds the toolbar, pager and tabs and installs the toolbar as the action bar. It must run
     * before initTheme, which styles that toolbar.
     */
    private void findViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        ImageView searchIcon = (ImageView) findViewById(R.id.ivSearch);
        ImageView closeIcon = (ImageView) findViewById(R.id.ivClose);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        tabLayout = (TabLayout) findViewById(R.id.tab);
        findViewById(R.id.line1);
        findViewById(R.id.line2);
        findViewById(R.id.line3);
        setSupportActionBar(toolbar);
    }

    private void onBackClicked(View view) {
        finish();
    }

    /**
     * Only request code 1 with result code 1 is relayed. The child's data becomes this screen's
     * own result and the screen closes, so a pick made in the child goes straight back to whoever
     * opened the search. Any other pair of codes is ignored.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if(resultCode == 1){
                setResult(1, data);
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here. The views must exist before initTheme styles the toolbar. Both the
        // theme and action must be set before setupTabs, which reads the theme's colors and uses
        // action to choose the tab set. setupPageListener needs the viewPager found by findViews.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calrono_search);
        findViews();
        initTheme();
        readIntentExtras();
        setupTabs();
        setupPageListener();
    }

    private void setupPageListener() {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Restyles the tabs for the new position, then lets the tab now shown catch up
                // with text typed while another tab was visible.
                TabStyler.styleTabs(tabLayout, position, theme);
                applyQueryToTab(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Pushes the trimmed search text to the fragment at this position in the search layout, but
     * only when it differs from that fragment's current query. Returning to a tab whose query
     * already matches therefore does not reload it. Each case first checks that the fragment and
     * its view model exist. Example: typing "cat " stores "cat", and if the posts tab at position
     * 2 already holds "cat", nothing is posted. searchText is assigned in onCreateOptionsMenu.
     */
    private void applyQueryToTab(int position) {
        query = searchText.getText().toString().trim();
        switch (position) {
            case 0:
                if (globalFeeds != null && (globalFeeds.searchState.getValue().getQuery() == null || !globalFeeds.searchState.getValue().getQuery().equals(query))){
                    globalFeeds.performSearch(query);
                }

                break;
            case 1:
                if (globalPosts != null && globalPosts.viewModel.dataSource != null
                        && globalPosts.viewModel.dataSource.currentSource != null && (globalPosts.queryParams.getSearchText() == null
                        || !globalPosts.queryParams.getSearchText().equals(query))) {
                    globalPosts.queryParams.setSearchText(query);
                    // Invalidating the current source makes the list load again using the search
                    // text just stored in queryParams.
                    globalPosts.viewModel.dataSource.currentSource.invalidate();
                }
                break;
            case 2:
                if (globalPostList != null
                        && globalPostList.viewModel != null
                        && (globalPostList.viewModel.searchText.getValue() == null
                        || !globalPostList.viewModel.searchText.getValue().equals(query))) {
                    globalPostList.viewModel.searchText.postValue(query);
                }
                break;
            case 3:
                if (globalPeople != null
                        && globalPeople.viewModel != null && (globalPeople.viewModel.searchTerm.getValue() == null
                        || !globalPeople.viewModel.searchTerm.getValue().equals(query))) {
                    globalPeople.viewModel.searchTerm.setValue(query);
                }
                break;
            case 4:
                if (globalPolls != null && globalPolls.viewModel != null
                        && (globalPolls.viewModel.searchText.getValue() == null
                        || !globalPolls.viewModel.searchText.getValue().equals(query))) {
                    globalPolls.viewModel.searchText.postValue(query);
                }
                break;
            case 5:
                if (channelList != null && channelList.viewModel != null
                        && (channelList.viewModel.query.getValue() == null
                        || !channelList.viewModel.query.getValue().equals(query)) )
                    channelList.search(query);
                break;
            case 6:
                if (groupList != null && groupList.viewModel != null
                        && (groupList.viewModel.phrase.getValue() == null
                        || !groupList.viewModel.phrase.getValue().equals(query)))
                    groupList.search(query);
                break;
        }
    }

    /**
     * Chooses titles and fragments together from action. Each branch pairs arrays of equal length
     * (3, 7 or 2), which SearchPagerAdapter needs because getPageTitle indexes tabTitles by
     * fragment position.
     */
    private void setupTabs() {
        if(this.action!=null && this.action.equals("poll")) {
            this.tabTitles = new String[]{this.getString(R.string.voted), this.getString(R.string.not_voted), this.getString(R.string.invited)};
            viewPager.setAdapter(new SearchPagerAdapter(getSupportFragmentManager(), buildPollFragments()));
        }else if(this.action!=null && this.action.equals("search")) {
            this.tabTitles = new String[]{this.getString(R.string.all), this.getString(R.string.people),this.getString(R.string.posts),this.getString(R.string.events), this.getString(R.string.polls), this.getString(R.string.channels), this.getString(R.string.groups)};
            viewPager.setAdapter(new SearchPagerAdapter(getSupportFragmentManager(), buildSearchFragments()));
        }else{
            this.tabTitles = new String[]{this.getString(R.string.channels), this.getString(R.string.groups)};
            viewPager.setAdapter(new SearchPagerAdapter(getSupportFragmentManager(), buildChannelGroupFragments()));
        }
        // An offscreen limit equal to the tab count covers every page, so the pager keeps all
        // fragments instead of destroying pages far from the current one.
        viewPager.setOffscreenPageLimit(tabTitles.length);
        tabLayout.setSelectedTabIndicatorColor(theme.secondaryTextColor);
        tabLayout.setTabTextColors(theme.headerColor, theme.secondaryTextColor);
        tabLayout.setBackgroundColor(theme.backgroundColor);
        tabLayout.setTabIndicatorFullWidth(false);
        tabLayout.setupWithViewPager(viewPager);
        // Styles the tab labels with tab 0 marked as selected, which matches the pager's starting
        // page.
        TabStyler.setupTabs(tabLayout, getApplicationContext(), tabTitles, 0, theme);
    }

    /**
     * Used outside search mode. It sends the untrimmed text to each list that exists, so only the
     * fragments built for the current mode are touched. User lists update through queryParams
     * followed by invalidate; group and channel lists are updated by posting to their view model
     * fields.
     */
    private void pushQueryToFragments() {
        if (globalPosts != null && globalPosts.viewModel.dataSource != null && globalPosts.viewModel.dataSource.currentSource != null) {
            globalPosts.queryParams.setSearchText(searchText.getText().toString());
            globalPosts.viewModel.dataSource.currentSource.invalidate();
        }
        if (groupList != null && groupList.viewModel.phrase != null) {
            groupList.viewModel.phrase.postValue(searchText.getText().toString());
        }
        if (channelList != null && channelList.viewModel.query != null) {
            channelList.viewModel.query.postValue(searchText.getText().toString());
        }
        if (votedPolls != null && votedPolls.viewModel.dataSource != null && votedPolls.viewModel.dataSource.currentSource != null) {
            votedPolls.queryParams.setSearchText(searchText.getText().toString());
            votedPolls.viewModel.dataSource.currentSource.invalidate();
        }
        if (notVotedPolls != null && notVotedPolls.viewModel.dataSource != null && notVotedPolls.viewModel.dataSource.currentSource != null) {
            notVotedPolls.queryParams.setSearchText(searchText.getText().toString());
            notVotedPolls.viewModel.dataSource.currentSource.invalidate();
        }
        if (invitedPolls != null && invitedPolls.viewModel.dataSource != null && invitedPolls.viewModel.dataSource.currentSource != null) {
            invitedPolls.queryParams.setSearchText(searchText.getText().toString());
            invitedPolls.viewModel.dataSource.currentSource.invalidate();
        }
    }

    /**
     * Loads the cached theme, wraps the toolbar in a ToolbarStyler stored as contentHelper, and
     * colors the status bar. The toolbar must already be found.
     */
    public void initTheme(){
        theme = CachedTheme.getInstance(getApplicationContext(), 1);
        contentHelper = new ToolbarStyler(toolbar, theme);
        applyStatusBarStyle(theme.surfaceColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.group_list, menu);
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.post(new Runnable() {
            @Override
            public void run() {
                searchView.performClick();
                searchView.setIconified(false);
            }
        });
        if (searchView != null) {
            contentHelper.styleSearchView(searchItem);
            searchText = (EditText) searchView.findViewById(R.id.search_src_text);
            if (searchText != null) {
                searchText.setHint(getString(R.string.search));
                searchText.addTextChangedListener(textWatcher);
            }
            contentHelper.styleSearchView(searchItem);
        }
        getContentHelper().setNavigationIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_arrow_back_24px));
        contentHelper.setStyledTitle(getString(R.string.search));
        // The navigation icon works as back by finishing the screen, and the toolbar itself is
        // left without a click handler.
        getContentHelper().setNavigationClickListener(this::onBackClicked);
        getToolbar().setOnClickListener(null);
        getContentHelper().tintMenuIcons(menu);
        return true;
    }

    @Override
    public String getScreenName() {
        return null;
    }

    /**
     * In search mode only the selected tab gets the query, and the other tabs get it when they are
     * selected. Every other mode pushes the query to all fragments the screen holds.
     */
    Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            if (action!=null && action.equals("search")){
                applyQueryToTab(tabLayout.getSelectedTabPosition());
            }else {
                pushQueryToFragments();
            }
        }
    };
    // Debounces typing: the search runs 200 ms after the last change
    private TextWatcher textWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence ch, int start, int before, int count) {
            // Removes every pending callback on the handler, not only searchRunnable, so each
            // change restarts the delay.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(searchRunnable, 200);
        }

        public void afterTextChanged(Editable et) {
        }
    };

    /**
     * Consumes every menu item without acting on it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    /**
     * The FieldSource methods below each pass this activity to a FieldSourceDefaults helper and
     * return its answer.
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
    public boolean containsField(String fieldName) {

        return FieldSourceDefaults.isFieldDisabled(this, fieldName);
    }

    /**
     * Serves the fixed fragment list built by setupTabs. Page titles come from the outer tabTitles
     * at the same position.
     */
    class SearchPagerAdapter extends FragmentPagerAdapter {
        public List<Fragment> fragments;

        public SearchPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            // A null list yields zero pages.
            return fragments != null ? fragments.size() : 0;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }
    }


}
