/*
 * Renders one project member row and carries out the actions in its overflow menu: changing role,
 * calling, chatting and removing the member. A role change or a removal builds one Firestore
 * WriteBatch that updates the project document and adds an activity record, commits it once, and
 * shows a toast only on failure. Removal first queries the project's tasks assigned to the member
 * and commits only if none of them blocks it. The role and removal paths cast the host to
 * ProjectsDetailActivity and read its in-memory project, so they need that host. bind must run
 * before any menu action, since every action uses the bound user and role.
 */
package mobi.calrono.app.systemapps.projectsandtasks;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.WriteBatch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mobi.calrono.app.R;
import mobi.calrono.app.databinding.AssignedUsersItemBinding;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.systemapps.messaging.DetailedConversation;
import mobi.calrono.app.systemapps.projectsandtasks.models.Projects;
import mobi.calrono.app.systemapps.projectsandtasks.models.Tasks;
import mobi.calrono.app.systemapps.projectsandtasks.models.UsersDetail;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.LastUpdatedBy;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.Project;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.UserActivityData;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.UserRoleData;
import mobi.calrono.app.systemapps.projectsandtasks.projects.ProjectsDetailActivity;
import mobi.calrono.app.util.PopupMenuHelper;
import mobi.calrono.appsv2.theme.tabs.FontProvider;

import org.json.JSONObject;

class UserViewHolder extends RecyclerView.ViewHolder {
    private AssignedUsersItemBinding binding;
    private TextView nameView;
    private TextView secondNameView;
    private ViewGroup profileSection;
    private TextView dateView;
    private TextView tripsView;
    private ProjectsAndTasksBaseActivity activity;
    /**
     * Set by bind and read by every menu action.
     */
    private UsersDetail user;
    /**
     * Stays -1 until bind passes the viewer's role; only 0 unlocks the role options in
     * showRoleMenu.
     */
    private int role = -1;

    /**
     * In manager view a tap on the row opens that user's projects, and the menu hides the role and
     * remove options.
     */
    private boolean managerView;

    /**
     * Id of the user named in the open removal dialog.
     */
    private String pendingRemovalId;

    public interface UserActionListener {
    }

    UserViewHolder(AssignedUsersItemBinding binding, ProjectsAndTasksBaseActivity activity, boolean managerView, UserActionListener listener) {
        super(binding.getRoot());
        this.binding = binding;
        this.activity = activity;
        this.managerView = managerView;
        // These views sit inside the included layouts, so they are looked up there rather than
        // taken from the binding.
        nameView = this.binding.userDetailsLayout.findViewById(R.id.tvName);
        secondNameView = this.binding.userDetailsLayout.findViewById(R.id.tvSecondName);
        profileSection = this.binding.userDetailsLayout.findViewById(R.id.profileSection);
        dateView = this.binding.tripDetailsLayout.findViewById(R.id.dateTxt);
        tripsView = this.binding.tripDetailsLayout.findViewById(R.id.totalTripsTxt);

        applyTextColors();
        applyTypefaces();

        // The click reads the row tag that bind sets, so a recycled holder opens the landing
        // screen, with viewType 2, for the user it currently shows.
        if (managerView) {
            binding.getRoot().setOnClickListener(v -> {
                Intent projectsLandingIntent = new Intent(activity, mobi.calrono.app.systemapps.projectsandtasks.projects.ProjectsLandingActivity.class);
                projectsLandingIntent.putExtra("userId", (String) v.getTag());
                projectsLandingIntent.putExtra("viewType", 2);
                activity.startActivity(projectsLandingIntent);
            });
        }
    }

    private void openChat(JSONObject userJson) {
        Intent chatIntent = new Intent(activity, DetailedConversation.class);
        // The user travels as the JSON string built by buildUserJson.
        chatIntent.putExtra("user", userJson.toString());
        chatIntent.putExtra("conversation_page_entry_point", "entry_point_select_user");
        activity.startActivity(chatIntent);
    }

    private void commitBatch(WriteBatch batch) {
        // Completion goes to onUpdateResult, which reports only failures.
        batch.commit().addOnCompleteListener(this::onUpdateResult);
    }

