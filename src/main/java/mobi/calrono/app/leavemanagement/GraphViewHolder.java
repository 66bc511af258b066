/*
 * Binds a list row that shows leave graphs as swipeable pages with a row of dots under them. The
 * constructor builds one or two fragment pages, depending on the item count, and hands them to a
 * pager adapter. bindData then pushes the row's data into those fragments, creates the dots once
 * and marks the current page. A page-change listener keeps previousPage and currentPage in step,
 * so updatePageIndicator can grey the old dot and colour the new one. A scan of the balances also
 * switches the host screen's floating action button on or off.
 */
package mobi.calrono.app.leavemanagement;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.leavemanagement.Activity.LeaveLandingActivity;
import mobi.calrono.app.leavemanagement.Adapter.LeavePagerAdapter;
import mobi.calrono.app.leavemanagement.Fragment.BaseLeaveFragment;
import mobi.calrono.app.leavemanagement.Fragment.LeaveBalanceFragment;
import mobi.calrono.app.leavemanagement.model.BaseData;
import mobi.calrono.app.leavemanagement.model.LeaveBalanceObj;
import mobi.calrono.app.leavemanagement.model.ViewPagerItem;

class GraphViewHolder extends BaseViewHolder {

    /**
     * Pages in order: the balance page always, and the leave takers page only when more than one
     * item is expected.
     */
    ArrayList<BaseLeaveFragment> fragments = new ArrayList<>();
    private int pageCount, previousPage;
    public ViewPager graphPager;
    public LeavePagerAdapter pagerAdapter;
    private LinearLayout indicatorLayout;
    private int dotSize;
    private LinearLayout.LayoutParams indicatorParams;
    private DisplayMetrics metrics;
    private int dotSpacing;
    private int currentPage;
    private LeaveLandingActivity activity;
    LeaveBalanceFragment firstFragment;
    TopLeaveTakersFragment secondFragment;

    public GraphViewHolder(View itemView, LeaveLandingActivity landingActivity, int itemCount) {
        super(itemView);
        graphPager = itemView.findViewById(R.id.graphContainer);
        // Each row's pager gets its own id: the pages are fragments, placed in the view with their
        // pager's id, and a changed row is drawn by a new holder while the old one animates out.
        graphPager.setId(View.generateViewId());
        activity = landingActivity;

        pagerAdapter = new LeavePagerAdapter(landingActivity.getSupportFragmentManager());
        // pageCount is fixed here, and bindData reads item 1 only when it is above 1, so the row's
        // data must hold at least pageCount items.
        pageCount = itemCount;

        fragments.add(firstFragment = new LeaveBalanceFragment());

        if (itemCount > 1) {
            fragments.add(secondFragment = new TopLeaveTakersFragment());
        }

        // Keeps the pages on either side alive, which covers both pages of this pager.
        graphPager.setOffscreenPageLimit(2);
        indicatorLayout = itemView.findViewById(R.id.pageIndicatorLayout);

        graphPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {

                // Dots exist only when there is more than one page, so single-page rows skip the
                // tracking.
                if (pageCount > 1) {
                    previousPage = currentPage;
                    currentPage = i;

                    updatePageIndicator(previousPage, currentPage);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        pagerAdapter.setFragments(fragments);


        graphPager.setAdapter(pagerAdapter);

        metrics = landingActivity.getResources().getDisplayMetrics();

        // 5dp dots, converted to pixels for this screen's density.
        dotSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics);
        // Dot spacing of 2dp
        dotSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, metrics);

        // Layout parameters for each indicator dot
        indicatorParams = new LinearLayout.LayoutParams(dotSize, dotSize, 1);
        indicatorParams.setMargins(dotSpacing, 0, dotSpacing, 0);

        itemView.setBackgroundDrawable(ContextCompat.getDrawable(landingActivity.getApplicationContext(), R.drawable.white_background));


    }

    /**
     * Finds the dots by the Integer tags that bindData set, then gives the previous dot the grey
     * inactive drawable and the next dot the tinted active drawable, fetching fresh drawables on
     * each call. When both indices are equal, the same dot is set inactive and then active, so it
     * ends active.
     */
    private void updatePageIndicator(int previous, int next) {

        final View nextIndicator;
        final View previousIndicator;

        nextIndicator = this.getContainerView().findViewWithTag(next);

        previousIndicator = this.getContainerView().findViewWithTag(previous);

        Drawable initDrawable = ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.inactive_page_indicator_background);

