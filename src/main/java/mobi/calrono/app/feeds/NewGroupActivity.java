/*
 * Creates a new group or shows and edits an existing one, depending on the "mode" extra. In edit
 * mode it reads the stored GroupItem from GroupStore, fills in the name and picture, and loads
 * members page by page from the server: loadMembers(false) gets the first page, and more pages
 * load when the list is scrolled to its footer. In create mode, the toolbar button checks the
 * name, opens InviteSelectionActivity, and posts the chosen ids to create the group; the reply
 * becomes the activity result. Exiting, adding members, deleting the picture and updating each
 * post through PostToServerTask and then update groupStore, the adapter and the result. On back
 * and done, prepareResult sets the result first and canFinish then chooses between finishing and
 * the discard dialog.
 */
package mobi.calrono.app.feeds;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;

import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.ImageLoader;
import mobi.calrono.appsv2.camera.CameraActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The three Animation.AnimationListener methods are empty, so the listener that zoomInAnimation
 * registers on this activity has no effect.
 */
public class NewGroupActivity extends FeedBaseActivity implements Animation.AnimationListener, PostCallback {

    EditText groupNameEdit;
    TextView addMemberButton;
    ListView membersListView;
    ImageView profilePicView, editProfileButton;
    LinearLayout userSection;
    GroupMembersAdapter membersAdapter;

    /**
     * Each request code picks a branch in onActivityResult. Permission requests use the separate
     * codes 121 and 180. The literal 01 is the int 1, which differs from every other code here.
     */
    static int REQUEST_SELECT_MEMBERS = 2, REQUEST_ADD_MEMBERS = 3, REQUEST_CROP_IMAGE = 4, REQUEST_EDIT_NAME = 5, REQUEST_CAMERA = 10, REQUEST_PICK_IMAGE = 01;

    private ProgressDialog progressDialog;
    /**
     * When non-null, it is sent as profile_pic_thumbnail on create and update, returned as the
     * "uri" extra, and makes canFinish false in create mode. handleImageResult reads it as the new
     * picture.
     */
    Uri profilePicUri;

    /**
     * groupId is assigned only in populateGroupInfo, so it stays null in create mode. This makes
     * prepareResult return result 0 there unless it is set elsewhere. The membersUrl field is
     * built only in edit mode.
     */
    String groupId, mode, membersUrl;
    /**
     * Set after a successful update, after members are added and after the picture is deleted. In
     * edit mode prepareResult returns 1 with group_id only when this is true.
     */
    boolean groupChanged = false;
    /**
     * In edit mode this is the group's admin flag; a new group keeps true. It gates adding
     * members, the picture menu and the member menu.
     */
    boolean canEdit = true;

    Animation zoomInAnimation;
    TextView membersTitle;
    RelativeLayout exitSection;
    View footerView;
    ProgressBar loader;
    RelativeLayout footerProgressSection;
    /**
     * memberCount starts from the stored group's count and grows as members are added. scrollState
     * holds the last value from onScrollStateChanged, and paging is skipped while it is 0, the
     * idle state.
     */
    int memberCount = 0, scrollState;

    GroupItem groupItem;
    /**
     * Chooses the title and button text in onCreateOptionsMenu. It starts true in create mode and
     * false in edit mode, and becomes true once editing begins.
     */
    private boolean updateMenuVisible;
    /**
     * noMoreMembers becomes true when a scroll-loaded page comes back empty, which stops further
     * paging. groupInfoChanged is set only by handleImageResult, and once set it makes canFinish
     * false in edit mode.
     */
    boolean noMoreMembers = false, isNewGroup = false, groupInfoChanged = false;
    GroupStore groupStore;
    /**
     * Set only for bottom-scroll loads and cleared in every load callback, so at most one
     * scroll-triggered load runs at a time.
     */
    boolean loadingMembers = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning right after finish() skips setContentView and all view lookups for accounts
        // with feeds disabled.
        if (DocumentHelper.hasFeedsDisabled(getApplicationContext(), getAccountId())) {
            finish();
            return;
        }
        setContentView(R.layout.feed_new_group);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        addMemberButton = (TextView) findViewById(R.id.addMember);
        groupNameEdit = (EditText) findViewById(R.id.etGroup);
        profilePicView = (ImageView) findViewById(R.id.profilePic);
        membersListView = (ListView) findViewById(R.id.membersList);
        userSection = (LinearLayout) findViewById(R.id.userSection);
        // The "mode" extra must be present, because equalsIgnoreCase is called on it directly
        // below.
        mode = getIntent().getStringExtra("mode");

