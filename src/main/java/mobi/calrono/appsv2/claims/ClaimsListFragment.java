/*
 * Hosts a tabbed pager with a my-claims tab that is always present and an inbox tab that is added
 * only when the cached user details mark the user as a manager. Each tab keeps its own filter
 * JSON. The toolbar filter action opens AppReportFilterActvity with the current tab's filter
 * metadata and stored filter, and onActivityResult stores the returned filter and passes its data
 * to the visible tab's fragment. The filter icon shows as active whenever the relevant filter
 * object has any key. The layout is built once and kept in rootView.
 */
package mobi.calrono.appsv2.claims;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.systemapps.travelreimbursement.ui.ClaimsInboxFragment;
import mobi.calrono.appsv2.filter.AppReportFilterActvity;
import mobi.calrono.appsv2.WorkflowActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClaimsListFragment extends Fragment {
    View rootView;
    WorkflowActivity activity;
    Context context;
    TabLayout tabLayout;
    ViewPager viewPager;
    TabPagerAdapter pagerAdapter;
    /**
     * Backs the pager adapter; list order gives tab positions, with one entry for non-managers and
     * two for managers.
     */
    List<Fragment> fragments = new ArrayList<Fragment>();
    static int filterRequestCode = 1;
    /**
     * Points at the visible tab's filter when the filter screen opens and is replaced by the
     * filter it returns.
     */
    JSONObject currentFilter = new JSONObject();
    JSONObject myClaimsFilter = new JSONObject();
    JSONObject inboxFilter = new JSONObject();
    private MenuItem filterItem;
    MyClaimsFragment myClaimsFragment;
    ClaimsInboxFragment inboxFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.rmb_inbox, container, false);
            activity = (WorkflowActivity) getActivity();
            context = activity.getApplicationContext();
            setHasOptionsMenu(true);

            bindViews();
            setupTabs();

        }
        return rootView;
    }

    /**
     * The tab is told apart by the class of the page's fragment: the my-claims tab uses the
     * config's "filters", any other tab uses "manager_filters".
     */
    private void openFilter() {
        JSONArray filters = null;

        int position = viewPager.getCurrentItem();
        Fragment frag = pagerAdapter.getItem(position);
        if(frag instanceof MyClaimsFragment) {
            currentFilter = myClaimsFilter;
            filters = activity.getAppJson().optJSONArray("filters");
        }
        else {
            currentFilter = inboxFilter;
            filters = activity.getAppJson().optJSONArray("manager_filters");
        }
        if (filters != null) {
            Intent intent = new Intent(activity, AppReportFilterActvity.class);
            intent.putExtra("filterMeta", filters.toString());
            intent.putExtra("appId", activity.getAppId());
            intent.putExtra("filter", currentFilter.toString());
            startActivityForResult(intent, filterRequestCode);
        } else {
            Toast.makeText(activity, "", Toast.LENGTH_LONG).show();
        }
    }

    private void bindViews(){
        tabLayout = rootView.findViewById(R.id.tab_selector);
        viewPager = rootView.findViewById(R.id.view_pager);
    }

    /**
     * With no cached user details, isManager stays 0 and only the my-claims tab exists, with the
     * tab bar hidden.
     */
    private void setupTabs() {
        fragments.add(myClaimsFragment = new MyClaimsFragment());
        JSONObject userDetails = CacheStore.getJsonObject(context, "userDetails_" + activity.accountId);
        int isManager = 0;
        if (userDetails != null)
            isManager = userDetails.optInt("isManager", 0);

        // The inbox tab is only shown to managers
        if (isManager == 0)
            tabLayout.setVisibility(View.GONE);
        else {
            fragments.add(inboxFragment = new ClaimsInboxFragment());
            // For managers the limit is 2 - 1 = 1, so the page next to the visible one is kept
            // alive while the other tab is shown.
            viewPager.setOffscreenPageLimit(fragments.size() - 1);
        }

        pagerAdapter = new TabPagerAdapter(activity.getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Fragment frag = pagerAdapter.getItem(position);
                if(frag instanceof MyClaimsFragment) {
                    updateFilterIcon(myClaimsFilter);
                }
                else{
                    updateFilterIcon(inboxFilter);
                }
            }

            @Override
            public void onPageScrollStateChanged(int position) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
        });
        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.calrono_title));
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The "data" extra drives the icon and the fragment's filtering, while the "filter" extra
        // is kept so the filter screen can reopen with it.
        if (requestCode == filterRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                int curPos = viewPager.getCurrentItem();
                JSONObject dataFilter = CalronoHelper.parseJson(data.getStringExtra("data"));
                currentFilter = CalronoHelper.parseJson(data.getStringExtra("filter"));
                updateFilterIcon(dataFilter);

                Fragment curFrag = pagerAdapter.getItem(curPos);
                if(curFrag instanceof MyClaimsFragment) {
                    myClaimsFilter = currentFilter;
                    myClaimsFragment.setFilters(dataFilter);
                }
                else{
                    inboxFilter = currentFilter;
                    inboxFragment.applyFilters(dataFilter);
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.rmb_inbox_menu, menu);
        filterItem = menu.findItem(R.id.action_filter);

        activity.getContentHelper().setMenu(menu);
        activity.getContentHelper().setNavigationIcon(ContextCompat.getDrawable(activity, R.drawable.back));
        activity.getContentHelper().setNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.handleBack();
            }
        });
        activity.getContentHelper().setTitle(activity.getAppJson().optString("appname"));
        // The menu can be built before setupTabs has run, so the icon is only updated once the
        // adapter and tabs exist.
        if(pagerAdapter != null && tabLayout != null) {
            Fragment frag = pagerAdapter.getItem(tabLayout.getSelectedTabPosition());
            if (frag instanceof MyClaimsFragment)
                updateFilterIcon(myClaimsFilter);
            else
                updateFilterIcon(inboxFilter);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_filter) {
            openFilter();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing until onCreateOptionsMenu has found the filter item.
     */
    public void updateFilterIcon(JSONObject dataFilter) {
        if (filterItem != null) {
            if (dataFilter.length() > 0)
                filterItem.setIcon(ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.filter_icon_active));
            else
                filterItem.setIcon(ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.filter_icon));

            activity.getContentHelper().tintDrawable(filterItem.getIcon());
        }
    }

    /**
     * getItem returns the fragments already in the list instead of creating new ones, and a null
     * saveState means the pager saves no page state of its own.
     */
    private class TabPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Two titles are built at construction, which needs context to be set first; when there is
         * only one fragment, only the first title is used.
         */
        String[] tabTitles = new String[]{context.getString(R.string.my_claims), context.getString(R.string.inbox)};

        TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

    }
}
