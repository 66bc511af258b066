/*
 * Shows the chosen values of a single filter as removable chips, each labelled with its lbl. The
 * owning row calls setFilter and setSelected before notifying. A chip's close button writes the
 * shortened array back to the activity under the filter's _id, so the activity's store holds the
 * selection that the next bind reads.
 */
package mobi.calrono.appsv2.filter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectedFilterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    JSONArray items;
    JSONObject filter;
    AppReportFilterActvity activity;

    public SelectedFilterAdapter(AppReportFilterActvity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        // setSelected may receive null, which shows no chips.
        if (items == null)
            return 0;

        return items.length();
    }

    public void setFilter(JSONObject filter) {
        this.filter = filter;
    }

    public void setSelected(JSONArray jsonArray) {
        this.items = jsonArray;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        SelectedChipViewHolder vh = (SelectedChipViewHolder) holder;
        vh.bind(i);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View view;
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_list_item, parent, false);
        return new SelectedChipViewHolder(view);
    }

    public class SelectedChipViewHolder extends RecyclerView.ViewHolder {
        TextView label;
        ImageView closeButton;

        public SelectedChipViewHolder(View itemView) {
            super(itemView);

            label = itemView.findViewById(R.id.text);
            closeButton = itemView.findViewById(R.id.close);

        }

        public void bind(int i) {
            // The position is stored on the button at bind time and read back on click. Because
            // every removal calls notifyDataSetChanged, all chips rebind and their tags move to
            // the new positions.
            closeButton.setTag(i);
            JSONObject selectedObject = items.optJSONObject(i);
            // Entries that are not objects skip the label step.
            if(selectedObject != null)
            label.setText(selectedObject.optString("lbl"));
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int index = (int)view.getTag();
                    ArrayList<Integer> indices = new ArrayList<Integer>();
                    indices.add(index);
                    // Example: with items [A, B, C], closing B reads tag 1, the helper is called
                    // with [1], and its returned array replaces items before being saved under the
                    // filter's _id.
                    items = CalronoHelper.excludeIndices(indices, items);
                    activity.setFilterArray(filter.optString("_id"),items);
                    notifyDataSetChanged();
                }
            });
        }
    }




}
