/*
 * Screen that lists a task's assignees, filters them by name as the user types and, when opened as
 * editable, lets more users be added through UserSelectionActivity. onCreate binds the views
 * first, then reads the task, the assignees and the optional project from the intent and attaches
 * the adapter, then shows the add button and the toolbar. Users returned from the picker are
 * appended to the assignee list. When at least one new user came back, the full id list, details
 * and id map are written to the task together with an 'assignees added' activity entry, and the
 * toolbar subtitle is refreshed with the new count.
 */
package mobi.calrono.app.systemapps.projectsandtasks.tasks;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.calrono.app.R;
import mobi.calrono.app.systemapps.projectsandtasks.ProjectsAndTasksBaseActivity;
import mobi.calrono.app.systemapps.projectsandtasks.UserSelectionActivity;
import mobi.calrono.app.systemapps.projectsandtasks.models.Tasks;
import mobi.calrono.app.systemapps.projectsandtasks.models.UsersDetail;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.Project;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.Task;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.UserActivityData;

public class TaskUsersRolesActivity extends ProjectsAndTasksBaseActivity {
    EditText searchView;
    RecyclerView usersList;
    Button addUsersButton;
    ArrayList<Tasks.AssigneesDetail> assignees;
    AssigneesAdapter assigneeAdapter;
    String taskId;
    String taskName;

    ArrayList<UsersDetail> projectMembers = null;
    String projectId = null;
    String projectName = null;
    boolean editable = false;

    /**
     * Ids of the assignees present when Add was pressed. allUsersSelected compares the current
     * list against it to tell whether the picker returned anyone.
     */
    private ArrayList<String> pendingUserIds = new ArrayList<>();

    /**
     * Uses request code 1001. The picker options (task mode, project members and the ids to
     * exclude) are sent only when there are existing assignees. With an empty list, the picker
     * opens without any extras.
     */
    private void startUserSelection() {
        Intent intent = new Intent(this, UserSelectionActivity.class);

        if(assignees!=null && assignees.size() > 0) {
            intent.putExtra("isTask", true);

            if(projectId != null) {
                intent.putExtra("from_project", true);
                intent.putExtra("pid", projectId);
                intent.putParcelableArrayListExtra("projectMembers", projectMembers);
            }

            intent.putExtra("excludedUsersList", collectAssigneeIds());
        }

        startActivityForResult(intent, 1001);
    }

    private ArrayList<String> collectAssigneeIds() {
        ArrayList<String> ids = new ArrayList<>();
        for(int i=0; i<assignees.size(); i++) {
            ids.add(assignees.get(i).getId());
        }
        return ids;
    }

    /**
     * Appends the returned users to assignees and shows them. It then rebuilds the id list and the
     * id map from the whole list, old and new, because these replace the task's stored fields. The
     * activity entry, by contrast, lists only the users the picker returned.
     */
    private void handleSelectedUsers(Intent data) {
        List<String> userIds = new ArrayList<>();
        Map<String,Object> userIdsMap = new HashMap<>();
        List<UsersDetail> users = data.getParcelableArrayListExtra("selectedUsersList");

        for(UsersDetail user : users) {
            assignees.add(new Tasks.AssigneesDetail(user.getId(), user.getName(), user.getPhoneNumber(), user.getPhotoUrl(), user.getPicColor(), user.getDesignations()));
        }

        assigneeAdapter.setAssignees(assignees);

        for(Tasks.AssigneesDetail assigneesDetail : assignees) {
            userIds.add(assigneesDetail.getId());
            userIdsMap.put(assigneesDetail.getId(), true);
        }

        ArrayList<String> addedUserIds = new ArrayList<>();

        // Nothing is written when every assignee was already pending, for example when the picker
        // returned no one.
        if(allUsersSelected()) {
            return;
        }

        UserActivityData activityData = new UserActivityData();
        List<UserActivityData.UsersDetail> addedUsersList = new ArrayList<>();

        for(UsersDetail user : users) {
            addedUserIds.add(user.getId());
            addedUsersList.add(new UserActivityData.UsersDetail(user.getId(), user.getName(), user.getPhotoUrl()));

        }

        activityData.setAdded(addedUserIds);
        activityData.setUsersDetails(addedUsersList);
        Map<String, Object> activity = buildActivityMap("assignees", "added", activityData, "task", projectId != null ? new Project(projectId, projectName) : null, new Task(taskId, taskName));

        if(addedUserIds.size() > 0) {
            // Each task field name is followed by its new value.
            writeProjectData(activity, "tasks/", taskId, "assignees", userIds, "assigneesDetails", assignees, "assigneesMap", userIdsMap);
        }
    }

    private void setupAddButton() {
        if(editable) {
            addUsersButton.setVisibility(View.VISIBLE);
            addUsersButton.setOnClickListener(v -> onAddUsersClicked(v));
        }
    }

