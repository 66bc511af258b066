/*
 * Shows a dashboard row of graph widgets as ViewPager pages with a dot indicator. bind rebuilds
 * everything from the response: one line, bar or pie fragment for each supported widget, the
 * matching dots, and pageWidgets, which maps each page back to its widget index. updateItem,
 * markDownloading and refreshPage receive a widget index and use that list to reach the right page
 * fragment. Selecting a page moves the active dot through updateIndicator.
 */
package mobi.calrono.app.misdashboard.viewholder;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import mobi.calrono.app.R;
import mobi.calrono.app.misdashboard.DashboardFilterActivity;
import mobi.calrono.app.misdashboard.WidgetsFragment;
import mobi.calrono.app.misdashboard.adapters.GraphPagerAdapter;
import mobi.calrono.app.misdashboard.graphFragments.BarChartFragment;
import mobi.calrono.app.misdashboard.graphFragments.GraphFragment;
import mobi.calrono.app.misdashboard.graphFragments.LineGraphFragment;
import mobi.calrono.app.misdashboard.graphFragments.PieGraphFragment;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Row that pages through graph widgets with a dot indicator. Each dot is tagged with its page
 * index.
 */
public class GraphViewHolder extends DashboardViewHolder {
    public GraphPagerAdapter pagerAdapter;
    public ViewPager graphPager;
    /**
     * Dot size and side margin in pixels, converted from 5dp and 2dp in the constructor.
     */
    int dotSize, dotMargin;
    /**
     * Track the selected page so the old dot can be set inactive when a new page is chosen.
     */
    private int currentPage, previousPage;
    private Context context;
    private LinearLayout indicatorLayout;
    private DisplayMetrics metrics;
    private View view;
    private LinearLayout.LayoutParams indicatorParams;
    private WidgetsFragment fragment;
    /**
     * Widget index for each page, in page order. Widgets [line, table, bar] give [0, 2], so
     * indexOf finds widget 2 at page 1.
     */
    private ArrayList<Integer> pageWidgets;

