/*
 * Shows one task as a vertical list of editable rows backed by a Firestore task document, and
 * writes the user's edits back to it. onCreate builds the adapter, bottom sheet and toolbar, then
 * readIntentExtras either binds a task passed in the intent at once or shows a loader until the
 * task snapshot listener delivers one. When the task names a project, the project document is also
 * listened to; its snapshots set read-only state, and task snapshots set the member role. Each
 * path ends in checkAccessAndBind, which derives lastAction, shows or hides editing and fills the
 * rows. Edits to status, end date, sheet fields, checklists and deletion update the task document
 * and post an activity entry, and the resulting snapshot rebinds the screen.
 */
package mobi.calrono.app.systemapps.projectsandtasks.tasks;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import mobi.calrono.app.R;
import mobi.calrono.app.databinding.TaskDetailBinding;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.systemapps.projectsandtasks.BaseProjectActivity;
import mobi.calrono.app.systemapps.projectsandtasks.Constants;
import mobi.calrono.app.systemapps.projectsandtasks.ProjectTaskForm;
import mobi.calrono.app.systemapps.projectsandtasks.TaskDisplayUtils;
import mobi.calrono.app.systemapps.projectsandtasks.attachments.PNTFileUploadActivity;
import mobi.calrono.app.systemapps.projectsandtasks.attachments.PNTFileUploadService;
import mobi.calrono.app.systemapps.projectsandtasks.models.Attachments;
import mobi.calrono.app.systemapps.projectsandtasks.models.Checklists;
import mobi.calrono.app.systemapps.projectsandtasks.models.Creator;
import mobi.calrono.app.systemapps.projectsandtasks.models.LastUpdatedBy;
import mobi.calrono.app.systemapps.projectsandtasks.models.Projects;
import mobi.calrono.app.systemapps.projectsandtasks.models.TagsDetail;
import mobi.calrono.app.systemapps.projectsandtasks.models.TaskStatus;
import mobi.calrono.app.systemapps.projectsandtasks.models.Tasks;
import mobi.calrono.app.systemapps.projectsandtasks.models.UsersDetail;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.ChecklistData;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.EndDayData;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.Project;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.ProjectDateData;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.StartDayData;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.StatusData;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.Task;
import mobi.calrono.app.systemapps.projectsandtasks.projects.ProjectsDetailActivity;

import org.json.JSONObject;

/**
 * Implements the checklist and status-sheet callbacks so those fragments can report edits straight
 * back to this screen, which turns them into Firestore writes.
 */
public class TaskDetailActivity extends BaseProjectActivity implements ChecklistDialogFragment.ChecklistEditListener, StatusSelectSheet.StatusSelectListener   {
    CoordinatorLayout mainLayout;
    RecyclerView detailList;
    /**
     * Set in onCreate and used by the task listener to hide or show the loading indicator.
     */
    private TaskDetailBinding binding;

    /**
     * Created once in setupAdapter; bindFields fills it with rows on the first bind and mutates
     * those rows on later binds.
     */
    TaskDetailAdapter adapter;

    FirebaseFirestore firestore = FirebaseFirestore.getInstance();

    String taskId;
    /**
     * Null until it is set from the intent parcel or the first task snapshot; most methods below
     * dereference it without a check, so they must run only after a task exists.
     */
    Tasks task = null;

    Calendar calendar = Calendar.getInstance();
    /**
     * Null until the first project snapshot parses; the status sheet, date limits and status
     * editor all depend on it once hasProject is true.
     */
    Projects project = null;
    /**
     * Set together with hasProject from the first task that names a project, and passed with the
     * tags row so tag editing can resolve project tags.
     */
    String projectId = null;

    private View toolbarDivider;
    private View elevationView;

    /**
     * Kept so onEditStatusClicked can dismiss the open sheet before opening the status editor.
     */
    StatusSelectSheet statusSheet = null;

    /**
     * Read from the intent; it only matters for tasks without a project, where a manager may view
     * a task they are not assigned to.
     */
    public boolean isManager = false;
    public boolean fromNotification = false;
    /**
     * True once the task is known to belong to a project; it selects role-based permissions and
     * project statuses instead of the fixed standalone ones.
     */
    public boolean hasProject = false;


    private ListenerRegistration taskRegistration;
    private ListenerRegistration projectRegistration;
    /** The activity, attachments and checklist listeners that TaskDetailDataLoader registers. */
    final List<ListenerRegistration> loaderRegistrations = new ArrayList<>();
    /**
     * Role code set by refreshUserRole: 0 for admin, 2 for user, 3 for watcher or a null role, and
     * -1 when the user is not found among the project members. The default of 2 is never read for
     * tasks without a project, because computePermissions ignores it there.
     */
    int userRole = 2;

