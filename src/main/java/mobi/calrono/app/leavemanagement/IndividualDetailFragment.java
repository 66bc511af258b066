/*
 * Shows a person's leave details as two tabbed pages, the applied leaves list and the leave
 * balance, inside a pager with styled tabs. The view is built once and kept in rootView, and
 * building it calls loadLeaves with no filters. loadLeaves shows the locally stored inbox and
 * balance when the profile held by the shared LeaveViewModel belongs to the signed-in user.
 * Otherwise, when a network is available, it posts a request built by buildLeaveRequest. The reply
 * comes back through onLeavesLoaded, which feeds both pages.
 */
package mobi.calrono.app.leavemanagement;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.feeds.PostToServerTask;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.leavemanagement.Fragment.AppliedLeavesFragment;
import mobi.calrono.app.leavemanagement.Fragment.UserLeaveBalanceFragment;
import mobi.calrono.app.leavemanagement.viewmodel.LeaveViewModel;
import mobi.calrono.appsv2.theme.GreenTheme;
import mobi.calrono.appsv2.theme.TabUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class IndividualDetailFragment extends Fragment {

    View rootView;
    BaseActivity hostActivity;
    LeavePagerAdapter pagerAdapter;
    ViewPager pager;
    TabLayout tabLayout;
    Context appContext;

    /**
     * Inbox and balance arrays read from the local database when the signed-in user's own leaves
     * are shown.
     */
    private JSONArray inboxLeaves;
    public JSONArray leaveList;
    LeaveViewModel viewModel;
    /**
     * Both pages are created in onCreateView, and loadLeaves and onLeavesLoaded need them to exist
     * before they run.
     */
    public AppliedLeavesFragment leaveListFragment;
    public UserLeaveBalanceFragment balanceFragment;

    GreenTheme indicatorHelper;

    public IndividualDetailFragment() {
        // Required empty public constructor
    }

    /**
     * Parses the "status" and "leave" strings into JSON arrays and stores them under "status" and
     * "type".
     */
    private JSONObject buildFilters(final JSONObject request) {
        JSONObject filtersObj = new JSONObject();

        final JSONArray statuses = CalronoHelper.parseJsonArray(request.optString("status"));
        final JSONArray leaveTypes = CalronoHelper.parseJsonArray(request.optString("leave"));

        CalronoHelper.putSafe(filtersObj, "status", statuses);
        CalronoHelper.putSafe(filtersObj, "type", leaveTypes);

        return filtersObj;
    }

    /**
     * Only a 200 reply whose "success" flag is true changes the shown data. Any other code, or success
     * false, only stops the refresh indicator and leaves the data as it was.
     */
    private void onLeavesLoaded(final JSONObject params, String response, int code) {

        // Refreshing stops first, so it ends on every reply, whatever the code.
        leaveListFragment.setRefreshing(false);

        if (code == 200) {

            final JSONObject respObj = CalronoHelper.parseJson(response);

            if (respObj.optBoolean("success")) {

                // Filters are applied before the list is redrawn from the "result" array. The
                // "leaves" array then goes both to the list's temporary balance and to the balance
                // page.
                leaveListFragment.applyFilterResponse(params);
                leaveListFragment.displayLeaves(CalronoHelper.parseJsonArray(respObj.optString("result")));

                final JSONArray leaveList = CalronoHelper.parseJsonArray(respObj.optString("leaves"));

                leaveListFragment.setTempBalance(leaveList);
                balanceFragment.setLeaves(leaveList);
            }
        }
    }

    /**
     * Restyles the tabs whenever a page is selected, so the highlighted tab follows swipes as well
     * as taps.
     */
    private void setupPager() {
        pager.setOffscreenPageLimit(2);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                TabUtils.TabStyler.styleTabs(tabLayout, position, indicatorHelper);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        appContext = getActivity().getApplicationContext();


        // rootView survives when the fragment's view is torn down and recreated, so the pages,
        // adapter and listeners are set up only on the first call, and later calls return the same
        // view.
        if (rootView == null) {
            final ArrayList<Fragment> fragments = new ArrayList<>();
            rootView = inflater.inflate(R.layout.fragment_individual_detail_screen, container, false);
            hostActivity = (BaseActivity) getActivity();

            viewModel = ViewModelProviders.of(getActivity()).get(LeaveViewModel.class);
            pager = rootView.findViewById(R.id.view_pager);

            tabLayout = rootView.findViewById(R.id.tab_layout);

            indicatorHelper = new GreenTheme(appContext);

            fragments.add(leaveListFragment = new AppliedLeavesFragment());
            leaveListFragment.setTargetFragment(this, 4);

            fragments.add(balanceFragment = new UserLeaveBalanceFragment());


            pagerAdapter = new LeavePagerAdapter(getActivity().getSupportFragmentManager());
            pagerAdapter.setFragments(fragments);

            pager.setAdapter(pagerAdapter);
            pager.setEnabled(true);

            // Set up the tabs
            tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.calrono_title));
            tabLayout.setupWithViewPager(pager);

            // Tab titles are given in the same order the fragments were added: the list first, the
            // balance second.
            TabUtils.TabStyler.setupTabs(tabLayout, appContext, new String[]{getString(R.string.leave_tab), getString(R.string.leave_balance)}, 0, indicatorHelper);

            // Starts with no filters; both pages exist by now, which loadLeaves needs.
            loadLeaves(null);

            setupPager();

            pager.addOnPageChangeListener(
                    new ViewPager.OnPageChangeListener() {

                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                        }

                        @Override
                        public void onPageSelected(int position) {

                            Log.i("page", "onPageScrolled: " + position);
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {

                        }
                    }
            );

        }

        return (rootView);
    }


    /**
     * Wraps the request as "url" plus "data", where data holds the profile's userId and, only when
     * params are given and either filter array is non-empty, a "filters" object. For example, one
     * status and no leave types still adds filters, while two empty arrays add nothing.
     */
    public JSONObject buildLeaveRequest(final JSONObject params) {
        final JSONObject reqObj = new JSONObject();
        final JSONObject dataObj = new JSONObject();
        final JSONArray statuses;
        final JSONArray leaveTypes;

        CalronoHelper.putSafe(reqObj, "userId", viewModel.getUserProfile().getId());

        if (params != null) {
            // build filters object for request.
            final JSONObject filtersObj = buildFilters(params);
            leaveTypes = CalronoHelper.parseJsonArray(params.optString("leave"));
            statuses = CalronoHelper.parseJsonArray(params.optString("status"));

            if (filtersObj.optJSONArray("status").length() != 0 || filtersObj.optJSONArray("type").length() != 0) {
                CalronoHelper.putSafe(reqObj, "filters", filtersObj);
            }
        }

        CalronoHelper.putSafe(dataObj, "url",  AppConstants.baseUrl + "leave/reportee/get-applied-leaves/");
        CalronoHelper.putSafe(dataObj, "data", reqObj);

        return dataObj;
    }

    public void loadLeaves(final JSONObject params) {

        JSONObject reqObj;

        leaveListFragment.setRefreshing(true);

        // When the viewed profile belongs to the signed-in user, the list and balance come from
        // the local database and no request is sent.
        if (hostActivity.getUserId().equals(viewModel.getUserProfile().getId())) {
            AppDatabase dbHandler = AppDatabase.getInstance(appContext);
            inboxLeaves = dbHandler.getLeaveInbox("UserLeaveInbox");
            leaveList = dbHandler.getLeaveBalance();
            leaveListFragment.displayLeaves(inboxLeaves);
            balanceFragment.setLeaves(leaveList);
        }

        // A server request goes out only for another person's profile and only with a network
        // available; any other case stops refreshing at once. The callback keeps params so that
        // the reply applies the same filters.
        if (NetworkUtils.isNetworkAvailable(appContext) && !viewModel.getUserProfile().getId().equals(hostActivity.getUserId())) {
            reqObj = buildLeaveRequest(params);

            (new PostToServerTask(appContext, (response, code) -> onLeavesLoaded(params, response, code), 2)).execute(reqObj);
        } else {
            leaveListFragment.setRefreshing(false);
        }
    }

}
