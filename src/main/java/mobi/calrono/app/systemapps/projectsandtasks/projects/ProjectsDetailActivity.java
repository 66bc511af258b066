/*
 * Shows one project's detail screen, driven by a Firestore snapshot listener on the project
 * document under the current account's path. The first usable snapshot resolves the user's role
 * from the project's user list. For members it builds the three-tab pager, and later snapshots
 * refresh the header and tab fragments in place. Admins get an options sheet for delete, close,
 * reopen and duplicate. Delete, close and reopen go through writeProjectData with an activity map.
 * Duplicate posts a multipart request to a clone endpoint. Field edits open a bottom-sheet form
 * whose result prepareDetailContent writes back according to currentMode.
 */
package mobi.calrono.app.systemapps.projectsandtasks.projects;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.network.Callback;
import mobi.calrono.app.network.MyCall;
import mobi.calrono.app.network.RetrofitFactory;
import mobi.calrono.app.systemapps.projectsandtasks.BaseProjectActivity;
import mobi.calrono.app.systemapps.projectsandtasks.ProjectTaskForm;
import mobi.calrono.app.systemapps.projectsandtasks.ProjectsTasksApi;
import mobi.calrono.app.systemapps.projectsandtasks.TaskDisplayUtils;
import mobi.calrono.app.systemapps.projectsandtasks.models.DuplicateResponse;
import mobi.calrono.app.systemapps.projectsandtasks.models.Projects;
import mobi.calrono.app.systemapps.projectsandtasks.models.UsersDetail;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.EndDayData;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.LastUpdatedBy;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.Project;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.ProjectActivities;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.ProjectDateData;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.StartDayData;
import mobi.calrono.appsv2.theme.tabs.TabStyler;

import okhttp3.MultipartBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides the hooks inherited from BaseProjectActivity, the overrides below serve as callbacks for
 * the three fragment listener interfaces implemented here.
 */
