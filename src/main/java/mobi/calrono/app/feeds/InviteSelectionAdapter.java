/*
 * Lists people and groups for an invite picker and draws each entry of the inherited comments
 * array with a checkbox. A row is checked when its _id is in the activity's selectedUsers map or
 * when the entry is already marked selected. Entries of type node split their name into a name
 * line and a designation line. After each data change, the activity's empty-list view is shown or
 * hidden.
 */
package mobi.calrono.app.feeds;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import mobi.calrono.app.R;
import mobi.calrono.app.util.CircularImageView;

import org.json.JSONArray;
import org.json.JSONObject;

public class InviteSelectionAdapter extends FeedListAdapter {

    InviteSelectionActivity activity;

    InviteSelectionAdapter(InviteSelectionActivity inviteSelectionActivity, JSONArray array) {
        super(inviteSelectionActivity, array);

        activity = inviteSelectionActivity;
    }

    @Override
    public int getCount() {
        return this.comments.length();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Caches the row's child views in the row's tag so that a recycled row skips the findViewById
     * calls.
     */
    private class ViewHolder {
        private TextView nameView;
        private TextView designationView;
        private CircularImageView profileImageView;
        private CheckBox checkBox;
        private View disabledView;
        private View profileSectionView;
        private TextView defaultTextView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        JSONObject data = comments.optJSONObject(position);

        ViewHolder holder;

        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.feed_invite_list, parent, false);

            holder = new ViewHolder();

            holder.nameView = (TextView) convertView.findViewById(R.id.tvName);
            holder.designationView = (TextView) convertView.findViewById(R.id.tvDesig);
            holder.profileImageView = (CircularImageView) convertView.findViewById(R.id.profilePic);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
            holder.disabledView = convertView.findViewById(R.id.disbledView);
            holder.profileSectionView = convertView.findViewById(R.id.profileSection);
            holder.defaultTextView = (TextView) convertView.findViewById(R.id.defText);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // selectedUsers is looked up by _id, and any non-null value counts as selected. Both
        // branches set the box because recycled rows keep their old state.
        if (activity.selectedUsers.get(data.optString("_id")) != null) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }


        holder.nameView.setText(data.optString("name"));
        holder.nameView.setTag(data.optString("_id"));

        // Node names must contain ">": "Sales > North" shows North as the name and Sales as the
        // designation. Without one, splits has a single element and splits[1] throws; with two, as
        // in "A>B>C", only B is shown.
        if (data.optString("type").equals("node")) {
            holder.profileImageView.setImageResource(R.drawable.group_icon);
            holder.profileImageView.setColorFilter(0);
            holder.defaultTextView.setVisibility(View.INVISIBLE);
            String[] splits = data.optString("name").split(">");
            holder.nameView.setText(splits[1].trim());
            holder.designationView.setText(splits[0].trim());
            holder.designationView.setVisibility(View.VISIBLE);

        } else {
            holder.defaultTextView.setVisibility(View.VISIBLE);
            FeedViewUtils.bindProfilePicOnly(holder.profileSectionView, data);
            FeedViewUtils.setDesignations(data, holder.designationView);
        }

        // Entries already selected are shown checked under the disabled overlay, which overrides
        // the selectedUsers result above.
        if (data.optBoolean("selected")) {
            holder.disabledView.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(true);

        } else {
            holder.disabledView.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        // The parent refresh runs first. The empty view then follows the comments count: 0 shows
        // it, and any other count hides it.
        super.notifyDataSetChanged();

        if (this.comments.length() == 0) {
            this.activity.emptyListView.setVisibility(View.VISIBLE);
        } else {
            this.activity.emptyListView.setVisibility(View.GONE);
        }
    }
}
