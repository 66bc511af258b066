/*
 * Hosts a tabbed search screen whose tab titles depend on the "action" extra: "select" gives
 * channels and groups, the two poll actions give vote-status tabs, and anything else gives users,
 * channels and groups. Each text change cancels pending work on the shared handler and posts
 * searchRunnable after 200 ms. That runnable records the query for the current tab and calls
 * searchRemote or loadPolls with the tab's type. A tab change posts delayedSearch after 400 ms.
 * For search actions it queries again only when the stored query for that tab differs from the
 * box, ignoring case; the poll actions always reload. searchRemote and loadPolls have empty bodies
 * here.
 */
package mobi.calrono.app.feeds;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.StartActivity;
import mobi.calrono.app.feedsV2.ChannelListFragment;
import mobi.calrono.app.feedsV2.GroupListFragment;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.NetworkUtils;

public class GlobalSearchFragmentActivity extends FeedBaseActivity implements Animation.AnimationListener {

    /**
     * 400 ms is the tab-switch delay; half of it (200 ms) is used both for the typing debounce and
     * for the close delay.
     */
    private static final int DELAY = 400;
    ViewPager viewPager;
    /**
     * One handler is shared by typing and tab changes, so removeCallbacksAndMessages(null) cancels
     * both kinds of pending search.
     */
    Handler handler = new Handler();
    EditText searchInput;
    ProgressBar progressBar;
    ImageView clearIcon;
    ImageView searchIcon;
    String[] tabTitles;
    List<Fragment> fragments = new ArrayList<Fragment>();
    TabLayout tabLayout;
    Animation zoomInAnimation;

    /**
     * Read once in readAction and compared with equals throughout, so a missing "action" extra
     * throws NullPointerException on first use.
     */
    String action;
    public String pollResultAction = "pollResult";
    String pollAction = "poll";

    /**
     * Receives "voted", "not_voted" or "invited" according to the tab index.
     */
    public void loadPolls(String type) {

    }

