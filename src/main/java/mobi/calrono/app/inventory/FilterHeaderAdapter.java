/*
 * Shows one row per filter header from a JSONArray, with its label and the number of options
 * selected under it. The row whose _id matches the activity's selectedHeader is highlighted. The
 * adapter keeps no selection state of its own: it reads and writes the activity's selectedFilters,
 * selectedHeader, selectedHeaderId and selectedOptions. setHeaderItems only stores the array, so a
 * notify call must follow for the list to redraw.
 */
package mobi.calrono.app.inventory;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import mobi.calrono.app.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class FilterHeaderAdapter extends RecyclerView.Adapter {

    InventoryFilterActivity activity;
    JSONArray headerItems;
    int normalColor;
    int selectedColor;

    FilterHeaderAdapter(InventoryFilterActivity context) {
        activity = context;

        normalColor = Color.parseColor("#f2f2f2");
        selectedColor = Color.parseColor("#ffffff");

    }

    /**
     * Returns the size of the id list stored under this header's _id as text, so three selected
     * options give "3"; a missing or empty list gives an empty string and the badge shows nothing.
     */
    private String getSelectedCount(JSONObject data) {
        ArrayList<String> entries = activity.selectedFilters.get(data.optString("_id"));
        if (entries != null && entries.size() > 0) {
            return String.valueOf(entries.size());
        }
        return "";
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.inventory_filter_header_item, parent, false);
        return new FilterHeaderAdapter.HeaderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((FilterHeaderAdapter.HeaderViewHolder) holder).bind(headerItems.optJSONObject(position));
    }

    @Override
    public int getItemCount() {
        if (headerItems != null) {
            return headerItems.length();
        }
        return 0;
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {

        TextView labelView, countView;
        View rootView;

        public HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            labelView = itemView.findViewById(R.id.lbl);
            countView = itemView.findViewById(R.id.selectedCount);
            rootView = itemView;
        }

        public void bind(JSONObject data) {
            labelView.setText(data.optString("lbl"));

            JSONObject selectedItem = activity.selectedHeader;
            // The highlight compares against the selectedHeader object, while the click handler
            // below sets selectedHeaderId.
            if (selectedItem != null &&
                    selectedItem.optString("_id").equals(data.optString("_id"))) {
                rootView.setBackgroundColor(selectedColor);
            } else {
                rootView.setBackgroundColor(normalColor);
            }

            countView.setText(getSelectedCount(data));

            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps are ignored while a request is running.
                    if (!activity.isRequestInFlight()) {
                        // If the current header's live selections still equal the snapshot taken
                        // on entering it, the new header's options are shown from loaded data and
                        // the list is redrawn to move the highlight; otherwise filters are fetched
                        // again for the new header id.
                        if (activity.sameOptions(activity.selectedOptions,
                                activity.selectedFilters.get(activity.selectedHeaderId))) {
                            activity.showHeaderItems(data);
                            notifyDataSetChanged();
                        } else {
                            activity.fetchInventoryFilters(true, data.optString("_id"));
                        }
                        activity.selectedHeaderId = data.optString("_id");
                        // The clone is a separate list, so later toggles in selectedFilters don't
                        // alter the snapshot the next sameOptions call compares against; a header
                        // with no selections gives a null snapshot.
                        activity.selectedOptions =
                                activity.selectedFilters.get(data.optString("_id")) != null ?
                                (ArrayList<String>) activity.selectedFilters.get(data.optString("_id")).clone() : null;
                    }
                }
            });
        }
    }

    public void setHeaderItems(JSONArray headerItems) {
        this.headerItems = headerItems;
    }
}
