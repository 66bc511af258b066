/*
 * Binds LeaderboardEntry objects to RecyclerView rows. Each row reads its entry's profile and rank
 * JSON and shows the sNo as "#n", the name, the designation, a value after the rupees string and a
 * trend icon. The avatar is either the thumbnail loaded through ImageLoader or a pic_color tint
 * with initials. getTrendIconRes is shared with the activity for its header slots and self row.
 */
package mobi.calrono.app.leaderboard;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.util.CircularImageView;
import mobi.calrono.app.util.ImageLoader;

import org.json.JSONObject;

public class LeaderboardAdapter extends RecyclerView.Adapter<LeaderboardAdapter.LeaderboardViewHolder> {

    /**
     * Held by reference, so this is the same list object the activity trims and passes in, and
     * getItemCount follows its size.
     */
    private ArrayList<LeaderboardEntry> entries;
    private Activity activity;

    public LeaderboardAdapter(ArrayList<LeaderboardEntry> entries, Activity activity) {
        this.entries = entries;
        this.activity = activity;
    }

    /**
     * Maps the four known trend words to drawables. Any other string yields 0, and a null trend
     * throws NullPointerException from the string switch.
     */
    public static int getTrendIconRes(String trend) {
        int icon = 0;
        switch (trend) {
            case "up":
                icon = R.drawable.up_arrow;
                break;
            case "new":
                icon = R.drawable.new_icon;
                break;
            case "down":
                icon = R.drawable.down_arrow;
                break;
            case "same":
                icon = R.drawable.no_change_icon;
                break;
        }
        return icon;
    }

    @Override
    public LeaderboardViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.leaderboard_details_list_item, parent, false);
        LeaderboardViewHolder vh = new LeaderboardViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(LeaderboardViewHolder holder, int position) {

        JSONObject profileJson = entries.get(position).toProfileJson();
        JSONObject rankJson = entries.get(position).toRankJson();

        // optInt yields 0 when a key is missing, so such a row shows "#0" and a value of 0.
        holder.rankView.setText("#" + rankJson.optInt("sNo"));
        holder.nameView.setText(profileJson.optString("name"));
        holder.designationView.setText(profileJson.optString("designations"));
        holder.valueView.setText(activity.getString(R.string.rupees) + " " + String.valueOf(rankJson.optInt("value")));
        // INVISIBLE keeps the icon's space, so rows without a trend still line up with the rest.
        if (rankJson.has("trend")) {
            holder.trendView.setVisibility(View.VISIBLE);
            holder.trendView.setImageResource(getTrendIconRes(rankJson.optString("trend")));
        } else {
            holder.trendView.setVisibility(View.INVISIBLE);
        }
        // Recycled holders may still carry a tint and initials from an earlier row, so both are
        // cleared before the thumbnail loads.
        if (profileJson.has("profile_pic_thumbnail")) {
            holder.profilePicUrl = profileJson.optString("profile_pic_thumbnail");
            holder.avatarView.clearColorFilter();
            holder.initialsView.setText("");
            ImageLoader.loadMedium(holder.profilePicUrl, holder.avatarView);
        } else {
            // Without a thumbnail, the avatar is tinted with pic_color, which Color.parseColor
            // must be able to parse, and initials are built from the name.
            holder.avatarView.setColorFilter(Color.parseColor(profileJson.optString("pic_color")));
            holder.initialsView.setText(FeedViewUtils.getInitials(profileJson.optString("name")));
        }
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    /**
     * Looks up each row's views once, so binding does not search the hierarchy again.
     */
    class LeaderboardViewHolder extends RecyclerView.ViewHolder {

        public CircularImageView avatarView;
        public TextView initialsView;
        public TextView rankView;
        public ImageView trendView;
        public TextView nameView;
        public TextView designationView;
        public TextView valueView;
        public String profilePicUrl;


        private LeaderboardViewHolder(View itemView) {
            super(itemView);
            rankView = itemView.findViewById(R.id.rank);
            nameView = itemView.findViewById(R.id.name);
            designationView = itemView.findViewById(R.id.designation);
            valueView = itemView.findViewById(R.id.value);
            trendView = itemView.findViewById(R.id.current);
            avatarView = itemView.findViewById(R.id.image);
            // The initials text sits inside the row's imageLayout container.
            initialsView = itemView.findViewById(R.id.imageLayout).findViewById(R.id.nameInitials);
        }
    }
}