public class ProjectsDetailActivity extends BaseProjectActivity implements ProjectDetailsFragment.ProjectDetailsListener,
        ProjectOptionsFragment.OptionSelectedListener, DuplicateProjectFragment.DuplicateListener {
    TabLayout tabLayout;

    ViewPager viewPager;
    private ProjectsPagerAdapter pagerAdapter;
    /**
     * Set from saved state first, then replaced in readIntent by the "pid" extra. It builds both
     * the listened document path and every write path.
     */
    public String projectId;
    /**
     * Handle of the snapshot listener; it stays null until listenToProject runs and is removed in
     * onDestroy.
     */
    private ListenerRegistration projectRegistration;

    FirebaseFirestore firestore = FirebaseFirestore.getInstance();

    private ConstraintLayout headerLayout;

    private ImageView popupActionsView;
    private ImageView closeProjectView;
    private TextView statusView;
    private TextView nameView;
    private TextView daysLeftView;
    private TextView percentView;
    private ImageView clockImageView;

    // Lock icon shown while the project is being duplicated
    private ImageView lockedImageView;
    /**
     * Mode of the bottom-sheet form in progress. prepareDetailContent switches on it: 0 name, 1
     * dates, 3 description, 5 tags.
     */
    private int currentMode = 0;

    /**
     * Latest deserialised project, or the parcel restored from saved state. Header, role and
     * action methods all dereference it, so they only work once it is set.
     */
    public Projects project = null;
    /**
     * Role code: -1 not a member, 0 admin, 2 user, 3 watcher.
     */
    public int currentUserRole = -1;
    /**
     * Stays true until the first snapshot that yields a project, and decides between onFirstLoad
     * and refreshAll.
     */
    private boolean firstLoad = true;

    private ProgressDialog progressDialog;
    /**
     * Kept so onDestroy can cancel a clone request that is still running.
     */
    private MyCall<DuplicateResponse> duplicateCall = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Restored values are put back before super.onCreate. projectId is then overwritten by
        // readIntent, so the intent extra takes precedence.
        if (null != savedInstanceState) {
            projectId = savedInstanceState.getString("pid");
            project = savedInstanceState.getParcelable("project");
            currentUserRole = savedInstanceState.getInt("currentUserRole", -1);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_projects_detail);
        readIntent();
        // bindViews must run before setUpToolbar, because setUpToolbar applies typefaces and
        // colours to the header views found here.
        bindViews();
        setupBottomSheet();
        setUpToolbar();
        // Only attaches the snapshot listener; tabs and header content wait for the first
        // snapshot.
        startLoading();
    }

    private void readIntent() {
        projectId = getIntent().getStringExtra("pid");
        boolean notification = getIntent().getBooleanExtra("notification", false);
    }

    private void bindViews() {
        sheetTitle = getString(R.string.project);
        headerLayout = (ConstraintLayout) findViewById(R.id.projectMonitor);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        // With three tabs, a limit of 2 lets every page stay attached whichever tab is shown.
        viewPager.setOffscreenPageLimit(2);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        statusView = (TextView) findViewById(R.id.status);
        nameView = (TextView) findViewById(R.id.projectName);
        daysLeftView = (TextView)findViewById(R.id.daysLeft);
        percentView = (TextView) findViewById(R.id.percentComplete);
        popupActionsView = (ImageView)findViewById(R.id.popupActions);
        lockedImageView = (ImageView) findViewById(R.id.lockedImage);
        clockImageView = (ImageView) findViewById(R.id.clockImg);
        closeProjectView = (ImageView)findViewById(R.id.close_project);
        LinearLayout bottomSheetHolder = (LinearLayout) findViewById(R.id.projectBottomSheet);

        // showActionsMenu reads project.getStatus(), so the button only works once a project has
        // been loaded.
        popupActionsView.setOnClickListener(this::showActionsMenu);
    }

    private void showActionsMenu(View anchor) {
        // The current status goes to the options sheet; the chosen option comes back through
        // onOptionSelected.
        ProjectOptionsFragment fragment = ProjectOptionsFragment.newInstance(project.getStatus());
        fragment.show(getSupportFragmentManager(), "ActionBottomDialog");
    }

    private void confirmDelete() {
        // Cached user details are keyed by the current account id. The display name is "first
        // last", or just the first name when lastName is empty, e.g. "Sam" and "" give "Sam".
        JSONObject userDetails = CacheStore.getJsonObject(this, "userDetails_" + CacheStore.getString(this, "currentAccountId"));
        String firstName = userDetails.optString("firstName");
        String lastName = userDetails.optString("lastName");
        String userName = firstName + (lastName.equals("") ? "" : " " + lastName);
        String profilePicThumbnailUrl = userDetails.optString("profilePicThumbnailUrl");
        LastUpdatedBy lastUpdatedBy = new LastUpdatedBy(getUserId(), userName, profilePicThumbnailUrl);

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setCancelable(false);
        // Not cancelable, so the user must pick yes (performDelete) or no (dismiss).
        alertBuilder.setMessage(R.string.delete_assurance_prompt).setPositiveButton(R.string.yes, (dialog, id) -> performDelete(lastUpdatedBy, dialog, id))
                .setNegativeButton(R.string.no, (dialog, id) -> dialog.dismiss());
        AlertDialog confirmDialog = alertBuilder.create();
        confirmDialog.show();
    }

    private void performDelete(LastUpdatedBy lastUpdatedBy, DialogInterface dialog, int id) {
        Project projectRef = new Project(projectId, project.getName());
        Map<String, Object> activity = buildActivityMap("project", "deleted",null,"project",projectRef,null);
        // Soft delete: the trailing arguments come in field-name/value pairs, here deleted=true
        // and lastUpdatedBy, written together with the "deleted" activity entry.
        writeProjectData(activity, "projects/", projectId, "deleted", true, "lastUpdatedBy", lastUpdatedBy);
        // The screen closes right after issuing the write, without waiting for its result.
        finish();
    }

    private void confirmClose() {
        JSONObject userDetails = CacheStore.getJsonObject(this, "userDetails_" + CacheStore.getString(this, "currentAccountId"));
        String firstName = userDetails.optString("firstName");
        String lastName = userDetails.optString("lastName");
        String userName = firstName + (lastName.equals("") ? "" : " " + lastName);
        String profilePicThumbnailUrl = userDetails.optString("profilePicThumbnailUrl");
        LastUpdatedBy lastUpdatedBy = new LastUpdatedBy(getUserId(), userName, profilePicThumbnailUrl);

        ProjectActivities.Data data = new ProjectActivities.Data();
        data.setOldValue("opened");
        data.setNewValue("closed");

        // Looks for at least one task of this project that is neither deleted nor closed. limit(1)
        // is enough because only existence matters.
        String path = TaskDisplayUtils.buildActivityPath(getAccountId()) + "tasks/";
        firestore.collection(path)
                .whereEqualTo("project.id", projectId)
                .whereEqualTo("deleted", false)
                .whereEqualTo("closed", false)
                .limit(1L)
                .get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        // When the query fails, no dialog is shown and the close does not proceed.
                        if (task.isSuccessful()) {
                            QuerySnapshot taskSnapshot = task.getResult();
                            String message = "Are you sure to close?";
                            if (taskSnapshot != null) {
                                // Any open task found puts a warning in front of the confirmation
                                // text.
                                if (taskSnapshot.size() > 0) {
                                    message = "You still have open tasks." + message;
                                }
                            }
                            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ProjectsDetailActivity.this);
                            alertBuilder.setCancelable(false);
                            alertBuilder.setMessage(message).setPositiveButton(R.string.yes, (dialog, id) -> {
                                Project projectRef = new Project(projectId, project.getName());
                                Map<String, Object> activity = buildActivityMap("project", "closed", null, "project", projectRef, null);
                                // Closing sets status "closed" and readOnly true. The snapshot
                                // listener then restyles the header through refreshAll.
                                writeProjectData(activity, "projects/", projectId, "status", "closed", "readOnly", true, "lastUpdatedBy", lastUpdatedBy);
                            });

                            alertBuilder.setNegativeButton(R.string.no, (dialog, id) -> dialog.dismiss());
                            AlertDialog alertDialog = alertBuilder.create();
                            alertDialog.show();
                        }
                    }
                });
    }

    private void confirmReopen() {

        JSONObject userDetails = CacheStore.getJsonObject(this, "userDetails_" + CacheStore.getString(this, "currentAccountId"));
        String firstName = userDetails.optString("firstName");
        String lastName = userDetails.optString("lastName");
        String userName = firstName + (lastName.equals("") ? "" : " " + lastName);
        String profilePicThumbnailUrl = userDetails.optString("profilePicThumbnailUrl");
        LastUpdatedBy lastUpdatedBy = new LastUpdatedBy(getUserId(), userName, profilePicThumbnailUrl);

        ProjectActivities.Data data = new ProjectActivities.Data();
        data.setOldValue("closed");
        data.setNewValue("opened");

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setCancelable(false);
        // setCancelable(false) forces a yes/no choice; yes runs reopenProject with the prepared
        // lastUpdatedBy.
        alertBuilder.setMessage(R.string.reopen_assurance_prompt).setPositiveButton(R.string.yes, (dialog, id) -> reopenProject(lastUpdatedBy,dialog,id))
                .setNegativeButton(R.string.no, (dialog, id) -> dialog.dismiss());
        AlertDialog confirmDialog = alertBuilder.create();
        confirmDialog.show();
    }

    private void reopenProject(LastUpdatedBy lastUpdatedBy,DialogInterface dialog, int id) {
        Project projectRef = new Project(projectId, project.getName());
        Map<String, Object> activity = buildActivityMap("project", "opened", null, "project", projectRef, null);
        // Reopening reverses the close: status "opened", readOnly false, plus an "opened" activity
        // entry.
        writeProjectData(activity, "projects/", projectId, "status", "opened", "readOnly", false, "lastUpdatedBy", lastUpdatedBy);
    }


    @Override
    public void onBackPressed() {
        // Back first collapses an expanded bottom sheet and runs onSheetCollapsed; only a second
        // back leaves the screen.
        if (null != bottomSheet && bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            onSheetCollapsed();
        } else {
            super.onBackPressed();
        }
    }

    private void updateHeaderViews() {
        String statusText = TaskDisplayUtils.statusLabel(getApplicationContext(), project.getStatus());
        statusView.setText(statusText);
        // The closed marker shows only for status "closed"; a null status counts as not closed.
        if (project.getStatus() != null && project.getStatus().equals("closed")) {
            closeProjectView.setVisibility(View.VISIBLE);
        } else {
            closeProjectView.setVisibility(View.GONE);
        }
        Date startDate = project.getStartDate() == null ? null : project.getStartDate().toDate();
        Date endDate = project.getEndDate() == null ? null : project.getEndDate().toDate();
        String projectName = project.getName();
        nameView.setText(projectName);
        // Either date may be null here, because missing timestamps are mapped to null above.
        String daysLeft = TaskDisplayUtils.formatDaysRemaining(this, startDate, endDate);
        daysLeftView.setText(daysLeft);
        // INVISIBLE rather than GONE keeps the header layout the same size for closed projects.
        if("closed".equals(project.getStatus())) {
            daysLeftView.setVisibility(View.INVISIBLE);
            clockImageView.setVisibility(View.INVISIBLE);
        } else {
            daysLeftView.setVisibility(View.VISIBLE);
            clockImageView.setVisibility(View.VISIBLE);
        }
        updatePercentText();
    }

    /**
     * Integer percent of closed tasks over all tasks, truncated. For example, 1 closed of 3 gives
     * 0.333, which becomes 33. Zero tasks returns 0 and skips the division.
     */
    private int computePercent(Projects project) {
        int percentValue = 0;
        if (project.getCounters().getTasksCount() > 0) {
            float val = (float) ((float) project.getCounters().getClosedTasksCount() / (float) (project.getCounters().getTasksCount()));
            percentValue = (int) (val * 100);
        }
        return percentValue;
    }

    private void startLoading() {
        listenToProject();
    }

    private void listenToProject() {
        String accountRef = TaskDisplayUtils.buildActivityPath(getAccountId());
        // Firestore calls onProjectChanged with the current document and again on every change, on
        // the main thread by default.
        projectRegistration = firestore.document(accountRef + "projects/" + projectId)
                .addSnapshotListener((snapshot, error) -> onProjectChanged(snapshot, error));
    }

    private void onProjectChanged(DocumentSnapshot snapshot, FirebaseFirestoreException error) {
        // Errors and null snapshots are only logged; the listener stays registered for later
        // changes.
        if (null != error || null == snapshot) {
            Log.d("calrono", "errorMessage");
            return;
        }

        try {
            // If conversion throws, project keeps its previous value and the screen refreshes with
            // that. A document that does not exist converts to null and stops below.
            project = snapshot.toObject(Projects.class);
        } catch (Exception e) {
            Log.d("HUDDLESPARSING", e.getMessage() + " " + e.getLocalizedMessage() + " " + snapshot.getId());
        }

        // isFinishing stops UI work after finish(), for example once a delete has closed the
        // screen.
        if (null == project || isFinishing()) {
            return;
        } else if (firstLoad) {
            onFirstLoad();
        } else {
            refreshAll();
        }
    }

    private void refreshAll() {
        // Does nothing until setupTabs has created the adapter, that is, until a first load found
        // the user to be a member.
        if (null == pagerAdapter) {
            return;
        }
        updateHeaderViews();
        resolveUserRole();
        updateUserRoleViews();
        // Fragments refresh only for members; for -1, updateUserRoleViews has already hidden the
        // content and shown the exit dialog.
        if (currentUserRole != -1) {
            if (null != pagerAdapter.detailsFragment) {
                pagerAdapter.detailsFragment.refreshDetails();
            }
            if (null != pagerAdapter.taskListFragment) {
                pagerAdapter.taskListFragment.onProjectFilterReady();
                pagerAdapter.taskListFragment.populateStatusFilters(project.getTaskStatuses());
            }
            if (null != pagerAdapter.activitiesFragment) {
                pagerAdapter.activitiesFragment.setRoleAndRefresh(currentUserRole);
            }
        }
    }

    private void onFirstLoad() {
        // The flag is cleared before the role check. If the first project is for a non-member,
        // later snapshots go to refreshAll, which returns early because no adapter exists.
        firstLoad = false;
        resolveUserRole();
        updateUserRoleViews();
        if (currentUserRole != -1) {
            setupTabs();
            // refreshAll already calls updateHeaderViews, so the extra call repeats the same
            // header update.
            refreshAll();
            updateHeaderViews();
        }
    }

    final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Restyles the tabs whenever the page changes, so the selected tab keeps its
            // highlighted look.
            TabStyler.styleTabs(tabLayout, position, appearance);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    private void styleTabLayout() {
        tabLayout.setBackgroundResource(R.color.projects_detail_bg);
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(getApplicationContext(), R.color.calrono_title));
    }

    private void applyTypefaces() {
        nameView.setTypeface(appearance.themeCache.getBoldFont());
        statusView.setTypeface(appearance.themeCache.getRegularFont());
        daysLeftView.setTypeface(appearance.themeCache.getRegularFont());
        percentView.setTypeface(appearance.themeCache.getRegularFont());
    }

    private void applyTextColors() {
        nameView.setTextColor(appearance.primaryTextColor);
        statusView.setTextColor(appearance.primaryTextColor);
        daysLeftView.setTextColor(appearance.primaryTextColor);
        percentView.setTextColor(appearance.primaryTextColor);
    }

    private void setupTabs() {
        Date projectEnd = project.getEndDate() == null ? null : project.getEndDate().toDate();
        if (null == tabLayout) {
            return;
        }
        tabLayout.setupWithViewPager(viewPager);
        // The adapter gets the role and end date as they are at first load.
        pagerAdapter = new ProjectsPagerAdapter(getApplicationContext(), getSupportFragmentManager(),
                getUserId(), projectId, project.getName(), currentUserRole, projectEnd);
        viewPager.setAdapter(pagerAdapter);
        // The tab order Tasks, Overview, Users must match the indices used in onListRequested,
        // where 2 is Users and 0 is Tasks.
        TabStyler.setupTabs(tabLayout, getApplicationContext(), new String[]{"Tasks", "Overview", "Users"}, 0, appearance);
        viewPager.addOnPageChangeListener(pageChangeListener);
    }

    private void updatePercentText() {
        int percent = computePercent(project);
        // percentage_txt is formatted with the integer from computePercent, e.g. 33.
        String percentageString = getString(R.string.percentage_txt, percent);
        percentView.setText(percentageString);
    }

    private void resolveUserRole() {
        String role = null;
        // Every entry is scanned, so if the user's id appears twice the later role wins.
        for (UsersDetail user : project.getUsersDetails()) {
            if (user.getId().equals(getUserId())) {
                role = user.getRole();
            }
        }
        // Only "admin" (0), "user" (2) and "watcher" (3) are assigned here. Any other non-null role leaves
        // currentUserRole at its earlier value, which may be the restored one. A user missing from
        // the list gets -1.
        if (null != role) {
            if (role.equals("admin")) {
                currentUserRole = 0;
            } else if (role.equals("user")) {
                currentUserRole = 2;
            } else if (role.equals("watcher")) {
                currentUserRole = 3;
            }
        } else {
            currentUserRole = -1;
        }
    }

    private void updateUserRoleViews() {
        // Role codes: 0 admin, 2 user, 3 watcher; anything else is not a member
        switch (currentUserRole) {
            case 0:
                // Only admins can tap the name; this opens the edit form in mode 0 (name).
                nameView.setOnClickListener(this::onNameClicked);
                popupActionsView.setVisibility(View.VISIBLE);
                break;
            case 2:
            case 3:
                nameView.setOnClickListener(null);
                popupActionsView.setVisibility(View.GONE);
                break;
            // Non-members lose header, tabs and pager, and get a non-cancelable dialog whose OK
            // finishes the activity.
            default:
                headerLayout.setVisibility(View.GONE);
                tabLayout.setVisibility(View.GONE);
                viewPager.setVisibility(View.GONE);
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setMessage("You are not part of this project");
                alertDialog.setCancelable(false);
                alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                alertDialog.show();
                break;
        }
        // Runs last because it may override the popup visibility and name click set above for
        // duplicating or closed projects.
        updateHeaderStyle();
    }

    private void updateHeaderStyle() {
        // Read-only applies while a duplication is in progress or the project is closed; either
        // case removes name editing, even for admins.
        if (Boolean.TRUE.equals(project.getDuplicationInProgress()) || "closed".equals(project.getStatus())) {
            isReadOnly = true;
            nameView.setOnClickListener(null);
            // During duplication, admins lose the actions popup and the lock icon shows. An
            // indefinite snackbar is shown each time this runs, so every snapshot received during
            // duplication shows it again.
            if (project.getDuplicationInProgress() != null && project.getDuplicationInProgress()) {
                if (currentUserRole == 0) {
                    popupActionsView.setVisibility(View.GONE);
                }
                lockedImageView.setVisibility(View.VISIBLE);
                headerLayout.setBackground(ContextCompat.getDrawable(this, R.drawable.project_header_gradient));
                showReplicationSnackbar(R.string.project_replication_msg).show();
            } else {
                // A closed project that is not duplicating keeps the admin popup, which is the
                // only way to reach reopen.
                if (currentUserRole == 0) {
                    popupActionsView.setVisibility(View.VISIBLE);
                }
                headerLayout.setBackground(ContextCompat.getDrawable(this, R.drawable.project_header_gradient_closed));
                lockedImageView.setVisibility(View.GONE);
                Log.i("PROJECT", "ARE WE HERE");
            }
        } else {
            headerLayout.setBackground(ContextCompat.getDrawable(this, R.drawable.project_header_gradient));
            isReadOnly = false;
            lockedImageView.setVisibility(View.GONE);
            if (currentUserRole == 0) {
                popupActionsView.setVisibility(View.VISIBLE);
            }
        }

    }

    private void onNameClicked(View v) {
        // The trimmed header text is the form's starting value for the name edit.
        String projectName = nameView.getText().toString().trim();
        openTaskForm(0, projectName);
    }

    private void openTaskForm(int mode, Object... args) {
        int formLayout = getFieldLayout(mode);
        View editForm = getLayoutInflater().inflate(formLayout, null);
        editForm.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        // The sheet holds one form at a time; any previous form view is removed.
        bottomSheetLayout.removeAllViews();
        bottomSheetLayout.addView(editForm);
        // currentMode must be set before the form is built, because prepareDetailContent uses it to choose
        // the field to write.
        currentMode = mode;
        // The mode and the caller's arguments are turned into the form's initial data before the
        // form model is built and initialised.
        JSONObject formData = buildRequestParams(mode, args, false);
        detailModel = new ProjectTaskForm(this, mode, editForm, formData, false);
        detailModel.initForm();
        // The title is set after the sheet is toggled, using the label for this mode.
        toggleBottomSheet();
        contentHelper.setStyledTitle(getFieldLabel(mode));
    }

    private boolean onMenuItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The done item is handled by handleHomeSelected and the click is consumed.
            case R.id.action_done:
                handleHomeSelected();
                return true;

            case R.id.delete:
                return true;

            default:
                // Unhandled items go to the standard options-item handling.
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void setUpToolbar() {
        super.setUpToolbar();
        contentHelper.setStyledTitle(sheetTitle);
        contentHelper.setToolbarBackgroundColor(appearance.backgroundColor);
        setStatusColor(appearance.backgroundColor);
        toolbar.inflateMenu(R.menu.huddles_actions);
        contentHelper.tintMenuIcons(toolbar.getMenu());
        secondaryMenuItem = toolbar.getMenu().findItem(R.id.delete);
        primaryMenuItem = toolbar.getMenu().findItem(R.id.action_done);
        // Both toolbar items start hidden after inflation.
        primaryMenuItem.setVisible(false);
        secondaryMenuItem.setVisible(false);
        toolbar.setOnMenuItemClickListener(this::onMenuItemSelected);
        // Needs the header views bound in bindViews, because it sets fonts and colours on them.
        applyTypefaces();
        applyTextColors();
        styleTabLayout();
    }

    private Snackbar showReplicationSnackbar(int messageId) {
        // -2 is Snackbar.LENGTH_INDEFINITE, so the bar stays until OK is tapped.
        final Snackbar snackbar = Snackbar.make(viewPager, messageId, -2);
        View view = snackbar.getView();
        view.setBackgroundColor(ContextCompat.getColor(this, R.color.soft_red));
        TextView tvMessage = (TextView) view.findViewById(R.id.snackbar_text);
        tvMessage.setTextColor(ContextCompat.getColor(this, R.color.white));
        tvMessage.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_image, 0, 0, 0);
        tvMessage.setCompoundDrawablePadding(getResources().getDimensionPixelOffset(R.dimen.default_margin));
        snackbar.setAction(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
            }
        });
        snackbar.setActionTextColor(ContextCompat.getColor(this, R.color.white));
        return snackbar;
    }

    @Override
    public String getScreenName() {
        return "projects";
    }

    @Override
    protected void onTaskSheetCollapsed() {

    }

    @Override
    public void onListRequested(String tab) {
        // "user" opens page 2 (Users); any other tab name opens page 0 (Tasks).
        if (tab.equals("user")) {
            viewPager.setCurrentItem(2);
        } else {
            viewPager.setCurrentItem(0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the listener and cancelling the clone call stops callbacks from reaching a
        // destroyed activity.
        if (null != projectRegistration) {
            projectRegistration.remove();
        }
        if (null != duplicateCall) { // MyCall has no isCanceled(); cancelling twice is harmless
            duplicateCall.cancel();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys match those read at the top of onCreate.
        outState.putString("pid", projectId);
        outState.putParcelable("project", project);
        outState.putInt("currentUserRole", currentUserRole);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onOptionSelected(String option) {
        switch (option) {
            case "delete":
                confirmDelete();
                break;
            case "duplicate":
                // The cast only succeeds when getUsersDetails returns an ArrayList.
                DuplicateProjectFragment
                        .newInstance(project.getName(), (ArrayList<UsersDetail>) project.getUsersDetails())
                        .show(getSupportFragmentManager(), "Duplicate Dialog");
                break;
            case "reopen_project":
                confirmReopen();
                break;
            case "close_project":
                confirmClose();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDuplicateRequested(String clonedName, boolean copyUsers, boolean sendNotifications) {
        // The progress dialog appears before the request is built and is dismissed in each network
        // callback.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Cloning");
        progressDialog.show();
        JSONObject json = new JSONObject();
        JSONObject deviceInfo = new JSONObject();
        try {
            deviceInfo.put("deviceName", Build.DEVICE);
            deviceInfo.put("deviceVersion", Build.PRODUCT);
            deviceInfo.put("type", "android");
            // Request fields are doc_id, project=true, device info and the new name. The second
            // copy_users put replaces the first, so copyUsers is what gets sent. send_notification
            // is included only when users are copied.
            json.put("doc_id", project.getDocumentId());
            json.put("project", true);
            json.put("copy_users", true);
            json.put("device_info", deviceInfo);
            json.put("cloned_project_name", clonedName);
            json.put("copy_users", copyUsers);
            if (copyUsers) {
                json.put("send_notification", sendNotifications);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // The JSON goes as the text of a single multipart form part named "bulkData".
        MultipartBody.Builder form = new MultipartBody.Builder();
        form.setType(MultipartBody.FORM);
        form.addFormDataPart("bulkData", json.toString());
        MultipartBody body = form.build();
        ProjectsTasksApi api = RetrofitFactory.createRetrofit(this).create(ProjectsTasksApi.class);
        duplicateCall = api.cloneProject(body);
        duplicateCall.enqueue(new Callback<DuplicateResponse>() {
            @Override
            public void onSuccess(DuplicateResponse response) {
                progressDialog.dismiss();
                // A successful reply only dismisses the dialog. With success false, the server's
                // error text is toasted, or the generic failure path runs when there is no error
                // text.
                if (!response.getSuccess()) {
                    if (response.getError() != null) {
                        Toast.makeText(ProjectsDetailActivity.this, response.getError(), Toast.LENGTH_SHORT).show();
                    } else {
                        onFailure(new Throwable());
                    }
                }
            }

            @Override
            public void onError(String message) {
                progressDialog.dismiss();
                Toast.makeText(ProjectsDetailActivity.this, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(Throwable reason) {
                progressDialog.dismiss();
                Toast.makeText(ProjectsDetailActivity.this, getString(R.string.some_error), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNetworkError(IOException exception) {
                progressDialog.dismiss();
                Toast.makeText(ProjectsDetailActivity.this, getString(R.string.no_network_conn_available), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onActionRequested(int mode, Object... args) {
        // Details-fragment edit requests go straight to openTaskForm with their mode and
        // arguments.
        openTaskForm(mode, args);
    }

    @Override
    protected void prepareDetailContent() {
        JSONObject formData = detailModel.collectData();
        Object changeValue = detailModel.getChangeValue();
        Project projectRef = new Project(project.getDocumentId(), project.getName());
        // The field key from the mode is refined for dates by the change value's type:
        // StartDayData gives startDate, EndDayData gives endDate, ProjectDateData gives
        // projectDate.
        String field = getFieldKey(currentMode);
        if (field.equals("date")) {
            if (changeValue instanceof StartDayData) {
                field = "startDate";
            } else if (changeValue instanceof EndDayData) {
                field = "endDate";
            } else if (changeValue instanceof ProjectDateData) {
                field = "projectDate";
            }
        }
        // An unchanged form writes nothing, not even an activity entry.
        if (!detailModel.hasChanges) {
            return;
        }
        Map<String, Object> activity;
        JSONObject userDetails = CacheStore.getJsonObject(getApplicationContext(), "userDetails_" + CacheStore.getString(getApplicationContext(), "currentAccountId"));
        String firstName = userDetails.optString("firstName");
        String lastName = userDetails.optString("lastName");
        String userName = firstName + (lastName.equals("") ? "" : " " + lastName);
        String profilePicThumbnailUrl = userDetails.optString("profilePicThumbnailUrl");
        LastUpdatedBy lastUpdatedBy = new LastUpdatedBy(getUserId(), userName, profilePicThumbnailUrl);
        // The activity entry records the resolved field, the change value and a reference to this
        // project.
        activity = buildActivityMap(field, "updated", changeValue, "project", projectRef, null);

        // Only modes 0, 1, 3 and 5 write; any other mode reaches the end without a write.
        switch (currentMode) {
            case 0: { // project name
                String name = formData.optString("name");
                writeProjectData(activity, "projects/", projectId, "name", name, "lastUpdatedBy", lastUpdatedBy);
                break;
            }
            case 1: { // project dates
                Timestamp start = null;
                Timestamp end = null;
                // A date key missing from the form data leaves its Timestamp null, and that null
                // is still written. Present values must be Date objects for the casts to succeed.
                if (formData.has("startDate")) {
                    Date startDate = (Date) formData.opt("startDate");
                    start = new Timestamp(startDate);
                }
                if (formData.has("endDate")) {
                    Date endDate = (Date) formData.opt("endDate");
                    end = new Timestamp(endDate);
                }
                writeProjectData(activity, "projects/", projectId, "startDate", start, "endDate", end, "lastUpdatedBy", lastUpdatedBy);
                break;
            }
            case 3: { // project description
                String desc = formData.optString("description");
                writeProjectData(activity, "projects/", projectId, "projectDescription", desc, "lastUpdatedBy", lastUpdatedBy);
                break;
            }
            case 5: { // project tags
                // Tags are written three ways: the id list, the tag objects, and an id-to-true
                // map. For example, ids ["a","b"] give {a:true, b:true}.
                List<String> tagsIds = (List<String>) formData.opt("selectedTags");
                List tags = (List) formData.opt("selectedTagsObj");
                Map<String, Boolean> tagsMap = new HashMap<String, Boolean>();
                for (String tagId : tagsIds) {
                    tagsMap.put(tagId, true);
                }
                writeProjectData(activity, "projects/", projectId, "tags", tagsIds, "tagsDetails", tags, "lastUpdatedBy", lastUpdatedBy, "tagsMap", tagsMap);
                break;
            }
        }
    }
}