    public GraphViewHolder(View itemView, WidgetsFragment fragment) {
        super(itemView);
        view = itemView;
        this.fragment = fragment;
        context = fragment.getContext();
        graphPager = (ViewPager) itemView.findViewById(R.id.graphContainer);
        // Keeps three pages on each side of the current one alive, so up to seven graph pages stay
        // built while swiping.
        graphPager.setOffscreenPageLimit(3);
        indicatorLayout = (LinearLayout) itemView.findViewById(R.id.pageIndicatorLayout);

        //Changing graph
        graphPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int page, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int page) {
                // Shifted before the update so updateIndicator knows which dot to turn off.
                previousPage = currentPage;
                currentPage = page;
                updateIndicator(previousPage, currentPage);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        metrics = fragment.getResources().getDisplayMetrics();
        // applyDimension scales dp by the screen density. At a density of 2.0, 5dp becomes 10px
        // here and 2dp becomes 4px below, and the int cast drops any fraction.
        dotSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics);
        dotMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, metrics);
        // Fixed width and height with weight 1; this one params object is shared by every dot.
        indicatorParams = new LinearLayout.LayoutParams(dotSize, dotSize, 1f);
        indicatorParams.setMargins(dotMargin, 0, dotMargin, 0);
        itemView.setBackgroundDrawable(fragment.apiClient.getBackgroundDrawable());
    }

    @Override
    public void updateItem(JSONObject widgetData, int itemPosition) {
        // itemPosition is the widget index, not the row position.
        GraphFragment graph = pagerAdapter.getItem(pageWidgets.indexOf(itemPosition));
        graph.setGraphData(widgetData);
        graph.refreshView();
    }

    @Override
    public void markDownloading(JSONArray data, int itemPosition) {
        // Same widget-to-page lookup as updateItem; only the loading state of that page changes.
        GraphFragment active = pagerAdapter.getItem(pageWidgets.indexOf(itemPosition));
        active.showLoading();
    }

    @Override
    public void bind(JSONObject parsedResponse, WidgetsFragment fragment, int itemPosition) {
        position = itemPosition;
        JSONArray widgets = parsedResponse.optJSONArray("widgets");
        // All pages, dots and the page map are rebuilt from scratch on every bind.
        ArrayList<GraphFragment> fragments = new ArrayList<>();
        pageWidgets = new ArrayList<>();
        indicatorLayout.removeAllViews();
        // A new adapter on the child fragment manager, so the graph fragments are nested in the
        // dashboard fragment.
        pagerAdapter = new GraphPagerAdapter(fragment.getChildFragmentManager());
        for (int i = 0; i < widgets.length(); i++) {
            JSONObject graphData = widgets.optJSONObject(i);
            // The page count before the switch; if it is unchanged afterwards, the widget added no
            // page.
            int page = fragments.size();
            // A widget with another sub_type adds no page and no dot, so the dot count follows
            // pages, not widgets.
            switch (graphData.optString("sub_type")) {
                case "line":
                    // Each graph gets its widget index i, not its page number, along with this
                    // holder.
                    GraphFragment chartFragment = LineGraphFragment.newInstance(graphData, i, this);
                    chartFragment.dashboard = fragment;
                    fragments.add(chartFragment);
                    break;
                case "bar":
                    // Only the bar chart also receives the pager adapter.
                    chartFragment = BarChartFragment.newInstance(graphData, i, pagerAdapter, this);
                    chartFragment.dashboard = fragment;
                    fragments.add(chartFragment);
                    break;
                case "pie":
                    chartFragment = PieGraphFragment.newInstance(graphData, i, this);
                    chartFragment.dashboard = fragment;
                    fragments.add(chartFragment);
                    break;
            }
            if (fragments.size() == page) {
                continue;
            }
            // Recorded only for widgets that got a page, which keeps pageWidgets aligned with page
            // numbers.
            pageWidgets.add(i);
            // The tag page is what updateIndicator finds with findViewWithTag.
            View view = new View(context);
            view.setLayoutParams(indicatorParams);
            view.setTag(page);
            indicatorLayout.addView(view);
            // Every dot starts inactive; the selected one is switched after the loop.
            applyBackground(view, fragment.apiClient.getPageIndicatorDrawable("inactive"));
        }
        pagerAdapter.setFragments(fragments);
        graphPager.setAdapter(pagerAdapter);
        // Reset together with the two fields so a rebound row opens on its first graph.
        graphPager.setCurrentItem(0);
        currentPage = 0;
        previousPage = 0;

        // With one graph its dot is removed. With zero graphs there are no dots, and
        // updateIndicator finds nothing to change.
        if (fragments.size() == 1) {//Add only one graph so hide indicator
            indicatorLayout.removeAllViews();
        } else {//Update active indicator
            // Both arguments are 0 here, so the first dot is painted inactive and then active, and
            // ends active.
            updateIndicator(previousPage, currentPage);
        }
    }

    /**
     * Hides the loading state of the widget at position, undoing markDownloading.
     */
    public void refreshPage(int position) {
        // Same widget-index lookup as updateItem.
        GraphFragment currenFragment = pagerAdapter.getItem(pageWidgets.indexOf(position));
        currenFragment.hideLoading();
    }

    @SuppressWarnings("deprecation")
    public void applyBackground(View view, Drawable background) {
        // setBackground exists from API 16 (Jelly Bean); older versions use the deprecated
        // setBackgroundDrawable, which the suppression covers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(background);
        } else {
            view.setBackgroundDrawable(background);
        }
    }

    public void updateIndicator(int previous, int current) {
        // Dots are found by their Integer page tag anywhere in the row view. If either one is
        // missing, as when the single dot was removed, nothing changes. The previous dot is
        // painted first, so when both are the same dot it ends active.
        View currentPage = view.findViewWithTag(current);
        View previousPage = view.findViewWithTag(previous);
        if (currentPage != null && previousPage != null) {
            applyBackground(previousPage, fragment.apiClient.getPageIndicatorDrawable("inactive"));
            applyBackground(currentPage, fragment.apiClient.getPageIndicatorDrawable("active"));
        }
    }

    @Override
    public void openFilter(int position, JSONObject widgetData, JSONObject data) {
        // Works like CriticalViewHolder.openFilter with type graph and does nothing while the
        // fragment is loading.
        if (!fragment.loading) {
            Intent intent = new Intent(fragment.getContext(), DashboardFilterActivity.class);
            intent.putExtra("type", "graph");
            intent.putExtra("position", position);//active position
            intent.putExtra("appData", widgetData.toString());
            if (data != null)
                intent.putExtra("data", data.toString());
            intent.putExtra("viewHolderPosition", this.position);
            fragment.startActivityForResult(intent, 23);
            fragment.getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

        }
    }

}
