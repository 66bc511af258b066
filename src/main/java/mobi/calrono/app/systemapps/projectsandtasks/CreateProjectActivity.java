/*
 * Runs a multi-page wizard that creates a project document in Firestore. onCreate sets up the
 * pages, the toolbar and an async load of the current user plus up to twelve others. The Next
 * button adds pages until three exist, then scrolls through them. The scroll listener tracks which
 * page is last and turns the button into Submit. Submitting fills the shared project object with
 * creator, members, roles, counters and a random color, then writes it once. Success logs an
 * activity and opens the new project; failure re-enables submitting.
 */
package mobi.calrono.app.systemapps.projectsandtasks;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.AppUtils;
import mobi.calrono.app.helpers.ListItemAnimator;
import mobi.calrono.app.systemapps.projectsandtasks.models.Creator;
import mobi.calrono.app.systemapps.projectsandtasks.models.LastUpdatedBy;
import mobi.calrono.app.systemapps.projectsandtasks.models.Projects;
import mobi.calrono.app.systemapps.projectsandtasks.models.UserNew;
import mobi.calrono.app.systemapps.projectsandtasks.models.UsersDetail;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.Project;
import mobi.calrono.app.systemapps.projectsandtasks.projects.ProjectsDetailActivity;

import org.json.JSONObject;

public class CreateProjectActivity extends ProjectsAndTasksBaseActivity implements View.OnClickListener {

