/*
 * Lists users with their picture, name, designations and an optional follow button. Each button's
 * tag carries the row position and the user's _id as JSON. A click posts to the follow URL,
 * updates the row's following flag in comments right away and refreshes. Unfollowing first asks
 * for confirmation in a dialog, while following is immediate. Refreshes also toggle the activity's
 * empty-state views.
 */
package mobi.calrono.app.feeds;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.CircularImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowersAdapter extends FeedListAdapter {

    FeedLikesActivity activity;

    /**
     * When false, getView leaves the follow button untouched, so it keeps its layout defaults.
     */
    boolean showFollowButton = true;

    FollowersAdapter(FeedLikesActivity activity, JSONArray comments) {
        super(activity, comments);
        this.activity = activity;
    }

    /**
     * The same follow URL is posted for both follow and unfollow; only the local flag and the
     * confirmation step differ.
     */
    public View.OnClickListener createFollowClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    final JSONObject postData = new JSONObject();
                    final JSONObject request = new JSONObject();
                    // The tag is re-parsed from its string form; a malformed tag lands in the
                    // JSONException catch and nothing is sent.
                    final JSONObject tag = new JSONObject(v.getTag().toString());
                    CalronoHelper.putSafe(request, "url", AppConstants.baseUrl + "feeds/" + activity.accountDetails.optString("accountId") + "/" + activity.accountDetails.optString("userId") + "/follow/" + tag.optString("_id") + "/");

                    // The current state is read from comments at the tagged position, not from the
                    // tag's own following field.
                    if (comments.optJSONObject(tag.optInt("position")).optBoolean("following")) {
                        FeedViewUtils.showDialogSafely(activity, "Are you sure to unfollow?", R.drawable.icon_unfollow_header, activity.getResources().getColor(R.color.logout_header), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The request is sent only on confirm, the flag flips to false
                                // before the server answers, and the dialog is hidden rather than
                                // dismissed.
                                new PostToServerTask(activity.getApplicationContext(), 1, activity.accountDetails.optString("accountId"))
                                        .execute(request);
                                CalronoHelper.putSafe(comments.optJSONObject(tag.optInt("position")), "following", false);
                                notifyDataSetChanged();

                                FeedViewUtils.currentDialog.hide();
                            }
                        }, null, "Unfollow");
                    } else {
                        new PostToServerTask(activity.getApplicationContext(), 1, activity.accountDetails.optString("accountId"))
                                .execute(request);
                        CalronoHelper.putSafe(comments.optJSONObject(tag.optInt("position")), "following", true);
                        notifyDataSetChanged();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }


    @Override
    public int getCount() {
        return comments.length();
    }

    /**
     * No item object or id is exposed; rows are reached only by position through getView.
     */
    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Views are looked up once per inflated row and kept in its tag for reuse.
        FollowerViewHolder holder;
        View rowView = convertView;

        if(convertView == null){

            rowView = (View)activity.getLayoutInflater().inflate(R.layout.assign_list, parent, false);
            holder = new FollowerViewHolder();
            holder.nameView = (TextView)rowView.findViewById(R.id.tvName);
            holder.designationView = (TextView)rowView.findViewById(R.id.tvDesig);
            holder.profileImage = (CircularImageView) rowView.findViewById(R.id.profilePic);
            holder.profileSection = rowView.findViewById(R.id.profileSection);
            holder.followButton = (ImageView)rowView.findViewById(R.id.followButton);
            rowView.setTag(holder);

        }else{

            holder = (FollowerViewHolder)convertView.getTag();
        }

        JSONObject userData = comments.optJSONObject(position);
        FeedViewUtils.bindProfilePicOnly(holder.profileSection, userData);

        holder.nameView.setText(userData.optString("name"));
        holder.nameView.setTag(userData.optString("_id"));
        FeedViewUtils.setDesignations(userData, holder.designationView);

        if(showFollowButton){
            // A new tag is built on every bind, so a recycled button points at its current
            // position; following is put after setTag on the same object, so the tag still carries
            // it.
            JSONObject tag = new JSONObject();
            CalronoHelper.putSafe(tag, "position", position);
            CalronoHelper.putSafe(tag, "_id", userData.optString("_id"));
            holder.followButton.setTag(tag);

            if(userData.optBoolean("following")){
                holder.followButton.setImageResource(R.drawable.following_user_vector);
                CalronoHelper.putSafe(tag, "following", true);
            } else {
                holder.followButton.setImageResource(R.drawable.follow_user_vector);
                CalronoHelper.putSafe(tag, "following", false);
            }

            // The signed-in user's own row hides the button with INVISIBLE, so it still takes up
            // its space.
            if (userData.optString("_id").equalsIgnoreCase(activity.accountDetails.optString("userId"))) {
                holder.followButton.setVisibility(View.INVISIBLE);
            } else {
                holder.followButton.setVisibility(View.VISIBLE);
                holder.followButton.setOnClickListener(createFollowClickListener());
            }
        }

        return rowView;
    }

    /** Holder and its members **/
    static class FollowerViewHolder {
        private TextView nameView;
        private TextView designationView;
        private CircularImageView profileImage;
        private View profileSection;
        private ImageView followButton;
    }

    /**
     * An empty list shows the page's empty message; otherwise the empty layout is set to GONE.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        if(comments.length() == 0){
            activity.showEmptyMessageForPageType();
        } else {
            activity.emptyStateLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Same as the two-argument constructor, with the follow button switched on or off.
     */
    FollowersAdapter(FeedLikesActivity activity, JSONArray comments, boolean showFollowButton) {
        super(activity, comments);
        this.activity = activity;
        this.showFollowButton = showFollowButton;
    }
}
