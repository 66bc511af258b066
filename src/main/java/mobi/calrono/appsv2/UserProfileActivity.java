/*
 * Shows one user's profile screen by fetching the profile from the server into the local Room
 * database and then drawing whatever the database emits. Later changes, such as a new or deleted
 * picture or a changed following count, are written to the database and reach the screen through
 * that same observer. The header shows the name, bio, pictures, custom fields, quick-action icons,
 * follower counts and follow buttons, and a ViewPager holds one fragment per recognized tab. A
 * picture change runs through the camera or gallery, then a crop screen, then an upload whose
 * server reply updates the stored profile. onCreate must call bindViews, then setupTheme, then
 * readUserId, because each later step reads the views, the theme or profileUserId.
 */
package mobi.calrono.appsv2;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.lifecycle.Observer;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.feeds.FullScreenImageDisply;
import mobi.calrono.app.feeds.HttpRequestTask;
import mobi.calrono.app.feeds.PostCallback;
import mobi.calrono.app.feeds.PostToServerTask;
import mobi.calrono.app.feedsV2.ProfileAboutFragment;
import mobi.calrono.app.feedsV2.ProfileImagesFragment;
import mobi.calrono.app.feedsV2.UsersListActivity;
import mobi.calrono.app.feedsV2.UsersListFragment;
import mobi.calrono.app.feedsV2.models.Field;
import mobi.calrono.app.feedsV2.models.ProfileData;
import mobi.calrono.app.feedsV2.models.Tab;
import mobi.calrono.app.feedsV2.models.UpdateProfileFieldsModel;
import mobi.calrono.app.feedsV2.models.UserProfileModel;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.newfeeds.FeedsFragment;
import mobi.calrono.app.room.CalronoDBTools;
import mobi.calrono.app.util.ImageLoader;
import mobi.calrono.appsv2.camera.CameraActivity;
import mobi.calrono.appsv2.theme.CachedTheme;
import mobi.calrono.appsv2.theme.tabs.TabStyler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity behind the profile screen; it also serves as a FieldSource by handing every FieldSource
 * call to FieldSourceUtils with itself as the source.
 */
public class UserProfileActivity extends BaseActivity implements FieldSource {
    /**
     * Id of the profile on screen, set by readUserId before any loading; compared with getUserId()
     * throughout to decide owner-only behaviour.
     */
    String profileUserId;
    /**
     * True while the collapsed-toolbar title is showing; the offset listener checks it so the
     * fade-out runs once per expand instead of on every scroll step.
     */
    boolean isTitleVisible;
    /**
     * Last profile passed to bindProfile, null until the first bind. Upload and delete callbacks
     * edit its profile_edit_fields list before saving that list, and the share menu reads its
     * link.
     */
    UserProfileModel userProfile;
    /**
     * Display titles built in setupTabs, one per pager page, with the first letter uppercased and
     * the rest lowercased.
     */
    String[] tabTitles;
    /**
     * Tab definitions taken from the profile. The list may hold types that buildTabFragments
     * ignores, so a page index and a list index can differ; tabForPage maps between them.
     */
    List<Tab> tabs;
    /**
     * Theme set in setupTheme; setupTabs reads its colours, so it must exist before the first
     * bindProfile.
     */
    CachedTheme theme;
    View detailsToolbar;
    LinearLayout customFieldsLayout;

    @Override
    public String getScreenName(){
        return null;
    }

    TextView userNameView, bioView, followingCountView, followingLabel, followersCountView, followersLabel, editButton;
    ImageView coverPicView, actionIcon1, actionIcon2, actionIcon3, profilePicView,toolbarProfilePicView;
    TabLayout tabLayout;
    ViewPager viewPager;
    Button followingButton, followButton;
    View profileSectionToolbar, profileActions;
    ProgressBar loader;
    CoordinatorLayout coordinatorLayout;
    Toolbar toolbar;
    AppBarLayout appBarLayout;
    TextView titleView;

    /**
     * Whether the cover and details toolbar are hidden because the app bar is within 100 px of
     * fully collapsed; it makes the hide and show animations fire once per transition.
     */
    boolean coverCollapsed = false;

    Map<Integer, View> fieldsMap = new LinkedHashMap<>();

    /**
     * Launches the crop library on a captured image and reuses REQUEST_CODE as the crop's own
     * request code, so onActivityResult sends the crop result to handleCropResult. Code 3 is the
     * cover and gets a fixed 3:2 rectangle. Any other code gets a 1:1 ratio. The output goes to
     * the cache directory under a name suffixed with FeedViewUtils.getTimestampForFile, so each
     * crop writes its own file.
     */
    private void startCrop(Uri imageUri,int REQUEST_CODE) {
        if(REQUEST_CODE == 3)
        {
            // The cover output uses the "cover_cropped" prefix, while the profile picture output
            // below uses "cropped".
            Uri outputUri = Uri.fromFile(new File(getCacheDir(), "cover_cropped"+ FeedViewUtils.getTimestampForFile()));
            CropImage.ActivityBuilder cropBuilder = CropImage.activity(imageUri);
            cropBuilder.setFixAspectRatio(true);
            cropBuilder.setAspectRatio(3,2);
            cropBuilder.setCropShape(CropImageView.CropShape.RECTANGLE);
            cropBuilder.setOutputUri(outputUri);
            startActivityForResult(cropBuilder.getIntent(getApplicationContext()), REQUEST_CODE);
        }
        else if(REQUEST_CODE == 4)
        {
            Uri outputUri = Uri.fromFile(new File(getCacheDir(), "cropped"+ FeedViewUtils.getTimestampForFile()));
            CropImage.ActivityBuilder cropBuilder = CropImage.activity(imageUri);
            // Unlike the cover branch, setFixAspectRatio is not called here; only the 1:1 ratio is
            // passed.
            cropBuilder.setAspectRatio(1,1);
            cropBuilder.setOutputUri(outputUri);
            startActivityForResult(cropBuilder.getIntent(getApplicationContext()), REQUEST_CODE);

        }
        else{
            Uri outputUri = Uri.fromFile(new File(getCacheDir(), "cropped"+ FeedViewUtils.getTimestampForFile()));
            CropImage.ActivityBuilder cropBuilder = CropImage.activity(imageUri);
            cropBuilder.setAspectRatio(1,1);
            cropBuilder.setOutputUri(outputUri);
            startActivityForResult(cropBuilder.getIntent(getApplicationContext()), REQUEST_CODE);
        }

    }
    /**
     * Opens the full-screen viewer with a one-element JSON array of image URLs and position 0. A
     * null or empty URL does nothing, so tapping a picture that was never set opens no screen.
     */
    private void openFullScreenImage(String imageUrl) {
        // Ensure that the imageUrl is not null or empty before proceeding
        if (imageUrl != null && !imageUrl.isEmpty()) {
            Intent intent = new Intent(this, FullScreenImageDisply.class );

            // Create a JSONArray and add the image URL to it
            JSONArray imageUrlsJson = new JSONArray();
            imageUrlsJson.put(imageUrl);

            // Check if there is at least one image URL in the JSONArray
            if (imageUrlsJson.length() > 0) {
                // The viewer takes the URL list as a JSON string plus the index of the image to
                // show first.
                intent.putExtra("images", imageUrlsJson.toString());
                intent.putExtra("position", 0);
                startActivity(intent);
            }
        }
    }

