/*
 * Runs the screen that creates a new feed channel or edits an existing one, chosen by the "mode"
 * intent extra: "edit" loads a stored channel by id, and any other value starts an empty create
 * form. The done action in the options menu calls saveChannel, which validates the form, posts a
 * JSON body through PostToServerTask and, on success, returns the server result to the caller and
 * finishes. Picture changes go from a popup menu through permission checks to the camera or an
 * image picker, then back through onActivityResult to cropImage and handleCropResult, which loads
 * the image into its view. In create mode a text watcher checks hashtag uniqueness on the server
 * as the user types, and validateCreateForm rejects the form until that check reports unique.
 * dataModified and hasUnsavedChanges decide whether back or the toolbar action closes at once or
 * shows a discard prompt.
 */
package mobi.calrono.app.feeds;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.File;

import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.CircularImageView;
import mobi.calrono.app.util.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewChannelActivity extends FeedBaseActivity implements Animation.AnimationListener
{
    RadioButton orgRadio;

    /**
     * Result code for a successful creation. Its value 1 is the same number that the edit and
     * delete-picture paths pass to setResult, so the caller receives 1 in all three cases.
     */
    public static int RESULT_CHANNEL_CREATED = 1;
    /**
     * Shown by setError on invalid fields. onCreate gives it 50x50 bounds, because setError with a
     * drawable needs the bounds to be set already.
     */
    private Drawable errorIcon;

    LinearLayout adminLayout;

    private ProgressDialog progressDialog;
    LinearLayout inviteLayout;
    LinearLayout hashtagSection;
    TextView categoryText;
    EditText hashtagInput;
    EditText nameInput;
    EditText descriptionInput;
    LinearLayout uploadLayout;
    CircularImageView profileImage2;
    ImageView coverImage2;
    LinearLayout categorySection;
    LinearLayout privacyLayout;
    TextView adminCountText;
    ImageView hashtagStatusIcon;
    ProgressBar hashtagProgress;
    ViewPager coverPager;
    ImageView radioOneIcon;
    ImageView radioTwoIcon;
    Animation zoomInAnimation;

    /**
     * Request codes for onActivityResult. Each value (1, 2, 4, 5, 7, 8, 10, 11) is distinct, so
     * the if-chain there can never match two branches.
     */
    public static int REQUEST_PICK_COVER = 1;
    public static int REQUEST_PICK_PROFILE = 2;
    public static int REQUEST_SELECT_ADMINS = 4;
    public static int REQUEST_SELECT_CATEGORY = 5;
    public static int REQUEST_CROP_COVER= 7;
    public static int REQUEST_CROP_PROFILE= 8;
    static int REQUEST_CAPTURE_COVER= 10;
    static int REQUEST_CAPTURE_PROFILE= 11;


    /**
     * "edit" or the create value from the intent. It is dereferenced with no null check, so
     * callers must always send the extra. It is also saved and restored across recreation.
     */
    String mode;
    /**
     * Set in onCreate when a saved Bundle exists. onResume then restores dataModified and mode
     * from savedState once and clears this flag.
     */
    private boolean hasSavedState;
    private Bundle savedState;
    /**
     * Local channel store. The edit save and picture deletion use it to persist the server's
     * updated channel.
     */
    ChannelStore channelList;

    /**
     * Local picture URIs. When set, saveChannel sends them in place of a default cover index, and
     * handleCropResult loads them into the image views.
     */
    Uri profileUri;
    Uri coverUri;
    /**
     * Output location handed to the camera. It is kept in a field because onActivityResult needs
     * it to start the crop after the capture returns.
     */
    Uri cameraImageUri;
    private LinearLayout deleteButton;
    String channelId;
    /**
     * Channel being edited. In create mode it wraps an empty JSON object so the picture menu can
     * still call its getters.
     */
    FeedChannel channelInfo;

    /**
     * Extra admin user ids from the admin picker. Creation copies this array and appends the
     * current user, so the field itself never holds that id.
     */
    JSONArray adminIds = new JSONArray();
    /**
     * Set only after a picture deletion succeeds. prepareResult then returns result 1 with the
     * edited fields, not RESULT_CANCELED.
     */
    boolean pictureChanged = false;
    /**
     * Holds the isProfile flag of the pending camera or gallery action. It is stored first so the
     * action can resume after an asynchronous permission prompt.
     */
    boolean isCoverTarget;
    /**
     * Tracks edits for the discard prompt. It is set by typing in the name or description, by
     * opening the category picker and by any crop result.
     */
    boolean dataModified;
    /**
     * Most recent hashtag check. It is kept so a newer keystroke can cancel a request that is
     * still running.
     */
    private PostToServerTask hashtagCheckTask;
    /**
     * Stays false until the latest hashtag check answers with unique=true. It is reset to false
     * before each new request, so saving is blocked while a check is pending.
     */
    boolean hashtagUnique = false;

    /**
     * Name, description and category as sent in the last edit save. prepareResult reads them with
     * optString, which gives "" for keys never written.
     */
    JSONObject fieldChanges = new JSONObject();
    JSONObject urlChanges = new JSONObject();

    @Override
    public String getScreenName() {
        return AppConstants.ModuleKeys.feedsModule;
    }

    /**
     * Toolbar action. It hides the keyboard, sets the activity result, then either closes or asks
     * whether to discard the changes.
     */
    private View.OnClickListener createDoneListener()
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                // The result is set before any finish, so the caller gets the picture-deletion
                // result even when the user leaves without saving.
                prepareResult();
                if (hasUnsavedChanges())
                {
                    finish();
                }
                else
                {
                    FeedViewUtils.showDiscardDialog(NewChannelActivity.this);
                }
            }
        };
    }

    // Returns true when the screen can be left without asking the user to discard changes.
    public boolean hasUnsavedChanges() {
        // In edit mode only the dataModified flag counts. For example, a name typed and then
        // restored to the original still counts as a change.
        if (mode.equals("edit")) {
            return dataModified == false;
        }

        // In create mode the screen counts as untouched only if every text is blank, the category
        // still shows its placeholder and no picture URI is set. For example, a name of "News"
        // makes the inner OR true, so this returns false and the discard dialog appears.
        return !(!nameInput.getText().toString().trim().equals("") ||
                !hashtagInput.getText().toString().trim().equals("") ||
                !descriptionInput.getText().toString().trim().equals("") ||
                !categoryText.getText().toString().trim().equals(getString(R.string.select_category)) ||
                profileUri != null ||
                coverUri != null
        );
    }

    /**
     * Checks hashtag, name and category in that order. Each invalid field gets an error icon, and
     * focus goes to the first invalid field only, because ret is tested before it is cleared.
     */
    public boolean validateCreateForm() {

        boolean ret = true;

        // A hashtag needs at least two trimmed characters. For example, "a" fails as required,
        // while "ab" passes this test but still fails as not unique until the server check
        // confirms it.
        if (hashtagInput.getText().toString().trim().length() <= 1) {
            ret = false;
            hashtagInput.requestFocus();
            hashtagInput.setError(getString(R.string.field_required), errorIcon);
        } else if (!hashtagUnique) {
            ret = false;
            hashtagInput.requestFocus();
            hashtagInput.setError(getString(R.string.not_unique), errorIcon);
        }

        if (nameInput.getText().toString().trim().equals("")) {
            // For example, with a valid hashtag, an empty name and no category, focus lands on the
            // name, and the category only receives its error text.
            if (ret) {
                nameInput.requestFocus();
            }
            ret = false;
            nameInput.setError(getString(R.string.field_required), errorIcon);
        }

        // The category counts as missing while its text still equals the select_category
        // placeholder string.
        if (categoryText.getText().toString().trim().equals(getString(R.string.select_category))) {
            if (ret) {
                categoryText.requestFocus();
            }
            ret = false;
            categoryText.setError(getString(R.string.field_required), errorIcon);
        }

        // A single toast summarises all failures, whatever the number of fields that failed.
        if (!ret) {
            Toast.makeText(getApplicationContext(), getString(R.string.fill_madatory_fields_prompt), Toast.LENGTH_LONG).show();
        }

        return ret;

    }


    /**
     * Only sent when isOrgChannelAllowed is true; otherwise the privacy key is left out of the
     * create request.
     */
    public String getPrivacy() {
        return orgRadio.isChecked() ? "organization" : "public";
    }

    /**
     * Edit validation skips the hashtag, which is read-only in edit mode. An empty name fails with
     * no message, and an untouched category placeholder fails with a toast.
     */
    public boolean validateEditForm() {
        if (nameInput.getText().toString().trim().equalsIgnoreCase("")) {
            return false;
        } else if (categoryText.getText().toString().equalsIgnoreCase(getString(R.string.select_category))) {
            Toast.makeText(getApplicationContext(), getString(R.string.select_category), Toast.LENGTH_LONG).show();
            return false;
        } else if (categoryText.getText().toString().trim().equalsIgnoreCase(getString(R.string.select_category))) {
            return false;
        }
        return true;
    }

    /**
     * Decides what the caller gets on leaving without saving. In edit mode with a deleted picture
     * it returns code 1 with the fields of the last edit save; every other case returns
     * RESULT_CANCELED.
     */
    public void prepareResult() {
        if (mode.equalsIgnoreCase("edit")) {
            if (pictureChanged) {
                Intent intent = new Intent();
                intent.putExtra("name", fieldChanges.optString("name"));
                intent.putExtra("description", fieldChanges.optString("description"));
                intent.putExtra("category", fieldChanges.optString("category"));
                // The url extra is added only when urlChanges holds at least one entry.
                if (urlChanges.length() > 0) {
                    intent.putExtra("url", urlChanges.toString());
                }
                setResult(1, intent);
            } else {
                setResult(RESULT_CANCELED);
            }
        } else {
            setResult(RESULT_CANCELED);
        }

    }

    /**
     * Entry point of the done button. It validates for the current mode, builds the request body
     * and posts it asynchronously. The result and finish happen later in the callback, not here.
     */
    private void saveChannel() {

        boolean success;
        if (mode.equalsIgnoreCase("edit")) {

            success = validateEditForm();

            if (success) {
                JSONObject data = new JSONObject();
                try {

                    data.put("name", nameInput.getText().toString());
                    if (profileUri != null) {
                        data.put("profile_pic_thumbnail", profileUri);
                    }
                    if (coverUri != null) {
                        data.put("cover_pic", coverUri);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inScaled = false;
                    } else {
                        // With no custom cover, the index of the selected default cover page (0 or
                        // 1) is sent in its place.
                        data.put("cover_pic_id", coverPager.getCurrentItem());
                    }
                    if (!descriptionInput.getText().toString().trim().equalsIgnoreCase(""))
                        data.put("description", descriptionInput.getText().toString());
                    data.put("hashtag", hashtagInput.getText().toString().trim());
                    data.put("category", categoryText.getText().toString());

                    JSONObject params = new JSONObject();
                    // The edit endpoint is the channel collection URL plus the channel id, for
                    // example baseUrl + "feeds/{accountId}/{userId}/channel/{channelId}/".
                    params.put("url", AppConstants.baseUrl + "feeds/" + accountDetails.optString("accountId") + "/" + accountDetails.optString("userId") + "/channel/" + channelId + "/");
                    params.put("data", data);
                    // These are recorded before the request is sent, so prepareResult reports them
                    // even if the update later fails.
                    CalronoHelper.putSafe(fieldChanges, "name", nameInput.getText().toString());
                    CalronoHelper.putSafe(fieldChanges, "description", descriptionInput.getText().toString());
                    CalronoHelper.putSafe(fieldChanges, "category", categoryText.getText().toString());

                    String channelName = nameInput.getText().toString();
                    AlertDialog updateProgress = FeedViewUtils.showUpdateDialog(this, getString(R.string.updating));

                    PostToServerTask updateTask = new PostToServerTask(getApplicationContext(), new PostCallback() {
                        @Override
                        public void onResult(String result, int status) {

                            // Anything other than HTTP 200, or a body whose success flag is false,
                            // gives the same edit-failed toast and keeps the screen open.
                            if (status == 200) {
                                JSONObject resultObject = CalronoHelper.parseJson(result);
                                if (resultObject.optBoolean("success")) {
                                    JSONArray data = new JSONArray();
                                    data.put(resultObject.optJSONObject("result"));

                                    // The returned channel is written to the local store in two
                                    // ways: an update of the existing record, and an insert of a
                                    // one-element array.
                                    channelList.update(new FeedChannel(resultObject.optJSONObject("result")));
                                    channelList.insertAllAsync(data);
                                    Toast.makeText(getApplicationContext(), getString(R.string.channel_edit_successful), Toast.LENGTH_LONG).show();

                                    Intent intent = new Intent();
                                    intent.putExtra("data", resultObject.optJSONObject("result").toString());
                                    // Code 1 with the server's result object lets the caller
                                    // refresh its copy of the channel.
                                    setResult(1, intent);
                                    finish();
                                } else {
                                    Toast.makeText(getApplicationContext(), getString(R.string.channel_edit_failed), Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.channel_edit_failed), Toast.LENGTH_LONG).show();
                            }

                            // Runs on every callback path, so the updating dialog closes whether
                            // the save succeeded or failed.
                            updateProgress.dismiss();
                        }
                    }, 2, accountDetails.optString("accountId"));

                    updateTask.execute(params);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else {
            success = validateCreateForm();
            if (success) {
                final JSONObject data = new JSONObject();
                try {
                    showCreatingDialog();
                    // Copies adminIds by re-parsing its string form, so adding the current user
                    // below leaves the field unchanged. For example, ["u2"] becomes ["u2", userId]
                    // in the request only.
                    JSONArray admins = new JSONArray(adminIds.toString());
                    admins.put(accountDetails.optString("userId"));
                    data.put("name", nameInput.getText().toString());
                    data.put("admin", true);

                    if (profileUri != null) {
                        data.put("profile_pic_thumbnail", profileUri);
                    }
                    if (coverUri != null) {
                        data.put("cover_pic", coverUri);
                    } else {
                        data.put("cover_pic_id", coverPager.getCurrentItem());
                    }
                    if (!descriptionInput.getText().toString().trim().equalsIgnoreCase(""))
                        data.put("description", descriptionInput.getText().toString());
                    data.put("category", categoryText.getText().toString());
                    data.put("hashtag", hashtagInput.getText().toString().trim());
                    // A new channel starts with the creator as its one follower, already
                    // following.
                    data.put("followers", 1);
                    data.put("admins", admins);
                    data.put("following", true);

                    if (this.isOrgChannelAllowed()) {
                        data.put("privacy", this.getPrivacy());
                    }

                    final JSONObject params = new JSONObject();
                    // Creation posts to the channel collection URL, with no channel id.
                    params.put("url", AppConstants.baseUrl + "feeds/" + accountDetails.optString("accountId") + "/" + accountDetails.optString("userId") + "/channel/");
                    params.put("data", data);

                    String tempId = AppDatabase.getInstance(getApplicationContext()).generateUuid();
                    // The data object fetched here is the same one built above, so the temp id
                    // from AppDatabase.generateUuid goes into the body that is sent.
                    CalronoHelper.putSafe(params.optJSONObject("data"), "temp_id", tempId);

                    PostToServerTask creationTask = new PostToServerTask(getApplicationContext(), new PostCallback() {
                        @Override
                        public void onResult(String result, int status) {

                            // A non-200 status shows nothing and only closes the progress dialog,
                            // so the user stays on the form.
                            if (status == 200) {
                                JSONObject resultObject = CalronoHelper.parseJson(result);
                                if (resultObject.optBoolean("success")) {
                                    Intent intent = new Intent();
                                    intent.putExtra("data", resultObject.toString());
                                    setResult(RESULT_CHANNEL_CREATED, intent);
                                    finish();
                                } else {
                                    // A failure with a server reason shows that reason and closes
                                    // the screen. A failure with no reason shows a generic error
                                    // and keeps the form open for another try.
                                    if (resultObject.has("reason")) {
                                        Toast.makeText(getApplicationContext(), resultObject.optString("reason"), Toast.LENGTH_LONG).show();
                                        NewChannelActivity.this.finish();
                                    } else {
                                        Toast.makeText(getApplicationContext(), getString(R.string.errorToast), Toast.LENGTH_LONG).show();
                                    }
                                }

                            }
                            // Closes the creating dialog on every path that reaches the callback.
                            dismissProgress();
                        }
                    }, 2, accountDetails.optString("accountId"));

                    creationTask.execute(params);
                } catch (Exception e) {
                }

            }

        }

    }

    /**
     * Picks the cache-file name by crop request code: "cover_cropped" for covers and "cropped" for
     * profiles, each followed by FeedViewUtils' timestamp.
     */
    private void cropImage(Uri source, int requestCode) {
        if (requestCode == REQUEST_CROP_COVER) {
            Uri.fromFile(new File(getCacheDir(), "cover_cropped" + FeedViewUtils.getTimestampForFile()));
        } else {
            Uri.fromFile(new File(getCacheDir(), "cropped" + FeedViewUtils.getTimestampForFile()));
        }
    }

    /**
     * Loads the cropped cover or profile URI into its view with a scaled background loader. Other
     * request codes do nothing.
     */
    private void handleCropResult(int resultCode, int requestCode, Intent data) {
        // Set before the result check, so a cancelled crop still counts as a change for the
        // discard prompt.
        dataModified = true;
        if (resultCode == RESULT_OK) {

            if (requestCode == REQUEST_CROP_COVER) {
                FeedViewUtils.ScaledBitmapLoader bitmapLoader = new FeedViewUtils.ScaledBitmapLoader(getApplicationContext(), coverImage2);
                bitmapLoader.execute(coverUri);
            } else if (requestCode == REQUEST_CROP_PROFILE) {
                FeedViewUtils.ScaledBitmapLoader bitmapLoader = new FeedViewUtils.ScaledBitmapLoader(getApplicationContext(), profileImage2);
                bitmapLoader.execute(profileUri);
            }

        }
    }

    /**
     * Asks for confirmation before removing the current profile or cover picture from the server.
     */
    public void confirmDeletePicture(final boolean isProfile) {
        FeedViewUtils.showDialogSafely(this, getString(R.string.delete_assurance_prompt), R.drawable.icon_delete_header, getResources().getColor(R.color.logout_header), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deletePicture(isProfile);
                // Hides the shared FeedViewUtils dialog, which showDialogSafely is expected to
                // have just shown.
                FeedViewUtils.currentDialog.hide();
            }
        }, null, getString(R.string.delete));

    }

    /**
     * Posts to a delete-profile-picture or delete-cover-picture endpoint for this channel. On
     * success it clears the picture in the view, in channelInfo and in the local store.
     */
    public void deletePicture(final boolean isProfile) {
        String url;
        if (isProfile) {
            url = AppConstants.baseUrl + "feeds/" + accountDetails.optString("accountId") + "/" + accountDetails.optString("userId") + "/delete-profile-picture/channel/" + channelId + "/";
        } else {
            url = AppConstants.baseUrl + "feeds/" + accountDetails.optString("accountId") + "/" + accountDetails.optString("userId") + "/delete-cover-picture/channel/" + channelId + "/";
        }


        JSONObject params = new JSONObject();
        CalronoHelper.putSafe(params, "url", url);

        PostToServerTask deleteUserTask = new PostToServerTask(getApplicationContext(), new PostCallback() {
            @Override
            public void onResult(String result, int status) {
                if (status == 200) {
                    JSONObject resultObject = CalronoHelper.parseJson(result);
                    if (resultObject.optBoolean("success")) {

                        pictureChanged = true;

                        // Which picture is cleared follows the server's "pic" field, not the
                        // isProfile argument. A success with any other "pic" value changes nothing
                        // but pictureChanged.
                        if (resultObject.optString("pic").equals("cover")) {
                            coverImage2.setImageBitmap(null);
                            coverImage2.setTag(null);
                            channelInfo.setCoverPic("");
                            // With the custom cover gone, the pager moves to the stored default
                            // cover index so a default image shows again.
                            coverPager.setCurrentItem(channelInfo.getCoverPicId());
                            channelList.update(channelInfo);
                            // Sets code 1 right away, so closing the screen by any route still
                            // tells the caller the channel changed.
                            setResult(1, new Intent());
                        } else if (resultObject.optString("pic").equals("profile")) {
                            profileImage2.setTag(null);
                            profileImage2.setImageResource(R.drawable.icon_channel);
                            channelInfo.setProfilePicOriginal("");
                            channelInfo.setProfilePicThumbnail("");
                            channelList.update(channelInfo);
                            setResult(1, new Intent());
                        }
                    }
                }
            }

        }, 1, accountDetails.optString("accountId"));

        deleteUserTask.execute(params);

    }

    /**
     * Opens the picture action popup for the profile picture (isProfile true) or the cover.
     */
    public void showPictureMenu(View v, boolean isProfile, ImageView imageView) {
        showPicturePopup(v, isProfile, imageView);
    }

    /**
     * Builds a popup from R.menu.profile_popup whose items view, take, update or delete the
     * picture. The update action stores the target first, because pickPicture may have to wait for
     * a permission grant.
     */
    private boolean showPicturePopup(View v, final boolean isProfile, final ImageView image) {

        PopupMenu popup = new PopupMenu(this, v);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.view_image:
                        FeedViewUtils.openFullScreenImage(NewChannelActivity.this, isProfile, image);
                        return true;
                    case R.id.take_picture:
                        takePicture(isProfile);
                        return true;
                    case R.id.update_picture:
                        isCoverTarget = isProfile;
                        pickPicture();

                        return true;
                    case R.id.delete_picture:
                        confirmDeletePicture(isProfile);
                        return true;
                    default:
                        return false;
                }

            }
        });

        popup.inflate(R.menu.profile_popup);

        // Runs after inflate, because configurePictureMenu hides items by their position in the
        // inflated menu.
        configurePictureMenu(popup, isProfile);

        popup.show();

        // Always returns false. The popup is shown as a side effect, and callers ignore the value.
        return false;
    }

    /**
     * Hides menu items by position. Items 0 and 1 are always hidden, and item 4 is hidden when the
     * chosen picture is empty, so nothing is offered for a picture that isn't there.
     */
    public void configurePictureMenu(PopupMenu popupMenu, boolean isProfile) {

        MenuItem viewItem = popupMenu.getMenu().getItem(0);
        viewItem.setVisible(false);

        MenuItem deleteItem = popupMenu.getMenu().getItem(1);
        deleteItem.setVisible(false);

        if (isProfile) {
            if (channelInfo.getProfilePicThumbnail().equals("")) {
                popupMenu.getMenu().getItem(4).setVisible(false);
            }
        } else {
            if (channelInfo.getCoverPic().equals("")) {
                popupMenu.getMenu().getItem(4).setVisible(false);
            }
        }

    }

    /**
     * Opens the camera for the profile (true) or cover picture. On Android 6.0 and later it first
     * asks for the CAMERA runtime permission when that isn't granted.
     */
    private void takePicture(boolean isProfile) {
        // Stored before the permission request, because onRequestPermissionsResult reads this flag
        // to resume with the right target.
        this.isCoverTarget = isProfile;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                int REQUEST_CODE = 121;
                String[] PERMISSIONS = {android.Manifest.permission.CAMERA};
                // Code 121 is matched in onRequestPermissionsResult, which opens the camera once
                // the permission is granted.
                ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_CODE);
            } else {
                launchCamera(isProfile);
            }
        } else {
            launchCamera(isProfile);
        }
    }

    /**
     * Starts an image capture that writes the full image to a new URI from
     * FeedViewUtils.createImageUri. The request code records whether the shot is for the profile
     * (11) or the cover (10).
     */
    private void launchCamera(boolean isProfile) {
        Intent intent;
        intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraImageUri = null;
        // A fresh URI for each capture, so the next crop reads this shot and not an older one.
        cameraImageUri = FeedViewUtils.createImageUri(getApplicationContext());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
        if (isProfile) {
            startActivityForResult(intent, REQUEST_CAPTURE_PROFILE);
        } else {
            startActivityForResult(intent, REQUEST_CAPTURE_COVER);
        }
    }

    /**
     * Routes by the stored flag to one of two permission helpers. Both check read-storage access
     * and then open the image picker.
     */
    private void pickPicture() {
        if (isCoverTarget) {
            requestCoverPermission();
        } else {
            requestProfilePermission();
        }
    }

    /**
     * Without read-storage permission it asks with code 181, and onRequestPermissionsResult calls
     * pickPicture again on grant. With permission it opens the picker with a request code chosen
     * by the stored flag.
     */
    private void requestProfilePermission() {
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            int REQUEST_CODE = 181;
            String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_CODE);
        } else {
            // isCoverTarget holds the popup's isProfile flag.
            FeedViewUtils.openImagePicker(this, isCoverTarget ? REQUEST_PICK_PROFILE : REQUEST_PICK_COVER, false);
        }
    }

    /**
     * Works like requestProfilePermission: the same code 181, the same permission and the same
     * picker request code, both chosen by the stored flag.
     */
    private void requestCoverPermission() {
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            int REQUEST_CODE = 181;
            String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_CODE);
        } else {
            // isCoverTarget holds the popup's isProfile flag.
            FeedViewUtils.openImagePicker(this, isCoverTarget ? REQUEST_PICK_PROFILE : REQUEST_PICK_COVER, false);
        }
    }

    /**
     * Resumes the camera (121) or picker (181) flow after the user answers a permission prompt. A
     * denial simply drops the action.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 121: {
                // grantResults can be empty when the prompt is interrupted, so the length is
                // checked before the first entry is read.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchCamera(isCoverTarget);
                }
                break;
            }
            case 181: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickPicture();
                }
                break;
            }
        }
    }

    /**
     * Scans the account permissions from FeedViewUtils for the "org_channel" entry. A null list,
     * or one without that entry, returns false.
     */
    public boolean isOrgChannelAllowed() {
        JSONArray permissions = FeedViewUtils.getPermissions(getApplicationContext());
        if (permissions != null) {
            for(int i = 0; i < permissions.length(); i++) {
                if (permissions.optString(i).equals("org_channel")) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Dispatches returns from the admin picker, the category picker, the gallery, the camera and
     * the crop step. A picked or captured image is sent on to cropImage, and a crop result goes to
     * handleCropResult.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SELECT_ADMINS) {

            if (resultCode == 1) {
                // Only a positive count replaces adminIds. A return with count 0 keeps the earlier
                // selection and its displayed count.
                int count = data.getIntExtra("count", 0);
                if (count > 0) {
                    try {
                        adminIds = new JSONArray(data.getStringExtra("selectedId"));
                        adminCountText.setText(String.valueOf(adminIds.length()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (requestCode == REQUEST_SELECT_CATEGORY) {
            if (resultCode == 1) {
                String category = data.getStringExtra("category");

                if (category != null) {
                    // Clears the required-field error left by validateCreateForm and shows the
                    // chosen category in the normal text colour in place of the placeholder.
                    categoryText.setError(null);
                    categoryText.setText(data.getStringExtra("category"));
                    categoryText.setTextColor(Color.parseColor("#323232"));
                }
            }
        } else if (requestCode == REQUEST_PICK_COVER && resultCode == Activity.RESULT_OK) {

            // The gallery result carries the picked image in its data URI.
            cropImage(data.getData(), REQUEST_CROP_COVER);

        } else if (requestCode == REQUEST_PICK_PROFILE && resultCode == Activity.RESULT_OK) {

            cropImage(data.getData(), REQUEST_CROP_PROFILE);

        } else if (requestCode == REQUEST_CAPTURE_COVER && resultCode == Activity.RESULT_OK) {

            // The camera writes to cameraImageUri, so that field is used here, not the result
            // intent.
            cropImage(cameraImageUri, REQUEST_CROP_COVER);

        } else if (requestCode == REQUEST_CAPTURE_PROFILE && resultCode == Activity.RESULT_OK) {

            cropImage(cameraImageUri, REQUEST_CROP_PROFILE);

        } else if (requestCode == REQUEST_CROP_COVER || requestCode == REQUEST_CROP_PROFILE) {

            // Reached for any crop result code; handleCropResult checks for RESULT_OK itself.
            handleCropResult(resultCode, requestCode, data);
        }
    }

    /**
     * Same rule as the toolbar action: set the result, then leave at once only when nothing would
     * be lost.
     */
    @Override
    public void onBackPressed()
    {
        prepareResult();
        if (hasUnsavedChanges())
        {
            super.onBackPressed();
        }
        else
        {
            FeedViewUtils.showDiscardDialog(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Closes before any layout is set when feeds are disabled for this account, so none of the
        // views below exist in that case.
        if (DocumentHelper.hasFeedsDisabled(getApplicationContext(), getAccountId())) {
            finish();
            return;
        }

        setContentView(R.layout.feed_new_channel);

        // Bounds of 50x50 are set once here and reused by every setError call in the validators.
        errorIcon = getResources().getDrawable(R.drawable.dialog_error_icon );
        errorIcon.setBounds(0, 0, 50, 50);

        mode = getIntent().getStringExtra("mode");
        dataModified = false;
        channelList = new ChannelStore(getApplicationContext());

        toolbar = (Toolbar) this.findViewById(R.id.tool_bar);
        RelativeLayout coverPicLayout = (RelativeLayout) findViewById(R.id.coverPicLayout);

        categoryText = (TextView) findViewById(R.id.tvCategory);
        TextView txtApplicantName = (TextView) findViewById(R.id.txtApplicantName);
        nameInput = (EditText) findViewById(R.id.etChannel);
        hashtagInput = (EditText) findViewById(R.id.etTag);
        descriptionInput = (EditText) findViewById(R.id.etDescription);
        inviteLayout = (LinearLayout) findViewById(R.id.inviteLayout);
        hashtagSection = (LinearLayout) findViewById(R.id.hTagLayout);
        adminLayout = (LinearLayout) findViewById(R.id.adminSection);
        coverImage2 = (ImageView) findViewById(R.id.coverPic);
        profileImage2 = (CircularImageView) findViewById(R.id.profilePic);
        categorySection = (LinearLayout) findViewById(R.id.categorySection);
        TextView inviteCountText = (TextView) findViewById(R.id.inviteCount);
        adminCountText = (TextView) findViewById(R.id.adminCount);
        hashtagStatusIcon = (ImageView) findViewById(R.id.ivtagStatus);
        hashtagProgress = (ProgressBar) findViewById(R.id.progressBar1);
        radioOneIcon = (ImageView) findViewById(R.id.img1);
        radioTwoIcon = (ImageView) findViewById(R.id.img2);
        uploadLayout = (LinearLayout) findViewById(R.id.uploadSection);
        privacyLayout = (LinearLayout) findViewById(R.id.privacySection);
        orgRadio = (RadioButton) findViewById(R.id.rbOrg);
        RadioButton pubRadio = (RadioButton) findViewById(R.id.rbPub);

        coverPager = (ViewPager) findViewById(R.id.viewPager);
        zoomInAnimation = AnimationUtils.loadAnimation(this, R.anim.zoom_in);
        zoomInAnimation.setAnimationListener(this);

        // Privacy choice is shown only to accounts with the org_channel permission. The edit
        // branch below hides it whatever that permission says.
        privacyLayout.setVisibility((isOrgChannelAllowed() ? View.VISIBLE : View.GONE));

        coverPager.setAdapter(new ChannelPagerAdapter(getSupportFragmentManager()));
        coverPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Two cover pages only: page 0 lights the first indicator, and any other position
                // lights the second.
                if (position == 0) {
                    radioOneIcon.setImageResource(R.drawable.icon_radio_on);
                    radioTwoIcon.setImageResource(R.drawable.icon_radio_off);
                } else {
                    radioOneIcon.setImageResource(R.drawable.icon_radio_off);
                    radioTwoIcon.setImageResource(R.drawable.icon_radio_on);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Edit mode loads the channel before the listeners below are attached.
        if (mode.equalsIgnoreCase("edit")) {

            channelId = getIntent().getStringExtra("channel_id");
            loadChannel();
            // Privacy is hidden in edit mode.
            privacyLayout.setVisibility(View.GONE);

            setupToolbar(getString(R.string.edit_channel), createDoneListener());

        } else {

            channelInfo = new FeedChannel(new JSONObject());

            // The uniqueness watcher is attached only in create mode, so filling the hashtag from
            // the stored channel in loadChannel sends no check.
            hashtagInput.addTextChangedListener(hashtagWatcher);

            setupToolbar(getString(R.string.new_channel), createDoneListener());

        }


        hashtagSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hashtagInput.requestFocus();
            }
        });

        categorySection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(NewChannelActivity.this, ChannelCategory.class);
                intent.putExtra("accountDetailsDto", accountDetails.toString());
                intent.putExtra("category", categoryText.getText().toString());
                startActivityForResult(intent, REQUEST_SELECT_CATEGORY);
                // Opening the category picker counts as a change even if the user returns without
                // choosing.
                dataModified = true;
            }
        });

        uploadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPictureMenu(view, false, coverImage2);
            }
        });

        profileImage2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPictureMenu(view, true, coverImage2);
            }
        });

        // The Bundle is kept so onResume can restore dataModified and mode after recreation.
        if (savedInstanceState != null) {
            this.hasSavedState = true;
            this.savedState = savedInstanceState;
        } else {
            this.hasSavedState = false;
        }

        // Attached last, so the texts filled in by loadChannel don't mark the form as modified.
        // The hashtag field isn't watched for changes.
        descriptionInput.addTextChangedListener(dataWatcher);
        nameInput.addTextChangedListener(dataWatcher);

    }

    /**
     * On each hashtag edit it sends a uniqueness check for the trimmed text, replacing any request
     * still running. It shows a spinner until the callback sets a tick or a cross. An empty field
     * cancels the check and hides both.
     */
    private TextWatcher hashtagWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            try {
                if (hashtagInput.getText().toString().trim().length() > 0) {
                    JSONObject data = new JSONObject();
                    CalronoHelper.putSafe(data, "hashtag", hashtagInput.getText().toString().trim());

                    JSONObject params = new JSONObject();
                    // In edit mode the channel id is added to the check URL. That branch is unused
                    // while the watcher is only attached in create mode.
                    if (mode.equalsIgnoreCase("edit")) {
                        CalronoHelper.putSafe(params, "url", AppConstants.baseUrl+"feeds/"+accountDetails.optString("accountId")+"/"+accountDetails.optString("userId")+"/hashtag/"+channelId+"/");
                    } else {
                        CalronoHelper.putSafe(params, "url", AppConstants.baseUrl+"feeds/"+accountDetails.optString("accountId")+"/"+accountDetails.optString("userId")+"/hashtag/");
                    }
                    CalronoHelper.putSafe(params, "data", data);

                    // Cancels only a task that hasn't finished. For example, typing "ab" then
                    // "abc" quickly cancels the "ab" check if it is still running.
                    if (hashtagCheckTask != null && hashtagCheckTask.getStatus() != AsyncTask.Status.FINISHED) {
                        hashtagCheckTask.cancel(true);
                    }
                    // Cleared before sending, so a save in the gap before the answer fails as not
                    // unique.
                    hashtagUnique = false;

                    hashtagCheckTask = new PostToServerTask(getApplicationContext(), new PostCallback() {
                        @Override
                        public void onResult(String result, int status) {

                            if (status == 200) {
                                JSONObject resultObject = CalronoHelper.parseJson(result);
                                // Only an explicit unique=true allows saving. A failed response or
                                // a non-200 status marks the hashtag as not unique and shows a
                                // cross.
                                if (resultObject.optBoolean("success")) {
                                    hashtagUnique = resultObject.optBoolean("unique");
                                    if (resultObject.optBoolean("unique")) {
                                        hashtagStatusIcon.setImageResource(R.drawable.icon_tick);
                                    } else {
                                        hashtagStatusIcon.setImageResource(R.drawable.icon_cross);
                                    }
                                } else {
                                    hashtagUnique = false;
                                    hashtagStatusIcon.setImageResource(R.drawable.icon_cross);
                                }
                            } else {
                                hashtagUnique = false;
                                hashtagStatusIcon.setImageResource(R.drawable.icon_cross);
                            }

                            hashtagProgress.setVisibility(View.GONE);
                            hashtagStatusIcon.setVisibility(View.VISIBLE);
                        }
                    }, 2, accountDetails.optString("accountId"));
                    // The spinner replaces the status icon until the callback swaps them back.
                    hashtagCheckTask.execute(params);
                    hashtagProgress.setVisibility(View.VISIBLE);
                    hashtagStatusIcon.setVisibility(View.GONE);
                } else {
                    // An empty hashtag stops any pending check. hashtagUnique is left as it was,
                    // but validateCreateForm rejects an empty hashtag anyway.
                    if (hashtagCheckTask != null) {
                        hashtagCheckTask.cancel(true);
                    }
                    hashtagProgress.setVisibility(View.GONE);
                    hashtagStatusIcon.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                Log.e("IOException", e.getMessage());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Marks the form as changed on any edit of the name or description.
     */
    private TextWatcher dataWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            dataModified = true;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Puts the done or update action view into the toolbar and wires it to saveChannel. This is
     * the only path that saves.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.filter_page_menu, menu);

        MenuItem item = menu.findItem(R.id.action_done);

        // The action uses a custom view, so its text colour comes from the theme config and not
        // the menu resources.
        final TextView menuItemText = (TextView) item.getActionView().findViewById(R.id.menuItemText);
        menuItemText.setTextColor(themeConfig.titleColor);

        if (mode.equalsIgnoreCase("edit")) {
            menuItemText.setText(getString(R.string.update));
            getContentHelper().setStyledTitle(getString(R.string.channel_info));
        } else {
            menuItemText.setText(getString(R.string.done));
            getContentHelper().setStyledTitle(getString(R.string.new_channel));
        }

        menuItemText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveChannel();
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Dismisses the shared FeedViewUtils dialog if it is still showing, so it isn't left attached
     * to a destroyed activity. Any error during this is printed and ignored.
     */
    @Override
    protected void onDestroy() {
        try {
            AlertDialog currentDialog = FeedViewUtils.currentDialog;
            if (currentDialog != null) {
                if (currentDialog.isShowing()) {
                    FeedViewUtils.currentDialog.dismiss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    /**
     * A dialog that can't be cancelled, shown while a creation request runs. It is closed by
     * dismissProgress from the creation callback.
     */
    private void showCreatingDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.create_channel));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Checks for null, because the dialog is created only in the create path.
     */
    private void dismissProgress() {
        if(progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Supplies the two default cover images. The page index is the cover_pic_id sent when no
     * custom cover is picked.
     */
    class ChannelPagerAdapter extends FragmentPagerAdapter {

        public ChannelPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {

            ChannelImageFragment imageFragment = new ChannelImageFragment();
            // Page 0 shows default_channel, and any other position shows default_channel_two.
            if (pos == 0) {
                imageFragment.imageResId = R.drawable.default_channel;
            } else {
                imageFragment.imageResId = R.drawable.default_channel_two;
            }


            return imageFragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

    }

    /**
     * Restores the saved flags once after recreation, then clears hasSavedState so later resumes
     * keep the current values.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        if (this.hasSavedState) {
            this.dataModified = savedState.getBoolean("dataModified");
            this.mode = savedState.getString("mode");
            this.hasSavedState = false;
        }
    }

    /**
     * Saves the change flag and the mode so recreation keeps both the discard prompt behaviour and
     * the edit or create branch.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("dataModified", dataModified);
        outState.putString("mode", mode);
        super.onSaveInstanceState(outState);
    }

    /**
     * Restores the same two values earlier than onResume. A missing dataModified key defaults to
     * false.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        if (savedState != null) {
            this.dataModified = savedState.getBoolean("dataModified", false);
            this.mode = savedState.getString("mode");
        }
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    /**
     * Fills the form from the locally stored channel with id channelId, shows stored pictures or
     * the saved default cover page, and hides the create-only sections.
     */
    public void loadChannel() {

        channelInfo = new ChannelStore(getApplicationContext()).findById(channelId);

        nameInput.setText(channelInfo.getName());
        // The hashtag is read-only when editing, and validateEditForm never checks it.
        hashtagInput.setEnabled(false);
        categoryText.setText(channelInfo.getCategory());

        if (!channelInfo.getProfilePicThumbnail().equals("")) {
            ImageLoader.loadMedium(channelInfo.getProfilePicThumbnail(), profileImage2);
        }

        if (!channelInfo.getCoverPic().equals("")) {
            ImageLoader.loadMedium(channelInfo.getCoverPic(), coverImage2);
        } else {
            // With no custom cover, the pager shows the channel's default cover index.
            coverPager.setCurrentItem(channelInfo.getCoverPicId());
        }

        descriptionInput.setText(channelInfo.getDescription());
        hashtagInput.setText(channelInfo.getHashtag());
        channelInfo.getHashtag();
        // Puts the cursor at the end of the loaded name.
        nameInput.setSelection(nameInput.getText().toString().length());

        String privacy = channelInfo.getPrivacy();

        // Delete is offered only when the stored channel's privacy is not "organization". Confirming
        // sends no request from this screen; it returns result code 3 and closes.
        if (!privacy.equals("organization")) {
            deleteButton = (LinearLayout) findViewById(R.id.deleteBtn);
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FeedViewUtils.showDialogSafely(NewChannelActivity.this, getString(R.string.delete_channel_prompt), 0,
                            getResources().getColor(R.color.black), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            NewChannelActivity.this.setResult(3);
                            NewChannelActivity.this.finish();
                        }
                    }, getString(R.string.cancel), getString(R.string.yes) );
                }
            });
        }

        // Admin and invite sections, and their divider lines, apply only when creating.
        adminLayout.setVisibility(View.GONE);
        inviteLayout.setVisibility(View.GONE);

        View line1 = (View) findViewById(R.id.line1);
        View line2 = (View) findViewById(R.id.line2);
        line1.setVisibility(View.GONE);
        line2.setVisibility(View.GONE);


    }

}