    TextView pageNoView;
    RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * Built up across the wizard and written as the new project; isNameEmpty reads its name.
     */
    Projects project = new Projects();
    FirebaseFirestore firestore2 = FirebaseFirestore.getInstance();
    SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.US);
    /**
     * All loaded users: the current user first, then others excluding the current user.
     */
    List<UsersDetail> usersDetails = new ArrayList<>();
    /**
     * Member ids and details of the new project; they start as the current user and are replaced
     * wholesale by a picker result.
     */
    List<String> userIds = new ArrayList<>();
    List<UsersDetail> selectedUsersDetails = new ArrayList<>();
    CreateProjectAdapter adapter;
    /**
     * Set only by the scroll listener; true while position 2 is the last visible item.
     */
    boolean isLastPage = false;
    Button nextButton;
    /**
     * Guards against a second write while the first is pending; reset only on failure.
     */
    private boolean isCreating = false;
    boolean hasSelectedUsers = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_project_title);
        // initViews must run first: it assigns toolbar for setUpToolbar and creates the adapter
        // that onUsersLoaded later notifies.
        initViews();
        setUpToolbar();
        loadUsers();
    }

    private void generateRandomColor(){
        Random r = new Random();
        // nextInt(256*256*256) gives 0 to 16777215, and %06x pads to six lowercase hex digits, so
        // 255 becomes "#0000ff".
        String colorCode = String.format("#%06x", r.nextInt(256*256*256));
        project.setColor(colorCode);
    }

    private void addUsersFromSnapshot(QuerySnapshot queryDocumentSnapshots){
        // Each document change is one fetched user; the current user is skipped because
        // onUsersLoaded adds them separately. Parse failures are logged and the user is left out.
        for (DocumentChange dc : queryDocumentSnapshots.getDocumentChanges()) {
            try{
                UserNew userNew = dc.getDocument().toObject(UserNew.class);

                if(!userNew.getUid().equals(getUserId()))
                    usersDetails.add(new UsersDetail(userNew.getUid(),userNew.getName(),userNew.getPhoneNumber(),userNew.getPhotoUrl(), userNew.getPicColor(),null, userNew.getDesignations()));
            }
            catch (Exception e){
                Log.d("HUDDLESPARSING", e.getMessage()+ " "+e.getLocalizedMessage());
            }
        }
    }

    private void createProject() {
        if(isCreating) {
            Toast.makeText(getApplicationContext(), R.string.creating_project, Toast.LENGTH_SHORT).show();
            return;
        }

        // From here until onProjectCreated reports failure, further taps only show the toast.
        Toast.makeText(getApplicationContext(), R.string.creating_project, Toast.LENGTH_SHORT).show();
        isCreating = true;
        JSONObject userDetails = CacheStore.getJsonObject(getApplicationContext(), "userDetails_" + CacheStore.getString(getApplicationContext(), "currentAccountId"));
        String firstName = userDetails.optString("firstName");
        String lastName = userDetails.optString("lastName");

        // First name alone when the last name is empty, otherwise "Ana Lee" style with one space.
        String creatorName = firstName + (lastName.equals("") ? "" : " " + lastName);
        project.setCreator(new Creator(getUserId(),creatorName,userDetails.optString("profilePicThumbnailUrl")));
        project.setLastUpdatedBy(new LastUpdatedBy(getUserId(),creatorName,userDetails.optString("profilePicThumbnailUrl")));
        project.setDeleted(false);
        project.setStatus("opened");
        project.setUsers(userIds);
        project.setCounters(new Projects.Counters(1,0,0,0,0));
        project.setTaskStatuses(TaskDisplayUtils.createTaskStatuses());
        project.setUsersDetails(buildUsersDetails());
        // The color is chosen last, just before the single add call.
        generateRandomColor();

        String path = TaskDisplayUtils.buildActivityPath(getAccountId());

        // The wizard stays open until the write succeeds; the result is handled in onProjectCreated.
        firestore2.collection(path+"projects/").add(project).addOnCompleteListener(task -> onProjectCreated(task));
    }

    private void loadUsers(){
        // Two queries run together: the current user by uid, and up to 12 non-deleted users
        // ordered by name.
        Query currentUserQuery = firestore2.collection(TaskDisplayUtils.buildActivityPath(getAccountId())+"users/").whereEqualTo("uid",getUserId());
        Query queryOtherUsers = firestore2.collection(TaskDisplayUtils.buildActivityPath(getAccountId())+"users/").whereEqualTo("deleted",false).orderBy("name",Query.Direction.ASCENDING).limit(12);

        List<Task<QuerySnapshot>> tasks = new ArrayList<>();
        tasks.add(currentUserQuery.get());
        tasks.add(queryOtherUsers.get());

        // whenAllSuccess keeps the task order, so onUsersLoaded relies on index 0 being the
        // current-user result and index 1 the others.
        Tasks.whenAllSuccess(tasks).addOnCompleteListener(task -> onUsersLoaded(task));
    }

    private void onNextClicked() {
        // The page count decides the step: one page needs a name before adding the second, two
        // pages get a third, and three or more either submit or advance.
        switch (adapter.items.size()){
            case 1:
                if(isNameEmpty()) {
                    Toast.makeText(getApplicationContext(), "Project name is mandatory", Toast.LENGTH_SHORT).show();
                    return;
                }

                adapter.addItemCollapsingPrevious(adapter.items.size());
                recyclerView.smoothScrollToPosition(adapter.items.size());

                break;
            case 2:
                adapter.insertItemAfterSecond(adapter.items.size());
                recyclerView.smoothScrollToPosition(adapter.items.size());

                break;
            default:
                if(isLastPage) {

                    // With an empty member list, the project is still created; createProject
                    // assigns the same userIds.
                    if(userIds.size() > 0) {
                        updateProjectUsers();
                    }

                    createProject();
                } else {
                    // Moves one page down and collapses the page being left, unless the first
                    // visible page is already the last one.
                    int index = layoutManager.findFirstVisibleItemPosition();
                    if(index < adapter.items.size()-1) {
                        recyclerView.smoothScrollToPosition(index+1);
                        AppUtils.putSafe(adapter.items.get(index),"isExpanded",false);
                        adapter.notifyItemChanged(index);
                    }
                }
        }
    }


    private void initViews(){
        nextButton = findViewById(R.id.nextBtn);
        recyclerView = findViewById(R.id.createProjectRecyclerView);

        layoutManager = new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        toolbar = findViewById(R.id.tool_bar);
        pageNoView = findViewById(R.id.pageNo);

        // Starts at page 1 with a single expanded page.
        pageNoView.setText(getString(R.string.page_no_txt,1));

        adapter = new CreateProjectAdapter(this);
        recyclerView.setAdapter(adapter);
        adapter.appendExpandedItem(adapter.items.size());
        recyclerView.smoothScrollToPosition(adapter.items.size());
        recyclerView.setItemAnimator(new ListItemAnimator());

        nextButton.setOnClickListener(this);

        recyclerView.addOnScrollListener(scrollListener);
    }

    private void onProjectCreated(Task task){
        // On success, logs a "project created" activity with the new document id, opens its
        // detail screen and closes the wizard. On failure, the guard is reset so the user can retry.
        if(task.isComplete() && task.isSuccessful()){

            Project createdProject = new Project();
            // add returns a DocumentReference, whose id is both the activity's project id and the
            // "pid" for the detail screen.
            createdProject.setId(((DocumentReference)task.getResult()).getId());
            createdProject.setName(project.getName());

            setDocumentValue(null,"activities/",buildActivityMap("project", "created",
                    null, "project", createdProject, null));

            Intent projectDetailsIntent = new Intent(this,ProjectsDetailActivity.class);
            projectDetailsIntent.putExtra("pid",((DocumentReference)task.getResult()).getId());
            startActivity(projectDetailsIntent);
            finish();
        }
        else {
            isCreating = false;
            Toast.makeText(getApplicationContext(), getString(R.string.create_failed_txt,getString(R.string.project)), Toast.LENGTH_SHORT).show();
        }
    }

    private void onUsersLoaded(Task task){
        // On failure nothing is added, so the user lists stay empty.
        if(task.isSuccessful()){
            List<QuerySnapshot> queryDocumentSnapshots = (List<QuerySnapshot>) task.getResult();
            if(queryDocumentSnapshots!=null){

                QuerySnapshot snapshot = queryDocumentSnapshots.get(0);
                UserNew userNew = null;
                try{
                    // If the uid query found nobody, get(0) throws, the catch logs it, and userNew
                    // stays null, so no creator is preselected.
                    userNew = snapshot.getDocuments().get(0).toObject(UserNew.class);
                } catch(Exception e) {
                    Log.d("HUDDLESPARSING", e.getMessage()+ " "+e.getLocalizedMessage());
                }

                if(userNew != null) {
                    usersDetails.add(new UsersDetail(userNew.getUid(), userNew.getName(), userNew.getPhoneNumber(), userNew.getPhotoUrl(),
                            userNew.getPicColor(), null, userNew.getDesignations()));
                    // The current user is both listed and preselected as a member.
                    addCurrentUserIfMatched(userNew);
                }

                //add the rest of users
                addUsersFromSnapshot(queryDocumentSnapshots.get(1));

                adapter.notifyDataSetChanged();

            }
        }
    }

    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener()

    {
        @Override
        public void onScrolled (RecyclerView recyclerView,int dx, int dy){
            super.onScrolled(recyclerView, dx, dy);

            // The page number is the last visible position plus one; position 2 shows "page 3",
            // Submit and sets isLastPage.
            int currentPage = layoutManager.findLastVisibleItemPosition();

            pageNoView.setText(getString(R.string.page_no_txt, currentPage + 1));
            if (currentPage == 2){
                nextButton.setText(R.string.submit);
                isLastPage = true;
            } else {
                nextButton.setText(R.string.next);
                isLastPage = false;

            }
        }
    };

    private void onDiscardConfirmed(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back never leaves directly; yes discards the wizard, and no only closes the dialog.
        AppUtils.buildDialog(this, R.string.discard_confirmation_text,
                R.string.yes, R.string.no,
                (dialog, which) -> onDiscardConfirmed(dialog, which),
                (dialog, which) -> dialog.dismiss(), true).show();
    }

    private boolean isNameEmpty(){
        return (project.getName() == null || project.getName().equals(""));
    }

    @Override
    public void setUpToolbar() {
        super.setUpToolbar();

        contentHelper.setStyledTitle(getString(R.string.new_project));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.nextBtn:
                onNextClicked();
                break;
        }
    }

    private void updateProjectUsers(){
        project.setUsers(userIds);
    }

    private void addCurrentUserIfMatched(UserNew userNew) {
        if(userNew.getUid().equals(getUserId())) {
            userIds.add(userNew.getUid());
            selectedUsersDetails.add(new UsersDetail(userNew.getUid(), userNew.getName(), userNew.getPhoneNumber(), userNew.getPhotoUrl(), userNew.getPicColor(),null, userNew.getDesignations()));
        }
    }

    /**
     * Sets roles in place on the selected details: the current user becomes "admin" and everyone
     * else "user". The same objects are returned in the same order.
     */
    public List<UsersDetail> buildUsersDetails() {
        List<UsersDetail> res = new ArrayList<>();

        for(UsersDetail user: selectedUsersDetails) {
            if(user.getId().equals(getUserId()))
                user.setRole("admin");
            else user.setRole("user");

            res.add(user);
        }

        return res;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles the user picker result for request code 101. An empty selection keeps the
        // current members.
        if(resultCode == RESULT_OK && requestCode == 101) {
            ArrayList<UsersDetail> selectedUsers = data.getParcelableArrayListExtra("selectedUsersList");

            if(selectedUsers.size() > 0) {
                selectedUsersDetails.clear();
                userIds.clear();
                for(int i=0; i < selectedUsers.size(); i++) {
                    UsersDetail user = selectedUsers.get(i);
                    userIds.add(user.getId());
                    selectedUsersDetails.add(user);
                }

                hasSelectedUsers = true;
                adapter.notifyDataSetChanged();
            }
        }
    }
}