    /**
     * Builds one fragment per tab whose type is info, users, photos, feeds or suggestions, in tab
     * order; any other type adds no page. tabForPage skips the same five types so that page i maps
     * to the i-th recognized tab. For example, tabs [info, badges, feeds] give two pages, About
     * and Feeds, and page 1 resolves to the feeds tab. When tabs is null the list is empty and the
     * pager has no pages.
     */
    private List<Fragment> buildTabFragments() {

        List<Fragment> fragments = new ArrayList<>();

        if (tabs != null) {

            for (int i = 0; i < tabs.size(); i++) {
                String type = tabs.get(i).getType();
                switch (type){
                    case "info": {

                        // Turns the tab's Field list into a Gson tree and then into text, so it
                        // can be parsed again as the org.json JSONArray that ProfileAboutFragment
                        // takes.
                        JsonElement fieldList = new Gson().toJsonTree(tabs.get(i).getFields(),new TypeToken<List<Field>>(){}.getType());
                        // The About page turns on owner behaviour only when the viewer is the
                        // profile's own user.
                        boolean isOwner = getUserId().equals(profileUserId);

                        fragments.add(
                                ProfileAboutFragment.newInstance(CalronoHelper.parseJsonArray(fieldList.toString()), isOwner));


                        break;
                    }
                    case "users": {

                        // The users-list page gets the tab id and type plus the profile id;
                        // "source" tells it that it was opened from a user profile.
                        Bundle bundle = new Bundle();
                        bundle.putString("_id", tabs.get(i).get_id());
                        bundle.putString("type", tabs.get(i).getType());
                        bundle.putString("profile_id", profileUserId);
                        bundle.putString("source", "user_profile");

                        fragments.add(
                                UsersListFragment.newInstance(bundle));

                        break;
                    }
                    case "photos": {
                        fragments.add(ProfileImagesFragment.newInstance(profileUserId, "user"));

                        break;
                    }
                    case "feeds": {

                        FeedsFragment fragment = new FeedsFragment();

                        Bundle b = new Bundle();

                        b.putString("_id", profileUserId);
                        b.putString("type", "user");
                        // newPost is true only on the viewer's own profile, so the feed offers
                        // posting only there.
                        b.putBoolean("newPost", profileUserId.equals(getUserId()));

                        fragment.setArguments(b);

                        fragments.add(fragment);

                        break;
                    }
                    case "suggestions": {

                        // Suggestion values go through the same Gson-to-JSONArray conversion as
                        // info fields, using the Field list type.
                        JsonElement suggestionList = new Gson().toJsonTree(tabs.get(i).getValues(),new TypeToken<List<Field>>(){}.getType());
                        fragments.add(
                                UserInterestFragment.newInstance(CalronoHelper.parseJsonArray(suggestionList.toString()), tabs.get(i).getName(), tabs.get(i).get_id(), profileUserId));

                        break;
                    }

                }
            }
        }

        return fragments;
    }

    /**
     * Sets profileUserId from the launching intent. When the screen is opened from a notification,
     * notification_data is a JSON string and the id is the _id of its "by" object. Otherwise the
     * id is the plain "_id" extra. This must run before fetchProfile or loadProfileFromDb, because
     * both read the id.
     */
    private void readUserId() {

        if (getIntent().getBooleanExtra("notification", false)) {
            String data = getIntent().getStringExtra("notification_data");
            JSONObject dataObj = CalronoHelper.parseJson(data);
            JSONObject byObj = dataObj.optJSONObject("by");
            profileUserId = byObj.optString("_id");
        } else {
            Intent currentIntent = getIntent();
            profileUserId = currentIntent.getStringExtra("_id");
        }
    }

    /**
     * Inflates one label/value row for a custom profile field, or returns null when the value is
     * null or empty so the caller adds nothing. The row's RelativeLayout gets weight 1, so two
     * rows can share a horizontal parent whose weight sum is 2. The labels mobile, email and
     * location, in any case, hide the label and show only the value. For example, label
     * "Department" with value "Sales" shows "Department: " and "Sales", while label "EMAIL" shows
     * just the value.
     */
    private View createFieldView(Field field) {

        // Inflated without a parent, so the LinearLayout params set next are what the parent
        // layout will use.
        View  view = LayoutInflater.from(this).inflate(R.layout.profile_fields_text, null);
        RelativeLayout layout = view.findViewById(R.id.layout);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        TextView label = view.findViewById(R.id.lbl);
        TextView name = view.findViewById(R.id.name);

        if (field.getValue() == null || field.getValue().length() == 0)
        {
            return null;
        }

        boolean hiddenLabel = field.getLbl().toLowerCase().equals("mobile") ||
                field.getLbl().toLowerCase().equals("email") ||
                field.getLbl().toLowerCase().equals("location");

        if (!hiddenLabel) {
            label.setVisibility(View.VISIBLE);
            label.setText(field.getLbl()+": ");
            name.setText(field.getValue());
        } else {
            name.setText(field.getValue());
            label.setVisibility(View.GONE);
        }

        return  view;
    }

