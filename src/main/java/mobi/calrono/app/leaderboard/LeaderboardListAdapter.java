/*
 * Shows leaderboard categories in a RecyclerView: each element of the JSON array becomes one card,
 * the element at position 0 is drawn with a header layout and the rest with a grid layout.
 * onCreateViewHolder picks the layout from getItemViewType, the single view holder class looks up
 * every view either layout might hold, and onBindViewHolder fills it from the element's name, the
 * first profile in its "data" array and its optional "yourSNo" and "subName". Tapping a card, or
 * the header's details link, opens LeaderboardDetailsActivity with the whole element passed as a
 * JSON string.
 */
package mobi.calrono.app.leaderboard;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.util.CircularImageView;
import mobi.calrono.app.util.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeaderboardListAdapter extends RecyclerView.Adapter<LeaderboardListAdapter.LeaderboardViewHolder> {
    private JSONArray data;
    private Activity activity;
    private static int VIEW_TYPE_HEADER = 100;
    private static int VIEW_TYPE_ITEM = 101;

    class LeaderboardViewHolder extends RecyclerView.ViewHolder {
        public TextView rankView, nameView, initialsView, designationView;
        public TextView topicView, periodView, viewDetailsView;
        public LinearLayout yourRankLayout;
        public CircularImageView imageView;
        public CardView cardView;
        public String profilePicUrl;

        private LeaderboardViewHolder(View itemView) {
            super(itemView);
            rankView = (TextView) itemView.findViewById(R.id.rank);
            nameView = (TextView) itemView.findViewById(R.id.name);
            initialsView = (TextView) itemView.findViewById(R.id.nameInitials);
            designationView = (TextView) itemView.findViewById(R.id.designation);
            topicView = (TextView) itemView.findViewById(R.id.topic);
            periodView = (TextView) itemView.findViewById(R.id.period);
            viewDetailsView = (TextView) itemView.findViewById(R.id.viewDetails);
            yourRankLayout = (LinearLayout) itemView.findViewById(R.id.yourRankLayout);
            imageView = (CircularImageView) itemView.findViewById(R.id.image);
            cardView = (CardView) itemView.findViewById(R.id.card_view);
        }
    }

    public LeaderboardListAdapter(JSONArray data, Activity activity) {
        this.data = data;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        // The header is the first element of the array itself, not an added row, so the count and
        // every position map directly onto array indexes.
        return data.length();
    }

    @Override
    public int getItemViewType(int position) {
        // Only the first position uses the header layout; with an empty array nothing is shown,
        // header included.
        if (position == 0) {
            return VIEW_TYPE_HEADER;
        } else {
            return VIEW_TYPE_ITEM;
        }
    }

    @Override
    public void onBindViewHolder(final LeaderboardViewHolder holder, int position) {
        // Each element needs a "data" array whose first object carries the profile keys written by
        // LeaderboardEntry.toProfileJson: name, designations, profile_pic_thumbnail and pic_color.
        final JSONObject item = data.optJSONObject(position);
        holder.topicView.setText(item.optString("name"));
        holder.nameView.setText(item.optJSONArray("data").optJSONObject(0).optString("name"));
        holder.designationView.setText(item.optJSONArray("data").optJSONObject(0).optString("designations"));
        // Both branches set the visibility because holders are recycled: without the else, a row
        // lacking "yourSNo" could keep the rank layout an earlier row made visible. INVISIBLE
        // rather than GONE keeps the layout's space.
        if(item.has("yourSNo")) {
            holder.rankView.setText(String.valueOf(item.optInt("yourSNo")));
            holder.yourRankLayout.setVisibility(View.VISIBLE);
        } else
            holder.yourRankLayout.setVisibility(View.INVISIBLE);

        holder.cardView.setOnClickListener(createDetailsClickListener(item));

        // Whether the thumbnail key is present picks the avatar; toProfileJson leaves the key out
        // for a null thumbnail, so those entries get initials tinted with pic_color. This branch
        // clears the initials and makes the tint transparent so a recycled holder keeps nothing
        // from the initials branch.
        if (item.optJSONArray("data").optJSONObject(0).has("profile_pic_thumbnail")) {
            String profilePicUrl = item.optJSONArray("data").optJSONObject(0).optString("profile_pic_thumbnail");
            holder.profilePicUrl = profilePicUrl;
            holder.initialsView.setText("");
            holder.imageView.setColorFilter(Color.TRANSPARENT);
            ImageLoader.loadImageSafely(profilePicUrl, holder.imageView);
        } else {
            // load fallback display
            holder.initialsView.setText(FeedViewUtils.getInitials(item.optJSONArray("data").optJSONObject(0).optString("name")));
            holder.imageView.setColorFilter(Color.parseColor(item.optJSONArray("data").optJSONObject(0).optString("pic_color")));
        }

        // The period text and details link are bound only for the header position, the one row
        // drawn with the header layout.
        if (position == 0) {
            holder.viewDetailsView.setOnClickListener(createDetailsClickListener(item));
            holder.periodView.setText(item.optString("subName"));
        }
    }

    @Override
    public LeaderboardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type from getItemViewType picks the layout; both inflate with attachToRoot
        // false because RecyclerView attaches the row itself.
        if (viewType == VIEW_TYPE_HEADER) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.leaderboard_list_header, parent, false);
            return new LeaderboardViewHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.leaderboard_grid_item, parent, false);
            return new LeaderboardViewHolder(itemView);
        }
    }

    /**
     * Card and header link share this listener; the element is turned into text with toString and
     * put in the "data" extra, so the details screen gets a serialized copy, not the live object.
     */
    private View.OnClickListener createDetailsClickListener(final JSONObject dataToPass) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, LeaderboardDetailsActivity.class);
                intent.putExtra("data", dataToPass.toString());
                activity.startActivity(intent);
            }
        };
    }
}