    /**
     * Hides both role choices and removal and leaves the other menu items alone.
     */
    private void hideRoleOptions(PopupMenu popupMenu) {
        popupMenu.getMenu().findItem(R.id.admin).setVisible(false);
        popupMenu.getMenu().findItem(R.id.user).setVisible(false);
        popupMenu.getMenu().findItem(R.id.removeUser).setVisible(false);
    }

    /**
     * Builds the user record for the chat screen; the id goes under both "_id" and "uid".
     */
    private JSONObject buildUserJson() {
        JSONObject userJson = new JSONObject();
        CalronoHelper.putSafe(userJson, "_id", this.user.getId());
        CalronoHelper.putSafe(userJson, "uid", this.user.getId());
        CalronoHelper.putSafe(userJson, "name", this.user.getName());

        List<String> designations = this.user.getDesignations();
        if (designations != null && designations.size() > 0) {
            // With designations [A, B, C] the plural string gets count 2 and the arguments A and
            // 2, so the first designation is shown with the number of others. A single designation
            // is put as is, and an empty or missing list leaves the key out.
            if (designations.size() > 1) {
                CalronoHelper.putSafe(userJson, "designations", itemView.getContext().getResources().getQuantityString(R.plurals.designations_text, designations.size() - 1, designations.get(0), designations.size() - 1));
            } else {
                CalronoHelper.putSafe(userJson, "designations", designations.get(0));
            }
        }

        CalronoHelper.putSafe(userJson, "phone_number", this.user.getPhoneNumber());
        CalronoHelper.putSafe(userJson, "photo_url", this.user.getPhotoUrl());
        CalronoHelper.putSafe(userJson, "pic_color", this.user.getPicColor());

        return userJson;
    }

