/*
 * Binds a paged list of Owner users to rows showing name, designation, picture, an admin label and
 * a follow toggle. Users marked deleted switch to a hidden row type, which is how approve, reject
 * and remove actions drop rows locally without refetching. Long-pressing a row opens a
 * join-request menu or, in admin mode for groups and channels, a member management menu whose
 * choices post to the server through AsyncTask-based tasks. Follow toggles update each Owner at
 * once and add up to a net change in followCountDelta. A LiveData status from the host fragment
 * marks the last row as loading while more items arrive.
 */
package mobi.calrono.app.feedsV2;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Callback;

import androidx.paging.PagedListAdapter;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.feeds.HttpRequestTask;
import mobi.calrono.app.feeds.PostCallback;
import mobi.calrono.app.feeds.PostToServerTask;
import mobi.calrono.app.feedsV2.models.Owner;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.util.CircularImageView;
import mobi.calrono.app.util.ImageLoader;
import mobi.calrono.appsv2.ActivityLauncher;

import org.json.JSONArray;
import org.json.JSONObject;

public class UsersListAdapter extends PagedListAdapter<Owner, UsersListAdapter.BaseMemberHolder> {
    /**
     * Net follows minus unfollows made through this adapter: following two users and unfollowing
     * one leaves +1. The host reads it through getFollowCountDelta.
     */
    private int followCountDelta = 0;
    OwnerRepository feedInfo;
    /**
     * Id of the one row whose progress section is visible. It is set to the last loaded item's id
     * while loading and cleared when loading finishes.
     */
    String loadMarkerId;
    int followIcon, followingIcon;
    /**
     * Indexed by view type: 0 is a member row, and 1, used for deleted users, is the hidden field
     * layout. searchRowLayouts keeps the same order for search mode.
     */
    int[] rowLayouts = {R.layout.group_row_item, R.layout.field_hidden, R.layout.feed_footer_loader};
    int[] searchRowLayouts = {R.layout.group_row_item_search, R.layout.field_hidden, R.layout.feed_footer_loader};