        editProfileButton = (ImageView) findViewById(R.id.editProfile);
        membersTitle = (TextView) findViewById(R.id.titleMembers);

        loader = (ProgressBar) findViewById(R.id.loader);

        zoomInAnimation = AnimationUtils.loadAnimation(this, R.anim.zoom_in);
        zoomInAnimation.setAnimationListener(this);

        exitSection = (RelativeLayout) findViewById(R.id.exitSection);

        // The footer holds the spinner shown during bottom-scroll loads. It is added before
        // setAdapter, which older ListView versions require.
        footerView = (getLayoutInflater()).inflate(R.layout.feed_footer_loader, null);
        ProgressBar progressBar = (ProgressBar) footerView.findViewById(R.id.progressBar1);
        footerProgressSection = (RelativeLayout) footerView.findViewById(R.id.progressSection);
        membersListView.addFooterView(footerView);

        profilePicView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.group_icon));

        groupStore = new GroupStore(getApplicationContext());
        if (mode.equalsIgnoreCase("edit")) {
            // because we are editing existing group
            groupItem = groupStore.getGroup(getIntent().getStringExtra("group_id"));
            canEdit = groupItem.isAdmin();

            exitSection.setVisibility(View.VISIBLE);
            updateMenuVisible = false;
            // In both cases the name field starts disabled. Admins get the edit pen and an enabled
            // add button, and the name becomes editable only after the pen is tapped.
            if (canEdit) {
                groupNameEdit.setEnabled(false);
                addMemberButton.setEnabled(true);
                editProfileButton.setVisibility(View.VISIBLE);
            } else {
                editProfileButton.setVisibility(View.INVISIBLE);
                groupNameEdit.setEnabled(false);
                addMemberButton.setVisibility(View.GONE);
            }
            setupToolbar(groupItem.getName(), createDoneClickListener());
            populateGroupInfo();
            // Later pages append the last loaded member's _id to this URL. For example, if the
            // last row's _id is "u9", the next request goes to this URL followed by "u9".
            membersUrl = AppConstants.baseUrl + "feeds/" + accountDetails.optString("accountId") + "/" + accountDetails.optString("userId") + "/group/members/" + groupItem.getId() + "/";
            // The callback for this first load uses membersAdapter, so the adapter created below
            // must exist by the time the reply is handled.
            loadMembers(false);
            userSection.setVisibility(View.VISIBLE);
        } else {
            updateMenuVisible = true;
            exitSection.setVisibility(View.GONE);
            addMemberButton.setVisibility(View.GONE);
            membersTitle.setVisibility(View.GONE);
            // A new group starts from an empty JSON object, and setDefaultText draws the
            // placeholder profile section from it.
            groupItem = new GroupItem(new JSONObject());
            groupNameEdit.setTextSize(22);
            FeedViewUtils.setDefaultText(findViewById(R.id.profileSection), groupItem.getJson());
            setupToolbar(getString(R.string.new_group), createDoneClickListener());
        }

        membersAdapter = new GroupMembersAdapter(this, new JSONArray());
        membersListView.setAdapter(membersAdapter);

        String userId = accountDetails.optString("userId");
        String accountId = accountDetails.optString("accountId");
        String feedsUrl = AppConstants.baseUrl + "feeds/" + accountId + "/" + userId + "/";
        String membersUrl = feedsUrl + "group/members/" + groupId + "/";

        // Sends the current groupId as "_id" so the selection screen can tell existing members
        // apart. Its result is handled in the REQUEST_ADD_MEMBERS branch of onActivityResult.
        addMemberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canEdit) {
                    Intent intent = new Intent(NewGroupActivity.this, InviteSelectionActivity.class);
                    intent.putExtra("accountDetailsDto", accountDetails.toString());
                    intent.putExtra("action", "groupMembers");
                    intent.putExtra("_id", groupId);
                    startActivityForResult(intent, REQUEST_ADD_MEMBERS);
                }
            }
        });

        editProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // invalidateOptionsMenu rebuilds the toolbar through onCreateOptionsMenu, which
                // now shows the Update button. The cursor is moved to the end of the name before
                // the keyboard is requested.
                updateMenuVisible = true;
                invalidateOptionsMenu();
                groupNameEdit.setEnabled(true);
                groupNameEdit.setTextSize(22f);
                groupNameEdit.setSelection(groupNameEdit.getText().length());
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(groupNameEdit, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        exitSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A confirmation dialog guards the exit. On confirm it posts to the group/exit
                // URL; on success it returns result 1 with "exit" and group_id, removes the group
                // from the local store, and closes the screen.
                FeedViewUtils.showDialogSafely(NewGroupActivity.this, getString(R.string.exit_group_assurance_prompt), R.drawable.icon_group_header, getResources().getColor(R.color.logout_header), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String url = AppConstants.baseUrl + "feeds/" + accountDetails.optString("accountId") + "/" + accountDetails.optString("userId") + "/group/exit/" + groupId + "/";
                        JSONObject data = new JSONObject();
                        CalronoHelper.putSafe(data, "url", url);
                        final AlertDialog updateDialog = FeedViewUtils.showUpdateDialog(NewGroupActivity.this, getString(R.string.exiting));
                        new PostToServerTask(getApplicationContext(), new PostCallback() {
                            @Override
                            public void onResult(String response, int statusCode) {
                                if (statusCode == 200) {
                                    JSONObject result = CalronoHelper.parseJson(response);
                                    if (result.optBoolean("success")) {
                                        Intent intent = new Intent();
                                        intent.putExtra("exit", true);
                                        intent.putExtra("group_id", groupId);
                                        // Success is reported with result code 1 here and
                                        // elsewhere in this activity, not Activity.RESULT_OK.
                                        setResult(1, intent);
                                        groupStore.deleteGroup(groupItem);
                                        finish();
                                    } else {
                                        if (result.has("reason")) {
                                            Toast.makeText(getApplicationContext(), result.optString("reason"), Toast.LENGTH_LONG).show();
                                            // Only a failure that carries a server "reason" sets
                                            // result 0. The generic failure toast leaves the
                                            // result unchanged.
                                            setResult(0);
                                        } else {
                                            Toast.makeText(getApplicationContext(), getString(R.string.exit_group_failed_msg), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(), getString(R.string.exit_group_failed_msg), Toast.LENGTH_LONG).show();
                                }
                                // The progress dialog is dismissed on every outcome, after the
                                // success branch has already called finish().
                                updateDialog.dismiss();
                            }
                        }, 1, accountDetails.optString("accountId")).execute(data);
                        // The confirmation dialog is hidden as soon as the request starts;
                        // progress is shown by updateDialog until the reply arrives.
                        FeedViewUtils.currentDialog.hide();
                    }
                }, null, "Exit");
            }
        });

        // Editors get the picture menu. Others open the full-screen viewer only when the thumbnail
        // is not empty. onCreateOptionsMenu installs the same listener again.
        profilePicView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canEdit) {
                    showProfilePicPopup(v, !mode.equalsIgnoreCase("edit"));
                } else if (!groupItem.getProfilePicThumbnail().equals("")) {
                    viewProfilePic();
                }
            }
        });

        setupScrollListener();
    }

    private void cropProfilePic(Uri uri, int requestCode) {
        File file = new File(this.getCacheDir(), "cover_cropped" + FeedViewUtils.getTimestampForFile());
        Uri outputUri = Uri.fromFile(file);
    }

    /**
     * In edit mode it posts the new name, and the picture when one was chosen, to the group URL.
     * In create mode it only checks the name and opens member selection; the group is created in
     * onActivityResult.
     */
    private void saveGroup() {
        if (mode.equalsIgnoreCase("edit")) {
            JSONObject requestBody = new JSONObject();
            try {
                requestBody.put("name", groupNameEdit.getText().toString());
                if (profilePicUri != null) {
                    requestBody.put("profile_pic_thumbnail", profilePicUri);
                }
                JSONObject data = new JSONObject();
                data.put("url", AppConstants.baseUrl + "feeds/" + accountDetails.optString("accountId") + "/" + accountDetails.optString("userId") + "/group/" + groupId + "/");
                data.put("data", requestBody);
                String groupName = groupNameEdit.getText().toString();
                final AlertDialog updateDialog = FeedViewUtils.showUpdateDialog(this, getString(R.string.updating));
                new PostToServerTask(getApplicationContext(), new PostCallback() {
                    @Override
                    public void onResult(String response, int statusCode) {
                        if (statusCode == 200) {
                            JSONObject result = CalronoHelper.parseJson(response);
                            if (result.optBoolean("success")) {
                                // The local copy is replaced by deleting it by id and saving the
                                // server's "result" object. The same object is returned as the
                                // "data" extra.
                                JSONArray data = new JSONArray();
                                groupStore.deleteById(groupId);
                                data.put(result.optJSONObject("result"));
                                groupStore.saveGroupsAsync(data);
                                Intent intent = new Intent();
                                intent.putExtra("data", result.optJSONObject("result").toString());
                                setResult(1, intent);
                                groupChanged = true;
                                Toast.makeText(getApplicationContext(), getString(R.string.group_update_successful), Toast.LENGTH_LONG).show();
                                finish();
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.group_update_failed), Toast.LENGTH_LONG).show();

                            }
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.group_update_failed), Toast.LENGTH_LONG).show();

                        }
                        updateDialog.dismiss();
                    }
                }, 2, accountDetails.optString("accountId")).execute(data);
                // These lines run as soon as the request is sent, not when the reply arrives, so
                // the name field is locked even if the update later fails.
                editProfileButton.setImageResource(R.drawable.icon_edit);
                groupNameEdit.setEnabled(false);
                groupNameEdit.setSelection(groupNameEdit.getText().toString().length());

            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getString(R.string.group_update_failed), Toast.LENGTH_LONG).show();

            }
        } else {
            // A name of only spaces trims to empty, so "  " shows the mandatory-name toast instead
            // of opening member selection.
            if (!groupNameEdit.getText().toString().trim().equals("")) {
                Intent intent = new Intent(this, InviteSelectionActivity.class);
                intent.putExtra("accountDetailsDto", accountDetails.toString());
                intent.putExtra("action", "group");
                intent.putExtra("doneBtn", getString(R.string.add));
                startActivityForResult(intent, REQUEST_SELECT_MEMBERS);
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.mandatory_group_name_msg), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public String getScreenName() {
        return AppConstants.ModuleKeys.feedsModule;
    }

    /**
     * Edit mode finishes unless the picture was changed. Create mode finishes only when nothing
     * was entered: a name such as "Team" or a chosen picture returns false, which leads to the
     * discard dialog.
     */
    public boolean canFinish() {
        boolean finish = false;
        if (mode.equals("edit")) {
            finish = groupInfoChanged ? false : true;
        } else {
            finish = (groupNameEdit.getText().toString().trim().equals("") && profilePicUri == null) ? true : false;
        }
        return finish;
    }

    /**
     * Hides the keyboard, then after 200 ms sets the result and either finishes or shows the
     * discard dialog. It then clears any animation on the tapped view.
     */
    private View.OnClickListener createDoneClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                ((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);

                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        prepareResult();
                        if (canFinish()) {
                            finish();
                        } else {
                            FeedViewUtils.showDiscardDialog(NewGroupActivity.this);
                        }
                        view.clearAnimation();
                    }
                }, 200);
            }
        };
    }

    /**
     * Runs before canFinish on both back and done, so the result is set whether the screen closes
     * now or through the discard dialog. In create mode the full group extras are returned only
     * when groupId is non-empty; otherwise the result is 0.
     */
    private void prepareResult() {
        if (mode.equalsIgnoreCase("edit")) {
            Intent resultData = new Intent();
            if (groupChanged) {
                resultData.putExtra("group_id", groupId);
                setResult(1, resultData);
            } else {
                setResult(0);
            }
        } else {
            Intent dataIntent = new Intent();
            if (this.groupId != null && !this.groupId.equalsIgnoreCase("")) {
                dataIntent.putExtra("isNewGroup", isNewGroup);
                dataIntent.putExtra("name", groupNameEdit.getText().toString());
                dataIntent.putExtra("member_count", memberCount);
                dataIntent.putExtra("_id", groupId);
                if (profilePicUri != null) {
                    dataIntent.putExtra("uri", profilePicUri.toString());
                }
                setResult(1, dataIntent);
            } else {
                setResult(0, dataIntent);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (requestCode == this.REQUEST_SELECT_MEMBERS) {
                // "selectedId" is a JSON array string of user ids. An empty array starts no
                // request.
                if (resultCode == 1 && data.getStringExtra("selectedId") != null) {
                    String selectedId = data.getStringExtra("selectedId");
                    JSONArray userIds = new JSONArray(selectedId);
                    if (userIds.length() > 0) {
                        JSONObject httpParams = new JSONObject();
                        try {
                            showCreatingProgress();
                            AppDatabase db = AppDatabase.getInstance(getApplicationContext());
                            // A fresh UUID from AppDatabase is sent as temp_id together with
                            // isLocal and admin set to true. member_count is the number of
                            // selected ids, so three selections send 3.
                            String draftId = db.generateUuid();
                            httpParams.put("name", groupNameEdit.getText().toString());
                            httpParams.put("isLocal", true);
                            httpParams.put("user_id", accountDetails.optString("userId"));
                            httpParams.put("member_count", userIds.length());
                            httpParams.put("admin", true);
                            httpParams.put("members", userIds);
                            if (profilePicUri != null) {
                                httpParams.put("profile_pic_thumbnail", profilePicUri.toString());
                            }
                            CalronoHelper.putSafe(httpParams, "temp_id", draftId);
                            JSONObject reqData = new JSONObject();
                            reqData.put("url", AppConstants.baseUrl + "feeds/" + accountDetails.optString("accountId") + "/" + accountDetails.optString("userId") + "/group/");
                            reqData.put("data", httpParams);
                            // On success the whole response, not just its "result" object, is
                            // returned as "data" and the screen closes. The creating dialog is
                            // dismissed on every outcome.
                            PostCallback callback = new PostCallback() {
                                @Override
                                public void onResult(String response, int statusCode) {
                                    if (statusCode == 200) {
                                        JSONObject jsonObject = CalronoHelper.parseJson(response);
                                        if (jsonObject.optBoolean("success")) {
                                            Intent intent = new Intent();
                                            intent.putExtra("data", jsonObject.toString());
                                            setResult(1, intent);
                                            finish();
                                        } else {
                                            Toast.makeText(getApplicationContext(), getString(R.string.errorToast), Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(getApplicationContext(), getString(R.string.errorToast), Toast.LENGTH_LONG).show();
                                    }
                                    dismissCreatingProgress();
                                }
                            };
                            PostToServerTask postToServerTask = new PostToServerTask(getApplicationContext(), callback, 2, accountDetails.optString("accountId"));
                            postToServerTask.execute(reqData);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (this.REQUEST_ADD_MEMBERS == requestCode) {
                if (resultCode == 1) {
                    // The "data" extra is a JSON array of user objects. Each one is prepended, so
                    // choosing [A, B] shows B first and then A above the existing rows, while the
                    // ids are collected in selection order.
                    JSONArray selectedUsersJson = new JSONArray(), nonGroupMembers = new JSONArray(data.getStringExtra("data"));
                    for (int i = 0; i < nonGroupMembers.length(); i++) {
                        membersAdapter.comments = CalronoHelper.prependToArray(membersAdapter.comments, nonGroupMembers.optJSONObject(i));
                        selectedUsersJson.put(nonGroupMembers.optJSONObject(i).optString("_id"));
                    }
                    JSONObject action = new JSONObject();
                    JSONObject request = new JSONObject();
                    CalronoHelper.putSafe(action, "_id", groupId);
                    CalronoHelper.putSafe(action, "type", "group");
                    CalronoHelper.putSafe(action, "members", selectedUsersJson);
                    CalronoHelper.putSafe(request, "data", action);
                    CalronoHelper.putSafe(request, "url", AppConstants.baseUrl + "feeds/" + accountDetails.optString("accountId") + "/" + accountDetails.optString("userId") + "/add-members/");
                    // This request has no callback. The count, the adapter and groupChanged are
                    // updated right away, without waiting for a reply.
                    new PostToServerTask(getApplicationContext(), 2).execute(request);
                    // For example, a count of 5 plus 2 new members gives 7, which is also written
                    // into groupItem.
                    this.memberCount = this.memberCount + nonGroupMembers.length();
                    groupItem.setMemberCount(this.memberCount);
                    membersAdapter.notifyDataSetChanged();
                    groupChanged = true;
                }
            } else if (requestCode == this.REQUEST_PICK_IMAGE && resultCode == Activity.RESULT_OK) {
                cropProfilePic(data.getData(), this.REQUEST_CROP_IMAGE);
            } else if (requestCode == this.REQUEST_CAMERA && resultCode == Activity.RESULT_OK) {
                cropProfilePic(data.getData(), this.REQUEST_CROP_IMAGE);
            } else if (requestCode == this.REQUEST_CROP_IMAGE) {
                handleImageResult(resultCode, requestCode, data);
            } else if (requestCode == this.REQUEST_CROP_IMAGE) {
                handleImageResult(resultCode, requestCode, data);
            } else if (requestCode == this.REQUEST_EDIT_NAME) {
                // A result of 1 replaces the name, moves the cursor to the end, and switches the
                // toolbar to update mode.
                if (resultCode == 1) {
                    String text = data.getStringExtra("text");
                    groupNameEdit.setText(text);
                    groupNameEdit.setSelection(groupNameEdit.getText().toString().length());
                    updateMenuVisible = true;
                    invalidateOptionsMenu();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only on RESULT_OK for the crop code. profilePicUri must already be set, and both
     * thumbnail and original take that same URI.
     */
    private void handleImageResult(int resultCode, int requestCode, Intent data) {
        // setImageURI(null) clears the old image, and the default text is emptied before the
        // picture is drawn again from groupItem's JSON at 40 dp.
        if (resultCode == Activity.RESULT_OK && requestCode == this.REQUEST_CROP_IMAGE) {
            groupInfoChanged = true;
            groupItem.setProfilePicThumbnail(profilePicUri.toString());
            groupItem.setProfilePicOriginal(profilePicUri.toString());
            ImageView imageView = (ImageView) findViewById(R.id.profilePic);
            imageView.setImageURI(null);
            updateMenuVisible = true;
            invalidateOptionsMenu();
            TextView textView = (TextView) findViewById(R.id.defText);
            textView.setText("");
            FeedViewUtils.bindProfilePicWithLoader(findViewById(R.id.profileSection), groupItem.getJson(), CalronoHelper.dpToPx(40, getApplicationContext()));
        }
    }

    /**
     * On your own row, when you are admin, items 0 and 1 are hidden. On another admin's row only
     * item 1 is hidden. Non-admin rows show every item. It always returns false.
     */
    private boolean showMemberPopup(View view, int position) {
        PopupMenu popup = new PopupMenu(this, view);
        MemberMenuListener listener = new MemberMenuListener(this, position);
        popup.setOnMenuItemClickListener(listener);
        popup.inflate(R.menu.feed_popup_group);
        if (membersAdapter.comments.optJSONObject(position).optString("_id").equals(accountDetails.optString("userId"))) {
            if (membersAdapter.comments.optJSONObject(position).optBoolean("admin")) {
                popup.getMenu().getItem(0).setVisible(false);
                popup.getMenu().getItem(1).setVisible(false);
            }
        } else {
            if (membersAdapter.comments.optJSONObject(position).optBoolean("admin")) {
                popup.getMenu().getItem(1).setVisible(false);
            }
        }
        popup.show();
        return false;
    }

    /**
     * Unlike showMemberPopup, no items are hidden here; every entry of feed_popup_group is shown.
     */
    private boolean showMemberPopupCompat(View view, final int position) {
        androidx.appcompat.widget.PopupMenu popup = new androidx.appcompat.widget.PopupMenu(this.getApplicationContext(), view);
        MemberMenuListenerCompat listener = new MemberMenuListenerCompat(this, position);
        popup.setOnMenuItemClickListener(listener);
        popup.inflate(R.menu.feed_popup_group);
        popup.show();
        return false;
    }

    /**
     * The items at index 0 and 3 are hidden when the group has no thumbnail. Each handled item
     * returns true, and unknown ids return false.
     */
    private boolean showProfilePicPopup(View view, boolean newGroup) {
        PopupMenu popup = new PopupMenu(this, view);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.take_picture:
                        takePicture();
                        return true;
                    case R.id.update_picture:
                        requestStoragePermission();
                        return true;
                    case R.id.view_picture:
                        viewProfilePic();
                        return true;
                    case R.id.delete_picture:
                        confirmDeleteProfilePic();
                        return true;
                    default:
                        return false;
                }
            }
        });
        popup.inflate(R.menu.group_profilepic_popup);
        if (groupItem.getProfilePicThumbnail().equals("")) {
            popup.getMenu().getItem(0).setVisible(false);
            popup.getMenu().getItem(3).setVisible(false);
        }
        popup.show();
        return false;
    }

    /**
     * On Android M and later, a missing CAMERA permission is requested with code 121.
     * onRequestPermissionsResult calls this method again on grant, which then opens the camera.
     */
    private void takePicture() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 121);
            } else {
                openCamera();
            }
        } else {
            openCamera();
        }
    }

    /**
     * The view's tag must hold the row position as an Integer, or the cast fails. Only editors get
     * the member menu.
     */
    public void displayPopUp(View view) {
        int position = (int) view.getTag();
        if (canEdit) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                showMemberPopup(view, position);
            } else {
                showMemberPopupCompat(view, position);
            }
        }
    }

    /**
     * The viewer gets a one-element JSON array holding the original image, starting at position 0.
     */
    private void viewProfilePic() {
        JSONArray images = new JSONArray();
        images.put(groupItem.getProfilePicOriginal());
        Intent intent = new Intent(this, FullScreenImageDisply.class);
        intent.putExtra("images", images.toString());
        intent.putExtra("position", 0);
        startActivity(intent);
    }

    /**
     * The delete runs only after confirmation, and the dialog is hidden right after the request
     * starts.
     */
    public void confirmDeleteProfilePic() {
        FeedViewUtils.showDialogSafely(this, getString(R.string.delete_assurance_prompt), R.drawable.icon_delete_header, getResources().getColor(R.color.logout_header), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteProfilePic();
                FeedViewUtils.currentDialog.hide();
            }
        }, null, getString(R.string.delete));
    }

    /**
     * On success both picture fields are cleared, the store is updated, the placeholder is drawn
     * and result 1 is set. Failed replies change nothing and show no message.
     */
    public void deleteProfilePic() {
        String deleteUrl = AppConstants.baseUrl + "feeds/" + accountDetails.optString("accountId") + "/" + accountDetails.optString("userId") + "/delete-profile-picture/group/" + groupId + "/";
        JSONObject data = new JSONObject();
        CalronoHelper.putSafe(data, "url", deleteUrl);
        new PostToServerTask(getApplicationContext(), new PostCallback() {
            @Override
            public void onResult(String response, int statusCode) {
                if (statusCode == 200) {
                    JSONObject result = CalronoHelper.parseJson(response);
                    if (result.optBoolean("success")) {
                        groupChanged = true;
                        profilePicView.setTag(null);
                        groupItem.setProfilePicOriginal("");
                        groupItem.setProfilePicThumbnail("");
                        groupStore.updateGroup(groupItem);
                        FeedViewUtils.bindProfilePicWithLoader(findViewById(R.id.profileSection), groupItem.getJson(), CalronoHelper.dpToPx(40, getApplicationContext()));
                        setResult(1, new Intent());
                    }
                }
            }
        }, 1, accountDetails.optString("accountId")).execute(data);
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
     * Runs when the menu is created and again after every invalidateOptionsMenu. The title and
     * text depend on updateMenuVisible, mode and canEdit, but the button always calls saveGroup.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.filter_page_menu, menu);
        MenuItem actionDone = menu.findItem(R.id.action_done);
        View actionView = actionDone.getActionView();
        TextView nextButton = (TextView) actionView.findViewById(R.id.menuItemText);
        if (updateMenuVisible) {
            if (mode.equalsIgnoreCase("edit")) {
                getContentHelper().setStyledTitle(getString(R.string.group_info));
                if (canEdit) {
                    nextButton.setText(getString(R.string.update));
                } else {
                    nextButton.setVisibility(View.GONE);
                }
            } else {
                nextButton.setText(getString(R.string.next));
                getContentHelper().setStyledTitle(getString(R.string.new_group));
            }
        } else {
            getContentHelper().setStyledTitle(getString(R.string.group_info));
            if (canEdit) {
                nextButton.setText(getString(R.string.update));
            } else {
                nextButton.setText("");
            }
        }
        nextButton.setTextColor(themeConfig.primaryTextColor);
        actionView.setVisibility(View.VISIBLE);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveGroup();
            }
        });
        profilePicView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canEdit) {
                    showProfilePicPopup(v, !mode.equalsIgnoreCase("edit"));
                } else if (!groupItem.getProfilePicThumbnail().equals("")) {
                    viewProfilePic();
                }
            }
        });
        return true;
    }

    /**
     * The dialog cannot be cancelled, so it stays until dismissCreatingProgress runs from the
     * create callback.
     */
    private void showCreatingProgress() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.create_group));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void dismissCreatingProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Works like the done button but without the keyboard delay; super.onBackPressed runs only
     * when canFinish allows it.
     */
    @Override
    public void onBackPressed() {
        prepareResult();
        if (canFinish()) {
            super.onBackPressed();
        } else {
            FeedViewUtils.showDiscardDialog(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 121: {
                // An empty array means the request was cancelled.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takePicture();
                }
                break;
            }
            // Once storage access is granted, calling requestStoragePermission again opens the
            // gallery picker.
            case 180: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestStoragePermission();
                }
            }
        }
    }

    /**
     * With READ_EXTERNAL_STORAGE granted it opens a picker for any image type; otherwise it asks
     * with code 180 and continues in onRequestPermissionsResult.
     */
    private void requestStoragePermission() {
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 180);
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_PICK_IMAGE);
        }
    }

    private void openCamera() {
        Intent intent = new Intent(this, CameraActivity.class);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    /**
     * Copies the stored name, picture, member count and id into the screen. groupId is set only
     * here, and the exit, update, delete and add-member URLs all depend on it.
     */
    private void populateGroupInfo() {
        groupNameEdit.setText(groupItem.getName());
        if (!groupItem.getProfilePicThumbnail().equals("")) {
            ImageLoader.loadMedium(groupItem.getProfilePicThumbnail(), profilePicView);
        } else {
            profilePicView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.group_icon));
        }
        FeedViewUtils.bindProfilePicWithLoader(findViewById(R.id.profileSection), groupItem.getJson(), CalronoHelper.dpToPx(40, getApplicationContext()));
        memberCount = groupItem.getMemberCount();
        groupId = groupItem.getId();
    }

    private void setupScrollListener() {
        membersListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView absListView, int first, int visibleItemCount, int total) {
                // Paging needs a non-empty list, the last row in view, more pages left, a non-idle
                // scroll and no load in progress. The footer counts in total: for example, first
                // 10 plus 6 visible equals a total of 16, which triggers a load.
                if (membersAdapter != null && !(!(membersAdapter.comments.length() > 0)) && ((first + visibleItemCount) == total) && !noMoreMembers && scrollState != 0 && !loadingMembers) {
                    loadMembers(true);
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView absListView, int state) {
                scrollState = state;
            }
        });
    }

    private void loadMembers(boolean bottomScroll) {
        JSONObject data = new JSONObject();
        if (bottomScroll) {
            JSONArray m = membersAdapter.comments;
            // This reads the last row, so it assumes at least one member is loaded, which onScroll
            // checks before calling.
            CalronoHelper.putSafe(data, "url", membersUrl + m.optJSONObject(m.length() - 1).optString("_id"));
            footerProgressSection.setVisibility(View.VISIBLE);
            loadingMembers = true;
        } else {
            CalronoHelper.putSafe(data, "url", membersUrl);
            loader.setVisibility(View.VISIBLE);
        }
        PostCallback callback = new PostCallback() {
            @Override
            public void onResult(String response, int statusCode) {
                if (statusCode == 200) {
                    JSONObject result = CalronoHelper.parseJson(response);

                    if (result.optBoolean("success")) {
                        // The server's loadOnScroll flag, not bottomScroll, decides whether the
                        // page is appended or replaces the list. An empty appended page ends
                        // paging.
                        if (result.optBoolean("loadOnScroll")) {
                            JSONArray array = result.optJSONArray("result");
                            for (int i = 0; i < array.length(); i++) {
                                membersAdapter.comments.put(array.optJSONObject(i));
                            }
                            membersAdapter.notifyDataSetChanged();
                            if (array.length() == 0) {
                                noMoreMembers = true;
                            }
                        } else {
                            membersAdapter.comments = result.optJSONArray("result");
                            membersAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.error), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.error), Toast.LENGTH_LONG).show();
                }
                // Both spinners are hidden and loadingMembers is cleared on every outcome, so a
                // failed page can be tried again on the next scroll.
                loader.setVisibility(View.GONE);
                footerProgressSection.setVisibility(View.GONE);
                loadingMembers = false;
            }
        };
        PostToServerTask postToServerTask = new PostToServerTask(getApplicationContext(), callback, 1, accountDetails.optString("accountId"));
        postToServerTask.execute(data);
    }

    /**
     * statusCode is the HTTP status. A successful page is appended, and noMoreMembers is
     * cleared on every outcome.
     */
    @Override
    public void onResult(String response, int statusCode) {
        // A non-200 or unsuccessful reply leaves the list as it was.
        if (statusCode == 200) {
            JSONObject result = CalronoHelper.parseJson(response);
            if (result.optBoolean("success")) {
                JSONArray array = result.optJSONArray("result");
                for (int i = 0; i < array.length(); i++) {
                    membersAdapter.comments.put(array.optJSONObject(i));
                }
                membersAdapter.notifyDataSetChanged();
            }
        }
        noMoreMembers = false;
    }

}
