/*
 * Shows a task's assignees in a list and gives each row a popup of actions: remove another user,
 * remove yourself, call, or chat. Each row's holder keeps the assignee it was last bound to, and
 * the menu handlers read that field. Removing an assignee edits the list the activity passed in
 * and refreshes the rows. It then has the activity build an activity record and write the
 * remaining ids, details and id-to-true map for the task. A row's more button gets a click
 * listener only when the activity marks the task editable.
 */
package mobi.calrono.app.systemapps.projectsandtasks.tasks;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.systemapps.messaging.DetailedConversation;
import mobi.calrono.app.systemapps.projectsandtasks.TaskDisplayUtils;
import mobi.calrono.app.systemapps.projectsandtasks.models.Tasks;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.Project;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.Task;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.UserActivityData;
import mobi.calrono.app.util.PopupMenuHelper;

import org.json.JSONObject;

public class AssigneesAdapter extends RecyclerView.Adapter<AssigneesAdapter.AssigneeViewHolder> {

    /**
     * Shared with the caller by reference, since removeAssignee removes from it directly and
     * setAssignees replaces it.
     */
    private ArrayList<Tasks.AssigneesDetail> assignees;
    /**
     * Host screen that supplies the task and project ids and names, the current user id, the
     * editable flag, theme values and the helpers used when an assignee is removed.
     */
    private TaskUsersRolesActivity activity;

    AssigneesAdapter(TaskUsersRolesActivity activity, ArrayList<Tasks.AssigneesDetail> assignees) {
        this.activity = activity;
        this.assignees = assignees;
    }


