/*
 * Shows content matching a set of tags: a horizontal row of the current tags sits above a tabbed
 * pager, and the pages in that pager depend on the "tagsType" extra. onCreate binds the views and
 * reads the starting tag, type and source id from the intent. It then themes the toolbar before
 * building the tabs, because setupTabs colours the tab strip from themeColors. The JSONArray tags
 * is the list that the row adapter, the tag picker and the pages all read. Each add, remove or
 * picker result updates it, refreshes the row and the empty label, and pushes it to whichever page
 * fragments exist.
 */
package mobi.calrono.appsv2;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.CalronoTagsActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.feeds.player.VideoPlayerManager;
import mobi.calrono.app.feedsV2.ChannelFormFragment;
import mobi.calrono.app.feedsV2.ChannelListFragment;
import mobi.calrono.app.feedsV2.EventsListFragment;
import mobi.calrono.app.feedsV2.SearchTagAdapter;
import mobi.calrono.app.feedsV2.TagSearchEvents;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.newfeeds.FeedsFragment;
import mobi.calrono.appsv2.theme.CachedTheme;
import mobi.calrono.appsv2.theme.tabs.TabStyler;

import org.json.JSONArray;

public class TagSearchActivity extends BaseActivity implements TagSearchEvents.TagSearchCallback, FieldSource {

    SearchTagAdapter tagsAdapter;
    RecyclerView tagsRecyclerView;
    TextView noneSelectedText;
    /**
     * Chooses the pages. "poll" gives a poll page, "user" and "wall" give posts, events and
     * channels, and any other value gives posts alone.
     */
    String tagsType;
    private String sourceId;
    ImageView addTagsButton;
    TabLayout tabLayout;
    ViewPager viewPager;

    Toolbar toolBar;
    TextView fromNameText;
    List<String> tabTitleList = new ArrayList<>();
    String[] tabTitles;

    private CachedTheme themeColors;

    /**
     * Each of these four fields stays null unless createFragments built that page for the current
     * tagsType.
     */
    EventsListFragment eventsFragment;
    ChannelListFragment channelsFragment;
    PollFeedFragment pollFragment;
    FeedsFragment postsFragment;
    View toolbarDivider;
    View insideView;

    /**
     * Current tag strings, in insertion order. The same instance is handed to SearchTagAdapter, so
     * whenever this field is reassigned the adapter's reference must be reassigned too.
     */
    public JSONArray tags = new JSONArray();
    String fromName = null;

    /**
     * Pairs fragments with the outer tabTitleList by index, so both lists must be built in the
     * same order and to the same length, as setupTabs does.
     */
    class TagPagerAdapter extends FragmentPagerAdapter {
        public List<Fragment> fragments;

        public TagPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public int getCount() {
            return fragments == null ? 0 : fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitleList == null ? "" : tabTitleList.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }

    private void setupAddTagsListener() {
        addTagsButton.setOnClickListener(this::openTagPicker);
    }

