/*
 * Lists users from a JSON array in one of two modes chosen at construction. With designations, a
 * row shows the profile picture, name and designations; without, the picture is hidden and the row
 * shows the "lbl" field. Every row also shows one of two option icons, picked by the user's
 * "selected" flag. Rows are recycled through a tagged view holder.
 */
package mobi.calrono.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import mobi.calrono.app.feeds.FeedViewUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserAdapter extends BaseAdapter {

    UserSearchActivity activity;
    JSONArray users;
    /**
     * Fixed for the adapter's lifetime, so recycled rows always come from the same mode.
     */
    boolean showDesignations;

    UserAdapter(UserSearchActivity activity, JSONArray users, boolean showDesignations) {
        this.activity = activity;
        this.users = users;
        this.showDesignations = showDesignations;
    }

    @Override
    public int getCount() {
        return users.length();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    static class UserViewHolder {

        private TextView nameView;
        private TextView designationView;
        private View profileSection;
        private ImageView optionIcon;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserViewHolder holder;

        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.list_user, parent, false);
            holder = new UserViewHolder();

            holder.nameView = (TextView) convertView.findViewById(R.id.tvName);
            holder.designationView = (TextView) convertView.findViewById(R.id.tvDesig);
            holder.profileSection = convertView.findViewById(R.id.profileSection);
            holder.optionIcon = (ImageView) convertView.findViewById(R.id.ivOption);

            convertView.setTag(holder);
        } else {
            holder = (UserViewHolder) convertView.getTag();
        }
        JSONObject user = users.optJSONObject(position);
        // The mode decides both the name field and whether the profile picture is bound; in lbl
        // mode the section is only hidden.
        if (showDesignations) {

            FeedViewUtils.bindProfilePicOnly(holder.profileSection,user);

            holder.nameView.setText(user.optString("name"));
            holder.designationView.setText(user.optString("designations"));
        } else {
            holder.profileSection.setVisibility(View.GONE);
            holder.nameView.setText(user.optString("lbl"));
        }


        // The flag defaults to false, so a user without the key shows the unselected icon.
        if (user.optBoolean("selected", false)) {

            holder.optionIcon.setImageResource(2131231809);
        } else {
            holder.optionIcon.setImageResource(2131231810);
        }

        return convertView;
    }

    /**
     * Sets the same three fields as the other constructor; selection is read from each user's
     * "selected" flag in getView.
     */
    UserAdapter(UserSearchActivity activity, JSONArray users, JSONArray selectedUsers, boolean showDesignations) {
        this.activity = activity;
        this.users = users;
        this.showDesignations = showDesignations;
    }
}