        initDrawable.setColorFilter(ContextCompat.getColor(activity.getApplicationContext(), R.color.solid_grey), PorterDuff.Mode.SRC_IN);

        Drawable drawable = ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.active_page_indicator_background);

        drawable.setColorFilter(ContextCompat.getColor(activity.getApplicationContext(), R.color.calrono_title), PorterDuff.Mode.SRC_IN);

        setIndicatorBackground(previousIndicator, initDrawable);

        setIndicatorBackground(nextIndicator, drawable);
    }

    /**
     * Turns the host's floating action button on when any balance entry has subType
     * "compensatory", stopping at the first match, and off when none does. A null list changes
     * nothing, and each entry is cast to LeaveBalanceObj.
     */
    private void updateCompensatoryFlag(List<BaseData> itemList) {

        boolean hasCompensatory = false;

        if (itemList != null) {
            for (int i = 0; i < itemList.size(); i++) {
                LeaveBalanceObj leaveBalanceObj = ((LeaveBalanceObj) itemList.get(i));

                if (leaveBalanceObj.getSubType() != null) {
                    if (leaveBalanceObj.getSubType().equals("compensatory")) {
                        hasCompensatory = true;

                        if (activity.getLeaveFragment() != null)
                            activity.getLeaveFragment().setupFab(true);

                        break;
                    }
                }
            }

            if (!hasCompensatory) {

                if (activity != null) {
                    if (activity.getLeaveFragment() != null)
                        activity.getLeaveFragment().setupFab(false);
                }
            }
        }
    }

    @Override
    public void bindData(ArrayList<BaseData> itemList) {
        // The first item must be a ViewPagerItem, and its data reaches the balance page only when
        // its type is "leave_balance".
        BaseData baseData = itemList.get(0);

        final ViewPagerItem viewPagerItems = (ViewPagerItem) baseData;
        List<BaseData> baseDataList = Arrays.asList(itemList.toArray(new BaseData[itemList.size()]));

        if (viewPagerItems.getType().equals("leave_balance")) {
            firstFragment.setBalances(((ViewPagerItem) baseDataList.get(0)).getData());

            updateCompensatoryFlag(((ViewPagerItem) baseDataList.get(0)).getData());
        }

        if (pageCount > 1) {


            final BaseData secondBaseData = itemList.get(1);
            final ViewPagerItem viewPagerItem2 = (ViewPagerItem) secondBaseData;

            // Item 1 feeds the leave takers page only when its type is "top_leave_takers".
            if (viewPagerItem2.getType().equals("top_leave_takers")) {
                secondFragment.setLeaveTakers(((ViewPagerItem) baseDataList.get(1)).getData());
            }
        }

        // Dots are added only while fewer exist than items, so rebinding does not duplicate them.
        // With 2 pages and 2 items, the first bind adds dots tagged 0 and 1 and later binds skip
        // this block; with 1 page the loop adds none.
        if(indicatorLayout.getChildCount() < itemList.size()){

            for (int i = 0; i < pageCount; i++) {

                if(pageCount > 1) {

                    final View indicator = new View(activity.getApplicationContext());

                    indicator.setLayoutParams(indicatorParams);

                    indicator.setTag(i);

                    indicatorLayout.addView(indicator);


                    Drawable drawable = ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.inactive_page_indicator_background);

                    drawable.setColorFilter(ContextCompat.getColor(activity.getApplicationContext(), R.color.solid_grey), PorterDuff.Mode.SRC_IN);

                    setIndicatorBackground(indicator, drawable);
                }
            }
        }

        if(pageCount > 1) {

            // Both indices are set to the pager's current page, so the call just lights that dot,
            // including when the dots were only now created grey.
            previousPage = graphPager.getCurrentItem();
            currentPage = previousPage;

            updatePageIndicator(previousPage, currentPage);
        }

        // Lets the adapter refresh its pages after the fragments have received new data.
        pagerAdapter.notifyDataSetChanged();
    }

    public void setIndicatorBackground(View indicator, Drawable drawable){

        // View.setBackground exists from API 16; older versions use setBackgroundDrawable.
        if(Build.VERSION.SDK_INT >= 16) {

            indicator.setBackground(drawable);

        } else {

            indicator.setBackgroundDrawable(drawable);
        }
    }
}
