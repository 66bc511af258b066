/*
 * Shows a list of user rows held in the inherited comments JSONArray, each with name,
 * designations, picture and a follow button. The follow button's tag carries the row's position
 * and _id. A click posts to the follow URL and flips the row's local following flag, asking for
 * confirmation before an unfollow. Tapping a row opens that user's profile in FeedHomeActivity.
 * When a FeedChannel is given and isAdmin is true, a long press opens an admin menu whose
 * listeners post changes and edit comments. Every change ends in notifyDataSetChanged, which also
 * toggles the activity's empty-state view.
 */
package mobi.calrono.app.feeds;

import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.AppHelper;
import mobi.calrono.app.util.CircularImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowListAdapter extends FeedListAdapter {

    /**
     * Source of accountDetails, channelId, the layout inflater and emptyList; the menu listeners
     * reach it through this field.
     */
    FollowListActivity activity;
    /**
     * The viewer's userId; the row with this _id gets no follow button.
     */
    String currentUserId;
    /**
     * Null when the two-argument constructor is used, which turns off long-press menus and the
     * admin badge in getView.
     */
    FeedChannel account;
    int adminBadgeIcon;

    FollowListAdapter(FollowListActivity activity, JSONArray communityList, FeedChannel account) {
        super(activity, communityList);
        this.activity = activity;
        this.currentUserId = activity.accountDetails.optString("userId");
        this.account = account;
        adminBadgeIcon = R.drawable.admin_small_vector;
    }

    /**
     * Leaves account null and adminBadgeIcon at 0; the null checks in getView keep both unused.
     */
    FollowListAdapter(FollowListActivity activity, JSONArray communityList) {
        super(activity, communityList);
        this.activity = activity;
        this.currentUserId = activity.accountDetails.optString("userId");
    }

    /**
     * A new listener is made for every bind. It reads the row from the clicked view's tag rather
     * than from a captured position.
     */
    public View.OnClickListener createFollowClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                try {
                    JSONObject params = new JSONObject();
                    // The tag is the JSONObject set in getView. It is turned into text and parsed
                    // back here, which is where a JSONException can come from.
                    final JSONObject tagJson = new JSONObject(view.getTag().toString());
                    AppHelper.putSafe(params, "url", AppConstants.baseUrl + "feeds/" + activity.accountDetails.optString("accountId") + "/" +
                            activity.accountDetails.optString("userId") + "/follow/" + tagJson.optString("_id") + "/");
                    // The branch follows the current following flag in comments, not the value
                    // stored in the tag.
                    if (comments.optJSONObject(tagJson.optInt("position")).optBoolean("following")) {
                        // Unfollowing goes through a dialog; nothing is posted until the dialog's
                        // click listener below runs.
                        FeedViewUtils.showDialogSafely(activity, activity.getString(R.string.unfollow_msg), R.drawable.icon_unfollow_header, activity.getResources().getColor(R.color.logout_header), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // Follow and unfollow post the same params to the same
                                // follow/<_id>/ URL; only the local flag set afterwards differs.
                                new PostToServerTask(activity.getApplicationContext(),
                                        1, activity.accountDetails.optString("accountId")).execute(params);
                                AppHelper.putSafe(comments.optJSONObject(tagJson.optInt("position")), "following", false);
                                notifyDataSetChanged();
                                // The dialog is reached through the static currentDialog field and
                                // hidden once the row is updated.
                                FeedViewUtils.currentDialog.hide();
                            }
                        }, null, activity.getString(R.string.unfollow));
                    }
                    else {
                        // Following is posted at once, with no dialog, and the flag is set to true
                        // without waiting for a reply.
                        new PostToServerTask(activity.getApplicationContext(),
                                1, activity.accountDetails.optString("accountId")).execute(params);
                        AppHelper.putSafe(comments.optJSONObject(tagJson.optInt("position")), "following", true);
                        notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Builds a small user object from the row: user_id, name, and an owner object holding
     * designations and, if present, the thumbnail. following is included only when true. The
     * object is sent as a string extra along with the account details and the position.
     */
    public View.OnClickListener createProfileClickListener(final int position) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    JSONObject newJsonObject = new JSONObject();
                    JSONObject ownerObject = new JSONObject();
                    AppHelper.putSafe(ownerObject, "designations", comments.optJSONObject(position).optString("designations"));
                    if (comments.optJSONObject(position).has("profile_pic_thumbnail"))
                        AppHelper.putSafe(ownerObject, "profile_pic_thumbnail", comments.optJSONObject(position).optString("profile_pic_thumbnail"));

                    AppHelper.putSafe(newJsonObject, "user_id", comments.optJSONObject(position).optString("_id"));
                    AppHelper.putSafe(newJsonObject, "name", comments.optJSONObject(position).optString("name"));
                    AppHelper.putSafe(newJsonObject, "owner", ownerObject);
                    // following is only added when true, so its absence means not following.
                    if (comments.optJSONObject(position).optBoolean("following"))
                        AppHelper.putSafe(newJsonObject, "following", comments.optJSONObject(position).optBoolean("following"));
                    Intent i = new Intent(activity, FeedHomeActivity.class);
                    i.putExtra("accountDetailsDto", activity.accountDetails.toString());
                    i.putExtra("activity", "profile");
                    i.putExtra("data", newJsonObject.toString());
                    i.putExtra("position", position);
                    activity.startActivityForResult(i, 1);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Same menu setup as populateMenu, but with the androidx PopupMenu and
     * CompatAdminMenuClickListener. It needs a non-null account, which getView ensures by
     * registering the long press only when account is set.
     */
    private boolean showCompatPopupMenu(View v, int position) {
        androidx.appcompat.widget.PopupMenu dropDownMenu = new androidx.appcompat.widget.PopupMenu(activity, v);
        dropDownMenu.setOnMenuItemClickListener(new CompatAdminMenuClickListener(this, position));
        dropDownMenu.inflate(R.menu.feed_popup_group);
        dropDownMenu.getMenu().getItem(1).setTitle(R.string.make_channel_admin);
        dropDownMenu.getMenu().getItem(2).setTitle(R.string.remove_channel_admin);
        // Item 0, retitled remove, is hidden unless privacy is "organization". Item 2 is made
        // visible here, but the admin check below then sets it again.
        if (!account.getPrivacy().equals("organization")) {
            dropDownMenu.getMenu().getItem(0).setVisible(false);
        } else {
            dropDownMenu.getMenu().getItem(0).setTitle(R.string.remove);
            dropDownMenu.getMenu().getItem(2).setVisible(true);
        }

        // An admin row shows item 2, titled remove_channel_admin, and hides item 1. Any other row
        // does the reverse. For example, "organization" privacy with a non-admin row leaves item 0
        // untouched, shows item 1 and hides item 2.
        if (comments.optJSONObject(position).optBoolean("admin")) {
            dropDownMenu.getMenu().getItem(2).setVisible(true);
            dropDownMenu.getMenu().getItem(1).setVisible(false);
        } else {
            dropDownMenu.getMenu().getItem(1).setVisible(true);
            dropDownMenu.getMenu().getItem(2).setVisible(false);
        }
        dropDownMenu.show();
        return false;
    }


    /**
     * Uses the framework PopupMenu with AdminMenuClickListener; populateMenu also shows the menu.
     */
    private boolean showPopupMenu(View v, int position) {
        PopupMenu dropDownMenu = new PopupMenu(activity, v);
        dropDownMenu.setOnMenuItemClickListener(new AdminMenuClickListener(this, position));
        populateMenu(dropDownMenu, position);
        return false;
    }

    /**
     * A long press on the viewer's own row does nothing. Returning true consumes the press, so the
     * row's click listener does not also fire.
     */
    public View.OnLongClickListener createLongClickListener(final int position) {
        return new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!(comments.optJSONObject(position).optString("_id").equals(activity.accountDetails.optString("userId")))) {
                    // The framework PopupMenu exists from API 11 (Honeycomb); older devices use
                    // the androidx one.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        showPopupMenu(v, position);
                    } else {
                        showCompatPopupMenu(v, position);
                    }
                }
                return true;
            }
        };
    }

    @Override
    public int getCount() {
        return comments.length();
    }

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
        ViewHolder viewHolder = null;
        // New views get a ViewHolder stored as their tag. Recycled views reuse it and keep
        // whatever state the last bind left on them.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.feed_item_follows,parent, false);
            viewHolder = new ViewHolder();
            viewHolder.nameView = (TextView)convertView.findViewById(R.id.tvName);
            viewHolder.designationView = (TextView)convertView.findViewById(R.id.tvDesig);
            viewHolder.profileImage = (CircularImageView)convertView.findViewById(R.id.profilePic);
            viewHolder.inviteButton = (ImageView)convertView.findViewById(R.id.invite);
            viewHolder.container = (RelativeLayout)convertView.findViewById(R.id.container);
            viewHolder.profileSection = convertView.findViewById(R.id.profileSection);
            convertView.setTag(viewHolder);
        } else
            viewHolder = (ViewHolder)convertView.getTag();
        JSONObject object = comments.optJSONObject(position);
        FeedViewUtils.bindProfilePicOnly(viewHolder.profileSection, object);
        viewHolder.nameView.setText(object.optString("name") + "  ");
        FeedViewUtils.setDesignations(object, viewHolder.designationView);

        // Read back by the follow click listener; for row 3 with _id "u9" it is
        // {"position":3,"_id":"u9","following":...}.
        JSONObject tagJson = new JSONObject();
        AppHelper.putSafe(tagJson, "position", position);
        AppHelper.putSafe(tagJson, "_id", object.optString("_id"));
        if (object.optBoolean("following")) {
            viewHolder.inviteButton.setImageResource(R.drawable.following_user_vector);
            AppHelper.putSafe(tagJson, "following", true);
        } else {
            viewHolder.inviteButton.setImageResource(R.drawable.follow_user_vector);
            AppHelper.putSafe(tagJson, "following", false);
        }
        viewHolder.inviteButton.setTag(tagJson);
        // Matched case-insensitively against the viewer's id; the viewer's own row gets no follow
        // button.
        if (object.optString("_id").equalsIgnoreCase(currentUserId)) {
            viewHolder.inviteButton.setVisibility(View.GONE);
        } else {
            viewHolder.inviteButton.setVisibility(View.VISIBLE);
            viewHolder.inviteButton.setOnClickListener(createFollowClickListener());
        }

        // The long press is wired only when an account is given and it reports isAdmin.
        if(account != null && account.isAdmin()) {
            viewHolder.container.setOnLongClickListener(createLongClickListener(position));
        }
        // With no account, the name's compound drawables are left as they are. Otherwise the badge
        // sits on the right of admin rows and is cleared on all others.
        if(account == null) {

        } else if(object.optBoolean("admin")) {
            viewHolder.nameView.setCompoundDrawablesWithIntrinsicBounds(0,0,adminBadgeIcon,0);
        } else {
            viewHolder.nameView.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        }
        viewHolder.container.setOnClickListener(createProfileClickListener(position));
        return convertView;
    }

    /**
     * Inflates feed_popup_group and retitles items 1 and 2. It hides item 0 unless privacy is
     * "organization", then lets the row's admin flag pick item 1 or item 2 before showing the
     * menu. account must be non-null.
     */
    public void populateMenu(PopupMenu dropDownMenu, int position) {
        dropDownMenu.inflate(R.menu.feed_popup_group);
        dropDownMenu.getMenu().getItem(1).setTitle(R.string.make_channel_admin);
        dropDownMenu.getMenu().getItem(2).setTitle(R.string.remove_channel_admin);
        if (!account.getPrivacy().equals("organization")) {
            dropDownMenu.getMenu().getItem(0).setVisible(false);
        } else {
            dropDownMenu.getMenu().getItem(0).setTitle(R.string.remove);
            dropDownMenu.getMenu().getItem(2).setVisible(true);
        }

        if (comments.optJSONObject(position).optBoolean("admin")) {
            dropDownMenu.getMenu().getItem(2).setVisible(true);
            dropDownMenu.getMenu().getItem(1).setVisible(false);
        } else {
            dropDownMenu.getMenu().getItem(1).setVisible(true);
            dropDownMenu.getMenu().getItem(2).setVisible(false);
        }
        dropDownMenu.show();
    }

    /**
     * Keeps the empty-state view (emptyList) in step with the list. Any change to comments
     * must go through this method so that view updates.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Runs after the base refresh; an empty comments array shows emptyList, and any other
        // length hides it.
        if (comments.length() == 0)
            activity.emptyList.setVisibility(View.VISIBLE);
        else
            activity.emptyList.setVisibility(View.GONE);
    }

    /**
     * Child views found once per inflated row. profileImage is looked up, but getView binds the
     * picture through profileSection.
     */
    static class ViewHolder {
        private TextView nameView;
        private TextView designationView;
        private CircularImageView profileImage;
        private ImageView inviteButton;
        private RelativeLayout container;
        private View profileSection;
    }
}
