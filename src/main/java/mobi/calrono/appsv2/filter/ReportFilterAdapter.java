/*
 * Drives the filter screen's main list: each JSON filter becomes one row whose holder class and
 * layout are picked from its type string. getItemViewType turns the type into an index,
 * onCreateViewHolder uses that index both into layoutIds and into createViewHolder's switch, and
 * onBindViewHolder hands the filter JSON to the holder's bind.
 */
package mobi.calrono.appsv2.filter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportFilterAdapter extends RecyclerView.Adapter<ReportFilterBaseHolder> {
    AppReportFilterActvity activity;
    JSONArray items;
    /**
     * Order matters: the array index is the view type, so index 0 must be the user layout, 1 the
     * date layout, and so on, matching both switches.
     */
    int layoutIds[] = { R.layout.filter_user, R.layout.filter_date_list_item,
            R.layout.filter_list, R.layout.filter_tags, R.layout.filter_action_button };

    public ReportFilterAdapter(AppReportFilterActvity activity, JSONArray array) {
        this.items = array;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        if (items == null)
            return 0;
        return items.length();
    }

    @Override
    public int getItemViewType(int position) {
        JSONObject object = items.optJSONObject(position);
        // Unknown or missing types fall to the default, since optString yields an empty string
        // when type is absent. Example: type tag gives 3, layoutIds[3] is filter_tags and the
        // holder is TagFilterViewHolder; type comboFilters gives 4, the action button layout with
        // ReportFilterItemHolder; type list gives 2, a ComboFilterViewHolder.
        String type = object.optString("type");
        switch (type) {
            case "user":
                return 0;
            case "date":
                return 1;
            case "tag":
                return 3;
            case "comboFilters":
                return 4;
            default:
                return 2;
        }
    }

    @Override
    public ReportFilterBaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType != -1) {
            int layoutId = layoutIds[viewType];
            View v = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
            ReportFilterBaseHolder holder = createViewHolder(v, viewType);
            return holder;
        }
        return null;
    }

    public ReportFilterBaseHolder createViewHolder(View v, int type) {
        switch (type) {
            case 0:
                return new UserFilterViewHolder(v, activity);
            case 1:
                return new ReportFilterDateHolder(v, activity);
            case 2:
                return new ComboFilterViewHolder(v, activity);
            case 3:
                return new TagFilterViewHolder(v, activity);
            case 4:
                return new ReportFilterItemHolder(v, activity, false);

            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(ReportFilterBaseHolder holder, int position) {
        // A holder can be null when createViewHolder meets a type outside 0 to 4.
        if (holder != null) {
            JSONObject json = items.optJSONObject(position);

            holder.bind(json);
        }

    }

}
