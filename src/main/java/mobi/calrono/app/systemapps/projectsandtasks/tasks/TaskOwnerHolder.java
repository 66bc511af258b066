/*
 * Shows the task's owner row: the first assignee's avatar or initials, a count of the other
 * assignees, and a button that opens the users-and-roles screen. bindItem stores the assignee list
 * and the editable flag, and openTaskUsers later sends both to that screen. It also sends the task
 * details, plus the project details when project members are known. With no assignees, the button
 * text changes to an add-members label.
 */
package mobi.calrono.app.systemapps.projectsandtasks.tasks;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.systemapps.projectsandtasks.TaskDisplayUtils;
import mobi.calrono.app.systemapps.projectsandtasks.models.Tasks;
import mobi.calrono.app.util.ImageLoader;

public class TaskOwnerHolder extends BaseHolder {

    private TextView ownerText;
    private Button changeOwnerButton;
    private ViewGroup profileSection;
    private TextView othersCount;
    ImageView profilePic;
    TextView defaultText;
    /**
     * Set on every bind; openTaskUsers swaps a null or empty value for a new empty list before
     * sending it.
     */
    private List<Tasks.AssigneesDetail> assignees ;

    /**
     * Last editable value from bindItem, forwarded to the users screen as "isEditable".
     */
    private boolean editable = false;


    public TaskOwnerHolder(TaskDetailActivity activity, View root) {
        super(root, activity);
        bindListeners();
    }


    /**
     * Uses changeOwnerButton, so the views must already be found when the constructor calls this.
     */
    private void bindListeners() {
        changeOwnerButton.setOnClickListener(this::onChangeOwnerClick);
    }


    private void onChangeOwnerClick(View view) {
        openTaskUsers();
    }


    private void openTaskUsers() {
        // With no assignees the screen is opened with an empty list, so a first assignee can be added.
        if (assignees == null || assignees.size() <= 0) {
            assignees = new ArrayList<>();
        }
        Intent intent = new Intent(activity, TaskUsersRolesActivity.class);
        intent.putExtra("taskName", activity.task.getName());
        intent.putExtra("isTask", true);
        // The list must be an ArrayList at runtime, or this cast throws.
        intent.putParcelableArrayListExtra("users", (ArrayList) assignees);
        // The project id, name and member list are sent only when project member details are
        // present.
        if (activity.task.getProjectMembersDetails() != null && activity.task.getProjectMembersDetails().size() > 0) {
            intent.putExtra("pid", activity.task.getProject().getId());
            intent.putExtra("project_name", activity.task.getProject().getName());
            intent.putParcelableArrayListExtra("projectMembers", (ArrayList) activity.task.getProjectMembersDetails());
        }

        intent.putExtra("tid", activity.taskId);
        intent.putExtra("isEditable", editable);
        activity.startActivity(intent);
    }


    @Override
    protected void applyColors() {
        ownerText.setTextColor(activity.appearance.secondaryTextColor);
        changeOwnerButton.setTextColor(activity.appearance.titleColor3);
        othersCount.setTextColor(activity.appearance.primaryTextColor);

        ownerText.setTypeface(activity.appearance.themeCache.getMediumFont());
        changeOwnerButton.setTypeface(activity.appearance.themeCache.getMediumFont());
        othersCount.setTypeface(activity.appearance.themeCache.getRegularFont());
    }


    @Override
    void bindItem(ItemModel item, boolean edit, boolean changedAssignee) {
        setEditable(edit, changedAssignee);

        assignees = (List<Tasks.AssigneesDetail>) item.getValue();
        if (assignees != null && assignees.size() > 0) {
            // the first assignee is shown as the owner, the rest as a count
            Tasks.AssigneesDetail assignee = assignees.get(0);
            if (assignees.size() > 1) {
                // The plural count is the number of other assignees; for example, four assignees
                // show a count of 3.
                othersCount.setText(activity.getResources().getQuantityString(R.plurals.other_txt, assignees.size() - 1, assignees.size() - 1));
            } else {
                // Clears any count left on the text from an earlier bind of this row.
                othersCount.setText("");
            }
            showOwner(assignee);
            TaskDisplayUtils.bindAssigneeView(profileSection, assignee);
        } else {
            // With no assignees, the button asks to add members instead.
            changeOwnerButton.setText(R.string.add_members);
        }
    }


    void setEditable(boolean editable, boolean changedAssignee) {
        this.editable = editable;
    }


    @Override
    void bindBinding(ViewDataBinding binding) {
    }


    /**
     * Shows the owner's initials over a circle by default. When a photo URL exists, it clears the
     * initials and the tint and loads the thumbnail. Any exception is printed, and the views keep
     * whatever was set before it.
     */
    public void showOwner(Tasks.AssigneesDetail owner) {
        try {
            defaultText.setText(owner.getName());

            profilePic.setImageResource(R.drawable.circle_vector);
            defaultText.setText(FeedViewUtils.getInitials(owner.getName()));

            if (owner.getPhotoUrl() != null) {
                // A transparent color filter removes the tint so the loaded photo shows as is.
                profilePic.setColorFilter(Color.TRANSPARENT);
                defaultText.setText("");
                ImageLoader.loadThumbnail(owner.getPhotoUrl(), profilePic);
            } else {
                profilePic.setImageResource(R.drawable.circle_vector);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    void findViews(View view) {
        ownerText = root.findViewById(R.id.ownerTxt);
        changeOwnerButton = root.findViewById(R.id.changeOwner);
        profileSection = root.findViewById(R.id.profileSec);
        othersCount = root.findViewById(R.id.othersCount);
        profilePic= root.findViewById(R.id.profilePic);
        defaultText = root.findViewById(R.id.defText);
    }


}
