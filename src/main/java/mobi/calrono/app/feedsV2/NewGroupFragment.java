/*
 * Runs a single form that either creates a new group or edits an existing one, depending on the
 * "edit" argument. In edit mode it watches the stored group in the local database and refills the
 * form each time the row changes. The done action validates the form first. When creating, it then
 * hands off to the activity's user selector, and the chosen users come back through
 * onActivityResult before createGroup posts, stores and opens the new group. When editing,
 * updateGroup posts the changes, updates the local tables and closes the screen. Results from the
 * tag picker and the image cropper fill the shared pins and profilePicUri fields, which both
 * request builders read.
 */
package mobi.calrono.app.feedsV2;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.google.android.flexbox.FlexboxLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import mobi.calrono.app.CalronoApplication;
import mobi.calrono.app.CalronoTagsActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.feeds.PostCallback;
import mobi.calrono.app.feeds.PostToServerTask;
import mobi.calrono.app.feedsV2.models.GroupModel;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.room.CalronoDBTools;
import mobi.calrono.app.util.CircularImageView;
import mobi.calrono.app.util.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps all form state in fields that the setup, fill, build and result methods share, so views
 * must be bound before any of those methods run.
 */
public class NewGroupFragment extends Fragment {

    /**
     * Cached so that inflation and listener wiring happen once per fragment instance; later
     * onCreateView calls return this same tree.
     */
    View rootView;
    /**
     * Set in bindViews and used by the menu, the text watcher, the uploads and navigation, so
     * nothing that touches it may run before bindViews.
     */
    NewGroupActiviy activity;

    private EditText groupNameInput;
    private EditText aboutInput;
    CircularImageView profilePic;
    private ImageView clearTextButton;
    private TextView  defaultText;
    /**
     * Stays null until a crop succeeds, and while it is null neither request includes
     * profile_pic_thumbnail.
     */
    private Uri       profilePicUri;
    private TextView  textLimitView;
    /**
     * Three choices are made here: open or closed, request or direct join, and admin or everyone
     * posting; the last two only matter for an open group.
     */
    RadioButton openRadio,closeRadio,requestJoinRadio,directJoinRadio,adminRadio,everyoneRadio;
    LinearLayout postingPolicyLayout,joinPolicyLayout;
    FlexboxLayout tagsContainer;
    LinearLayout tagSection,groupTypeLayout ;
    /**
     * Tags as a JSON array, filled either from the tag picker result or from the stored group, and
     * sent to the server as "pins".
     */
    JSONArray pins;
    /**
     * Request codes that onActivityResult uses to tell apart the user selection, crop and tag
     * picker results.
     */
    static int SELECT_USERS_REQUEST = 2,IMAGE_PICK_REQUEST = 4, TAGS_REQUEST = 5;
    /**
     * Chooses between update and create for the menu label, the done action, the progress text,
     * validation and database observation.
     */
    boolean editMode;
    /**
     * Read from the "_id" argument; used both as the database lookup key and as "_id" in the
     * update payload.
     */
    String groupId;
    /**
     * Holds the latest group emitted by the database observer.
     */
    GroupModel group;

    /**
     * Removes every chip before rebuilding, so calling this again never duplicates tags; null or
     * empty pins leave the container empty.
     */
    private void showTags() {
        tagsContainer.removeAllViews();
        List<String> tags = new ArrayList<>();
        if(pins != null && pins.length()>0){
            for (int i = 0; i < pins.length(); i++) {
                // One tag item is inflated per array entry, and optString renders each entry as
                // text.
                View v = getLayoutInflater().inflate(R.layout.projects_custom_tags_item, null, false);
                ((TextView)v.findViewById(R.id.tagTxt)).setText(pins.optString(i));
                tagsContainer.addView(v);
                tags.add(pins.optString(i));
            }
        }
    }