    private void onUpdateResult(Task<Void> task) {
        if (!task.isSuccessful()) {
            Toast.makeText(activity, R.string.update_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Removes the user bound when the dialog was shown.
     */
    private void onRemoveConfirmed(DialogInterface dialogInterface, int i) {
        removeFromProject(pendingRemovalId);
        dialogInterface.dismiss();
    }

    /**
     * Runs when the assigned-tasks query finishes. It prepares the removal batch on copies of the
     * project's lists, so the host's in-memory project stays unchanged, and commits only if the
     * query succeeded and no assigned task blocks removal.
     */
    private void onRemovalChecked(Projects project, String uid, FirebaseFirestore firestore, Task<QuerySnapshot> task) {
        List<String> assignedUsers = project.getUsers();
        List<UsersDetail> assignedUserDetails = project.getUsersDetails();

        List<String> users = new ArrayList<>();
        List<UsersDetail> usersDetails = new ArrayList<>();

        for (String currentUser : assignedUsers) {
            users.add(currentUser);
        }

        for (UsersDetail usersDetail : assignedUserDetails) {
            usersDetails.add(usersDetail);
        }

        // uid is a String, so remove(Object) drops its first occurrence; nothing happens when it
        // is absent.
        users.remove(uid);
        // Falls back to the bound user when usersDetails has no entry for uid, so the activity
        // record still gets a name and photo.
        UsersDetail removedDetail = this.user;
        for (UsersDetail usersDetail : usersDetails) {
            if (usersDetail.getId().equals(uid)) {
                removedDetail = usersDetail;
                // Removing inside the for-each works only because break ends the loop at once;
                // another iteration would throw ConcurrentModificationException.
                usersDetails.remove(usersDetail);
                break;
            }
        }

        WriteBatch batch = firestore.batch();

        final UserActivityData activityData = new UserActivityData();
        List<UserActivityData.UsersDetail> usersDetailsList = new ArrayList<>();
        // The activity record lists just the one removed member.
        List<String> removedUser = new ArrayList<>();

        usersDetailsList.add(new UserActivityData.UsersDetail(uid, removedDetail.getName(), removedDetail.getPhotoUrl()));
        removedUser.add(uid);
        activityData.setRemoved(removedUser);
        activityData.setUsersDetails(usersDetailsList);

        // The actor name is built from the cached profile the same way the fragment does when
        // users are added.
        JSONObject userObj = CacheStore.getJsonObject(activity.getApplicationContext(), "userDetails_" + CacheStore.getString(activity.getApplicationContext(), "currentAccountId"));
        String firstName = userObj.optString("firstName");
        String lastName = userObj.optString("lastName");
        String userName = firstName + (!lastName.equals("") ? " " + lastName : "");
        LastUpdatedBy lastUpdatedBy = new LastUpdatedBy(activity.getUserId(), userName, userObj.optString("profilePicThumbnailUrl"));

        Project projectModel = new Project(project.getDocumentId(), project.getName());
        // This local map shadows the activity field, hence this.activity in the lines below.
        Map<String, Object> activity = this.activity.buildActivityMap("users", "removed",
                activityData, "project", projectModel, null);
        DocumentReference activityReference = firestore.collection(TaskDisplayUtils.buildActivityPath(this.activity.getAccountId()) + "activities/").document();
        batch.set(activityReference, activity);


        // Three separate updates to the same project document, all held in the one batch.
        batch.update(firestore.document(TaskDisplayUtils.buildActivityPath(this.activity.getAccountId()) + "projects/" + project.getDocumentId()), "users", users);
        batch.update(firestore.document(TaskDisplayUtils.buildActivityPath(this.activity.getAccountId()) + "projects/" + project.getDocumentId()), "usersDetails", usersDetails);
        batch.update(firestore.document(TaskDisplayUtils.buildActivityPath(this.activity.getAccountId()) + "projects/" + project.getDocumentId()), "lastUpdatedBy", lastUpdatedBy);

        // The batch is built before the result is checked; nothing is written unless one of the
        // commits below runs.
        if (task.isSuccessful()) {
            QuerySnapshot snapshots = task.getResult();
            // A null or empty result means the member has no tasks in this project, so removal
            // goes ahead.
            if (snapshots == null || snapshots.size() <= 0) {
                commitBatch(batch);
                return;
            }
            boolean canRemoveUser = true;

            // A user assigned to a task that isn't closed can't be removed
            for (DocumentSnapshot document : snapshots) {
                // Closed tasks are skipped and any other status blocks removal. A document that
                // fails to parse leaves removal allowed.
                try {
                    Tasks currentTask = document.toObject(Tasks.class);

                    // A task with no status map or no status id throws here and is caught below,
                    // so it doesn't block removal.
                    if (currentTask.getStatusMap().getId().equals(Constants.TaskStatuses.CLOSED.getId())) {
                        continue;
                    } else {
                        canRemoveUser = false;
                    }
                    // For example, tasks [closed, open] skip the first and stop at the second with
                    // removal blocked, while [closed, closed] reach the end with removal still
                    // allowed.
                    break;
                } catch (Exception e) {
                    Log.d("HUDDLESPARSING", e.getMessage() + " " + e.getLocalizedMessage());
                }
            }

            if (canRemoveUser) {
                commitBatch(batch);
            } else {
                Toast.makeText(this.activity, "User is present under 1 or more tasks and can't be removed directly from the project", Toast.LENGTH_SHORT).show();
            }

        } else {
            // A failed query writes nothing.
            Toast.makeText(this.activity, "User removal failed", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Kept as a field so bind can attach the same listener to every row.
     */
    private View.OnClickListener menuClickListener = this::showRoleMenu;

    /**
     * Returning true tells PopupMenu that the click was handled.
     */
    private boolean onMenuItemSelected(MenuItem menuItem) {
        // A role string is computed for every item, but only the admin and user items use it.
        String userRole = roleFromMenuId(menuItem.getItemId());
        handleMenuAction(menuItem, userRole);
        return true;
    }

    private void handleMenuAction(MenuItem menuItem, String userRole) {
        switch (menuItem.getItemId()) {
            case R.id.admin:
            case R.id.user:
                changeRole(userRole);
                break;

            case R.id.call:
                dialPhone(this.user.getPhoneNumber());
                break;

            case R.id.chat:
                openChat(buildUserJson());
                break;

            case R.id.removeUser:
                // Saved for onRemoveConfirmed, which runs when Remove is tapped; Cancel only
                // dismisses the dialog.
                pendingRemovalId = this.user.getId();
                CalronoHelper.buildMessageDialog(this.activity, activity.getString(R.string.dialog_are_you_sure_to_remove_user, this.user.getName()),
                        R.string.remove, R.string.cancel, (dialogInterface, i) -> onRemoveConfirmed(dialogInterface, i), (dialogInterface, i) -> dialogInterface.dismiss(), true).show();
                break;
        }
    }

    private void removeFromProject(String uid) {
        // Requires the host to be a ProjectsDetailActivity; its project supplies the id and the
        // lists that onRemovalChecked copies.
        ProjectsDetailActivity activity = (ProjectsDetailActivity) UserViewHolder.this.activity;
        Projects project = activity.project;
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();

        // Fetches every task of this project the user is assigned to.
        Query accountQuery = firestore.collection(TaskDisplayUtils.buildActivityPath(this.activity.getAccountId()) + "tasks/").whereEqualTo("project.id", project.getDocumentId()).whereArrayContains("assignees", uid);
        // The lambda carries project, uid and firestore into onRemovalChecked, which runs when the
        // query completes.
        accountQuery.get().addOnCompleteListener(task -> onRemovalChecked(project, uid, firestore, task));
    }

    /**
     * Any item other than admin maps to "user"; R.id.admin gives "admin" and R.id.user gives
     * "user".
     */
    private String roleFromMenuId(int itemId) {
        String userRole = "user";

        switch (itemId) {
            case R.id.admin:
                userRole = "admin";
                break;
        }

        return userRole;
    }

    private void applyTextColors() {
        // Colours and fonts come from the host's appearance, which must be set before holders are
        // created.
        nameView.setTextColor(activity.appearance.primaryTextColor);
        secondNameView.setTextColor(activity.appearance.secondaryTextColor);
        dateView.setTextColor(activity.appearance.primaryTextColor);
        tripsView.setTextColor(activity.appearance.primaryTextColor);
        binding.role.setTextColor(activity.appearance.primaryTextColor);
    }

    private void applyTypefaces() {
        FontProvider fontProvider = activity.appearance.themeCache;
        nameView.setTypeface(fontProvider.getMediumFont());
        secondNameView.setTypeface(fontProvider.getRegularFont());
        dateView.setTypeface(fontProvider.getRegularFont());
        tripsView.setTypeface(fontProvider.getRegularFont());
        binding.role.setTypeface(fontProvider.getMediumFont());
    }

    private void setActionVisibility(int visibility) {
        binding.more.setVisibility(visibility);
    }

    /**
     * Call and chat are never hidden here. Manager view, a read-only project or a role other than
     * 0 hides the role options and removal. With role 0 only the choice that matches the member's
     * current role is hidden, so an admin row offers "user" and a user row offers "admin".
     */
    private void showRoleMenu(View anchorView) {
        final PopupMenu popupMenu = new PopupMenuHelper(activity, anchorView).createPopupMenu();
        popupMenu.getMenuInflater().inflate(R.menu.projects_user_role_menu, popupMenu.getMenu());

        if (managerView || activity.isReadOnly) {
            hideRoleOptions(popupMenu);
        } else {
            if (role == 0) {
                if (this.user.getRole().equals("admin")) {
                    popupMenu.getMenu().findItem(R.id.admin).setVisible(false);
                } else if (this.user.getRole().equals("user")) {
                    popupMenu.getMenu().findItem(R.id.user).setVisible(false);
                }
            } else {
                hideRoleOptions(popupMenu);
            }
        }

        popupMenu.setOnMenuItemClickListener(this::onMenuItemSelected);
        popupMenu.show();
    }

    /**
     * Records the old and new role in an activity record and sets the new role on the matching
     * entry of the host's in-memory usersDetails list. It then writes that whole list, the actor
     * and a server timestamp in one batch together with the record.
     */
    private void changeRole(String role) {
        String uid = user.getId();

        final UserRoleData activityData = new UserRoleData();
        List<UserRoleData.OldValue> oldRoleList = new ArrayList<>();
        List<UserRoleData.NewValue> newRoleList = new ArrayList<>();
        List<UserRoleData.UsersDetail> updatedUser = new ArrayList<>();

        oldRoleList.add(new UserRoleData.OldValue(user.getRole(), uid));
        newRoleList.add(new UserRoleData.NewValue(role, uid));
        updatedUser.add(new UserRoleData.UsersDetail(uid, user.getName(), user.getPhotoUrl()));
        activityData.setOldValue(oldRoleList);
        activityData.setNewValue(newRoleList);
        activityData.setUsersDetails(updatedUser);

        JSONObject userObj = CacheStore.getJsonObject(activity.getApplicationContext(), "userDetails_" + CacheStore.getString(activity.getApplicationContext(), "currentAccountId"));
        String firstName = userObj.optString("firstName");
        String lastName = userObj.optString("lastName");
        String userName = firstName + (!lastName.equals("") ? " " + lastName : "");
        LastUpdatedBy lastUpdatedBy = new LastUpdatedBy(activity.getUserId(), userName, userObj.optString("profilePicThumbnailUrl"));

        ProjectsDetailActivity projectsDetailActivity = (ProjectsDetailActivity) activity;
        Projects projects = projectsDetailActivity.project;
        List<UsersDetail> usersDetailsList = projects.getUsersDetails();

        // If no entry matches uid, the list is written unchanged while the activity record still
        // reports the new role.
        for (UsersDetail item : usersDetailsList) {
            if (item.getId().equals(uid)) {
                item.setRole(role);
                break;
            }
        }

        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        WriteBatch batch = firestore.batch();
        batch.update(firestore.document(TaskDisplayUtils.buildActivityPath(activity.getAccountId()) + "projects/" + projects.getDocumentId()), "usersDetails", usersDetailsList);
        batch.update(firestore.document(TaskDisplayUtils.buildActivityPath(activity.getAccountId()) + "projects/" + projects.getDocumentId()), "lastUpdatedBy", lastUpdatedBy);
        // Firestore fills in serverTimestamp when the batch is applied, not from the device clock.
        batch.update(firestore.document(TaskDisplayUtils.buildActivityPath(activity.getAccountId()) + "projects/" + projects.getDocumentId()), "lastUpdated", FieldValue.serverTimestamp());

        Project projectModel = new Project(projects.getDocumentId(), projects.getName());
        Map<String, Object> activity = this.activity.buildActivityMap("usersRole",
                "updated", activityData, "project", projectModel, null);
        DocumentReference activityReference = firestore.collection(TaskDisplayUtils.buildActivityPath(this.activity.getAccountId()) + "activities/").document();
        batch.set(activityReference, activity);

        commitBatch(batch);
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in and does not place the call; a null
     * number becomes "tel:null".
     */
    private void dialPhone(String phoneNumber) {
        Intent dialIntent = new Intent(Intent.ACTION_DIAL);
        dialIntent.setData(Uri.parse("tel:" + phoneNumber));
        activity.startActivity(dialIntent);
    }

    /**
     * The adapter calls this for each position; the tag set here is what the manager-view click
     * reads.
     */
    public void bind(UsersDetail user, int role) {
        this.user = user;
        binding.getRoot().setTag(this.user.getId());
        this.role = role;

        if (user != null) {
            if (this.user.getId().equals(activity.getUserId())) {
                // The later setActionVisibility call overrides this, so the current user's own
                // button ends up INVISIBLE.
                binding.more.setVisibility(View.GONE);
            }

            nameView.setText(user.getName());
            binding.role.setText(user.getRole());
            List<String> designations = user.getDesignations();

            if (designations != null && designations.size() > 0) {
                if (designations.size() > 1) {
                    // Same designation text as buildUserJson puts into the chat record.
                    secondNameView.setText(itemView.getContext().getResources().getQuantityString(R.plurals.designations_text, designations.size() - 1, designations.get(0), designations.size() - 1));
                } else {
                    secondNameView.setText(designations.get(0));
                }
            } else {
                // Cleared so a recycled row doesn't keep the previous user's designation.
                secondNameView.setText("");
            }
            tripsView.setTextColor(androidx.core.content.ContextCompat.getColor(itemView.getContext(), R.color.reddish));
            TaskDisplayUtils.bindAvatar(profileSection, user.getPicColor(), user.getPhotoUrl(), user.getName());

            // Runs on every bind, so recycled rows are reset: the current user's own row hides the
            // menu button, and every other row shows it with the shared listener.
            if (activity != null && user.getId().equals(activity.getUserId())) {
                setActionVisibility(View.INVISIBLE);
            } else {
                setActionVisibility(View.VISIBLE);
                binding.more.setOnClickListener(menuClickListener);
            }
        }
    }
}
