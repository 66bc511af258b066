/*
 * A form screen for creating a new channel or editing an existing one, including its name,
 * description, tags, cover and profile pictures, privacy and deletion. onCreateView reads the
 * arguments, binds views and, in edit mode, loads the channel from the local database before
 * filling the form and attaching listeners. The text watchers write each keystroke straight into
 * the shared channel model, and a debounced server call keeps nameValid current. Picture, camera
 * and tag screens report back through onActivityResult, which updates the same model. Submitting
 * posts the model as JSON, mirrors the server's result into the local database, and then finishes
 * the hosting activity.
 */
package mobi.calrono.app.feedsV2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.flexbox.FlexboxLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.CalronoTagsActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.feeds.PostCallback;
import mobi.calrono.app.feeds.PostToServerTask;
import mobi.calrono.app.feedsV2.models.ChannelModel;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.network.MyCall;
import mobi.calrono.app.network.ApiService;
import mobi.calrono.app.network.Callback;
import mobi.calrono.app.network.RetrofitFactory;
import mobi.calrono.app.room.CalronoDBTools;
import mobi.calrono.app.util.ImageLoader;
import mobi.calrono.appsv2.ToolbarStyler;
import mobi.calrono.appsv2.camera.CameraActivity;
import mobi.calrono.appsv2.theme.CachedTheme;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelFormFragment extends Fragment {
    /**
     * Request codes used to tell the results apart in onActivityResult. The crop codes are also
     * passed to startCrop and pickImage to choose between cover and profile cropping.
     */
    public static int REQUEST_TAGS = 5;
    public static int REQUEST_COVER_CROP = 7;
    public static int REQUEST_PROFILE_CROP = 8;
    public static int REQUEST_COVER_CAMERA = 10;
    public static int REQUEST_PROFILE_CAMERA = 11;

    CachedTheme cropHelper;
    ToolbarStyler toolbarHelper;
    Toolbar toolbar;
    BaseActivity activity;

    private TextView defaultText;

    private TextView nameLimitText;
    private RadioButton orgRadio, privateRadio;
    View rootView;
    /**
     * channel is the live model that every watcher and result handler edits. originalChannel is a
     * snapshot taken before editing starts, which confirmDiscard compares against.
     */
    ChannelModel channel, originalChannel;
    String channelId;
    /**
     * readArguments sets this to "new" or "edit". Label texts, the save branch and the loading
     * path all check it.
     */
    String mode = "new";

    private LinearLayout deleteLayout;
    private Button deleteButton;

    EditText nameEdit, descriptionEdit;
    ImageView updateCoverButton, coverPic,cameraIcon, profilePic,clearNameButton;
    RelativeLayout orgChannelLayout;


    /**
     * Records whether the next picked or photographed image is meant for the profile picture
     * (true) or the cover (false). It is set before pickImage runs, because pickImage takes no
     * argument.
     */
    boolean pendingIsProfile;

    private ProgressDialog progressDialog;
    FlexboxLayout tagsList;
    View categorySection;


    /**
     * The last name-check request, kept so that validateName can cancel it before sending a newer
     * one.
     */
    MyCall<ResponseBody> validateCall;

    /**
     * Gates submission in validateForm. It is false for a new channel until the server accepts the
     * name. It starts true in edit mode because loading the existing name does not fire the
     * watcher.
     */
    boolean nameValid = false;
    Handler handler = new Handler();
    /**
     * Listener for the name field. It mirrors the text into channel, toggles the clear button, and
     * schedules the uniqueness check. It is attached only in addListeners, so programmatic setText
     * calls made before that point do not trigger it.
     */
    TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            if (charSequence.length() == 0) {
                clearNameButton.setVisibility(View.GONE);
            } else {
                clearNameButton.setVisibility(View.VISIBLE);
            }
            nameEdit.setError(null);
            channel.setName(charSequence.toString());
            // Debounce the server-side name check while the user is typing
            if (!charSequence.toString().equals("")) {
                // Dropping every pending callback restarts the 400 ms wait on each keystroke. For
                // example, typing three letters 100 ms apart sends one check, about 400 ms after
                // the last letter.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(validateRunnable, 400);
            } else {
                // An empty name cannot be valid. validateForm rejects it anyway, but this also
                // stops a stale true from an earlier check from lingering.
                nameValid = false;
                nameEdit.setError(null);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The 50 shown here matches the LengthFilter(50) set on the name field in bindViews,
            // so the counter cannot go past its maximum.
            nameLimitText.setText(activity.getString(R.string.text_limit, editable.length(), 50));
        }
    };

    TextWatcher descriptionWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            // Every change to the description is copied straight into the model, so submitChannel
            // and confirmDiscard see it with no separate read step.
            channel.setDescription(charSequence.toString());
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };
    /**
     * Posted by the name watcher after the debounce delay. Running on the handler keeps
     * validateName on the main thread, where it touches nameEdit.
     */
    Runnable validateRunnable = new Runnable() {
        @Override
        public void run() {
            validateName();
        }
    };

    /**
     * A freshly created channel starts with a follower count of 1. Because originalChannel is
     * copied after this, the value does not count as an unsaved change.
     */
    private void initFollowers() {
        this.channel.setFollowers(1);
    }

    /**
     * Sends a camera photo through the cropper, writing the result to a new timestamped file in
     * the cache directory. The cover is locked to a 3:2 rectangle. The profile picture is only set
     * to a 1:1 ratio and is not fixed. requestCode is passed through, so the cropped result comes
     * back under the same code.
     */
    private void startCrop(Uri uri, int requestCode) {
        if (requestCode == REQUEST_COVER_CROP) {
            Uri outputImageUri = Uri.fromFile(new File(getContext().getCacheDir(), "cover_cropped" + FeedViewUtils.getTimestampForFile()));
            CropImage.ActivityBuilder activityBuilder = CropImage.activity(uri).setFixAspectRatio(true).setAspectRatio(3, 2).setCropShape(CropImageView.CropShape.RECTANGLE).setOutputUri(outputImageUri);
            startActivityForResult(activityBuilder.getIntent(getContext()), requestCode);
        } else {
            Uri outputImageUri = Uri.fromFile(new File(getContext().getCacheDir(), "cropped" + FeedViewUtils.getTimestampForFile()));
            CropImage.ActivityBuilder activityBuilder = CropImage.activity(uri).setAspectRatio(1, 1).setOutputUri(outputImageUri);
            startActivityForResult(activityBuilder.getIntent(getContext()), requestCode);
        }
    }



    /**
     * Asks the server to delete the channel. On success it removes the channel, its source row and
     * its group rows from the local database. It then hands the host a RESULT_OK with data=1 and
     * finishes. Every failure path ends in showDeleteError.
     */
    private void deleteChannel() {
        RetrofitFactory.getInstance(getContext()).create(ApiService.class).deleteChannel(activity.getAccountId(), activity.getUserId(), channelId).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody response) {
                JSONObject responseObject;
                try {
                    responseObject = CalronoHelper.parseJson(response.string());
                } catch (Exception e) {
                    // An unreadable body becomes an empty object, so optBoolean("success") yields
                    // false and the error path runs instead of throwing.
                    responseObject = new JSONObject();
                }
                if (responseObject.optBoolean("success")) {
                    CalronoDBTools.getInstance(getContext()).getEventDao().deleteChannel(channelId);
                    CalronoDBTools.getInstance(getContext()).getEventDao().deleteChannelSource(channelId);
                    CalronoDBTools.getInstance(getContext()).getGroupDao().deleteBySourceId(channelId);
                    // The response can arrive after the user has left the screen. Checking isAdded
                    // and getActivity avoids touching a detached activity.
                    if(isAdded()&&getActivity()!=null){
                        Intent intent=new Intent();
                        intent.putExtra("data",1);
                        getActivity().setResult(Activity.RESULT_OK,intent);
                        getActivity().finish();
                    }
                } else {
                    showDeleteError();
                }
            }

            @Override
            public void onError(String error) {
                showDeleteError();
            }

            @Override
            public void onFailure(Throwable t) {
                showDeleteError();
            }

            @Override
            public void onNetworkError(IOException e) {
                showDeleteError();
            }
        });
    }

    /**
     * Closes the shared confirmation dialog left open by the delete prompt. The toast is shown
     * only while the fragment is still attached, because getString needs a host.
     */
    private void showDeleteError() {
        if (FeedViewUtils.currentDialog != null) {
            FeedViewUtils.currentDialog.dismiss();
        }
        if (isAdded()) {
            Toast.makeText(getContext(), getString(R.string.errorToast), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Edit mode only. This reads the channel off the main thread, then fills the form on the main
     * thread. populateForm runs before addListeners, so filling the fields does not fire the
     * watchers or a name check.
     */
    private void loadChannel() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                channel = CalronoDBTools.getInstance(getContext()).getEventDao().getChannelNow(channelId);
                // Deep copy used to detect unsaved changes on exit
                originalChannel=new Gson().fromJson(new Gson().toJson(channel),ChannelModel.class);


                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                populateForm();
                addListeners();

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Must run before bindViews, which reads activity and mode. A "new" channel gets its model
     * here. In edit mode only the id is stored, and loadChannel supplies the model later.
     */
    private void readArguments() {
        this.activity = (BaseActivity) getActivity();
        Bundle args = getArguments();
        if (args != null) {
            this.mode = args.getString("mode", "new");
            if (this.mode.equals("new")) {
                this.channel = new ChannelModel();
                this.initFollowers();
            } else {
                this.channelId = args.getString("_id");
            }
        } else {
            // With no arguments the screen cannot tell which mode to use, so the host activity is
            // closed right away.
            Toast.makeText(this.getContext(), "add mode", Toast.LENGTH_LONG).show();
            this.getActivity().finish();
        }
    }

    /**
     * Opens the picture menu for the cover or the profile picture. The flag and target are
     * captured so each menu entry acts on the right picture. Always returns false.
     */
    private boolean showPictureMenu(View view, final boolean isProfile, final ImageView target) {
        PopupMenu popupMenu = new PopupMenu(this.getContext(), view);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.delete_picture:
                        ChannelFormFragment.this.confirmDeletePicture(isProfile);
                        return true;
                    case R.id.take_picture:
                        ChannelFormFragment.this. takePicture(isProfile);
                        return true;
                    case R.id.update_picture:
                        // Stored before pickImage because the crop result handler branches on it
                        // through the chosen request code.
                        ChannelFormFragment.this.pendingIsProfile = isProfile;
                        pickImage();
                        return true;
                    case R.id.view_image:
                        FeedViewUtils.openFullScreenImage(ChannelFormFragment.this.getActivity(), isProfile, target);
                        return true;
                    default:
                        return false;
                }
            }
        });
        popupMenu.inflate(R.menu.profile_popup);
        this.configurePopupMenu(popupMenu, isProfile);
        popupMenu.show();
        return false;
    }


    /**
     * Safe to call when no dialog was ever created, or when it is already closed. The submit
     * callback calls it on every response.
     */
    private void dismissProgress() {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

    /**
     * Depends on bindViews having already found the toolbar, and must run before
     * onCreateOptionsMenu uses toolbarHelper and cropHelper.
     */
    private void initHelpers() {
        this.cropHelper = CachedTheme.getInstance(getContext(), 1);
        this.toolbarHelper = new ToolbarStyler(this.toolbar, this.cropHelper);
    }

    /**
     * Finds every view and sets up the toolbar as the action bar. It relies on mode and activity,
     * which readArguments sets first.
     */
    private void bindViews() {
        orgRadio = (RadioButton) rootView.findViewById(R.id.org);
        privateRadio = (RadioButton) rootView.findViewById(R.id.rbPvt);

        this.orgChannelLayout = (RelativeLayout) rootView.findViewById(R.id.org_Channel);
        this.nameEdit = (EditText) rootView.findViewById(R.id.txt_channelName);
        // Hard cap of 50 characters, matching the counter text used in the name watcher and in
        // populateForm.
        this.nameEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
        this.descriptionEdit = (EditText) rootView.findViewById(R.id.description);
        this.updateCoverButton = (ImageView) rootView.findViewById(R.id.updateCoverPic);
        this.coverPic = (ImageView) rootView.findViewById(R.id.coverPic);
        this.profilePic = (ImageView) rootView.findViewById(R.id.profilePic);
        this.defaultText = (TextView) rootView.findViewById(R.id.defText);
        this.cameraIcon = (ImageView) rootView.findViewById(R.id.iv_camera);
        this.clearNameButton=(ImageView)rootView.findViewById(R.id.nameClearButtom);
        this.tagsList = (FlexboxLayout) rootView.findViewById(R.id.tagsList);
        this.categorySection = rootView.findViewById(R.id.categorySection);
        toolbar = (Toolbar) this.rootView.findViewById(R.id.tool_bar);
        ((AppCompatActivity) this.getActivity()).setSupportActionBar(this.toolbar);


        this.deleteButton = rootView.findViewById(R.id.deleteBtn);
        this.deleteLayout = rootView.findViewById(R.id.ll_delete);

        nameLimitText = rootView.findViewById(R.id.tv_text_limit);
        nameLimitText.setText(activity.getString(R.string.text_limit, 0, 50));
        // Privacy choice is only offered when creating a channel with the org channel feature
        if (!mode.equals("edit") && hasOrgChannel()) {
            orgChannelLayout.setVisibility(View.VISIBLE);
        } else {
            orgChannelLayout.setVisibility(View.GONE);
            // With the section hidden, both radios are cleared. getPrivacy therefore reads
            // "public" if it is ever called.
            orgRadio.setChecked(false);
            privateRadio.setChecked(false);
        }
    }

    /**
     * Checks connectivity up front, so the user gets an immediate message instead of a progress
     * dialog that would only fail.
     */
    private void onSubmitClick(View view) {
        if (NetworkUtils.isNetworkAvailable(this.getContext())) {
            this.submitChannel();
        } else {
            Toast.makeText(this.getContext(), this.getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
        }
    }

    private void onCoverClick(View view) {
        this.showPictureMenu(view, false, this.coverPic);
    }

    private void onProfileClick(View view) {
        this.showPictureMenu(view, true, this.profilePic);
    }

    private void clearName(View view) {
        nameEdit.setText("");
    }

    private void openCamera(boolean isProfile) {
        Intent intent = new Intent(getContext(), CameraActivity.class);
        if (isProfile) {
            startActivityForResult(intent, REQUEST_PROFILE_CAMERA);
        } else {
            startActivityForResult(intent, REQUEST_COVER_CAMERA);
        }
    }


    /**
     * Permission value 0 is PERMISSION_GRANTED. The cropper is started with no source URI, so the
     * library itself lets the user choose an image. The cover again uses a fixed 3:2 rectangle and
     * the profile a 1:1 ratio, matching startCrop. If permission is missing, it is only requested,
     * and the user has to choose the menu entry again.
     */
    private void pickImage() {
        if (ContextCompat.checkSelfPermission(this.getContext(), "android.permission.READ_EXTERNAL_STORAGE") == 0) {
            try {
                if (this.pendingIsProfile) {
                    CropImage.ActivityBuilder activityBuilder = CropImage.activity()
                            .setGuidelines(CropImageView.Guidelines.ON).setAspectRatio(1, 1);
                    this.startActivityForResult(activityBuilder.getIntent(this.getContext()), REQUEST_PROFILE_CROP);
                } else {
                    CropImage.ActivityBuilder activityBuilder = CropImage.activity()
                            .setGuidelines(CropImageView.Guidelines.ON).setFixAspectRatio(true).setAspectRatio(3, 2).setCropShape(CropImageView.CropShape.RECTANGLE);
                    this.startActivityForResult(activityBuilder.getIntent(this.getContext()), REQUEST_COVER_CROP);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            ActivityCompat.requestPermissions(this.getActivity(), new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 181);
        }
    }

    /**
     * Builds a wrapper object holding the target URL and the channel serialized by Gson, then
     * posts it in the background. The progress dialog blocks the form until a response arrives.
     */
    private void submitChannel() {
        if (!this.validateForm()) {
            return;
        }
        JSONObject obj = new JSONObject();
        CalronoHelper.putSafe(obj, "url", AppConstants.baseUrl + "feeds//channel/");


        // Privacy is sent only when creating a channel with the organization feature, which is the
        // only case where bindViews shows the radios.
        if (this.hasOrgChannel() && !this.mode.equals("edit")) {
            this.channel.setPrivacy(getPrivacy());
        }
        JSONObject channelObj = CalronoHelper.parseJson(new Gson().toJson(this.channel));
        if (this.mode.equals("edit")) {
            // The same endpoint handles creation and update. The extra "action":"update" key marks
            // the request as an edit.
            CalronoHelper.putSafe(channelObj, "action", "update");
        }
        CalronoHelper.putSafe(obj, "data", channelObj);
        showSaveProgress();
        new PostToServerTask(this.getContext(), new PostCallback() {
            @Override
            public void onResult(String response, int status) {
                if (status == 200) {
                    JSONObject object = CalronoHelper.parseJson(response);
                    if (object.optBoolean("success")) {
                        // The server's own copy of the channel, not the local form model, is saved
                        // to the database. This way, fields the server assigns, such as the id,
                        // are included.
                        final ChannelModel data = new Gson()
                                .fromJson(String.valueOf(object.optJSONObject("result")), new TypeToken<ChannelModel>() {
                                }.getType());
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... voids) {
                                if (ChannelFormFragment.this.mode.equals("new")) {
                                    data.setSourceType("channel");
                                    CalronoDBTools.getInstance(ChannelFormFragment.this.getContext()).getEventDao().insertChannel(data);
                                } else {
                                    data.setSourceType("channel");
                                    CalronoDBTools.getInstance(ChannelFormFragment.this.getContext()).getEventDao().updateChannel(data);
                                    CalronoDBTools.getInstance(ChannelFormFragment.this.getContext()).getEventDao().updateSourceDetails(data.getName(), data.getProfile_pic_thumbnail(), data.getProfile_pic_original(),data.getId());
                                    CalronoDBTools.getInstance(ChannelFormFragment.this.getContext()).getGroupDao().updateSourceDetails(data.getName(), data.getProfile_pic_thumbnail(), data.getProfile_pic_original(),data.getId());
                                }

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                                // Only a newly created channel opens its details screen, using the
                                // id returned by the server. Both modes then close the form.
                                if (ChannelFormFragment.this.mode.equals("new") && getActivity() != null) {
                                    Intent intent = new Intent(ChannelFormFragment.this.getActivity(), ChannelDetailsActivity.class);
                                    intent.putExtra("_id", data.getId());
                                    ChannelFormFragment.this.getActivity().startActivity(intent);
                                }
                                if(getActivity()!=null){
                                    ChannelFormFragment.this.getActivity().finish();
                                }

                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        // A failed save shows the server's reason when one is given. A non-200
                        // status skips every toast and only closes the progress dialog below.
                        if (object.has("reason")) {
                            Toast.makeText(ChannelFormFragment.this.getContext(), object.optString("reason"), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(ChannelFormFragment.this.getContext(), ChannelFormFragment.this.getString(R.string.errorToast), Toast.LENGTH_LONG).show();
                        }
                    }

                }
                // Runs for every response, whatever the status, so the non-cancelable progress
                // dialog never stays stuck on screen.
                ChannelFormFragment.this.dismissProgress();
            }
        }, 2, ((BaseActivity) this.getActivity()).getAccountId()).execute(new JSONObject[]{obj});
    }

    /**
     * Falls back to the bundled default cover whenever no cover is set. This includes after a
     * delete clears it to null.
     */
    private void showCoverPic() {
        if (this.channel.getCover_pic() != null) {
            ImageLoader.load(this.channel.getCover_pic(), this.coverPic);
        } else {
            this.coverPic.setImageResource(R.drawable.default_channel_cover_picture);
        }
    }

    /**
     * Connects all interactive views to the model. It is called once per mode: straight away for a
     * new channel, or after loading for an edit.
     */
    private void addListeners() {
        this.nameEdit.addTextChangedListener(this.nameWatcher);
        this.descriptionEdit.addTextChangedListener(this.descriptionWatcher);
        this.updateCoverButton.setOnClickListener(view -> onCoverClick(view));
        this.profilePic.setOnClickListener(view -> onProfileClick(view));
        this.clearNameButton.setOnClickListener(view -> clearName(view));

        categorySection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Existing pins are sent as a JSON array, so the tags screen opens with them
                // preselected. With no pins, the extra is left out.
                JSONArray tags = null;
                if (channel.getPins() != null)
                    tags = CalronoHelper.parseJsonArray(new Gson().toJson(channel.getPins()));
                Intent intent = new Intent(activity, CalronoTagsActivity.class);
                if (tags != null)
                    intent.putExtra("tags", tags.toString());
                intent.putExtra("type", "channel");
                startActivityForResult(intent, REQUEST_TAGS);
            }
        });
    }

    /**
     * With a thumbnail, the image is loaded and the camera badge is shown. Without one, a grey
     * placeholder and a default text take its place.
     */
    private void showProfilePic() {
        if (this.channel.getProfile_pic_thumbnail() != null) {
            ImageLoader.load(this.channel.getProfile_pic_thumbnail(), this.profilePic);
            this.defaultText.setVisibility(View.GONE);
            this.cameraIcon.setVisibility(View.VISIBLE);
        } else {
            this.cameraIcon.setVisibility(View.GONE);
            this.defaultText.setVisibility(View.VISIBLE);
            this.profilePic.setImageResource(R.drawable.circle_light_grey_vector);
        }
    }

    /**
     * Only reached through loadChannel, so the delete section it reveals appears in edit mode
     * only. It assumes the loaded channel has a non-null name, which it uses to set the counter,
     * the cursor position and the clear button.
     */
    private void populateForm() {
        if (this.channel != null) {
            this.showProfilePic();
            this.showCoverPic();
            this.nameEdit.setText(this.channel.getName());
            nameLimitText.setText(activity.getString(R.string.text_limit, this.channel.getName().length(), 50));
            this.nameEdit.setSelection(this.channel.getName().length());
            if(this.channel.getName().length()>0){
                this.clearNameButton.setVisibility(View.VISIBLE);
            }
            else{
                clearNameButton.setVisibility(View.GONE);
            }
            this.descriptionEdit.setText(this.channel.getDescription());
            if (this.channel.getPins() != null) {
                View itemView;
                for (int i = 0; i < this.channel.getPins().size(); i++) {
                    itemView = this.getLayoutInflater().inflate(R.layout.projects_custom_tags_item, null, false);
                    ((TextView) itemView.findViewById(R.id.tagTxt)).setText((CharSequence) this.channel.getPins().get(i));
                    this.tagsList.addView(itemView);
                }
            }


            this.deleteLayout.setVisibility(View.VISIBLE);
            this.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog stays open while the delete request runs. deleteChannel closes it
                    // on error by way of showDeleteError, or finishes the activity on success.
                    FeedViewUtils.showDialogSafely(ChannelFormFragment.this.getActivity(), ChannelFormFragment.this.getString(R.string.delete_channel_prompt), 0, ChannelFormFragment.this.getResources().getColor(R.color.black), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (NetworkUtils.isNetworkAvailable(ChannelFormFragment.this.getContext())) {
                                ChannelFormFragment.this.deleteChannel();
                            } else {
                                if (FeedViewUtils.currentDialog != null) {
                                    FeedViewUtils.currentDialog.dismiss();
                                }
                                Toast.makeText(ChannelFormFragment.this.getContext(), ChannelFormFragment.this.getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
                            }
                        }
                    }, ChannelFormFragment.this.getString(R.string.cancel), ChannelFormFragment.this.getString(R.string.yes));
                }
            });
        }
    }

    /**
     * Not cancelable, so the form cannot be edited or submitted again while a save is in progress.
     */
    private void showSaveProgress() {
        this.progressDialog = new ProgressDialog(this.getContext());
        this.progressDialog.setMessage(this.getString(this.mode.equals("new") ? R.string.create_channel : R.string.update_channel));
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
    }

    private void takePicture(boolean isProfile) {
        this.pendingIsProfile = isProfile;
        // Below API 23, permissions are granted at install time, so the camera opens directly.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(this.getContext(), "android.permission.CAMERA") != 0) {
                ActivityCompat.requestPermissions(this.getActivity(), new String[]{"android.permission.CAMERA"}, 121);
            } else {
                this.openCamera(isProfile);
            }
        } else {
            this.openCamera(isProfile);
        }
    }

    /**
     * Saves picture changes to the local database in the background. Only profile changes also
     * update the source details in both DAOs, because the cover is not among the fields those
     * calls take.
     */
    private void saveChannelLocally(final boolean isProfile) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                CalronoDBTools.getInstance(getContext()).getEventDao().updateChannel(channel);
                if (isProfile) {
                    CalronoDBTools.getInstance(getContext()).getEventDao().updateSourceDetails(channel.getName(), channel.getProfile_pic_thumbnail(), channel.getProfile_pic_original(),channel.getId());
                    CalronoDBTools.getInstance(getContext()).getGroupDao().updateSourceDetails(channel.getName(), channel.getProfile_pic_thumbnail(), channel.getProfile_pic_original(),channel.getId());

                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sends the trimmed name, plus the id outside new mode, as a multipart "bulkData" form field.
     * nameValid becomes true only when the response has success and result.is_valid set to true.
     */
    private void validateName() {
        if (this.validateCall != null) {
            this.validateCall.cancel();
        }
        String path = AppConstants.baseUrl + "feeds/channel/name/validate/";
        JSONObject bulkData = new JSONObject();
        CalronoHelper.putSafe(bulkData, "name", this.channel.getName() == null ? "" : this.channel.getName().trim());
        if (!this.mode.equals("new")) {
            CalronoHelper.putSafe(bulkData, "_id", this.channel.getName() == null ? "" : this.channel.getId());
        }
        MultipartBody.Builder requestBuilder = new MultipartBody.Builder();
        requestBuilder.setType(MultipartBody.FORM);
        requestBuilder.addFormDataPart("bulkData", bulkData.toString());
        MultipartBody requestBody = requestBuilder.build();

        this.validateCall = RetrofitFactory.getInstance(this.getContext()).create(ApiService.class).validateChannelName(requestBody);
        this.validateCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody response) {
                JSONObject responseObject;
                try {
                    responseObject = CalronoHelper.parseJson(response.string());
                } catch (Exception e) {
                    responseObject = new JSONObject();
                }
                if (responseObject.optBoolean("success")) {
                    if (responseObject.optJSONObject("result") != null) {
                        ChannelFormFragment.this.nameValid = responseObject.optJSONObject("result").optBoolean("is_valid");
                    } else {
                        ChannelFormFragment.this.nameValid = false;
                    }

                } else {
                    ChannelFormFragment.this.nameValid = false;
                }
                if (ChannelFormFragment.this.nameValid) {
                    ChannelFormFragment.this.nameEdit.setError(null);
                } else {
                    ChannelFormFragment.this.nameEdit.setError("Name already exist");
                }

            }

            // Transport and server errors leave nameValid and the field error as they were before
            // this check.
            @Override
            public void onError(String error) {

            }

            @Override
            public void onFailure(Throwable t) {

            }

            @Override
            public void onNetworkError(IOException e) {

            }
        });
    }

    /**
     * A channel that has not been saved yet has no server copy, so the picture is cleared only in
     * memory. Otherwise the server deletes it first.
     */
    public void deletePicture(final boolean isProfile) {
        // Unsaved channel: just clear the picture locally
        if (this.channel.getId() == null || this.channel.getId().equals("")) {
            if (isProfile) {
                this.channel.setProfile_pic_thumbnail(null);
                this.channel.setProfile_pic_original(null);
                this.showProfilePic();
            } else {
                this.channel.setCover_pic(null);
                this.showCoverPic();
            }
        } else {
            JSONObject channelObj = new JSONObject();
            CalronoHelper.putSafe(channelObj, "_id", this.channel.getId());
            MultipartBody.Builder requestBuilder = new MultipartBody.Builder();
            requestBuilder.setType(MultipartBody.FORM);
            requestBuilder.addFormDataPart("bulkData", channelObj.toString());
            MultipartBody requestBody = requestBuilder.build();

            MyCall<ResponseBody> dpdeCall = isProfile ? RetrofitFactory.getInstance(this.getContext()).create(ApiService.class).deleteProfilePicture(requestBody) : RetrofitFactory.getInstance(this.getContext()).create(ApiService.class).deleteCoverPicture(requestBody);
            dpdeCall.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onSuccess(ResponseBody response) {
                    JSONObject responseObject;
                    try {
                        responseObject = CalronoHelper.parseJson(response.string());
                    } catch (Exception e) {
                        responseObject = new JSONObject();
                    }
                    if (responseObject.optBoolean("success") && ChannelFormFragment.this.isAdded()) {
                        // The server's "pic" value, not isProfile, decides which picture is
                        // cleared on screen. isProfile decides only how much saveChannelLocally
                        // writes.
                        if (responseObject.optString("pic").equals("cover")) {
                            ChannelFormFragment.this.channel.setCover_pic(null);
                            ChannelFormFragment.this.showCoverPic();
                        } else if (responseObject.optString("pic").equals("profile")) {
                            ChannelFormFragment.this.channel.setProfile_pic_thumbnail(null);
                            ChannelFormFragment.this.channel.setProfile_pic_original(null);
                            ChannelFormFragment.this.showProfilePic();
                        }
                        ChannelFormFragment.this.saveChannelLocally(isProfile);
                    }
                }

                @Override
                public void onError(String error) {

                }

                @Override
                public void onFailure(Throwable t) {

                }

                @Override
                public void onNetworkError(IOException e) {

                }
            });

        }
    }

    /**
     * Shows a confirmation before deletePicture runs, then closes the shared dialog once the
     * delete has been sent.
     */
    public void confirmDeletePicture(final boolean isProfile) {
        FeedViewUtils.showDialogSafely(this.getActivity(), this.getString(R.string.delete_assurance_prompt), R.drawable.icon_delete_header, this.getResources().getColor(R.color.logout_header), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChannelFormFragment.this.deletePicture(isProfile);
                FeedViewUtils.currentDialog.dismiss();
            }
        }, null, this.getString(R.string.delete));
    }
    /**
     * Only the organization radio is read. Every other state, including the private radio being
     * checked, maps to "public".
     */
    public String getPrivacy()
    {
        if(orgRadio.isChecked())
        {
            return "organization";
        }
        return "public";
    }
    /**
     * Leaves straight away if nothing has changed, or if no snapshot exists yet, such as while an
     * edit is still loading. Otherwise it asks for confirmation first.
     */
    void confirmDiscard(){
        if(originalChannel == null || originalChannel.equals(channel)){
            getActivity().getSupportFragmentManager().popBackStack();
            getActivity().finish();
        }
        else {
            FeedViewUtils.showDialogSafely(getActivity(), getString(R.string.discard_confirmation_text),
                    R.drawable.icon_discard_header,
                    getResources().getColor(R.color.logout_header),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (FeedViewUtils.currentDialog != null)
                                FeedViewUtils.currentDialog.dismiss();
                            getActivity().getSupportFragmentManager().popBackStack();
                            getActivity().finish();
                        }
                    }, null, getString(R.string.discard));
        }
    }
    /**
     * The organization option is available when the stored permissions array contains the
     * "org_channel" string. A null array means the option is not available.
     */
    public boolean hasOrgChannel() {
        JSONArray notElgArray;
        notElgArray = FeedViewUtils.getPermissions(getActivity().getApplicationContext());
        if (notElgArray != null) {
            for (int i = 0; i < notElgArray.length(); i++) {
                if (notElgArray.optString(i).equals("org_channel")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Menu entries are hidden by their position in profile_popup. Reordering that menu changes
     * which entries these indexes affect.
     */
    public void configurePopupMenu(PopupMenu popupMenu, boolean isProfile) {
        popupMenu.getMenu().getItem(0).setVisible(false);
        popupMenu.getMenu().getItem(1).setVisible(false);
        // Hide the remaining item when there is no picture to act on
        if (!isProfile && this.channel.getCover_pic() == null) {
            popupMenu.getMenu().getItem(4).setVisible(false);
        }
        if (isProfile && this.channel.getProfile_pic_thumbnail() == null) {
            popupMenu.getMenu().getItem(4).setVisible(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("tag","onActivityResult: ");
        if (requestCode == REQUEST_COVER_CROP && resultCode == Activity.RESULT_OK) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            // The cropped file's local URI replaces the cover value. The image is shown at once,
            // before any save.
            this.channel.setCover_pic(result.getUri().toString());
            ImageLoader.loadUncached(this.channel.getCover_pic(), this.coverPic);
        } else if (requestCode == REQUEST_PROFILE_CROP && resultCode == Activity.RESULT_OK) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            // Only the thumbnail field is set from the crop. That is enough for showProfilePic to
            // switch from the placeholder to the image.
            this.channel.setProfile_pic_thumbnail(result.getUri().toString());
            this.showProfilePic();
        } else if (requestCode == REQUEST_COVER_CAMERA && resultCode == Activity.RESULT_OK) {
            // A camera photo is not used directly. It goes through the cropper, and its result
            // comes back under the matching crop code above.
            this.startCrop(data.getData(), REQUEST_COVER_CROP);
        } else if (requestCode == REQUEST_PROFILE_CAMERA && resultCode == Activity.RESULT_OK) {
            this.startCrop(data.getData(), REQUEST_PROFILE_CROP);
        } else if (requestCode == REQUEST_TAGS && resultCode == Activity.RESULT_OK) {
            // The tag chips are rebuilt from scratch, and the model's pins are replaced. A missing
            // or empty result leaves an empty list, not null.
            this.tagsList.removeAllViews();
            JSONArray pins = CalronoHelper.parseJsonArray(data.getStringExtra("tags"));
            List<String> pins_ls = new ArrayList<>();
            if (pins != null && pins.length() > 0) {
                View itemView;
                for (int i = 0; i < pins.length(); i++) {
                    itemView = this.getLayoutInflater().inflate(R.layout.projects_custom_tags_item, null, false);
                    ((TextView) itemView.findViewById(R.id.tagTxt)).setText(pins.optString(i));
                    this.tagsList.addView(itemView);
                    pins_ls.add(pins.optString(i));
                }
            }
            this.channel.setPins(pins_ls);
        }
    }

    /**
     * The done label, title, close icon and discard handling all depend on mode and on the helpers
     * set up in onCreateView.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.filter_page_menu, menu);
        final TextView doneTxt = (TextView) menu.findItem(R.id.action_done).getActionView().findViewById(R.id.menuItemText);
        doneTxt.setText(this.getString(this.mode.equals("new") ? R.string.create : R.string.update));
        doneTxt.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ripple_menu_item));
        doneTxt.setOnClickListener(view -> this.onSubmitClick(view));
        ((BaseActivity) getActivity()).applyStatusBarStyle(this.cropHelper.surfaceColor);
        toolbarHelper.setStyledTitle(this.getString(
                this.mode.equals("new") ?
                        R.string.new_channel : R.string.update_channel_title));
        toolbarHelper.setNavigationIcon(ContextCompat.getDrawable(getContext(), R.drawable.ic_form_close));
        toolbarHelper.tintMenuIcons(menu);
        toolbarHelper.setNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDiscard();
            }
        });
    }

    /**
     * The inflated root is cached, so setup runs only once, even if the fragment's view is
     * requested again. The order matters: arguments, then views, then helpers.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.new_channel, null, false);
            this.setHasOptionsMenu(true);
            this.readArguments();
            this.bindViews();
            this.initHelpers();

            if (this.mode.equals("edit")) {
                this.nameValid = true;
                this.loadChannel();
            } else {
                // A new channel gets its unsaved-changes snapshot straight away, because it has
                // nothing to load.
                originalChannel=new Gson().fromJson(new Gson().toJson(channel),ChannelModel.class);
                this.addListeners();
            }
        }
        return this.rootView;
    }

    /**
     * The name is checked after trimming. For example, "   " has trimmed length 0 and fails the
     * mandatory check before uniqueness is even considered.
     */
    public boolean validateForm() {
        if (this.channel.getName() == null || this.channel.getName().trim().length() <= 0) {
            this.nameEdit.requestFocus();
            Toast.makeText(this.getContext(), this.getString(R.string.channel_mandatory_msg), Toast.LENGTH_LONG).show();
            return false;
        }
        if (!this.nameValid) {
            Toast.makeText(this.getContext(), this.getString(R.string.channel_name_already_exist), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }
}
