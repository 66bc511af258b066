/*
 * Adapter for the rows of a repeating field. setData supplies the row array and the field
 * definition, whose "displayType" chooses the layout. "grid" uses the grid layout with
 * RepeatingItemHolder2; any other value, or none, uses the list layout with RepeatItemHolder.
 * Every holder receives the field definition as its item before bindItem runs, and every holder is
 * passed the RecordDetailFragment stored in factory.
 */
package mobi.calrono.appsv2;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.R;
import mobi.calrono.appsv2.fieldholders.RepeatingItemHolder;
import mobi.calrono.appsv2.fieldholders.RepeatingItemHolder2;
import mobi.calrono.appsv2.fieldholders.RepeatItemHolder;

import org.json.JSONArray;
import org.json.JSONObject;

public class RepeatingFieldAdapter extends RecyclerView.Adapter<RepeatingItemHolder> {
    JSONObject displayParams;
    String displayType;
    public JSONArray items;
    RecordDetailFragment factory;
    /**
     * Index 0 is grid and 1 is list, matching the values returned by getItemViewType.
     */
    int[] layoutIds = {R.layout.field_repeating_grid, R.layout.field_repeating_list};

    public RepeatingFieldAdapter(RecordDetailFragment uData) {
        factory = uData;
    }

    /** Rows of a repeating field outside a record form (the profile screen): no form host. */
    public RepeatingFieldAdapter(Activity activity) {
    }

    private RepeatingItemHolder createViewHolder(View v) {
        // The null-safe equals sends a missing displayType to the list holder.
        if ("grid".equals(displayType)) {
            return new RepeatingItemHolder2(v, factory);
        } else { // LIST
            return new RepeatItemHolder(v, factory);
        }
    }

    @Override
    public void onBindViewHolder(RepeatingItemHolder holder, int position) {
        holder.item = displayParams;
        holder.bindItem(items.optJSONObject(position));
    }

    @Override
    public int getItemCount() {
        return items==null?0:items.length();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row gets the same type, so a single adapter never mixes grid and list rows.
        return "grid".equals(displayType) ? 0 : 1;
    }

    @Override
    public RepeatingItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutIds[viewType], parent, false);
        return createViewHolder(view);
    }

    /**
     * item must be non-null. The RecyclerView is not notified here, so callers refresh it
     * themselves.
     */
    public void setData(JSONArray arr, JSONObject item) {
        items = arr;
        displayParams = item;
        displayType = item.optString("displayType");
    }

}
