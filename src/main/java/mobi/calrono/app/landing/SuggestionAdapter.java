/*
 * Lists suggested users or channels, chosen by isUserList, from a JSONArray. getView binds each
 * row's name, designation or hashtag, profile picture, a follower count with the number in bold,
 * and a follow button whose tag holds the row's position, id and follow state. A click on that
 * button sends a follow request, flips "following" in the backing array at the tagged position and
 * redraws the list.
 */
package mobi.calrono.app.landing;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.CircularImageView;

import org.json.JSONArray;
import org.json.JSONObject;

public class SuggestionAdapter extends BaseAdapter {

    private SuggestionActivity activity;
    private boolean isUserList;
    /**
     * Follow clicks edit its objects in place, and getCount uses its length.
     */
    JSONArray suggestions;

    SuggestionAdapter(SuggestionActivity suggestionActivity, JSONArray suggestions,
                              boolean isUserList) {
        this.activity = suggestionActivity;
        this.suggestions = suggestions;
        this.isUserList = isUserList;
    }

    /**
     * Holds one row's views in the row's tag, so getView skips the lookups when a row is reused.
     */
    static class SuggestionViewHolder {
        private TextView nameView, designationView;
        private TextView followersView;
        private ImageView followButton;
        private CircularImageView profileImage;
        private View profileSection;
    }

    /**
     * Returns a new listener on each bind and expects the button's tag to be the JSONObject built
     * in getView. With accountId "a", userId "u" and id "x", a user gives baseUrl +
     * "feeds/a/u/follow/x/" and a channel gives baseUrl + "feeds/a/u/follow/channel/x/"; the same
     * URL is sent in both follow states.
     */
    public View.OnClickListener createFollowClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ImageView followButton = (ImageView) v;
                final JSONObject user = (JSONObject) v.getTag();
                String followUrl;
                if (isUserList)
                    followUrl = AppConstants.baseUrl +
                            "feeds/" + activity.accountDetails.optString("accountId") + "/" +
                            activity.accountDetails.optString("userId") + "/follow/" +
                            user.optString("_id") + "/";
                else
                    followUrl = AppConstants.baseUrl +
                            "feeds/" + activity.accountDetails.optString("accountId") + "/" +
                            activity.accountDetails.optString("userId") + "/follow/channel/" +
                            user.optString("_id") + "/";

                FeedViewUtils.sendUrlRequest(followUrl, activity);
                // The state comes from the tag, a copy taken at bind time. notifyDataSetChanged
                // below rebinds the row and refreshes that copy; without it, a second click would
                // read the old state.
                boolean userFollowed = user.optBoolean("following");

                if (userFollowed) {
                    followButton.setImageResource(R.drawable.follow_user_vector);
                    // The tag's position indexes the backing array, so the flip lands on the row
                    // that was clicked.
                    CalronoHelper.putSafe(suggestions.optJSONObject(
                            user.optInt("position")), "following", Boolean.FALSE);
                } else {
                    CalronoHelper.putSafe(suggestions.optJSONObject(
                            user.optInt("position")), "following", Boolean.TRUE);
                    followButton.setImageResource(R.drawable.following_user_vector);
                }

                notifyDataSetChanged();
            }
        };
    }

    @Override
    public int getCount() {
        return suggestions.length();
    }

    /**
     * getView reads suggestions directly, so this returns null and getItemId returns 0 for every
     * position.
     */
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

        SuggestionViewHolder holder;
        // A row is inflated and its views looked up only when there is no recycled view to reuse.
        if (convertView == null) {
            convertView =
                    activity.getLayoutInflater(). inflate(R.layout.suggestion_user_list, parent, false);

            holder = new SuggestionViewHolder();

            holder.nameView = (TextView) convertView.findViewById(R.id.tvName);
            holder.designationView = (TextView) convertView.findViewById(R.id.tvDesig);
            holder.followersView = (TextView) convertView.findViewById(R.id.tvFollow);
            holder.profileImage = (CircularImageView) convertView.findViewById(R.id.profilePic);
            holder.followButton = (ImageView) convertView.findViewById(R.id.followButton);
            holder.profileSection = convertView.findViewById(R.id.profileSection);

            convertView.setTag(holder);
        } else {
            holder = (SuggestionViewHolder) convertView.getTag();
        }

        JSONObject user = suggestions.optJSONObject(position);
        holder.nameView.setText(user.optString("name"));

        // Channel rows show the hashtag only when the key exists and its text isn't "null"
        // (optString renders a JSON null as "null"); otherwise that line is hidden.
        if (isUserList) {
            holder.designationView.setText(user.optString("designations"));
            FeedViewUtils.bindProfilePicOnly(holder.profileSection, user);
        } else {
            if(user.has("hashtag") && !user.optString("hashtag").equals("null")) {
                holder.designationView.setText(user.optString("hashtag"));
                holder.designationView.setVisibility(View.VISIBLE);
            } else {
                holder.designationView.setVisibility(View.GONE);
            }
            FeedViewUtils.bindProfilePicOnly(holder.profileSection, user);
        }

        // The bold span covers as many leading characters as the count text has, so it marks the
        // count only when the formatted string starts with it; if the result is "12 followers",
        // characters 0 to 2 are bold.
        String followers = String.format(activity.getString(R.string.followers),
                user.optString("followers"));

        Spannable spannable = new SpannableString(followers);
        spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, user.optString("followers").length(), 0);
        holder.followersView.setText(spannable);

        // A new tag object on each bind captures position, id and follow state for the click
        // listener.
        JSONObject tagData = new JSONObject();
        CalronoHelper.putSafe(tagData, "position", position);
        CalronoHelper.putSafe(tagData, "_id", user.optString("_id"));
        CalronoHelper.putSafe(tagData, "following", user.optBoolean("following"));
        holder.followButton.setTag(tagData);
        holder.followButton.setOnClickListener(createFollowClickListener());

        // The icon follows the array's flag, so after a click and redraw it shows the new state.
        boolean userFollowed = user.optBoolean("following");
        if (userFollowed)
            holder.followButton.setImageResource(R.drawable.following_user_vector);
        else
            holder.followButton.setImageResource(R.drawable.follow_user_vector);
        return convertView;
    }
}
