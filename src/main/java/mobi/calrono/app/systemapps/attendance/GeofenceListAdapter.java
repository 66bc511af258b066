/*
 * Feeds a list view with geofence entries held as JSON objects, one row per object showing its
 * "name" as title and "address" as subtitle. getView inflates a row only when no recycled view is
 * offered. It caches the row's two text views in a ViewHolder stored as the view's tag, so
 * recycled rows skip the lookups and styling. Fonts and colours come from the owning activity when
 * a holder is built.
 */
package mobi.calrono.app.systemapps.attendance;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import mobi.calrono.app.R;

import org.json.JSONObject;

public class GeofenceListAdapter extends BaseAdapter {

    private ArrayList<JSONObject> items;
    private AttendanceMainActivity activity;

    GeofenceListAdapter(AttendanceMainActivity act, ArrayList<JSONObject> items) {
        this.activity = act;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public JSONObject getItem(int position) {
        return items.get(position);
    }

    /**
     * Swaps the list reference and redraws; later changes made to that same list show only after
     * another notifyDataSetChanged.
     */
    void setItems(ArrayList<JSONObject> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the row slot, not the entry.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.attendance_geofence_list_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.bind(getItem(position));
        return convertView;
    }

    class ViewHolder {
        TextView title;
        TextView subTitle;

        public ViewHolder(View view) {
            title = (TextView) view.findViewById(R.id.title);
            subTitle = (TextView) view.findViewById(R.id.subTitle);

            title.setTypeface(activity.typefaces.getBoldFont());
            subTitle.setTypeface(activity.typefaces.getRegularFont());
            title.setTextColor(activity.themeColors.titleColor);
            subTitle.setTextColor(activity.themeColors.secondaryTextColor);
        }

        void bind(JSONObject jsonObject) {
            // optString gives an empty string rather than an error when a key is missing.
            title.setText(jsonObject.optString("name"));
            subTitle.setText(jsonObject.optString("address"));
        }
    }
}
