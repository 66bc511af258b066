/*
 * Runs the screen for a single group: a header with the group's picture, name, member count and
 * admin and lock icons, and a tabbed pager of posts, details, photos, members and, for admins,
 * invited and requested lists. The group is read from a local LiveData source, or fetched from the
 * server and stored when it is not cached or the screen was opened from a notification. Overflow
 * and picture menu actions send requests through PostToServerTask, HttpRequestTask or a Retrofit
 * ApiService. When a request succeeds, the handler updates the shared `group` model and the local
 * group stores, then redraws the header views it affects. Text typed into the toolbar search is
 * debounced and pushed into the tab fragments that hold a reference. The `tabsInitialized` flag
 * decides when the pager is rebuilt.
 */
package mobi.calrono.app.feedsV2;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.IOException;
import java.util.List;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.feeds.HttpRequestTask;
import mobi.calrono.app.feeds.PostCallback;
import mobi.calrono.app.feeds.PostToServerTask;
import mobi.calrono.app.feedsV2.models.GroupModel;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.network.ApiService;
import mobi.calrono.app.network.Callback;
import mobi.calrono.app.network.RetrofitFactory;
import mobi.calrono.app.newfeeds.FeedsFragment;
import mobi.calrono.app.room.CalronoDBTools;
import mobi.calrono.app.util.CircularImageView;
import mobi.calrono.app.util.ImageLoader;
import mobi.calrono.appsv2.ActivityLauncher;
import mobi.calrono.appsv2.FieldSource;
import mobi.calrono.appsv2.FieldSourceUtils;
import mobi.calrono.appsv2.ToolbarStyler;
import mobi.calrono.appsv2.camera.CameraActivity;
import mobi.calrono.appsv2.theme.CachedTheme;
import mobi.calrono.appsv2.theme.tabs.TabStyler;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the members list's selection listener (ArrayCallback), the receiver of a name from a
 * bundle (BundleListener), and a FieldSource whose answers come from FieldSourceUtils.
 */
public class GroupsDetailActivity extends BaseActivity implements BundleListener, ArrayCallback, FieldSource {
    /**
     * Receives the users picked in the members tab (the activity is registered as its selection
     * listener in getItem). Sends them as one JSON "bulkData" form part with action "member" to
     * the service's removeMembers call, along with the account and user ids.
     */
    @Override
    public void onArrayResult(JSONArray arr) {
        JSONObject data = new JSONObject();
        CalronoHelper.putSafe(data,"type","group");
        CalronoHelper.putSafe(data,"_id",groupId);
        CalronoHelper.putSafe(data,"action","member");
        CalronoHelper.putSafe(data,"members",arr);
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        builder.addFormDataPart("bulkData", data.toString());
        MultipartBody body = builder.build();
        ApiService service = RetrofitFactory.createRetrofit(getApplicationContext()).create(ApiService.class);
        service.removeMembers(getAccountId(), getUserId(), body).enqueue(new Callback<ResponseBody>() {
            // Reads the body as JSON, and any read or parse exception becomes an empty object so
            // the success check below is simply false. Network errors, failures and error messages
            // have empty handlers, so the screen stays as it was.
            @Override
            public void onSuccess(ResponseBody response) {
                JSONObject rObj;
                try {
                    rObj = CalronoHelper.parseJson(response.string());
                } catch (Exception e) {
                    rObj = new JSONObject();
                }
                if(rObj.optBoolean("success")){
                    int count = rObj.optInt("users_count");

                    // The server's users_count is written to the stored group row and to the
                    // in-memory model, so the header and a later LiveData emission agree. For
                    // example, 12 members minus 3 selected gives users_count 9, and the header
                    // shows 9.
                    CalronoDBTools.getInstance(getApplicationContext()).groupDao().updateMemberCount(count,groupId);
                    group.setMember_count(count);
                    showMemberCount(group);
                }
            }
            @Override
            public void onNetworkError(IOException e) { }
            @Override
            public void onFailure(Throwable t) { }
            @Override
            public void onError(String msg) { }
        });
    }

    /**
     * Must run before setupTabs, because setupTabs and the tab styling read colours from
     * themeConfig. contentHelper, which styles the toolbar and its menu icons, is also created
     * here.
     */
    public void setupToolbar(){
        setSupportActionBar(toolbar);
        themeConfig = CachedTheme.getInstance(getApplicationContext(),1);
        contentHelper = new ToolbarStyler(toolbar,themeConfig);
        applyStatusBarStyle(themeConfig.surfaceColor);
    }

    /**
     * Asks the server to delete the group picture at a URL built from the account id, user id and
     * groupId. On a 200 response with success true, the picture is cleared locally.
     */
    public void deleteProfilePicture(){
        String url = AppConstants.baseUrl + "feeds/"+getAccountId()+"/"+getUserId()+"/delete-profile-picture/group/"+groupId+"/";
        JSONObject data = new JSONObject();
        CalronoHelper.putSafe(data,"url",url);

        new PostToServerTask(getApplicationContext(), new PostCallback() {
            @Override
            public void onResult(String result, int responseCode) {
                if(responseCode == 200){
                    JSONObject js = CalronoHelper.parseJson(result);
                    if(js.optBoolean("success")){
                        // Both thumbnail and original are set to null so that showGroupPicture
                        // falls back to the default group drawable and viewProfilePicture opens
                        // nothing.
                        group.setProfile_pic_thumbnail(null);
                        group.setProfile_pic_original(null);
                        CalronoDBTools.getInstance(getApplicationContext()).groupDao().updateGroup(group);
                        // The same name and cleared picture fields are written through three store
                        // calls: the group row itself, the group details, and the second DAO's
                        // group info. This keeps every local copy of the group in step.
                        CalronoDBTools.getInstance(getApplicationContext()).groupDao()
                                .updateGroupDetails(
                                        group.getName(),
                                        group.getProfile_pic_thumbnail(),
                                        group.getProfile_pic_original(),
                                        groupId
                                );
                        CalronoDBTools.getInstance(getApplicationContext()).getGroupDao()
                                .updateGroupInfo(
                                        group.getName(),
                                        group.getProfile_pic_thumbnail(),
                                        group.getProfile_pic_original(),
                                        groupId
                                );
                        showGroupPicture(group);
                    }
                }

            }
        },1, getAccountId()).execute(data);
    }

