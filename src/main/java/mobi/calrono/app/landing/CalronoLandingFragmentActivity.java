/*
 * Sets up the landing pager in onCreate: it loads the synced app list, binds the profile picture,
 * builds the five tab fragments in a fixed order and picks the first tab from the launch intent.
 * firstTab and finishUpdate both rely on the tab order from createTabs, and finishUpdate treats
 * position 3 as Messages. The profile section opens AccountSwitcherDialog, and switchAccount
 * replaces this activity with a landing page for the given account. The FieldSource methods only
 * forward to FieldSourceDefaults.
 */
package mobi.calrono.app.landing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import mobi.calrono.app.CalronoAccountsBaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.myday.CalronoMyDayFragment;
import mobi.calrono.app.myday.MoreFragment;
import mobi.calrono.app.newfeeds.FeedListFragment;
import mobi.calrono.app.systemapps.messaging.MessageInboxFragment;
import mobi.calrono.appsv2.FieldSource;
import mobi.calrono.appsv2.FieldSourceDefaults;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The landing page: My Day, the feed, the app grid, messages and More as tabs of one pager, under a
 * toolbar whose profile picture opens the account switcher.
 */
public class CalronoLandingFragmentActivity extends CalronoAccountsBaseActivity implements FieldSource {
    public View fakeShadow;
    public View profileSection;
    /**
     * Replaced in onCreate by the result of loadAppList.
     */
    public List<JSONObject> appList = new ArrayList<>();
    /**
     * Set when the page is opened from a dashboard notification; More then shows its dashboards.
     */
    public boolean hasUnread;
    NonSwipeableViewPager viewPager;

    /**
     * The apps that the last sync stored in the account's preferences (one JSON value per app id),
     * sorted by name.
     */
    public static List<JSONObject> loadAppList(SharedPreferences prefs, Context context, String accountId) {
        List<JSONObject> apps = new ArrayList<>();
        // Every preference entry is tried. Values that are not strings, whose parsed object is
        // null, or that lack "_id" are skipped, so other settings kept in the same preferences
        // drop out.
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            JSONObject app = entry.getValue() instanceof String ? CalronoHelper.parseJson((String) entry.getValue()) : null;
            if (app != null && app.has("_id")) apps.add(app);
        }
        // The sort ignores case and treats a missing name as an empty string, so such apps come
        // first. For example, "beta", "Alpha" and a nameless app sort as nameless, "Alpha",
        // "beta".
        Collections.sort(apps, (a, b) -> a.optString("appname").compareToIgnoreCase(b.optString("appname")));
        return apps;
    }

    /**
     * Makes accountId the current account, as the sign-in's account list does, and opens its
     * landing page in place of this one.
     */
    public void switchAccount(String accountId) {
        // The chosen account's stored details become the current user details before the account
        // id is recorded and the account JSON is rebuilt.
        CacheStore.putUserDetails(this, CacheStore.getJsonObject(this, "userDetails_" + accountId));
        CacheStore.put(this, "currentAccountId", accountId);
        accountDetails = CalronoHelper.buildAccountJson(this, accountId);
        Intent intent = new Intent(this, CalronoLandingFragmentActivity.class);
        intent.putExtra("accountDetailsDto", accountDetails.toString());
        intent.putExtra("calronoLandingPage", true);
        startActivity(intent);
        // Finishing removes this page, so Back does not return to the previous account's landing
        // page.
        finish();
    }

    private void openAccountSwitcher(View anchor) {
        int[] location = new int[2];
        // location[1] is the anchor's top edge in screen coordinates, and it is passed along with
        // the anchor's height.
        anchor.getLocationOnScreen(location);
        Bundle args = new Bundle();
        args.putString("accounts", CacheStore.getAccountDetails(this).toString());
        args.putString("current_account", getAccountId());
        args.putFloat("height", anchor.getHeight());
        args.putFloat("position_y", location[1]);
        AccountSwitcherDialog dialog = new AccountSwitcherDialog();
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "accounts");
    }

    private List<Fragment> createTabs() {
        List<Fragment> tabs = new ArrayList<>();
        // The order here fixes tab positions 0 to 4, which firstTab and finishUpdate depend on.
        tabs.add(new CalronoMyDayFragment());
        tabs.add(new FeedListFragment());
        tabs.add(new AppListFragment());
        MessageInboxFragment inbox = new MessageInboxFragment();
        Bundle args = new Bundle();
        args.putString("account", accountDetails.toString());
        inbox.setArguments(args);
        tabs.add(inbox);
        tabs.add(new MoreFragment());
        return tabs;
    }

    /**
     * A notification's "type" (a PushNotyType, or its text) picks the tab that opens first.
     */
    private int firstTab() {
        // Without extras the type is null, and String.valueOf turns it into the text "null", which
        // falls through to tab 0.
        Object type = getIntent().getExtras() == null ? null : getIntent().getExtras().get("type");
        String typeName = String.valueOf(type);
        // hasUnread is set here as a side effect, so it is only correct after onCreate has called
        // this method.
        hasUnread = "dashboard".equals(typeName);
        switch (typeName) {
            case "feed": return 1;
            case "message": return 3;
            case "dashboard": return 4;
            default: return 0;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calrono_landing);
        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        fakeShadow = findViewById(R.id.fakeShadow);
        profileSection = findViewById(R.id.profileSection);
        viewPager = findViewById(R.id.viewPager);
        TabLayout tabLayout = findViewById(R.id.tabLayout);

        appList = loadAppList(CalronoHelper.getEirisPrefs(this, getAccountId()), this, getAccountId());
        FeedViewUtils.bindProfilePicOnly(profileSection,
                FeedViewUtils.buildOwnerJson(this, getAccountId()).optJSONObject("owner"));
        profileSection.setOnClickListener(this::openAccountSwitcher);

        final List<Fragment> tabs = createTabs();
        final String[] titles = getResources().getStringArray(R.array.landing_tabs);
        // A limit equal to the tab count keeps all five tab fragments alive while the user
        // switches tabs.
        viewPager.setOffscreenPageLimit(tabs.size());
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return tabs.get(position);
            }

            @Override
            public int getCount() {
                return tabs.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // The landing_tabs array needs at least one entry per tab, or this index is out of
                // range.
                return titles[position];
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                Fragment fragment = (Fragment) super.instantiateItem(container, position);
                // After a recreate, the pager returns the existing fragments from the fragment
                // manager. Storing them here keeps tabs pointing at the fragments actually shown,
                // not at the fresh instances built by createTabs.
                tabs.set(position, fragment);
                return fragment;
            }

            @Override
            public void finishUpdate(ViewGroup container) {
                super.finishUpdate(container);
                // MessageInboxFragment hides its new-chat button; it shows while Messages is the current tab.
                if (viewPager.getCurrentItem() == 3) {
                    ((FloatingActionButton) tabs.get(3).requireView().findViewById(R.id.fab_btn)).show();
                }
            }
        });
        tabLayout.setupWithViewPager(viewPager);
        // This runs after the adapter and tab layout are set up. Passing false jumps to the tab
        // without the scroll animation.
        viewPager.setCurrentItem(firstTab(), false);
    }

    @Override
    public String getScreenName() {
        return "landing";
    }

    @Override
    public boolean hasMoreFields() {
        // The four FieldSource methods pass this activity to FieldSourceDefaults and keep no field
        // state of their own.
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
}