    /**
     * Receives every task snapshot, including cached ones, and re-runs the access check and
     * binding each time, so remote changes to assignees or role show up live.
     */
    EventListener<DocumentSnapshot> taskListener = new EventListener<DocumentSnapshot>() {
        @Override
        public void onEvent(DocumentSnapshot value, FirebaseFirestoreException error) {
            // On a listener error the snapshot is dropped, the loader is hidden and a message shows.
            binding.loader.setVisibility(View.GONE);
            if(error != null){
                Toast.makeText(getApplicationContext(),"Unable to load the task",Toast.LENGTH_SHORT).show();
                return;
            }

            if (value!=null) {
                try {
                    // If parsing throws, task keeps its previous value and the rest of this
                    // handler works on that older copy.
                    task = value.toObject(Tasks.class);
                } catch (Exception e) {
                    Log.d("HUDDLESPARSING", e.getMessage() + " " + e.getLocalizedMessage());
                }
                Log.d("CustomTag","Task fetch from "+ (value.getMetadata().isFromCache() ? "Cache" : "Server"));

                if (task != null){
                    // set the project member role here
                    if(task.getProject()!=null&&task.getProject().getId()!=null&&!task.getProject().getId().equals("")){
                        // The double guard means subscribeProject runs only once; when the intent
                        // already supplied a project task, readIntentExtras has set hasProject and
                        // projectId, so this branch is skipped.
                        if(projectId==null&&!hasProject){
                            hasProject=true;
                            projectId=task.getProject().getId();
                            subscribeProject();
                        }
                    }

                    // Without a project, access rests only on the manager flag and the assignee
                    // list. For example, a non-manager who is dropped from the assignees gets a
                    // blocking dialog that closes the screen. Project tasks go through the role
                    // check instead.
                    if(!hasProject&&!isManager&&!isAssignee()){
                        AlertDialog.Builder builder = new AlertDialog.Builder(TaskDetailActivity.this);
                        builder.setMessage("You have been removed from the task");
                        builder.setCancelable(false);
                        builder.setPositiveButton(android.R.string.ok, (dialognew, which) -> {
                            finish();
                        });
                        builder.setIcon(android.R.drawable.ic_dialog_alert);
                        builder.show();
                        return;
                    }
                    // Project tasks recompute the role from the latest member list before binding;
                    // standalone tasks bind directly.
                    if (hasProject) {
                        refreshUserRole();
                    } else
                        checkAccessAndBind();
                }

            }
        }
    };

    /**
     * The row models below are created on the first bindFields call and reused afterwards, so
     * later snapshots update values in place rather than rebuilding the list.
     */
    ItemModel<Tasks> descriptionField = null;
    ItemModel<Date> dueDateField = null;
    ItemModel<Long> priorityField = null;
    /**
     * Holds a pair of counts; it starts as (-1, -1) until the checklist loader supplies real
     * numbers.
     */
    ItemModel<Pair<Integer,Integer>> checklistCountField = null;
    ItemModel<Checklists> checklistField = null;
    /**
     * Unlike the other rows this one exists from construction, so bindFields can always set its
     * type and value without a null check.
     */
    ItemModel<List<Tasks.AssigneesDetail>> assigneesField = new ItemModel<>();
    ItemModel<Pair<List<TagsDetail>, String>> tagsField = null;
    /**
     * The attachments row is the eighth row built by bindFields; addAttachment passes the number 7
     * to reach it, so the row order and that number must change together.
     */
    ItemModel<ArrayList<Map<String, Object>>> attachmentsField = null;
    ItemModel<ArrayList<Map<String, Object>>> activityField = null;

    /**
     * Starts at -1 so a user who is not among the project members keeps no access. Each member
     * entry whose id matches the current user overwrites the role. For example, role "admin" gives
     * 0, which computePermissions turns into lastAction 10. An unrecognised role string leaves the
     * earlier value in place.
     */
    private void refreshUserRole() {
        userRole = -1;
        for(UsersDetail member : task.getProjectMembersDetails()){
            if(member.getId().equals(getUserId())){
                String role = member.getRole();
                if(role!=null){
                    if(role.equals("admin")){
                        userRole=0;
                    } else if(role.equals("user")){
                        userRole=2;
                    } else if(role.equals("watcher")){
                        userRole=3;
                    }
                } else
                    userRole=3;
            }
        }
        checkAccessAndBind();
    }