    /**
     * Builds the page list and also hides the tab strip when only one page results, so bindViews
     * must have run first. For example, "poll" gives [PollFeedFragment] with tabs hidden, "wall"
     * gives [FeedsFragment, EventsListFragment, ChannelListFragment], and "group" gives
     * [FeedsFragment] with tabs hidden.
     */
    private List<Fragment> createFragments() {
        List<Fragment> fragments = new ArrayList<>();

        // tagsType must be non-null here, since equals is called on it directly.
        if (tagsType.equals("poll")) {
            pollFragment = new PollFeedFragment();

            Bundle pollArguments = new Bundle();
            pollArguments.putString("tagsType", tagsType);
            // The tags go in as a JSON string only when at least one exists; with an empty list
            // the "tags" key is absent from the arguments.
            if (tags != null && tags.length() > 0)
                pollArguments.putString("tags", tags.toString());

            pollFragment.setArguments(pollArguments);

            fragments.add(pollFragment);
        } else {
            postsFragment = new FeedsFragment();

            Bundle postsArguments = new Bundle();
            // User and wall searches are keyed by the signed-in user's id, and every other type by
            // the source_id extra.
            if (tagsType.equals("user") || tagsType.equals("wall"))
                postsArguments.putString("_id", getUserId());
            else
                postsArguments.putString("_id", sourceId);

            if (tagsType.equals("group"))
                postsArguments.putString("name", "Search Tags");
            postsArguments.putString("type", "tags");

            if (tagsType != null) {
                postsArguments.putString("tagsType", tagsType);
            }
            if (tags != null && tags.length() > 0)
                postsArguments.putString("tags", tags.toString());

            postsFragment.setArguments(postsArguments);
            fragments.add(postsFragment);
        }

        // Only user and wall searches get the extra events and channels pages.
        if (tagsType.equals("user") || tagsType.equals("wall")) {
            eventsFragment = new EventsListFragment();

            Bundle eventsArguments = new Bundle();
            eventsArguments.putString("type", "tags");

            if (tags != null && tags.length() > 0)
                eventsArguments.putString("tags", tags.toString());

            eventsFragment.setArguments(eventsArguments);

            channelsFragment = new ChannelListFragment();

            Bundle channelsArguments = new Bundle();
            channelsArguments.putString("type", "tags");

            if (tags != null && tags.length() > 0)
                channelsArguments.putString("tags", tags.toString());

            channelsArguments.putString("type", "following");

            channelsFragment.setArguments(channelsArguments);

            fragments.add(eventsFragment);
            fragments.add(channelsFragment);

        } else {
            // Every other type has a single page, so the tab strip would show just one tab.
            tabLayout.setVisibility(View.GONE);
        }

        return fragments;
    }


    /**
     * The "tag" extra becomes the first entry of tags before any view reads the list.
     */
    private void readIntentExtras() {
        if (getIntent() != null) {
            tags.put(getIntent().getStringExtra("tag"));


            tagsType = getIntent().getStringExtra("tagsType");
            sourceId = getIntent().getStringExtra("source_id");

            if (getIntent().hasExtra("name"))
                fromName = getIntent().getStringExtra("name");
        }
    }

    private void bindViews() {
        tagsRecyclerView = findViewById(R.id.tags);
        noneSelectedText = findViewById(R.id.noneselected);
        insideView = findViewById(R.id.inside);
        viewPager = findViewById(R.id.pager);
        fromNameText = findViewById(R.id.fromName);
        addTagsButton = findViewById(R.id.addTags);

        tabLayout = findViewById(R.id.tabs);
        toolBar = findViewById(R.id.tool_bar);
        toolbarDivider = findViewById(R.id.toolbarDivider);

        toolbarDivider.setVisibility(View.GONE);
    }

    /**
     * Sends the current list as JSON. The picker's answer returns through onActivityResult under
     * REQUEST_TAGS and replaces the whole list.
     */
    private void openTagPicker(View view) {
        Intent intent = new Intent(this, CalronoTagsActivity.class);
        if (tags != null)
            intent.putExtra("tags", tags.toString());

        intent.putExtra("select", "");
        intent.putExtra("type", "channel");
        startActivityForResult(intent, ChannelFormFragment.REQUEST_TAGS);
    }

    private void onBackClicked(View view) {
        finish();
    }

    /**
     * Only pages that createFragments actually built receive the new list; the null checks skip
     * the rest.
     */
    private void notifyFragmentsTagsChanged() {
        if (eventsFragment != null)
            eventsFragment.updateTags(tags);

        if (channelsFragment != null)
            channelsFragment.updateTags(tags);

        if (postsFragment != null)
            postsFragment.setTags(tags);

        if (pollFragment != null)
            pollFragment.setTags(tags);
    }

    /**
     * The adapter holds the same JSONArray instance, so puts made in place show after
     * notifyDataSetChanged without rebinding.
     */
    private void setupTagsRecycler() {
        LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        tagsRecyclerView.setLayoutManager(llm);

        tagsAdapter = new SearchTagAdapter(tags);
        tagsRecyclerView.setAdapter(tagsAdapter);
    }

