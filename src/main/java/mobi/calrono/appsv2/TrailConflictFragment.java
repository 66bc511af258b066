/*
 * Shows a tabbed screen with one tab per entry in the node's "comboActions". Each tab shows its
 * label and count, and its page is a WorkflowTrailFragment given copies of that action's nodes,
 * looked up by id in the host report. onCreateView runs the setup in a fixed order: bindViews sets
 * host before readArguments uses its toolbar, readArguments sets comboActions before the pager and
 * tabs read it, and the adapter is set before setupTabs asks for tabs. The root view is kept, so
 * this setup runs once per fragment instance.
 */
package mobi.calrono.appsv2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrailConflictFragment extends Fragment {
    View rootView;
    WorkflowActivity host;
    TabLayout tabLayout;
    ViewPager viewPager;
    JSONArray comboActions;
    JSONArray nodeData;
    JSONObject node;
    /**
     * createFragments adds to this list and never clears it, so it relies on the setup running
     * once.
     */
    List<WorkflowTrailFragment>fragments=new ArrayList<>();

    private void setupPager(){
        // Setting the limit to the number of tabs keeps every page alive while switching.
        viewPager.setOffscreenPageLimit(comboActions.length());
        viewPager.setAdapter(new TabPagerAdapter(getChildFragmentManager(), createFragments()));
    }

    private void setupTabs() {
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // setupWithViewPager builds the tabs from the adapter, so getTabAt(i) finds a tab for each
        // action.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.calrono_title));

        for(int i=0;i<comboActions.length();i++){
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            // A missing "count" shows as an empty string.
            tab.setCustomView(createTabView(comboActions.optJSONObject(i).optString("lbl"),comboActions.optJSONObject(i).optString("count")));
        }
    }

    private void setupNavigationIcon(){
        host.getToolbar().setNavigationIcon(ContextCompat.getDrawable(host,R.drawable.ic_arrow_back_ios_black_24dp));
    }

    private void setupNavigationClick(){
        host.getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back navigation is handled by the host activity.
                host.handleBack();
            }
        });
    }

    private List<WorkflowTrailFragment>createFragments(){
        // Reset here, then filled with every tab's node copies in tab order.
        nodeData=new JSONArray();
        for(int i=0;i<comboActions.length();i++)
            fragments.add(newNodeFragment(loadNodes(comboActions.optJSONObject(i).optJSONArray("nodes"))));
        return fragments;
    }

    private void readArguments(){
        Bundle bundle=getArguments();
        // The arguments must hold "node" as JSON with a "comboActions" array, plus a "title".
        node=CalronoHelper.parseJson(bundle.getString("node"));
        comboActions=node.optJSONArray("comboActions");
        host.getToolbar().setTitle(bundle.getString("title"));
    }

    private JSONArray loadNodes(JSONArray ids){
        JSONArray array=new JSONArray();
        for(int i=0;i<ids.length();i++) {
            JSONObject node = host.getReport().optJSONObject("nodes").optJSONObject(ids.optString(i));
            // Re-parsing the node's text gives each tab its own object rather than the report's
            // own entry.
            JSONObject object=CalronoHelper.parseJson(node.toString());
            array.put(object);
            nodeData.put(object);
        }
        return array;
    }

    private View createTabView(String lbl, String value){
        View view= LayoutInflater.from(getContext()).inflate(R.layout.wf_custom_tab_layout, null);
        TextView TVLbl = (TextView) view.findViewById(R.id.TVLbl);
        TextView TVCount = (TextView) view.findViewById(R.id.TVCount);
        TVLbl.setText(lbl);
        TVCount.setText(value);
        return view;
    }

    private WorkflowTrailFragment newNodeFragment(JSONArray array){
        WorkflowTrailFragment fragment=new WorkflowTrailFragment();
        Bundle args=new Bundle();
        args.putString("nodes",array.toString());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Serves the prebuilt list, so getItem always returns the same fragment instance for a
     * position.
     */
    class TabPagerAdapter extends FragmentStatePagerAdapter {
        public List<WorkflowTrailFragment> fragments;

        public TabPagerAdapter(FragmentManager fm, List<WorkflowTrailFragment>fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return this.fragments.get(position);
        }
    }



    private void bindViews() {
        viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabLayout);
        // The hosting activity must be a WorkflowActivity, or this cast fails.
        host=(WorkflowActivity)getActivity();
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning the kept view on later calls avoids adding a second set of pages and tabs.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.workflow_trail_conflict_details, null, false);
            setHasOptionsMenu(true);
            bindViews();
            setupNavigationIcon();
            readArguments();
            setupPager();
            setupTabs();
            setupNavigationClick();

        }
        return rootView;
    }
}