    /**
     * With no arguments, editMode stays false and groupId stays null, so the screen behaves as a
     * create form.
     */
    private void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            editMode = args.getBoolean("edit");
            groupId = args.getString("_id");
        }
    }

    /**
     * Replaced on every showProgress call, so dismissProgress only closes the most recently shown
     * dialog.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Labels the done item Update or Next depending on editMode, and makes the back arrow finish
     * the activity without asking about discarding.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.filter_page_menu, menu);
        MenuItem item = menu.findItem(R.id.action_done);

        // The click is attached to the action view's text, so tapping it runs onDoneClicked
        // directly instead of going through onOptionsItemSelected.
        TextView menuItemText = (TextView) item.getActionView().findViewById(R.id.menuItemText);
        if (editMode) {
            menuItemText.setText(getString(R.string.update));
        }
        else {
            menuItemText.setText(getString(R.string.next));
        }

        menuItemText.setOnClickListener(
                this::onDoneClicked);
        activity.getContentHelper().setNavigationIcon(ContextCompat.getDrawable(activity, R.drawable.icon_back_arrow));
        activity.getContentHelper().tintMenuIcons(menu);
        activity.getContentHelper().setStyledTitle(getString(R.string.new_group));
        activity.getContentHelper().setNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
    }

    // ----- Views & state -----

    TextWatcher nameTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Clears any error left by validateInput as soon as the user edits the name.
            groupNameInput.setError(null);
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The clear button is visible only while the name has text.
            if (editable.length() > 0) {
                if (clearTextButton.getVisibility() == View.GONE) {
                    clearTextButton.setVisibility(View.VISIBLE);
                }
            } else {
                clearTextButton.setVisibility(View.GONE);
            }
            // Shows the current length against 50, the same cap the LengthFilter enforces; typing
            // "Team", for example, formats text_limit with 4 and 50.
            textLimitView.setText(activity.getString(R.string.text_limit, editable.length(), 50));
        }
    };

    // ----- Lifecycle -----

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The guard makes setup run once; setHasOptionsMenu sits inside it, so the menu is
        // requested when the view is first built.
        if (rootView == null) {
            setHasOptionsMenu(true);

            rootView = inflater.inflate(R.layout.new_group_fragment, null, false);
            // readArguments must come before observeGroup, which depends on editMode and groupId,
            // and bindViews must come before the listeners that attach to the bound views.
            readArguments();
            bindViews();
            setupListeners();
            setupOpenCloseToggle();
            observeGroup();   // only loads an existing group in edit mode
        }
        return rootView;
    }

    // ----- Setup helpers -----

    private void setupListeners() {
        groupNameInput.addTextChangedListener(nameTextWatcher);
        profilePic.setOnClickListener(this::onPhotoClicked);
        clearTextButton.setOnClickListener(this::onClearClicked);
        // Puts focus on the name field and asks the input method to show the keyboard for it.
        groupNameInput.requestFocus();
        ((InputMethodManager) getActivity().getSystemService("input_method"))
                .toggleSoftInputFromWindow(groupNameInput.getApplicationWindowToken(), 2, 0);
        tagSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTagsPicker();
            }
        });
    }

    /**
     * Only openRadio gets a listener, so every show, hide and reset of the policy sections is
     * driven by its checked state.
     */
    private void setupOpenCloseToggle() {
        openRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Setting openRadio programmatically, as fillGroupType does, also fires this
                // callback.
                applyCheckedState(checked);
            }

            private void applyCheckedState(boolean isChecked) {
                // When a group becomes open, both policy sections appear and all four choices are
                // cleared, so validateInput forces the user to pick them again.
                if (isChecked) {
                    joinPolicyLayout.setVisibility(View.VISIBLE);
                    postingPolicyLayout.setVisibility(View.VISIBLE);

                    // Reset the join and posting policy choices
                    if (adminRadio.isChecked())    adminRadio.setChecked(false);
                    if (everyoneRadio.isChecked()) everyoneRadio.setChecked(false);
                    if (requestJoinRadio.isChecked()) requestJoinRadio.setChecked(false);
                    if (directJoinRadio.isChecked())  directJoinRadio.setChecked(false);
                } else {
                    // Hiding the sections leaves their radios as they are, but neither request
                    // builder reads them unless openRadio is checked.
                    joinPolicyLayout.setVisibility(View.GONE);
                    postingPolicyLayout.setVisibility(View.GONE);
                }
            }
        });
    }
    private void bindViews() {
        // The cast requires the host to be a NewGroupActiviy, since its helper and navigation
        // methods are called later.
        activity = (NewGroupActiviy) getActivity();

        groupNameInput = rootView.findViewById(R.id.groupName);
        aboutInput = rootView.findViewById(R.id.etAbout);
        openRadio = rootView.findViewById(R.id.rbOpen);
        closeRadio = rootView.findViewById(R.id.rbClose);
        requestJoinRadio = rootView.findViewById(R.id.req_to_join);
        directJoinRadio = rootView.findViewById(R.id.direct_join);
        adminRadio = rootView.findViewById(R.id.rbAdmin);
        everyoneRadio = rootView.findViewById(R.id.rbEveryone);
        postingPolicyLayout = rootView.findViewById(R.id.postingPolicy);
        joinPolicyLayout = rootView.findViewById(R.id.joinPolicy);
        tagsContainer = rootView.findViewById(R.id.tagsList);
        tagSection = rootView.findViewById(R.id.tagSection);
        groupTypeLayout = rootView.findViewById(R.id.groupType);


        // Caps the name at 50 characters, matching the counter in nameTextWatcher.
        groupNameInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(50) });

        profilePic       = rootView.findViewById(R.id.profilePic);
        clearTextButton  = rootView.findViewById(R.id.btn_clearText);
        defaultText      = rootView.findViewById(R.id.defText);
        textLimitView    = rootView.findViewById(R.id.tv_text_limit);
        // Sets the counter to 0 of 50 before the watcher has fired for the first time.
        textLimitView.setText(activity.getString(R.string.text_limit, 0, 50));
    }

    /**
     * Returns after the first validation message; in edit mode it updates right away, while create
     * mode first collects members and only creates the group once they come back.
     */
    private void onDoneClicked(View v) {
        if (!validateInput()) return;

        if (editMode) {
            updateGroup();
        } else {
            openUserSelector();
        }
    }

    private void onPhotoClicked(View v) {
        startCropPicker();
    }

    private void onClearClicked(View v) {
        // Emptying the text fires nameTextWatcher, which hides the clear button and resets the
        // counter to 0.
        groupNameInput.setText("");
    }

    // ----- Image crop flow -----

    private void startCropPicker() {
        // Only the read permission is checked here. When it is missing, both storage permissions
        // are requested and the method returns without opening the cropper, so the cropper opens
        // only on a later tap once permission is held.
        try {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                CropImage.ActivityBuilder builder = CropImage.activity();
                builder.setGuidelines(CropImageView.Guidelines.ON);
                // A 1:1 ratio gives the square crop that the profile picture view shows.
                builder.setAspectRatio(1, 1);
                Intent cropIntent = builder.getIntent(activity);
                // Started from the fragment, so the result reaches this fragment's
                // onActivityResult under IMAGE_PICK_REQUEST.
                startActivityForResult(cropIntent, IMAGE_PICK_REQUEST);
            } else {
                ActivityCompat.requestPermissions(activity,
                        new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        181);
            }
        } catch (Exception e) {
            // Failures are only printed, and the user sees nothing.
            e.printStackTrace();
        }
    }

    // ----- Navigation helpers -----

    private void openTagsPicker() {
        Intent intent = new Intent(activity, CalronoTagsActivity.class);
        // The current tags are passed as a JSON string, and the picker's result returns in the
        // "tags" extra under TAGS_REQUEST.
        if (pins != null) intent.putExtra("tags", pins.toString());
        intent.putExtra("type", "channel");
        startActivityForResult(intent, TAGS_REQUEST);
    }

    private void openUserSelector() {
        Bundle bundle = new Bundle();
        // The group has no id yet at this stage, so an empty "_id" is passed.
        bundle.putString("_id", "");
        bundle.putString("type", "group");
        bundle.putString("icon_text", "Add");
        activity.showSelectFragment(this, bundle);
    }

    // ----- Create / Update / Load -----

    private void createGroup(JSONArray selectedUsers) {
        // Build payload for server
        JSONObject newGroup = buildCreateRequest(selectedUsers);

        // Create posts to feeds/group/, and PostToServerTask receives a wrapper holding the
        // request body under "data" and the endpoint under "url".
        String url = AppConstants.baseUrl + "feeds/group/";

        final JSONObject payload = new JSONObject();
        CalronoHelper.putSafe(payload, "data", newGroup);
        CalronoHelper.putSafe(payload, "url", url);

        // The dialog cannot be cancelled and stays up until the callback dismisses it.
        showProgress();
        PostToServerTask task = new PostToServerTask(getContext(), new PostCallback() {
            @Override
            public void onResult(String response, int statusCode) {
                // Only status 200 with "success" true moves on. Any other response just dismisses
                // the dialog and leaves the form filled, with no message shown.
                if (statusCode == 200) {
                    JSONObject obj = CalronoHelper.parseJson(response);
                    if (obj.optBoolean("success")) {
                        Type type = new TypeToken<GroupModel>() {}.getType();
                        // The "result" object is deserialized into a GroupModel that describes the
                        // new group.
                        GroupModel gp = new Gson().fromJson(String.valueOf(obj.optJSONObject("result")), type);

                        // The database insert runs off the main thread, and the current account id
                        // is stamped on the row first.
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                gp.setAccount_id(activity.getAccountId());
                                CalronoDBTools.getInstance(getContext()).getEventDao().insertGroup(gp);
                                return null;
                            }
                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                                // The fragment may have been detached while the insert ran, so the
                                // screen is closed and the group opened only if it is still added.
                                if (isAdded()) {
                                    activity.finish();
                                    activity.openGroupDetail(gp.getId(), gp.getName());
                                }
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
                // Runs for every response, so on success the dialog closes while the insert may
                // still be running.
                dismissProgress();
            }
        }, 2, activity.getAccountId());

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, payload);
    }

    private JSONObject buildCreateRequest(JSONArray selectedUsers) {
        JSONObject newGroup = new JSONObject();
        // A new random temp_id is created on each call, so every create attempt carries a
        // different one.
        CalronoHelper.putSafe(newGroup, "temp_id", UUID.randomUUID().toString());
        // Newlines are replaced with spaces, so "Book\nClub" is sent as "Book Club".
        CalronoHelper.putSafe(newGroup, "name", groupNameInput.getText().toString().replaceAll("\n", " "));
        CalronoHelper.putSafe(newGroup, "type", "group");
        CalronoHelper.putSafe(newGroup, "members", selectedUsers);
        if (profilePicUri != null) {
            CalronoHelper.putSafe(newGroup, "profile_pic_thumbnail", profilePicUri.toString());
        }
        // Anything not open is sent as "close"; in create mode validateInput has already made sure
        // one of the two is checked.
        CalronoHelper.putSafe(newGroup, "group_type", openRadio.isChecked() ? "open" : "close");

        if (openRadio.isChecked()) {
            // For an open group, validation guarantees one join choice, so "direct_join" here
            // means directJoinRadio was chosen; posting scope works the same way.
            CalronoHelper.putSafe(newGroup, "join_type", requestJoinRadio.isChecked() ? "request_join" : "direct_join");
            CalronoHelper.putSafe(newGroup, "feed_create_scope", adminRadio.isChecked() ? "admin" : "everyone");
        }

        // Pins are left out entirely when there are none, and the about text is not part of the
        // create body.
        if (pins != null && pins.length() > 0) {
            CalronoHelper.putSafe(newGroup, "pins", pins);
        }
        return newGroup;
    }

    /**
     * Builds the edit body without group_type, because fillGroupType locks the type, and it
     * includes the description.
     */
    private JSONObject buildUpdateRequest() {
        JSONObject group = new JSONObject();
        CalronoHelper.putSafe(group, "name", groupNameInput.getText().toString().replaceAll("\n", " "));
        CalronoHelper.putSafe(group, "_id", groupId);
        CalronoHelper.putSafe(group, "description", aboutInput.getText().toString());

        if (profilePicUri != null) {
            CalronoHelper.putSafe(group, "profile_pic_thumbnail", profilePicUri.toString());
        }

        if (openRadio.isChecked()) {
            CalronoHelper.putSafe(group, "join_type", requestJoinRadio.isChecked() ? "request_join" : "direct_join");
            CalronoHelper.putSafe(group, "feed_create_scope", adminRadio.isChecked() ? "admin" : "everyone");
        }

        // Unlike the create body, this sends pins even when the array is empty.
        if (pins != null) {
            CalronoHelper.putSafe(group, "pins", pins);
        }
        return group;
    }

    private void fillForm(GroupModel group) {
        // A null emission, such as when no row matches groupId, leaves the form unchanged.
        if (group == null) return;

        groupNameInput.setText(group.getName());
        aboutInput.setText(group.getDescription());

        // fillGroupType may check openRadio, which clears the policy radios through its listener;
        // the join and posting fills run afterwards, so the stored choices survive.
        fillGroupType(group);
        fillJoinType(group);
        fillPostingPolicy(group);
        fillPins(group);
        loadProfilePic(group);

    }

    private void fillGroupType(GroupModel group) {
        if ("open".equals(group.getGroup_type())) {
            openRadio.setChecked(true);
        } else if ("close".equals(group.getGroup_type())) {
            closeRadio.setChecked(true);
        }else{
            openRadio.setChecked(false);
            closeRadio.setChecked(false);
        }
        groupTypeLayout.setEnabled(false);
        openRadio.setEnabled(false);
        closeRadio.setEnabled(false);
    }

    private void fillJoinType(GroupModel group) {
        if ("request_join".equals(group.getJoin_type())) {
            requestJoinRadio.setChecked(true);
        } else if ("direct_join".equals(group.getJoin_type())) {
            directJoinRadio.setChecked(true);
        }else{
            requestJoinRadio.setChecked(false);
            directJoinRadio.setChecked(false);
        }
    }

    private void fillPostingPolicy(GroupModel group) {
        if ("admin".equals(group.getFeed_create_scope())) {
            adminRadio.setChecked(true);
        } else if ("everyone".equals(group.getFeed_create_scope())) {
            everyoneRadio.setChecked(true);
        } else {
            adminRadio.setChecked(false);
            everyoneRadio.setChecked(false);
        }
    }

    private void fillPins(GroupModel group) {
        if (group.getPins() != null) {
            // Pins are replaced only when the stored list is non-null; each new emission
            // overwrites any tags picked on screen since the last one.
            pins = new JSONArray(group.getPins());
            showTags();
        }
    }

    private void loadProfilePic(GroupModel group) {
        if (group.getProfile_pic_thumbnail() != null) {
            // With no stored thumbnail, the placeholder text and default image stay in place.
            ImageLoader.loadMedium(group.getProfile_pic_thumbnail(), profilePic);
            defaultText.setText("");
        }
    }

    private void observeGroup() {
        // Observation is tied to the view lifecycle and happens only in edit mode.
        if (editMode) {
            LiveData<GroupModel> groupLive =
                    CalronoDBTools.getInstance(getContext()).getEventDao().getGroupById(groupId);
            groupLive.observe(getViewLifecycleOwner(), new Observer<GroupModel>() {
                @Override
                public void onChanged(GroupModel g) {
                    // Every database change refills the whole form, replacing anything the user
                    // has typed but not yet saved.
                    group = g;
                    fillForm(g);
                }
            });
        }
    }

    private void showProgress() {
        mProgressDialog = new ProgressDialog(getContext());
        // The message reads updating or creating depending on editMode.
        mProgressDialog.setMessage(getString(editMode ? R.string.updating_group : R.string.create_group));
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    private void dismissProgress() {
        // The null check covers the case where no dialog was ever shown.
        if (mProgressDialog != null) mProgressDialog.dismiss();
    }

    private void updateGroup() {
        // Updates post to feeds/group/rest/ using the same url plus data wrapper as create.
        String url = AppConstants.baseUrl + "feeds/group/rest/";

        JSONObject await = new JSONObject();
        JSONObject payload = buildUpdateRequest();

        CalronoHelper.putSafe(await, "url", url);
        CalronoHelper.putSafe(await, "data", payload);

        showProgress();
        PostToServerTask task = new PostToServerTask(getContext(), new PostCallback() {
            @Override
            public void onResult(String response, int statusCode) {
                if (statusCode == 200) {
                    JSONObject resultObject = CalronoHelper.parseJson(response);
                    // Parsing and the three writes run in the background; they refresh the group
                    // row and copy its name and pictures into other tables keyed by the group id.
                    if (resultObject.optBoolean("success")) {
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                GroupModel groupResult = new Gson().fromJson(
                                        resultObject.optJSONObject("result").toString(),
                                        GroupModel.class);

                                // The application context is used because the fragment may be gone
                                // by the time this runs.
                                CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext())
                                        .getEventDao().updateGroup(groupResult);

                                CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext())
                                        .getEventDao().updateGroupProfile(groupResult.getName(), groupResult.getProfile_pic_thumbnail(),
                                                groupResult.getProfile_pic_original(), groupResult.getId());

                                CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext())
                                        .getGroupDao().updateGroupInfo(groupResult.getName(), groupResult.getProfile_pic_thumbnail(),
                                                groupResult.getProfile_pic_original(), groupResult.getId());
                                return null;
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        // Unlike create, the screen closes right after scheduling the writes
                        // rather than waiting for them to finish.
                        if (isAdded()) activity.finish();
                    }
                }
                dismissProgress();
            }
        }, 2, activity.getAccountId());

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, await);
    }

    // ----- Validation / discard -----

    private boolean validateInput() {
        // Checks run in order and stop at the first failure, so only one message appears; a name
        // of only spaces fails because it is trimmed.
        boolean valid = true;

        if (groupNameInput.getText().toString().trim().equals("")) {
            valid = false;
            groupNameInput.setError(getString(R.string.group_name_mandatory));
            return valid;
        }
        
        // The type check applies only when creating, since in edit mode the type is locked and may
        // be neither open nor close.
        if (!editMode && !(openRadio.isChecked() || closeRadio.isChecked())) {
            valid = false;
            Toast.makeText(openRadio.getContext(), getString(R.string.select_group_type), Toast.LENGTH_SHORT).show();
            return valid;
        }
        // An open group needs both a join policy and a posting policy; a closed group needs
        // neither.
        if (openRadio.isChecked() && !(requestJoinRadio.isChecked() || directJoinRadio.isChecked())) {
            valid = false;
            Toast.makeText(openRadio.getContext(), getString(R.string.select_join_policy), Toast.LENGTH_SHORT).show();
            return valid;
        }
        if (openRadio.isChecked() && !(adminRadio.isChecked() || everyoneRadio.isChecked())) {
            valid = false;
            Toast.makeText(openRadio.getContext(), getString(R.string.select_posting_policy), Toast.LENGTH_SHORT).show();
            return valid;
        }

        return valid;
    }

    public void confirmDiscard() {
        // The name is not trimmed here, so a name of only spaces still triggers the confirmation
        // dialog.
        if (groupNameInput.getText().toString().equals("")) {
            activity.getSupportFragmentManager().popBackStack();
            return;
        }

        FeedViewUtils.showDialogSafely(
                getActivity(),
                getString(R.string.discard_confirmation_text),
                R.drawable.icon_discard_header,
                getResources().getColor(R.color.logout_header),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The shared dialog is closed before the fragment is popped; no action is
                        // given for the cancel side.
                        if (FeedViewUtils.currentDialog != null) {
                            FeedViewUtils.currentDialog.dismiss();
                        }
                        activity.getSupportFragmentManager().popBackStack();
                    }
                },
                null,
                getString(R.string.discard)
        );
    }

    // ----- Activity results -----

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The users result is handled only when it is RESULT_OK and carries data.
        if (requestCode == SELECT_USERS_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
            // When offline, a toast is shown and the selected users are dropped, so the user has
            // to select them again.
            if (NetworkUtils.isNetworkAvailable(getContext())) {
                JSONArray selectedUsers = CalronoHelper.parseJsonArray(
                        data.getStringExtra("selected_users"));
                createGroup(selectedUsers);
            } else {
                Toast.makeText(getActivity(), getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
            }

        } else if (requestCode == IMAGE_PICK_REQUEST) {
            // Every crop result is passed on whatever its result code, and handleCropResult sorts
            // out success and error.
            handleCropResult(resultCode, requestCode, data);

        }else if (requestCode == TAGS_REQUEST && resultCode == Activity.RESULT_OK) {
            // Replaces any earlier tags and redraws the chips.
            pins = CalronoHelper.parseJsonArray(data.getStringExtra("tags"));
            showTags();
        }
    }

    /**
     * A cancelled crop falls through both branches and changes nothing.
     */
    private void handleCropResult(int resultCode, int requestCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == IMAGE_PICK_REQUEST) {
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                // The cropped file's URI is later sent as profile_pic_thumbnail by both request
                // builders.
                profilePicUri = result.getUri();
                // Clearing the image first makes sure the previous picture is not left showing
                // while the new one loads.
                profilePic.setImageURI(null);
                ImageLoader.loadMedium(profilePicUri.toString(), profilePic);
                defaultText.setText("");
            }
        } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            // A crop error shows the library's message in a toast.
            Toast.makeText(getContext(), result.getError().getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