    /**
     * Titles are added in the same order and under the same conditions that createFragments uses
     * to add pages, so title i labels page i.
     */
    private void setupTabs() {
        if (tagsType.equals("poll")) {
            tabTitleList.add(getString(R.string.poll));
        } else {
            tabTitleList.add(getString(R.string.posts));
        }
        if (tagsType.equals("user") || tagsType.equals("wall")) {
            tabTitleList.add(getString(R.string.events));
            tabTitleList.add(getString(R.string.channels));
        }

        // With at most three pages, a limit of 3 keeps every page alive, so tag updates reach
        // pages that are not on screen.
        viewPager.setOffscreenPageLimit(3);

        viewPager.setAdapter(new TagPagerAdapter(getSupportFragmentManager(), createFragments()));

        tabLayout.setSelectedTabIndicatorColor(themeColors.secondaryTextColor);
        tabLayout.setTabTextColors(themeColors.headerColor, themeColors.secondaryTextColor);
        tabLayout.setBackgroundColor(themeColors.backgroundColor);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // The tab labels come from TagPagerAdapter.getPageTitle, which reads tabTitleList.
        tabLayout.setupWithViewPager(viewPager);

        if (tabTitleList != null) {
            tabTitles = new String[tabTitleList.size()];

            for (int i = 0; i < tabTitleList.size(); i++) {
                tabTitles[i] = tabTitleList.get(i);
            }

            // Applies the custom tab styling with tab 0 marked as selected, matching the pager's
            // starting page.
            TabStyler.setupTabs(tabLayout, getApplicationContext(), tabTitles, 0, themeColors);

            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // Detaches the shared video player when the page changes, so playback from the
                    // page being left does not continue.
                    VideoPlayerManager.getInstance().detachAndSave();

                    TabStyler.styleTabs(tabLayout, position, themeColors);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }
            });

        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                Log.v("","");
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.v("","");
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                Log.v("","");
            }
        });
    }

    /**
     * The "from" header with fromName is shown only outside user and wall searches. fromName stays
     * null when the "name" extra is absent.
     */
    private void updateFromHeader() {
        if (tagsType.equals("user") || tagsType.equals("wall")) {
            insideView.setVisibility(View.GONE);

        } else {
            insideView.setVisibility(View.VISIBLE);
            fromNameText.setText(fromName);
        }
    }

    /**
     * Must run before setupTabs, which reads themeColors. It also creates the contentHelper that
     * onCreateOptionsMenu later uses through getContentHelper.
     */
    public void setupToolbar() {
        setSupportActionBar(toolBar);
        themeColors = CachedTheme.getInstance(getApplicationContext(), 1);
        applyStatusBarStyle(themeColors.surfaceColor);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        contentHelper = new ToolbarStyler(toolBar, themeColors);
    }

    /**
     * Duplicates are ignored. With tags ["a"], adding "a" returns early, while adding "b" gives
     * ["a","b"] and refreshes the row, the empty label and the pages.
     */
    @Override
    public void onTagAdded(String tag) {
        if (tags == null || containsField(tag))
            return;

        tags.put(tag);

        tagsAdapter.notifyDataSetChanged();
        updateEmptyState();
        notifyFragmentsTagsChanged();
    }

    /**
     * Shows the "none selected" label only while the list is empty.
     */
    void updateEmptyState() {
        if (tags.length() == 0) {
            noneSelectedText.setVisibility(View.VISIBLE);
        } else {
            noneSelectedText.setVisibility(View.GONE);
        }
    }

    /**
     * Returns early when the tag is not present, so no refresh happens for unknown tags.
     */
    @Override
    public void onTagRemoved(String tag) {
        if (tags == null || !containsField(tag))
            return;

        JSONArray newTags = new JSONArray();

        // JSONArray.remove exists only from KitKat on; older versions rebuild the array without the tag
        int tagsCount = tags.length();
        for (int i = 0; i < tagsCount; i++) {
            if (tags.optString(i).equals(tag)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    tags.remove(i);
                }
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    newTags.put(tags.opt(i));
                }
            }
        }

        // On older releases the rebuilt array replaces tags, and the adapter is repointed because
        // it still holds the previous instance.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            tags = newTags;
            tagsAdapter.tags = tags;
        }

        tagsAdapter.notifyDataSetChanged();
        updateEmptyState();
        notifyFragmentsTagsChanged();
    }

    /**
     * REQUEST_TAGS replaces the whole list with the picker's JSON. Request codes 1, 10 and 3 each
     * carry a single tag in "pin", and the boolean "type" (true when absent) chooses between add
     * and remove.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == ChannelFormFragment.REQUEST_TAGS && resultCode == RESULT_OK && intent != null) {
            // A new array replaces tags here, so the adapter's reference is reassigned on the next
            // line.
            tags = CalronoHelper.parseJsonArray(intent.getStringExtra("tags"));
            tagsAdapter.tags = tags;
            tagsAdapter.notifyDataSetChanged();
            tagsRecyclerView.setAdapter(tagsAdapter);
            notifyFragmentsTagsChanged();
            updateEmptyState();
        } else if (requestCode == 1 && resultCode == RESULT_OK && intent != null) {
            boolean tagType = intent.getBooleanExtra("type", true);

            if (tagType)
                onTagAdded(intent.getStringExtra("pin"));
            else
                onTagRemoved(intent.getStringExtra("pin"));

        } else if (requestCode == 10 && resultCode == RESULT_OK && intent != null) {
            boolean tagType = intent.getBooleanExtra("type", true);

            if (tagType)
                onTagAdded(intent.getStringExtra("pin"));
            else
                onTagRemoved(intent.getStringExtra("pin"));
        } else if (requestCode == 3 && resultCode == RESULT_OK && intent != null) {
            boolean tagType = intent.getBooleanExtra("type", true);

            if (tagType)
                onTagAdded(intent.getStringExtra("pin"));
            else
                onTagRemoved(intent.getStringExtra("pin"));
        }
    }

    /**
     * The order matters. Views are bound first, the extras supply tagsType before the tabs are
     * chosen, the theme exists before the tabs are coloured, and the tags adapter exists before
     * any tag callback can touch it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_search);

        bindViews();
        readIntentExtras();
        setupToolbar();
        setupTagsRecycler();
        setupTabs();
        setupAddTagsListener();
        updateFromHeader();
    }

    /**
     * Relies on contentHelper, which setupToolbar created during onCreate.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_search, menu);

        getContentHelper().setNavigationIcon(androidx.core.content.ContextCompat.getDrawable(getApplicationContext(), R.drawable.back_arrow));

        getContentHelper().setStyledTitle(getApplicationContext().getString(R.string.search_tags));

        getContentHelper().setNavigationClickListener(this::onBackClicked);

        getContentHelper().tintMenuIcons(menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Linear scan comparing each entry's string form with tag. onTagAdded and onTagRemoved both
     * use it to guard their changes.
     */
    @Override
    public boolean containsField(String tag) {
        int tagsCount = tags.length();
        for (int i = 0; i < tagsCount; i++) {
            if (tags.optString(i).equals(tag)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getUserId() {
        // Returns null when no account details are loaded. org.json's optString gives an empty
        // string when "userId" is missing.
        return accountDetails != null ? accountDetails.optString("userId") : null;
    }

    @Override
    public String getScreenName() {
        return null;
    }

    @Override
    public boolean hasMoreFields() {
        return true;
    }

    @Override
    public boolean isEmptyForm() {
        return FieldSourceDefaults.isValid(this);
    }

    @Override
    public JSONArray getFieldList() {
        return FieldSourceDefaults.emptyFieldValues(this);
    }
}
