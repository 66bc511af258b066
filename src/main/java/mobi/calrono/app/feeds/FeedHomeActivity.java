/*
 * Shows a scrolling feed page in one of three modes chosen by the "activity" extra: a user
 * profile, a channel or a group. onCreate picks the layout and header, then a load method resolves
 * the page id into currentTag from notification data or intent extras. It binds the header from
 * locally stored data, shows cached offline posts through syncLocalFeed, and requests the server
 * feed with fetchFeed. The server callback appends posts, caches them and rebinds the header from
 * the returned profile. Follow changes, picture changes, new posts from another screen and
 * download-complete broadcasts all update the shared fields, adapter and header.
 */
package mobi.calrono.app.feeds;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;

import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.systemapps.messaging.DetailedConversation;
import mobi.calrono.app.util.ImageLoader;
import mobi.calrono.appsv2.camera.CameraActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields such as feedAdapter, listView, swipeRefresh, currentTag, accountDetails, themeConfig,
 * footerView and pageId are not declared here, so they come from FeedBaseActivity. The methods
 * below read and replace them directly, so the order in which views are looked up and the adapter
 * is created matters throughout.
 */
public class FeedHomeActivity extends FeedBaseActivity {

    FloatingActionButton floatingButton;
    /**
     * Holds file paths parsed from the "status" extra. It starts as the same array the adapter
     * receives, and downloadReceiver rebuilds both without the finished path. It is sent back to
     * the caller in onBackPressed.
     */
    public JSONArray statusArray;
    JSONObject profileData;
    GroupItem groupInfo;
    ChannelStore profileStore;
    GroupStore groupStore;
    FeedChannel channelInfo;
    AppDatabase dataStore;
    String activityType;
    /**
     * Collects the "filepath" of each download broadcast that reported success, and is returned as
     * the "complete" extra on back.
     */
    private JSONArray completedUploads;
    Uri coverUri;
    /**
     * This is a result code, not a request code. It shares the value 2 with REQUEST_LIKE_UPDATE
     * without clashing, because onActivityResult compares it only against resultCode.
     */
    static int RESULT_POST_CREATED = 2;
    /**
     * onActivityResult dispatches on these request codes, so each one must keep a distinct value.
     * Currently they are 1, 2, 6, 8, 9, 10, 12, 13, 14, 15, 16 and 17.
     */
    static int REQUEST_COMMENTS_UPDATE = 1;
    static int REQUEST_LIKE_UPDATE = 2;
    static int REQUEST_NEW_POST = 6;
    static int REQUEST_EDIT_GROUP = 8;
    static int REQUEST_EDIT_CHANNEL = 9;
    static int REQUEST_PICK_COVER = 10;
    static int REQUEST_ADD_MEMBERS = 12;
    static int REQUEST_CROP_PROFILE = 13;
    static int REQUEST_CROP_COVER = 14;
    static int REQUEST_PICK_PROFILE = 15;
    static int REQUEST_CAMERA_PROFILE = 16;
    static int REQUEST_CAMERA_COVER = 17;

    TextView editButton;
    JSONObject profileJson;
    private RelativeLayout textContainer;
    RelativeLayout imageContainer;
    TextView followersView, followersCountView, followingCountView;

    /**
     * scrollY, scrolledPastThreshold, scrollThreshold and headerAlpha are written by
     * FeedHeaderScrollListener on each scroll event. headerAlpha is also the starting alpha
     * applied by resetHeader and setupProfileHeader.
     */
    int scrollY = 0;
    boolean scrolledPastThreshold = false;
    float headerAlpha = 0.0F;
    /**
     * Set only by createGroupCallback, which serves both profile and group pages. The network
     * check posted at the end of onCreate reads it to decide whether to show the spinner.
     */
    public boolean feedLoaded = false;
    LinearLayout titleSection;
    LinearLayout editSection;
    String feedUrl;
    TextView followingView;
    LinearLayout unfollowLayout;
    ImageView messageButton;
    LinearLayout followLayout;
    TextView settingsView;
    TextView extraInfoView;
    LinearLayout reachoutLayout;
    TextView inviteView;
    View profileSection;
    View divider;
    ImageView postImage;
    ImageView adminIcon;
    TextView firstContactView;
    TextView titleView;
    TextView secondContactView;
    TextView thirdContactView;
    int feedPosition;
    TextView fourthContactView;
    ImageView followButton;
    private ImageView primaryBackButton;
    View headerView;
    JSONArray selectedMemberIds;
    /**
     * Set to 50dp in pixels in onCreate. updateHeaderOffset multiplies it by the offset to decide
     * how far the secondary back button slides left.
     */
    int headerHeight;

    private ImageView secondaryBackButton;
    int scrollThreshold;
    /**
     * Records whether updateHeaderOffset has moved the back button, so that the reset branch runs
     * only once after the header passes its fade range.
     */
    boolean headerOffsetApplied;
    private boolean isLoading;

