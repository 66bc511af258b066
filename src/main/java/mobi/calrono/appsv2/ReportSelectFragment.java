/*
 * Shows one ReportCardFragment per report id in a swipeable pager. The ids come either from a JSON
 * "nodes" argument or, when get_report_from_db is true, from the user leaf nodes of a report that
 * AppDatabase loads in the background. In the database case the loaded report is also set on the
 * activity and pushed onto its page stack first. loadReportFragments must fill reportFragments
 * before setupPager attaches the adapter, because the adapter reads pages from that list and takes
 * its count from nodes. The view is built once and kept in rootView.
 */
package mobi.calrono.appsv2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.AsyncRunner;
import mobi.calrono.app.util.TaskCallback;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportSelectFragment extends Fragment {

    View rootView;
    ViewPager viewPager;
    JSONArray nodes;
    WorkflowActivity activity;
    public List<ReportCardFragment> reportFragments = new ArrayList<ReportCardFragment>();

    /**
     * Appends one card per node, passing the id at index i as "reportId"; optString gives an empty
     * string for a missing value. It runs once per built view, so no page is duplicated.
     */
    private void loadReportFragments() {
        for(int i=0; i<nodes.length(); i++) {
            ReportCardFragment fragment = new ReportCardFragment();
            Bundle info = new Bundle();
            info.putString("reportId", nodes.optString(i));
            fragment.setArguments(info);
            reportFragments.add(fragment);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.report_select_fragment, null, false);
            viewPager = (ViewPager) rootView.findViewById(R.id.pager);
            setHasOptionsMenu(true);

            activity = (WorkflowActivity) getActivity();
            new PageConfig(activity.getAppJson());
            // A missing flag reads as false and falls to the nodes-argument branch.
            if(getArguments().containsKey("get_report_from_db") && getArguments().getBoolean("get_report_from_db")) {
                Bundle arguments = getArguments();
                final String id = arguments.getString("_id");
                final String tempReportId = arguments.getString("temporary_report_id");
                final boolean isOfflineApp = arguments.getBoolean("is_offline_app");
                Void[] voids = {};
                new AsyncRunner().execute(new TaskCallback<JSONObject, Void>() {

                    @Override
                    public JSONObject runInBackground(Void... args) {
                        AppDatabase appDatabase = AppDatabase.getInstance(activity.getApplicationContext());
                        return appDatabase.getMetaJson(isOfflineApp, activity.getAppId(),
                                                activity.getAccountId(), id, tempReportId);
                    }

                    @Override
                    public void onResult(JSONObject result) {
                        // The order matters: the report is set and stacked before its leaf nodes
                        // are read, and the fragments exist before the pager gets its adapter.
                        activity.setReport(result);
                        activity.pageStack.add(result);
                        nodes = activity.getUserLeafNodes(result);
                        loadReportFragments();
                        setupPager();
                    }

                    // Errors are ignored, so on failure the pager never gets an adapter and stays
                    // empty.
                    @Override
                    public void onError(Throwable ex) {

                    }
                }, voids);
            } else {
                nodes = CalronoHelper.parseJsonArray(getArguments().getString("nodes"));
                loadReportFragments();
                setupPager();
            }

        }
        return rootView;
    }

    private void setupPager() {
        // Keeps every card alive. ViewPager raises a limit below 1, such as zero nodes, to 1.
        viewPager.setOffscreenPageLimit(nodes.length());
        ReportPagerAdapter adapter = new ReportPagerAdapter();
        viewPager.setAdapter(adapter);
    }

    /**
     * getCount reads nodes and getItem reads reportFragments; the two match because
     * loadReportFragments creates exactly one fragment per node.
     */
    class ReportPagerAdapter extends FragmentStatePagerAdapter {

        public ReportPagerAdapter() {
            super(activity.getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            return reportFragments.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return nodes.length();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        activity.getContentHelper().setTitle(activity.getAppName());
        // Tapping the toolbar opens the app page with empty arguments, and the navigation icon
        // goes back through handleBack.
        activity.toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.openAppPage(new Bundle());
            }
        });
        activity.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.handleBack();
            }
        });
    }

}