        /**
         * Observes the stored profile for profileUserId, tied to this activity's lifecycle. Every
         * emission redraws the whole screen through bindProfile, which is how database writes made
         * elsewhere in this class reach the UI. A null emission means nothing is stored for this
         * user, so the activity closes. When the offline path asks for it, the no-network toast is
         * shown first.
         */
        private void loadProfileFromDb(final boolean showNoNetworkMsg) {
            CalronoDBTools.getInstance(getApplicationContext())
                    .getEventDao()
                    .observeUserProfile(profileUserId)
                    .observe(this, new Observer<UserProfileModel>() {
                        @Override
                        public void onChanged(@Nullable UserProfileModel p) {
                            if (p != null) {
                                bindProfile(p);
                            } else {
                                if (showNoNetworkMsg) {
                                    Toast.makeText(getApplicationContext(), getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
                                }
                                finish();
                            }
                        }
                    });
        }

        /**
         * Handles the crop screen's result. Only RESULT_OK with a network connection does
         * anything. Code 3 uploads the cover; code 4 or 1 uploads the profile picture. Both show
         * the cropped local image at once and send the local URI string to the server. On HTTP 200
         * with success true, the URL the server returns goes into the matching profile_edit_fields
         * entry and into FeedViewUtils. It is then saved to the database with
         * completion_percentage, which defaults to 0. The observer then redraws the screen.
         */
        private void handleCropResult(final int resultCode, final int requestCode, Intent data) {
            if (resultCode == Activity.RESULT_OK) {
                if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
                    if(requestCode == 3){
                        // getActivityResult reads the crop library's result, including the cropped
                        // file's URI, from the returned intent.
                        Uri resultUri = CropImage.getActivityResult(data).getUri();
                        ImageLoader.loadImage(resultUri.toString(),coverPicView);
                        JSONObject json = new JSONObject();
                        JSONObject dataObj = new JSONObject();
                        try {
                            dataObj.put("cover_pic", resultUri.toString());
                            // The cover endpoint is built from the logged-in account's accountId
                            // and userId, not from profileUserId; the picture popup that leads
                            // here only opens for the owner.
                            json.put("url", AppConstants.BASE_URL + "feeds/"+ accountDetails.optString("accountId") +"/"+ accountDetails.optString("userId") +"/cover-picture/");
                            json.put("data", dataObj);

                            new PostToServerTask(getApplicationContext(), new PostCallback() {
                                @Override
                                public void onResult(String resp, int code) {
                                    if (code == HttpURLConnection.HTTP_OK) {
                                        JSONObject respObj = CalronoHelper.parseJson(resp);
                                        if (respObj.optBoolean("success")) {

                                            // update in memory copy of the model
                                            List<UpdateProfileFieldsModel> fields = userProfile.getProfile_edit_fields();
                                            // Stops at the first cover_pic entry. This runs in the
                                            // callback, before the background write, so the list
                                            // serialized below already holds the new URL.
                                            if (fields != null) {
                                                for(int i = 0; i < fields.size(); i++) {
                                                    if (fields.get(i).getType().equals("cover_pic")) {
                                                        fields.get(i).setValue(respObj.optJSONObject("result").optString("cover_pic"));
                                                        break;
                                                    }
                                                }
                                            }

                                            // The preference and database writes run on the shared
                                            // thread pool rather than in the callback.
                                            new AsyncTask<Void, Void, Void>() {
                                                @Override
                                                protected Void doInBackground(Void... params) {

                                                    FeedViewUtils.setCoverPicUrl(getApplicationContext(), respObj.optJSONObject("result").optString("cover_pic"));
                                                    // A single DAO call, keyed by profileUserId, saves
                                                    // the cover URL, the serialized edit fields and the
                                                    // completion percentage.
                                                    CalronoDBTools.getInstance(getApplicationContext())
                                                            .getEventDao().updateCoverPic(profileUserId, respObj.optJSONObject("result").optString("cover_pic"), new Gson().toJson(fields),
                                                            respObj.optJSONObject("result").optInt("completion_percentage", 0));

                                                    return null;
                                                }
                                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        }
                                    }
                                }

                            }, 2, getAccountId()).execute(json);

                        } catch (JSONException e) {
                            // Building the request JSON failed, so nothing was sent; the preview
                            // above stays on screen.
                            Toast.makeText(getApplicationContext(), getString(R.string.image_upload_tech_glitch), Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    }
                    else if(requestCode == 4 || requestCode == 1){
                        JSONObject json = new JSONObject();
                        JSONObject dataObj = new JSONObject();
                        try{
                            Uri resultUri = CropImage.getActivityResult(data).getUri();
                            // The header picture and the collapsed-toolbar picture both show the
                            // crop at once, before the upload finishes.
                            ImageLoader.loadImage(resultUri.toString(),profilePicView);
                            ImageLoader.loadImage(resultUri.toString(),toolbarProfilePicView);

                            dataObj.put("profile_pic_thumbnail", resultUri.toString());
                            // The profile picture endpoint has a different shape from the cover
                            // endpoint: no feeds/ prefix and the action name comes first.
                            json.put("url", AppConstants.BASE_URL + "profile-picture/"+ accountDetails.optString("accountId") +"/"+ accountDetails.optString("userId") +"/");
                            json.put("data", dataObj);

                            // Upload the image in background. If success, the stored profile is updated with the server response
                            new PostToServerTask(getApplicationContext(), new PostCallback() {
                                @Override
                                public void onResult(String resp, int code) {
                                    if (code == HttpURLConnection.HTTP_OK) {
                                        // Declared final so the background task below can read the
                                        // reply.
                                        final JSONObject respObj = CalronoHelper.parseJson(resp);
                                        if (respObj.optBoolean("success")) {
                                            new AsyncTask<Void, Void, Void>() {
                                                @Override
                                                protected Void doInBackground(Void... params) {
                                                    // update in memory copy of the model
                                                    List<UpdateProfileFieldsModel> fields = userProfile.getProfile_edit_fields();
                                                    if (fields != null) {
                                                        for(int i = 0; i < fields.size(); i++) {
                                                            if (fields.get(i).getType().equals("profile_pic")) {
                                                                fields.get(i).setValue(respObj.optJSONObject("result").optString("profile_pic_original"));
                                                                break;
                                                            }
                                                        }
                                                    }

                                                    FeedViewUtils.setProfilePicThumbnailUrl(getApplicationContext(), respObj.optJSONObject("result").optString("profile_pic_thumbnail"));
                                                    CalronoDBTools.getInstance(getApplicationContext())
                                                            .getEventDao()
                                                            .updateProfilePic(profileUserId, respObj.optJSONObject("result").optString("profile_pic_thumbnail"), respObj.optJSONObject("result").optString("profile_pic_original"), new Gson().toJson(fields),
                                                                    respObj.optJSONObject("result").optInt("completion_percentage", 0));
                                                    return null;
                                                }
                                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        }
                                    }
                                    // No handling on failure. The thumbnail is already shown in the app
                                }

                            }, 2, accountDetails.optString("accountId")).execute(json);


                        } catch (JSONException e) {
                            Toast.makeText(getApplicationContext(), getString(R.string.image_upload_tech_glitch), Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Without a network nothing is uploaded and no preview is shown.
                    Toast.makeText(getApplicationContext(), getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
                }

            }

        }

        /**
         * Shows the view, delete, update and take-picture menu for the profile picture
         * (isProfilePic true) or the cover. The click lambda reads the same flag, so every action
         * targets the picture that was tapped. configurePopupMenu hides some items before the menu
         * shows, and the method always returns false.
         */
        private boolean showPicturePopup(View v,boolean isProfilePic,UserProfileModel p) {

            PopupMenu popupMenu = new PopupMenu(this, v);

            // Set Menu Item Click Listener
            popupMenu.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {
                    case R.id.view_image:
                        if(isProfilePic)
                            openFullScreenImage(p.getProfile_pic_original());
                        else
                            openFullScreenImage(p.getCover_pic());
                        return true;
                    case R.id.delete_picture:
                        confirmDeletePicture(isProfilePic,p);
                        return true;
                    case R.id.update_picture:
                        pickImage(isProfilePic);
                        return true;
                    case R.id.take_picture:
                        openCamera(isProfilePic);
                        return true;
                    default:
                        return false;
                }
            });

            // Inflate the menu
            popupMenu.inflate(R.menu.profile_popup);

            configurePopupMenu(popupMenu,isProfilePic,p);

            // For the cover, the item with id profile is retitled "Cover Picture"; for the profile
            // picture it keeps the title from the menu resource.
            if(!isProfilePic)
                popupMenu.getMenu().findItem(R.id.profile).setTitle("Cover Picture");
            // Show the PopupMenu
            popupMenu.show();

            return false;
        }

        /**
         * Looks up every view once. The header and the collapsed toolbar both contain a view with
         * id profilePic, so each is looked up inside its own section. setSupportActionBar at the
         * end makes this toolbar hold the menu inflated in onCreateOptionsMenu.
         */
        private void bindViews() {
            detailsToolbar = findViewById(R.id.detailsToolbar);
            customFieldsLayout = findViewById(R.id.customFields);

            userNameView = findViewById(R.id.userName);
            bioView = findViewById(R.id.bio);

            tabLayout = findViewById(R.id.tabLayout);
            viewPager = findViewById(R.id.viewpager);
            coverPicView = findViewById(R.id.coverPic);
            profilePicView = findViewById(R.id.profileSection).findViewById(R.id.profilePic);
            profileSectionToolbar = findViewById(R.id.profileSectionToolbar);
            View profileSection = findViewById(R.id.profileSection);
            toolbarProfilePicView = profileSectionToolbar.findViewById(R.id.profilePic);

            followingCountView = findViewById(R.id.followingCount);
            followingLabel = findViewById(R.id.followingLbl);
            actionIcon1 = findViewById(R.id.iv_action1);
            actionIcon2 = findViewById(R.id.iv_action2);
            actionIcon3 = findViewById(R.id.iv_action3);
            followersCountView = findViewById(R.id.followersCount);
            followersLabel = findViewById(R.id.followersLbl);

            followingButton = (Button) findViewById(R.id.followingButton);
            followButton = (Button) findViewById(R.id.followButton);
            editButton = findViewById(R.id.editButton);

            profileActions = findViewById(R.id.profileActions);

            loader = findViewById(R.id.loader);
            coordinatorLayout = (CoordinatorLayout) findViewById(R.id.layout);
            toolbar = findViewById(R.id.toolbar);
            appBarLayout = findViewById(R.id.htab_appbar);
            titleView = findViewById(R.id.title);
            setSupportActionBar(toolbar);

        }

        /**
         * Follows only when a network connection is present; toggleFollow then updates the screen
         * without waiting for the server.
         */
        private void onFollowClick(final UserProfileModel user, View v) {
            if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
                toggleFollow(user);
            } else {
                Toast.makeText(v.getContext(), R.string.network_not_available, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * The following button acts only when the model says the user is already followed. It then
         * asks for confirmation before unfollowing through the same toggleFollow.
         */
        private void onFollowingClick(final UserProfileModel user, View v) {
            if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
                if (user.getFollowing() != null && user.getFollowing()) {
                    confirmUnfollow(user);
                }
            } else {
                Toast.makeText(v.getContext(), R.string.network_not_available, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Runs from the dialog's positive button; the dialog and which arguments are not read.
         */
        private void onUnfollowConfirmed(final UserProfileModel followedUser, DialogInterface dialog, int which) {
            toggleFollow(followedUser);
        }

        /**
         * Opens the followers or following list for this profile. Request code 7 brings back an
         * updatedCount, which onActivityResult adds to the following count.
         */
        private void openUsersList(String type,View v) {
            Intent i = new Intent(UserProfileActivity.this, UsersListActivity.class);

            i.putExtra("_id", profileUserId);
            i.putExtra("type", "profile");
            i.putExtra("sub_type", type);

            startActivityForResult(i, 7);
        }

        /**
         * Opens the in-app camera once CAMERA permission is granted: request code 1 for the
         * profile picture, 2 for the cover. onActivityResult turns these into crop codes 4 and 3.
         * Without the permission it asks with request code 121 and launches nothing.
         */
        private void openCamera(boolean isProfilePic){
            if(ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
             ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, 121);
            }
            else{
                Intent intent = new Intent(UserProfileActivity.this,CameraActivity.class);
                if(isProfilePic)
                    startActivityForResult(intent,1);
                else
                    startActivityForResult(intent,2);
            }
        }

        /**
         * Builds the pager and tab strip from tabs. An offscreen limit of 1 keeps one page on each
         * side alive. This runs on every bindProfile and creates a fresh adapter from new
         * fragments each time. Titles are built only when tabs is non-null; a name such as
         * "PHOTOS" or "photos" becomes "Photos". The page-change listener restyles the tabs
         * through TabStyler so the selected tab is highlighted.
         */
        private void setupTabs() {
            viewPager.setOffscreenPageLimit(1);
            final ProfilePagerAdapter adapter = new ProfilePagerAdapter(getSupportFragmentManager(), buildTabFragments());
             viewPager.setAdapter(adapter);
            tabLayout.setSelectedTabIndicatorColor(theme.secondaryTextColor);
            tabLayout.setTabTextColors(theme.headerColor,theme.secondaryTextColor);
            tabLayout.setBackgroundColor(theme.backgroundColor);
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
            tabLayout.setupWithViewPager(viewPager);
            // 10 px on the outer edges and 20 px on the inner sides of each tab; styleTabs shows
            // the arithmetic.
            styleTabs(tabLayout,10,20);
            if(tabs!=null)
            {
                tabTitles = new String[adapter.getCount()];
                for (int i = 0; i < tabTitles.length; i++) {
                    // tabForPage skips unrecognized tab types, so title i matches page i even when
                    // tabs holds other types.
                    tabTitles[i] = tabForPage(i).getName().substring(0, 1).toUpperCase() + tabForPage(i).getName().substring(1).toLowerCase();
                }
                TabStyler.setupTabs(tabLayout,getApplicationContext(),tabTitles,0,theme);
                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        TabStyler.styleTabs(tabLayout,position,theme);
                    }
                });
            }
           tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    Log.v("","");
                }

                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    Log.v("","");
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    Log.v("","");
                }
            });

        }

        /**
         * Asks the server for the profile of profileUserId with type user. On HTTP 200 with a body
         * whose success is true, the profile object is parsed with Gson, saved to the database,
         * and the database observer is started. When success is false the activity closes. Other
         * codes or a null body leave the screen as it is, with only the loader hidden.
         */
        private void fetchProfile() {
            String url = AppConstants.BASE_URL + "feeds/profile/";

            JSONObject dataObject = new JSONObject();
            JSONObject obj = new JSONObject();

            CalronoHelper.putSafe(dataObject, "type", "user");
            CalronoHelper.putSafe(dataObject, "userId", profileUserId);
            CalronoHelper.putSafe(obj, "url", url);
            CalronoHelper.putSafe(obj, "data", dataObject);

            new HttpRequestTask(getApplicationContext(), new PostCallback() {
                @Override
                public void onResult(String response, int code) {
                    if (code == HttpURLConnection.HTTP_OK && response != null) {
                        JsonElement jsonelement = new JsonParser().parse(response);
                        boolean success = jsonelement.getAsJsonObject().get("success").getAsBoolean();
                        if (success) {
                            UserProfileModel p = new Gson().fromJson(jsonelement.getAsJsonObject().get("profile").getAsJsonObject(), UserProfileModel.class);
                            // Saving first and then observing means the screen always draws from
                            // the database copy, the same source the offline path uses.
                            CalronoDBTools.getInstance(getApplicationContext()).getEventDao().insertUserProfile(p);
                            loadProfileFromDb(false);
                        }
                        else{
                            finish();
                        }
                    }
                    // The loader is hidden whatever the outcome of the request.
                    loader.setVisibility(View.GONE);
                }
            }, 2).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, obj);
        }


        /**
         * Shows the bio only when profile_data enables it. The owner sees text with a clickable
         * part that opens UserProfileBioSheet: "Add Bio" when empty, or the bio followed by "Edit
         * Bio". Other viewers see the plain bio, or nothing when it is empty.
         */
        private void bindBio(final UserProfileModel user){
            if(user.getProfile_data()!=null && user.getProfile_data().getEnable_bio())
            {
                if(user.getId()!=null && user.getId().equals(getUserId())) {
                    bioView.setVisibility(View.VISIBLE);
                    // If the user has not yet added a bio, and they are the ones accessing the profile, just show them a
                    // button to add one
                    String fullString = "Add Bio";
                    // Start of the clickable span; 0 makes the whole "Add Bio" text clickable.
                    int editIndex = 0;

                    // **** Bio exists, show it and edit button ****
                    if (user.getBio() != null && user.getBio().length() != 0) {
                        // If the user has already added a bio, show it and the edit button next to that
                        fullString = user.getBio() + " Edit Bio";
                        // The clickable part starts where the text "Edit Bio" begins
                        editIndex = fullString.length() - "Edit Bio".length();
                    }

                    // Common condition for both of the above cases. That is the user is only allowed to edit their own bio
                    SpannableStringBuilder spannable = new SpannableStringBuilder(fullString);

                    // The span runs from editIndex to the end. For example, bio "Hi there" (8
                    // characters) gives "Hi there Edit Bio", which is 17 characters, and editIndex
                    // is 17 - 8 = 9, so only "Edit Bio" responds to taps.
                    spannable.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(@NonNull View view) {
                            UserProfileBioSheet bioSheet = new UserProfileBioSheet(user.getId(), user.getBio());
                            bioSheet.show(getSupportFragmentManager(), bioSheet.getTag());
                        }

                        // The underline part
                        @Override
                        public void updateDrawState(@NonNull TextPaint ds) {
                            super.updateDrawState(ds);
                            // super applies the link colour; turning off the underline leaves the
                            // colour as the only cue that the text can be tapped.
                            ds.setUnderlineText(false);
                        }
                    }, editIndex, fullString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // Settings for the 'bio' section
                    bioView.setText(spannable);
                    // LinkMovementMethod is what delivers taps to the ClickableSpan; without it
                    // the text would not react.
                    bioView.setMovementMethod(LinkMovementMethod.getInstance());
                }
                else{
                    if(user.getBio()!=null && user.getBio().length()!=0) {
                        bioView.setVisibility(View.VISIBLE);
                        bioView.setText(user.getBio());
                    }
                    else{
                        bioView.setVisibility(View.GONE);
                    }
                }
            }
            else{
                bioView.setVisibility(View.GONE);
            }

        }

