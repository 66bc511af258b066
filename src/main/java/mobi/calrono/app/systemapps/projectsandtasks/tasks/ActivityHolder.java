/*
 * Shows the first entry of a task's activity feed in a data-bound row and opens the full activity
 * list screen. The base constructor finds the views and applies theme colours before this class's
 * constructor body runs, so the "view all" listener can be attached straight away. bindItem hands
 * the first activity model to the generated binding and reveals its group. Tapping "view all"
 * builds an intent with the task, its project when it has one, and a list of other users for the
 * list screen.
 */
package mobi.calrono.app.systemapps.projectsandtasks.tasks;

import android.content.Intent;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.databinding.ProjectsActivityBaseBinding;
import mobi.calrono.app.feeds.UserItem;
import mobi.calrono.app.systemapps.projectsandtasks.ProjectsActivitiesList;
import mobi.calrono.app.systemapps.projectsandtasks.TaskDisplayUtils;
import mobi.calrono.app.systemapps.projectsandtasks.models.HuddlesActivityModel;
import mobi.calrono.app.systemapps.projectsandtasks.models.Tasks;
import mobi.calrono.app.systemapps.projectsandtasks.models.UsersDetail;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityHolder extends BaseHolder {
    /**
     * These views are assigned in findViews, which runs inside the base constructor. None of them
     * may get a field initializer, because Java runs initializers after super() returns and would
     * overwrite them.
     */
    private TextView activityLabel;
    private TextView activityCount;
    private TextView activityText;
    private TextView activityDate;
    private TextView viewAllLink;
    private Group firstActivityGroup;
    /**
     * bindItem uses this to push the first activity into the layout's model variable. It is set
     * only after the base constructor returns, so applyColors and findViews cannot use it.
     */
    private ProjectsActivityBaseBinding binding;

    public ActivityHolder(TaskDetailActivity activity, ProjectsActivityBaseBinding projectsActivityBaseBinding) {
        super(projectsActivityBaseBinding.getRoot(), activity);

        this.binding = projectsActivityBaseBinding;

        // viewAllLink is already non-null here because findViews ran in the base constructor.
        viewAllLink.setOnClickListener(this::onViewAllClicked);
    }

    /**
     * Starts ProjectsActivitiesList for this task. The user list comes from the project's members
     * when the task has a project with a non-empty id, and from the task's assignees otherwise.
     * Both branches leave out the current user, as given by activity.getUserId().
     */
    private void onViewAllClicked(View view) {
        Intent intent = new Intent(activity.getApplicationContext(), ProjectsActivitiesList.class);

        intent.putExtra("isTask", true);
        intent.putExtra("_id", activity.taskId);
        intent.putExtra("name", activity.task.getName());
        ArrayList<UserItem> userItems = new ArrayList<>();
        // A null project, a null id and an empty id all fall through to the assignee branch, which
        // sends no project extras.
        if (activity.task.getProject() != null && activity.task.getProject().getId() != null && !activity.task.getProject().getId().equals("")) {
            intent.putExtra("from_project", true);
            intent.putExtra("projectId", activity.task.getProject().getId());
            intent.putExtra("project_name", activity.task.getProject().getName());
            intent.putExtra("isReadOnly", activity.isReadOnly);
            // If the project or its member list is not loaded, all_users is sent as an empty list.
            if (activity.project != null && activity.project.getUsersDetails() != null) {
                for (UsersDetail user : activity.project.getUsersDetails()) {
                    // user.getId() must be non-null. Each other member is copied into a JSON
                    // object, which is the form UserItem is built from.
                    if (!user.getId().equals(activity.getUserId())) {
                        JSONObject userObj = new JSONObject();
                        try {
                            userObj.put("_id", user.getId());
                            userObj.put("name", user.getName());
                            userObj.put("designations", TaskDisplayUtils.joinNames(user.getDesignations()));
                            userObj.put("pic_color", user.getPicColor());
                            userObj.put("profile_pic_thumbnail", user.getPhotoUrl());
                            // Both picture keys get the same photo URL.
                            userObj.put("profile_pic_original", user.getPhotoUrl());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The item is added even when a put above threw, so it may lack the fields
                        // after the failing one.
                        userItems.add(new UserItem(userObj));
                    }
                }
            }
        } else {
            // getAssigneesDetails() must be non-null, since this branch has no null check.
            for (Tasks.AssigneesDetail user : activity.task.getAssigneesDetails()) {
                if (!user.getId().equals(activity.getUserId())) {
                    JSONObject userObj = new JSONObject();
                    try {
                        userObj.put("_id", user.getId());
                        userObj.put("name", user.getName());
                        userObj.put("designations", TaskDisplayUtils.joinNames(user.getDesignations()));
                        userObj.put("pic_color", user.getPicColor());
                        userObj.put("profile_pic_thumbnail", user.getPhotoUrl());
                        userObj.put("profile_pic_original", user.getPhotoUrl());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    userItems.add(new UserItem(userObj));
                }
            }
        }
        // The list goes in as a parcelable extra, so the receiving screen reads it back under
        // all_users.
        intent.putParcelableArrayListExtra("all_users", userItems);
        activity.startActivity(intent);
    }

    @Override
    protected void applyColors() {
        activityLabel.setTextColor(activity.appearance.primaryTextColor);

        activityCount.setTextColor(activity.appearance.primaryTextColor);
        viewAllLink.setTextColor(activity.appearance.titleColor3);
        activityDate.setTextColor(activity.appearance.secondaryTextColor);
        activityText.setTextColor(activity.appearance.primaryTextColor);

        activityLabel.setTypeface(activity.appearance.themeCache.getMediumFont());
        activityCount.setTypeface(activity.appearance.themeCache.getRegularFont());
        viewAllLink.setTypeface(activity.appearance.themeCache.getMediumFont());
        activityDate.setTypeface(activity.appearance.themeCache.getRegularFont());
        activityText.setTypeface(activity.appearance.themeCache.getRegularFont());
        // Clickable spans in a TextView only respond to taps when it has a movement method like
        // this one.
        activityText.setMovementMethod(LinkMovementMethod.getInstance());

    }

    @Override
    void bindItem(ItemModel item, boolean editable, boolean readonly) {
        setLoadingState(editable, readonly);

        // The value must be a list of HuddlesActivityModel. The cast is unchecked, so a list of
        // another element type fails only when an element is read.
        List<HuddlesActivityModel> activities = (List<HuddlesActivityModel>) item.getValue();
        if (activities != null && activities.size() > 0) {
            firstActivityGroup.setVisibility(View.VISIBLE);
            // Only the activity at index 0 is displayed; the rest are reached through "view all".
            binding.setModel(activities.get(0));
        }
    }


    /**
     * bindItem calls this, but it changes nothing for either flag.
     */
    void setLoadingState(boolean editable, boolean readonly) {
    }

    /**
     * This is never called, because the holder is built through BaseHolder's View constructor,
     * which calls findViews instead.
     */
    @Override
    void bindBinding(ViewDataBinding binding) {}

    @Override
    void findViews(View root) {
        activityLabel = root.findViewById(R.id.activityLbl);
        activityCount = (TextView) root.findViewById(R.id.activityCount);
        // activityTxt and activityDate are looked up inside the firstActivity container, not in
        // the whole root.
        ViewGroup firstActivity =(ViewGroup) root.findViewById(R.id.firstActivity);
        activityText = (TextView) firstActivity.findViewById(R.id.activityTxt);
        activityDate = (TextView) firstActivity.findViewById(R.id.activityDate);

        firstActivityGroup = (Group) root.findViewById(R.id.firstActivityGroup);
        viewAllLink = (TextView) root.findViewById(R.id.viewAll);
    }
}
