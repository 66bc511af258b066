/*
 * Shows a dashboard's widgets as one flat RecyclerView list and lets a section expand in place.
 * items starts as one row per entry of data. expandSection inserts a section's children right
 * after its parent row, and collapseSection removes them again. expandedSections maps the index of
 * each block's first child to its child count; the parent row sits at that index minus one and
 * carries an "expanded" flag. expandedPosition holds the start of the open block, or -1 when none
 * is open. Opening a second block collapses the first, and an exception in either method rebuilds
 * items from data and redraws everything.
 */
package mobi.calrono.app.misdashboard.adapters;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.misdashboard.WidgetsFragment;
import mobi.calrono.app.misdashboard.viewholder.CriticalViewHolder;
import mobi.calrono.app.misdashboard.viewholder.DashboardViewHolder;
import mobi.calrono.app.misdashboard.viewholder.GraphViewHolder;
import mobi.calrono.app.misdashboard.viewholder.HeaderCardViewHolder;
import mobi.calrono.app.misdashboard.viewholder.LabelViewHolder;
import mobi.calrono.app.misdashboard.viewholder.PersonViewHolder;
import mobi.calrono.app.misdashboard.viewholder.TableSummaryViewHolder;
import mobi.calrono.app.misdashboard.viewholder.TableViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardRecyclerAdapter extends RecyclerView.Adapter<DashboardViewHolder> {

    private WidgetsFragment fragment;
    /**
     * Widget list without expanded children; populateItems copies it into items, and resetData
     * falls back to it.
     */
    public JSONArray data;
    /**
     * Index of the first child of the open block, or -1 when no block is open.
     */
    public int expandedPosition;
    /**
     * Key is the index of a block's first child and value is the number of children; the block's
     * parent row is at key - 1.
     */
    public HashMap<Integer, Integer> expandedSections;
    public CustomArrayList<JSONObject> items;
    private Handler handler;

    public DashboardRecyclerAdapter(JSONArray array, WidgetsFragment widgetsFragment) {
        // data is rebuilt from the array's JSON string rather than held as the caller's object.
        this.data = CalronoHelper.parseJsonArray(array.toString());
        populateItems();
        this.fragment = widgetsFragment;
        this.expandedPosition = -1;
        this.handler = new Handler();
        // expandedSections is still null here, so clearExpanded only creates the empty map.
        clearExpanded();
    }

    private void populateItems() {
        this.items = new CustomArrayList<>();
        for (int i = 0; i < this.data.length(); i++) {
            this.items.add(this.data.optJSONObject(i));
        }
    }

    /**
     * i is the row right after the parent, so the children fill i, i+1, ... in order and the
     * parent stays at i - 1.
     */
    public void expandSection(JSONArray children, final int i) {
        int i2 = i;
        try {
            final Boolean collapsed = Boolean.valueOf(false);
            for (int i3 = 0; i3 < children.length(); i3++) {
                this.items.add(i2, children.optJSONObject(i3));
                notifyItemInserted(i2);
                i2++;
            }
            // Blocks that start after i move down by the inserted count before the new block is
            // recorded, so the new block's own key is not shifted.
            shiftExpanded(i, children.length(), "expand");
            this.expandedSections.put(Integer.valueOf(i), Integer.valueOf(children.length()));
            notifyItemRangeChanged(i, getItemCount());
            this.fragment.scrolling = Boolean.valueOf(false);
            int i4 = this.expandedPosition;
            if (i4 == -1) {
                this.expandedPosition = i;
            } else {
                // A new block above the open one pushes it down. For example, with a block open at
                // 5 and 3 children inserted at 2, the old block now starts at 8 and is collapsed
                // there, and the new block keeps index 2.
                if (i < i4) {
                    this.expandedPosition = i4 + children.length();
                    i4 = i;
                } else {
                    // A new block below the open one moves up once the old block goes. For
                    // example, with 2 children open at 3 and a new block inserted at 8, removing 3
                    // and 4 leaves the new block at 6.
                    i4 = i - this.expandedSections.get(Integer.valueOf(i4)).intValue();
                }
                int i5 = this.expandedPosition;
                collapseSection(i5, this.expandedSections.get(Integer.valueOf(i5)).intValue());
                // Clears the flag on the old parent, which sits just before the old block.
                CalronoHelper.putSafe(this.items.get(this.expandedPosition - 1), "expanded", collapsed);
                this.expandedPosition = i4;
            }
            // parentRow is fixed now, so the redraw posted 200 ms later hits this parent even if
            // expandedPosition changes meanwhile.
            final int parentRow = this.expandedPosition - 1;
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DashboardRecyclerAdapter.this.notifyItemChanged(parentRow);
                }
            }, 200);
        } catch (Exception e) {
            // On any exception the list returns to data with no block open, and the whole list is
            // redrawn.
            resetData(this.data);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        CustomArrayList<JSONObject> list = this.items;
        return list != null ? list.size() : 0;
    }

    @Override
    public int getItemViewType(int i) {
        // The codes returned here must match the cases in onCreateViewHolder.
        JSONObject item = this.items.get(i);
        String type = item.optString("type");
        switch (type) {
            case "critical_number":
                return 0;
            case "table_summary":
                return 6;
            case "simple_headers":
                return 7;
            case "graph":
                return 1;
            case "table":
                return 2;
            default:
                // Any other type is decided by the first header's type: "user" gives 5
                // (PersonViewHolder) and anything else gives 4 (HeaderCardViewHolder). Such items
                // need a non-empty "headers" array.
                return item.optJSONArray("headers").optJSONObject(0).optString("type").equals("user") ? 5 : 4;
        }
    }

    @Override
    public void onBindViewHolder(DashboardViewHolder dashboardViewHolder, int i) {
        dashboardViewHolder.bind(this.items.get(i), this.fragment, i);
    }

    @Override
    public DashboardViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view;
        switch (i) {
            case 0:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.dashboard_critical_values_row, viewGroup, false);
                return new CriticalViewHolder(view, this.fragment);
            case 1:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.dashboard_graph_viewpager, viewGroup, false);
                return new GraphViewHolder(view, this.fragment);
            case 2:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.dashboard_table_label, viewGroup, false);
                return new TableViewHolder(view);
            case 4:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.dashboard_regular_table_text_item_row, viewGroup, false);
                return new HeaderCardViewHolder(view);
            case 5:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.dashboard_regular_table_user_item_row, viewGroup, false);
                return new PersonViewHolder(view);
            case 6:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.dashboard_table_summary_item_row, viewGroup, false);
                return new TableSummaryViewHolder(view, this);
            case 7:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.dashboard_table_simple_label, viewGroup, false);
                return new LabelViewHolder(view);
            default:
                return null;
        }
    }

    public void clearExpanded() {
        HashMap<Integer, Integer> sections = this.expandedSections;
        if (sections != null) {
            // This reads items before they are replaced, so resetData calls it before
            // populateItems.
            for (Map.Entry<Integer, Integer> entry : sections.entrySet()) {
                CalronoHelper.putSafe(this.items.get(entry.getKey().intValue() - 1), "expanded", Boolean.valueOf(false));
            }
        }
        this.expandedSections = new HashMap<>();
    }

    public void collapseSection(int i, int i2) {
        // An index of -1 means no block is open, so there is nothing to collapse.
        if (i != -1) {
            try {
                this.fragment.scrolling = Boolean.valueOf(true);
                for (int i3 = 0; i3 < i2; i3++) {
                    // Each removal at i pulls the next child up to i, so removing i2 times at one
                    // index drops the whole block. For example, i = 4 and i2 = 3 remove the rows
                    // that were at 4, 5 and 6.
                    this.items.remove(i);
                    notifyItemRemoved(i);
                }
                this.expandedSections.remove(Integer.valueOf(i));
                shiftExpanded(i, i2, "collapse");
                // The range starts at i - 1 so the parent row rebinds as well.
                notifyItemRangeChanged(i - 1, getItemCount());
                this.fragment.scrolling = Boolean.valueOf(false);
            } catch (Exception e) {
                resetData(this.data);
                notifyDataSetChanged();
            }
        }
    }

    public void refreshRange(int i, int i2) {
        this.fragment.smoothScrollToPosition(i, i2);
    }

    /**
     * This does not notify the RecyclerView; the callers in this class follow it with
     * notifyDataSetChanged.
     */
    public void resetData(JSONArray array) {
        this.expandedPosition = -1;
        clearExpanded();
        this.data = array;
        populateItems();
    }

    public void shiftExpanded(int i, int i2, String mode) {
        // Expand mode moves keys greater than i up by i2 and sets "expanded" to false on the item
        // at each key.
        if (mode.equals("expand")) {
            for (Map.Entry<Integer, Integer> entry : this.expandedSections.entrySet()) {
                if (entry.getKey().intValue() > i) {
                    this.expandedSections.put(Integer.valueOf(entry.getKey().intValue() + i2), entry.getValue());
                    this.expandedSections.remove(entry.getKey());
                }
                CalronoHelper.putSafe(this.items.get(entry.getKey().intValue()), "expanded", Boolean.valueOf(false));
            }
            return;
        }
        // Collapse mode moves keys greater than i down by i2; for every other key it sets
        // "expanded" to false on the item at that key.
        for (Map.Entry<Integer, Integer> entry : this.expandedSections.entrySet()) {
            if (entry.getKey().intValue() > i) {
                this.expandedSections.put(Integer.valueOf(entry.getKey().intValue() - i2), entry.getValue());
                this.expandedSections.remove(entry.getKey());
            } else {
                CalronoHelper.putSafe(this.items.get(entry.getKey().intValue()), "expanded", Boolean.valueOf(false));
            }
        }
    }

    /**
     * ArrayList.removeRange is protected, and overriding it as public lets code holding this list
     * drop a span of rows in one call.
     */
    public class CustomArrayList<E> extends ArrayList<E> {
        @Override
        public void removeRange(int i, int i2) {
            super.removeRange(i, i2);
        }
    }
}