        /**
         * The edit button shows only on the viewer's own profile and only when there is at least
         * one profile_edit_fields entry. setupClickListeners uses the inverse of that condition to
         * decide whether picture taps open the edit popup.
         */
        private void updateEditButton(final UserProfileModel user){
            if(user.getId().equals(getUserId())){
                if(user.getProfile_edit_fields()!=null && user.getProfile_edit_fields().size()>0) {
                    editButton.setVisibility(View.VISIBLE);
                }
                else{
                    editButton.setVisibility(View.GONE);
                }
            }
            else{
                editButton.setVisibility(View.GONE);
            }
        }

        /**
         * On the viewer's own profile the whole action row is hidden; otherwise exactly one of the
         * follow and following buttons shows, chosen by getFollowing.
         */
        private void updateFollowButtons(final UserProfileModel user){
            if(user.getId().equals(getUserId())){
                profileActions.setVisibility(View.GONE);
            }
            else{
                if(user.getFollowing()){
                    followingButton.setVisibility(View.VISIBLE);
                    followButton.setVisibility(View.GONE);
                }
                else{
                    followingButton.setVisibility(View.GONE);
                    followButton.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Sets up taps for a bound profile. The cover and both profile pictures open the edit
         * popup only for the owner and only when there are no profile_edit_fields. The cover also
         * needs profile_data to mark it editable. In every other case a tap opens the full-screen
         * viewer. The app bar offset listener at the end drives the collapse animations.
         */
        private void setupClickListeners(final UserProfileModel p) {
            followersCountView.setOnClickListener(followListListener("followers"));
            followersLabel.setOnClickListener(followListListener("followers"));
            followingCountView.setOnClickListener(followListListener("following"));
            followingLabel.setOnClickListener(followListListener("following"));
            coverPicView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(p!=null){
                        if(p.getId().equals(getUserId()) && p.getProfile_data()!=null && p.getProfile_data().getCover_pic_editable() && (p.getProfile_edit_fields()==null || p.getProfile_edit_fields().size()<=0)){
                            showPicturePopup(v,false,p);
                        }
                        else{
                            openFullScreenImage(p.getCover_pic());
                        }
                    }
                }
            });
            profilePicView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(p!=null){
                        if(p.getId().equals(getUserId()) && (p.getProfile_edit_fields()==null || p.getProfile_edit_fields().size()<=0)){
                            showPicturePopup(v,true,p);
                        }
                        else{
                            openFullScreenImage(p.getProfile_pic_original());
                        }
                    }
                }
            });
            toolbarProfilePicView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(p!=null){
                        if(p.getId().equals(getUserId()) && (p.getProfile_edit_fields()==null || p.getProfile_edit_fields().size()<=0)){
                            showPicturePopup(v,true,p);
                        }
                        else{
                            openFullScreenImage(p.getProfile_pic_original());
                        }
                    }
                }
            });
            followButton.setOnClickListener(v -> onFollowClick(p, v));
            followingButton.setOnClickListener(v -> onFollowingClick(p, v));
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // UpdateUserProfileActivity gets the viewer's own id; this button only shows
                    // on the viewer's own profile.
                    Intent intent = new Intent(UserProfileActivity.this, UpdateUserProfileActivity.class);
                    intent.putExtra("userId",getUserId());
                    intent.putExtra("is_from_myday", false);
                    startActivity(intent);
                }
            });
            // Track collapsing behavior to show the name in the app bar
            appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {

                    // While mid-scroll, neither fully expanded nor fully collapsed, the navigation
                    // icon is blanked; at either end the back arrow shows.
                    if (Math.abs(verticalOffset) - appBarLayout.getTotalScrollRange() != 0 && verticalOffset != 0) {
                        if(toolbar!=null)
                        {
                            toolbar.setNavigationIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.blank));
                        }
                    }
                    else{
                        if(toolbar!=null)
                        {
                            toolbar.setNavigationIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_back_30));
                        }
                }
                    // app bar collapsed event
                    if (Math.abs(verticalOffset) - appBarLayout.getTotalScrollRange() == 0) {
                        // Fully collapsed: fade the title in over 200 ms, then reveal the
                        // toolbar's profile section, passing its width as the end value. The
                        // visibility check stops this from restarting on repeated collapsed
                        // offsets.
                        if (titleView.getVisibility()!= View.VISIBLE) {
                            titleView.setVisibility(View.VISIBLE);
                            AlphaAnimation 	fadeOut  =  new  AlphaAnimation(0, 1 );
                            fadeOut.setDuration(200);
                            titleView.startAnimation(fadeOut);

                            isTitleVisible = true;
                            float toolbarHeight = profileSectionToolbar.getWidth();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                               FeedViewUtils.revealView(0,toolbarHeight,View.VISIBLE,profileSectionToolbar,200);
                            }
                        }
                    }
                    else {
                        // app bar expanded event
                        if (isTitleVisible) {
                            // Any offset short of fully collapsed after the title was shown: fade
                            // the title out, hide it as the fade starts, and play the reveal in
                            // reverse over 100 ms.
                            AlphaAnimation 	fadeOut  =  new  AlphaAnimation(1, 0 );
                            fadeOut.setDuration(200);
                            titleView.startAnimation(fadeOut);
                            fadeOut.setAnimationListener(new Animation.AnimationListener() {

                                @Override
                                public void onAnimationStart(Animation animation) {
                                    titleView.setVisibility(View.GONE);
                                }
                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                                @Override
                                public void onAnimationEnd(Animation animation) {
                                }
                            });
                            isTitleVisible = false;

                            float toolbarHeight = profileSectionToolbar.getWidth();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                FeedViewUtils.revealView(toolbarHeight,0,View.INVISIBLE,profileSectionToolbar,100);
                            }
                        }
                    }
                    // Within 100 px of collapsed. For example, with a range of 600 and an offset
                    // of -520, 520 - 600 = -80, which is at least -100, so the cover hides. At an
                    // offset of -400 the value is -200 and the cover comes back.
                    if(Math.abs(verticalOffset)-appBarLayout.getTotalScrollRange() >= -100){
                        if(!coverCollapsed){
                            final AlphaAnimation fadeOut = new AlphaAnimation(1,0);
                            // The cover disappears at once, while the details toolbar fades and is
                            // set GONE only when its animation ends.
                            coverPicView.setVisibility(View.GONE);
                            fadeOut.setDuration(200);
                            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    detailsToolbar.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            detailsToolbar.startAnimation(fadeOut);
                            coverCollapsed = true;
                        }
                    }
                    else{
                        if(coverCollapsed){
                            // Both views must be visible again before the fade-in starts, or the
                            // animation would play on a hidden view.
                            detailsToolbar.setVisibility(View.VISIBLE);
                            coverPicView.setVisibility(View.VISIBLE);
                            final AlphaAnimation fadeIn = new AlphaAnimation(0,1);
                            fadeIn.setDuration(200);
                            detailsToolbar.startAnimation(fadeIn);
                            coverCollapsed = false;
                        }
                    }
                }
            });
        }

        /**
         * Draws a profile: keeps it as userProfile, then sets text, images, custom fields, quick
         * actions, counts, buttons, listeners, title and tabs, and finally shows the layout. A
         * null profile only hides the loader. FeedViewUtils takes org.json objects, so the model
         * is turned into JSON with Gson and parsed again for each section.
         */
        private void bindProfile(final UserProfileModel p) {
            if (p != null) {
                userProfile = p;
                userNameView.setText(p.getName());
                bindBio(p);

                Gson g = new GsonBuilder().create();
                String json = g.toJsonTree(p, UserProfileModel.class).toString();
                View profileSection = findViewById(R.id.profileSection);
                View profileSectionToolbar = findViewById(R.id.profileSectionToolbar);
                FeedViewUtils.bindProfilePicOnly(profileSection, CalronoHelper.parseJson(json));
                FeedViewUtils.bindProfilePicOnly(profileSectionToolbar, CalronoHelper.parseJson(json));

                // A missing cover falls back to the bundled default image.
                if (p.getCover_pic() != null)
                    ImageLoader.loadCoverImage(p.getCover_pic(), coverPicView);
                else
                    coverPicView.setImageResource(R.drawable.default_user_profile_cover_pic);

                bindCustomFields(p.getProfile_data());
                bindQuickActions(p);

                followersCountView.setText(String.valueOf(p.getFollowers()));
                // The plural label appears only above 1, so both 0 and 1 read "follower".
                if(p.getFollowers()!=null && p.getFollowers()>1){
                    followersLabel.setText("followers");
                }
                else {
                    followersLabel.setText("follower");
                }

                followingCountView.setText(String.valueOf(p.getFollowing_count()));
                updateFollowButtons(p);
                updateEditButton(p);
                setupClickListeners(p);
                // contentHelper is set in setupTheme, so the collapsed title is filled in once the
                // theme has been applied.
                if(contentHelper!=null){
                    titleView.setText(p.getName());

                }
                coordinatorLayout.setVisibility(View.VISIBLE);
                // tabs must be assigned before setupTabs, which builds the fragments and titles
                // from it.
                tabs = p.getTabs();
                setupTabs();
            }
            loader.setVisibility(View.GONE);
        }

        /**
         * Shows up to three quick-action icons from quick_actions. Actions 0 and 1 fill the first
         * two icons. The third icon shows action 2 when it is the last action; when there are
         * more, it becomes a "more" icon that opens QuickActionsSheet with the whole profile JSON.
         * For example, five actions show actions 0 and 1 plus "more", and actions 3 and 4 are
         * reached only through the sheet. Icons beyond the number of actions are not changed here.
         */
        private void bindQuickActions(UserProfileModel p){
            Gson g= new Gson();
            String quickActionsJsonString = g.toJson(p.getQuick_actions());
           JSONArray quickActionsJson = CalronoHelper.parseJsonArray(quickActionsJsonString);
            Gson gs = new GsonBuilder().create();
            String json = gs.toJsonTree(p, UserProfileModel.class).toString();
            // The full profile is converted to org.json once and shared by every icon handler, so
            // each channel opener gets the whole profile.
            JSONObject profileObj = CalronoHelper.parseJson(json);
            if(quickActionsJson!=null && quickActionsJson.length()>0) {
                for (int i = 0; i < quickActionsJson.length(); i++) {
                    JSONObject actionObject = quickActionsJson.optJSONObject(i);
                    // Each loop pass has its own type, captured by that icon's listener.
                    String type = actionObject.optString("type");
                    switch (i){
                        case 0:
                            actionIcon1.setVisibility(View.VISIBLE);
                            actionIcon1.setImageDrawable(CalronoHelper.getActionIcon(UserProfileActivity.this, type));
                            actionIcon1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    CalronoHelper.openContactChannel(UserProfileActivity.this,type,profileObj);
                                }
                            });
                            break;
                        case 1:
                            actionIcon2.setVisibility(View.VISIBLE);
                            actionIcon2.setImageDrawable(CalronoHelper.getActionIcon(UserProfileActivity.this, type));
                            actionIcon2.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    CalronoHelper.openContactChannel(UserProfileActivity.this,type,profileObj);
                                }
                            });
                            break;
                        case 2:
                            actionIcon3.setVisibility(View.VISIBLE);
                            if(i==quickActionsJson.length()-1){
                                actionIcon3.setImageDrawable(CalronoHelper.getActionIcon(UserProfileActivity.this, type));
                                actionIcon3.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        CalronoHelper.openContactChannel(UserProfileActivity.this,type,profileObj);
                                    }
                                });
                            }
                            else{
                                actionIcon3.setImageDrawable(CalronoHelper.getActionIcon(UserProfileActivity.this, "more"));
                                actionIcon3.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        QuickActionsSheet q_s = new QuickActionsSheet(profileObj.toString());
                                        q_s.show(getSupportFragmentManager(),q_s.getTag());
                                    }
                                });
                            }
                            break;
                    }
                }
            }
        }

    /**
     * Sets start and end margins on API 17 and above so they flip in right-to-left layouts; older
     * versions fall back to left and right.
     */
    private static void setHorizontalMargins(MarginLayoutParams params, int startMarginPx, int endMarginPx)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            params.setMarginStart(startMarginPx);
            params.setMarginEnd(endMarginPx);
        }
        else
        {
            params.leftMargin = startMarginPx;
            params.rightMargin = endMarginPx;
        }
    }
        /**
         * Asks for confirmation before unfollowing; "no" only closes the dialog, and "yes" runs
         * the same toggle used for following.
         */
        private void confirmUnfollow(final UserProfileModel user) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.unfollow_msg);
            builder.setNegativeButton(R.string.no, null).setPositiveButton(R.string.yes, (dialog, which) -> onUnfollowConfirmed(user, dialog, which));

            AlertDialog dialog = builder.create();

            dialog.show();
        }

    /**
     * Builds the listener for a list type; the count view and the label view of each pair share
     * the same target.
     */
    private View.OnClickListener followListListener(final String accountType) {
        return v -> openUsersList(accountType, v);
    }

    /**
     * Adjusts every tab view inside the TabLayout's first child: minimum width 0, fixed padding,
     * borderless ripple background, and margins. For example, with start 10, end 20 and three
     * tabs, the first tab gets 10 start and 20 end, the middle tab 20 and 20, and the last 20
     * start and 10 end. The outer edges then get 10 and each gap 40. A single tab is treated as
     * the first. Nothing happens when the first child is not a ViewGroup.
     */
    public static void styleTabs(TabLayout tabLayout, final int startMarginPx, final int endMarginPx)
    {
        View root = tabLayout.getChildAt(0);
        if (root instanceof ViewGroup)
        {
            ViewGroup tabs = (ViewGroup) root;

            int numTabs = tabs.getChildCount();
            for (int i = 0; i < numTabs; i++)
            {
                View view = tabs.getChildAt(i);
                view.setMinimumWidth(0);
                // set the tab padding
                view.setPadding(20, 10, 20,-10);
                TypedValue outValue = new TypedValue();
                // Below Lollipop the attribute is not resolved, resourceId stays 0, and
                // setBackgroundResource(0) clears the background.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                view.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true);
                view.setBackgroundResource(outValue.resourceId);

                // set the margins
                if (view.getLayoutParams() instanceof MarginLayoutParams)
                {
                    MarginLayoutParams layoutParams = (MarginLayoutParams) view.getLayoutParams();

                    if (i == 0)
                    {
                        // first tab
                        setHorizontalMargins(layoutParams, startMarginPx, endMarginPx);
                    }
                    else if (i == numTabs - 1)
                    {
                        // last tab
                        setHorizontalMargins(layoutParams, endMarginPx, startMarginPx);
                    }
                    else
                    {
                        // middle tab
                        setHorizontalMargins(layoutParams, endMarginPx, endMarginPx);
                    }
                }
            }

            // Forces a new layout pass so the changed margins and padding take effect.
            tabLayout.requestLayout();

        }
    }
        /**
         * Applies the app's theme to the toolbar and the status bar
         */
        public void setupTheme()
        {
            // Must run after bindViews, because the styler wraps toolbar, and before any
            // bindProfile or onCreateOptionsMenu, which use theme and contentHelper.
            theme=  CachedTheme.getInstance(getApplicationContext(), 1);

            // Create an instance of the theme styler to use in the activity
            contentHelper = new ToolbarStyler(toolbar,theme);

            contentHelper.setToolbarBackgroundColor(Color.TRANSPARENT);
            applyStatusBarStyle(theme.surfaceColor);

        }

    /**
     * Deletes an image via the server API. Then reflects the deleted picture accordingly across the app
     */
    public void deletePicture(boolean method, UserProfileModel b){
        // The URL stays empty when the chosen picture is not set; method true means the profile
        // picture and false the cover. The server's "pic" field, "cover" or "profile", picks the
        // local cleanup, not method. The cover branch clears fields in b and the profile branch in
        // userProfile. Stored URLs are then removed from FeedViewUtils and from the database for
        // getUserId(), with completion_percentage defaulting to 0, and the observer redraws the
        // screen.
        String url="";
        if(method){
            if(b.getProfile_pic_thumbnail()!=null && !b.getProfile_pic_thumbnail().equals("")){
                url = AppConstants.BASE_URL + "delete-profile-picture/"  + accountDetails.optString("accountId")+"/"+accountDetails.optString("userId") +"/" ;
            }
        }
        else{
            if(b.getCover_pic()!=null && !b.getCover_pic().equals("")){
                url = AppConstants.BASE_URL +"feeds/"+ accountDetails.optString("accountId") +"/"+ accountDetails.optString("userId") +"/delete-cover-picture/";
            }
        }
        JSONObject json = new JSONObject();
        // The request carries only the URL; there is no data object.
        CalronoHelper.putSafe(json, "url", url);
        new PostToServerTask(getApplicationContext(), new PostCallback() {
            @Override
            public void onResult(String resp, int code) {
                if (code == HttpURLConnection.HTTP_OK) {
                    JSONObject respObj = CalronoHelper.parseJson(resp);
                    if (respObj.optBoolean("success")) {
                        if(respObj.optString("pic").equals("cover")){
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... params) {
                                    // update in memory copy of the model
                                    List<UpdateProfileFieldsModel> fields = b.getProfile_edit_fields();
                                    if (fields != null) {
                                        for(int i = 0; i < fields.size(); i++) {
                                            // There is no break, so every cover_pic entry is
                                            // cleared, not just the first.
                                            if (fields.get(i).getType().equals("cover_pic")) {
                                                fields.get(i).setValue(null);

                                            }
                                        }
                                    }
                                    FeedViewUtils.removeCoverPic(getApplicationContext());
                                    CalronoDBTools.getInstance(getApplicationContext())
                                            .getEventDao()
                                            .clearCoverPic(getUserId(), new Gson().toJson(fields),respObj.optInt("completion_percentage", 0));

                                    return null;
                                }
                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                        else if(respObj.optString("pic").equals("profile")){
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... params) {
                                    // update in memory copy of the model
                                    List<UpdateProfileFieldsModel> fields = userProfile.getProfile_edit_fields();
                                    if (fields != null) {
                                        for(int i = 0; i < fields.size(); i++) {
                                            // As in the cover branch, every profile_pic entry is
                                            // cleared before the list is saved.
                                            if (fields.get(i).getType().equals("profile_pic")) {
                                                fields.get(i).setValue(null);

                                            }
                                        }
                                    }
                                    FeedViewUtils.removeProfilePicThumbnail(getApplicationContext());
                                    CalronoDBTools.getInstance(getApplicationContext())
                                            .getEventDao()
                                            .clearProfilePic(getUserId(), new Gson().toJson(fields),respObj.optInt("completion_percentage", 0));

                                    return null;
                                }
                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                }
            }

        }, 1, accountDetails.optString("accountId")).execute(json);
    }

        /**
         * Shows a confirm delete dialog for removing an image
         */
        public void confirmDeletePicture(boolean method,UserProfileModel b) {
            // Shows the delete confirmation. On confirm, the delete runs only with a network
            // connection; otherwise a toast appears. The dialog is dismissed through
            // FeedViewUtils.currentDialog in both cases.
            FeedViewUtils.showDialogSafely(
                    UserProfileActivity.this,
                    getString(R.string.delete_assurance_prompt),
                    R.drawable.icon_delete_header,
                    getResources().getColor(R.color.logout_header),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
                                deletePicture(method,b);
                            } else {
                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.network_not_available),
                                        Toast.LENGTH_LONG)
                                        .show();
                            }

                            FeedViewUtils.currentDialog.dismiss();
                        }
                    },
                    null,
                    getString(R.string.delete));
        }
    /**
     * Sends the follow request for user to the follow endpoint with the viewer's userId as data.
     * The same endpoint is used whether following or unfollowing, and no reply is read. The
     * in-memory flag is then flipped and the follower count adjusted: for example, 5 followers
     * become 6 and read "followers", while unfollowing at 2 leaves 1 and reads "follower". Only
     * the model and views change here; the database copy is not written.
     */
    public void toggleFollow(UserProfileModel user) {
        // server call
        JSONObject request = new JSONObject();
        JSONObject data = new JSONObject();

        CalronoHelper.putSafe(data, "user_id", accountDetails.optString("userId"));
        CalronoHelper.putSafe(request, "data", data);

        String url = AppConstants.BASE_URL + "feeds/"+getAccountId()+"/"+ getUserId() +"/"+"follow/"+ user.getId()+"/";
        CalronoHelper.putSafe(request, "url", url);
        // No callback is passed, so the screen changes below do not depend on the server's answer.
        new PostToServerTask(getApplicationContext(), 1, accountDetails.optString("accountId"))
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);

        // UI change
        user.setFollowing(!user.getFollowing());

        // The buttons are refreshed from the flipped flag, so the follow and following buttons
        // swap at once.
        updateFollowButtons(user);
        updateEditButton(user);
        if (user.getFollowing()) {
            user.setFollowers(user.getFollowers() + 1);
        } else {
            user.setFollowers(user.getFollowers() - 1);
        }
        followersCountView.setText(String.valueOf(user.getFollowers()));
        if(user.getFollowers()!=null && user.getFollowers()>1){
            followersLabel.setText("followers");
        }
        else {
            followersLabel.setText("follower");
        }

    }
        /**
         * Removes the old rows first, so repeated binds do not stack them. Fields __0 and __1 each
         * get a full-width row. Fields __2 and __3 share one horizontal row with weight sum 2, and
         * each row view has weight 1, so a single present field takes half the width. That shared
         * row is added even when both of its fields are absent.
         */
        public void bindCustomFields(ProfileData customData) {
            customFieldsLayout.removeAllViews();

            if(customData!=null && customData.getFields()!=null){
                if(customData.getFields().get__0()!=null) {
                    View view = createFieldView(customData.getFields().get__0());
                    if(view!=null)
                        customFieldsLayout.addView(view);
                }
                if(customData.getFields().get__1()!=null) {
                    View view = createFieldView(customData.getFields().get__1());
                    if(view!=null)
                        customFieldsLayout.addView(view);
                }

                LinearLayout layout = new LinearLayout(UserProfileActivity.this);
                layout.setOrientation(LinearLayout.HORIZONTAL);
                layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));

                // Two weight-1 children split the width equally.
                layout.setWeightSum(2);

                if(customData.getFields().get__2()!=null) {
                    View view = createFieldView(customData.getFields().get__2());
                    if(view!=null)
                        layout.addView(view);
                }

                    if(customData.getFields().get__3()!=null) {
                        View view = createFieldView(customData.getFields().get__3());
                        if(view!=null)
                            layout.addView(view);
                }
                customFieldsLayout.addView(layout);

            }

        }

    /**
     * Routes results by request code. Camera results 2 (cover) and 1 (profile) become crops with
     * codes 3 and 4. Crop codes 3 and 4 go to handleCropResult, which checks the result code
     * itself. Code 7 from the users list adjusts the following count. Camera results that are not
     * RESULT_OK match none of the branches and are dropped.
     */
    @Override
    protected void onActivityResult(int mRequestCode, int mResultCode, Intent data) {
        super.onActivityResult(mRequestCode, mResultCode, data);
        if (mRequestCode == 2 && mResultCode == Activity.RESULT_OK) {
            startCrop(data.getData(),3);
        }
        else if (mRequestCode == 1 && mResultCode == Activity.RESULT_OK) {
            startCrop(data.getData(),4);
        }
        else if(mRequestCode == 4 || mRequestCode == 3){
            handleCropResult(mResultCode,mRequestCode,data);
        }
        else if (mRequestCode == 7 && mResultCode == Activity.RESULT_OK) {
            int followingChanged = data.getIntExtra("updatedCount", 0);
            if (followingChanged != 0) {
                // A null count is treated as 0. For example, a count of 10 with updatedCount -2
                // saves 8; the database observer then redraws the header. This relies on
                // userProfile having been bound before the list was opened.
                int followCount = userProfile.getFollowing_count() != null ? userProfile.getFollowing_count() : 0;
                followCount += followingChanged;
                CalronoDBTools.getInstance(getApplicationContext())
                        .getEventDao()
                        .updateFollowingCount(profileUserId, followCount);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_profile);

        // Views come first, because setupTheme wraps the toolbar and the load steps show the
        // loader.
        bindViews();
        setupTheme();
        readUserId();

        // Try to get the profile from server. Fails the activity if not available.
        // In case of no network, we load the profile from DB
        if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
            // The loader shows on both paths; fetchProfile or bindProfile hides it.
            loader.setVisibility(View.VISIBLE);
            fetchProfile();
        } else {
            loader.setVisibility(View.VISIBLE);
            // true makes a missing stored profile show the no-network toast before the activity
            // closes.
            loadProfileFromDb(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the share item and sets the back arrow; contentHelper, set in setupTheme, gives the
        // navigation icon a handler that closes the screen.
        getMenuInflater().inflate(R.menu.share_menu, menu);
        toolbar.setNavigationIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_back_30));
        contentHelper.setNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        // Shares only when the profile has a non-empty link, as plain text through the system
        // chooser; super is called in every case.
        if (item.getItemId() == R.id.share && userProfile.getShare_link() != null && userProfile.getShare_link().length() != 0) {

            Intent myIntent = new Intent();
            myIntent.setAction(Intent.ACTION_SEND);
            myIntent.putExtra(Intent.EXTRA_TEXT, userProfile.getShare_link());
            myIntent.setType("text/plain");

            Intent chooser = Intent.createChooser(myIntent, "Send To");
            startActivity(chooser);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 121 is the camera request from openCamera; nothing is launched again here after a grant.
        if (requestCode == 121) {
            int length = grantResults.length;
        }
    }
    /**
     * Hides the items at positions 1 and 4 of the popup when the owner has no picture of that
     * kind; method true checks the profile thumbnail and false the cover. Null, empty and
     * whitespace-only values all count as no picture. The positions follow the order in the menu
     * resource, so reordering that resource changes which items are hidden.
     */
    public void configurePopupMenu(PopupMenu popup,boolean method,UserProfileModel p) {
        if (method) {
            if(p.getId().equals(getUserId()) && (p.getProfile_pic_thumbnail() ==null || p.getProfile_pic_thumbnail().trim().equals("")) ){
                popup.getMenu().getItem(1).setVisible(false);
                popup.getMenu().getItem(4).setVisible(false);
            }
        } else {
            if(p.getId().equals(getUserId()) && (p.getCover_pic() ==null || p.getCover_pic().trim().equals("")) ){
                popup.getMenu().getItem(1).setVisible(false);
                popup.getMenu().getItem(4).setVisible(false);
            }
        }
    }

    public void pickImage(boolean method) {
        // With storage permission, the crop library picks and crops in one step. Its results come
        // back with codes 4 (profile) or 3 (cover) straight into handleCropResult, skipping
        // startCrop. Without permission it asks with request code 181 and launches nothing.
        if(ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            if(method)
            {
                // Profile picture: 1:1 with guidelines, with no output URI set, so the library
                // picks where the crop is written.
                CropImage.ActivityBuilder cropBuilder =CropImage.activity();
                cropBuilder.setGuidelines(CropImageView.Guidelines.ON);
                cropBuilder.setAspectRatio(1,1);
                startActivityForResult(cropBuilder.getIntent(getApplicationContext()), 4);
            }
            else
            {
                // Cover: the same settings as startCrop's cover branch, a fixed 3:2 rectangle,
                // plus guidelines.
                CropImage.ActivityBuilder cropBuilder =CropImage.activity();
                cropBuilder.setGuidelines(CropImageView.Guidelines.ON);
                cropBuilder.setFixAspectRatio(true);
                cropBuilder.setAspectRatio(3,2);
                cropBuilder.setCropShape(CropImageView.CropShape.RECTANGLE);
                startActivityForResult(cropBuilder.getIntent(getApplicationContext()), 3);
            }
        }
        else{
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 181);
        }

    }

    @Override
    public boolean hasMoreFields() {
        // Each FieldSource method hands this activity to the matching FieldSourceUtils helper.
        return FieldSourceUtils.hasMoreFields(this);
    }

    @Override
    public boolean isEmptyForm() {
        return FieldSourceUtils.isEmptyForm(this);
    }

    @Override
    public JSONArray getFieldList() {
        return FieldSourceUtils.getFieldList(this);
    }

    @Override
    public boolean containsField(String name) {
        return FieldSourceUtils.containsField(this, name);
    }

    /**
     * Walks tabs and counts only the five types that buildTabFragments turns into pages;
     * position-- returns the tab when the count reaches zero. For example, with tabs [feeds,
     * badge, photos] and position 1: feeds does not match (1 is not 0, and position becomes 0),
     * badge is skipped, and photos matches. A position past the last page returns null.
     */
    private Tab tabForPage(int position) {
        for (Tab t : tabs) {
            switch (t.getType()) {
                case "info": case "users": case "photos": case "feeds": case "suggestions":
                    if (position-- == 0) return t;
            }
        }
        return null;
    }


    /**
     * Serves the prebuilt fragment list by index. FragmentStatePagerAdapter may destroy offscreen
     * fragments and restore their saved state later.
     */
    class ProfilePagerAdapter extends FragmentStatePagerAdapter {
            public List<Fragment> fragments;

            public ProfilePagerAdapter(FragmentManager fm, List<Fragment> fragments) {
                super(fm);
                this.fragments = fragments;
            }

            @Override
            public Fragment getItem(int pos) {
                return fragments.get(pos);
            }

            @Override
            public int getCount() {
                // A null list gives zero pages rather than failing.
                return fragments == null? 0: fragments.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Titles are read from the activity's tabs field, skipping tabs that add no page.
                return (tabs == null)? "" : tabForPage(position).getName();
            }
        }
    }
