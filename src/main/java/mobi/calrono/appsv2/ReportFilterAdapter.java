/*
 * Shows report filter tags, each labelled with a JSON object's "name". Tapping a tag toggles its
 * "_id" in selectedIds, asks the landing fragment to refresh its reports and redraws the tag in
 * its selected or unselected style. getSelectedIds returns the selection in the order the tags
 * were tapped.
 */
package mobi.calrono.appsv2;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import mobi.calrono.app.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportFilterAdapter extends RecyclerView.Adapter<ReportFilterAdapter.FilterViewHolder> {
    ReportFilterAdapter(JSONArray arr, AppLandingFragment f) {
        items = arr;
        listener = f;
    }

    public JSONArray getSelectedIds() {
        // new JSONArray(Collection) copies the list, so later toggles do not change an array
        // already returned.
        return new JSONArray(selectedIds);
    }

    public JSONArray items;
    AppLandingFragment listener;
    /**
     * The selection is keyed by _id, so it survives row recycling, and two entries sharing an _id
     * share one state.
     */
    ArrayList<String> selectedIds = new ArrayList<String>();

    @Override
    public void onBindViewHolder(FilterViewHolder holder, int position) {
        holder.bind(items.optJSONObject(position));
    }

    @Override
    public int getItemCount() {
        return items==null?0:items.length();
    }

    @Override
    public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext()); return new FilterViewHolder(inflater.inflate(R.layout.wf_report_filter_item, parent, false));
    }

    class FilterViewHolder extends RecyclerView.ViewHolder {
        TextView label;
        public FilterViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.tagTxt);
        }

        public void bind(JSONObject object) {
            label.setText(object.optString("name"));
            // Selected tags use the wf_filter_bg background with white text; unselected tags use a
            // white background with grey text.
            if (selectedIds.contains(object.optString("_id"))) {
                label.setBackgroundResource(R.drawable.wf_filter_bg);
                label.setTextColor(Color.WHITE);
            } else {
                label.setBackgroundColor(Color.WHITE);
                label.setTextColor(Color.parseColor("#B1B0B0"));
            }

            // The listener is replaced on every bind, so it always captures the object currently
            // bound to this row.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!selectedIds.contains(object.optString("_id"))) {
                        selectedIds.add(object.optString("_id"));
                    } else {
                        selectedIds.remove(object.optString("_id"));
                    }
                    // The refresh runs before the restyle, so the fragment already sees the
                    // updated selection.
                    listener.refreshReports();
                    // -1 when the row is not laid out; the whole list is redrawn instead.
                    if (getAdapterPosition() >=0) {
                        notifyItemChanged(getAdapterPosition());
                    } else {
                        notifyDataSetChanged();
                    }
                }
            });
        }
    }
}
