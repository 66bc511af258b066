/*
 * Renders each member of a JSON array as a list row for NewGroupActivity, showing the name, the
 * picture and an admin badge, and passes long presses on a row to the activity's popup. Rows are
 * recycled, so every per-row value, including the tag and the listener, is set again on each call.
 */
package mobi.calrono.app.feeds;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.AppHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupMembersAdapter extends FeedListAdapter {

    NewGroupActivity activity;

    public GroupMembersAdapter(NewGroupActivity activity, JSONArray data) {
        super(activity, data);
        this.activity = activity;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            convertView = inflater.inflate(R.layout.feed_list_group_members, null);
        }

        ImageView profilePic = (ImageView) convertView.findViewById(R.id.profilePic);
        ImageView adminIcon = (ImageView) convertView.findViewById(R.id.admin);
        TextView name = (TextView) convertView.findViewById(R.id.name);
        JSONObject obj;

        // Reads the member at this position from the JSON array that the parent adapter keeps.
        obj = comments.optJSONObject(position);
        // Resets the picture first, so a recycled row starts from the default image and not from
        // the previous member's picture.
        profilePic.setImageResource(R.drawable.ic_male);
        name.setText(obj.optString("name"));

        FeedViewUtils.bindProfilePicOnly(
                convertView.findViewById(R.id.profileSection),
                obj
        );

        final JSONObject payload = new JSONObject();
        AppHelper.putSafe(payload, "position", position);
        AppHelper.putSafe(payload, "id", obj.optString("_id"));

        if (obj.optBoolean("admin")) {
            adminIcon.setVisibility(View.VISIBLE);
        } else {
            adminIcon.setVisibility(View.GONE);
        }

        // The row position goes on the view as its tag, so the view handed to displayPopUp tells
        // which member was pressed. Returning true consumes the long press.
        convertView.setTag(position);
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                activity.displayPopUp(v);
                return true;
            }
        });

        return convertView;
    }
}