    /**
     * Shows a delete confirmation. Only the confirm button has a listener; the second action
     * argument is null.
     */
    public void confirmDeleteProfilePicture() {
        FeedViewUtils.showDialogSafely(this,
                getString(R.string.delete_assurance_prompt),
                R.drawable.icon_delete_header,
                getResources().getColor(R.color.logout_header),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                            deleteProfilePicture();
                        }else{
                            Toast.makeText(getApplicationContext(), R.string.network_not_available, Toast.LENGTH_LONG).show();
                        }
                        // The shared dialog is hidden whether or not the delete request was
                        // started, so a missing network gives a toast and a closed dialog.
                        FeedViewUtils.currentDialog.hide();

                    }
                },
                null,
                getString(R.string.delete)
        );
    }

    /**
     * Routes results by request code: 11 is the user picker, 10 is the camera, and 2 is the
     * cropper, used by both pickCoverImage and startCropCover.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 11 && resultCode == RESULT_OK) {
            addMembersFromResult(data);
        } else if (requestCode == 10 && resultCode == RESULT_OK) {
            // The camera's returned image URI goes into the cropper with request code 2, so the
            // cropped result comes back through the branch below.
            startCropCover(data.getData(), 2);
        } else if (requestCode == 2) {
            // Unlike the two branches above, no RESULT_OK check is made here, so handleCropResult
            // also sees cropper error results and can show their message.
            handleCropResult(resultCode, requestCode, data);
        }
    }

    /**
     * The order is required: the toolbar and theme come first, then groupId and searchKey from the
     * intent, then the views. Both load paths use parentView, loader and the other bound views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groups_detail);
        toolbar = findViewById(R.id.tool_bar);
        setupToolbar();

        readIntentExtras();
        bindViews();

        // A notification launch takes the group id from the notification payload and always
        // fetches from the server. Other launches observe the local copy, which falls back to a
        // fetch when that copy is null.
        if(getIntent().getBooleanExtra("notification", false)) {
            loadFromNotification();
        } else {
            observeGroup();
        }
    }


    /**
     * Styles the toolbar, keeps the overflow item for the popup anchor, and wires the search
     * view's text field to searchWatcher.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.group_detail, menu);
        getContentHelper().setNavigationIcon(ContextCompat.getDrawable(getApplicationContext(),R.drawable.back));
        getContentHelper().setStyledTitle("");
        getContentHelper().tintMenuIcons(menu);
        getContentHelper().setNavigationClickListener(v->onBackClicked(v));

        // The item is looked up here, but the popup anchors itself to the view found by the same
        // id in showMoreMenu.
        moreMenuItem = menu.findItem(R.id.menu_item_more);
        MenuItem searchItem = menu.findItem(R.id.search);
        contentHelper.tintMenuIcons(menu);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        if(searchView != null){
            contentHelper.styleSearchView(searchItem);

            int searchEditId = R.id.search_src_text;
            searchView.findViewById(R.id.search_plate).setBackgroundColor(getResources().getColor(R.color.transparent));
            searchText = (EditText)searchView.findViewById(searchEditId);

            if(searchText!=null) {
                searchText.setHint(getString(R.string.search));
                searchText.addTextChangedListener(searchWatcher);
                // set older search key
                if(searchKey != null && !searchKey.trim().equals("")) {
                    // The watcher is already attached, so appending the restored key schedules a
                    // search refresh after the 200 ms debounce.
                    searchText.append(searchKey);
                    // Expanding is posted so it runs after the action view has been laid out,
                    // which leaves the restored text visible in an open search field.
                    searchView.post(new Runnable() {
                        @Override
                        public void run() {
                            searchView.setIconified(false);
                        }
                    });
                }
            }
            contentHelper.styleSearchView(searchItem);

        }
        return true;
    }

    /**
     * Every selection returns true. Only the overflow item opens a popup; that popup is rebuilt
     * each time so its options match the current join status and admin flag.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.menu_item_more) {
            showMoreMenu();
            // moreMenu stays null until a group has been bound, so a tap before loading shows
            // nothing. Once one popup exists, the earlier one is shown again.
            if(moreMenu != null) {
                moreMenu.show();
            }
        }
        return true;
    }

    /**
     * Builds a popup whose item ids are the indexes into moreMenuOptions. For example, an open
     * group whose admin has joined gives [share link, edit, add members, exit], so item id 2 maps
     * back to the add members text.
     */
    public void showMoreMenu() {
        if(group != null) {
            buildMenuOptions(group);
            moreMenu = new PopupMenu(this,findViewById(R.id.menu_item_more));
            for(int idx=0; idx < moreMenuOptions.length(); idx++) {
                moreMenu.getMenu().add(0,idx,idx,moreMenuOptions.optString(idx));
            }
            moreMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The chosen text is matched against fixed English labels. An option whose
                    // resource text differs from these labels falls through the switch and does
                    // nothing.
                    String menuOption = moreMenuOptions.optString(item.getItemId());
                    switch (menuOption) {
                        case "Share link":
                            shareLink(group.getShare_link());
                            break;
                        case "Add Members":
                            openUserSelection();
                            break;
                        case "Edit":
                            openEditGroup(group);
                            break;
                        case "Join":
                        case "Accept invitation":
                            joinGroup();
                            break;
                        case "Exit from group":
                            confirmExitGroup();
                            break;
                    }
                    return true;
                }
            });
        }
    }


    /**
     * Builds one fragment per entry of tabTitles, matched by the title text. Posts, members,
     * invited and requested fragments are kept in fields so the search can reach them later.
     */
    class GroupPagerAdapter extends FragmentPagerAdapter{

        public GroupPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Returns 0 before setupTabs has filled tabTitles, so an adapter attached early shows
            // no pages.
            return tabTitles==null?0:tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        @Override
        public Fragment getItem(int position) {
            String title = tabTitles[position];
            // The default label comes before the later cases but runs only when no case label
            // matches. "Photos", "Invited", "Requested" and "About" still reach their own
            // branches, and any other title gets the members list.
            switch (title){
                case "Post":
                    postFragment = new FeedsFragment();
                    Bundle pb = new Bundle();
                    pb.putString("_id", groupId);
                    pb.putString("type","group");

                    // Admins may always post. Any other user may post only when joined and the
                    // group lets everyone create feeds. For example, a non-admin with join status
                    // "invited" gets false.
                    boolean newPost = group.getAdmin();
                    if(!newPost) {
                        if("joined".equals(group.getJoin_status()) && "everyone".equals(group.getFeed_create_scope())) {
                            newPost = true;
                        } else {
                            newPost = false;
                        }
                    }
                    pb.putBoolean("newPost", newPost);
                    pb.putString("search_key", searchKey);
                    postFragment.setArguments(pb);
                    return postFragment;
                // The members list is selectable only for admins. Its selections come back to
                // onArrayResult through this activity as listener.
                default:
                    membersFragment = new UsersListFragment();
                    membersFragment.setSelectionListener(GroupsDetailActivity.this);
                    Bundle ub = new Bundle();
                    ub.putString("_id", groupId);
                    ub.putString("type","group");
                    ub.putBoolean("profileAdmin",group.getAdmin());
                    // A non-blank search key opens the list already filtered, so a key carried in
                    // from the intent is applied on the first load.
                    if(searchKey != null && !searchKey.trim().equals("")) {
                        ub.putBoolean("is_global_search", true);
                        ub.putString("global_search_text", searchKey);
                    }
                    membersFragment.setArguments(ub);
                    membersFragment.setSelectable(group.getAdmin());
                    return membersFragment;
                case "Photos":
                    return ProfileImagesFragment.newInstance(groupId,"group");
                case "Invited":
                    invitedFragment = new UsersListFragment();
                    Bundle ib = new Bundle();
                    ib.putString("_id", groupId);
                    ib.putString("type","group");
                    ib.putString("sub_type","invited");
                    ib.putBoolean("profileAdmin",group.getAdmin());
                    if(searchKey != null && !searchKey.trim().equals("")) {
                        ib.putBoolean("is_global_search", true);
                        ib.putString("global_search_text", searchKey);
                    }
                    invitedFragment.setArguments(ib);
                    return invitedFragment;
                case "Requested":
                    requestedFragment = new UsersListFragment();
                    Bundle rb = new Bundle();
                    rb.putString("_id", groupId);
                    rb.putString("type","group");
                    rb.putString("sub_type","requested");
                    rb.putBoolean("profileAdmin",group.getAdmin());
                    if(searchKey != null && !searchKey.trim().equals("")) {
                        rb.putBoolean("is_global_search", true);
                        rb.putString("global_search_text", searchKey);
                    }
                    requestedFragment.setArguments(rb);
                    return requestedFragment;
                case "About":
                    return new GroupDetailsFragment();
            }
        }
    }

    /**
     * Starts a new array for each popup. An option is added for each condition that holds: share
     * link for open groups, edit and add members for admins, then join, accept or exit depending
     * on join status. An unknown join status adds none of the last three.
     */
    private void buildMenuOptions(GroupModel group) {
        moreMenuOptions = new JSONArray();
        if("open".equals(group.getGroup_type())) {
            moreMenuOptions.put(getString(R.string.share_link));
        }
        if(group.getAdmin()) {
            moreMenuOptions.put(getString(R.string.edit));
            moreMenuOptions.put(getString(R.string.add_members));
        }
        if("none".equals(group.getJoin_status())) {
            moreMenuOptions.put(getString(R.string.join));
        }
        if("invited".equals(group.getJoin_status())) {
            moreMenuOptions.put(getString(R.string.accept_invitation));
        }
        if("joined".equals(group.getJoin_status())) {
            moreMenuOptions.put(getString(R.string.exit_from_group));
        }
    }

    @Override
    public String getScreenName() {
        return null;
    }


    /**
     * Does nothing until the pager exists. After that it reloads each users list the fragment
     * manager holds, including any cached off-screen page, which works because the offscreen limit
     * keeps all tabs alive.
     */
    private void refreshCurrentFragment() {
        if(pagerAdapter!=null){
            FragmentManager fm = getSupportFragmentManager();
            List<Fragment> fragments = fm.getFragments();
            // Every users list held by the fragment manager is reloaded, which includes the
            // members list.
            for(Fragment fragment : fragments){
                if(fragment!=null && fragment instanceof UsersListFragment){
                    ((UsersListFragment)fragment).reloadFeed();
                }
            }
        }
    }

    CachedTheme themeConfig;
    Toolbar toolbar;

    EditText searchText;

    /**
     * Used only to debounce the search: searchWatcher clears all pending work on it and posts
     * tabRefresher.
     */
    Handler handler = new Handler();

    View parentView;
    UsersListFragment membersFragment,requestedFragment;
    UsersListFragment invitedFragment;
    GroupPagerAdapter pagerAdapter;
    FeedsFragment postFragment;

    String[] tabTitles;
    ImageView adminIcon, lockIcon;
    GroupModel group;
    String groupId;
    TabLayout tabLayout;
    ViewPager viewPager;
    TextView nameView;
    /**
     * False means the next bindGroup rebuilds the tabs. It is set back to false when the group or
     * join type changes, because those decide which tabs exist.
     */
    boolean tabsInitialized;
    ProgressBar loader;
    private PopupMenu moreMenu;
    MenuItem moreMenuItem;
    /**
     * Rebuilt by buildMenuOptions. Popup item ids are indexes into this array.
     */
    private JSONArray moreMenuOptions;

    CircularImageView profilePic;
    TextView membersCountView;

    /**
     * Kept in a field so the button listener, created before the dialog exists, can dismiss it
     * when there is no network.
     */
    AlertDialog exitDialog = null;

    /**
     * searchKey is set only when the intent carries "search_key". Otherwise it stays null and
     * every later blank check treats it as no search.
     */
    private void readIntentExtras() {
        Intent extras = getIntent();
        groupId = extras.getStringExtra("_id");
        if(extras.hasExtra("search_key")) {
            searchKey = extras.getStringExtra("search_key");
        }
    }

    /**
     * Only request code 2 with RESULT_OK uploads, and then only with a network. The cropped file
     * URI is sent as the new thumbnail through updateGroupInfo.
     */
    private void handleCropResult(int resultCode, int requestCode, Intent data) {
        if(resultCode == RESULT_OK) {
            if(requestCode == 2) {
                if(NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                    Uri resultUri = CropImage.getActivityResult(data).getUri();
                    updateGroupInfo(null, resultUri.toString());
                } else {
                    Toast.makeText(getApplicationContext(),getString(R.string.network_not_available),Toast.LENGTH_LONG).show();
                }
            }
        } else if(resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE){
            // For the cropper's error code the message is taken from the returned exception and
            // shown briefly.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            Toast.makeText(getApplicationContext(),result.getError().getMessage(),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The content is hidden until loadGroup's callback makes it visible again, so a half-bound
     * header is not shown while the fetch runs.
     */
    private void loadFromNotification() {
        parentView.setVisibility(View.GONE);
        JSONObject data = CalronoHelper.parseJson(getIntent().getStringExtra("notification_data"));
        // Overrides any "_id" read from the intent. If the payload lacks "group_id", optString
        // gives an empty string.
        groupId = data.optString("group_id");
        loadGroup();
    }

    /**
     * Looks up the header, pager and tab views once. Both load paths and every bind method rely on
     * these fields being set.
     */
    private void bindViews() {
        ImageView cameraIcon = findViewById(R.id.iv_camera);
        profilePic = findViewById(R.id.profilePic);
        nameView = findViewById(R.id.tv_name);
        membersCountView = findViewById(R.id.tv_members_count);
        RelativeLayout profileLayout = findViewById(R.id.profileLayout);

        viewPager = findViewById(R.id.viewPager);
        tabLayout = findViewById(R.id.tab);

        adminIcon = findViewById(R.id.iv_admin);
        adminIcon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.orange));
        lockIcon = findViewById(R.id.iv_org);
        lockIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_lock));
        parentView = findViewById(R.id.parentView);
        loader = findViewById(R.id.loader);

        // re-arrange the view
        membersCountView.setVisibility(View.VISIBLE);
        nameView.setTextSize(18);

    }

    /**
     * Each emission of the stored group rebinds the header. A null emission, meaning nothing is
     * stored for this id, triggers a server fetch, and that fetch saves the group.
     */
    private void observeGroup() {
        LiveData<GroupModel> groupLive = CalronoDBTools.getInstance(getApplicationContext()).groupDao().getGroupLiveData(groupId);
        groupLive.observe(this, new Observer<GroupModel>() {
            @Override
            public void onChanged(GroupModel groupModel) {
                if(groupModel != null) {
                    // Compared against the previous model before `group` is replaced. On the first
                    // emission `group` is still null, so the check returns false and
                    // tabsInitialized keeps its initial false.
                    if(isGroupTypeChanged(groupModel)) {
                        tabsInitialized = false;
                    }
                    group = groupModel;
                    bindGroup(groupModel);
                } else {
                    loadGroup();
                }
            }
        });
    }

    /**
     * Returns true only when both models have a value for the group type or join type and the
     * values differ. A field that is null on either side counts as unchanged, and any exception
     * gives false.
     */
    private boolean isGroupTypeChanged(GroupModel newModel) {
        try {
            if(group==null||newModel==null) return false;
            if(group.getGroup_type()!=null&&newModel.getGroup_type()!=null){
                if(!group.getGroup_type().equals(newModel.getGroup_type())) return true;
            }
            if(group.getJoin_type()!=null&&newModel.getJoin_type()!=null){
                if(!group.getJoin_type().equals(newModel.getJoin_type())) return true;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Fetches the group by id when a network is available, and finishes the screen when none is.
     * The work runs on the thread pool executor.
     */
    private void loadGroup() {
        if(NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            loader.setVisibility(View.VISIBLE);
            JSONObject data = new JSONObject();
            CalronoHelper.putSafe(data,"url",AppConstants.baseUrl+"feeds/group/"+groupId+"/");
            new HttpRequestTask(getApplicationContext(), new PostCallback() {
                @Override
                public void onResult(String result, int responseCode) {
                    if(responseCode == 200 && result != null) {
                        JsonParser parser = new JsonParser();
                        JsonElement res = parser.parse(result);
                        JsonObject oRes = res.getAsJsonObject();
                        // A success response is parsed into GroupModel with Gson, saved locally,
                        // and bound directly, without waiting for the LiveData to emit.
                        if(oRes.get("success").getAsBoolean()){
                            GroupModel groupModel = new Gson().fromJson(oRes.get("result").getAsJsonObject(),GroupModel.class);
                            CalronoDBTools.getInstance(getApplicationContext()).groupDao().saveGroup(groupModel);
                            group = groupModel;
                            bindGroup(groupModel);
                        } else {
                            // A non-200 response, a null body or success false closes the screen,
                            // since there is no group to show.
                            finish();
                        }
                    } else {
                        finish();
                    }
                    // Runs on every path through the callback, including the ones that call
                    // finish.
                    parentView.setVisibility(View.VISIBLE);
                }
            }, 1, getAccountId()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
        } else {
            Toast.makeText(getApplicationContext(),getString(R.string.network_not_available),Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Redraws every header part from the model and re-registers the listeners on each call. The
     * pager is built only on the first bind or after a type change has reset tabsInitialized.
     */
    private void bindGroup(GroupModel groupModel) {
        loader.setVisibility(View.VISIBLE);
        showGroupPicture(groupModel);
        showGroupName(groupModel);
        showMemberCount(groupModel);
        setupListeners(groupModel);
        showAdminAndLockIcons(groupModel);
        if(!tabsInitialized) {
            tabsInitialized = true;
            setupTabs(groupModel);
        }
        loader.setVisibility(View.GONE);
    }

    private void showGroupName(GroupModel groupModel) {
        if(groupModel!=null) {
            nameView.setText(groupModel.getName());
        }
    }

    /**
     * Loads the thumbnail only when it is non-null and non-empty. In every other case, including a
     * null model, the default group drawable is shown.
     */
    private void showGroupPicture(GroupModel group) {
        if (group != null&&group.getProfile_pic_thumbnail() != null && !group.getProfile_pic_thumbnail().equals("")) {
            ImageLoader.loadMedium(group.getProfile_pic_thumbnail(), profilePic);
        } else {
            profilePic.setImageDrawable(getResources().getDrawable(R.drawable.ic_group_big));
        }
    }

    /**
     * The picture click captures this model instance, so the menu it opens reflects the group as
     * it was at bind time. Page changes restyle the tabs and reapply the search to the newly
     * selected tab.
     */
    private void setupListeners(GroupModel group) {
        profilePic.setOnClickListener(v -> onProfilePicClicked(group, v));

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                TabStyler.styleTabs(tabLayout, position, GroupsDetailActivity.this.themeConfig);
                applySearchToTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * The count serves both as the plural quantity and as the format argument. For example, 1
     * picks the singular form, and 5 picks the plural with 5 in the text.
     */
    private void showMemberCount(GroupModel group) {
        if(group!=null) {
            membersCountView.setText(getResources()
                    .getQuantityString(R.plurals.members_with_count,
                            group.getMember_count(),
                            group.getMember_count()));
        }
    }

    /**
     * The lock icon appears only for group type "close". A null type or any other value hides it.
     */
    private void showAdminAndLockIcons(GroupModel group) {
        if(group.getAdmin()) {
            adminIcon.setVisibility(View.VISIBLE);
        } else {
            adminIcon.setVisibility(View.GONE);
        }
        if(group.getGroup_type() != null &&  "close".equals(group.getGroup_type())) {
            lockIcon.setVisibility(View.VISIBLE);
        } else {
            lockIcon.setVisibility(View.GONE);
        }
    }

    private void onBackClicked(View v) {
        finish();
    }

    /**
     * From Android M on, the camera permission is checked at run time. If it is not granted, it is
     * requested with code 121 and the camera does not open at this point.
     */
    private void openCameraWithPermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasWriteContactsPermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA);
            if (hasWriteContactsPermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},121);
            }else{
                openCamera();
            }
        }else{
            openCamera();
        }
    }


    /**
     * Posts {"data":{"_id":groupId}} to the join endpoint while a non-cancelable progress dialog
     * is shown. The dialog is passed into the response handler so that it can be dismissed there.
     */
    private void joinGroup() {
        JSONObject data = new JSONObject();
        JSONObject obj = new JSONObject();
        CalronoHelper.putSafe(obj,"_id", groupId);
        CalronoHelper.putSafe(data,"data",obj);
        CalronoHelper.putSafe(data,"url", AppConstants.baseUrl+"feeds/group/join/");

        AlertDialog progDialog = createProgressDialog();
        progDialog.show();

        new HttpRequestTask(getApplicationContext(), (result, responseCode) -> handleJoinResponse(progDialog, result, responseCode),2)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
    }

    /**
     * On a 200 response with success true, the join status and member count from the server are
     * stored on the model and in the group row. A missing member_count becomes 0. The views are
     * not rebound here.
     */
    private void handleJoinResponse(AlertDialog progDialog, String result, int responseCode) {
        if(responseCode == 200) {
            JSONObject res = CalronoHelper.parseJson(result);
            if(res.optBoolean("success")) {
                // Both the model update and the dismissal are skipped once the activity is
                // finishing, so a late response does not touch a dialog on a closing window.
                if(!isFinishing()) {
                    group.setJoin_status(res.optString("join_status"));
                    group.setMember_count(res.optInt("member_count",0));
                    CalronoDBTools.getInstance(getApplicationContext()).groupDao().updateGroup(group);
                }
            }
        }
        if(!isFinishing()) progDialog.dismiss();
    }

    /**
     * Shows delete, take, update and view picture actions for admins, each routed by menu id.
     * Always returns false.
     */
    private boolean showProfilePicMenu(View anchor, GroupModel group) {
        PopupMenu profilePicMenu = new PopupMenu(getApplicationContext(),anchor);
        profilePicMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()){
                    case R.id.delete_picture:
                        confirmDeleteProfilePicture();
                        return true;
                    case R.id.take_picture:
                        openCameraWithPermission();
                        return true;
                    case R.id.update_picture:
                        pickCoverImage();
                        return true;
                    case R.id.view_picture:
                        viewProfilePicture(group);
                        return true;
                    default:
                        return false;
                }
            }
        });
        profilePicMenu.inflate(R.menu.group_profilepic_popup);
        // With no thumbnail, the first and fourth items of the inflated menu are hidden, in
        // inflation order. A thumbnail that is an empty string still counts as present here.
        if(group != null && group.getProfile_pic_thumbnail() == null){
            profilePicMenu.getMenu().getItem(0).setVisible(false);
            profilePicMenu.getMenu().getItem(3).setVisible(false);
        }
        profilePicMenu.show();
        return false;
    }

    /**
     * Admins get the picture action menu. Everyone else goes straight to the full-screen viewer,
     * which does nothing when the original picture is null.
     */
    private void onProfilePicClicked(GroupModel group, View v) {
        if(group != null && group.getAdmin()) {
            showProfilePicMenu(v, group);
        } else {
            viewProfilePicture(group);

        }
    }

    /**
     * Opens the user picker for this group with request code 11. The result arrives in
     * addMembersFromResult.
     */
    private void openUserSelection() {
        Intent intent = new Intent(this, UserSelectionActivity.class);
        intent.putExtra("_id",group.getId());
        intent.putExtra("type","group");
        intent.putExtra("icon_text","Add");
        startActivityForResult(intent,11);
    }

    private void openCamera() {
        Intent intent = new Intent(this, CameraActivity.class);
        startActivityForResult(intent,10);
    }

    /**
     * Opens the viewer with a one-image array at start index 0, and only when the original picture
     * URL is set.
     */
    private void viewProfilePicture(GroupModel group) {
        if(group != null && group.getProfile_pic_original() != null) {
            JSONArray images = new JSONArray();
            images.put(group.getProfile_pic_original());
            ActivityLauncher.openFullScreenImages(this,images,0);
        }
    }

    /**
     * Opens the group editor in edit mode. onActivityResult does not match request code 12, so
     * changes reach this screen only through the stored group.
     */
    private void openEditGroup(GroupModel group) {
        Intent intent = new Intent(this, NewGroupActiviy.class);
        intent.putExtra("edit",true);
        intent.putExtra("_id",group.getId());
        startActivityForResult(intent,12);
    }

    /**
     * Reads the picked users from the "selected_users" extra as a JSON array and posts them as a
     * "bulkData" form part.
     */
    private void addMembersFromResult(Intent data) {
        String members = data.getStringExtra("selected_users");
        JSONArray membersArr = CalronoHelper.parseJsonArray(members);
        JSONObject obj = new JSONObject();
        CalronoHelper.putSafe(obj,"_id",groupId);
        CalronoHelper.putSafe(obj,"type","group");
        CalronoHelper.putSafe(obj,"members",membersArr);
        // Only open groups add action "invited". For other groups the action key is omitted.
        if(group != null && "open".equals(group.getGroup_type())) {
            CalronoHelper.putSafe(obj,"action","invited");
        }

        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        builder.addFormDataPart("bulkData",obj.toString());

        MultipartBody body = builder.build();

        ApiService service = RetrofitFactory.createRetrofit(getApplicationContext()).create(ApiService.class);
        // On success, the model takes users_count from the response, the header and the stored row
        // are updated, and every users list is reloaded so the new members appear.
        service.addMembers(body).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody response) {
                JSONObject rObj;
                try {
                    rObj = CalronoHelper.parseJson(response.string());
                } catch (Exception e) {
                    rObj = new JSONObject();
                }
                if(rObj.optBoolean("success")){
                    group.setMember_count(rObj.optInt("users_count"));
                    showMemberCount(group);
                    CalronoDBTools.getInstance(getApplicationContext()).groupDao().updateGroup(group);
                    refreshCurrentFragment();
                }
            }

            @Override
            public void onNetworkError(IOException e) {

            }

            @Override
            public void onFailure(Throwable t) {

            }

            @Override
            public void onError(String msg) {

            }
        });
    }

    /**
     * With read storage permission, opens the cropper with guidelines and a 1:1 aspect ratio under
     * request code 2. Without it, requests the permission with code 180 and opens nothing yet.
     */
    private void pickCoverImage() {
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {

            try {
                CropImage.ActivityBuilder cBuilder = CropImage.activity();
                cBuilder.setGuidelines(CropImageView.Guidelines.ON);
                cBuilder.setAspectRatio(1, 1);
                startActivityForResult(cBuilder.getIntent(getApplicationContext()), 2);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},180);
        }
    }

    /**
     * Sends only the fields that are non-null, so a rename leaves the picture alone and a picture
     * change leaves the name alone. The _id is always included.
     */
    private void updateGroupInfo(String newName, String coverPic) {
        CalronoDBTools.getInstance(getApplicationContext()).groupDao().getGroupLiveData(groupId);
        String url = AppConstants.baseUrl + "feeds/group/rest/";
        JSONObject data = new JSONObject();
        JSONObject obj = new JSONObject();
        CalronoHelper.putSafe(obj,"_id",groupId);
        if(newName != null) {
            CalronoHelper.putSafe(obj,"name",newName);
        }
        if(coverPic != null) {
            CalronoHelper.putSafe(obj,"profile_pic_thumbnail",coverPic);
        }

        CalronoHelper.putSafe(data,"url",url);
        CalronoHelper.putSafe(data,"data",obj);

        new PostToServerTask(getApplicationContext(), new PostCallback() {
            @Override
            public void onResult(String result, int responseCode) {
                // The picture branch wins when both values were given, so a call with a name and a
                // picture would update only the picture locally. Existing callers pass exactly
                // one.
                if(responseCode == 200) {
                    JSONObject jres = CalronoHelper.parseJson(result);
                    if(jres.optBoolean("success")) {
                        // The server's returned thumbnail and original URLs replace the local
                        // cropped file URI. The header then loads the hosted image.
                        if(coverPic != null) {
                            String profilePicThumbnail = jres.optJSONObject("result").optString("profile_pic_thumbnail");
                            String profilePicOriginal = jres.optJSONObject("result").optString("profile_pic_original");
                            group.setProfile_pic_thumbnail(profilePicThumbnail);
                            group.setProfile_pic_original(profilePicOriginal);
                            CalronoDBTools.getInstance(getApplicationContext()).groupDao().updateProfilePics(profilePicThumbnail,profilePicOriginal, groupId);
                            // propagate to other caches also
                            CalronoDBTools.getInstance(getApplicationContext()).groupDao().updateGroupDetails(group.getName(),group.getProfile_pic_thumbnail(),group.getProfile_pic_original(), groupId);
                            CalronoDBTools.getInstance(getApplicationContext()).getGroupDao().updateGroupInfo(group.getName(),group.getProfile_pic_thumbnail(),group.getProfile_pic_original(), groupId);

                            showGroupPicture(group);
                        } else if(newName != null) {
                            // The name the server returns is stored in the model and in each local
                            // store, then the header is redrawn.
                            String name = jres.optJSONObject("result").optString("name");
                            // propagate to other caches also
                            group.setName(name);
                            CalronoDBTools.getInstance(getApplicationContext()).groupDao().updateGroupName(name,groupId);
                            CalronoDBTools.getInstance(getApplicationContext()).groupDao().updateGroupDetails(group.getName(),group.getProfile_pic_thumbnail(),group.getProfile_pic_original(), groupId);
                            CalronoDBTools.getInstance(getApplicationContext()).getGroupDao().updateGroupInfo(group.getName(),group.getProfile_pic_thumbnail(),group.getProfile_pic_original(), groupId);
                            showGroupName(group);
                        }
                    }
                }
            }
        },2,getAccountId()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
    }

    /**
     * Each crop writes to a new cache file whose name carries a timestamp, so a later crop does
     * not overwrite an earlier file. The request code is passed through, so the result reaches
     * handleCropResult.
     */
    private void startCropCover(Uri source, int code) {
        File cache = new File(getApplicationContext().getCacheDir(),"cover_cropped"+FeedViewUtils.getTimestampForFile());
        Uri outputUri = Uri.fromFile(cache);
        CropImage.ActivityBuilder builder = CropImage.activity(source);
        builder.setAspectRatio(1,1);
        builder.setOutputUri(outputUri);
        startActivityForResult(builder.getIntent(getApplicationContext()),code);
    }

    /**
     * A null link does nothing. Otherwise the link is sent as plain text through the system
     * chooser.
     */
    private void shareLink(String shareLink) {
        if(shareLink != null) {

            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_TEXT, shareLink);

            share.putExtra("source","share");

            share.setType("text/plain");
            startActivity(Intent.createChooser(share, "Send To"));
        }

    }

    /**
     * Exiting starts only from the positive button. With no network, the dialog is closed and a
     * toast explains why.
     */
    private void confirmExitGroup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.exit_group_assurance_prompt));
        builder.setPositiveButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                    // The dialog is not dismissed on this path; exitGroup opens its own progress
                    // dialog on top.
                    exitGroup();
                } else {
                    if(!isFinishing() && exitDialog != null) {
                        exitDialog.dismiss();
                    }
                    Toast.makeText(getApplicationContext(),R.string.network_not_available,Toast.LENGTH_LONG).show();

                }
            }
        });

        exitDialog = builder.create();
        exitDialog.show();

    }

    /**
     * Setup pager view
     */
    void setupTabs(GroupModel group) {
        // Only admins get extra tabs. An open direct-join group adds invited (5 tabs), and an open
        // request-join group adds invited and requested (6 tabs). All other cases keep the four
        // common tabs.
        if (group.getAdmin()) {
            if("open".equals(group.getGroup_type()) && "direct_join".equals(group.getJoin_type())) {
                tabTitles = new String[]{getString(R.string.post), getString(R.string.about), getString(R.string.photos), getString(R.string.members2), getString(R.string.invited)};
            } else if("open".equals(group.getGroup_type()) && "request_join".equals(group.getJoin_type())) {
                tabTitles = new String[]{getString(R.string.post), getString(R.string.about), getString(R.string.photos), getString(R.string.members2), getString(R.string.invited), getString(R.string.requested_title)};
            } else {
                tabTitles = new String[]{getString(R.string.post), getString(R.string.about), getString(R.string.photos), getString(R.string.members2)};
            }
        } else {
            tabTitles = new String[]{getString(R.string.post), getString(R.string.about), getString(R.string.photos), getString(R.string.members2)};

        }
        // The offscreen limit equals the tab count, so every tab fragment stays alive. That keeps
        // the fragment fields and the reload in refreshCurrentFragment valid when switching tabs.
        viewPager.setOffscreenPageLimit(tabTitles.length);

        pagerAdapter = new GroupPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        tabLayout.setSelectedTabIndicatorColor(themeConfig.secondaryTextColor);
        tabLayout.setTabTextColors(themeConfig.headerColor, themeConfig.secondaryTextColor);
        tabLayout.setBackgroundColor(themeConfig.backgroundColor);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setupWithViewPager(viewPager);

        // The styling starts on position 0, which is the page the pager shows first after a new
        // adapter.
        TabStyler.setupTabs(tabLayout,getApplicationContext(), tabTitles, 0,themeConfig);

    }

    /**
     * Triggered with a bundle whose "name" entry is the new group name. A null bundle or a missing
     * name is ignored, and without a network a toast is shown instead of the update.
     */
    @Override
    public void onBundleReceived(Bundle bundle) {
        if (bundle != null&& bundle.getString("name") != null) {
            if(NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                updateGroupInfo(bundle.getString("name"), null);
            } else {
                Toast.makeText(getApplicationContext(),R.string.network_not_available,Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Posts {"data":{"group_id":groupId}} while a progress dialog is shown.
     */
    private void exitGroup() {
        String url = AppConstants.baseUrl + "feeds/group/exit/";
        JSONObject data = new JSONObject();
        JSONObject oData = new JSONObject();
        CalronoHelper.putSafe(oData,"group_id",groupId);
        CalronoHelper.putSafe(data,"url",url);
        CalronoHelper.putSafe(data,"data",oData);

        AlertDialog progDialog = createProgressDialog();
        progDialog.show();

        new PostToServerTask(getApplicationContext(), new PostCallback() {
            @Override
            public void onResult(String result, int responseCode) {
                if(responseCode == 200) {
                    JSONObject res = CalronoHelper.parseJson(result);
                    if(res.optBoolean("success")) {
                        // On success the group is removed from all three local stores. RESULT_OK
                        // then tells the caller the group is gone before the screen closes.
                        CalronoDBTools.getInstance(getApplicationContext()).groupDao().deleteGroup(groupId);
                        CalronoDBTools.getInstance(getApplicationContext()).groupDao().deleteGroupEntries(groupId);
                        CalronoDBTools.getInstance(getApplicationContext()).getGroupDao().deleteByGroupId(groupId);
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        // A refusal shows the server's reason when one is given, and otherwise a
                        // generic failure message.
                        if(res.has("reason")) {
                            Toast.makeText(getApplicationContext(), res.optString("reason"), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.exit_group_failed_msg), Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.exit_group_failed_msg), Toast.LENGTH_LONG).show();
                }

                progDialog.dismiss();


            }
        },2,getAccountId()).execute(data);
    }

    /**
     * The dialog is not cancelable, so the user cannot dismiss it while a join or exit request is
     * pending. Each caller dismisses it in its response handler.
     */
    private AlertDialog createProgressDialog() {
        ProgressDialog progDialog = new ProgressDialog(this);
        progDialog.setMessage(getString(R.string.please_wait));

        progDialog.setCancelable(false);
        return progDialog;
    }

    /**
     * Each change resets the 200 ms timer. For example, typing three letters quickly runs
     * tabRefresher once, 200 ms after the last letter.
     */
    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(tabRefresher,200);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }



    };

    /**
     * Reapplies the search to whichever tab is selected when the debounce timer fires.
     */
    Runnable tabRefresher = new Runnable() {
        @Override
        public void run() {
            applySearchToTab(tabLayout.getSelectedTabPosition());
        }
    };

    /**
     * Copies the trimmed search text into searchKey and hands it to the fragments for the given
     * tab. Any tab title not named in the switch returns without changing any list.
     */
    private void applySearchToTab(int position) {

        // TabLayout reports -1 when no tab is selected. tabTitles stays null until setupTabs runs,
        // and searchText stays null until the options menu is created.
        if(position == -1) return;

        if(tabTitles==null) return;

        if(searchText==null) return;

        searchKey = searchText.getText().toString().trim();

        // each case falls through to the lists below it; the members list is always updated
        switch (tabTitles[position]){
            // Tracing the cases: on the posts tab, posts, invited, requested and members are all
            // updated; on the invited tab, invited, requested and members; on the members tab,
            // only members.
            case "Members":
                break;
            case"Post":
                if(postFragment!=null){
                    postFragment.applySearchKey(searchKey);
                }
            case"Invited":
                if(invitedFragment!=null){
                    invitedFragment.setSearchQuery(searchKey);
                }
            case "Requested":
                if(requestedFragment!=null){
                    requestedFragment.setSearchQuery(searchKey);
                }
                break;
            default:
                return;
        }
        // This line is reached only after a break. The default return skips it.
        if(membersFragment!=null){
            membersFragment.setSearchQuery(searchKey);
        }
    }

    /**
     * Shared between the intent, the search field and the tab fragments. getItem reads it so
     * fragments created later start with the current search.
     */
    private String searchKey;

    /**
     * Each of the four FieldSource answers is whatever FieldSourceUtils computes with this
     * activity as the source. Nothing in the group screen is read here.
     */
    @Override
    public boolean hasMoreFields() {
        return FieldSourceUtils.isDirty(this);
    }

    @Override
    public boolean isEmptyForm() {
        return FieldSourceUtils.isValid(this);
    }

    @Override
    public JSONArray getFieldList() {
        return FieldSourceUtils.emptyFieldValues(this);
    }

    @Override
    public boolean containsField(String q) {
        return FieldSourceUtils.isFieldDisabled(this,q);
    }
}
