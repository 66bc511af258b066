/*
 * Shows a list of GroupItem rows with name, member count, picture and an admin badge, caching each
 * row's views in a ViewHolder stored as the view tag. Each refresh also sets the hosting
 * activity's empty-state and footer views, so the item count decides what the screen shows around
 * the list.
 */
package mobi.calrono.app.feeds;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.AppHelper;
import mobi.calrono.app.util.CircularImageView;

public class GroupsAdapter extends FeedListAdapter {
    FeedBaseActivity activity;

    public GroupsAdapter(FeedBaseActivity activity, String groupID, List<GroupItem> feedItems) {
        super(activity, feedItems, 0);
        this.activity = activity;
    }

    /**
     * Created once for each inflated row and reused through the tag, so findViewById runs only
     * when a row is inflated.
     */
    static class ViewHolder {
        private TextView name;
        private TextView follow;
        private CircularImageView profilePic;
        private RelativeLayout adminSection;
        private View profileSection;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            // Passing the parent with false keeps the row's layout parameters without attaching
            // it; the list attaches the row itself.
            convertView = inflater.inflate(R.layout.feed_list_group, parent, false);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.profilePic = (CircularImageView) convertView.findViewById(R.id.profilePic);
            holder.follow = (TextView) convertView.findViewById(R.id.follow);
            holder.adminSection = (RelativeLayout) convertView.findViewById(R.id.adminSection);
            holder.profileSection = convertView.findViewById(R.id.profileSection);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        GroupItem chat = feedItems.get(position);
        holder.name.setText(chat.getName());
        // Counts of 0 and 1 both take the singular, giving "0 member" and "1 member", while 2
        // gives "2 members".
        if (chat.getMemberCount() <= 1) {
            holder.follow.setText(chat.getMemberCount() + " member");
        } else {
            holder.follow.setText(chat.getMemberCount() + " members");
        }

        // The picture size is 40 dp converted to pixels for this device.
        FeedViewUtils.bindProfilePicWithLoader(
                holder.profileSection,
                chat.getJson(),
                AppHelper.dpToPx(40, activity.getApplicationContext())
        );

        if (chat.isAdmin()) {
            holder.adminSection.setVisibility(View.VISIBLE);
        } else {
            holder.adminSection.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public int getCount() {
        return feedItems.size();
    }

    @Override
    public Object getItem(int location) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Runs after every refresh, including appends from GroupStore's load task.
        if (feedItems.size() == 0) {
            activity.emptyStateLayout.setVisibility(View.VISIBLE);
        } else {
            activity.emptyStateLayout.setVisibility(View.GONE);
        }

        // The footer is hidden with fewer than 15 items, and nothing here makes it visible again
        // once the count reaches 15.
        if (feedItems.size() < 15) {
            activity.footerView.setVisibility(View.INVISIBLE);
        }
    }
}
