/*
 * Renders each object of a JSON options array as a tappable label. A label is highlighted when the
 * object's "selected" flag is set or its "_id" is in the preselected id list. Selection state
 * lives in the option objects themselves. When the adapter is selectable, a tap flips that flag
 * and rebinds every row. The owner sets the options and ids, then calls notifyDataSetChanged.
 */
package mobi.calrono.appsv2.filter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActionButtonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    JSONArray options;
    boolean selectable;
    ArrayList<String> selectedIds = new ArrayList<>();

    ActionButtonAdapter(boolean selectable) {
        this.selectable = selectable;
    }

    public void setOptions(JSONArray options) {
        this.options = options;
    }

    /**
     * A null argument keeps the current list. The list passed in is held by reference, and bind
     * removes matched ids from it, so the caller's list shrinks as rows bind.
     */
    public void setSelectedIds(ArrayList<String> selectedIds) {
        if(selectedIds!=null){
            this.selectedIds = selectedIds;
        }
    }

    @Override
    public int getItemCount() {
        // Null options give zero rows, so the adapter can be attached before setOptions is ever
        // called.
        return options==null?0:options.length();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        ActionButtonViewHolder holder = (ActionButtonViewHolder) viewHolder;
        holder.bind(i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflating with a null parent means the item root's layout_* attributes are not resolved
        // against the RecyclerView.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.filter_action_button_item, null, false);
        return new ActionButtonViewHolder(view);
    }

    public class ActionButtonViewHolder extends RecyclerView.ViewHolder {

        TextView label;

        public ActionButtonViewHolder(View itemView) {
            super(itemView);
            label = (TextView) itemView.findViewById(R.id.lbl);
        }


        public void bind(int index) {
            // optJSONObject returns null for a non-object entry, and the label text is only set
            // when an object is found.
            JSONObject data = options.optJSONObject(index);
            if(data!=null){
                label.setText(data.optString("lbl"));
            }

            // A preselected id is consumed once and then kept as the option's "selected" flag
            if(data.optBoolean("selected") || selectedIds.contains(data.optString("_id"))){
                selectedIds.remove(data.optString("_id"));
                CalronoHelper.putSafe(data , "selected", true);
                label.setTextColor(Color.WHITE);
                label.setBackgroundColor(ContextCompat.getColor(label.getContext(), R.color.calrono_title));
            } else {
                label.setTextColor(Color.BLACK);
                label.setBackgroundColor(ContextCompat.getColor(label.getContext(), R.color.lighter_grey));
            }
            // The row's current position is stored as the tag, so the shared click logic reads the
            // index this view is bound to now.
            label.setTag(index);
            label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(selectable){
                        int tag = (int) view.getTag();
                        CalronoHelper.putSafe(options.optJSONObject(tag) , "selected",!options.optJSONObject(tag).optBoolean("selected"));
                        // The full rebind repaints every label from its flag. Taps on a
                        // non-selectable adapter change nothing.
                        notifyDataSetChanged();
                    }
                }
            });

        }

    }



}
