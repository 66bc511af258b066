/*
 * Lists users from a JSONArray and, when a row is tapped, opens DetailedConversation for that
 * user. The adapter and each view holder hold the same array reference and the same
 * SelectUserToMessage activity. The activity's helper supplies the fonts and colours, and its
 * accountDetails are sent with the intent. The row count is the array length, and each row shows
 * the user's name and designations fields.
 */
package mobi.calrono.app.systemapps.messaging;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.TransitionUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adapter class to show all users for messaging
 */
public class SelectUserAdapter extends RecyclerView.Adapter<SelectUserAdapter.SelectUserViewHolder> {

    /**
     * User array
     */
    private JSONArray users = new JSONArray();

    /**
     * ViewHolder from the view. Uses the activity's theme
     * to get typefaces and colors
     */
    public static class SelectUserViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * User feeds text view to show information
         */
        TextView userName, designation;
        /**
         * A container view that FeedViewUtils.bindProfilePicWithLoader fills with the user's
         * picture.
         */
        LinearLayout profilePic;
        /**
         * Serves as the theme source through its helper field, as the context for the intent, and
         * as the source of the account details sent with it.
         */
        SelectUserToMessage activity;
        /**
         * The same array instance the adapter binds from, so a click can find its user by adapter
         * position alone.
         */
        JSONArray users;

        /**
         * ViewHolder constructor
         *
         * @param v : the inflated view to bind events
         */
        SelectUserViewHolder(View v, SelectUserToMessage activity, JSONArray users) {
            super(v);

            userName = v.findViewById(R.id.user_name);
            designation = v.findViewById(R.id.user_designation);
            profilePic = v.findViewById(R.id.user_profile_pic);

            // The holder itself handles taps on the whole row, so a click listener is set up once
            // per created view, not once per bind.
            v.setOnClickListener(this);

            // activity must be assigned before applyTypefaces and applyColors run, because both
            // read activity.helper. Calling them earlier would throw a NullPointerException.
            this.activity = activity;
            this.users = users;
            applyTypefaces();
            applyColors();
        }

        private void applyTypefaces() {
            userName.setTypeface(activity.helper.themeCache.getBoldFont());
            designation.setTypeface(activity.helper.themeCache.getRegularFont());
        }

        private void applyColors() {
            userName.setTextColor(activity.helper.primaryTextColor);
            designation.setTextColor(activity.helper.greyTextColor);
        }

        @Override
        public void onClick(View view) {
            int pos;
            JSONObject userInfo;

            // getAdapterPosition returns NO_POSITION (-1) when the holder has no current position.
            // optJSONObject(-1) returns null instead of throwing, so the lookup can safely come
            // before the check, and either case ends the click quietly.
            pos = getAdapterPosition();
            userInfo = users.optJSONObject(pos);
            if (pos == RecyclerView.NO_POSITION || userInfo == null) {
                return;
            }

            // Open Conversation to send the messages
            Intent intent = new Intent(activity, DetailedConversation.class);
            // Only the account details, the user JSON and the entry point are sent. No
            // conversation id is passed, unlike when a conversation is opened from the inbox.
            intent.putExtra("accountDetailsDto", this.activity.accountDetails.toString());
            intent.putExtra("user", userInfo.toString());
            intent.putExtra("conversation_page_entry_point", "entry_point_select_user");
            activity.startActivity(intent);
            TransitionUtil.slideRightToCenter(activity);
        }
    }

    /**
     * Adapter constructor
     *
     * @param users : List of users as JSONArray
     */
    SelectUserAdapter(JSONArray users, SelectUserToMessage activity) {
        // The array is kept by reference, so rows show whatever it holds when they are bound.
        this.users = users;
        this.activity = activity;
    }

    public SelectUserToMessage activity;

    @Override
    public void onBindViewHolder(final SelectUserViewHolder holder, int position) {
        // Display user information
        JSONObject user = users.optJSONObject(position);

        // Display user name
        holder.userName.setText(user.optString("name"));
        // optString returns an empty string for a missing field, so a user without "designations"
        // shows a blank line instead of failing.
        holder.designation.setText(user.optString("designations"));
        // Show profile pic of the user

        FeedViewUtils.bindProfilePicWithLoader(holder.profilePic,user, CalronoHelper.dpToPx(40,holder.activity));


    }

    @Override
    public SelectUserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view for every item in the list
        View v = LayoutInflater.from(activity)
                .inflate(R.layout.msg_select_user_item, parent, false);
        // Each holder receives the adapter's current array and activity when it is created.
        final SelectUserViewHolder holder = new SelectUserViewHolder(v, activity, users);
        return holder;
    }

    @Override
    public int getItemCount() {
        return users.length();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }
}