    View line1,line2,line3;


    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            Log.v("test",start+"  "+count+"  "+after);

        }


        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The clear icon stays INVISIBLE rather than GONE, so the input keeps the same width.
            if(searchInput.getText().toString().length()>0){
                clearIcon.setVisibility(View.VISIBLE);
            }else{
                clearIcon.setVisibility(View.INVISIBLE);
            }
            // Cancels earlier pending searches, so only the last change within 200 ms triggers
            // one.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(searchRunnable, DELAY / 2);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Plays the zoom animation on the tapped navigation view and finishes after 200 ms, before the
     * 500 ms animation set in onCreate has ended.
     */
    private View.OnClickListener closeListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(zoomInAnimation);
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, DELAY / 2);

            }
        };
    }

    @Override
    public String getScreenName() {
        return AppConstants.ModuleKeys.feedsModule;
    }

    /**
     * Starts as a backtick, so an empty box never equals it and the first tab switch always runs a
     * search.
     */
    String peopleQuery = "`";
    String channelQuery = "`";
    String groupQuery = "`";
    int currentTab = 0;

    class SearchPagerAdapter extends FragmentPagerAdapter {
        public List<Fragment> fragments;

        public SearchPagerAdapter(FragmentManager fragmentManager, List<Fragment> fragments) {
            super(fragmentManager);
            this.fragments = fragments;
        }

        @Override
        public int getCount() {
            // For "select", tabTitles has two entries, so the count is 2 in every case and matches
            // the two fragments from createFragments.
            if(!action.equals("select")){
                return 2;
            }
            return tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }


    /**
     * Appends a channel list, then a group list, to the shared fragments field, which fixes tabs 0
     * and 1. A second call would append duplicates.
     */
    private List<Fragment> createFragments() {
        Bundle peopleBundle = new Bundle();
        Bundle channelBundle = new Bundle();
        Bundle groupBundle = new Bundle();
        peopleBundle.putString("action", "people");
        channelBundle.putString("action", "channel");
        groupBundle.putString("action", "group");

        ChannelListFragment channelListFragment = new ChannelListFragment();
        fragments.add(channelListFragment);

        GroupListFragment groupListFragment = new GroupListFragment();
        fragments.add(groupListFragment);

        return fragments;

    }

    private void readAction() {
        action = getIntent().getStringExtra("action");
        getIntent().getStringExtra("_id");
    }

    private void findViews() {
        toolbar = (Toolbar) findViewById(R.id.profile_toolbar);
        searchInput = (EditText) findViewById(R.id.search);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        searchIcon = (ImageView) findViewById(R.id.ivSearch);
        clearIcon = (ImageView) findViewById(R.id.ivClose);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        tabLayout = (TabLayout) findViewById(R.id.tab);
        line1 = findViewById(R.id.line1);
        line2 = findViewById(R.id.line2);
        line3 = findViewById(R.id.line3);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Feeds disabled for this account closes the screen before any layout is set.
        if (DocumentHelper.hasFeedsDisabled(getApplicationContext(), getAccountId())) {
            finish();
            return;
        }

        if (savedInstanceState != null) {
            Intent intent = new Intent(this, StartActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
        setContentView(R.layout.feed_global_search);
        // readAction must come before initTabTitles and the adapter, which read action. findViews
        // must come before setupToolbar, whose override colors those views.
        readAction();
        findViews();
        setupToolbar("", closeListener());
        initTabTitles();
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(new SearchPagerAdapter(getSupportFragmentManager(), createFragments()));
        searchInput.addTextChangedListener(searchWatcher);
        searchInput.setCursorVisible(true);


        // The cursor drawable has no public setter here, so it is set through reflection
        try {
            // If the private field is not found on the device, the exception is logged and the
            // default cursor stays.
            Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
            f.setAccessible(true);
            f.set(searchInput, R.drawable.black_cursor);
        } catch (Exception e) {
            e.printStackTrace();
        }
        zoomInAnimation = AnimationUtils.loadAnimation(this, R.anim.zoom_in);
        zoomInAnimation.setDuration(500);
        zoomInAnimation.setAnimationListener(this);

        // Colors come from the inherited themeConfig; selected tabs use the secondary text color.
        tabLayout.setSelectedTabIndicatorColor(themeConfig.secondaryTextColor);
        tabLayout.setTabTextColors(themeConfig.headerColor, themeConfig.secondaryTextColor);
        tabLayout.setBackgroundColor(themeConfig.backgroundColor);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setupWithViewPager(viewPager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Saved for delayedSearch, which runs 400 ms later and reads this field rather
                // than the pager.
                currentTab = position;
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(delayedSearch, DELAY);

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        clearIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchInput.setText("");
            }
        });
    }

    Runnable delayedSearch = new Runnable() {

        @Override
        public void run() {
            // Poll screens reload by tab index; every other action goes through searchTab's query
            // comparison.
            if (action.equals(pollResultAction) || action.equals(pollAction)) {
                fetchPollTab(currentTab);

            } else {
                searchTab(currentTab);
            }
        }
    };

    private void searchChannels() {
        // Compares without case. For example, channelQuery "Sales" with the box holding "sales"
        // skips the remote call, but the hint is still updated.
        if (!channelQuery.equalsIgnoreCase(searchInput.getText().toString())) {
            searchRemote("channel");
        }

        searchInput.setHint(R.string.search_channel);
    }

    private void searchGroups() {
        if (!groupQuery.equalsIgnoreCase(searchInput.getText().toString())) {
            searchRemote("group");
        }
        searchInput.setHint(R.string.search_group);
    }

    private void initTabTitles() {
        // Only "select" sets a hint here; for other actions the search methods set it when a tab
        // is searched.
        if (action.equals("select")) {
            tabTitles = new String[]{getString(R.string.channels),
                    getString(R.string.groups)};
            searchInput.setHint(R.string.search_channel);
        } else if (action.equals(pollAction)) {
            tabTitles = new String[]{getString(R.string.voted),
                    getString(R.string.yet_to_vote), getString(R.string.invited)};
        } else if (action.equals(pollResultAction)) {
            tabTitles = new String[]{getString(R.string.voted),
                    getString(R.string.didnt_vote), getString(R.string.invited)};
        } else {
            tabTitles = new String[]{getString(R.string.users),
                    getString(R.string.channels), getString(R.string.groups)};
        }


    }

    private void searchPeople() {
        if (!peopleQuery.equalsIgnoreCase(searchInput.getText().toString())) {
            searchRemote("people");
        }
        searchInput.setHint(R.string.search_user);
    }

    public void searchRemote(String type) {
    }

    @Override
    protected void setupToolbar(String title, View.OnClickListener navListener) {
        super.setupToolbar(title, navListener);
        clearIcon.setColorFilter(themeConfig.secondaryTextColor);
        searchIcon.setColorFilter(themeConfig.secondaryTextColor);

        searchInput.setTextColor(themeConfig.primaryTextColor);
        searchInput.setHintTextColor(themeConfig.secondaryTextColor);
        line1.setBackgroundColor(themeConfig.secondaryTextColor);
        line2.setBackgroundColor(themeConfig.secondaryTextColor);
        line3.setBackgroundColor(themeConfig.secondaryTextColor);

        progressBar.getIndeterminateDrawable().setColorFilter(themeConfig.secondaryTextColor, PorterDuff.Mode.SRC_IN);
    }


    /**
     * Trace: with action "select", tab 1 and text "ops", groupQuery becomes "ops" and
     * searchRemote("group") runs. The network check applies only to tab 0.
     */
    private Runnable searchRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                if (viewPager.getCurrentItem() == 0) {
                    if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                        peopleQuery = searchInput.getText().toString();

                        if (action.equals(pollResultAction) || action.equals(pollAction)) {
                            loadPolls("voted");
                        } else {
                            if (!action.equals("select")) {
                                searchRemote("people");
                            } else {
                                searchRemote("channel");
                            }
                        }

                    } else {
                        Toast.makeText(getApplicationContext(),
                                "Sorry ! No Network Connectivity currently", Toast.LENGTH_LONG).show();
                    }
                } else if (viewPager.getCurrentItem() == 1) {

                    // For "select", tab 1 is groups; otherwise it is channels, so the matching
                    // query field is updated.
                    if (action.equals("select")) {
                        groupQuery = searchInput.getText().toString();
                    } else {
                        channelQuery = searchInput.getText().toString();
                    }

                    if (action.equals(pollResultAction) || action.equals(pollAction)) {
                        loadPolls("not_voted");
                    } else {
                        if (!action.equals("select")) {
                            searchRemote("channel");
                        } else {
                            searchRemote("group");
                        }

                    }


                } else if (viewPager.getCurrentItem() == 2) {

                    groupQuery = searchInput.getText().toString();
                    if (action.equals(pollResultAction) || action.equals(pollAction)) {
                        loadPolls("invited");
                    } else {
                        searchRemote("group");
                    }
                }
            } catch (Exception e) {
                Log.e("IOException", e.getMessage());
            }
        }
    };

    /**
     * Maps tab index to search type by action. Each query is stored after the search call, so the
     * comparison inside searchChannels and the others sees the previous value.
     */
    private void searchTab(int currentTab) {

        switch (currentTab) {
            case 0:
                if (action.equals("select")) {
                    searchChannels();
                    channelQuery = searchInput.getText().toString();
                } else {
                    searchPeople();
                    peopleQuery = searchInput.getText().toString();
                }
                break;
            case 1:
                if (action.equals("select")) {
                    searchGroups();
                    groupQuery = searchInput.getText().toString();
                } else {
                    searchChannels();
                    channelQuery = searchInput.getText().toString();
                }
                break;
            case 2:
                searchGroups();
                groupQuery = searchInput.getText().toString();
                break;
        }
    }

    /**
     * No query comparison here; each call reloads the poll list for the tab.
     */
    private void fetchPollTab(int currentTab) {

        switch (currentTab) {
            case 0:
                loadPolls("voted");
                break;
            case 1:
                loadPolls("not_voted");
                break;
            case 2:
                loadPolls("invited");
                break;
        }
    }

    /**
     * The animation callbacks are required by the interface and do nothing; closing is driven by
     * postDelayed instead.
     */
    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
