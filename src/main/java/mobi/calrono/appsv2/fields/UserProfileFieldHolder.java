/*
 * Binds the header row of the profile editor: the name input, the cover picture and the round
 * profile picture. Each part is backed by an entry in the activity's profileFields array, not by
 * the object passed to bind, which supplies only the error text. bind walks that array and hands
 * each entry of type name, cover_pic or profile_pic to its own bind helper, which stores the entry
 * in a field that later listeners read and write. Editable pictures open a popup menu whose
 * choices start the cropper, the camera, a full-screen view or a delete confirmation. Deleting
 * marks entries and asks the adapter to redraw every row.
 */
package mobi.calrono.appsv2.fields;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.feeds.FullScreenImageDisply;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.CircularImageView;
import mobi.calrono.app.util.ImageLoader;
import mobi.calrono.appsv2.UpdateUserProfileActivity;
import mobi.calrono.appsv2.camera.CameraActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserProfileFieldHolder extends FieldViewHolder {

    UpdateUserProfileActivity activity;

    EditText nameEdit;
    ImageView clearButton, profilePicView, coverPicView;
    TextView nameLabel, errorMessageView;
    CircularImageView profilePicCircle;
    TextView defaultText;
    ImageView changeButton, cameraButton;

    /**
     * Set by bind from profileFields. Listeners read these at click time, so they refer to
     * whatever entry the last bind stored.
     */
    JSONObject profilePicData, nameData, coverPicData;
    private final NameTextWatcher nameWatcher = new NameTextWatcher();

    private class NameTextWatcher implements TextWatcher {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Same rule as the clear button in bindName: it shows only for non-blank text on an
            // editable name, with editable defaulting to true. The untrimmed text is written to
            // the name entry on every change.
            if(nameEdit.getText().toString().trim().equals("") == false && nameData.optBoolean("editable", true)){
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.INVISIBLE);
            }

            CalronoHelper.putSafe(nameData, "value", nameEdit.getText().toString());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void afterTextChanged(Editable s) {}
    }

    public UserProfileFieldHolder(View root, Activity act){
        super(root);

        activity = (UpdateUserProfileActivity) act;

        activity.getUserId();

        nameEdit = (EditText) root.findViewById(R.id.et_name);
        clearButton = (ImageView) root.findViewById(R.id.iv_clear);
        // profilePicView and profilePicCircle are found by the same id, so both hold one view;
        // images and color filters set through either land on that view.
        profilePicView = root.findViewById(R.id.profilePic);
        coverPicView = root.findViewById(R.id.iv_cover_pic);
        nameLabel = root.findViewById(R.id.tv_name);
        errorMessageView = root.findViewById(R.id.errorMsg);
        profilePicCircle = root.findViewById(R.id.profilePic);
        defaultText = root.findViewById(R.id.defText);
        changeButton = root.findViewById(R.id.btn_change);
        cameraButton = root.findViewById(R.id.iv_camera);

    }

    /**
     * Clears every profileFields entry of the picture's type, then also sets the held entry's
     * value to "" and delete to true. It then redraws the whole list so bind runs again with the
     * emptied data.
     */
    private void clearPicture(boolean isProfilePic) {
        if(isProfilePic) {
            clearValuesOfType("profile_pic");

            CalronoHelper.putSafe(profilePicData, "value", "");
            CalronoHelper.putSafe(profilePicData, "delete", true);
        } else {
            clearValuesOfType("cover_pic");

            CalronoHelper.putSafe(coverPicData, "value", "");
            CalronoHelper.putSafe(coverPicData, "delete", true);
        }
        activity.adapter.notifyDataSetChanged();
    }

    private void openFullScreenImage(String value) {
        // A null or empty value opens nothing. Otherwise the viewer gets a one-element JSON array
        // of URLs as text, opened at position 0.
        if(value == null || value.length() == 0) {
            return;
        }

        Intent intent = new Intent(activity, FullScreenImageDisply.class);
        JSONArray images = new JSONArray();
        images.put(value);
        if (images.length() > 0) {
            intent.putExtra("images", images.toString());
            intent.putExtra("position", 0);
            activity.startActivity(intent);
        }
    }

    /**
     * setupMenuItems adjusts the popup's items after inflate and before show. The click listener
     * routes each known item id for the chosen picture, and unknown ids return false. showPicMenu
     * itself returns false in every case.
     */
    private boolean showPicMenu(View view, final boolean isProfilePic) {

        PopupMenu popup = new PopupMenu(activity,view);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch(item.getItemId())
                {
                    case R.id.update_picture:
                        startPictureCrop(isProfilePic);
                        return true;
                    case R.id.delete_picture:
                        showDeleteConfirm(isProfilePic);
                        return true;
                    case R.id.take_picture:
                        launchCamera(isProfilePic);
                        return true;
                    case R.id.view_image:
                        openFullScreenImage((isProfilePic ? profilePicData : coverPicData).optString("value"));
                        return true;
                    default:
                        return false;
                }
            }
        });

        popup.inflate(R.menu.profile_popup);
        setupMenuItems(popup, isProfilePic);
        popup.show(); //showing popup menu
        return false;
    }

    /**
     * Without CAMERA permission only the request is made and no camera starts. With it,
     * CameraActivity starts for a result whose code tells the profile picture (204) apart from the
     * cover picture (205).
     */
    private void launchCamera(boolean isProfilePic) {

        Context context = activity.getApplicationContext();
        // Check permissions are enabled
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 203);

        } else {
            Intent i = new Intent(activity, CameraActivity.class);
            if(isProfilePic) {
                activity.startActivityForResult(i, 204);
            } else {
                activity.startActivityForResult(i, 205);
            }
        }
    }

    private void bindCoverPic() {
        // The placeholder is set first so it shows before the loader fills the view.
        coverPicView.setImageResource(R.drawable.default_user_profile_cover_pic);

        JSONObject coverPicDetails = coverPicData;
        ImageLoader.loadMedium(coverPicDetails.optString("value"), coverPicView);
        coverPicView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Here editable defaults to false when the key is absent, unlike the name field. A
                // cover entry without the flag is view-only: a tap opens the full-screen image and
                // the change button is hidden.
                if(coverPicData.optBoolean("editable")) {
                    showPicMenu(v, false);
                } else {
                  openFullScreenImage(coverPicData.optString("value"));
                }
            }
        });
        if(coverPicData.optBoolean("editable")) {
            changeButton.setVisibility(View.VISIBLE);
            changeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPicMenu(v, false);
                }
            });
        } else {
            changeButton.setVisibility(View.GONE);
        }
    }

    private void bindName() {
        // The initials view is optional in the layout. bindProfilePic blanks the initials written
        // here when a picture exists, but only if the profile_pic entry comes after the name entry
        // in profileFields.
        if(defaultText != null) {
            defaultText.setText(FeedViewUtils.getInitials(nameData.optString("value")));
        }
        JSONObject nameDetails = nameData;
        // Removing the single watcher around setText keeps the load from writing back, and keeps
        // exactly one copy attached after rebinding.
        nameEdit.removeTextChangedListener(nameWatcher);
        nameEdit.setText(nameDetails.optString("value"));
        nameEdit.setEnabled(nameDetails.optBoolean("editable", true));
        // A required name shows the label text followed by the asterisk string.
        if(nameDetails.optBoolean("required")){
           nameLabel.setText(activity.getString(R.string.your_name) + " " + activity.getString(R.string.asteriskred));
        }

        nameEdit.addTextChangedListener(nameWatcher);
        if(nameDetails.optString("value").trim().equals("") == false && nameDetails.optBoolean("editable", true)){
            clearButton.setVisibility(View.VISIBLE);
        } else {
            clearButton.setVisibility(View.GONE);
        }
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setText("") also triggers nameWatcher, which writes "" to nameData as well.
                nameEdit.setText("");
                CalronoHelper.putSafe(nameData, "value", "");
                clearButton.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void bindProfilePic() {
        JSONObject profPic = profilePicData;
        // An empty value clears the bitmap and shows the round vector tinted with the default
        // color, leaving the initials visible. A set value removes the tint and the initials
        // before the thumbnail loads.
        if(profPic.optString("value").equals("")) {
            profilePicView.setImageBitmap(null);
            profilePicCircle.setImageResource(R.drawable.circle_vector);
            profilePicCircle.setColorFilter(ContextCompat.getColor(activity, R.color.profile_pic_default_color));

        } else {
            profilePicCircle.setColorFilter(0);
            if(defaultText != null) {
                defaultText.setText("");
            }
            ImageLoader.loadCappedThumbnailWithCallback(profPic.optString("value"), profilePicView, null);
        }

        // The camera badge and the tap action follow editable, which defaults to false here.
        // Read-only pictures open full screen on tap instead of showing the menu.
        if(profilePicData.optBoolean("editable")) {
            cameraButton.setVisibility(View.VISIBLE);
        } else {
            cameraButton.setVisibility(View.GONE);
        }

        profilePicView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (profilePicData.optBoolean("editable") ) {
                    showPicMenu(v, true);
                } else {
                    openFullScreenImage(profilePicData.optString("value"));
                }
            }
        });
    }

    /**
     * Every entry of the given type is changed, not only the one held by this row: its value key
     * is removed and delete is set to true. With no activity or no array it does nothing.
     */
    private void clearValuesOfType(String type) {
        if(activity == null || activity.profileFields == null) {
            return;
        }
        for(int i = 0; i < activity.profileFields.length(); i++) {
            JSONObject profField = activity.profileFields.optJSONObject(i);
            if(profField.optString("type").equals(type)){
                profField.remove("value");
                CalronoHelper.putSafe(profField, "delete", true);
            }
        }
    }

    /**
     * Items are hidden by position in the inflated profile_popup menu, not by id. Positions 1 and
     * 4 are hidden when the picture has no value, and position 4 also when the picture is
     * required. For the cover, the item with id profile is retitled.
     */
    private void  setupMenuItems(PopupMenu popup, boolean isProfilePic) {
        if(isProfilePic) {
            if (profilePicData.optString("value").equals("")) {
                popup.getMenu().getItem(1).setVisible(false);
                popup.getMenu().getItem(4).setVisible(false);
            }
            if(profilePicData.optBoolean("required")) {
                popup.getMenu().getItem(4).setVisible(false);
            }
        } else {
            popup.getMenu().findItem(R.id.profile).setTitle("Cover Picture");
            if (coverPicData.optString("value").equals("")) {
                popup.getMenu().getItem(1).setVisible(false);
                popup.getMenu().getItem(4).setVisible(false);
            }
            if(coverPicData.optBoolean("required")) {
                popup.getMenu().getItem(4).setVisible(false);
            }
        }
    }

    /**
     * Without READ_EXTERNAL_STORAGE only the permission request is made. Otherwise the cropper
     * starts with guidelines shown: a 1:1 crop for the profile picture under request code 2, and a
     * fixed 3:2 rectangle for the cover under code 1.
     */
    private void startPictureCrop(boolean isProfilePic) {
        Context context = activity.getApplicationContext();
        // Check permissions are enabled
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 181);

        } else {
            try {
                Intent getIntent;
                if(isProfilePic) {
                    CropImage.ActivityBuilder builder = CropImage.activity();
                    builder.setGuidelines(CropImageView.Guidelines.ON);
                    builder.setAspectRatio(1, 1); // Square
                    getIntent = builder.getIntent(context);
                    activity.startActivityForResult(getIntent, 2);
                } else {
                    CropImage.ActivityBuilder builder = CropImage.activity();
                    builder.setGuidelines(CropImageView.Guidelines.ON);
                    builder.setFixAspectRatio(true);
                    builder.setAspectRatio(3, 2); // Rectangular
                    builder.setCropShape(CropImageView.CropShape.RECTANGLE);
                    getIntent = builder.getIntent(context);
                    activity.startActivityForResult(getIntent, 1);
                }
            } catch (ActivityNotFoundException error) {
                Toast.makeText(context, R.string.o_image_sources_available, Toast.LENGTH_SHORT).show();
            }
        }
    }
    @Override
    public void bind(JSONObject location) {
        if(errorMessageView != null) {
            errorMessageView.setText(location.optString("errorMessage"));
        }

        // The name input is forced to one line with sentence capitalisation.
        nameEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        nameEdit.setMinLines(0);
        nameEdit.setSingleLine(true);
        for(int i = 0; i < activity.profileFields.length(); i++) {
            JSONObject profField = activity.profileFields.optJSONObject(i);
            if(profField.optString("type").equals("name")) {
                nameData = profField;
                bindName();
            } else if(profField.optString("type").equals("cover_pic")) {
                coverPicData = profField;
                bindCoverPic();
            } else if(profField.optString("type").equals("profile_pic")){
                profilePicData = profField;
                bindProfilePic();
            }
        }
    }

    /**
     * Shows a confirm dialog. Only its confirm action clears the picture and dismisses the dialog
     * held in FeedViewUtils.currentDialog.
     */
    public void showDeleteConfirm(final boolean isProfilePic) {

        FeedViewUtils.showDialogSafely(activity, activity.getString(R.string.delete_assurance_prompt), R.drawable.icon_delete_header, activity.getResources().getColor(R.color.logout_header), new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                clearPicture(isProfilePic);
                FeedViewUtils.currentDialog.dismiss();
            }
        }, null, activity.getString(R.string.delete));
    }
}