    boolean headerCollapsed;
    boolean unfollowed;
    /**
     * Set by the pull-to-refresh listener and cleared by appendFeedItems. That tells the next
     * server result to replace the list and the offline cache instead of appending to them.
     */
    boolean refreshing;
    /**
     * Must run after setContentView and after activityType is read, because it branches on the
     * page type and looks up views in the current layout. floatingButton is assigned first because
     * the setupToolbar override tints it, and calling that override before the assignment would
     * throw a NullPointerException.
     */
    private void initViews(){

        floatingButton = (FloatingActionButton) findViewById(R.id.fab_btn);
        titleView = (TextView) findViewById(R.id.feed_home_title);
        toolbar = (Toolbar) findViewById(R.id.profile_toolbar);

        // Profile and channel layouts carry their own two back images, and both simply go back.
        // The group layout instead uses the shared toolbar set up by the base class.
        if(!activityType.equals("group")){

            secondaryBackButton = (ImageView) findViewById(R.id.secondaryBack);
            primaryBackButton = (ImageView) findViewById(R.id.primaryBack);

            primaryBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    onBackPressed();

                }
            });

            secondaryBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    onBackPressed();


                }
            });

        }else{

            // On group pages the title sits on the themed toolbar, so it takes the theme's title
            // color.
            titleView.setTextColor(themeConfig.titleColor);

            setupToolbar("", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });


        }

        // These lookups are shared by every page type. findViewById returns null for an id missing
        // from the current layout, so each layout passed to setContentView needs these ids.
        listView = (ListView) findViewById(R.id.feedsList);
        filterIcon = (ImageView) findViewById(R.id.ivCoverPic);
        coverImage = (ImageView) findViewById(R.id.ivCoverPicBlur);
        imageContainer = (RelativeLayout) findViewById(R.id.imageConteiner);
        profileImage = (ImageView) findViewById(R.id.profilePic);
        extraInfoView = (TextView) findViewById(R.id.extra_info);
        postImage = (ImageView) findViewById(R.id.post);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        LinearLayout profileContainer = (LinearLayout) findViewById(R.id.profileContainer);
        TextView titleText = (TextView) findViewById(R.id.tvTitle);
        titleSection = (LinearLayout) findViewById(R.id.titleSection);
        editSection = (LinearLayout) findViewById(R.id.editSection);
        editButton = (TextView) findViewById(R.id.edit);
        profileSection= findViewById(R.id.profileSection);

        // On group pages setupToolbar has already tinted the button with titleBarColor. This line
        // runs afterwards, so the final tint on every page type is accentColor.
        floatingButton.setBackgroundTintList(ColorStateList.valueOf(themeConfig.accentColor));

    }

    /**
     * Extends the base toolbar setup by tinting the floating button with the title bar color.
     * floatingButton must already be assigned when this runs.
     */
    @Override
    protected void setupToolbar(String title, View.OnClickListener leftListener) {
        super.setupToolbar(title, leftListener);
        floatingButton.setBackgroundTintList(ColorStateList.valueOf(themeConfig.titleBarColor));

    }

    /**
     * Loads an image Uri off the main thread and hands the result to one ImageView. The caller
     * chooses whether the view gets a placeholder built from the scaled bitmap or a normal reload
     * of the same Uri through ImageLoader.
     */
    public class CoverImageLoadTask extends AsyncTask<Uri, Bitmap, Bitmap> {
        ImageView imageView;
        boolean withPlaceholder = false;
        Uri uri;
        public CoverImageLoadTask(ImageView viewToFill, boolean usePlaceholder) {
            super();
            this.imageView = viewToFill;
            withPlaceholder = usePlaceholder;
        }

        @Override
        protected Bitmap doInBackground(Uri... params) {
            try {
                // The target width is 300dp in pixels. At density 2.0 that is 600px, and a
                // 1200x800 source is scaled to 600x400 because 800 * (600 / 1200) = 400, so the
                // aspect ratio is kept.
                final float targetWidth = getResources().getDisplayMetrics().density * 300.0F;
                uri = params[0];
                Bitmap bitmap = ImageLoader.loadBitmap(getApplicationContext(), params[0]);

                return Bitmap.createScaledBitmap(bitmap, (int) targetWidth, (int) (bitmap.getHeight() * (targetWidth / bitmap.getWidth())), true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Bitmap result) {
            // The placeholder path passes the scaled result, which may be null, to
            // ImagePlaceholderHelper. The other path ignores the result and reloads from the uri
            // saved in doInBackground.
            if(withPlaceholder){
                Bitmap newUnscaledBitmap = ImagePlaceholderHelper.createPlaceholder(FeedHomeActivity.this,result);
                imageView.setImageBitmap(newUnscaledBitmap);
            }else{
                ImageLoader.loadImageSafely(uri.toString(), imageView);
            }

            super.onPostExecute(result);
        }

    }

    /**
     * Slides the secondary back button left in step with the header fade. For an offset of zero or
     * more, leftMargin becomes -(headerHeight * offset): with headerHeight 100px and offset 0.6
     * the margin is -60. A negative offset restores margin 0, but only if a shift was applied
     * before. Layout changes are posted to the button's queue so they run on the UI thread after
     * the current pass.
     */
    private void updateHeaderOffset(final float offset){
        if(offset >=0 ){

            headerOffsetApplied = true;
            secondaryBackButton.post(new Runnable() {
                @Override
                public void run() {
                    LinearLayout.LayoutParams backButtonParams = (LinearLayout.LayoutParams) secondaryBackButton.getLayoutParams();
                    int moveLimit = (int)(headerHeight*offset);
                    backButtonParams.leftMargin = moveLimit * -1;
                    secondaryBackButton.setLayoutParams(backButtonParams);

                }
            });
        }else{
            // The offset is 1 - headerAlpha, so it turns negative once scrollY passes 125dp and
            // headerAlpha exceeds 1. From that point the button returns to its resting margin once
            // and stays there.
            if(headerOffsetApplied) {
                secondaryBackButton.post(new Runnable() {
                    @Override
                    public void run() {
                        LinearLayout.LayoutParams backButtonParams = (LinearLayout.LayoutParams) secondaryBackButton.getLayoutParams();
                        backButtonParams.leftMargin = 0;
                        secondaryBackButton.setLayoutParams(backButtonParams);
                        headerOffsetApplied = false;
                    }
                });
            }
        }
    }
    /**
     * Remembers whether the camera was asked for the profile picture or the cover. When permission
     * has to be requested first, onRequestPermissionsResult uses it to choose the request code.
     */
    boolean pendingCameraForProfile;

    /**
     * Without camera permission this only requests it with code 121, and the camera opens later
     * from onRequestPermissionsResult. With permission it starts CameraActivity with the profile
     * or cover request code, and onActivityResult routes the result into the crop flow.
     */
    private void launchCamera(boolean isProfile) {
        pendingCameraForProfile = isProfile;
        String permission = Manifest.permission.CAMERA;
        int cameraPermission = ContextCompat.checkSelfPermission(getApplicationContext(),permission);
        if(cameraPermission != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this, new String[]{permission}, 121);
        }else{
            Intent cameraIntent = new Intent(this, CameraActivity.class);
            if(isProfile){
                startActivityForResult(cameraIntent,REQUEST_CAMERA_PROFILE);
            }else{
                startActivityForResult(cameraIntent,REQUEST_CAMERA_COVER);
            }
        }


    }

    /**
     * Parsed in onCreate only when the "notification" extra is true. The load methods read it only
     * in that same case.
     */
    JSONObject notificationData;

    /**
     * Sends a request whose payload holds only the current feedUrl, and passes the given callback
     * to PostToServerTask. feedUrl must already be set: the load methods build it directly in
     * their notification branches, or get it from initProfileFromData, bindChannel or bindGroup. A
     * failure while building the payload is printed and no request is sent.
     */
    public void fetchFeed(PostCallback callback) {
        try {
            isLoading = true;
            JSONObject payload = new JSONObject();
            payload.put("url", feedUrl);

            // The spinner is turned on through post, so it runs on the UI thread after layout has
            // been queued rather than in the middle of onCreate.
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(true);
                }
            });
            PostToServerTask getRequest = new PostToServerTask(getApplicationContext(), callback, 1, accountDetails.optString("accountId"));
            getRequest.execute(payload);
        } catch (JSONException jsone) {
            jsone.printStackTrace();
        }
    }


    /**
     * True only when the launching intent carried the boolean extra "notification" set to true.
     */
    private boolean isFromNotification() {
        return getIntent().getBooleanExtra("notification", false);
    }

    /**
     * Copies a fixed set of fields from a server profile into a new object and hands it to
     * AppDatabase for asynchronous storage. optString turns missing string fields into empty
     * strings. A template number found in profile_data is also lifted to the top level, where
     * bindProfileHeader reads it when profile_data lacks one.
     */
    public void saveProfileLocally(JSONObject response) {
        JSONObject data_item = new JSONObject();
        CalronoHelper.putSafe(data_item, "_id", response.optString("_id"));
        CalronoHelper.putSafe(data_item, "name", response.optString("name"));
        CalronoHelper.putSafe(data_item, "designations", response.optString("designations"));
        CalronoHelper.putSafe(data_item, "cover_pic", response.optString("cover_pic"));
        CalronoHelper.putSafe(data_item, "profile_pic_thumbnail", response.optString("profile_pic_thumbnail"));
        CalronoHelper.putSafe(data_item, "profile_pic_original", response.optString("profile_pic_original"));
        CalronoHelper.putSafe(data_item, "doj", response.optString("doj"));
        CalronoHelper.putSafe(data_item, "mobile", response.optString("mobile"));
        CalronoHelper.putSafe(data_item, "email", response.optString("email"));
        CalronoHelper.putSafe(data_item, "gender", response.optString("gender"));
        CalronoHelper.putSafe(data_item, "versions", response.optJSONObject("versions"));
        CalronoHelper.putSafe(data_item, "following_count", response.optString("following_count"));
        CalronoHelper.putSafe(data_item, "followers", response.optString("followers"));
        CalronoHelper.putSafe(data_item, "mobile", response.optString("mobile"));
        CalronoHelper.putSafe(data_item, "designations", response.optString("designations"));
        CalronoHelper.putSafe(data_item, "email", response.optString("email"));

        // Only when profile_data exists is it copied, together with its template. A server profile
        // without profile_data is stored without either key.
        if(response.has("profile_data")){
            CalronoHelper.putSafe(data_item,"profile_data",response.optJSONObject("profile_data"));
            if(response.optJSONObject("profile_data").has("template")){
                CalronoHelper.putSafe(data_item,"template",response.optJSONObject("profile_data").optInt("template"));
            }
        }
        dataStore.saveUsersAsync(data_item);

    }

    /**
     * Inserts a post optimistically before the upload finishes. The "data" extra is parsed, and
     * its nested "data" object gets a generated temp_id, the channel or group id from currentTag,
     * and zero like and comment counts. The nested object is tracked in pendingPosts, shown at the
     * top of the list and uploaded on a separate thread. The outer object is returned, or null
     * when parsing the extra fails.
     */
    public JSONObject addNewPost(Intent data) {
        JSONObject singleItem = null;
        try {
            String tempPostId = dataStore.generateUuid();
            singleItem = new JSONObject(data.getStringExtra("data"));
            CalronoHelper.putSafe(singleItem.optJSONObject("data"), "temp_id", tempPostId);
            // Profile pages get neither id, and the post is sent with only the temporary id and
            // the counters.
            if (activityType.equalsIgnoreCase("channel")) {
                CalronoHelper.putSafe(singleItem.optJSONObject("data"), "channel_id", currentTag);
            } else if (activityType.equalsIgnoreCase("group")) {
                CalronoHelper.putSafe(singleItem.optJSONObject("data"), "group_id", currentTag);

            }
            CalronoHelper.putSafe(singleItem.optJSONObject("data"), "liked_count", 0);
            CalronoHelper.putSafe(singleItem.optJSONObject("data"), "comment_count", 0);
            // pendingPosts and pendingThreads share the temporary id as their key. That lets the
            // post and its upload thread be found again once handleTempPostResponse processes the
            // server reply.
            pendingPosts.put(tempPostId, singleItem.optJSONObject("data"));
            // With no adapter yet, a new one is created holding just this post. Otherwise the post
            // is prepended, so the newest post appears first.
            if (feedAdapter == null)
                feedAdapter = new FeedItemsAdapter(this, new JSONArray().put(singleItem.optJSONObject("data")), activityType, false);
            else
                feedAdapter.comments = CalronoHelper.prependToArray(feedAdapter.comments, singleItem.optJSONObject("data"));
            feedAdapter.notifyDataSetChanged();
            PostUploader uploader = new PostUploader(this, (new PostCallback() {
                @Override
                public void onResult(String result, int statusCode) {
                    FeedViewUtils.handleTempPostResponse(FeedHomeActivity.this, result, statusCode);
                }
            }), 2, accountDetails.optString("accountId"), singleItem, "newPost");
            // The upload runs on a plain Thread rather than an AsyncTask, and the thread object is
            // kept in pendingThreads under the post's temporary id.
            Thread uploadThread = new Thread(uploader);
            uploadThread.start();
            pendingThreads.put(tempPostId, uploadThread);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return singleItem;
    }


    /**
     * Wires the channel list in a fixed order: response handler, then paging state, then
     * handler.setListener(state) to close the loop, then the scroll listener, then the adapter.
     * isLoading is passed as a primitive, so FeedState gets its value at this moment and not later
     * changes. Channel pages pass currentTag as the last FeedState argument, while profile and
     * group pages pass the user id.
     */
    private void setupChannelFeed() {
        feedAdapter = new FeedItemsAdapter(this, new JSONArray(), "channel", false);
        feedAdapter.statusArray = statusArray;
        feedAdapter.setProfileSectionEnabled(false);

        FeedPageResponseHandler pageResponseHandler = new FeedPageResponseHandler(feedAdapter, footerView, "channel", currentTag);
        pagingHelper = new FeedListController.FeedState(pageResponseHandler, isLoading, listView, feedAdapter, feedUrl, currentTag);
        pageResponseHandler.setListener(pagingHelper);
        listView.setOnScrollListener(new FeedHeaderScrollListener(getApplicationContext(), pagingHelper, footerView));
        listView.setAdapter(feedAdapter);


    }

    /**
     * The same wiring as the channel feed, but the adapter is built with its last flag true and
     * FeedState receives the signed-in user id. The status array is assigned after
     * setProfileSectionEnabled here, while the other setups assign it before; this makes no
     * difference because both are plain assignments.
     */
    private void setupProfileFeed() {
        feedAdapter = new FeedItemsAdapter(this, new JSONArray(), "profile", true);
        feedAdapter.setProfileSectionEnabled(false);
        feedAdapter.statusArray = statusArray;
        FeedPageResponseHandler pageResponseHandler = new FeedPageResponseHandler(feedAdapter, footerView, "profile", currentTag);
        pagingHelper = new FeedListController.FeedState(pageResponseHandler, isLoading, listView, feedAdapter, feedUrl, accountDetails.optString("userId"));
        pageResponseHandler.setListener(pagingHelper);
        listView.setOnScrollListener(new FeedHeaderScrollListener(getApplicationContext(), pagingHelper, footerView));
        listView.setAdapter(feedAdapter);



    }


    /**
     * Resets a contact line to black and removes its listener. bindProfileHeader does this to
     * every slot before rebinding, so a slot that is no longer a phone or email stops being
     * clickable.
     */
    private void disableClick(TextView headerInfo) {
        headerInfo.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.black));
        headerInfo.setOnClickListener(null);
    }



    /**
     * Needs inflateChannelHeader to have run, because followersView, reachoutLayout, followLayout,
     * unfollowLayout and settingsView all come from that header.
     */
    private void setupChannelListeners() {
        swipeRefresh.setOnRefreshListener(createRefreshListener());
        floatingButton.setOnClickListener(createNewPostListener());
        followersView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFollowList(true, false);
            }
        });
        // Opens the invite picker for this channel. Organization channels also pass an "add"
        // button label, and the chosen members come back through REQUEST_ADD_MEMBERS.
        reachoutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(FeedHomeActivity.this, InviteSelectionActivity.class);
                intent.putExtra("accountDetailsDto", accountDetails.toString());
                intent.putExtra("action", "channel");
                if(channelInfo.getPrivacy().equals("organization")){
                    intent.putExtra("button_text", getString(R.string.add));
                }
                intent.putExtra("_id", currentTag);
                startActivityForResult(intent, REQUEST_ADD_MEMBERS);

            }
        });
        // Following is applied optimistically. The server call, the stored channel model and the
        // visible count all change at once, for example from 41 followers to 42, without waiting
        // for the server reply.
        followLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateFollowOnServer(true, true);
                followLayout.setVisibility(View.GONE);
                unfollowLayout.setVisibility(View.VISIBLE);
                channelInfo.setFollowers(channelInfo.getFollowers() + 1);
                followersCountView.setText("" + channelInfo.getFollowers());
            }
        });
        // The cover opens the full-screen viewer only when a tag is set. bindChannel sets the tag
        // to the cover URL and clears it for the default drawable.
        filterIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (filterIcon.getTag() != null) {
                    viewImage(false);
                }
            }
        });


        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (profileImage.getTag() != null) {
                    viewImage(true);
                }
            }
        });
        unfollowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pageId holds the admin count, set in updateFollowState. An admin of a channel
                // with one admin or fewer therefore gets a refusal toast instead of the unfollow
                // dialog; with two admins the dialog is shown.
                if (isChannelAdmin && pageId <= 1) {
                    Toast.makeText(getApplicationContext(), getString(R.string.unfollow_failed), Toast.LENGTH_LONG).show();
                } else {
                    FeedViewUtils.showDialogSafely(FeedHomeActivity.this, getString(R.string.unfollow_msg), R.drawable.icon_channel_header,
                            getResources().getColor(R.color.channel_header), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // After confirmation the page reverts to the non-follower
                                    // state: the admin controls are hidden, isChannelAdmin is
                                    // cleared, unfollowed is set and the count goes down by one.
                                    updateFollowOnServer(true, false);
                                    followLayout.setVisibility(View.VISIBLE);
                                    unfollowLayout.setVisibility(View.GONE);
                                    reachoutLayout.setVisibility(View.GONE);
                                    adminIcon.setVisibility(View.GONE);
                                    isChannelAdmin = false;
                                    unfollowed = true;
                                    channelInfo.setFollowers(channelInfo.getFollowers() - 1);
                                    followersCountView.setText("" + channelInfo.getFollowers());
                                    FeedViewUtils.currentDialog.hide();
                                }
                            }, null, getString(R.string.unfollow));
                }
            }
        });
        // Opens the channel editor. A result of 1 rebinds the header with the returned data, and a
        // result of 3 closes this page as well.
        settingsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FeedHomeActivity.this, NewChannelActivity.class);
                intent.putExtra("accountDetailsDto", accountDetails.toString());
                intent.putExtra("mode", "edit");
                intent.putExtra("channel_id", currentTag);
                startActivityForResult(intent, REQUEST_EDIT_CHANNEL);
            }
        });
    }


    /**
     * The paging state created by each setup method and shared with the page response handler and
     * the scroll listener.
     */
    FeedListController.FeedState pagingHelper;




    /**
     * Puts the channel header into its starting look before data arrives: cover alpha at
     * headerAlpha, which starts at 0, and the edit section hidden with an empty label.
     */
    private void resetHeader() {
        coverImage.setAlpha(headerAlpha);
        editSection.setVisibility(View.GONE);
        editButton.setText("");
    }
    /**
     * Shows or hides the admin tools from channelInfo and records the admin count in pageId, which
     * the unfollow guard checks. The follow controls are chosen separately by privacy:
     * organization channels show neither follow nor unfollow and relabel the invite action, and
     * other channels show the one that matches isFollowing.
     */
    private void updateFollowState() {
        if (channelInfo.isAdmin()) {
            isChannelAdmin = true;
            adminIcon.setVisibility(View.VISIBLE);
            settingsView.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
            reachoutLayout.setVisibility(View.VISIBLE);
            editSection.setVisibility(View.GONE);

            floatingButton.setVisibility(View.VISIBLE);
            pageId = channelInfo.getAdminCount();
        } else {
            isChannelAdmin = false;
            adminIcon.setVisibility(View.GONE);
            reachoutLayout.setVisibility(View.GONE);
            editSection.setVisibility(View.GONE);
            floatingButton.setVisibility(View.GONE);
            settingsView.setVisibility(View.GONE);
        }

        if(channelInfo.getPrivacy().equals("organization")){
            followLayout.setVisibility(View.GONE);
            unfollowLayout.setVisibility(View.GONE);
            inviteView.setText(R.string.add);

        }else {
            if (channelInfo.isFollowing()) {
                unfollowLayout.setVisibility(View.VISIBLE);
                followLayout.setVisibility(View.GONE);
            } else {
                unfollowLayout.setVisibility(View.GONE);
                followLayout.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * The scroll listener used by profile and channel pages. It still drives paging through the
     * superclass, but it also collapses the cover as the list moves. It works only while
     * scrollState is not 0, the idle state in AbsListView.OnScrollListener.
     */
    public class FeedHeaderScrollListener extends FeedListController {
        public FeedHeaderScrollListener(Context context, FeedState pagingHelper, View footerView) {
            super(context, pagingHelper, footerView);
        }

                @Override
                public void onScroll(AbsListView absListView, int i, int i2, int i3) {
                    // The superclass call, and with it the paging check, is also inside this
                    // condition, so events reported while scrollState is idle are skipped
                    // entirely.
                    if (scrollState != 0) {
                        super.onScroll(absListView, i, i2, i3);
                        swipeRefresh.setEnabled(true);
                        if (listView.getChildCount() > 0) {
                            View firstChild = listView.getChildAt(0);
                            // scrollY is estimated from the first visible row: minus its top, plus
                            // the rows above it times its height. Once past the first row, 200dp
                            // is added. At position 0 with top -80 the result is 80; at position 3
                            // with height 300 and top -50 it is 950px plus 200dp.
                            if (i >= 1) {
                                int totalOffset = -firstChild.getTop()
                                        + listView.getFirstVisiblePosition() * firstChild.getHeight() + CalronoHelper.dpToPx(200, FeedHomeActivity.this);
                                scrollY = totalOffset;
                                // Crossing from the first row to later rows, or back again,
                                // records scrollThreshold one pixel on the matching side and flips
                                // scrolledPastThreshold. Each crossing records the threshold only
                                // once.
                                if (!scrolledPastThreshold) {
                                    scrollThreshold = scrollY - 1;
                                    scrolledPastThreshold = true;
                                }
                            }else{
                                int totalOffset = -firstChild.getTop()
                                        + listView.getFirstVisiblePosition() * firstChild.getHeight() ;
                                scrollY = totalOffset;
                                if (scrolledPastThreshold) {
                                    scrollThreshold = scrollY + 1;
                                    scrolledPastThreshold = false;
                                }
                            }
                            // Past 200px of scroll the title shrinks to one ellipsized line of at
                            // most 15 ems. Otherwise it may use two lines and 30 ems.
                            if (scrollY > 200){
                                titleView.setMaxEms(15);
                                titleView.setMaxLines(1);
                                titleView.setEllipsize(TextUtils.TruncateAt.END);
                            }
                            else {
                                titleView.setMaxEms(30);
                                titleView.setMaxLines(2);
                            }

                                // Up to 115dp of scroll, the cover container moves up by exactly
                                // scrollY, and after that it stays pinned at -115dp. The blurred
                                // cover's alpha is scrollY divided by 125dp in both cases. At
                                // density 2, scrollY 100 gives a margin of -100 and an alpha of
                                // 0.4.
                                if (scrollY < CalronoHelper.dpToPx(115, FeedHomeActivity.this)) {
                                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageContainer.getLayoutParams();
                                    params.topMargin = (-1 * scrollY);
                                    imageContainer.setLayoutParams(params);
                                    headerAlpha = (float) scrollY / CalronoHelper.dpToPx(125, FeedHomeActivity.this);
                                    coverImage.setAlpha(headerAlpha);
                                    headerCollapsed = false;
                                    // Pull-to-refresh stays off while the list is scrolled, unless
                                    // a load is already running, so a pull can start only from the
                                    // very top.
                                    if (!isLoading)
                                        swipeRefresh.setEnabled(false);
                                } else {
                                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageContainer.getLayoutParams();
                                    params.topMargin = -CalronoHelper.dpToPx(115, FeedHomeActivity.this);
                                    imageContainer.setLayoutParams(params);
                                    headerAlpha = (float) scrollY / CalronoHelper.dpToPx(125, FeedHomeActivity.this);
                                    coverImage.setAlpha(headerAlpha);

                                    if (!isLoading)
                                        swipeRefresh.setEnabled(false);
                                }

                            // At the top the container margin goes back to 0, alpha becomes 0,
                            // since 0 / 250 is 0, and pull-to-refresh is enabled again.
                            if (scrollY == 0) {
                                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageContainer.getLayoutParams();
                                params.topMargin = 0;
                                imageContainer.setLayoutParams(params);
                                headerAlpha = scrollY / 250F;
                                coverImage.setAlpha(headerAlpha);
                                swipeRefresh.setEnabled(true);

                            }
                            // With alpha 0.4 the back button shifts by 0.6 of headerHeight. Once
                            // alpha passes 1 the offset is negative and the button resets.
                            updateHeaderOffset(1-headerAlpha);
                        }
                    }
                }
    }

    /**
     * Group pages have no large header, so the list gets a header row 4 pixels tall.
     * AbsListView.LayoutParams sizes are in pixels, not dp.
     */
    private void addListHeaderSpacer(){
        View view = new View(this);

        AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                4  );
        view.setLayoutParams(params);
        listView.addHeaderView(view);

    }

    /**
     * The profile header stays invisible until data is bound. createGroupCallback, syncLocalFeed
     * and initProfileFromData for cached data set it visible again. The extra-info line is hidden
     * and the post button shows a camera icon.
     */
    private void setupProfileHeader() {
        coverImage.setAlpha(headerAlpha);
        headerView.setVisibility(View.INVISIBLE);
        extraInfoView.setVisibility(View.GONE);
        titleView.setTextSize(18.0F);
        postImage.setImageResource(R.drawable.icon_camera_white);
    }

    /**
     * Marks whether a downloaded document is now present on the device. The post is read at the
     * broadcast's "position"; -1 means none and nothing changes. Within that post's docs, only the
     * doc whose filepath matches both a path in the adapter's status array and the broadcast's
     * filepath gets "locally_present" set to the string "true" or "false". Any failure, such as an
     * out-of-range position, is printed and ignored.
     */
    private void markDownloadLocal(Intent intent, String status) {
        try {
            int pos = intent.getIntExtra("position", -1);
            if (pos != -1) {
                JSONObject post = (JSONObject) feedAdapter.comments.get(pos);
                JSONArray docs = post.optJSONArray("docs");
                for (int j = 0; j < feedAdapter.statusArray.length(); j++) {
                    JSONObject doc = findFeedItemByPath(feedAdapter.statusArray.optString(j), docs);
                    if (doc != null && feedAdapter.statusArray.optString(j).equalsIgnoreCase(intent.getStringExtra("filepath"))) {
                        doc.remove("locally_present");
                        doc.put("locally_present", status);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles download-complete broadcasts while the activity is resumed, because onResume
     * registers it and onPause unregisters it. It marks the document, records successful paths,
     * removes the path from both status arrays, cancels a still-running cached task on failure,
     * evicts that cache entry and redraws the list. A broadcast without a "status" extra throws at
     * the first comparison and is caught, and nothing changes.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {

                if (intent.getStringExtra("status").equals("success")) {
                    markDownloadLocal(intent, "true");
                    completedUploads.put(intent.getStringExtra("filepath"));
                } else {
                    markDownloadLocal(intent, "false");
                }
                // After this rebuild the adapter's array and the activity's statusArray are
                // separate objects; before it they were the same array. Both are filtered the same
                // way, case-insensitively, on the broadcast path.
                JSONArray temp = new JSONArray();
                for (int j = 0; j < feedAdapter.statusArray.length(); j++) {
                    if (!(intent.getStringExtra("filepath").equalsIgnoreCase((String) feedAdapter.statusArray.get(j)))) {
                        temp.put(feedAdapter.statusArray.get(j));
                    }
                }
                feedAdapter.statusArray = temp;
                temp = new JSONArray();
                for (int j = 0; j < statusArray.length(); j++) {
                    if (!(intent.getStringExtra("filepath").equalsIgnoreCase(statusArray.optString(j)))) {
                        temp.put(statusArray.optString(j));
                    }
                }
                statusArray = temp;
                // A cached task is cancelled only when it is still running and the download
                // failed. The entry is removed from the cache whatever the status was.
                if (feedAdapter.getCache().get(intent.getStringExtra("filepath")) != null) {
                    if (intent.getStringExtra("status").equals("failed")) {
                        if (feedAdapter.getCache().get(intent.getStringExtra("filepath")).getStatus() == AsyncTask.Status.RUNNING) {
                            feedAdapter.getCache().get(intent.getStringExtra("filepath")).cancel(true);
                        }
                    }
                    feedAdapter.getCache().remove(intent.getStringExtra("filepath"));
                }

                feedAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Group pages use the plain FeedListController for paging, so none of the header collapse or
     * back-button offset logic runs here. The adapter has its profile section turned on, unlike
     * the profile and channel feeds.
     */
    private void setupGroupFeed() {
        feedAdapter = new FeedItemsAdapter(this, new JSONArray(), "group", false);
        feedAdapter.setProfileSectionEnabled(true);
        feedAdapter.statusArray = statusArray;
        FeedPageResponseHandler pageResponseHandler = new FeedPageResponseHandler(feedAdapter, footerView, "group", currentTag);

        pagingHelper = new FeedListController.FeedState(pageResponseHandler, isLoading, listView, feedAdapter, feedUrl, accountDetails.optString("userId"));
        pageResponseHandler.setListener(pagingHelper);
        listView.setOnScrollListener(new FeedListController(getApplicationContext(), pagingHelper, footerView));
        listView.setAdapter(feedAdapter);
    }


    /**
     * Tapping the title opens the group editor only once groupInfo has an id. The editor's result
     * comes back through REQUEST_EDIT_GROUP.
     */
    private void setupGroupListeners() {
        swipeRefresh.setOnRefreshListener(createRefreshListener());

        titleSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (groupInfo != null && groupInfo.getId() != null) {
                    Intent intent = new Intent(FeedHomeActivity.this, NewGroupActivity.class);
                    intent.putExtra("accountDetailsDto",accountDetails.toString());
                    intent.putExtra("mode", "edit");
                    intent.putExtra("group_id", groupInfo.getId());
                    startActivityForResult(intent, REQUEST_EDIT_GROUP);
                }
            }
        });

        floatingButton.setOnClickListener(createNewPostListener());
    }

    /**
     * Both branches look up the stored group for currentTag, bind what is known, set up the
     * adapter, show offline posts and request the server feed. The notification branch also builds
     * feedUrl itself and marks the notification read, and it calls fetchFeed before
     * setupGroupFeed. The other branch gets feedUrl from bindGroup and fetches last.
     */
    private void loadGroupFromIntent(){
        if(getIntent().getBooleanExtra("notification",false)){
            currentTag = notificationData.optString("group_id");
            feedUrl = AppConstants.baseUrl + "feeds/"+accountDetails.optString("accountId")+"/"+accountDetails.optString("userId")+"/profile/group/"+currentTag+ "/";
            CalronoHelper.markNotificationRead(getApplicationContext(),notificationData.optString("notification_data"), notificationData.optString("accountId"));
            groupInfo = groupStore.getGroup(currentTag);
            bindGroup(null);
            fetchFeed(createGroupCallback());
            setupGroupFeed();
            syncLocalFeed();
        }else {
            currentTag = getIntent().getStringExtra("group_id");
            groupInfo = groupStore.getGroup(currentTag);
            bindGroup(null);

            setupGroupFeed();
            syncLocalFeed();
            fetchFeed(createGroupCallback());

        }
    }

    /**
     * Profile pages use createGroupCallback too; that callback treats any returned profile whose
     * type is not "group" as a user profile. From a notification, the user id comes from the "by"
     * object and the stored user is read on this thread. Otherwise the stored user is read in the
     * background and the page is set up in onPostExecute, on the UI thread.
     */
    private void loadProfileFromIntent(){
        if(isFromNotification()){
            currentTag = notificationData.optJSONObject("by").optString("_id");
            feedUrl = AppConstants.baseUrl + "feeds/"+accountDetails.optString("accountId")+"/"+accountDetails.optString("userId")+"/profile/user/"+currentTag+"/";
            CalronoHelper.markNotificationRead(getApplicationContext(),notificationData.optString("notification_data"), notificationData.optString("accountId"));
            fetchFeed(createGroupCallback());
            profileJson = dataStore.getUser(currentTag);
            if(profileJson!=null && profileJson.length()!=0) {
                initProfileFromData();
            }
            setupProfileFeed();

        }else{
            final JSONObject data = CalronoHelper.parseJson(getIntent().getStringExtra("data"));
            new AsyncTask<Void,Void,Void>(){
                @Override
                protected Void doInBackground(Void... voids) {
                    profileJson = dataStore.getUser(data.optString(AppConstants.userIdKey));
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    // When no stored row exists, the profile passed in the "data" extra is shown
                    // instead, and usingCachedProfile records that the page started from that
                    // copy.
                    if(profileJson==null || profileJson.length()==0) {
                        profileJson = data;
                        usingCachedProfile = true;
                    }
                    initProfileFromData();
                    setupProfileFeed();
                    syncLocalFeed();
                    fetchFeed(createGroupCallback());

                }
            }.execute();

        }

    }

    /**
     * From a notification, the local notification row whose "pk" extra is given is marked read,
     * with the long cast to int, and the channel is read on this thread. Otherwise the channel
     * lookup runs in the background, and binding, feed setup, offline sync and the fetch run
     * afterwards on the UI thread.
     */
    private void loadChannelFromIntent(){
        if(getIntent().getBooleanExtra("notification",false)){
         long rowId = getIntent().getLongExtra("pk",-1);
         dataStore.markNotificationRead((int)rowId);
            currentTag = notificationData.optString("channel_id");
            feedUrl = AppConstants.baseUrl + "feeds/"+accountDetails.optString("accountId")+"/"+accountDetails.optString("userId")+"/profile/channel/"+currentTag+ "/";
            CalronoHelper.markNotificationRead(getApplicationContext(),notificationData.optString("notification_data"), notificationData.optString("accountId"));
            channelInfo = profileStore.findById(currentTag);
            bindChannel(null);
            fetchFeed(createChannelCallback());
            setupChannelFeed();
            syncLocalFeed();
        }else {
            currentTag = getIntent().getStringExtra("channel_id");

            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    channelInfo = profileStore.findById(currentTag);
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    bindChannel(null);
                    setupChannelFeed();
                    syncLocalFeed();
                    fetchFeed(createChannelCallback());
                }
            }.execute();
        }

    }

    /**
     * Adds the profile header to the list before any adapter is set, since older ListView versions
     * accept header views only before setAdapter. The two count views are looked up in the
     * activity layout, not in the header, while the remaining views come from the inflated header.
     */
    private void inflateStickyHeader(){
        headerView = getLayoutInflater().inflate(R.layout.feed_sticky_header, null);
        listView.addHeaderView(headerView);

        messageButton = (ImageView) headerView.findViewById(R.id.messageButton);
        followButton = (ImageView) headerView.findViewById(R.id.followBtn);
        firstContactView = (TextView) headerView.findViewById(R.id.tvZero);
        followingCountView = (TextView) findViewById(R.id.tvFollowingCount);
        followersCountView = (TextView) findViewById(R.id.tvFollowersCount);


        followersView = (TextView) headerView.findViewById(R.id.tvFollowers);
        fourthContactView = (TextView) headerView.findViewById(R.id.tvThree);
        thirdContactView = (TextView) headerView.findViewById(R.id.tvTwo);
        secondContactView = (TextView) headerView.findViewById(R.id.tvOne);
        followingView = (TextView) headerView.findViewById(R.id.tvFollowing);


        textContainer = (RelativeLayout) headerView.findViewById(R.id.textContainer);
    }

    /**
     * Handles feed responses for profile and group pages. feedLoaded is set whatever the outcome.
     * On 200 with success, the header is shown and the posts are appended; then a returned profile
     * of type "group" is saved and rebound as the group, and any other profile replaces the stored
     * user row and rebinds the user header. A response without success hides the post button,
     * shows the server's reason if present, and closes the page. In every case the spinner stops
     * and isLoading is cleared.
     */
    public PostCallback createGroupCallback() {
        return new PostCallback(){
            @Override
            public void onResult(String result, int Status) {
                feedLoaded = true;
                if (Status == 200) {
                    JSONObject payload = CalronoHelper.parseJson(result);
                    if (payload.optBoolean("success")) {
                        if(headerView!=null) headerView.setVisibility(View.VISIBLE);
                        JSONArray items = payload.optJSONArray("result");
                        profileData = payload.optJSONObject("profile");
                        appendFeedItems(items);
                        if(profileData!=null){
                            if(profileData.optString("type").equalsIgnoreCase("group")){
                                JSONArray data = new JSONArray();
                                data.put(profileData);
                                groupStore.saveGroupsAsync(data);
                                currentTag = profileData.optString("_id");
                                groupInfo = new GroupItem(profileData);
                                bindGroup(null);
                            }else{
                                bindProfileHeader(profileData);
                                // The stored user is deleted and then saved again from the fresh
                                // server data, so the local row matches the latest profile.
                                dataStore.deleteUser(profileData.optString("_id"));
                                saveProfileLocally(profileData);
                                bindUserProfile(profileData);
                            }
                        }


                    } else {
                        floatingButton.setVisibility(View.INVISIBLE);
                        if(payload.has("reason")){
                            Toast.makeText(getApplicationContext(),payload.optString("reason"), Toast.LENGTH_LONG).show();
                        }
                        finish();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.error), Toast.LENGTH_LONG).show();
                }
                swipeRefresh.setRefreshing(false);
                isLoading = false;
            }
        };
    }

    /**
     * Handles channel feed responses. Unlike the group callback, it does not set feedLoaded, it
     * shows the header on any 200 response, and it closes the page only when an unsuccessful
     * response includes a reason. A returned profile is stored, updates currentTag, and rebinds
     * the header through bindChannel.
     */
    public PostCallback createChannelCallback() {
        return new PostCallback() {
            @Override
            public void onResult(String result, int Status) {
                if (Status == 200) {
                    headerView.setVisibility(View.VISIBLE);
                    JSONObject payload = CalronoHelper.parseJson(result);
                    if (payload.optBoolean("success")) {
                        JSONArray items = payload.optJSONArray("result");
                        appendFeedItems(items);
                        if (payload.has("profile")) {
                            JSONArray profile = new JSONArray();
                            profile.put(payload.optJSONObject("profile"));
                            profileStore.insertAllAsync(profile);
                            currentTag = payload.optJSONObject("profile").optString("_id");
                            channelInfo = new FeedChannel(payload.optJSONObject("profile"));
                            bindChannel(null);
                        }
                    } else {
                        swipeRefresh.setRefreshing(false);
                        floatingButton.setVisibility(View.INVISIBLE);
                        if(payload.has("reason")){
                            Toast.makeText(getApplicationContext(),payload.optString("reason"), Toast.LENGTH_LONG).show();
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    }
                } else {
                    swipeRefresh.setRefreshing(false);

                    Toast.makeText(getApplicationContext(), getString(R.string.error), Toast.LENGTH_LONG).show();
                    Log.v(getString(R.string.error), result);
                }
                isLoading = false;

            }
        };
    }
    /**
     * Adds the channel header before any adapter is set and keeps it invisible until a 200
     * response arrives. It also assigns the header views that setupChannelListeners and
     * updateFollowState need, so it must run before both.
     */
    private void inflateChannelHeader(){
        headerView = getLayoutInflater().inflate(R.layout.feed_channel_header, null);
        headerView.setVisibility(View.INVISIBLE);
        reachoutLayout = (LinearLayout) headerView.findViewById(R.id.reachout);
        listView.addHeaderView(headerView);
        followersView = (TextView) headerView.findViewById(R.id.tvFollowers);
        followersCountView = (TextView) headerView.findViewById(R.id.tvFollowersCount);
        followLayout = (LinearLayout) headerView.findViewById(R.id.followLayout);
        unfollowLayout = (LinearLayout) headerView.findViewById(R.id.unFollowLayout);
        ImageView settingsIcon = (ImageView) headerView.findViewById(R.id.ivSettings);
        settingsView = (TextView) headerView.findViewById(R.id.tvSettings);
        inviteView = (TextView) headerView.findViewById(R.id.tvInvite);
        divider = headerView.findViewById(R.id.line);
        adminIcon = (ImageView) headerView.findViewById(R.id.adminIcon);

        textContainer = (RelativeLayout) headerView.findViewById(R.id.textContainer);
        profileImage.setImageResource(R.drawable.icon_channel);
    }

    /**
     * Fills the four contact lines from the "fields" object, using the string keys "0" to "3" in
     * that order. An entry whose _id is "mobile" becomes tappable to dial, one whose _id is
     * "email" becomes tappable to send mail, and any other _id shows as plain text. Keys that are
     * absent leave their line as bindProfileHeader cleared it.
     */
    private void bindContactFields(JSONObject template) {
        JSONObject versions = template.optJSONObject("fields");
        if (versions.has("0")) {
            firstContactView.setText(versions.optJSONObject("0").optString("value"));
            if(versions.optJSONObject("0").optString("_id").equals("mobile")){
                firstContactView.setOnClickListener(createDialClickListener(firstContactView));
            }else if(versions.optJSONObject("0").optString("_id").equals("email")){
                firstContactView.setOnClickListener(createEmailClickListener(firstContactView));
            }
        }
        if (versions.has("1")) {
            secondContactView.setText(versions.optJSONObject("1").optString("value"));
            if(versions.optJSONObject("1").optString("_id").equals("mobile")){
                secondContactView.setOnClickListener(createDialClickListener(secondContactView));
            }else if(versions.optJSONObject("1").optString("_id").equals("email")){
                secondContactView.setOnClickListener(createEmailClickListener(secondContactView));
            }
        }
        if (versions.has("2")) {
            thirdContactView.setText(versions.optJSONObject("2").optString("value"));
            if(versions.optJSONObject("2").optString("_id").equals("mobile")){
                thirdContactView.setOnClickListener(createDialClickListener(thirdContactView));
            }else if(versions.optJSONObject("2").optString("_id").equals("email")){
                thirdContactView.setOnClickListener(createEmailClickListener(thirdContactView));
            }
        }
        if (versions.has("3")) {
            fourthContactView.setText(versions.optJSONObject("3").optString("value"));
            if(versions.optJSONObject("3").optString("_id").equals("mobile")){
                fourthContactView.setOnClickListener(createDialClickListener(fourthContactView));
            }else if(versions.optJSONObject("3").optString("_id").equals("email")){
                fourthContactView.setOnClickListener(createEmailClickListener(fourthContactView));
            }
        }
    }

    /**
     * Turns the view blue as soon as the listener is created. The address is read from the view
     * when it is clicked, so later text changes are used.
     */
    private View.OnClickListener createEmailClickListener(final TextView emailView) {
        emailView.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.blue));
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("mailto:"+ emailView.getText().toString()));
                startActivity(intent);
            }
        };
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in and places no call. The number
     * is read from the view at click time.
     */
    private View.OnClickListener createDialClickListener(final TextView mobileView) {
        mobileView.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.blue));
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:"+mobileView.getText().toString()));
                startActivity(intent);
            }
        };
    }

    /**
     * Sets up the page in a fixed order: the feeds-disabled check, window flags, the page type,
     * the layout, notification data, shared views, the footer, and then the branch for profile,
     * channel or group. Header inflation comes before listener setup and data loading in each
     * branch, because those steps use the header's views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When feeds are disabled for the account, the page closes before any layout is set, and
        // the return skips all further setup.
        if(DocumentHelper.hasFeedsDisabled(getApplicationContext(), getAccountId())){
            finish();
            return;
        }

        // An activity being recreated from saved state is closed rather than restored.
        if (savedInstanceState != null)
        {
            finish();
        }
        // On Lollipop and later the window draws the status bar background itself with a fixed
        // color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#50000000"));
        }
        isLoading = false;
        dataStore = AppDatabase.getInstance(getApplicationContext());
        activityType = getIntent().getStringExtra("activity");
        try {
            // A missing or invalid "status" extra makes the JSONArray constructor throw, which
            // falls back to an empty array.
            statusArray = new JSONArray(getIntent().getStringExtra("status"));
        } catch (Exception e) {
            statusArray = new JSONArray();
        }
        if(activityType.equalsIgnoreCase("group")) {
            setContentView(R.layout.feed_group_detail);
        }else {
            // Profile and channel layouts are drawn full screen behind the status bar, so the
            // cover image can reach the top edge.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            setContentView(R.layout.feed_home);
        }
        if(isFromNotification()){
            notificationData = CalronoHelper.parseJson(getIntent().getStringExtra("notification_data"));
        }
        headerHeight =CalronoHelper.dpToPx(50, this);

        completedUploads = new JSONArray();
        emptyStateImage = (ImageView) findViewById(R.id.emptyImage);
        emptyStateMessage = (TextView) findViewById(R.id.info);
        emptyStateAction = (TextView) findViewById(R.id.addInfo);
        emptyStateLayout = findViewById(R.id.empty_list);
        profileStore = new ChannelStore(getApplicationContext());
        groupStore = new GroupStore(getApplicationContext());
        initViews();
        // The loading footer is added before any adapter is set, for the same reason as the header
        // views.
        footerView = getLayoutInflater().inflate(R.layout.feed_footer_loader, null);
        listView.addFooterView(footerView);
        // The refresh spinner is drawn 40dp down so it is not hidden under the top of the page.
        swipeRefresh.setProgressViewOffset(true, 0, CalronoHelper.dpToPx(40, FeedHomeActivity.this));
        CalronoHelper.markNotificationFromIntent(this, accountDetails.optString("accountId"));

        if (activityType.equalsIgnoreCase("profile")) {
            pageType = "user_profile";
            JSONObject data = CalronoHelper.parseJson(getIntent().getStringExtra("data"));
            // The template number comes from the "data" extra, or else from its owner object, and
            // is -1 when neither has one.
            int template = -1;
            if(data.has("template")){
                template = data.optInt("template");
            }else if(data.has("owner") && data.optJSONObject("owner").has("template")){
                template = data.optJSONObject("owner").optInt("template");
            }
            if(template!=1){
                inflateStickyHeader();
            }else{
                inflateStickyHeader();
            }
            setupProfileHeader();
            initLoader(CalronoHelper.dpToPx(50,getApplicationContext()),true);
            loadProfileFromIntent();

        } else if (activityType.equalsIgnoreCase("channel")) {
            try {
                // The channel branch must inflate the header before resetHeader and
                // setupChannelListeners run, because both touch header views.
                pageType = "channel_details";
                inflateChannelHeader();
                resetHeader();
                setupChannelListeners();
                initLoader(CalronoHelper.dpToPx(120, getApplicationContext()), false);
                loadChannelFromIntent();


            } catch (Exception jsone) {
                jsone.printStackTrace();
            }
        } else if (activityType.equalsIgnoreCase("group")) {
            try {
                // Group pages add only a small spacer header. They load data before attaching
                // listeners, because the title listener checks groupInfo when tapped.
                pageType = "group_details";

                addListHeaderSpacer();
                loadGroupFromIntent();
                setupGroupListeners();


            } catch (Exception jsone) {
                jsone.printStackTrace();
            }
        }



        swipeRefresh.setEnabled(true);

        // Once layout runs, the spinner is shown when a network is available and no profile or
        // group feed has loaded yet. Otherwise a no-connectivity toast is shown. Channel pages
        // never set feedLoaded, so for them only the network check decides.
        if (swipeRefresh != null) {
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    if (NetworkUtils.isNetworkAvailable(getApplicationContext()) && !feedLoaded) {
                        swipeRefresh.setRefreshing(true);
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.no_connectivity, Toast.LENGTH_LONG).show();
                    }
                }
            });

        }
    }
    /**
     * The data object is the profile just bound, and the follow button updates it in place. Each
     * tap therefore starts from the latest follower count and following flag: following from 10
     * followers gives 11, and a later unfollow gives 10 again. The follower and following lists
     * open only when their counts are neither empty nor "0".
     */
    private void setupProfileListeners(final JSONObject data) {
        swipeRefresh.setOnRefreshListener(createRefreshListener());
        followersView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!followersCountView.getText().toString().trim().equals("") && !followersCountView.getText().toString().trim().equals("0")){
                    openFollowList(false, false);
                }
            }
        });
        followingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!followingCountView.getText().toString().trim().equals("") && !followingCountView.getText().toString().trim().equals("0")){
                    openFollowList(false, true);
                }
            }
        });

        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Profiles without a "following" key ignore follow taps.
                if(!data.has("following")){
                    return;
                }
                if(data.optBoolean("following")){
                    FeedViewUtils.showDialogSafely(FeedHomeActivity.this, getString(R.string.unfollow_msg),R.drawable.icon_unfollow_header,
                            getResources().getColor(R.color.logout_header), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    updateFollowOnServer(false, false);
                                    followButton.setImageResource(R.drawable.follow_user_vector);
                                    int count = data.optInt("followers");
                                    // The count is decremented before it is passed to
                                    // getQuantityString, so the plural label and the number shown
                                    // both use the new value.
                                    followersView.setText(getResources().getQuantityString(R.plurals.follower, --count));
                                    followersCountView.setText(count+"");
                                    CalronoHelper.putSafe(data,"followers",count);
                                    CalronoHelper.putSafe(data,"following",false);
                                    FeedViewUtils.currentDialog.hide();
                                }
                            }, null, getString(R.string.unfollow));
                }else{
                    updateFollowOnServer(false, true);
                    followButton.setImageResource(R.drawable.following_user_vector);
                    int count = data.optInt("followers");
                    followersView.setText(getResources().getQuantityString(R.plurals.follower, ++count));
                    followersCountView.setText(count+"");
                    CalronoHelper.putSafe(data,"followers",count);
                    CalronoHelper.putSafe(data,"following",true);

                }
            }
        });
        filterIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On the user's own profile the cover opens the picture options, unless the
                // account id equals the fixed literal, in which case it only opens the viewer. On
                // other profiles it always opens the viewer.
                if(accountDetails.optString("userId").equals(currentTag) && !accountDetails.optString("accountId").equals("56b481b3872ef83203644221")) {
                    showImageOptions(view,false);
                }else{
                    viewImage(false);
                }
            }
        });

        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the user's own profile gets the picture options for the profile image.
                // Everyone else's opens the viewer.
                if(accountDetails.optString("userId").equals(currentTag)) {
                    showImageOptions(view, true);
                }else {
                    viewImage(true);
                }

            }
        });
        // Messaging needs profileData, which arrives only with the server response, so taps made
        // before then do nothing.
        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(profileData!=null) {
                    Intent intent = new Intent(FeedHomeActivity.this, DetailedConversation.class);
                    intent.putExtra("accountDetailsDto", accountDetails.toString());
                    intent.putExtra("user", profileData.toString());
                    intent.putExtra("conversation_page_entry_point", "entry_point_select_user");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("accountId", accountDetails.optString("accountId"));
                    startActivity(intent);
                }

            }
        });
    }

    /**
     * Reads the list position the page was opened from, for putRemovedDisabled to return later,
     * then sets currentTag and feedUrl from profileJson before binding. getExtras() must be
     * non-null here. The header is shown at once only when the profile carries an "isCachedData"
     * flag.
     */
    private void initProfileFromData(){
        feedPosition =getIntent().getExtras().getInt("position",0);
        currentTag = profileJson.optString(AppConstants.userIdKey);
        feedUrl = AppConstants.baseUrl + "feeds/"+accountDetails.optString("accountId")+"/"+accountDetails.optString("userId")+"/profile/user/"+currentTag+"/";
        editSection.setVisibility(View.GONE);
        if(profileJson.optBoolean("isCachedData")) {
            headerView.setVisibility(View.VISIBLE);
        }
        bindProfileHeader(profileJson);
        bindUserProfile(profileJson);
    }

    /**
     * Binds the cover and contact lines for a user profile. For the fixed account id literal the
     * cover is always a bundled logo. A non-blank cover_pic is loaded and saved as the tag that
     * the viewer uses. With neither, a placeholder built from the default cover goes into the
     * blurred cover view.
     */
    public void bindProfileHeader(JSONObject profile) {
        if (accountDetails.optString("accountId").equals("56b481b3872ef83203644221")) {
            filterIcon.setImageResource(R.drawable.edu_logo);
        } else if (profile.has("cover_pic") && !profile.optString("cover_pic").trim().equals("")) {
            ImageLoader.loadImageSafely(Uri.parse(profile.optString("cover_pic")).toString(), filterIcon);
            filterIcon.setTag(profile.optString("cover_pic"));
        } else {
            Bitmap placeholder = ImagePlaceholderHelper.createPlaceholder(this,
                    BitmapFactory.decodeResource(getResources(), R.drawable.default_cover_pic));
            coverImage.setImageBitmap(placeholder);
        }
        // All four lines are cleared and made unclickable first, so a rebind with fewer fields
        // leaves no stale text or listener.
        firstContactView.setText("");
        disableClick(firstContactView);
        secondContactView.setText("");
        disableClick(secondContactView);
        thirdContactView.setText("");
        disableClick(thirdContactView);
        fourthContactView.setText("");
        disableClick(fourthContactView);
        int template = -1;
        if (profile.has("template")) {
            template = profile.optInt("template");
        }
        FeedViewUtils.bindProfilePic(profileSection, profile, CalronoHelper.dpToPx(40, getApplicationContext()));
        JSONObject profileDetails = profile.optJSONObject("profile_data");
        if (profile.has("name")) {
            titleView.setText(profile.optString("name"));
        }
        if (profileDetails != null) {
            // A template number inside profile_data wins over the top-level one. With
            // {"profile_data":{"template":1}}, or a top-level template of 1 and none inside, the
            // generic fields layout is used; any other value fills designations, mobile and email
            // into fixed lines. Without profile_data no contact lines are filled at all.
            if ((profileDetails.has("template") ? profileDetails.optInt("template") : template) != 1) {
                if (profile.has("designations")) {
                    extraInfoView.setText(profile.optString("designations"));
                    FeedViewUtils.setDesignations(profile, firstContactView);
                }
                if (profile.has("email")) {
                    fourthContactView.setText(profile.optString("email"));
                    fourthContactView.setOnClickListener(createEmailClickListener(fourthContactView));
                    fourthContactView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.blue));
                }
                if (profile.has("mobile")) {
                    thirdContactView.setText(profile.optString("mobile"));
                    thirdContactView.setOnClickListener(createDialClickListener(thirdContactView));
                    thirdContactView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.blue));
                }
            } else {
                bindContactFields(profileDetails);
            }
        }
    }

    /**
     * Binds the follow controls and counts. Without either a "following" or a "followers" key, the
     * whole block is hidden. A profile that is not followed and is the user's own hides both
     * buttons; every other profile shows the follow button in its current state along with the
     * message button.
     */
    public void bindUserProfile(JSONObject profile) {
        if (!profile.has("following") && !profile.has("followers")) {
            textContainer.setVisibility(View.GONE);
        } else {
            textContainer.setVisibility(View.VISIBLE);
            if (profile.has("following")) {
                if (profile.optBoolean("following")) {
                    followButton.setVisibility(View.VISIBLE);
                    followButton.setImageResource(R.drawable.following_user_vector);
                    messageButton.setVisibility(View.VISIBLE);
                } else {
                    // No follow or message actions on the user's own profile
                    if (profile.optString("_id").equalsIgnoreCase(accountDetails.optString("userId"))) {
                        followButton.setVisibility(View.GONE);
                        messageButton.setVisibility(View.GONE);
                    } else {
                        followButton.setVisibility(View.VISIBLE);
                        followButton.setImageResource(R.drawable.follow_user_vector);
                        messageButton.setVisibility(View.VISIBLE);
                    }
                }
            }
            // following_count and followers are shown as the server sent them, and the follower
            // label is made plural from the numeric value, for example "1 follower" against "2
            // followers".
            if (profile.has("following_count")) {
                followingCountView.setText(profile.optString("following_count"));
            }
            if (profile.has("followers")) {
                followersCountView.setText(profile.optString("followers"));
                int count = profile.optInt("followers");
                followersView.setText(getResources().getQuantityString(R.plurals.follower, count));
            }
        }
        // Listeners are attached again on every bind. Each attach replaces the previous one, so
        // taps act on the most recently bound profile object.
        setupProfileListeners(profile);
    }

    /**
     * Rebinds the channel header. A non-null argument replaces channelInfo; a null argument
     * redraws from the current model. Binding also rebuilds feedUrl from currentTag, and it does
     * nothing further while channelInfo is still null.
     */
    public void bindChannel(JSONObject channel) {
        textContainer.setVisibility(View.VISIBLE);
        if (channel != null) {
            channelInfo = new FeedChannel(channel);
        }
        if (channelInfo != null) {
            titleView.setText(channelInfo.getName());
            followersCountView.setText("" + channelInfo.getFollowers());
            followersView.setText(getResources().getQuantityText(R.plurals.follower, channelInfo.getFollowers()));
            extraInfoView.setText(channelInfo.getDescription());
            feedUrl = AppConstants.baseUrl + "feeds/"+accountDetails.optString("accountId")+"/"+accountDetails.optString("userId")+"/profile/channel/"+currentTag+ "/";
            FeedViewUtils.bindProfilePicOnly(profileSection, channelInfo.getJson());
            // A channel with a cover loads it and stores the URL as the tag the viewer needs.
            // Without one, the default drawable is chosen from the cover id, the blurred view is
            // cleared and the tag is removed, so taps on the cover do nothing.
            if (!channelInfo.getCoverPic().equals("")) {
                coverImage.setTag("blur");
                coverUri = Uri.parse(channelInfo.getCoverPic());
                ImageLoader.loadImage(coverUri.toString(), filterIcon);
                filterIcon.setTag(channelInfo.getCoverPic());
            } else {
                filterIcon.setImageResource(FeedViewUtils.getDefaultChannelDrawable(channelInfo.getCoverPicId()));
                coverImage.setImageBitmap(null);
                filterIcon.setTag(null);
            }
            // The title gets seven trailing spaces, and an ImageSpan covers five of them, starting
            // two characters after the name. For the name "News", of length 4, the span runs from
            // 6 to 11 in an 11-character string.
            if (channelInfo.getPrivacy().equals("organization")) {
                // Append the organization icon after the channel name
                Drawable drawable = getResources().getDrawable(R.drawable.orgchannel_vector);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                SpannableString title = new SpannableString(titleView.getText().toString() + "       ");
                title.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), titleView.getText().length() + 2,
                        titleView.getText().length() + 2 + 5, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                titleView.setText(title);
            }
        }
        // The follow and admin state is refreshed after every bind that has a channel, including
        // rebinds after editing.
        if (channelInfo != null) updateFollowState();
    }

    /**
     * Replaces groupInfo when new data is given and then rebuilds feedUrl from currentTag, the
     * title and the group picture. With no group known, nothing changes.
     */
    public void bindGroup(JSONObject group) {
        if (group != null) {
            groupInfo = new GroupItem(group);
        }
        if (groupInfo != null) {
            feedUrl = AppConstants.baseUrl + "feeds/"+accountDetails.optString("accountId")+"/"+accountDetails.optString("userId")+"/profile/group/"+currentTag+ "/";
            titleView.setText(groupInfo.getName());
            FeedViewUtils.bindProfilePicOnly(profileSection, groupInfo.getJson());
        }
    }

    /**
     * After a pull-to-refresh the offline cache for this page and the current list are cleared
     * first, so the new items replace them; without a refresh they are appended. Either way the
     * received items are saved offline. Refreshing a list of 30 posts that returns 10 leaves 10.
     */
    public void appendFeedItems(JSONArray items) {
        if (refreshing) {
            refreshing = false;
            dataStore.deleteOfflineFeed(activityType, currentTag, accountDetails.optString("accountId"));
            feedAdapter.comments = new JSONArray();
        }
        feedAdapter.addItems(items);
        feedAdapter.notifyDataSetChanged();
        swipeRefresh.setRefreshing(false);
        dataStore.saveOfflineFeeds(items, activityType, currentTag);
    }

    /**
     * Dispatches on request codes. Picked images are handed to saveCroppedImage only with
     * RESULT_OK. The crop codes go to handleImageResult whatever the result, and that method
     * checks RESULT_OK itself. Camera results need only non-null data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_COVER && resultCode == RESULT_OK) {
            Uri selectedImage = data.getData();
            saveCroppedImage(selectedImage, REQUEST_CROP_COVER);
        } else if (requestCode == REQUEST_PICK_PROFILE && resultCode == RESULT_OK) {
            Uri selectedImage = data.getData();
            saveCroppedImage(selectedImage, REQUEST_CROP_PROFILE);
        } else if (requestCode == REQUEST_CROP_COVER || requestCode == REQUEST_CROP_PROFILE) {
            handleImageResult(resultCode, requestCode, data);
        } else if (requestCode == REQUEST_NEW_POST) {
            // Only the dedicated RESULT_POST_CREATED code, 2, adds the post; any other result from
            // the composer is ignored.
            if (resultCode == RESULT_POST_CREATED) {
                addNewPost(data);
            }
        } else if(requestCode == REQUEST_EDIT_GROUP){
            // A result of 1 with "exit" set passes the exit on to this page's caller with the
            // group id and closes. A result of 1 without it rebinds the header from the returned
            // group data.
            if(resultCode == 1){
                if(data.getBooleanExtra("exit", false)){
                    Intent intent = new Intent();
                    intent.putExtra("exit", true);
                    intent.putExtra("group_id", currentTag);
                    setResult(1, intent);
                    finish();
                }else{
                    if (data != null && data.getStringExtra("data") != null) {
                        JSONObject group = CalronoHelper.parseJson(data.getStringExtra("data"));
                        bindGroup(group);
                    }
                }
            }

        } else if (requestCode == REQUEST_LIKE_UPDATE) {
            // The position defaults to 0. putSafe targets optJSONObject(position), which is null
            // when the index is out of range.
            if (resultCode != RESULT_CANCELED && data != null) {
                int position = data.getIntExtra("position", 0);
                CalronoHelper.putSafe((feedAdapter.comments.optJSONObject(position)),   "comment_count", data.getIntExtra("comment_count", 0));
                CalronoHelper.putSafe((feedAdapter.comments.optJSONObject(position)),   "liked", data.getBooleanExtra("liked", false));
                CalronoHelper.putSafe((feedAdapter.comments.optJSONObject(position)),   "liked_count", data.getIntExtra("liked_count", 0));

                feedAdapter.notifyDataSetChanged();
            }

        } else if (requestCode == REQUEST_COMMENTS_UPDATE) {
            if (resultCode != RESULT_CANCELED && data != null) {

                int position = data.getIntExtra("position", 0);
                CalronoHelper.putSafe((feedAdapter.comments.optJSONObject(position)),   "comment_count", data.getIntExtra("comment_count", 0));
                feedAdapter.notifyDataSetChanged();
            }
        } else if (requestCode == REQUEST_EDIT_CHANNEL) {
            // Result 1 rebinds the channel and sets profileChanged, so onBackPressed reports a
            // change. Result 3 returns 3 to the caller with the channel id and closes.
            if (resultCode == 1) {
                if (data != null && data.getStringExtra("data") != null) {
                    JSONObject channel = CalronoHelper.parseJson(data.getStringExtra("data").toString());
                    bindChannel(channel);
                    profileChanged = true;
                }
            } else if (resultCode == 3) {
                Intent intent = new Intent();
                intent.putExtra("channel_id", currentTag);
                setResult(3, intent);
                finish();
            }
        }else if (requestCode == REQUEST_ADD_MEMBERS) {
            // "count" is parsed as an integer, and a non-numeric value would throw
            // NumberFormatException. Only a positive count sends the selected ids to the
            // add-members endpoint for this channel.
            if (resultCode == 1
                    && Integer.parseInt(data.getStringExtra("count")) > 0) {
                try {
                    selectedMemberIds = new JSONArray(
                            data.getStringExtra("selectedId"));
                    JSONObject details = new JSONObject();
                    JSONObject payload = new JSONObject();
                    CalronoHelper.putSafe(details, "type", "channel");
                    CalronoHelper.putSafe(details, "_id", currentTag);
                    CalronoHelper.putSafe(details, "members", selectedMemberIds);
                    CalronoHelper.putSafe(payload, "data", details);
                    CalronoHelper.putSafe(payload, "url", AppConstants.baseUrl + "feeds/"
                            + accountDetails.optString("accountId") + "/"
                            + accountDetails.optString("userId") + "/add-members/");
                    PostToServerTask postToServerTask = new PostToServerTask(
                            getApplicationContext(), 2, accountDetails
                            .optString("accountId"));
                    postToServerTask.execute(payload);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        } else if(requestCode == REQUEST_CAMERA_COVER && data != null){
            Uri contentUri = data.getData();
            saveCroppedImage(contentUri,REQUEST_CROP_COVER);
        }else if(requestCode == REQUEST_CAMERA_PROFILE && data != null){
            Uri contentUri = data.getData();
            saveCroppedImage(contentUri,REQUEST_CROP_PROFILE);
        }
    }

    boolean usingCachedProfile;

    /**
     * Builds a file Uri in the cache directory, using a cover or plain prefix by request code and
     * a timestamp suffix.
     */
    private void saveCroppedImage(Uri source, int requestCode) {
        if (requestCode == REQUEST_CROP_COVER) {
            Uri.fromFile(new File(getCacheDir(), "cover_cropped" + FeedViewUtils.getTimestampForFile()));
        } else if (requestCode == REQUEST_CROP_PROFILE) {
            Uri.fromFile(new File(getCacheDir(), "cropped" + FeedViewUtils.getTimestampForFile()));
        } else {
            Uri.fromFile(new File(getCacheDir(), "cropped" + FeedViewUtils.getTimestampForFile()));
        }
    }

    /**
     * Acts only on RESULT_OK. For the cover, the image is reloaded from coverUri, a placeholder
     * version is drawn into the blurred view, and the new URL is posted; on success profileJson,
     * the cover tag and the stored cover URL are updated. For the profile picture, a request with
     * empty data is posted, and on success the thumbnail, the original tag, the stored thumbnail
     * and the header picture are updated.
     */
    private void handleImageResult(int resultCode, int requestCode, Intent data) {
       if(resultCode == RESULT_OK) {
           if(requestCode == REQUEST_CROP_COVER || requestCode == REQUEST_CAMERA_COVER) {
               // Clearing the image first makes the reload start from an empty view instead of the
               // previous cover.
               filterIcon.setImageURI(null);
               ImageLoader.loadImageSafely(coverUri.toString(), filterIcon);
               new CoverImageLoadTask(coverImage,true).execute(coverUri);

               JSONObject payload = new JSONObject();
               JSONObject payloadData = new JSONObject();
               try {
                   payloadData.put("cover_pic" ,coverUri.toString());
                   payload.put("url", (AppConstants.baseUrl + "feeds/"+accountDetails.optString("accountId")+"/"+accountDetails.optString("userId")+"/cover-picture/"));
                   payload.put("data", payloadData);
                   PostToServerTask postToServerTask = new PostToServerTask(getApplicationContext(), new PostCallback() {
                       @Override
                       public void onResult(String result, int status) {
                           if(status == 200){
                               JSONObject response = CalronoHelper.parseJson(result);
                               if(response.optBoolean("success")){
                                   CalronoHelper.putSafe(profileJson, "cover_pic",response.optJSONObject("result").optString("cover_pic"));
                                   filterIcon.setTag(response.optJSONObject("result").optString("cover_pic"));
                                   FeedViewUtils.setCoverPicUrl(getApplicationContext(),response.optJSONObject("result").optString("cover_pic"));
                               }
                           }
                       }
                   }, 2, accountDetails.optString("accountId"));
               postToServerTask.execute(payload);
               } catch (JSONException e) {
                   // A failure while building the request shows the upload error toast, and no
                   // request is sent.
                   Toast.makeText(getApplicationContext(), getString(R.string.image_upload_tech_glitch), Toast.LENGTH_LONG).show();
                   e.printStackTrace();
               }
           }else if(requestCode == REQUEST_CROP_PROFILE || requestCode == REQUEST_CAMERA_PROFILE ) {
               JSONObject payload = new JSONObject();
               JSONObject payloadData = new JSONObject();
               try {
                   payload.put("url", AppConstants.baseUrl + "profile-picture/"+accountDetails.optString("accountId")+"/"+accountDetails.optString("userId")+"/");
                   payload.put("data", payloadData);
                   PostToServerTask postToServerTask = new PostToServerTask(getApplicationContext(), new PostCallback() {
                       @Override
                       public void onResult(String result, int status) {
                           if(status == 200){
                               JSONObject response = CalronoHelper.parseJson(result);
                               if(response.optBoolean("success")){
                                   CalronoHelper.putSafe(profileJson, "profile_pic_thumbnail",response.optJSONObject("result").optString("profile_pic_thumbnail"));
                                  profileImage.setTag(response.optJSONObject("result").optString("profile_pic_original"));
                                   FeedViewUtils.setProfilePicThumbnailUrl(getApplicationContext(),response.optJSONObject("result").optString("profile_pic_thumbnail"));
                                   FeedViewUtils.bindProfilePicOnly(profileSection, response.optJSONObject("result"));
                               }
                           }
                       }
                   }, 2, accountDetails.optString("accountId"));
                   postToServerTask.execute(payload);
               } catch (JSONException e) {
                   Toast.makeText(getApplicationContext(), getString(R.string.image_upload_tech_glitch), Toast.LENGTH_LONG).show();
                   e.printStackTrace();
               }
           }
       }
    }
    
    boolean isChannelAdmin;
    
    private void initLoader(int height, boolean homePage){

    }

    /**
     * Linear search of items for the first object whose "filepath" equals path exactly; null when
     * nothing matches. It is called from markDownloadLocal, which catches any exception.
     */
    public JSONObject findFeedItemByPath(String path, JSONArray items) {
        for (int i = 0; i < items.length(); i++) {
            JSONObject singleItem = items.optJSONObject(i);
            if (singleItem.optString("filepath").equals(path)) {
                return singleItem;
            }
        }
        return null;
    }
    /**
     * Cached posts for this page type and id are shown only when the list is still empty, so posts
     * already appended from the server are never replaced. The header is made visible whenever
     * that happens, even if the cache is empty.
     */
    public void syncLocalFeed() {
        JSONArray offlineFeeds = dataStore.getOfflineFeeds(activityType, currentTag, accountDetails.optString("accountId"));
        if (feedAdapter.comments.length() == 0) {
            if (headerView != null) headerView.setVisibility(View.VISIBLE);
            feedAdapter.comments = offlineFeeds;
            feedAdapter.notifyDataSetChanged();

        }
        Log.v("calrono","sync");
    }

    boolean profileChanged;

    /**
     * Builds the result for the caller. A changed channel or any profile page returns 1 with the
     * page id, the status paths and the completed paths. A group page returns 1 with removed and
     * disabled post ids plus the same paths. Anything else returns 0. profileChanged is checked
     * first, so an edited channel always takes the first branch.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        if (profileChanged || activityType.equals("profile")) {
            intent.putExtra("channel_id", currentTag);
            intent.putExtra("status", statusArray.toString());
            intent.putExtra("complete", completedUploads.toString());
            setResult(1, intent);
        } else if (activityType.equals("group")) {
            putRemovedDisabled(intent);
            intent.putExtra("status", statusArray.toString());
            intent.putExtra("complete", completedUploads.toString());
            setResult(1, intent);
        } else {
            setResult(0);
        }
        super.onBackPressed();

    }

    /**
     * Adds "removed" and "disabled" only when the adapter recorded any, so a group with no changes
     * sends the data extra "{}". The original list position and the group id go with it.
     */
    public void putRemovedDisabled(Intent feedIntent) {
        JSONObject details = new JSONObject();
        if (feedAdapter.deletedIds.length() > 0) {
            CalronoHelper.putSafe(details, "removed", feedAdapter.deletedIds);
        }
        if (feedAdapter.disabledIds.length() > 0) {
            CalronoHelper.putSafe(details, "disabled", feedAdapter.disabledIds);
        }
        feedIntent.putExtra("position", feedPosition);
        feedIntent.putExtra("data", details.toString());
        feedIntent.putExtra("group_id", currentTag);
    }

    /**
     * The navigation icon here calls finish() directly. That skips onBackPressed, so no result is
     * set when this icon is used.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getContentHelper().setNavigationIcon(ContextCompat.getDrawable(this,R.drawable.backbutton_vector));

        getContentHelper().setNavigationClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                finish();
            }
        });

                return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        // Download broadcasts are received only between onResume and onPause. This registration
        // and the unregister in onPause must stay paired.
        super.onResume();
        registerReceiver(downloadReceiver, new IntentFilter("downloadCompleteAlertFilter"));

    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(downloadReceiver);
    }

    /**
     * Code 121 is the camera request from launchCamera. When permission is granted, the camera
     * opens for the target remembered in pendingCameraForProfile; a denial or an empty result does
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == 121){
            if(grantResults.length>0){
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    Intent cameraIntent = new Intent(this, CameraActivity.class);
                    if(pendingCameraForProfile) {
                        startActivityForResult(cameraIntent, REQUEST_CAMERA_PROFILE);
                    }else{
                        startActivityForResult(cameraIntent, REQUEST_CAMERA_COVER);
                    }
                }
            }
        }

    }

    /**
     * Posts a follow request for either the channel or the user whose id is in currentTag, with
     * the signed-in user id in the body. For channels it also updates and stores the local channel
     * model and sets profileChanged. The follow argument is written into profileJson in both
     * cases.
     */
    public void updateFollowOnServer(boolean isChannel, boolean follow){
        JSONObject details = new JSONObject();
        JSONObject payload = new JSONObject();
        CalronoHelper.putSafe(details,"user_id",accountDetails.optString("userId"));
        CalronoHelper.putSafe(payload,"data",details);
        if(isChannel){
            CalronoHelper.putSafe(payload,"url",(AppConstants.baseUrl + "feeds/"+accountDetails.optString("accountId")+"/"+accountDetails.optString("userId")+"/follow/channel/"+currentTag+"/"));
            channelInfo.setFollowing(follow);
            profileStore.update(channelInfo);
                   profileChanged = true;

        }else{
            CalronoHelper.putSafe(payload,"url",(AppConstants.baseUrl + "feeds/"+accountDetails.optString("accountId")+"/"+accountDetails.optString("userId")+"/follow/"+currentTag+"/"));
        }
        PostToServerTask postToServerTask = new PostToServerTask(getApplicationContext(), 1, accountDetails.optString("accountId"));
        postToServerTask.execute(payload);
        CalronoHelper.putSafe(profileJson,"following",follow);

    }
    public void showImageOptions(View cell, final boolean isProfile){
        showImageMenu(cell,isProfile);
    }

    /**
     * Shows the picture menu for the profile picture or the cover. It must be inflated before
     * configureImageMenu, which changes items by position. Each known item is handled and returns
     * true; the method itself always returns false.
     */
    private boolean showImageMenu(View cell, final boolean isProfile) {
        PopupMenu popupMenu = new PopupMenu(this, cell);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.delete_picture:
                        confirmDeleteImage(isProfile);
                        return true;
                    case R.id.take_picture:
                        launchCamera(isProfile);
                        return true;
                    case R.id.update_picture:
                        requestStoragePermission(isProfile);
                        return true;
                    case R.id.view_image:
                        viewImage(isProfile);
                        return true;
                    default:
                        return false;
                }
            }
        });
        popupMenu.inflate(R.menu.profile_popup);
        configureImageMenu(popupMenu, isProfile);
        popupMenu.show();
        return false;
    }

    /**
     * Menu items are addressed by position, so this depends on the order in profile_popup. Item
     * 0's title names the picture. Items 1 and 4 are hidden when there is no picture, using the
     * top-level fields or, when an "owner" object exists, the owner's fields. A blank-but-spaced
     * URL is trimmed only in the top-level case.
     */
    public void configureImageMenu(PopupMenu popupMenu, boolean isProfile) {
        if (isProfile) {
            Log.e("data", profileJson.toString());
            popupMenu.getMenu().getItem(0).setTitle("Profile picture");
            if (!profileJson.has("owner")) {
                if (profileJson.optString("profile_pic_thumbnail").trim().equals("")) {
                    popupMenu.getMenu().getItem(1).setVisible(false);
                    popupMenu.getMenu().getItem(4).setVisible(false);
                }
            } else if (profileJson.optJSONObject("owner").optString("profile_pic_thumbnail").equals("")) {
                popupMenu.getMenu().getItem(1).setVisible(false);
                popupMenu.getMenu().getItem(4).setVisible(false);
            }
        } else {
            popupMenu.getMenu().getItem(0).setTitle("Cover picture");
            if (!profileJson.has("owner")) {
                if (profileJson.optString("cover_pic").trim().equals("")) {
                    popupMenu.getMenu().getItem(1).setVisible(false);
                    popupMenu.getMenu().getItem(4).setVisible(false);
                }
            } else if (profileJson.optJSONObject("owner").optString("cover_pic").equals("")) {
                popupMenu.getMenu().getItem(1).setVisible(false);
                popupMenu.getMenu().getItem(4).setVisible(false);
            }
        }
    }

    /**
     * The image to show is the view's tag, so an untagged view opens nothing. From Lollipop on,
     * the viewer opens with a shared-element transition on the view under the name "image0".
     */
    private void viewImage(boolean isProfile) {
        Intent intent = new Intent(this, FullScreenImageDisply.class);
        JSONArray images = new JSONArray();
        ImageView sharedView;
        if (isProfile) {
            if (profileImage.getTag() != null) {
                sharedView = profileImage;
                images.put(sharedView.getTag().toString());
            } else {
                sharedView = null;
            }
        } else if (filterIcon.getTag() != null) {
            images.put(filterIcon.getTag().toString());
            sharedView = filterIcon;
        } else {
            sharedView = null;
        }
        if (images.length() > 0) {
            intent.putExtra("images", images.toString());
            intent.putExtra("position", 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                        Pair.<View, String>create(sharedView, "image0")).toBundle());
            } else {
                startActivity(intent);
            }
        }
    }

    /**
     * Deletion runs only after the user confirms in the dialog, which is then hidden.
     */
    public void confirmDeleteImage(final boolean isProfile) {
        FeedViewUtils.showDialogSafely(this, getString(R.string.delete_assurance_prompt), R.drawable.icon_delete_header,
                getResources().getColor(R.color.logout_header), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteImage(isProfile);
                FeedViewUtils.currentDialog.hide();
            }
        }, null, getString(R.string.delete));
    }

    /**
     * Picks the delete endpoint from the picture type, and the url stays empty when the matching
     * view has no tag. On success the signed-in user's stored row is removed, and the "pic" field
     * in the response decides whether the cover or the profile picture is reset in the view, in
     * profileJson and in stored settings.
     */
    public void deleteImage(final boolean isProfile) {

        String url = "";
        if(isProfile){
            if(profileImage.getTag() !=null) {
                url = AppConstants.baseUrl + "delete-profile-picture/"+accountDetails.optString("accountId")+"/"+accountDetails.optString("userId")+"/";
            }
        }else {
            if(filterIcon.getTag() !=null) {
                url = AppConstants.baseUrl + "feeds/"+accountDetails.optString("accountId")+"/"+accountDetails.optString("userId")+"/delete-cover-picture/";
            }
        }

        JSONObject payload = new JSONObject();
        CalronoHelper.putSafe(payload,"url",url);
        PostToServerTask postToServerTask = new PostToServerTask(getApplicationContext(), new PostCallback() {
            @Override
            public void onResult(String result, int status) {
                if(status == 200) {
                    JSONObject response = CalronoHelper.parseJson(result);
                    if (response.optBoolean("success")) {
                        dataStore.deleteUser(accountDetails.optString("userId"));
                        if (response.optString("pic").equals("cover")) {
                            filterIcon.setImageResource(R.drawable.default_channel);
                            filterIcon.setTag(null);
                            profileJson.remove("cover_pic");
                            FeedViewUtils.removeCoverPic(getApplicationContext());
                        } else if (response.optString("pic").equals("profile")) {
                            profileImage.setTag(null);
                            profileJson.remove("profile_pic_thumbnail");
                            profileJson.remove("profile_pic_original");
                            FeedViewUtils.removeProfilePicThumbnail(getApplicationContext());
                            // The replacement picture is chosen from the stored gender, with a
                            // generic user icon for any other value.
                            if(FeedViewUtils.getUserGender(getApplicationContext()).equals("male")){
                                profileImage.setImageResource(R.drawable.ic_male);
                            }else if(FeedViewUtils.getUserGender(getApplicationContext()).equals("female")){
                                profileImage.setImageResource(R.drawable.ic_male);
                            }else{
                                profileImage.setImageResource(R.drawable.icon_user);
                            }
                        }
                    }
                }
            }
        }, 1, accountDetails.optString("accountId"));
        postToServerTask.execute(payload);
    }

    /**
     * Channels open the follower list with the admin flag. Profiles pass "followers" and
     * "following" as opposites, so exactly one of the two lists is requested.
     */
    public void openFollowList(boolean isChannel, boolean isFollowing) {
        Intent intent = new Intent(this, FollowListActivity.class);
        intent.putExtra("accountDetailsDto", accountDetails.toString());

        if (isChannel) {
            intent.putExtra("channelId", currentTag);
            intent.putExtra("isChannelAdmin", isChannelAdmin);
            intent.putExtra("activity", "channel");
            startActivity(intent);

        } else {
            intent.putExtra("activity", "profile");
            intent.putExtra("followers", !isFollowing);
            intent.putExtra("user_id", currentTag);
            intent.putExtra("following", isFollowing);
            startActivity(intent);
        }
    }

    /**
     * Opens the composer for a channel or group only once its model is loaded; profile pages and
     * pages whose model is still missing do nothing. The new post comes back through
     * REQUEST_NEW_POST.
     */
    public View.OnClickListener createNewPostListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(FeedHomeActivity.this, NewPost.class);
                intent.putExtra("accountDetailsDto", accountDetails.toString());
                if (activityType.equalsIgnoreCase("channel") && channelInfo != null) {
                    intent.putExtra("channel_id", channelInfo.getChannelId());
                    intent.putExtra("action", "channelPost");
                    startActivityForResult(intent, REQUEST_NEW_POST);
                } else if (activityType.equalsIgnoreCase("group") && groupInfo != null) {
                    intent.putExtra("group_id", groupInfo.getId());
                    intent.putExtra("action", "groupPost");
                    startActivityForResult(intent, REQUEST_NEW_POST);
                }
            }
        };
    }


    /**
     * Sets refreshing before fetching, so appendFeedItems replaces the list instead of appending.
     * Channel pages use the channel callback, and profile and group pages share the group
     * callback.
     */
    public SwipeRefreshLayout.OnRefreshListener createRefreshListener() {
        return new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshing = true;
               if(activityType.equalsIgnoreCase("channel")){
                   fetchFeed(createChannelCallback());
               }else{
                   fetchFeed(createGroupCallback());
               }

            }
        };

    }


    /**
     * With read permission, the image picker opens with the pick code for the profile picture or
     * the cover. Without it, permission is requested with code 181.
     */
    public void requestStoragePermission(boolean isProfile) {
        int storagePermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
        if (storagePermission == PackageManager.PERMISSION_GRANTED) {
            if (activityType.equalsIgnoreCase("profile")) {
                currentTag.equalsIgnoreCase(accountDetails.optString("userId"));
            }
            FeedViewUtils.openImagePicker(this, isProfile ? REQUEST_PICK_PROFILE : REQUEST_PICK_COVER, false);
        } else {
            String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(this, permissions, 181);
        }
    }

}
