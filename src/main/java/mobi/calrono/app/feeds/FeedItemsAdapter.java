/*
 * Backs the feed list. Each JSON item in comments is classified by getItemViewType into an index
 * of layoutIds, inflated once per recycled row in bindView, and bound by a FeedItemHolder from
 * ViewHolderFactory. Click listener factories open the detail, comment and profile screens or the
 * owner's popup menu. MenuItemClickListener and DeleteConfirmListener call back into removeItem
 * and toggleItemEnabled, which update the local list, deletedIds or disabledIds, send the action
 * to the server and refresh. Every refresh also drives the activity's empty-state and footer
 * views. Rows are addressed by list position, so any change to comments shifts the positions held
 * in tags and listeners.
 */
package mobi.calrono.app.feeds;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.feeds.post.FeedItemHolder;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedItemsAdapter extends FeedListAdapter implements Animation.AnimationListener {
    public FeedBaseActivity activity;
    public boolean profileSectionEnabled;
    public boolean clickEnabled;
    public boolean profileMode;
    /**
     * Sent as a string to the detail and profile screens opened from rows; nothing here fills it,
     * so it stays an empty array unless a caller replaces it.
     */
    public JSONArray statusArray = new JSONArray();
    /**
     * Request codes are handed to startActivityForResult; the post detail, poll and profile
     * screens all share detailRequestCode, so their results can't be told apart by code alone.
     */
    public static int detailRequestCode = 2;
    public static int menuRequestCode = 6;

    public HashMap<String, GroupItem> reactionHolders;
    public HashMap<String, UserItem> itemHolders;
    public HashMap<String, FeedChannel> commentHolders;

    public String activityName;
    /**
     * Ids of items removed through removeItem, in removal order.
     */
    JSONArray deletedIds;
    /**
     * Ids currently marked disabled through toggleItemEnabled; re-enabling rebuilds this array
     * without the id.
     */
    JSONArray disabledIds;
    Animation fadeAnimation;
    public static int commentRequestCode = 1;
    /**
     * Indexed by the view type from getItemViewType, so its order must match those return values;
     * types 0 and 1 share one layout, and its length of 14 is what getViewTypeCount reports.
     */
    public final static int[] layoutIds = {
            R.layout.feed_new_item_one,             //0
            R.layout.feed_new_item_one,             //1
            R.layout.feed_new_item_two,             //2
            R.layout.feed_new_item_three,           //3
            R.layout.feed_new_item_four,            //4
            R.layout.feed_new_item,                 //5
            R.layout.feed_new_item_event,           //6
            R.layout.feed_item_poll,                //7
            R.layout.new_poll_reult,                //8
            R.layout.feed_audio,                    //9
            R.layout.bdc,                           //10
            R.layout.feed_single_documents,         //11
            R.layout.feed_multiple_documents,       //12
            R.layout.feed_video_display             //13
    };

    /**
     * Shared with callers of getCache; the adapter itself only creates the map.
     */
    private HashMap<String, DownloadProgressTask> cacheMap = new HashMap<String, DownloadProgressTask>();

    /**
     * Offline feed store; removeItem deletes the local copy of a removed post from it.
     */
    AppDatabase store;

    public FeedItemsAdapter(FeedBaseActivity activity, JSONArray data, String tag, boolean isProfile) {
        super(activity, data);

        activityName = tag;
        profileMode = isProfile;

        this.activity = activity;
        this.comments = data;
        this.clickEnabled = true;
        deletedIds = new JSONArray();
        disabledIds = new JSONArray();

        String imageBaseUrl = AppConstants.baseUrl + "feeds/" + activity.accountDetails.optString("accountId") + "/";
        imageBaseUrl += activity.accountDetails.optString("userId") + "/image/";

        commentHolders = new HashMap<String, FeedChannel>();
        reactionHolders = new HashMap<String, GroupItem>();
        store = AppDatabase.getInstance(activity.getApplicationContext());
        profileSectionEnabled = true;
    }

    /**
     * Removes the row at position after the user confirms in DeleteConfirmListener. The id is read
     * before the list is rebuilt, because afterwards position points at a different item. Items
     * lacking _id fall back to temp_id, so local-only posts are also dropped from pendingPosts and
     * the offline store.
     */
    final void removeItem(int position){
        String id;

        try {
            id = comments.optJSONObject(position).getString("_id");
        } catch (JSONException e) {
            e.printStackTrace();
            id = comments.optJSONObject(position).optString("temp_id");
        }

        // A failure while dropping the pending post is logged and ignored, so the delete still
        // goes ahead.
        try {
            activity.pendingPosts.remove(id);
        }catch (Exception e){
            e.printStackTrace();
        }

        deletedIds.put(id);
        deletePost(id);
        store.deleteOfflineFeedById(id);

        List<Integer> indices = new ArrayList<Integer>();
        indices.add(position);

        // The array excludeIndices returns replaces comments, and notifyDataSetChanged then
        // redraws and updates the empty-state and footer views.
        comments = CalronoHelper.excludeIndices(indices, comments);
        notifyDataSetChanged();
        // Closes the confirmation dialog tracked as currentDialog, the one MenuItemClickListener
        // opened before DeleteConfirmListener called here.
        FeedViewUtils.currentDialog.dismiss();
    }

    /**
     * Flips an item's disabled flag locally and on the server. event is the title of the popup
     * menu's second item. Only a title equal to disable, ignoring case, disables; any other text
     * takes the enable branch.
     */
    final void toggleItemEnabled(final int position, String event){
        String id;

        try {
            id = comments.optJSONObject(position).getString("_id");
        } catch (JSONException e) {
            e.printStackTrace();
            id = comments.optJSONObject(position).optString("temp_id");
        }

        if(event.equalsIgnoreCase("disable")){
            sendFeedAction(id, "disable");

            // This flag is what showItemMenu and the comment listener read on their next use.
            CalronoHelper.putSafe(comments.optJSONObject(position), "disabled", true);
            disabledIds.put(id);
            notifyDataSetChanged();
        } else {
            sendFeedAction(id, "enable");

            CalronoHelper.putSafe(comments.optJSONObject(position), "disabled", false);
            notifyDataSetChanged();

            // Rebuilds disabledIds without every entry matching id, ignoring case; for [a, b, A]
            // and id a, only b remains.
            JSONArray list = disabledIds;
            disabledIds = new JSONArray();

            for(int i = 0; i < list.length(); i++){
                if(!list.optString(i).equalsIgnoreCase(id)){
                    disabledIds.put(list.optString(i));
                }
            }
        }
    }

    /**
     * Shows the owner's menu for the row. The second item's title is set from the item's disabled
     * flag, and MenuItemClickListener later passes that same title to toggleItemEnabled, so the
     * two must stay in step. createMenuClickListener discards the false result.
     */
    private boolean showItemMenu(View v, final int position) {
        PopupMenu popupMenu = new PopupMenu(activity, v);
        popupMenu.setOnMenuItemClickListener(new MenuItemClickListener(this, position, popupMenu));
        popupMenu.inflate(R.menu.feed_popup_delete);
        popupMenu.show();

        if(comments.optJSONObject(position).optBoolean("disabled")){
            popupMenu.getMenu().getItem(1).setTitle(R.string.enable);
        } else {
            popupMenu.getMenu().getItem(1).setTitle(R.string.disable);
        }

        return false;
    }

    /**
     * Listener for a row's comment area. v must contain ivFeedComment and tvComment, and its tag
     * must hold the row position as text.
     */
    public View.OnClickListener createCommentClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView ivCommentIcon = (ImageView) v.findViewById(R.id.ivFeedComment);
                TextView tvCommentCount = (TextView) v.findViewById(R.id.tvComment);

                String sCount = tvCommentCount.getText().toString();
                // Throws NumberFormatException when the count label isn't a plain integer, for
                // example when it is empty, before any animation starts.
                final int count = Integer.parseInt(sCount);

                fadeAnimation = AnimationUtils.loadAnimation(activity, R.anim.apply_leave_zoom_in);
                fadeAnimation.setAnimationListener(FeedItemsAdapter.this);
                ivCommentIcon.startAnimation(fadeAnimation);

                // The screen is launched from a posted Runnable, so it starts after this click
                // returns and the icon animation has begun.
                v.post(new Runnable() {
                    @Override
                    public void run() {
                        final int pos = Integer.parseInt(v.getTag().toString());

                        // Only items with a server _id open comments; a post that has only a
                        // temp_id is ignored. Lookups go through activity.feedAdapter, so the
                        // position refers to that adapter's list.
                        if (activity.feedAdapter.comments.optJSONObject(pos).has("_id") &&
                                activity.feedAdapter.comments.optJSONObject(pos).has("_id")) {
                            Intent commentIntent = new Intent(activity, FeedCommentsActivity.class);
                            commentIntent.putExtra("accountDetailsDto", activity.accountDetails.toString());
                            commentIntent.putExtra("position", pos);
                            commentIntent.putExtra("comment_count", count);
                            commentIntent.putExtra("id", activity.feedAdapter.comments.optJSONObject(pos).optString("_id"));

                            // disabled is only ever put as true; when the flag is absent, the
                            // comments screen gets no extra for it.
                            if(comments.optJSONObject(pos).optBoolean("disabled")){
                                commentIntent.putExtra("disabled", true);
                            }

                            activity.startActivityForResult(commentIntent, commentRequestCode);
                        }
                    }
                });
            }
        };
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * Asks the server to delete a post at baseUrl + feeds/{accountId}/{userId}/{postKey}/delete/.
     * The request runs asynchronously and its outcome isn't checked here, so the local removal in
     * removeItem happens regardless.
     */
    public void deletePost(String postKey){
        final JSONObject request = new JSONObject();
        CalronoHelper.putSafe(request, "url", AppConstants.baseUrl + "feeds/" + activity.accountDetails.optString("accountId") + "/" + activity.accountDetails.optString("userId") + "/" + postKey + "/delete/");

        new PostToServerTask(activity.getApplicationContext(), 1, activity.accountDetails.optString("accountId"))
                .execute(request);
    }

    /**
     * Picks a layout index from the item's type and media. Checks run in order, so for posts
     * audios win over docs, and docs win over images. A post with 3 docs gives 12, and one with a
     * single-entry or empty docs array gives 11. A post with no images or an empty images array
     * gives 0, 1 to 4 images give 1 to 4, and 5 or more give 5.
     */
    @Override
    public int getItemViewType(int i) {
        if (comments.optJSONObject(i).optString("type").equals("post") &&
                comments.optJSONObject(i).optJSONArray("audios") != null
        ) {
            return 9;
        } else if (comments.optJSONObject(i).optString("type").equals("post") &&
                comments.optJSONObject(i).optJSONArray("docs") != null
        ) {
            if (comments.optJSONObject(i).optJSONArray("docs").length() > 1) {
                return 12;
            } else {
                return 11;
            }
        } else if (comments.optJSONObject(i).optString("type").equals("post") &&
                (comments.optJSONObject(i).optJSONArray("images") == null ||
                        comments.optJSONObject(i).optJSONArray("images").length() == 0)
        ) {
            return 0;
        } else if (comments.optJSONObject(i).optString("type").equals("post") &&
                comments.optJSONObject(i).optJSONArray("images").length() == 1
        ) {
            return 1;
        } else if (comments.optJSONObject(i).optString("type").equals("post") &&
                comments.optJSONObject(i).optJSONArray("images").length() == 2
        ) {
            return 2;
        } else if (comments.optJSONObject(i).optString("type").equals("post") &&
                comments.optJSONObject(i).optJSONArray("images").length() == 3
        ) {
            return 3;
        } else if (comments.optJSONObject(i).optString("type").equals("post") &&
                comments.optJSONObject(i).optJSONArray("images").length() == 4
        ) {
            return 4;
        } else if (comments.optJSONObject(i).optString("type").equals("post") &&
                comments.optJSONObject(i).optJSONArray("images").length() > 4
        ) {
            return 5;
        }
        else if (comments.optJSONObject(i).optString("type").equals("event")) {
            // Events get 6; polls get 8 once voted and 7 otherwise, and a missing voted flag
            // counts as not voted.
            return 6;
        } else if (comments.optJSONObject(i).optString("type").equals("poll") &&
                !comments.optJSONObject(i).optBoolean("voted")) {
            return 7;
        } else if (comments.optJSONObject(i).optString("type").equals("poll") &&
                comments.optJSONObject(i).optBoolean("voted")) {
            return 8;
        } else if(comments.optJSONObject(i).optString("type").equals(String.valueOf(10))){
            return 10;
        }

        // Any other type, or a missing type, gets -1, which getView turns into a hidden empty
        // view.
        return -1;
    }

    @Override
    public int getViewTypeCount() {
        return layoutIds.length;
    }

    /**
     * Sends an enable or disable action with event as the last path segment; key p1 with event
     * disable gives .../feeds/{accountId}/{userId}/p1/disable/.
     */
    public void sendFeedAction(String key, String event){
        final JSONObject request = new JSONObject();
        CalronoHelper.putSafe(request, "url", AppConstants.baseUrl + "feeds/" + activity.accountDetails.optString("accountId") + "/" + activity.accountDetails.optString("userId") + "/" + key + "/" + event + "/");

        new PostToServerTask(activity.getApplicationContext(), 1, activity.accountDetails.optString("accountId"))
                .execute(request);
    }

    /**
     * Opens the detail screen for post and poll rows. clickEnabled lets the activity switch row
     * taps off; other types and items without _id do nothing.
     */
    public View.OnClickListener createItemClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!clickEnabled) return;

                final int position = Integer.parseInt(v.getTag().toString());

                if (activity.feedAdapter.comments.optJSONObject(position).has("_id")) {
                    if (activity.feedAdapter.comments.optJSONObject(position).optString("type").equals("post")) {
                        Intent intent = new Intent(activity, FeedItemDetail.class);
                        intent.putExtra("accountDetailsDto", activity.accountDetails.toString());
                        intent.putExtra("data", comments.optJSONObject(position).toString());
                        intent.putExtra("position", position);
                        intent.putExtra("isProfileSectionEnabled", profileSectionEnabled);
                        intent.putExtra("status", statusArray.toString());
                        activity.startActivityForResult(intent, detailRequestCode);

                    } else if (activity.feedAdapter.comments.optJSONObject(position).optString("type").equals("poll")) {
                        Intent intent = new Intent(activity, PollDetailsActivity.class);
                        intent.putExtra("data", comments.optJSONObject(position).toString());
                        intent.putExtra("position", position);
                        intent.putExtra("accountDetailsDto", activity.accountDetails.toString());
                        activity.startActivityForResult(intent, detailRequestCode);
                    }
                }
            }
        };
    }

    /**
     * The position is captured when the listener is made, so it must be recreated on each bind,
     * which bindView does through setClickListeners. The menu opens only for the signed-in user's
     * own posts.
     */
    public View.OnClickListener createMenuClickListener(final int position) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isOwnPost(position)){
                    showItemMenu(v, position);
                }
            }
        };
    }

    /**
     * Opens a profile in a new FeedHomeActivity from the JSONObject held in the view's tag. The
     * tap is skipped when activity.currentTag already equals the tapped user_id, ignoring case.
     */
    public View.OnClickListener createProfileClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject profileData = (JSONObject) v.getTag();

                if(activity.currentTag.equalsIgnoreCase(profileData.optString("user_id"))) {
                    return;
                }

                Intent intent = null;

                intent = new Intent(activity, FeedHomeActivity.class);
                intent.putExtra("accountDetailsDto", activity.accountDetails.toString());
                intent.putExtra("activity", "profile");
                intent.putExtra("status", statusArray.toString());
                intent.putExtra("data", profileData.toString());
                activity.startActivityForResult(intent, detailRequestCode);
            }
        };
    }

    public HashMap<String, DownloadProgressTask> getCache(){return cacheMap;}

    /**
     * Replaces the list without refreshing; callers must call notifyDataSetChanged afterwards so
     * the rows and empty-state views update.
     */
    public void setFeedItems(JSONArray items) {
        comments = items;
    }

    /**
     * Appends a page of items after the ones already shown.
     */
    public void addItems(JSONArray items) {
        // Like setFeedItems, this does not refresh on its own.
        for (int i = 0; i < items.length(); i++) {
            comments.put(items.opt(i));
        }
    }

    /**
     * Besides redrawing rows, this syncs the activity's views. An empty list shows the page's
     * empty message, with its text hidden when offline. The footer shows only from 15 items up, so
     * 14 items hide it and 15 show it. A null list leaves all these views as they were.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        if(comments != null){
            if(comments.length() == 0){
                activity.showEmptyMessageForPageType();
                activity.emptyStateLayout.setVisibility(View.VISIBLE);

                if (!NetworkUtils.isNetworkAvailable(activity.getApplicationContext())) {
                    activity.emptyStateMessage.setVisibility(View.INVISIBLE);
                } else {
                    activity.emptyStateMessage.setVisibility(View.VISIBLE);
                }
            } else {
                activity.emptyStateLayout.setVisibility(View.INVISIBLE);
            }

            if(comments.length() < 15 && activity.footerView != null){
                activity.footerView.setVisibility(View.INVISIBLE);
            } else if (activity.footerView != null) {
                activity.footerView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Polls (7 and 8) get a PollViewHolder. Every other type, including the image, event, audio
     * and document rows, gets the plain FeedItemHolder, which binds the owner, text, likes and
     * comments; its bindImages draws nothing.
     */
    static class ViewHolderFactory {
        public static FeedItemHolder create(FeedBaseActivity activity, FeedItemsAdapter adapter, int viewType) {
            switch(viewType){
                case 0: return new FeedItemHolder(activity, adapter);
                case 7: return new PollViewHolder(activity, adapter);
                case 8: return new PollViewHolder(activity, adapter);
                case 10: return new FeedItemHolder(activity, adapter);
                default: return new FeedItemHolder(activity, adapter);
            }
        }
    }

    /**
     * Compares the item's owner _id with the signed-in userId, ignoring case; every item is
     * expected to carry an owner object.
     */
    public boolean isOwnPost(int position){
        if(comments.optJSONObject(position).optJSONObject("owner").optString("_id").equalsIgnoreCase(
                activity.accountDetails.optString("userId")
        )){
            return true;
        }

        return false;
    }

    /**
     * Positions of type -1 get a fresh hidden View that never receives a holder; valid types go
     * through bindView with convertView.
     */
    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        View rowView = null;
        JSONObject item = null;
        int viewType = getItemViewType(i);

        if (viewType >= 0) {
            item = comments.optJSONObject(i);

            final JSONObject owner = item.optJSONObject("owner");

            String id = null;

            if (owner != null) {
                if (item.has("postedIn")) {
                    id = owner.optString("_id");
                } else {
                    id = owner.optString("_id");
                }
            }

            rowView = bindView(convertView, viewType, i, item);
        } else {
            rowView = new View(activity);
            rowView.setVisibility(View.GONE);
        }

        return rowView;
    }

    /**
     * A new row is inflated only when no recycled view is given. ListView passes back views of the
     * same type, because getItemViewType and getViewTypeCount share the layoutIds indices, so the
     * tag holds a holder made for that layout.
     */
    View bindView(View rowView, int viewType, final int position, JSONObject item){
        FeedItemHolder holder = null;

        if(rowView == null){

            Log.v("calrono", "ConvertView null.. @ " + position + " with type " + viewType);
            rowView = (View)activity.getLayoutInflater().inflate(layoutIds[viewType], null, false);
            holder = ViewHolderFactory.create(activity, this, viewType);
            holder.findViews(rowView);
            rowView.setTag(holder);
        }

        holder = (FeedItemHolder)rowView.getTag();
        // Binding and listeners run on every call, since recycled rows still carry the previous
        // item's data and position.
        holder.bindItem(position, item);
        holder.setClickListeners(position);

        return rowView;
    }

    public void setProfileSectionEnabled(boolean enabled){
        profileSectionEnabled = enabled;
    }

    /**
     * The adapter is registered as the comment icon animation's listener, but these callbacks do
     * nothing.
     */
    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
