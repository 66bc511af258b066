/*
 * Drives a collapsible section header for a table widget inside the dashboard list. Tapping the
 * row flips the data object's "expanded" flag. The arrow rotates over 100 ms, and after 110 ms the
 * DashboardRecyclerAdapter inserts or removes the rows produced by buildSubRows, starting just
 * below this header. Taps share state with WidgetsFragment: they are refused while its scrolling
 * or loading flag is set or the loading overlay shows, and an accepted tap sets scrolling. The
 * filter button sends the table's identifying fields to DashboardFilterActivity with request code
 * 23.
 */
package mobi.calrono.app.misdashboard.viewholder;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.misdashboard.DashboardFilterActivity;
import mobi.calrono.app.misdashboard.WidgetsFragment;
import mobi.calrono.app.misdashboard.adapters.DashboardRecyclerAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class TableSummaryViewHolder extends DashboardViewHolder {
    private TextView name;
    private TextView subName;
    private ImageView arrow;
    private DashboardRecyclerAdapter adapter;
    /**
     * Time of the last click that passed the 500 ms debounce; it starts at 0, so the first tap
     * always passes.
     */
    private long lastClickTime;
    private WidgetsFragment fragment;
    private ImageButton filterButton;
    private RelativeLayout loadingLayout;

    public TableSummaryViewHolder(View itemView, DashboardRecyclerAdapter adapter) {
        super(itemView);
        this.adapter = adapter;
        this.name = (TextView) itemView.findViewById(R.id.name);
        this.subName = (TextView) itemView.findViewById(R.id.subname);
        this.arrow = (ImageView) itemView.findViewById(R.id.arrow);
        this.filterButton = (ImageButton) itemView.findViewById(R.id.filterBtn);

        this.loadingLayout = (RelativeLayout) itemView.findViewById(R.id.loadingLayout);
    }


    @Override
    public void markDownloading(JSONArray currentData, int pos) {
    }

    @Override
    public void bind(final JSONObject data, final WidgetsFragment fragment, int pos) {
        this.position = pos;
        this.fragment = fragment;
        this.name.setText(data.optString("name"));
        subName.setText(data.optString("sub_name").toUpperCase());
        this.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                long clickTime = System.currentTimeMillis();
                // Ignore clicks that follow the previous one within 500 ms
                if (clickTime - lastClickTime > 500) {
                    // An accepted tap sets fragment.scrolling, the same flag this guard checks, so
                    // further taps are refused until that flag is cleared.
                    if (loadingLayout.getVisibility() != View.VISIBLE && !fragment.scrolling && !fragment.loading) {
                        fragment.scrolling = true;
                        final Handler handler = new Handler();
                        // The stored "expanded" flag, not the arrow's angle, decides the direction
                        // of the toggle.
                        if (data.optBoolean("expanded")) {
                            collapse(pos, data);
                        } else {
                            expand(data, pos);
                        }
                    }
                    // Updated even when the inner guard rejected the tap. With taps at 0 ms and
                    // 600 ms, the second passes and a third at 900 ms is ignored.
                    lastClickTime = clickTime;
                }
            }
        });


        // Built once per bind and captured by the filter listener; absent keys become empty
        // strings through optString.
        final JSONObject requestObject = new JSONObject();
        CalronoHelper.putSafe(requestObject, "app_id", data.optString("app_id"));

        CalronoHelper.putSafe(requestObject, "_id", data.optString("_id"));

        CalronoHelper.putSafe(requestObject, "frequency", data.optString("frequency"));
        CalronoHelper.putSafe(requestObject, "frequency_applicable", data.optString("frequency_applicable"));

        this.filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (loadingLayout.getVisibility() != View.VISIBLE && !fragment.loading) {
                    openFilter(-1, requestObject, data.optJSONObject("filter"));
                }
            }
        });

        // The filter is offered when either app id spelling is present or frequency_applicable is
        // true, and the icon variant reflects filter_applied.
        if (data.has("appId") || data.has("app_id") || data.optBoolean("frequency_applicable")) {
            this.filterButton.setVisibility(View.VISIBLE);
            if (data.optBoolean("filter_applied")) {
                this.filterButton.setImageDrawable(fragment.apiClient.getBlueFilterIconDrawable("active"));
            } else {
                this.filterButton.setImageDrawable(fragment.apiClient.getBlueFilterIconDrawable("inactive"));
            }
        } else {
            filterButton.setVisibility(View.GONE);
        }


        // Runs after the filter block and overrides it: a collapsed section always hides the
        // filter button, whatever the previous check decided.
        if (data.optBoolean("expanded")) {
            arrow.setImageResource(R.drawable.ic_expanded);
            filterButton.setVisibility(View.VISIBLE);
        } else {
            arrow.setImageResource(R.drawable.ic_collapsed);
            filterButton.setVisibility(View.GONE);
        }

        // A visible overlay also disables both click handlers, which test its visibility.
        if (data.optBoolean("downloading")) {
            this.loadingLayout.setVisibility(View.VISIBLE);
        } else {
            this.loadingLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Turns the arrow from 0 to -90 degrees about its centre in 100 ms. fillAfter keeps the end
     * angle, and the filter button is hidden once the turn finishes.
     */
    private void collapseArrow() {
        RotateAnimation rotateAnimation = new RotateAnimation(0, -90,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(100);
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                filterButton.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        arrow.startAnimation(rotateAnimation);

    }

    /**
     * Mirror of collapseArrow: turns the arrow to +90 degrees and reveals the filter button when
     * the animation ends.
     */
    private void expandArrow() {
        RotateAnimation rotateAnimation = new RotateAnimation(0, 90,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);

        rotateAnimation.setDuration(100);
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                filterButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        arrow.startAnimation(rotateAnimation);
    }


    // Header row followed by the data rows, each carrying the header columns
    public static JSONArray buildSubRows(JSONObject data) {
        JSONArray subRows = new JSONArray();
        JSONArray baseRows = data.optJSONArray("data");
        // The header entry comes from WidgetsFragment.toTableObject and is tagged
        // "simple_headers". For a "data" array of 3 rows the result has 4 entries.
        JSONObject headerRow = WidgetsFragment.toTableObject(data);
        CalronoHelper.putSafe(headerRow, "type", "simple_headers");
        subRows.put(headerRow);
        for (int j = 0; j < baseRows.length(); j++) {
            JSONObject row = baseRows.optJSONObject(j);
            // Rows are the very objects held in data's array, so the headers are written into the
            // caller's data, not into copies.
            CalronoHelper.putSafe(row, "headers", headerRow.optJSONArray("headers"));
            subRows.put(row);
        }
        return subRows;
    }


    /**
     * Waits 110 ms, just past the 100 ms arrow animation, then removes header plus data rows. For
     * 3 data rows at pos 5, it removes 4 items starting at 6. The count is recomputed from data,
     * so data must not change between expand and collapse.
     */
    public void collapse(final int pos, final JSONObject data) {
        this.collapseArrow();
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Dereferenced before the null check on the next lines, so the adapter must be
                // non-null here as well.
                adapter.expandedPosition = -1;
                CalronoHelper.putSafe(data, "expanded", false);
                if (adapter != null) adapter.collapseSection(pos + 1,
                        TableSummaryViewHolder.buildSubRows(data).length());
            }
        }, 110);
    }

    /**
     * Same 110 ms delay as collapse. It marks the section expanded, inserts the freshly built rows
     * right after this header, then refreshes the adapter range starting at this header's
     * position.
     */
    public void expand(final JSONObject data, final int pos) {
        final Handler h = new Handler();
        this.expandArrow();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                CalronoHelper.putSafe(data, "expanded", true);
                adapter.expandSection(TableSummaryViewHolder.buildSubRows(data), pos + 1);
                adapter.refreshRange(pos, -1);
            }
        }, 110);
    }


    @Override
    public void updateItem(JSONObject title, int position) {
    }


    /**
     * The pos argument is ignored; the holder's stored position is sent, along with type
     * "table_summary". The "data" extra is only added when a current filter exists.
     */
    @Override
    public void openFilter(int pos, final JSONObject reqObj, JSONObject currentFilter) {
        if (!this.fragment.loading) {
            Intent intent = new Intent(this.fragment.getContext(), DashboardFilterActivity.class);
            intent.putExtra("type", "table_summary");
            intent.putExtra("viewHolderPosition", this.position);
            intent.putExtra("appData", reqObj.toString());
            if (currentFilter != null) intent.putExtra("data", currentFilter.toString());
            this.fragment.startActivityForResult(intent, 23);
        }
    }

}