    /**
     * Must run after initViews, because it attaches the adapter to usersList. Project extras are
     * read only when a pid is present, which leaves projectId null for standalone tasks;
     * startUserSelection and handleSelectedUsers test for that null.
     */
    private void readIntentExtras() {
        taskName = getIntent().getStringExtra("taskName");
        assignees = getIntent().getParcelableArrayListExtra("users");

        if(getIntent().hasExtra("pid")) {
            projectMembers = getIntent().getParcelableArrayListExtra("projectMembers");
            projectId = getIntent().getStringExtra("pid");
            projectName = getIntent().getStringExtra("project_name");
        }

        boolean isTask = getIntent().getBooleanExtra("isTask", false);
        taskId = getIntent().getStringExtra("tid");
        // Without isEditable, setupAddButton leaves the add button hidden.
        editable = getIntent().getBooleanExtra("isEditable", false);

        assigneeAdapter = new AssigneesAdapter(this, assignees);
        usersList.setAdapter(assigneeAdapter);
    }

    private void initViews() {
        toolbar = findViewById(R.id.tool_bar);
        searchView = findViewById(R.id.searchView);
        addUsersButton = findViewById(R.id.addUsers);
        usersList = findViewById(R.id.usersList);
        usersList.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration divider =  new DividerItemDecoration(this, LinearLayoutManager.VERTICAL);
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.greyish_recyclerview_divider);

        if(drawable != null) {
            divider.setDrawable(drawable);
        }

        usersList.addItemDecoration(divider);

        // Search is debounced. Each edit cancels the pending run and schedules a new one 300 ms
        // later, so filtering happens only after typing pauses. An empty query restores the full
        // list.
        searchView.addTextChangedListener(new TextWatcher() {
            Handler searchHandler = new Handler();
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(final Editable s) {
                searchHandler.removeCallbacksAndMessages(null);
                searchHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(s.toString().length() > 0) {
                            filterAssignees(s.toString());
                        } else {
                            assigneeAdapter.setAssignees(assignees);
                        }
                    }
                }, 300);
            }

            // Matches a case-insensitive substring of the assignee name. Assignees without a name
            // never match, and when nothing matches an empty list is shown.
            private void filterAssignees(String searchText) {
                ArrayList<Tasks.AssigneesDetail> filteredUsers = new ArrayList<>();

                for(Tasks.AssigneesDetail assignee : assignees) {
                    String name = assignee.getName();

                    if(name != null && name.toLowerCase().contains(searchText.toLowerCase())) {
                        filteredUsers.add(assignee);
                    }
                }

                if(filteredUsers.size() > 0) {
                    assigneeAdapter.setAssignees(filteredUsers);
                } else {
                    assigneeAdapter.setAssignees(new ArrayList<>());
                }
            }
        });
    }

    /**
     * Returns true only when every current assignee id was already pending. For example, with A
     * and B pending and A, B and C in the list, it returns false because C is missing. An empty
     * list returns true.
     */
    private boolean allUsersSelected() {
        boolean possiblyAllProjectMembers = true;
        for (Tasks.AssigneesDetail member: assignees) {
            if(possiblyAllProjectMembers && !pendingUserIds.contains(member.getId())) {
                possiblyAllProjectMembers = false;
            }
        }

        return possiblyAllProjectMembers;
    }

    /**
     * Records the current assignees before opening the picker, so the result can be compared
     * against them.
     */
    private void onAddUsersClicked(View v) {
        for (Tasks.AssigneesDetail assignee : assignees) {
            pendingUserIds.add(assignee.getId());
        }
        startUserSelection();
    }

    private void applyTextColors() {
        addUsersButton.setTextColor(appearance.titleColor3);
        searchView.setTextColor(appearance.primaryTextColor);
    }

    private void applyTypefaces() {
        addUsersButton.setTypeface(appearance.themeCache.getMediumFont());
        searchView.setTypeface(appearance.themeCache.getRegularFont());
    }

    @Override
    public void setUpToolbar() {
        super.setUpToolbar();

        contentHelper.setStyledTitle(taskName);
        if(assignees != null) {
            contentHelper.setStyledSubtitle(getResources().getQuantityString(R.plurals.num_users, assignees.size(), assignees.size()));
        }

        applyTextColors();
        applyTypefaces();
    }

    @Override
    public void writeProjectData(Map<String, Object> activity, String prefix, String objectId, Object... objects) {
        // After the base write, the subtitle is refreshed because assignees now includes the added
        // users.
        super.writeProjectData(activity, prefix, objectId, objects);
        if(assignees != null) {
            contentHelper.setStyledSubtitle(getResources().getQuantityString(R.plurals.num_users, assignees.size(), assignees.size()));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1001:
                    if(data != null) {
                        handleSelectedUsers(data);
                    }
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the views must exist before readIntentExtras sets the adapter, and
        // setUpToolbar needs taskName and assignees from the intent.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_roles);
        initViews();

        readIntentExtras();
        setupAddButton();
        setUpToolbar();
    }
}
