/*
 * Shows the members of one project in a list, reusing the task list layout with its filter
 * controls hidden. In manager view it queries the account's users whose ancestors array holds the
 * current user and maps them into the adapter; otherwise it shows the usersDetails of the project
 * held by the hosting ProjectsDetailActivity. The FAB is visible for role 0 on a writable project
 * and opens user selection with current members excluded. Chosen users are appended to the host's
 * in-memory project, then written in one Firestore batch with an "added" activity record. onAttach
 * must have set the activity before views are built, because the adapter and every query use it.
 */
package mobi.calrono.app.systemapps.projectsandtasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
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
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.systemapps.projectsandtasks.models.UserNew;
import mobi.calrono.app.systemapps.projectsandtasks.models.UsersDetail;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.LastUpdatedBy;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.Project;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.UserActivityData;
import mobi.calrono.app.systemapps.projectsandtasks.projects.ProjectsDetailActivity;

import org.json.JSONObject;

public class ProjectUsersFragment extends Fragment {
    private ProjectsAndTasksBaseActivity activity;
    private HorizontalScrollView filterView;
    private ImageView tagFilterAction;
    private FloatingActionButton fab;
    RecyclerView tasksRecyclerView;
    private String projectId;

    ProjectUsersAdapter adapter;

    /**
     * Shared Firestore instance used for both the user query and the add-users batch.
     */
    private FirebaseFirestore firestore = FirebaseFirestore.getInstance();
    private ArrayList<UserNew> users = new ArrayList<>();
    /**
     * Defaults to -1 only when the fragment has no arguments; a bundle without "role" yields 0
     * from getInt.
     */
    private int role = -1;
    boolean managerView = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Keys match the ones newInstance writes.
            projectId = getArguments().getString("pid");
            role = getArguments().getInt("role");
            managerView = getArguments().getBoolean("managerView");
        }
    }

    /**
     * Replaces the contents of users. Documents that fail to map are logged and skipped, so the list can be
     * shorter than the snapshot. A failed task leaves the adapter as it was.
     */
    private void onUsersLoaded(Task<QuerySnapshot> task) {
        if (task.isSuccessful()) {
            QuerySnapshot snapshots = task.getResult();
            // A null result returns before clearing, so the current list stays as it is.
            if (snapshots == null) return;
            users.clear();
            for (DocumentSnapshot document : snapshots) {
                try {
                    users.add(document.toObject(UserNew.class));
                } catch (Exception e) {
                    Log.d("HUDDLESPARSING", e.getMessage() + " " + e.getLocalizedMessage());
                }
            }
            List<UsersDetail> usersDetailsList = new ArrayList<>();
            for (UserNew user : users) {
                usersDetailsList.add(new UsersDetail(user.getUid(), user.getName(), user.getPhoneNumber(), user.getPhotoUrl(), user.getPicColor(), null, user.getDesignations()));
            }
            // The role from the arguments is passed so holders can decide which menu options to
            // show.
            adapter.updateUsers(usersDetailsList, role);
        }
    }

    /**
     * Kept as a field so initViews can attach it to the FAB; it only forwards to
     * openUserSelection.
     */
    View.OnClickListener fabClickListener = this::onFabClicked;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With a null parent the root's XML layout params are not applied; the fragment manager
        // attaches the returned view itself.
        View view = inflater.inflate(R.layout.task_list_fragment, null, false);

        initViews(view);

        // Manager view fills the list asynchronously from Firestore and leaves the FAB untouched;
        // otherwise rows come straight from the host's project and updateFab runs.
        if (managerView) {
            loadUsers();
        } else {
            setRoleAndRefresh(role);
        }

        return view;
    }

    private void onFabClicked(View view) {
        openUserSelection();
    }

    /**
     * The values travel in the arguments bundle, so they survive fragment recreation and are read
     * back in onCreate.
     */
    public static ProjectUsersFragment newInstance(String projectId, int role, boolean managerView) {
        ProjectUsersFragment fragment = new ProjectUsersFragment();
        Bundle args = new Bundle();
        args.putString("pid", projectId);
        args.putInt("role", role);
        args.putBoolean("managerView", managerView);
        fragment.setArguments(args);
        return fragment;
    }

    private void updateFab() {
        // The FAB appears only for role 0 on a writable project; for example role 1, or role 0
        // with isReadOnly set, hides it.
        if (role == 0 && !activity.isReadOnly) {
            fab.show();
        } else {
            fab.hide();
        }
    }

    private void openUserSelection() {
        Intent userSelectionIntent = new Intent(activity, UserSelectionActivity.class);
        userSelectionIntent.putExtra("isTask", false);
        userSelectionIntent.putExtra("from_project", true);
        // Current member ids are sent as the exclusion list; the casts require the host to be a
        // ProjectsDetailActivity and getUsers() to return an ArrayList at runtime.
        userSelectionIntent.putStringArrayListExtra("excludedUsersList", (ArrayList<String>) ((ProjectsDetailActivity) activity).project.getUsers());
        // Request code 1001 is the one onActivityResult checks for.
        startActivityForResult(userSelectionIntent, 1001);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled selection or any other request code is ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 1001) {
            if (data != null) {
                onUsersSelected(data);
            }
        }
    }

    private void onUsersSelected(@NonNull Intent data) {
        List<UsersDetail> userList = data.getParcelableArrayListExtra("selectedUsersList");
        // Nothing is written when no users come back.
        if (userList != null && userList.size() > 0) {
            // This local map shadows the activity field, so the rest of the method reaches the
            // field as this.activity.
            Map<String, Object> activity;

            DocumentReference projectDocRef = firestore.document(TaskDisplayUtils.buildActivityPath(this.activity.getAccountId()) + "projects/" + ProjectUsersFragment.this.projectId);
            List<String> users = new ArrayList<>();
            List<UserActivityData.UsersDetail> userDetails = new ArrayList<>();

            // The in-memory project is extended first, and the batch below writes its full users
            // and usersDetails lists, not only the additions. Details are appended only when that
            // list already exists, while ids are always appended.
            if (((ProjectsDetailActivity) this.activity).project.getUsersDetails() != null)
                ((ProjectsDetailActivity) this.activity).project.getUsersDetails().addAll(userList);
            for (UsersDetail user : userList) {
                // These same objects were appended to usersDetails above, so setting the role here
                // also sets it in the list that gets written.
                user.setRole("user");
                ((ProjectsDetailActivity) this.activity).project.getUsers().add(user.getId());
                users.add(user.getId());
                userDetails.add(new UserActivityData.UsersDetail(user.getId(), user.getName(), user.getPhotoUrl()));
            }
            // users and userDetails hold only the newly added members, which is what the activity
            // record reports.
            UserActivityData activityData = new UserActivityData();
            activityData.setAdded(users);
            activityData.setUsersDetails(userDetails);

            Project project = new Project();
            project.setId(((ProjectsDetailActivity) this.activity).project.getDocumentId());
            project.setName(((ProjectsDetailActivity) this.activity).project.getName());

            activity = this.activity.buildActivityMap("users", "added",
                    activityData, "project", project, null);

            WriteBatch batch = firestore.batch();
            DocumentReference activityReference = firestore.collection(TaskDisplayUtils.buildActivityPath(this.activity.getAccountId()) + "activities/").document();

            // The activity record and the project updates sit in one batch, so they commit
            // together or not at all.
            batch.set(activityReference, activity);
            batch.update(projectDocRef, "users", ((ProjectsDetailActivity) this.activity).project.getUsers(), "usersDetails", ((ProjectsDetailActivity) this.activity).project.getUsersDetails());
            batch.update(projectDocRef, "users", ((ProjectsDetailActivity) this.activity).project.getUsers(), "lastUpdated", FieldValue.serverTimestamp());

            // The actor's details come from cached profile data stored under the current account
            // id.
            JSONObject userObj = CacheStore.getJsonObject(getContext(), "userDetails_" + CacheStore.getString(getContext(), "currentAccountId"));
            String firstName = userObj.optString("firstName");
            String lastName = userObj.optString("lastName");
            // firstName "X" with lastName "Y" gives "X Y"; an empty lastName gives just "X".
            String userName = firstName + (!lastName.equals("") ? " " + lastName : "");
            LastUpdatedBy lastUpdatedBy = new LastUpdatedBy(this.activity.getUserId(), userName, userObj.optString("profilePicThumbnailUrl"));
            batch.update(projectDocRef, "users", ((ProjectsDetailActivity) this.activity).project.getUsers(), "lastUpdatedBy", lastUpdatedBy);

            // Only failure is reported; this method doesn't refresh the list after a successful
            // commit.
            commitBatch(batch);
        }
    }

    private void initViews(@NonNull View view) {
        tasksRecyclerView = (RecyclerView) view.findViewById(R.id.tasksList);
        filterView = (HorizontalScrollView) view.findViewById(R.id.filterView);
        tagFilterAction = (ImageView) view.findViewById(R.id.tagFilterAction);

        // The task list layout is reused, so its tag filter controls are hidden.
        tagFilterAction.setVisibility(View.GONE);
        filterView.setVisibility(View.GONE);

        fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setOnClickListener(fabClickListener);

        tasksRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // Needs the activity set in onAttach, which runs before onCreateView.
        adapter = new ProjectUsersAdapter(activity, managerView);
        tasksRecyclerView.setAdapter(adapter);
    }

    private void commitBatch(WriteBatch batch) {
        // The listener runs once the commit finishes, whether it succeeded or failed.
        batch.commit().addOnCompleteListener(this::onBatchCommitted);
    }

    private void onBatchCommitted(Task<Void> task) {
        if (!task.isSuccessful()) {
            Toast.makeText(activity.getApplicationContext(), R.string.update_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The host can call this to change the role, and it does nothing before onAttach. It uses fab
     * and adapter, so onCreateView must have run first. The list stays as it is when the project
     * has no usersDetails.
     */
    public void setRoleAndRefresh(int role) {
        if (activity == null) {
            return;
        }
        this.role = role;
        updateFab();

        if (((ProjectsDetailActivity) activity).project.getUsersDetails() != null) {
            adapter.updateUsers(((ProjectsDetailActivity) activity).project.getUsersDetails(), role);
        }
    }

    private void loadUsers() {
        // Finds account users whose ancestors array contains the current user's id; the result
        // goes to onUsersLoaded.
        Query accountQuery = firestore.collection(TaskDisplayUtils.buildActivityPath(activity.getAccountId()) + "users/").whereArrayContains("ancestors", activity.getUserId());
        accountQuery.get().addOnCompleteListener(this::onUsersLoaded);
    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Both branches store the same field; a host that isn't a ProjectsAndTasksBaseActivity
        // fails the cast with ClassCastException.
        if (context instanceof ProjectsDetailActivity)
            activity = (ProjectsDetailActivity) context;
        else
            activity = (ProjectsAndTasksBaseActivity) context;
    }
}
