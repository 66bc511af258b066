/*
 * Shows people from a JSON array as checkable rows, each with a name, a designation and a profile
 * picture. getView reuses rows through a holder kept in the row's tag and reads each person by
 * position straight from the public items array. A row is checked when the person's "_id" is a key
 * in selectedIds or the person's "selected" flag is true, and that flag also shows an overlay.
 * Callers refresh the list by replacing items and calling notifyDataSetChanged.
 */
package mobi.calrono.app;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.HashMap;

import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.util.CircularImageView;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssignListAdapter extends BaseAdapter {
    Activity activity;
    public JSONArray items;
    /**
     * Keyed by a person's "_id". Only a non-null value under the key counts as checked, and
     * nothing in this class adds entries.
     */
    public HashMap<String, JSONObject> selectedIds = new HashMap<>();

    public AssignListAdapter(Activity activity, JSONArray array) {
        this.activity = activity;
        this.items = array;
        init();
    }
    private void init() {

    }
    static class AssignViewHolder {
        private TextView name;
        private TextView designation;
        private CircularImageView profileImage;
        private CheckBox checkBox;
        private View disabledOverlay;
        private View profileSection;
    }

    @Override
    public int getCount() {
        return items.length();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        AssignViewHolder viewHolder;
        // A new row is inflated and its child views are looked up once. A recycled row gets the
        // same holder back from its tag, so findViewById is not repeated.
        if (rowView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            rowView = inflater.inflate(R.layout.feed_invite_list, parent, false);
            viewHolder = new AssignViewHolder();
            viewHolder.name = (TextView)rowView.findViewById(R.id.tvName);
            viewHolder.designation= (TextView)rowView.findViewById(R.id.tvDesig);
            viewHolder.profileImage = (CircularImageView)rowView.findViewById(R.id.profilePic);
            viewHolder.checkBox = (CheckBox)rowView.findViewById(R.id.checkBox);
            viewHolder.disabledOverlay = rowView.findViewById(R.id.disbledView);
            viewHolder.profileSection = rowView.findViewById(R.id.profileSection);
            rowView.setTag(viewHolder);

        } else {
            viewHolder = (AssignViewHolder) rowView.getTag();
        }

        JSONObject item = items.optJSONObject(position);

        // The checkbox is set both ways because a recycled row keeps the checked state of
        // whichever person it showed before.
        if (selectedIds != null && selectedIds.get(item.optString("_id")) != null) {
            viewHolder.checkBox.setChecked(true);
        } else {
            viewHolder.checkBox.setChecked(false);

        }
        viewHolder.name.setText(item.optString("name"));
        // The name view carries the person's "_id" as its tag.
        viewHolder.name.setTag(item.optString("_id"));
        FeedViewUtils.setDesignations(item, viewHolder.designation);
        FeedViewUtils.bindProfilePicOnly(viewHolder.profileSection, item);

        // The "selected" flag forces the box checked even when the id is not in selectedIds. The
        // overlay is hidden otherwise because a recycled row may still show it.
        if (item.optBoolean("selected")) {
            viewHolder.disabledOverlay.setVisibility(View.VISIBLE);
            viewHolder.checkBox.setChecked(true);
        } else {
            viewHolder.disabledOverlay.setVisibility(View.GONE);
        }
        return rowView;
    }

}