    /**
     * ACTION_DIAL opens the dialer with the number filled in and leaves placing the call to the
     * user.
     */
    private void dialPhone(String number) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + number));
        activity.startActivity(intent);
    }


    /**
     * Starts the conversation screen with the user described as a JSON string under "user", and
     * marks the launch with the "entry_point_select_user" entry point.
     */
    private void openChat(JSONObject msgJson) {
        Intent i = new Intent(activity, DetailedConversation.class);
        i.putExtra("user", msgJson.toString());

        i.putExtra("conversation_page_entry_point", "entry_point_select_user");
        activity.startActivity(i);
    }


    @Override
    public int getItemCount() {
        return assignees.size();
    }

    @Override
    public void onBindViewHolder(AssigneeViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public AssigneeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.task_user_roles_list_item, parent, false);
        return new AssigneeViewHolder(root);
    }

    /**
     * Swaps in a new backing list by reference and redraws every row; later removals edit this new
     * list.
     */
    void setAssignees(ArrayList<Tasks.AssigneesDetail> assignees) {
        this.assignees = assignees;
        notifyDataSetChanged();
    }

    /**
     * Styling is applied once when the holder is created, while bind fills in the data each time
     * the row is reused.
     */
    class AssigneeViewHolder extends RecyclerView.ViewHolder {
        private TextView nameText;
        private ViewGroup profileSection;
        private TextView designationText;
        private TextView roleText;
        private ImageView moreButton;

        /**
         * Set by bind. The menu, the remove confirmation and the chat payload all read it, so they
         * act on whichever assignee this holder last showed.
         */
        private Tasks.AssigneesDetail assignee;

        AssigneeViewHolder(View itemView) {
            super(itemView);

            nameText = itemView.findViewById(R.id.userName);
            profileSection = itemView.findViewById(R.id.profile_pic_section);
            designationText = itemView.findViewById(R.id.userDesignation);
            roleText = itemView.findViewById(R.id.userRole);
            moreButton = itemView.findViewById(R.id.more);
            applyNameColors();
            applyTypefaces();
        }


        /**
         * Positive-button handler of the confirmation dialog: removes the bound assignee, then
         * closes the dialog.
         */
        private void onRemoveConfirmed(DialogInterface dialog, int which) {
            removeAssignee(assignee.getId());
            dialog.dismiss();
        }


        /**
         * Returning true tells the popup menu that the click was handled.
         */
        private boolean onRoleMenuItem(String userId, int position, MenuItem item) {
            handleRoleAction(item, userId, position);
            return true;
        }


        /**
         * Anchors the role menu on this row's more button.
         */
        private void onMoreClicked(int position, View v) {
            String userId = (String) v.getTag();
            showRoleMenu(moreButton, roleText.getText().toString(), position);
        }


        /**
         * The remove items only open a confirmation dialog, and the removal itself runs in
         * onRemoveConfirmed. Call and chat use the bound assignee's phone number and details. Any
         * other item id does nothing.
         */
        private void handleRoleAction(MenuItem item, String userId, int position) {
            int id = item.getItemId();

            switch (id) {
                case R.id.removeUser:
                case R.id.removeMyself:
                    CalronoHelper.buildDialog(activity,
                            R.string.dialog_are_you_sure_to_remove, R.string.yes, R.string.no,
                            (dialog, which) -> onRemoveConfirmed(dialog, which),
                            (dialog, which) -> dialog.dismiss(),
                            true)
                            .show();
                    break;

                case R.id.call:
                    dialPhone(assignee.getPhoneNumber());
                    break;

                case R.id.chat:
                    openChat(buildChatPayload());
                    break;
            }
        }


        /**
         * Keeps at least one assignee: with a single entry it shows a toast and stops. Otherwise
         * it rebuilds the id list and the id-to-true map from every assignee, then drops the
         * matching entry from the list, the ids and the map. Last, it records a "removed" activity
         * and writes the three remaining collections for the task. Example: removing B from A, B,
         * C leaves ids [A, C] and map {A: true, C: true}.
         */
        private void removeAssignee(String userId) {
            if (assignees.size() == 1) {
                Toast.makeText(activity, "Task needs atleast one owner", Toast.LENGTH_SHORT).show();
                return;
            }
            List<String> assigneesList = new ArrayList<>();
            // Each id maps to true, a set-like form of the same ids.
            Map<String, Object> map = new HashMap<>();
            Tasks.AssigneesDetail temp = null;
            for (Tasks.AssigneesDetail ad : assignees) {
                assigneesList.add(ad.getId());

                map.put(ad.getId(), true);
                if (userId.equals(ad.getId())) {
                    temp = ad;
                }
            }
            // The local list is updated and redrawn before the write, so the row disappears right
            // away.
            if (temp != null) {
                assignees.remove(temp);
                assigneesList.remove(temp.getId());
                map.remove(temp.getId());
                notifyDataSetChanged();
            }

            // Stays null when the task has no project id, and the activity record is then built
            // without a project.
            Project project = null;
            if (activity.projectId != null)
                project = new Project(activity.projectId,activity.projectName);

            Task task = new Task(activity.taskId, activity.taskName);

            // The change record names only the removed user, along with the name and photo it
            // needs for display.
            ArrayList<String> assigneeIds = new ArrayList<>();
            List<UserActivityData.UsersDetail> usersDetails = new ArrayList<>();
            assigneeIds.add(temp.getId());
            usersDetails.add(new UserActivityData.UsersDetail(temp.getId(), temp.getName(), temp.getPhotoUrl()));


            UserActivityData userActivityData = new UserActivityData();
            userActivityData.setRemoved(assigneeIds);
            userActivityData.setUsersDetails(usersDetails);

            // Describes the change as "removed" on the "assignees" field of a "task".
            Map<String, Object> activityData =
                    activity.buildActivityMap("assignees", "removed",
                            userActivityData, "task", project, task);

            // Writes the id list, the full details list and the id map together under "tasks/" and
            // the task id.
            activity.writeProjectData(activityData,
                    "tasks/", activity.taskId,
                    "assignees", assigneesList,
                    "assigneesDetails", assignees,
                    "assigneesMap", map);
        }


        private void applyNameColors() {
            nameText.setTextColor(activity.appearance.primaryTextColor);
            designationText.setTextColor(activity.appearance.secondaryTextColor);
            roleText.setTextColor(activity.appearance.titleColor3);
        }


        private void applyTypefaces() {
            nameText.setTypeface(activity.appearance.themeCache.getMediumFont());
            designationText.setTypeface(activity.appearance.themeCache.getRegularFont());
            roleText.setTypeface(activity.appearance.themeCache.getRegularFont());
        }


        /**
         * Which items show depends on the bound assignee. For the current user only "remove
         * myself" stays visible. For anyone else, remove, call and chat show and "remove myself"
         * is hidden.
         */
        private void showRoleMenu(View v, String userId, int position) {
            PopupMenuHelper popUpMenuHelper = new PopupMenuHelper(activity, v);
            PopupMenu popupMenu = popUpMenuHelper.createPopupMenu();

            MenuInflater menuInflater = popupMenu.getMenuInflater();
            menuInflater.inflate(R.menu.task_user_role_menu, popupMenu.getMenu());

            if (assignee.getId().equals(activity.getUserId())) {
                // current user
                popupMenu.getMenu().findItem(R.id.removeUser).setVisible(false);

                popupMenu.getMenu().findItem(R.id.chat).setVisible(false);
                popupMenu.getMenu().findItem(R.id.call).setVisible(false);
            } else {
                popupMenu.getMenu().findItem(R.id.removeMyself).setVisible(false);
            }

            popupMenu.setOnMenuItemClickListener(item -> onRoleMenuItem(userId, position, item));
            popupMenu.show();
        }


        /**
         * Builds the user description the conversation screen reads. The id goes under both "_id"
         * and "uid", followed by name, a designation summary, phone, photo and picture color. The
         * designations key is left out when the list is null or empty.
         */
        private JSONObject buildChatPayload() {
            JSONObject msgJson = new JSONObject();
            CalronoHelper.putSafe(msgJson, "_id", assignee.getId());
            CalronoHelper.putSafe(msgJson, "uid", assignee.getId());
            CalronoHelper.putSafe(msgJson, "name", assignee.getName());

            List<String> designationList = assignee.getDesignations();
            if (designationList != null && designationList.size() > 0) {
                // With several designations the first is shown with a plural count of the rest;
                // for example, three designations give the first one plus a count of 2.
                if (designationList.size() > 1) {
                    CalronoHelper.putSafe(msgJson, "designations",
                            itemView.getContext().getResources().getQuantityString(
                                    R.plurals.designations_text,
                                    designationList.size() - 1,
                                    designationList.get(0),
                                    designationList.size() - 1)
                    );
                } else {
                    CalronoHelper.putSafe(msgJson, "designations", designationList.get(0));
                }
            }

            CalronoHelper.putSafe(msgJson, "phone_number", assignee.getPhoneNumber());

            CalronoHelper.putSafe(msgJson, "photo_url", assignee.getPhotoUrl());
            CalronoHelper.putSafe(msgJson, "pic_color", assignee.getPicColor());
            return msgJson;
        }


        /**
         * Stores this position's assignee for later clicks and tags the item view with the
         * assignee id.
         */
        public void bind(int position) {
            this.assignee = assignees.get(position);
            nameText.setText(assignee.getName());

            TaskDisplayUtils.bindAvatar(profileSection, null, assignee.getPhotoUrl(), assignee.getName());

            designationText.setText(TaskDisplayUtils.joinNames(assignee.getDesignations()));
            itemView.setTag(assignee.getId());

            // When the task is not editable, the more button is hidden and no listener is set.
            if (activity.editable) {
                // The position passed to the menu is the one captured at bind time.
                moreButton.setOnClickListener(v -> onMoreClicked(position, v));
            } else {
                moreButton.setVisibility(View.GONE);
            }
        }
    }
}
