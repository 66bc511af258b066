/*
 * Bottom-sheet form that creates a task in Firestore from a typed name, an optional due date and a
 * list of assignees that starts with the current user. onCreateView wires the views, sets the
 * default due date and seeds the assignee lists. The two tappable rows open either a date picker
 * or the user-selection screen, and that screen's result replaces the assignees in
 * onActivityResult. Tapping the name text or pressing the keyboard's Done action runs createTask,
 * which builds a Tasks object and passes it to saveTask. Once Firestore returns the new document
 * id, a 'task created' activity entry is written. When the sheet is opened through
 * newProjectInstance, the host must be a ProjectsDetailActivity, whose project supplies the
 * members, the status and the date bounds.
 */
package mobi.calrono.app.systemapps.projectsandtasks.tasks;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.databinding.DataBindingUtil;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.databinding.EditFormBinding;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.systemapps.projectsandtasks.TaskDisplayUtils;
import mobi.calrono.app.systemapps.projectsandtasks.UserSelectionActivity;
import mobi.calrono.app.systemapps.projectsandtasks.models.Creator;
import mobi.calrono.app.systemapps.projectsandtasks.models.LastUpdatedBy;
import mobi.calrono.app.systemapps.projectsandtasks.models.TaskStatus;
import mobi.calrono.app.systemapps.projectsandtasks.models.Tasks;
import mobi.calrono.app.systemapps.projectsandtasks.models.UsersDetail;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.Project;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.Task;
import mobi.calrono.app.systemapps.projectsandtasks.projects.ProjectsDetailActivity;
import mobi.calrono.app.util.ImageLoader;
import mobi.calrono.appsv2.theme.LightTheme;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateTaskFragment extends BottomSheetDialogFragment {
    private BaseActivity host;
    private LightTheme themeStyles;
    /**
     * Due date of the draft. A cleared Calendar, where DAY_OF_MONTH is unset, means the task gets
     * no end date, so isSet is the test used instead of a null check.
     */
    private Calendar dueDate = Calendar.getInstance();
    private EditFormBinding binding;
    private FirebaseFirestore db;
    private String projectId;
    private String projectName;
    /**
     * Set from the arguments in onCreate. When true, several methods cast the host activity to
     * ProjectsDetailActivity to read its project.
     */
    private boolean fromProject = false;
    /**
     * These three collections hold the same users in parallel forms: ids, full details, and an
     * id-to-true map. addCurrentUser and onActivityResult always fill or clear all three together,
     * and createTask writes them into the task as they are.
     */
    List<String> assigneeIds = new ArrayList<>();
    List<UsersDetail> assignees = new ArrayList<>();
    Map<String, Boolean> assigneesMap = new HashMap<>();

    /**
     * Opens the user picker with request code 101, with the current assignees preselected. From a
     * project, the picker also gets the project's members. The chosen list comes back through
     * onActivityResult.
     */
    private void openUserSelection() {
        Intent intent = new Intent(host, UserSelectionActivity.class);

        intent.putExtra("create", true);
        if(fromProject) {
            intent.putExtra("from_project", true);
            intent.putParcelableArrayListExtra("projectMembers", (ArrayList) ((ProjectsDetailActivity)host).project.getUsersDetails());
        }

        intent.putExtra("isTask", true);
        intent.putExtra("selectedUsersList", new ArrayList<>(assignees));
        startActivityForResult(intent,101);
    }

    /**
     * Shows the confirmation and clears the name field right away, before the Firestore add
     * finishes, so the sheet is ready for the next task. The outcome of the write is handled in
     * recordCreationActivity.
     */
    private void saveTask(Tasks task) {
        Toast toast = Toast.makeText(host, "Task created", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 15);
        toast.show();

        binding.inputField.setText("");
        // Tasks go into the account's 'tasks/' collection under the path built by
        // TaskDisplayUtils, and add lets Firestore generate the document id.
        db.collection(TaskDisplayUtils.buildActivityPath(host.getAccountId()) + "tasks/")
            .add(task)
                .addOnCompleteListener( taskResult -> {
                    recordCreationActivity(task, taskResult);
                });
    }

    /**
     * Runs when the task write completes. Only on success does it read the generated id and add a
     * 'task created' entry to the account's 'activities/' collection. The project reference is
     * included only for project tasks. A failure of either write is only logged.
     */
    private void recordCreationActivity(Tasks task, com.google.android.gms.tasks.Task<DocumentReference> taskResult) {
        if(!taskResult.isSuccessful()) {
            Log.d("calrono", "Task creation failed - " + taskResult.getException());
            return;
        }
        String taskId = taskResult.getResult().getId();
        Task taskObject = new Task(taskId, task.getName());
        Project projectObject = fromProject ? new Project(projectId, projectName) : null;

        Map activityMap = TaskDisplayUtils.buildActivityPayload(host, "task", "created", null, "task", projectObject, taskObject, host.getUserId());

        db.collection(TaskDisplayUtils.buildActivityPath(host.getAccountId()) + "activities/")
            .add(activityMap)
                .addOnCompleteListener( new OnCompleteListener<DocumentReference>() {
                    @Override
                    public void onComplete(com.google.android.gms.tasks.Task<DocumentReference> task) {
                        if(!task.isSuccessful()) {
                            Log.d("calrono", "Activity updation failed - " + task.getException());
                        }
                    }
                });
    }

    /**
     * Seeds the assignee collections with the signed-in user, read from the cached user details
     * for the host's account. With no cached details, nothing is added, designations fall back to
     * an empty JSON array, and the helper text prompts the user to add assignees.
     */
    private void addCurrentUser() {

        // populate details of current user in assignees list
        JSONObject userDetails = CacheStore
                .getJsonObject(getContext(), "userDetails_" + host.getAccountId());

        String userName = userDetails == null ? "" : userDetails.optString("firstName") + " " + userDetails.optString("lastName");
        String designations = userDetails == null ? "[]" : userDetails.optString("designations");
        JSONArray json = new JSONArray();

        // A malformed designations string is printed and leaves json as the empty array created
        // above, so the user gets no designations.
        try {
            json = new JSONArray(designations);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        List<String> designationsList = new ArrayList<>();

        // Designations are collected when the array holds one or more entries.
        if(json.length() > 0) {
            for(int i=0; i<json.length(); i++) {
                designationsList.add(json.optJSONObject(i).optString("name"));
            }
        }

        if (userDetails != null) {
            // The picture colour falls back to a fixed grey when the cache has no pic_color.
            UsersDetail user = new UsersDetail(userDetails.optString("userid"), userName, userDetails.optString("mobileno"), userDetails.optString("profilePicThumbnailUrl"), userDetails.optString("pic_color", "#bdbdbd"), null, designationsList);
            assignees.add(user);
            assigneeIds.add(userDetails.optString("userid"));
            assigneesMap.put(userDetails.optString("userid"), true);
        } else {
            binding.helperText.setText("Add..");
        }
    }

    /**
     * Clearing every Calendar field unsets DAY_OF_MONTH, which createTask and showDatePicker read
     * as no due date.
     */
    private void clearDueDate() {
        dueDate.clear();
        binding.statusText.setText("Select");
        binding.actionIcon.setVisibility(View.GONE);
    }

    /**
     * Builds and saves the task only when the trimmed name is non-empty; otherwise a toast asks
     * for a name and nothing is saved. The creator and the last updater are both the current user,
     * and the assignee details are copied one by one from the assignees list.
     */
    private void createTask() {
        if (!binding.inputField.getText().toString().trim().equals("")) {
            Tasks task = new Tasks();
            task.setName(binding.inputField.getText().toString().trim());

            // The end date is set only while dueDate has a day. That is not the case after
            // clearDueDate, or in a project sheet where no date was picked.
            if(dueDate.isSet(Calendar.DAY_OF_MONTH)) {
                task.setEndDate(new Timestamp( dueDate.getTime()));
            }

            JSONObject userDetails = CacheStore
                .getJsonObject(getContext(), "userDetails_" + CacheStore.getString(getContext(), "currentAccountId"));

            // First and last name are joined with a space only when the last name is non-empty, so
            // a user with only a first name gets no trailing space.
            String userName = userDetails.optString("firstName") + (!userDetails.optString("lastName").equals("") ? " "+ userDetails.optString("lastName") : "");
            Creator creator = new Creator( host.getUserId(), userName, userDetails.optString("profilePicThumbnailUrl"));
            LastUpdatedBy lastUpdatedBy = new LastUpdatedBy( host.getUserId(), userName, userDetails.optString("profilePicThumbnailUrl"));
            // Every new task starts with status id 201, value and primary status 'created', and
            // type 'default'.
            TaskStatus status = new TaskStatus();
            status.setId("201");
            status.setValue("created");
            status.setPrimaryStatus("created");
            status.setType("default");


            task.setCreator( creator );
            task.setLastUpdatedBy( lastUpdatedBy);
            task.setStatusMap( status);
            task.setDeleted( false);
            task.setClosed( false);
            task.setAssignees( assigneeIds);
            task.setAssigneesMap( assigneesMap);
            List<Tasks.AssigneesDetail> assigneesDetails = new ArrayList<>();

            for(UsersDetail assignee : assignees) {
                assigneesDetails.add(new Tasks.AssigneesDetail(assignee.getId(), assignee.getName(), assignee.getPhoneNumber(), assignee.getPhotoUrl(), assignee.getPicColor(), assignee.getDesignations()));
            }

            task.setAssigneesDetails(assigneesDetails);

            // Project tasks also copy the project's member details, member ids and status from the
            // host ProjectsDetailActivity.
            if(fromProject) {
                ProjectsDetailActivity activity = ((ProjectsDetailActivity)getActivity());
                task.setProjectMembersDetails(activity.project.getUsersDetails());
                task.setProjectMembers(activity.project.getUsers());
                task.setProject( new Tasks.Project(projectId, projectName, activity.project.getStatus()));
            }

            saveTask(task);
        } else {
            Toast toast = Toast.makeText(host, "Task must have a name", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP, 0, 15);
            toast.show();
        }
    }

    /**
     * The picker's month is zero-based, as Calendar.set expects, so it is passed through
     * unchanged. The time is fixed at 23:59:59 so the task is due at the end of the chosen day.
     * The label then shows the date as 'dd MMM yy' and the clear icon becomes visible.
     */
    private void setDueDate(int year, int monthOfYear, int dayOfMonth) {
        dueDate.set(year, monthOfYear, dayOfMonth, 23, 59, 59);
        binding.statusText.setText(CalronoHelper.formatCalendar( dueDate, "dd MMM yy"));
        binding.actionIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Opens a date dialog that starts on the current due date, or on today when none is set, and
     * reports the chosen day to listener. For project tasks, the selectable range is limited to
     * the project's start and end dates when those exist.
     */
    private void showDatePicker(DatePickerDialog.OnDateSetListener listener) {
        Calendar startCal = Calendar.getInstance();

        if(dueDate.isSet(Calendar.DAY_OF_MONTH)) {
            startCal.set(dueDate.get(Calendar.YEAR), dueDate.get(Calendar.MONTH), dueDate.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
        }

        DatePickerDialog dialog = new DatePickerDialog(host,
                listener,
                startCal.get(Calendar.YEAR),
                startCal.get(Calendar.MONTH),
                startCal.get(Calendar.DAY_OF_MONTH));

        if(fromProject && ((ProjectsDetailActivity)getActivity()).project.getStartDate() != null) {
            dialog.getDatePicker().setMinDate(((ProjectsDetailActivity) getActivity()).project.getStartDate().toDate().getTime());
        }

        if(fromProject && ((ProjectsDetailActivity)getActivity()).project.getEndDate() != null) {
            dialog.getDatePicker().setMaxDate( ((ProjectsDetailActivity) getActivity()).project.getEndDate().toDate().getTime());
        }

        dialog.show();
    }

    /**
     * Shows the first word of the first assignee's name plus a count of the others, and loads that
     * assignee's photo. For example, three assignees give the first word of the first name
     * followed by ' + 2'. An empty list leaves the label and the avatar untouched.
     */
    private void updateAssigneeLabel(List<UsersDetail> assignees) {
        if(assignees.size() > 0) {
            UsersDetail firstAssignee = assignees.get(0);
            String assigneeLabel = firstAssignee.getName().split(" ")[0];

            if(assignees.size() > 1) {
                assigneeLabel += " + " + (assignees.size() - 1);
            }

            binding.helperText.setText(assigneeLabel);
            ImageLoader.loadMedium(firstAssignee.getPhotoUrl(), binding.avatar);
        }
    }

    private void applyTheme() {
        binding.inputField.setTypeface(themeStyles.themeCache.getMediumFont());
        binding.nameText.setTypeface(themeStyles.themeCache.getMediumFont());
        binding.statusText.setTypeface(themeStyles.themeCache.getRegularFont());
        binding.helperText.setTypeface(themeStyles.themeCache.getRegularFont());
        binding.inputField.setTextColor(themeStyles.primaryTextColor);
        binding.helperText.setTextColor(themeStyles.primaryTextColor);
        binding.nameText.setTextColor(themeStyles.titleColor3);
        binding.statusText.setTextColor(themeStyles.greyTextColor);
    }

    /**
     * Standalone sheet with no arguments, so fromProject stays false and the due date defaults to
     * the end of today.
     */
    public static CreateTaskFragment newInstance() {
        return new CreateTaskFragment();
    }

    /**
     * Sheet tied to a project. The arguments carry the project id and name and set from_project,
     * which onCreate reads back. The calling activity must be a ProjectsDetailActivity, because
     * later code casts to it.
     */
    public static CreateTaskFragment newProjectInstance(String projectId, String projectName, Date minShrinkDate) {
        CreateTaskFragment fragment = new CreateTaskFragment();
        Bundle args = new Bundle();
        args.putString("pid", projectId);
        args.putString("project_name", projectName);
        args.putBoolean("from_project", true);
        args.putSerializable("minShrinkDate", minShrinkDate);
        fragment.setArguments( args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // host is captured here so it is available before onCreateView, which needs it for the
        // theme, the toasts and the dialogs.
        this.host = (BaseActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, as from newInstance, the sheet stays in standalone mode.
        if(getArguments() != null) {
            boolean createFromProject = getArguments().getBoolean("from_project");
            fromProject = createFromProject;

            if(createFromProject) {
                projectId = getArguments().getString("pid");
                projectName = getArguments().getString("project_name");
            }

        }

        // The style is applied in onCreate so it is in place before the dialog is built.
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_create_task, container, false);

        if(getDialog().getWindow() != null) {
            // Resize mode keeps the input field above the soft keyboard.
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        if (host != null) {
            // themeStyles is created only when host is attached, and applyTheme below reads it.
            themeStyles = new LightTheme(host);
        }

        db = FirebaseFirestore.getInstance();
        applyTheme();

        // Project tasks start with no due date, while standalone tasks default to 23:59:59 today.
        if(fromProject) {
            dueDate.clear();
            binding.statusText.setText("Select");
            binding.actionIcon.setVisibility(View.GONE);
        } else {
            binding.statusText.setText(CalronoHelper.formatNow("dd MMM yy"));
            dueDate.set(dueDate.get(Calendar.YEAR), dueDate.get(Calendar.MONTH), dueDate.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
            binding.actionIcon.setVisibility(View.VISIBLE);
        }

        binding.inputField.setRawInputType(InputType.TYPE_CLASS_TEXT);
        binding.inputField.setFocusable(true);
        binding.inputField.requestFocus();
        binding.bottomContainer.setOnClickListener(v -> onAssigneesClick(v));
        binding.topContainer.setOnClickListener(v -> onDueDateClick(v));
        binding.nameText.setOnClickListener(v -> onCreateClick(v));
        binding.actionIcon.setOnClickListener(v -> onClearDateClick(v));
        binding.inputField.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));
        // The current user is added only after binding, because addCurrentUser may write to
        // helperText. The label is then refreshed from the seeded list.
        addCurrentUser();
        updateAssigneeLabel(assignees);

        return binding.getRoot();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results that arrive while the fragment has no host are ignored.
        if(host == null) {
            return;
        }

        if(resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 101: {
                    ArrayList<UsersDetail> selectedUsers = data.getParcelableArrayListExtra("selectedUsersList");

                    // An empty selection keeps the previous assignees, while a non-empty one
                    // replaces all three collections together.
                    if(selectedUsers.size() > 0) {
                        assignees.clear();
                        assigneeIds.clear();
                        assigneesMap.clear();

                        for (int i=0;i<selectedUsers.size();i++) {
                            UsersDetail user = selectedUsers.get(i);
                            assigneeIds.add(user.getId());
                            assignees.add(user);
                            assigneesMap.put(user.getId(), true);

                        }

                        updateAssigneeLabel(assignees);
                    }
                    break;
                }
            }
        }
    }

    private void onAssigneesClick(View v) {
        openUserSelection();
    }

    private void onDueDateClick(View v) {
        showDatePicker((view, year, month, dayOfMonth) -> onDateSet(view, year, month, dayOfMonth));
    }

    private void onCreateClick(View v) {
        // save task details to firestore
        createTask();
    }

    private void onClearDateClick(View v) {
        clearDueDate();
    }

    /**
     * Only the Done action creates the task, but true is returned for every action, so the field
     * consumes all editor actions.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // save task details to firestore
            createTask();
        }

        return true;
    }

    private void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        setDueDate(year, monthOfYear, dayOfMonth);
    }
}