    /**
     * Posts an approve or reject for a single user's join request to a group on the thread pool.
     * The result callback is empty, so this code ignores the reply, and callers hide the row
     * themselves.
     */
    private void sendJoinRequest(Context c, String action, String groupId, String userId){
        JSONObject params = new JSONObject();
        JSONObject postData = new JSONObject();

        CalronoHelper.putSafe(postData, "group_id", groupId);
        JSONArray ids = new JSONArray();
        ids.put(userId);
        CalronoHelper.putSafe(postData, "requested_user_ids", ids);
        CalronoHelper.putSafe(postData, "action", action);

        CalronoHelper.putSafe(params, "data", postData);
        CalronoHelper.putSafe(params, "url", AppConstants.baseUrl + "feeds/group/process/join-request/");

        HttpRequestTask reqTask = new HttpRequestTask(c, (result, code) -> {

        }, 2);
        reqTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);

    }

    private void updateFollowButton(Owner m, ImageView btnFollow){
        // hidden for the current user and for circles or participants
        if(feedInfo.getUserId().equals(m.get_id()) ||
                (m.getUser_type() != null && (m.getUser_type().equals("circles") || "participants".equals(m.getUser_type())))){
            btnFollow.setVisibility(View.GONE);
        }else{
            // A null following flag shows the follow icon, the same as false.
            if(m.getFollowing() != null && m.getFollowing()){
                btnFollow.setImageResource(followingIcon);
            }else{
                btnFollow.setImageResource(followIcon);
            }

            btnFollow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * isAdmin is the member's current state. True calls remove-members and false calls
     * add-members, both with action admin and the member's id as a one-element list. The local
     * admin flag flips only after a 200 reply whose JSON has success true. Any other reply shows a
     * toast and leaves the flag as it was, and with no network nothing is sent.
     */
    private void setMemberAdmin(Owner member, boolean isAdmin) {

        if(NetworkUtils.isNetworkAvailable(host.getContext())) {
            String url;
            if (isAdmin) {
                url = AppConstants.baseUrl + "feeds/" + feedInfo.getAppId() + "/" + feedInfo.getUserId() + "/remove-members/";
            } else {
                url = AppConstants.baseUrl + "feeds/" + feedInfo.getAppId() + "/" + feedInfo.getUserId() + "/add-members/";
            }

            JSONObject params = new JSONObject();
            JSONObject postData = new JSONObject();

            CalronoHelper.putSafe(postData, "type", feedInfo.getFeedType());
            CalronoHelper.putSafe(postData, "action", "admin");
            CalronoHelper.putSafe(postData, "_id", feedInfo.getFeedId());
            JSONArray ids = new JSONArray();
            ids.put(member.get_id());
            CalronoHelper.putSafe(postData, "members", ids);

            CalronoHelper.putSafe(params, "data", postData);
            CalronoHelper.putSafe(params, "url", url);


            PostToServerTask postTask = new PostToServerTask(host.getContext(), new PostCallback() {
                @Override
                public void onResult(String result, int resultCode) {
                    if (resultCode == 200) {
                        JSONObject jObj = CalronoHelper.parseJson(result);
                        if (jObj.optBoolean("success")) {
                            if (isAdmin) {
                                member.setAdmin(false);
                            } else {
                                member.setAdmin(true);
                            }
                            notifyDataSetChanged();
                        } else {
                            Toast.makeText(host.getContext(), "Sorry ! The page could not be listed. Kindly refresh", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(host.getContext(), "Sorry ! The page could not be listed. Kindly refresh", Toast.LENGTH_LONG).show();
                    }
                }
            }, 2, feedInfo.getAppId());
            postTask.execute(params);
        }else{
            Toast.makeText(host.getContext(), R.string.network_not_available, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posts to the same follow URL whatever the current state, then flips the local flag without
     * waiting for the reply. For example, a user not yet followed adds 1 to followCountDelta and
     * becomes following; a second call subtracts 1 and reverts the flag.
     */
    private void followOwner( Context appContext, Owner m) {

        JSONObject params = new JSONObject();
        JSONObject postData = new JSONObject();

        CalronoHelper.putSafe(postData, "user_id", feedInfo.getUserId());

        CalronoHelper.putSafe(params, "data", postData);
        CalronoHelper.putSafe(params, "url", AppConstants.baseUrl + "feeds/" + feedInfo.getAppId() + "/" +feedInfo.getUserId() + "/follow/" + m.get_id() + "/");

        PostToServerTask postTask = new PostToServerTask(appContext, 1, feedInfo.getAppId());
        postTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);

        // a missing following flag counts as not following
        boolean following = m.getFollowing() != null && m.getFollowing();
        followCountDelta += following ? -1 : 1;

        m.setFollowing(!following);
    }

    /**
     * Clicks are matched by item id, but visibility is set by position 0, 1 and 2, so the item
     * order in feed_popup_channels and feed_popup_group must line up with these indices. Returns
     * false whatever is shown.
     */
    private boolean showMemberMenu(View anchor, Owner member, OwnerRepository feedInfo) {

        PopupMenu popup = new PopupMenu(anchor.getContext(), anchor);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()){
                    case R.id.item_admin:
                        setMemberAdmin(member, false);
                        return true;
                    case R.id.item_remove_admin:
                        setMemberAdmin(member, true);
                        return true;
                    case R.id.item_delete:
                        if(NetworkUtils.isNetworkAvailable(anchor.getContext())) {
                            member.setDeletedUser(true);
                            notifyDataSetChanged();
                            // Delete only hides the row locally and hands the id to the listener.
                            // With no listener set, nothing else is sent from here.
                            if(listener != null){
                                listener.onArrayResult(new JSONArray().put(member.get_id()));
                            }
                        }else{
                            Toast.makeText(anchor.getContext(), R.string.network_not_available, Toast.LENGTH_LONG).show();
                        }
                        return true;
                }

                return false;
            }
        });

        if(feedInfo.getFeedType().equals("channel")) {
            popup.inflate(R.menu.feed_popup_channels);
            // Position 0 is hidden for non-organization hosts and on the viewer's own row.
            if (host.nonOrganization || member.get_id().equals(feedInfo.getUserId())) {
                popup.getMenu().getItem(0).setVisible(false);
            } else {
                popup.getMenu().getItem(0).setVisible(true);
            }

            // A missing user type is treated as not circles.
            if ("circles".equals(member.getUser_type())) {
                popup.getMenu().getItem(1).setVisible(false);
                popup.getMenu().getItem(2).setVisible(false);
            } else {
                // For members who are not circles, another admin's row gets only position 2, a
                // regular member's row gets only position 1, and the viewer's own row gets
                // neither.
                if (member.get_id().equals(feedInfo.getUserId()) || member.getAdmin()) {
                    if (!member.get_id().equals(feedInfo.getUserId()) && member.getAdmin()) {
                        popup.getMenu().getItem(1).setVisible(false);
                        popup.getMenu().getItem(2).setVisible(true);
                    } else {
                        popup.getMenu().getItem(1).setVisible(false);
                        popup.getMenu().getItem(2).setVisible(false);
                    }
                } else {
                    popup.getMenu().getItem(1).setVisible(true);
                    popup.getMenu().getItem(2).setVisible(false);
                }
            }

        }else {
            popup.inflate(R.menu.feed_popup_group);
            // Group menus only hide items or reveal position 2, so any item not touched here keeps
            // the visibility set in feed_popup_group. The viewer's own admin row loses positions 0
            // and 1, and another admin's row swaps 1 for 2.
            if ("circles".equals(member.getUser_type())) {
                popup.getMenu().getItem(1).setVisible(false);
                popup.getMenu().getItem(2).setVisible(false);
            } else {
                if (member.get_id().equals(feedInfo.getUserId())) {
                    if (member.getAdmin()) {
                        popup.getMenu().getItem(0).setVisible(false);
                        popup.getMenu().getItem(1).setVisible(false);
                    }
                } else {
                    if (member.getAdmin()) {
                        popup.getMenu().getItem(1).setVisible(false);
                        popup.getMenu().getItem(2).setVisible(true);
                    }
                }
            }
        }

        popup.show();
        return false;
    }

    /**
     * A pending-request list is a group feed whose subType is requested; its rows get the
     * approve/reject menu instead of member management.
     */
    private boolean isPendingGroupRequest(OwnerRepository feedInfo){
        return "group".equals(feedInfo.type) && "requested".equals(feedInfo.subType);
    }

    /**
     * Approve and reject both send the join-request call, then mark the user deleted so the row
     * collapses at once, before the server answers. With no network, a toast is shown and the row
     * stays.
     */
    private void showRequestMenu(View anchor, Owner member, OwnerRepository feedInfo){
        PopupMenu popup = new PopupMenu(anchor.getContext(), anchor);
        popup.inflate(R.menu.group_detail_request);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {
                    case R.id.itemApprove:
                        if(NetworkUtils.isNetworkAvailable(anchor.getContext())) {
                            sendJoinRequest(anchor.getContext(), "approve", feedInfo.id, member.get_id());
                            member.setDeletedUser(true);
                            notifyDataSetChanged();
                        }else{
                            Toast.makeText(anchor.getContext(), anchor.getContext().getString(R.string.network_not_available), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case R.id.itemReject:
                        if(NetworkUtils.isNetworkAvailable(anchor.getContext())) {
                            sendJoinRequest(anchor.getContext(), "reject", feedInfo.id, member.get_id());
                            member.setDeletedUser(true);
                            notifyDataSetChanged();
                        }else{
                            Toast.makeText(anchor.getContext(), anchor.getContext().getString(R.string.network_not_available), Toast.LENGTH_SHORT).show();
                        }
                        break;
                }

                return false;
            }
        });

        popup.show();

    }

    /**
     * Turns on the member management menu for long-presses on group and channel feeds; set through
     * setAdminMode.
     */
    boolean adminMode;
    ArrayCallback listener;

    /**
     * Lets the adapter hold member rows and hidden rows under one holder type. bind receives null
     * for positions that are not loaded yet.
     */
    public abstract class BaseMemberHolder extends RecyclerView.ViewHolder {

        public BaseMemberHolder(View itemView){

            super(itemView);
        }

        abstract void bind(Owner m, int position);
    }

    public class MemberViewHolder extends BaseMemberHolder {
        TextView nameText, designationText, adminLabel, defaultText;
        CircularImageView profilePic;
        ImageView followButton;
        View progressSection;
        final UsersListAdapter getOuter(){
            return UsersListAdapter.this;
        }

        public MemberViewHolder(final View itemView) {
            super(itemView);

            nameText = (TextView) itemView.findViewById(R.id.name);
            designationText = (TextView) itemView.findViewById(R.id.desig);
            adminLabel = (TextView) itemView.findViewById(R.id.admin);
            defaultText = (TextView) itemView.findViewById(R.id.defText);
            profilePic = (CircularImageView) itemView.findViewById(R.id.profilePic);
            followButton= (ImageView) itemView.findViewById(R.id.followBtn);
            progressSection = itemView.findViewById(R.id.progressSection);
            // The progress section starts hidden; bind shows it only on the loadMarkerId row.
            progressSection.setVisibility(View.GONE);
        }

        private void confirmUnfollow(Owner m, int position, DialogInterface dialog, int which){
            followOwner(followButton.getContext(), m);
            notifyItemChanged(position);

        }

        /**
         * Unfollowing asks for confirmation in a dialog built on the host fragment's activity,
         * while following happens immediately.
         */
        private void showUnfollowDialog(Owner m, int position){
            AlertDialog.Builder builder = new AlertDialog.Builder(host.getActivity());
            builder
                    .setMessage(R.string.unfollow_msg);

            builder.setNegativeButton(R.string.no, null)
                    .setPositiveButton(R.string.yes, (dialog, which) -> confirmUnfollow(m, position, dialog, which));

            builder.create().show();
        }

        /**
         * Starts from a circle placeholder tinted with pic_color and showing the name's initials;
         * an unparseable color is logged and the untinted circle is kept. With a non-empty
         * thumbnail URL, a successful load resets the tint with color 0 and clears the initials,
         * while a failed load only logs and leaves the placeholder. The outer catch keeps any
         * other exception from breaking the bind.
         */
        public void bindProfilePic(Owner m){
            try{
                profilePic.setImageResource(R.drawable.circle_vector);
                if(m.getPic_color() != null) {
                    try {
                        profilePic.setColorFilter(Color.parseColor(m.getPic_color()));
                    } catch (IllegalArgumentException colorEx) {
                        colorEx.printStackTrace();
                    }
                }
                if(defaultText != null) {
                    defaultText.setText(FeedViewUtils.getInitials(m.getName()));
                }

                if(m.getProfile_pic_thumbnail() != null && !m.getProfile_pic_thumbnail().equals("")) {
                    profilePic.setTag(m.getProfile_pic_original());

                    Callback callback = new Callback() {
                        @Override
                        public void onSuccess() {
                            profilePic.setColorFilter(0);
                            if(defaultText != null){
                                defaultText.setText("");
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            Log.v("", String.valueOf(e.getMessage()));
                        }
                    };
                    ImageLoader.loadCappedThumbnailWithCallback(m.getProfile_pic_thumbnail(), profilePic, callback);
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }

        @Override
        public void bind(Owner m, int position) {
            // getItem returns null for positions not yet loaded; these keep view type 0 and the
            // row is left untouched until the item arrives.
            if(m == null){
                return;
            }

            nameText.setText(m.getName());
            designationText.setText(m.getDesignations());
            bindProfilePic(m);

            updateFollowButton(m, this.followButton);

            // Nodes and participants rows get no follow button and no profile click. The listener
            // is cleared because a recycled holder may still carry one from another user.
            if (m.getUser_type() != null && (m.getUser_type().equals("nodes") || "participants".equals(m.getUser_type()))) {
                followButton.setVisibility(View.GONE);
                itemView.setOnClickListener(null);
            } else {
                updateFollowButton(m, this.followButton);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!"participants".equals(m.getUser_type())) {
                            ActivityLauncher.openUserProfileFromContext(MemberViewHolder.this.itemView.getContext(), m.get_id(), null);
                        }
                    }
                });

            }

            if (m.getAdmin()) {
                adminLabel.setVisibility(View.VISIBLE);
            } else {
                adminLabel.setVisibility(View.GONE);
            }

            // Only the row whose id equals loadMarkerId shows the loading indicator; every other
            // row hides it, which matters when rows are recycled.
            if (loadMarkerId != null && m.get_id().equals(loadMarkerId)) {
                progressSection.setVisibility(View.VISIBLE);
            } else {
                progressSection.setVisibility(View.GONE);
            }

            // The long-click handler returns true, so it consumes the press even when no menu
            // applies.
            itemView.setOnLongClickListener((v) -> onMemberLongClick(m, v));

            followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An existing follow goes through the confirmation dialog, while a new follow
                    // is sent and redrawn at once. The position comes from getAdapterPosition at
                    // click time rather than from the bound position.
                    if(NetworkUtils.isNetworkAvailable(view.getContext())) {
                        if (m.getFollowing() != null && m.getFollowing()) {
                            showUnfollowDialog(m, getAdapterPosition());
                        } else {
                            followOwner(followButton.getContext(), m);
                            getOuter().notifyItemChanged(getAdapterPosition());
                        }
                    }else{
                        Toast.makeText(view.getContext(), R.string.network_not_available, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        /**
         * Pending join requests take priority. Otherwise the member menu appears only in admin
         * mode, and only for group or channel feeds.
         */
        private boolean onMemberLongClick(Owner m, View anchor){

            if(isPendingGroupRequest(feedInfo)) {
                showRequestMenu(anchor, m, feedInfo);
            }else if((adminMode && feedInfo.getFeedType() != null && (feedInfo.getFeedType().equals("group") || feedInfo.getFeedType().equals("channel")))) {

                showMemberMenu(anchor, m, feedInfo);
            }
            return  true;
        }

    }

    /**
     * Used for view type 1 (deleted users). bind does nothing, so these rows show only their
     * layout.
     */
    public class LoaderViewHolder extends BaseMemberHolder {

        public LoaderViewHolder(final View view) {
            super(view);
        }

        @Override
        void bind(Owner m, int position) {
        }

    }

    /**
     * The listener receives the ids of members removed through the member menu; until one is set,
     * removals stay local.
     */
    public void setListener(ArrayCallback callback){
        this.listener = callback;
    }

    boolean searchMode;

    /**
     * Supplies the lifecycle for the status observer, the context for server calls and dialogs,
     * and the nonOrganization flag.
     */
    UsersListFragment host;
    /**
     * Items match by id, and an item with a null id never matches. areContentsTheSame is always
     * false, so every matched item counts as changed and is rebound on each list update.
     */
    private static DiffUtil.ItemCallback<Owner> diffCallback = new DiffUtil.ItemCallback<Owner>(){

        @Override
        public boolean areItemsTheSame(Owner oldItem, Owner newItem) {
            return oldItem.get_id() != null && oldItem.get_id().equals(newItem.get_id());
        }

        @Override
        public boolean areContentsTheSame(Owner oldItem, Owner newItem) {
            return false;
        }
    };

    void setAdminMode(boolean adminMode){
        this.adminMode = adminMode;
    }

    /**
     * The status observer is tied to the host fragment's lifecycle, so LiveData stops delivering
     * updates once that fragment is destroyed.
     */
    protected UsersListAdapter(UsersListFragment host, OwnerRepository feedInfo, MutableLiveData<String> loadStatus, boolean searchMode) {
        super(diffCallback);
        new MutableLiveData<>();
        this.feedInfo = feedInfo;
        this.searchMode = searchMode;
        followIcon =  R.drawable.follow_user_vector;
        followingIcon = R.drawable.following_user_vector;
        this.host = host;

        loadStatus.observe(this.host, new Observer<String>(){
            @Override
            public void onChanged(String stat) {
                Log.v("___status", stat);
                // Status loading marks the last item, or nothing if the list is empty or its last
                // slot is not loaded, and loaded clears the mark. Any other status keeps the mark
                // as it is, and every status triggers a full redraw.
                switch (stat){
                    case "loading":
                        // the last item's row shows the progress while more items load
                        if(getItemCount() > 0) {
                            if(getItem(getItemCount() - 1) != null) {
                                loadMarkerId = getItem(getItemCount() - 1).get_id();
                            }else{
                                loadMarkerId = null;
                            }
                        }else{
                            loadMarkerId = null;
                        }
                        break;
                    case "loaded":
                        loadMarkerId = null;
                        break;
                }
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // Deleted users map to type 1, and everything else, including unloaded null positions,
        // maps to 0.
        return getItem(position) != null && getItem(position).getDeletedUser() ? 1 : 0;
    }

    public int getFollowCountDelta(){
        return this.followCountDelta;
    }

    @Override
    public void onBindViewHolder(BaseMemberHolder holder, int position) {
        holder.bind(getItem(position), position);
    }

    @Override
    public BaseMemberHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.v("___Type in oncreate", viewType + "");
        View v;
        // viewType indexes the layout array for the current mode; type 0 gets a MemberViewHolder
        // and any other type a LoaderViewHolder.
        if(searchMode) {
            v = LayoutInflater.from(parent.getContext()).inflate(searchRowLayouts[viewType], null, false);
        }else {
            v = LayoutInflater.from(parent.getContext()).inflate(rowLayouts[viewType], null, false);
        }
        if(viewType == 0){
            return new MemberViewHolder(v);
        }else{
            return new LoaderViewHolder(v);
        }
    }

}
