/*
 * Lists the users of a JSON array. Each row shows a profile picture, the name, designations and,
 * on the right, the user's permission text. The adapter keeps the array it was given and redraws
 * from it on refresh, and each refresh also reports the current count to the host activity.
 */
package mobi.calrono.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import mobi.calrono.app.feeds.FeedViewUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportUserAdapter extends BaseAdapter {

    ReportInfoActivity activity;
    JSONArray users;

    public ReportUserAdapter(ReportInfoActivity activity, JSONArray users) {
        this.activity = activity;
        // The array is kept, not copied; changes to it show once notifyDataSetChanged is called.
        this.users = users;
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

    static class ReportUserViewHolder {

        private TextView nameView;
        private TextView designationView;
        private TextView rightLabelView;
        private View profileSection;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ReportUserViewHolder holder;

        // Views are looked up only when a row is inflated and reused from the tag afterwards.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.report_user_list, parent, false);
            holder = new ReportUserViewHolder();

            holder.nameView = (TextView) convertView.findViewById(R.id.tvName);
            holder.designationView = (TextView) convertView.findViewById(R.id.tvDesig);
            holder.profileSection = convertView.findViewById(R.id.profileSection);
            holder.rightLabelView = convertView.findViewById(R.id.rightLbl);
            holder.profileSection = convertView.findViewById(R.id.profileSection);


            convertView.setTag(holder);
        } else {
            holder = (ReportUserViewHolder) convertView.getTag();
        }
        JSONObject user = users.optJSONObject(position);

        FeedViewUtils.bindProfilePicOnly(holder.profileSection,user);

        holder.nameView.setText(user.optString("name"));
        FeedViewUtils.setDesignations(user, holder.designationView);

        holder.rightLabelView.setText(user.optString("permission"));

        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Every refresh tells the activity how many users the list now holds.
        if (users != null)
            activity.showMemberCount(users.length());
    }
}
