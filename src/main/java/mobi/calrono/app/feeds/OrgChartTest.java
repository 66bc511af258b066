/*
 * Shows an org chart as three horizontal pagers stacked as rows: managers, colleagues and
 * reportees. Each page is a fragment for one employee and takes a third of the pager's width.
 * loadOrgChart posts the account, user, focused user and an optional list of wanted groups to the
 * organization endpoint. A successful reply replaces each row it contains and caches the arrays.
 * Choosing a colleague loads that person's reportees, and navigate shifts the rows up or down
 * using the cached arrays before fetching the row that is now missing.
 */
package mobi.calrono.app.feeds;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrgChartTest extends AppCompatActivity {

    public ViewPager firstPager;
    public ViewPager secondPager;
    public ViewPager thirdPager;
    /**
     * Last arrays received or shifted in for each row; navigate builds adapters from them, and
     * they stay null until a reply or a shift sets them.
     */
    JSONArray managers;
    JSONArray colleagues;
    JSONArray reportees;

    /**
     * Kept so setColleagues and setReportees can clear the old list and onPageSelected can look up
     * employee ids.
     */
    ChartPagerAdapter firstAdapter;
    ChartPagerAdapter secondAdapter;
    ChartPagerAdapter thirdAdapter;

    /**
     * Builds one fragment per array element, recording its index and the row mode: 1 for managers,
     * 2 for colleagues and 3 for reportees, as the set methods pass them. data must not be null,
     * and an element that is not an object leaves employee null.
     */
    private List<OrgChartFragment> buildItems(JSONArray data, int mode) {
        List<OrgChartFragment> items = new ArrayList<>();
        OrgChartFragment item;

        for (int i = 0; i < data.length(); i++) {
            item = new OrgChartFragment();
            item.employee = data.optJSONObject(i);
            item.position = i;
            item.mode = mode;

            items.add(item);
        }

        return items;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_org_chart_test);

        firstPager = (ViewPager)findViewById(R.id.viewPager1);
        secondPager = (ViewPager)findViewById(R.id.viewPager2);
        thirdPager = (ViewPager)findViewById(R.id.viewPager3);

        // Each pager gets an empty adapter first, so all three have one before any data arrives.
        firstAdapter = new ChartPagerAdapter(getSupportFragmentManager(), buildItems(new JSONArray(), 0));
        secondAdapter = new ChartPagerAdapter(getSupportFragmentManager(), buildItems(new JSONArray(), 0));
        thirdAdapter = new ChartPagerAdapter(getSupportFragmentManager(), buildItems(new JSONArray(), 0));

        // Run on an empty array so the first pager also gets its page listener from the start.
        setManagers(new JSONArray());

        firstPager.setAdapter(firstAdapter);
        secondPager.setAdapter(secondAdapter);
        thirdPager.setAdapter(thirdAdapter);

        // The first load sends no "get" list and uses the fixed fallback for the focused user.
        loadOrgChart("", 1, new JSONArray());
    }

    public void loadOrgChart(String focusedUserId, final int mode, JSONArray getData) {
        // Falls back to a fixed user when none is focused
        if(focusedUserId.equals(""))
            focusedUserId = "54ad099ce72f450e1c153bd9";

        String url = AppConstants.baseUrl + "calrono/organization/";

        JSONObject request = new JSONObject();
        JSONObject data = new JSONObject();

        CalronoHelper.putSafe(data, "accountId", FeedViewUtils.getCurrentAccountId(getApplicationContext()));
        CalronoHelper.putSafe(data, "userId", FeedViewUtils.getUserId(getApplicationContext()));
        // "get" is sent only when non-empty, so the first load omits it.
        if(getData.length() > 0)
            CalronoHelper.putSafe(data, "get", getData);
        if(focusedUserId != null)
            CalronoHelper.putSafe(data, "focused_user", focusedUserId);

        CalronoHelper.putSafe(request, "url", url);
        CalronoHelper.putSafe(request, "data", data);

        new PostToServerTask(getApplicationContext(), new PostCallback() {
            @Override
            public void onResult(String result, int responseCode) {
                // Only a 200 reply with success true changes anything. Each group present replaces
                // its row and cached field, and missing groups leave their row as it was; a reply
                // with only "reportees" refreshes just the bottom row.
                if(responseCode == 200) {
                    JSONObject response = CalronoHelper.parseJson(result);
                    if (response.optBoolean("success")) {
                        JSONObject resultObj = response.optJSONObject("result");

                        if(resultObj.optJSONArray("managers") != null) {
                            setManagers(resultObj.optJSONArray("managers"));
                            managers = resultObj.optJSONArray("managers");
                        }
                        if(resultObj.optJSONArray("colleagues") != null)  {
                            setColleagues(resultObj.optJSONArray("colleagues"));
                            colleagues = resultObj.optJSONArray("colleagues");
                        }
                        if(resultObj.optJSONArray("reportees") != null) {
                            setReportees(resultObj.optJSONArray("reportees"));
                            reportees = resultObj.optJSONArray("reportees");
                        }
                    }
                }
            }
        }, 2).execute(request);
    }


    /**
     * Replaces the top row and attaches a listener that only logs the selected page.
     */
    public void setManagers(JSONArray data) {
        firstAdapter = new ChartPagerAdapter(getSupportFragmentManager(), buildItems(data, 1));
        firstPager.setAdapter(firstAdapter);

        firstPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int position) {

            }

            /**
             * This method will be invoked when the current page is scrolled, either as part
             * of a programmatically initiated smooth scroll or a user initiated touch scroll.
             *
             * @param position             Position index of the first page currently being displayed.
             *                             Page position+1 will be visible if positionOffset is nonzero.
             * @param positionOffset       Value from [0, 1) indicating the offset from the page at position.
             * @param positionOffsetPixels Value in pixels indicating the offset from position.
             */
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.v("pos", "" + position);
            }
        });
    }

    /**
     * The old item list is cleared before the adapter is replaced, and the bottom row is emptied
     * so it shows no reportees of a colleague who is no longer selected. Selecting a colleague
     * then asks for that person's reportees.
     */
    public void setColleagues(JSONArray data) {
        if(secondAdapter != null)
            secondAdapter.items.clear();
        secondAdapter = new ChartPagerAdapter(getSupportFragmentManager(), buildItems(data, 2));
        secondPager.setAdapter(secondAdapter);
        setReportees(new JSONArray());

        secondPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int position) {

            }

            /**
             * This method will be invoked when the current page is scrolled, either as part
             * of a programmatically initiated smooth scroll or a user initiated touch scroll.
             *
             * @param position             Position index of the first page currently being displayed.
             *                             Page position+1 will be visible if positionOffset is nonzero.
             * @param positionOffset       Value from [0, 1) indicating the offset from the page at position.
             * @param positionOffsetPixels Value in pixels indicating the offset from position.
             */
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.v("pos", "" + position);
                // Uses the "_id" of the selected colleague; an empty string makes loadOrgChart
                // fall back to the fixed user.
                String userId = secondAdapter.getEmployeeId(position);

                JSONArray getData = new JSONArray();
                getData.put("reportees");

                loadOrgChart(userId, 3, getData);
            }
        });
    }

    public void setReportees(JSONArray data) {
        if(thirdAdapter != null)
            thirdAdapter.items.clear();
        thirdAdapter = new ChartPagerAdapter(getSupportFragmentManager(), buildItems(data, 3));
        thirdPager.setAdapter(thirdAdapter);
    }

    /**
     * Moves the chart by one level. Mode 3 moves down: colleagues become the top row and reportees
     * the middle row, with the given position selected, and the bottom row stays until the reply
     * for id's reportees replaces it. Mode 1 moves up: managers become the middle row and
     * colleagues the bottom row, then id's managers are fetched. Any other mode does nothing.
     */
    public void navigate(int mode, String id , int position) {
        if(mode == 3) {
            firstAdapter = new ChartPagerAdapter(getSupportFragmentManager(), buildItems(colleagues, 1));
            firstPager.setAdapter(firstAdapter);

            secondAdapter = new ChartPagerAdapter(getSupportFragmentManager(), buildItems(reportees, 2));
            secondPager.setAdapter(secondAdapter);
            secondPager.setCurrentItem(position);

            // The cached arrays shift in the same order as the rows, so a later navigate reads the
            // rows now on screen.
            managers = colleagues;
            colleagues = reportees;

            JSONArray getData = new JSONArray();
            getData.put("reportees");

            loadOrgChart(id, 3, getData);
        } else if(mode == 1) {

            secondAdapter = new ChartPagerAdapter(getSupportFragmentManager(), buildItems(managers, 2));
            secondPager.setAdapter(secondAdapter);
            secondPager.setCurrentItem(position);

            thirdAdapter = new ChartPagerAdapter(getSupportFragmentManager(), buildItems(colleagues, 3));
            thirdPager.setAdapter(thirdAdapter);

            reportees = colleagues;
            colleagues = managers;

            JSONArray getData = new JSONArray();
            getData.put("managers");

            loadOrgChart(id, 1, getData);
        }
    }

    /**
     * Pager adapter showing one row of the org chart: managers, colleagues or reportees
     */
    class ChartPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * The list held by this adapter; setColleagues and setReportees clear it when they replace
         * the adapter.
         */
        List<OrgChartFragment> items;

        public ChartPagerAdapter(FragmentManager fm, List<OrgChartFragment> items) {
            super(fm);
            this.items = items;
        }
        /**
         * Return the Fragment associated with a specified position.
         *
         * @param position
         */
        @Override
        public Fragment getItem(int position) {
            return items.get(position);
        }

        /**
         * Return the number of views available.
         */
        @Override
        public int getCount() {
            return items.size();
        }

        public String getEmployeeId(int position) {
            // optString gives an empty string when the employee has no "_id".
            return items.get(position).employee.optString("_id");
        }

        public boolean hasManager(int position) {
            // True only when the employee object has a "manager_id" key, whatever its value.
            return items.get(position).employee.has("manager_id");
        }

        @Override
        public float getPageWidth(int position) {
            // Each page takes 33 percent of the pager width, so about three employees fit side by
            // side.
            return 0.33f;
        }
    }
}