    /**
     * Runs after the picker returns. The result intent itself is retargeted at the upload service,
     * so its extras travel along and the ids added here join them. Each picked attachment is
     * marked as uploading at zero progress, linked to this task and its project, stamped with the
     * cached user as creator and last updater, and inserted at the top of the attachments row. The
     * UI therefore shows the attachment before the service finishes uploading it.
     */
    private void handleUploadResult(Intent data){

        // Start the upload service
        Intent service = data;
        service.setClass(TaskDetailActivity.this, PNTFileUploadService.class);
        if(task.getProject()!=null&&task.getProject().getId()!=null&&!task.getProject().getId().equals("")){
            service.putExtra("pid", task.getProject().getId());
            service.putExtra("project_name", task.getProject().getName());
        }
        service.putExtra("tid", taskId);
        service.putExtra("taskName", task.getName());
        service.putExtra("isTask",true);
        service.putExtra("accountId", getAccountId());
        service.putExtra("userId", getUserId());

        ArrayList<Attachments> attachList = data.getParcelableArrayListExtra("attachments");
        if(attachList!=null) {
            for (Attachments attachments : attachList) {
                attachments.setFileUploadStatus("uploading");
                attachments.setProgress(0.0);
                // An empty file id is replaced with a random UUID so each pending attachment has
                // its own key.
                if(attachments.getFileId().equals(""))
                    attachments.setFileId(UUID.randomUUID().toString());
                if (hasProject)
                    attachments.setProject(new Attachments.Project(task.getProject().getId(), task.getProject().getName()));
                attachments.setModule("task");
                attachments.setTask(new Attachments.Task(task.getDocumentId(), task.getName()));
                attachments.setDeleted(false);

                JSONObject userDetails = CacheStore.getJsonObject(getApplicationContext(), "userDetails_" + CacheStore.getString(getApplicationContext(), "currentAccountId"));
                String firstName = userDetails.optString("firstName");
                String lastName = userDetails.optString("lastName");
                // An empty last name yields the first name alone, with no trailing space.
                String fullName = firstName + (lastName.equals("") ? "" : " " + lastName);

                LastUpdatedBy lastUpdatedBy = new LastUpdatedBy(getUserId(), fullName, userDetails.optString("profilePicThumbnailUrl"));
                attachments.setLastUpdatedBy(lastUpdatedBy);
                Creator creator = new Creator(getUserId(), fullName, userDetails.optString("profilePicThumbnailUrl"));
                attachments.setCreator(creator);
                Attachments.DeviceInfo deviceInfo = new Attachments.DeviceInfo();
                deviceInfo.setType("android");
                deviceInfo.setVersion(String.valueOf(CalronoHelper.getAppVersionCode(getApplicationContext())));
                attachments.setDeviceInfo(deviceInfo);
                addAttachment(attachments);
            }

        }

        // data and service are the same Intent object, so the list written back here, with the
        // fields set above, is what the service receives.
        data.putParcelableArrayListExtra("attachments",attachList);

        // From API 26 a background start has to use startForegroundService.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            startForegroundService(service);
        } else {
            startService(service);
        }
    }

    /**
     * The picker's year, month and day are turned into local midnight of that day. The month is
     * zero-based as in Calendar, so monthOfYear 0 means January. The old end date goes into the
     * activity record, and a pick equal to the stored value is dropped without a write.
     */
    private void saveEndDate(int year, int monthOfYear, int dayOfMonth) {
        EndDayData data = new EndDayData();
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR,year);
        calendar.set(Calendar.MONTH,monthOfYear);
        calendar.set(Calendar.DAY_OF_MONTH,dayOfMonth);
        calendar.set(Calendar.HOUR_OF_DAY,0);
        calendar.set(Calendar.MINUTE,0);
        calendar.set(Calendar.SECOND,0);
        calendar.set(Calendar.MILLISECOND,0);
        Date date = calendar.getTime();
        Timestamp endDate = new Timestamp(date);

        data.setNewValue(endDate);

        if(task.getEndDate()!=null){
            data.setOldValue(task.getEndDate());
            // Equality is compared to the millisecond, so only a stored end date at exactly local
            // midnight of the chosen day counts as unchanged.
            if(task.getEndDate().toDate().equals(date))
                return;
        }

        Task actTask = new Task(task.getDocumentId(),task.getName());
        Project actProject = (hasProject) ? new Project(task.getProject().getId(),task.getProject().getName()) : null;

        JSONObject userDetails = CacheStore.getJsonObject(getApplicationContext(), "userDetails_" + CacheStore.getString(getApplicationContext(), "currentAccountId"));
        String firstName = userDetails.optString("firstName");
        String lastName = userDetails.optString("lastName");
        String fullName = firstName + (!lastName.equals("") ? " " + lastName : "");

        mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.LastUpdatedBy lastUpdatedBy = new mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.LastUpdatedBy(getUserId(), fullName, userDetails.optString("profilePicThumbnailUrl"));

        // After the path and id, writeProjectData receives field/value pairs; here the new endDate
        // and the lastUpdatedBy record are written alongside the activity map.
        writeProjectData(buildActivityMap("endDate", "updated", data, "task", actProject, actTask), "tasks/", taskId, "endDate", endDate,"lastUpdatedBy",lastUpdatedBy);
    }

    /**
     * The dialog opens on the stored end date, or on today when there is none. It is bounded by
     * the project's start and end dates when the task belongs to a loaded project. The shared
     * calendar field is changed as a side effect.
     */
    private void showDatePicker(DatePickerDialog.OnDateSetListener listener) {
        if (task.getEndDate() == null){
            // The 23:59:59 time is set but has no effect, because only the year, month and day
            // reach the dialog.
            calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
        } else {
            calendar.setTime(task.getEndDate().toDate());
        }
        DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                listener, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        // Without a loaded project, no date limits are applied.
        if (hasProject && project != null && project.getEndDate() != null) {
            datePickerDialog.getDatePicker().setMaxDate(project
                    .getEndDate().toDate().getTime());
        }

        if (hasProject && project != null && project.getStartDate() != null) {
            datePickerDialog.getDatePicker().setMinDate(project
                    .getStartDate().toDate().getTime());
        }
        datePickerDialog.show();
    }

    private void initFab() {
        FloatingActionButton fab = findViewById(R.id.fab);
    }

    /**
     * Sets the sheet title used by setUpToolbar, looks up the views, and configures the list.
     */
    private void initViews() {
        sheetTitle = getString(R.string.task);

        toolbar = findViewById(R.id.tool_bar);
        mainLayout = findViewById(R.id.main_layout);
        toolbarDivider = findViewById(R.id.toolbarDivider);
        toolbarDivider.setVisibility(View.GONE);
        detailList = findViewById(R.id.taskDetailList);
        elevationView=findViewById(R.id.elevationView);

        // Turning off change animations stops rows from cross-fading each time a snapshot triggers
        // a rebind.
        SimpleItemAnimator animator = (SimpleItemAnimator) detailList.getItemAnimator();
        if (animator != null) {
            animator.setSupportsChangeAnimations(false);
        }
        detailList.setLayoutManager(new LinearLayoutManager(this));
        // setHasFixedSize is set because the list's own size does not depend on its contents.
        detailList.setHasFixedSize(true);
        // Lets child views such as row editors take focus before the list itself.
        detailList.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        detailList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollVertically(-1) is true once the list has moved away from the top, which
                // is when the shadow view under the toolbar appears.
                if (recyclerView.canScrollVertically(-1)) {
                    elevationView.setVisibility(View.VISIBLE);
                } else {
                    elevationView.setVisibility(View.GONE);
                }

            }
        });
    }

    /**
     * Must run before readIntentExtras, because a task passed in the intent is bound at once and
     * bindFields needs both the adapter and the list.
     */
    private void setupAdapter() {
        initViews();
        initFab();
        initPlaceholder();
        adapter = new TaskDetailAdapter(this, new ArrayList<>(), new TaskDetailAdapter.ActionListener() {
            @Override
            public void onProjectSelected(String projectId) {
                Intent intent = new Intent(TaskDetailActivity.this, ProjectsDetailActivity.class);
                intent.putExtra("pid",projectId);
                startActivity(intent);
            }

            @Override
            public void onActionRequested() {
                // Project statuses come from the project document, so the sheet is not opened
                // until the first project snapshot has arrived.
                if(hasProject&&project==null)
                    return;
                // Only project admins may edit the set of statuses; everyone else can only pick
                // one.
                boolean canEditState = userRole == 0 && hasProject;
                if (hasProject)
                    statusSheet = StatusSelectSheet.newInstance(project.getTaskStatuses(),true,canEditState);
                else
                    statusSheet = StatusSelectSheet.newInstance(TaskDisplayUtils.createTaskStatuses(),false, false);
                statusSheet.show(getSupportFragmentManager() ,"statusBottom");
            }
        });
        detailList.setAdapter(adapter);
    }

    /**
     * Both menu items start hidden; applyEditState later shows delete when the user may edit, and
     * action_done is never made visible here.
     */
    @Override
    public void setUpToolbar() {
        super.setUpToolbar();
        contentHelper.setStyledTitle(sheetTitle);
        toolbar.setTitleTextColor(appearance.titleColor);
        applyStatusBarStyle(appearance.backgroundColor);
        
        toolbar.inflateMenu(R.menu.huddles_actions);
        contentHelper.tintMenuIcons(toolbar.getMenu());
        secondaryMenuItem = toolbar.getMenu().findItem(R.id.delete);
        primaryMenuItem = toolbar.getMenu().findItem(R.id.action_done);
        primaryMenuItem.setVisible(false);
        secondaryMenuItem.setVisible(false);
        toolbar.setOnMenuItemClickListener(menuItem -> onMenuItemSelected(menuItem));
    }

    private boolean onMenuItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.delete:
                confirmDelete();
                return true;
            case R.id.action_done:
                handleHomeSelected();
                return true;

        }
        // Any other item falls back to the standard options handling.
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onStatusSelected(TaskStatus taskStatus) {
        updateStatus(taskStatus);
    }

    /**
     * Deletion is a soft delete that sets deleted to true with an activity entry. The screen
     * closes right away without waiting for the write to finish.
     */
    private void deleteTask(mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.LastUpdatedBy lastUpdatedBy, DialogInterface dialog, int which) {

        Task actTask = new Task(task.getDocumentId(),task.getName());
        Project actProject = (hasProject) ? new Project(task.getProject().getId(),task.getProject().getName()) : null;

        writeProjectData(buildActivityMap("task", "deleted", null, "task", actProject, actTask), "tasks/", taskId,
                "deleted", true,"lastUpdatedBy",lastUpdatedBy);

        finish();
    }

    /**
     * The updater record is built before the dialog opens and is used only if the user confirms.
     */
    private void confirmDelete() {

        JSONObject userDetails = CacheStore.getJsonObject(this, "userDetails_" + CacheStore.getString(this, "currentAccountId"));
        String firstName = userDetails.optString("firstName");
        String lastName = userDetails.optString("lastName");
        String fullName = firstName + (!lastName.equals("") ? " " + lastName : "");

        mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.LastUpdatedBy lastUpdatedBy = new mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.LastUpdatedBy(getUserId(), fullName, userDetails.optString("profilePicThumbnailUrl"));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(R.string.delete_assurance_prompt);
        builder.setPositiveButton(R.string.yes, (dialog, which) -> {
            deleteTask(lastUpdatedBy, dialog, which);
        }).setNegativeButton(R.string.no, (dialog, which) -> {
            dialog.dismiss();
        });
        builder.create().show();
    }
    /**
     * Writes the new status map together with a closed flag, the updater and a server timestamp.
     * The activity and notification maps are posted only after the update completes successfully.
     * notificationMap may be null, as it is from updateStatus.
     */
    public void updateTaskField(Map<String, Object> activityMap, Map<String, Object> notificationMap, String paramPath, String paramId, String paramField, TaskStatus status) {
        JSONObject userDetails = CacheStore.getJsonObject(getApplicationContext(), "userDetails_" + CacheStore.getString(getApplicationContext(), "currentAccountId"));
        String firstName = userDetails.optString("firstName");
        String lastName = userDetails.optString("lastName");
        String fullName = firstName + (!lastName.equals("") ? " " + lastName : "");

        mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.LastUpdatedBy lastUpdatedBy = new mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.LastUpdatedBy(getUserId(), fullName, userDetails.optString("profilePicThumbnailUrl"));

        // closed is true only when the chosen status has the CLOSED id; any other status reopens
        // the task.
        boolean closed = (status.getId().equals(Constants.TaskStatuses.CLOSED.getId()));

        firestore.document(TaskDisplayUtils.buildActivityPath(getAccountId()) + paramPath + paramId)
                .update("lastUpdated", FieldValue.serverTimestamp(),"lastUpdatedBy", lastUpdatedBy,
                        paramField, status, "closed",closed, "version", "3.0")
                .addOnCompleteListener(createCompletionListener(activityMap, notificationMap));
    }
    /**
     * Choosing the status the task already has does nothing. Otherwise the old and new status maps
     * are recorded so the activity entry shows the change.
     */
    private void updateStatus(TaskStatus status) {
        if (status.getId().equals( task.getStatusMap().getId()))
            return;

        StatusData data = new StatusData();
        data.setNewValue(status);
        data.setOldValue(task.getStatusMap());

        Task actTask = new Task(task.getDocumentId(),task.getName());
        Project actProject = (hasProject) ? new Project(task.getProject().getId(),task.getProject().getName()) : null;

        updateTaskField(buildActivityMap("status", "updated", data, "task", actProject, actTask), null, "tasks/", taskId, "statusMap",status);
    }

    /**
     * The activity documents are written only after the task update succeeds, so a failed update
     * leaves no activity trail and the user sees a toast instead.
     */
    private void onBatchCommitted(Map activityMap, Map notificationMap, com.google.android.gms.tasks.Task task) {
        if(task.isSuccessful()){
            if(activityMap!=null)
                setDocumentValue(null,"activities/",activityMap);
            if(notificationMap!=null)
                setDocumentValue(null,"activities/",notificationMap);
        }
        else
            Toast.makeText(getApplicationContext(),"Updation failed",Toast.LENGTH_SHORT).show();
    }

    /**
     * Binds both maps into the callback so onBatchCommitted can post them once the write settles.
     */
    public OnCompleteListener createCompletionListener(Map<String, Object> activityMap, Map<String, Object> notificationMap){
        return task -> onBatchCommitted(activityMap, notificationMap, task);
    }

    private boolean isAssignee() {
        if(task.getAssignees().contains(getUserId())){
            return true;
        } else
            return false;
    }

    /**
     * lastAction is 10 for edit, 9 for view only, and -1 for no access. In a project, admins and
     * assignees edit and other members view, even watchers, so a watcher who is assigned can still
     * edit. Non-members are refused. Without a project, managers edit only tasks assigned to them
     * and otherwise view, assignees edit, and anyone else is refused.
     */
    private void computePermissions() {
        if(hasProject) {
            if(userRole == 0)
                lastAction = 10;
            else if(userRole == -1)
                lastAction = -1;
            else if(task.getAssignees().contains(getUserId()))
                lastAction = 10;
            else
                lastAction = 9;
        } else {
            if (isManager) { // Task Manager case
                if(task.getAssignees().contains(getUserId())){
                    lastAction = 10;
                } else {
                    lastAction = 9;
                }
            } else if(task.getAssignees().contains(getUserId())){// Assignee case
                lastAction = 10;
            } else {// Any other case
                lastAction = -1;
            }
        }

    }

    /**
     * A launch from a notification ignores any task in the intent and waits for the live snapshot,
     * with the loader shown. The task listener is attached in every case, so even a parcelled task
     * gets refreshed from Firestore.
     */
    private void readIntentExtras() {
        isManager = getIntent().getBooleanExtra("isManager", false);
        taskId = getIntent().getStringExtra("tid");
        fromNotification = getIntent().getBooleanExtra("notification",false);
        // A parcelled task with a project id starts the project listener and waits for it before
        // binding; a task without one binds at once.
        if(!fromNotification&&getIntent().getParcelableExtra("task")!=null){
            task = getIntent().getParcelableExtra("task");
            if(task.getProject()!=null&&task.getProject().getId()!=null&&!task.getProject().getId().equals("")){
                hasProject =true;
                projectId=task.getProject().getId();
                subscribeProject();
            } else {
                checkAccessAndBind();
            }
        } else {
            binding.loader.setVisibility(View.VISIBLE);
        }

        subscribeTask();
    }

    /**
     * Called on every task snapshot and every project snapshot. It refuses access with a blocking
     * dialog when lastAction is -1, and otherwise refreshes the edit state and row values.
     */
    private void checkAccessAndBind() {
        // onWorkInfoChanged uses List.forEach, a default method available from API 24.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N)
            observeUploadWork();

        computePermissions();

        if(lastAction == -1){
            AlertDialog.Builder builder = new AlertDialog.Builder(TaskDetailActivity.this);
            builder.setMessage("You are not part of this task");
            builder.setCancelable(false);
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                finish();
            });
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.show();
            return;
        }
        applyEditState();
        bindFields();
    }

    /**
     * Follows upload work tagged with this task's document id for as long as the activity is
     * alive.
     */
    private void observeUploadWork() {
        WorkManager.getInstance(this).getWorkInfosByTagLiveData(task.getDocumentId()).observe(this, this::onWorkInfoChanged);
    }

    private void onWorkInfoChanged(List<WorkInfo> workInfoList){
        Log.i("LOGMESSAGE-UN", "SIZE "+workInfoList.size() );
        workInfoList.forEach(workInfo -> {
            handleUploadWork(workInfo);
        });
    }

    /**
     * A single failed work item cancels every upload work item tagged with this task.
     */
    private void handleUploadWork(WorkInfo workInfo){
        if (workInfo.getState().equals(WorkInfo.State.FAILED)){
            WorkManager.getInstance(this).cancelAllWorkByTag(task.getDocumentId());
        }
        Log.i("LOGMESSAGE-UN", workInfo.getId().toString()+" "+workInfo.getState().toString());
    }

    /**
     * On the first call it builds the nine rows in a fixed order (description, due date, priority,
     * checklist count, checklist items, assignees, tags, attachments, activity) and starts the
     * loaders that fill the last rows. Later calls refresh only the five rows taken from the task
     * document. The checklist, attachment and activity rows keep the values their loaders provide.
     */
    private void bindFields() {
        TaskDetailDataLoader loader = new TaskDetailDataLoader(this);
        List<ItemModel> items = adapter.getItems();
        // A non-empty item list means the row models already exist, so they are updated in place.
        if(items!=null&&items.size()>0){
            // Item for Description field

            descriptionField.setValue(task);

            // Item for Due Date
            dueDateField.setValue((task.getEndDate()!=null) ? task.getEndDate().toDate() : null);

            // Item for Priority
            priorityField.setValue(task.getPriority());

            // Item for Assignees List
            assigneesField.setValue(task.getAssigneesDetails());

            // Item for Tags
            Pair<List<TagsDetail>,String> selectedTags = new Pair<>(task.getTagsDetails(), projectId);
            tagsField.setValue(selectedTags);
            adapter.notifyDataSetChanged();
        } else {
            items = new ArrayList<>();
            // Item for Description field
            descriptionField = new ItemModel<>();
            descriptionField.setType("description");
            descriptionField.setValue(task);
            items.add(descriptionField);

            // Item for Due Date
            dueDateField = new ItemModel<>();
            dueDateField.setType("due_date");
            dueDateField.setValue((task.getEndDate()!=null) ? task.getEndDate().toDate() : null);
            items.add(dueDateField);

            // Item for Priority
            priorityField = new ItemModel<>();
            priorityField.setType("priority");
            priorityField.setValue(task.getPriority());
            items.add(priorityField);

            // Item for Checklist Count
            checklistCountField = new ItemModel<>();
            checklistCountField.setType("checkList");
            checklistCountField.setValue(new Pair<>(-1,-1));
            items.add(checklistCountField);

            // Item for Checklist Items List
            checklistField = new ItemModel<>();
            checklistField.setType("checkListItem");
            // The checklist row starts with a blank Checklists whose status is "create".
            Checklists checklist = new Checklists();
            checklist.setStatus("create");
            checklistField.setValue(checklist);
            items.add(checklistField);

            // Item for Assignees List
            assigneesField.setType("assignees");
            // An empty list stands in for missing assignees, so the row never holds null.
            if(task.getAssigneesDetails()!=null&&task.getAssigneesDetails().size()>0)
                assigneesField.setValue(task.getAssigneesDetails());
            else
                assigneesField.setValue(new ArrayList<>());
            items.add(assigneesField);

            // Item for Tags
            tagsField = new ItemModel<>();
            tagsField.setType("tags");
            if(task.getTagsDetails()!=null&&task.getTagsDetails().size()>0){
                // The tags row also carries projectId, which is null for a task without a project.
                Pair<List<TagsDetail>,String> selectedTags = new Pair<>(task.getTagsDetails(), projectId);
                tagsField.setValue(selectedTags);
            }
            else {
                Pair<List<TagsDetail>,String> selectedTags = new Pair<>(new ArrayList<>(), projectId);
                tagsField.setValue(selectedTags);
            }
            items.add(tagsField);

            // Item for Attachments field
            attachmentsField = new ItemModel<>();
            attachmentsField.setType("attachments");
            attachmentsField.setValue(new ArrayList<>());
            items.add(attachmentsField);

            // Item for Activity
            activityField = new ItemModel<>();
            activityField.setType("activity");
            activityField.setValue(new ArrayList<>());
            items.add(activityField);

            // The rows are set on the adapter before the loaders start.
            adapter.setItems(items);
            loader.loadActivities();
            loader.loadAttachments();
            loader.loadChecklists();
        }
    }

    /**
     * The task document path is the account's base path plus "tasks/" plus the task id; the
     * registration is kept so onDestroy can remove it.
     */
    private void subscribeTask() {
        taskRegistration = firestore.document(TaskDisplayUtils.buildActivityPath(getAccountId()) + "tasks/" + taskId)
                .addSnapshotListener(taskListener);
    }

    /**
     * Shown while the project is being duplicated. It stays on screen until the user taps OK.
     */
    private void showReplicationSnackbar() {
        Snackbar snackbar = Snackbar.make(mainLayout, R.string.task_replication_msg, Snackbar.LENGTH_INDEFINITE);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(ContextCompat.getColor(this, R.color.soft_red));
        TextView snackbarText = snackbarView.findViewById(R.id.snackbar_text);
        snackbarText.setTextColor(ContextCompat.getColor(this, R.color.white));
        snackbarText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_image, 0, 0, 0);
        snackbarText.setCompoundDrawablePadding(getResources().getDimensionPixelOffset(R.dimen.default_margin));
        snackbar.setAction(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                snackbar.dismiss();
            }
        });
        snackbar.setActionTextColor(ContextCompat.getColor(this, R.color.white));
        snackbar.show();
    }

    /**
     * Editing needs both edit permission (lastAction 10) and a project that is neither closed nor
     * being duplicated.
     */
    private void applyEditState() {
        boolean canEdit = lastAction == 10;

        if ( canEdit && !isReadOnly){
            enableEditing();
        }
        else {
            disableEditing();
        }
    }

    /**
     * Delete becomes visible even when the status is missing or closed. A closed task then stays
     * read-only in the adapter, and only an open task enters edit mode.
     */
    private void enableEditing() {
        isEditable = true;
        secondaryMenuItem.setVisible(true);
        if (task.getStatusMap() == null)
            return;
        if (task.getStatusMap().getId().equals(Constants.TaskStatuses.CLOSED.getId())) {
            adapter.setReadOnly(true);
        } else {
            adapter.enableEditMode();
        }
    }

    private void disableEditing() {
        isEditable = false;
        secondaryMenuItem.setVisible(false);
        adapter.setReadOnly(false);
    }


    private void initPlaceholder() {
    }

    /**
     * Each project snapshot recomputes isReadOnly and rebinds. A project with duplication in
     * progress or status "closed" is read-only, and the snackbar shows again on every snapshot
     * while duplication continues. Listener errors are ignored, and a parse failure is logged and
     * skips the rebind.
     */
    private void subscribeProject() {
        projectRegistration = firestore.document(TaskDisplayUtils.buildActivityPath(getAccountId()) + "projects/" + task.getProject().getId())
            .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                @Override
                public void onEvent(DocumentSnapshot value, FirebaseFirestoreException error) {
                    if(error != null){

                        return;
                    }
                    if (value!=null){
                        try {
                            project = value.toObject(Projects.class);
                            if(Boolean.TRUE.equals(project.getDuplicationInProgress()) || "closed".equals(project.getStatus())){
                                isReadOnly = true;
                                if(project.getDuplicationInProgress()!=null&&project.getDuplicationInProgress())
                                    showReplicationSnackbar();
                            } else
                                isReadOnly = false;
                            checkAccessAndBind();
                        } catch (Exception e) {
                            Log.d("HUDDLESPARSING", e.getMessage() + " " + e.getLocalizedMessage());
                        }
                    }
                }
            });
    }

    @Override
    public void onEditStatusClicked() {
        // A project holds at most 10 statuses: with 9 the editor opens, and with 10 only a toast
        // appears.
        if(project.getTaskStatuses().size()<10){
            if(statusSheet!=null)
                statusSheet.dismiss();
            Intent intent = new Intent(this, CrudStatusActivity.class);
            intent.putExtra("projectId", task.getProject().getId());
            intent.putExtra("project_name", task.getProject().getName());
            startActivity(intent);
        } else {
            Toast.makeText(this, "Maximum status count reached", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Replaces the bottom sheet's content with the editor layout for this field type and expands
     * the sheet. It stores detailType so prepareDetailContent knows which field the form edits,
     * then initialises the form with the current value passed in extras.
     */
    void showEditor(int type, Object... extras) {
        View view = getLayoutInflater().inflate(getFieldLayout(type), null);
        view.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        bottomSheetLayout.removeAllViews();
        bottomSheetLayout.addView(view);
        detailType = type;
        toggleBottomSheet();

        JSONObject params = buildRequestParams(type, extras, true);

        detailModel = new ProjectTaskForm(this, type, view, params, true);
        detailModel.initForm();

        contentHelper.setStyledTitle(getFieldLabel(type));
    }

    /**
     * Only the due date, priority and project rows react to clicks here: the due date opens a
     * picker, priority opens editor 7 with the current value, and project opens editor 6 with the
     * project id.
     */
    void onFieldClick(ItemModel item) {
        switch (item.getType()) {
            case "due_date":
                showDatePicker((datePicker, year, monthOfYear, dayOfMonth) -> {
                    onEndDateSelected(datePicker, year, monthOfYear, dayOfMonth);
                });
                break;
            case "priority":
                showEditor(7, task.getPriority());
                break;
            case "project":
                showEditor(6, task.getProject().getId());
                break;
            default:
                break;
        }
    }

    private void onEndDateSelected(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
        saveEndDate(year, monthOfYear, dayOfMonth);
    }

    /**
     * After the sheet closes, the delete item follows the same rule as applyEditState.
     */
    @Override
    protected void onTaskSheetCollapsed() {
        boolean canEdit = lastAction == 10;
        if ( canEdit && !isReadOnly)
            secondaryMenuItem.setVisible(true);
        else
            secondaryMenuItem.setVisible(false);
    }

    /**
     * Turns a finished sheet form into a write, and does nothing when the form reports no changes.
     * The field key names the activity entry, and the switch picks the task field to write for
     * detailType 0, 4, 1, 7 or 5; other types, such as the project editor, write nothing here.
     */
    @Override
    protected void prepareDetailContent() {
        if (!detailModel.hasChanges)
            return;
        JSONObject params = detailModel.collectData();
        Object value = detailModel.getChangeValue();

        String field = getFieldKey(detailType);
        // A generic "date" key is narrowed by the class of the change value, so the activity names
        // startDate, endDate or projectDate.
        if (field.equals("date")){
            if (value instanceof StartDayData)
                field = "startDate";
            else if (value instanceof EndDayData)
                field = "endDate";
            else if (value instanceof ProjectDateData)
                field = "projectDate";
        }
        Task actTask = new Task(task.getDocumentId(),task.getName());
        Project actProject = (hasProject) ? new Project(task.getProject().getId(),task.getProject().getName()) : null;
        JSONObject userDetails = CacheStore.getJsonObject(getApplicationContext(), "userDetails_" + CacheStore.getString(getApplicationContext(), "currentAccountId"));
        String firstName = userDetails.optString("firstName");
        String lastName = userDetails.optString("lastName");
        String fullName = firstName + (!lastName.equals("") ? " " + lastName : "");

        mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.LastUpdatedBy lastUpdatedBy = new mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.LastUpdatedBy(getUserId(), fullName, userDetails.optString("profilePicThumbnailUrl"));
        Map activityMap = buildActivityMap(field, "updated", value, "task", actProject, actTask);

        switch (detailType){
            case 0:
                String name = params.optString("name");
                writeProjectData(activityMap, "tasks/", taskId, "name", name, "lastUpdatedBy", lastUpdatedBy);
                break;
            case 4:
                String description = params.optString("description");
                writeProjectData(activityMap, "tasks/", taskId, "taskDescription", description, "lastUpdatedBy", lastUpdatedBy);
                break;
            case 1:
                // The form supplies endDate as a java.util.Date, which is wrapped into a Firestore
                // Timestamp.
                Timestamp date = new Timestamp((Date) params.opt("endDate"));
                writeProjectData(activityMap, "tasks/", taskId, "endDate", date, "lastUpdatedBy", lastUpdatedBy);
                break;
            case 7:
                writeProjectData(activityMap, "tasks/", taskId, "priority", priorityValue(params.optString("title")), "lastUpdatedBy", lastUpdatedBy);
                break;
            case 5: {
                List<String> tags = (List<String>)params.opt("selectedTags");
                List<TagsDetail> tagObjects = (List<TagsDetail>)params.opt("selectedTagsObj");
                Map<String, Boolean> tagsMap = new HashMap<>();
                // tagsMap mirrors the tag list as keys set to true; for example, tags ["a", "b"]
                // give {a: true, b: true}.
                for (String tag : tags){
                    tagsMap.put(tag,true);
                }
                writeProjectData(activityMap, "tasks/", taskId, "tags", tags, "tagsDetails", tagObjects, "lastUpdatedBy", lastUpdatedBy, "tagsMap", tagsMap);
                break;
            }
        }
    }

    /**
     * Case-insensitive mapping of the priority title: "High" gives 3, "medium" gives 2, and any
     * other title, including an empty one, gives 1.
     */
    private int priorityValue(String title) {
        switch (title.toLowerCase()){
            case "medium": return 2;
            case "high": return 3;
            default: return 1;
        }
    }

    /**
     * Updates one field of one checklist document under the task with the updater and a server
     * timestamp. value is used as the action of the activity entry, and extras as its data.
     */
    @Override
    public void updateChecklist(String checklistId, String value, Object extras, String field, Object fValue) {
        Task actTask = new Task(task.getDocumentId(),task.getName());
        Project actProject = (hasProject) ? new Project(task.getProject().getId(),task.getProject().getName()) : null;
        JSONObject userDetails = CacheStore.getJsonObject(getApplicationContext(), "userDetails_" + CacheStore.getString(getApplicationContext(), "currentAccountId"));
        String firstName = userDetails.optString("firstName");
        String lastName = userDetails.optString("lastName");
        String fullName = firstName + (!lastName.equals("") ? " " + lastName : "");

        mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.LastUpdatedBy lastUpdatedBy = new mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.LastUpdatedBy(getUserId(), fullName, userDetails.optString("profilePicThumbnailUrl"));

        firestore.document(TaskDisplayUtils.buildActivityPath(getAccountId()) + "tasks/" + taskId + "/checkList/" + checklistId + "/")
                .update(field, fValue,"lastUpdatedBy", lastUpdatedBy, "lastUpdated", FieldValue.serverTimestamp(), "version", "2.0")
                                .addOnCompleteListener(completionListener(buildActivityMap("checkList", value, extras, "task", actProject, actTask)));
    }

    /**
     * Empty or null text is ignored. A new checklist starts as "opened" and not deleted, with the
     * current user as creator, and is added under the task's checkList collection together with an
     * "added" activity.
     */
    @Override
    public void addChecklist(String value) {
        if(value==null||value.length()==0)
            return;
        Checklists checklist = new Checklists();
        checklist.setName(value);
        checklist.setStatus("opened");
        JSONObject userDetails = CacheStore.getJsonObject(getApplicationContext(), "userDetails_" + CacheStore.getString(getApplicationContext(), "currentAccountId"));
        String firstName = userDetails.optString("firstName");
        String lastName = userDetails.optString("lastName");
        String fullName = firstName + (!lastName.equals("") ? " " + lastName : "");
        checklist.setCreator(new Checklists.Creator(getUserId(), fullName, userDetails.optString("profilePicThumbnailUrl")));
        checklist.setDeleted(false);

        ChecklistData data = new ChecklistData();
        data.setNewValue(value);

        Task actTask = new Task(task.getDocumentId(),task.getName());
        Project actProject = (hasProject) ? new Project(task.getProject().getId(),task.getProject().getName()) : null;

        setDocumentValue(buildActivityMap("checkList", "added", data , "task", actProject, actTask),"tasks/" + taskId + "/checkList/", checklist);
    }

    /**
     * Request code 1006 is matched in onActivityResult to hand the picked files to
     * handleUploadResult.
     */
    public void openFileUpload() {
        startActivityForResult(new Intent(this, PNTFileUploadActivity.class), 1006);
    }

    /**
     * Inserts at index 0 so the newest attachment heads the list, then refreshes only that row.
     */
    protected void addAttachment(Attachments attachments) {
        ((ArrayList) adapter.getItem(7,false).getValue()).add(0,attachments);
        adapter.notifyItemChanged(adapter.toAdapterPosition(7, false));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result from the upload picker is handled; cancelled picks change
        // nothing.
        if(resultCode == RESULT_OK && requestCode == 1006){
            handleUploadResult(data);
        }
    }

    @Override
    public void onBackPressed() {
        // When the sheet is in state 3, Back moves it to state 4 and runs onSheetCollapsed instead
        // of leaving the screen.
        if (bottomSheet.getState() == 3){
            bottomSheet.setState(4);
            onSheetCollapsed();
        }
        else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: the adapter, sheet and toolbar menu items must exist before
        // readIntentExtras can bind a task or toggle editing.
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_task_detail);
        setupAdapter();
        setupBottomSheet();
        setUpToolbar();
        readIntentExtras();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the registrations stops task snapshots after the screen is gone.
        if(taskRegistration!=null)
            taskRegistration.remove();
        // The project listener and the loader listeners are removed too, so no snapshot callback
        // reaches the destroyed screen.
        if(projectRegistration!=null)
            projectRegistration.remove();
        for (ListenerRegistration registration : loaderRegistrations)
            registration.remove();
    }

    @Override
    public String getScreenName() {
        return "projects";
    }

    /**
     * Only the first grant result is checked; when request 1003 is granted, the file picker opens.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if(requestCode == 1003){
                openFileUpload();
            }
        }
    }
}
