/*
 * Lists tasks from the account's tasks collection, either for one project or for those whose
 * assignees include a user, above a row of status chips that filter the list. loadTasks opens a
 * live listener on the first 20 matches and mirrors each document change into the adapter by
 * index. When exactly 20 rows are held, the last document becomes a cursor, and an endless-scroll
 * listener fetches further pages of 25 with one-shot reads that are only appended. Tapping a chip
 * changes the filter and reloads from an empty list. Outside project mode a second listener
 * watches the user document's counters.
 */
package mobi.calrono.app.systemapps.projectsandtasks.tasks;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import mobi.calrono.app.R;
import mobi.calrono.app.systemapps.projectsandtasks.EndlessScrollListener;
import mobi.calrono.app.systemapps.projectsandtasks.ProjectsAndTasksBaseActivity;
import mobi.calrono.app.systemapps.projectsandtasks.TaskDisplayUtils;
import mobi.calrono.app.systemapps.projectsandtasks.models.TaskStatus;
import mobi.calrono.app.systemapps.projectsandtasks.models.Tasks;
import mobi.calrono.app.systemapps.projectsandtasks.models.UserNew;
import mobi.calrono.app.systemapps.projectsandtasks.models.UsersDetail;
import mobi.calrono.app.systemapps.projectsandtasks.projects.ProjectsDetailActivity;
import mobi.calrono.app.systemapps.projectsandtasks.tagfilter.TagSelectActivity;

public class TaskListFragment extends Fragment {
    private TaskListAdapter adapter;
    private FirebaseFirestore firestore = FirebaseFirestore.getInstance();
    private RecyclerView tasksList;
    private String projectId = null;
    private FloatingActionButton addTaskButton;
    private boolean fromProject;
    /**
     * Cursor for the next page: the last document of the full live first page, then of each
     * appended page. loadTasks resets it to null.
     */
    private DocumentSnapshot lastSnapshot;
    private EndlessScrollListener scrollListener;
    private TextView emptyText;
    private LinearLayout emptyLayout;
    private LinearLayout statusLayout;
    /**
     * Chip currently drawn as selected. styleStatusView sets it to the chip matching the active
     * filter, and selectStatus restyles and swaps it, so it must be set before any chip is
     * clicked.
     */
    private TextView selectedStatusView;
    private ListenerRegistration tasksRegistration;
    private ProjectsAndTasksBaseActivity activity;
    private ImageView tagFilterAction;
    private String userId;
    /**
     * An empty string means no status filter, and it also picks the sort: empty uses four orderBy
     * keys, and non-empty uses createdDate alone.
     */
    private String primaryStatusFilter = "";
    private String projectName;
    /**
     * Status id that applyStatusFilter uses in place of primaryStatusFilter when in project mode
     * and not subordinate.
     */
    private String statusIdFilter = "";
    /**
     * Read from the arguments only in project mode and handed to the create dialog for project
     * tasks.
     */
    private Date minShrinkDate = null;
    private boolean isSubordinate = false;
    private ListenerRegistration userRegistration;

    /**
     * In project mode this opens the create dialog bound to this project and its date; otherwise
     * it opens an unbound dialog.
     */
    View.OnClickListener addTaskClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            CreateTaskFragment addTaskFragment;
            if (fromProject) {
                addTaskFragment = CreateTaskFragment.newProjectInstance(projectId, projectName, minShrinkDate);
            } else {
                addTaskFragment = CreateTaskFragment.newInstance();
            }
            addTaskFragment.show(activity.getSupportFragmentManager(), addTaskFragment.getTag());
        }
    };

    private void updateCounters(int tasksCount, int closedTasksCount, int yetToStartTasksCount, int openedTasksCount) {

    }

    public void onProjectFilterReady() {

    }

    /**
     * Rebuilds the list for the current filter. The old live listener is removed so its late
     * events cannot write into the cleared list. A fresh scroll listener replaces the old one,
     * which is detached and attached again only once a full first page arrives.
     */
    private void loadTasks() {
        if (tasksRegistration != null) {
            tasksRegistration.remove();
        }
        tasksList.removeOnScrollListener(scrollListener);
        createScrollListener();
        lastSnapshot = null;
        Calendar calendar = Calendar.getInstance();//to get current date and time
        calendar.set(Calendar.HOUR_OF_DAY, 00);
        calendar.set(Calendar.MINUTE, 00);
        calendar.set(Calendar.SECOND, 00);
        calendar.set(Calendar.MILLISECOND, 00);
        Query baseQuery = firestore.collection(TaskDisplayUtils.buildActivityPath(activity.getAccountId()) + "tasks/")
                .whereEqualTo("deleted", false);
        // With no status filter, open tasks sort first (closed ascending), then newest, then
        // earliest end date, then highest priority; with a filter, newest first only. onLoadMore
        // repeats this logic, and the two must stay identical for startAfter's cursor to line up.
        if (primaryStatusFilter.isEmpty()) {

            baseQuery = baseQuery.orderBy("closed", Query.Direction.ASCENDING)
                    .orderBy("createdDate", Query.Direction.DESCENDING)
                    .orderBy("endDate", Query.Direction.ASCENDING)
                    .orderBy("priority", Query.Direction.DESCENDING);
        } else {
            baseQuery = baseQuery.orderBy("createdDate", Query.Direction.DESCENDING);
        }
        // Project mode matches the project id; otherwise userId must appear in the assignees
        // array.
        if (fromProject) {
            baseQuery = baseQuery.whereEqualTo("project.id", projectId);
        } else {
            baseQuery = baseQuery.whereArrayContains("assignees", userId);
        }
        baseQuery = applyStatusFilter(baseQuery);

        // First page size. tasksEventListener compares the row count with this same 20 to decide
        // whether more pages may exist.
        baseQuery = baseQuery.limit(20);
        // Cleared before the listener is attached, so the first snapshot's ADDED indices start
        // from an empty list.
        adapter.tasks.clear();
        adapter.notifyDataSetChanged();
        tasksRegistration = baseQuery.addSnapshotListener(tasksEventListener);
    }

    /**
     * Used only for scroll pages read once with get(), where every change is ADDED. The tasks are
     * appended at the end in one range notification; with 20 rows and 25 new tasks, the range
     * starts at 20 with a count of 25. These rows do not follow later edits to their documents.
     */
    private void appendTasks(QuerySnapshot result) {
        ArrayList<Tasks> allTasks = new ArrayList<>();
        for (DocumentChange dc : result.getDocumentChanges()) {
            switch (dc.getType()) {
                case ADDED:
                    try {
                        Tasks task = dc.getDocument().toObject(Tasks.class);
                        task.setDocumentId(dc.getDocument().getId());
                        allTasks.add(task);
                    } catch (Exception ex) {
                        Log.d("HUDDLESPARSING", ex.getMessage() + " " + ex.getLocalizedMessage() + " " + dc.getDocument().getId());
                    }
                    break;
                case MODIFIED:
                    break;
                case REMOVED:
                    break;
            }
        }
        int prevEndIndex = adapter.tasks.size();
        adapter.tasks.addAll(allTasks);
        adapter.notifyItemRangeInserted(prevEndIndex, allTasks.size());
    }

    /**
     * Project members (project mode, not subordinate) filter by exact status id; everyone else
     * filters by primary status code. An empty string adds no clause, which is how the All chip
     * shows everything.
     */
    private Query applyStatusFilter(Query query) {
        if (fromProject && !isSubordinate) {
            if (!statusIdFilter.equals(""))
                query = query.whereEqualTo("statusMap.id", statusIdFilter);
        } else {
            if (!primaryStatusFilter.equals(""))
                query = query.whereEqualTo("statusMap.primaryStatus", primaryStatusFilter);
        }
        return query;
    }

    /**
     * Handles every live first-page snapshot; the empty state follows the snapshot's document
     * count, not the adapter's.
     */
    EventListener<QuerySnapshot> tasksEventListener = new EventListener<QuerySnapshot>() {
        @Override
        public void onEvent(@Nullable QuerySnapshot documentSnapshots,
                            @Nullable FirebaseFirestoreException e) {
            if (e == null && documentSnapshots != null) {
                Log.d("calrono", "Task(IP) fetch from " + (documentSnapshots.getMetadata().isFromCache() ? "Cache" : "Server"));
                if (documentSnapshots.getDocuments().size() == 0) {
                    showEmptyState();
                } else {
                    hideEmptyState();
                }
                applyTaskChanges(documentSnapshots);
                // Exactly 20 rows means the page may be full, so the last document becomes the
                // cursor and scrolling is enabled; fewer means the query is exhausted. Once
                // appended pages raise the count above 20, later live events leave the cursor
                // alone.
                if (adapter.tasks.size() == 20) {
                    lastSnapshot = documentSnapshots.getDocuments().get(documentSnapshots.size() - 1);
                    addScrollListener();
                }
            } else {
                Log.d("calrono", e.getLocalizedMessage() + " " + e.getMessage());
            }
        }
    };

    private void checkUserRole() {
        if (!fromProject) return;
        String myRole = null;
        for (UsersDetail userDetail : ((ProjectsDetailActivity) activity).project.getUsersDetails()) {
            if (userDetail.getId().equals(activity.getUserId())) {
                myRole = userDetail.getRole();
            }
        }
        // the role is looked up but not used any further
        Objects.hashCode(myRole);
    }

    /**
     * Draws a chip as selected when it matches the active filter (status id in project mode,
     * primary status code otherwise) and records it as selectedStatusView. The All chip's empty
     * codes match the initial empty filters, so it starts selected. The chip's click is wired to
     * selectStatus.
     */
    private void styleStatusView(String statusCode, String statusId, TextView tv_status) {
        if (fromProject) {
            if (statusIdFilter.equals(statusId)) {
                selectedStatusView = tv_status;
                tv_status.setTypeface(activity.appearance.themeCache.getBoldFont());
                tv_status.setTextColor(activity.appearance.titleColor3);
            } else {
                tv_status.setTypeface(activity.appearance.themeCache.getRegularFont());
                tv_status.setTextColor(activity.appearance.primaryTextColor);
            }
        } else {
            if (primaryStatusFilter.equals(statusCode)) {
                selectedStatusView = tv_status;
                tv_status.setTypeface(activity.appearance.themeCache.getBoldFont());
                tv_status.setTextColor(activity.appearance.titleColor3);
            } else {
                tv_status.setTypeface(activity.appearance.themeCache.getRegularFont());
                tv_status.setTextColor(activity.appearance.primaryTextColor);
            }
        }
        tv_status.setOnClickListener((view) -> {
            onStatusClicked(statusCode, statusId, view);
        });
    }

    private void onStatusClicked(String statusFilter, String statusId, View view) {
        selectStatus(statusFilter, statusId, view);
    }

    /**
     * Rebuilds the chip row: an All chip with empty codes first, then one chip per status in list
     * order. Must run after bindViews has set statusLayout.
     */
    public void populateStatusFilters(List<TaskStatus> taskStatuses) {
        statusLayout.removeAllViews();
        TextView tv_status = createStatusView();
        tv_status.setText("All");
        styleStatusView("", "", tv_status);
        statusLayout.addView(tv_status);
        for (TaskStatus status : taskStatuses) {
            tv_status = createStatusView();
            tv_status.setText(TaskDisplayUtils.statusDisplayText(getContext(), status));
            styleStatusView(status.getPrimaryStatus(), status.getId(), tv_status);
            statusLayout.addView(tv_status);
        }
    }

    /**
     * The add button shows only when canAddTask allows it and the host is not read-only.
     */
    private void hideEmptyState() {
        emptyLayout.setVisibility(View.GONE);
        if (canAddTask() && !activity.isReadOnly) {
            addTaskButton.show();
        } else {
            addTaskButton.hide();

        }
    }

    private boolean canAddTask() {
        if (isSubordinate) {
            return false;
        }

        return true;
    }

    /**
     * Message choice: with no primary filter, an invitation if tasks may be added and a plain
     * notice if not; with any filter, a no-results notice. The button rule matches hideEmptyState.
     */
    private void showEmptyState() {
        emptyLayout.setVisibility(View.VISIBLE);

        if (primaryStatusFilter.equals("")) {
            if (canAddTask()) {
                emptyText.setText("Add your first task");
            } else {
                emptyText.setText("No task added yet");
            }

        } else {
            emptyText.setText("No result found for added filter");
        }
        if (canAddTask() && !activity.isReadOnly) {
            addTaskButton.show();
        } else {
            addTaskButton.hide();
        }
    }

    /**
     * Replaces any previous user listener with one on this user's document under the account path.
     */
    private void listenToUser() {
        if (userRegistration != null) {
            userRegistration.remove();
        }
        userRegistration = firestore.document(TaskDisplayUtils.buildActivityPath(activity.getAccountId()) + "users/" + userId)
                .addSnapshotListener((snapshots, e) -> {
                    onUserChanged(snapshots, e);
                });
    }

    /**
     * Maps the user document and passes its four task counters to updateCounters. Documents that
     * fail to map or have no counters are ignored.
     */
    private void onUserChanged(@Nullable DocumentSnapshot snapshot,
                               @Nullable FirebaseFirestoreException e) {
        if (e == null && snapshot != null) {
            UserNew user = null;
            try {
                user = snapshot.toObject(UserNew.class);
            } catch (Exception ex) {
                Log.d("HUDDLESPARSING", ex.getMessage() + " " + ex.getLocalizedMessage() + " " + snapshot.getId());
            }
            if (user != null && user.getCounters() != null) {
                int projectCount = user.getCounters().getProjectsCount().intValue();
                int openTasksCount = user.getCounters().getOpenedTasksCount();
                int tasksCount = user.getCounters().getTasksCount();
                int yetToStartTaskCount = user.getCounters().getYetToStartTasksCount();
                int closedTasksCount = user.getCounters().getClosedTasksCount();
                updateCounters(tasksCount, closedTasksCount, yetToStartTaskCount, openTasksCount);
            }
        }
    }

    /**
     * Chip view: subtitle text size in pixels, width wrapping its text, height filling the row,
     * and a left margin separating it from the previous chip.
     */
    private TextView createStatusView() {
        TextView tv_top = new TextView(getContext());
        tv_top.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                .getDimension(R.dimen.default_subtitle_text_size));
        tv_top.setAllCaps(false);
        tv_top.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins((int) getResources().getDimension(R.dimen.default_margin), 0, 0, 0);
        tv_top.setLayoutParams(params);
        return tv_top;
    }

    /**
     * onLoadMore rebuilds the first-page query with the same ordering and filters, continues after
     * lastSnapshot and reads 25 documents once. A non-empty result moves the cursor and is
     * appended; a failure or an empty result changes nothing.
     */
    private void createScrollListener() {
        scrollListener = new EndlessScrollListener((LinearLayoutManager) tasksList.getLayoutManager()) {
            @Override
            public void onLoadMore(int page,
                                   int totalItemsCount,
                                   RecyclerView view) {
                Query query = firestore
                        .collection(TaskDisplayUtils.buildActivityPath(activity.getAccountId()) + "tasks/")
                        .whereEqualTo("deleted", false);
                if (primaryStatusFilter.isEmpty()) {

                    query = query.orderBy("closed", Query.Direction.ASCENDING)
                            .orderBy("createdDate", Query.Direction.DESCENDING)
                            .orderBy("endDate", Query.Direction.ASCENDING)
                            .orderBy("priority", Query.Direction.DESCENDING);
                } else {
                    query = query.orderBy("createdDate", Query.Direction.DESCENDING);
                }
                if (fromProject) {
                    query = query.whereEqualTo("project.id", projectId);
                } else {
                    query = query.whereArrayContains("assignees", userId);
                }
                // startAfter needs a non-null lastSnapshot, which is set before addScrollListener
                // attaches this listener.
                query = applyStatusFilter(query).startAfter(lastSnapshot)
                        .limit(25);
                query.get().addOnCompleteListener((task) -> {
                    if (task.isSuccessful()) {
                        QuerySnapshot queryResult = task.getResult();
                        if (queryResult != null && queryResult.size() > 0) {
                            lastSnapshot = queryResult.getDocuments().get(queryResult.size() - 1);
                            appendTasks(queryResult);
                        }
                    }
                });
            }
        };
    }

    /**
     * Removing first keeps the listener from being attached twice when several snapshots each
     * report 20 rows.
     */
    private void addScrollListener() {
        tasksList.removeOnScrollListener(scrollListener);
        tasksList.addOnScrollListener(scrollListener);
    }

    /**
     * Mirrors the live query in adapter.tasks using Firestore's indices: ADDED inserts at the new
     * index, MODIFIED updates in place or moves, and REMOVED deletes at the old index. Each case
     * catches and logs its own failure, so one bad document skips only its change.
     */
    private void applyTaskChanges(QuerySnapshot snapshots) {
        for (DocumentChange dc : snapshots.getDocumentChanges()) {
            Log.i("DEKHasd", "asd" + dc.getType().name() + " " + dc.getDocument().getData().get("name"));
            switch (dc.getType()) {
                case ADDED:
                    try {
                        Tasks task = dc.getDocument().toObject(Tasks.class);
                        task.setDocumentId(dc.getDocument().getId());
                        adapter.tasks.add(dc.getNewIndex(), task);
                        if (dc.getNewIndex() == 0) {
                            adapter.notifyDataSetChanged();
                        } else {
                            adapter.notifyItemInserted(dc.getNewIndex());
                        }
                    } catch (Exception ex) {
                        Log.d("HUDDLESPARSING", ex.getMessage() + " " + ex.getLocalizedMessage() + " " + dc.getDocument().getId());
                    }
                    break;
                case MODIFIED:
                    try {
                        Tasks task = dc.getDocument().toObject(Tasks.class);
                        task.setDocumentId(dc.getDocument().getId());
                        if (dc.getOldIndex() == dc.getNewIndex()) {
                            adapter.tasks.set(dc.getOldIndex(), task);
                            adapter.notifyItemChanged(dc.getOldIndex());
                        } else {
                            // Remove comes before add because the new index is counted after the
                            // removal; moving from 2 to 5 removes row 2, then inserts at 5 in the
                            // shortened list. Move then change lets the row animate and rebind.
                            adapter.tasks.remove(dc.getOldIndex());
                            adapter.tasks.add(dc.getNewIndex(), task);
                            adapter.notifyItemMoved(dc.getOldIndex(), dc.getNewIndex());
                            adapter.notifyItemChanged(dc.getNewIndex());
                        }
                    } catch (Exception ex) {
                        Log.d("HUDDLESPARSING", ex.getMessage() + " " + ex.getLocalizedMessage() + " " + dc.getDocument().getId());
                    }
                    break;
                case REMOVED:
                    try {
                        adapter.tasks.remove(dc.getOldIndex());
                        adapter.notifyItemRemoved(dc.getOldIndex());
                    } catch (Exception ex) {
                        Log.d("HUDDLESPARSING", ex.getMessage() + " " + ex.getLocalizedMessage() + " " + dc.getDocument().getId());
                    }
                    break;
            }
        }
    }

    /**
     * Must run before any data arrives. It creates the adapter and sets the layout manager that
     * createScrollListener casts to LinearLayoutManager. Change animations are off, so
     * notifyItemChanged rebinds rows without a crossfade. The adapter is built with project mode
     * off and no tag listener, whatever fromProject is.
     */
    private void bindViews(View view) {
        emptyLayout = (LinearLayout) view.findViewById(R.id.empty_image_layout);
        emptyText = (TextView) view.findViewById(R.id.empty_text);
        emptyText.setTypeface(activity.appearance.themeCache.getBoldFont());
        emptyText.setTextColor(activity.appearance.titleColor3);

        statusLayout = view.findViewById(R.id.statusLayout);
        tagFilterAction = view.findViewById(R.id.tagFilterAction);
        tagFilterAction.setOnClickListener(this::openTagFilter);

        tasksList = (RecyclerView) view.findViewById(R.id.tasksList);
        ((SimpleItemAnimator) tasksList.getItemAnimator()).setSupportsChangeAnimations(false);
        addTaskButton = view.findViewById(R.id.fab);
        addTaskButton.setOnClickListener(addTaskClickListener);
        addTaskButton.hide();

        tasksList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        adapter = new TaskListAdapter(activity.getApplicationContext(), isSubordinate, projectId, false, null);
        tasksList.setAdapter(adapter);

    }

    /**
     * Project mode opens the tag picker for this project; otherwise it opens the account-level
     * picker.
     */
    private void openTagFilter(View view) {
        if (fromProject) {
            startActivity(TagSelectActivity
                    .createIntentWithProject(Objects.requireNonNull(getContext()), activity.getAccountId(), projectId));
        } else {
            startActivity(TagSelectActivity
                    .createIntentFromProject(Objects.requireNonNull(getContext()), activity.getAccountId(), false));

        }
    }

    /**
     * userId is required; with a null id, onCreateView only shows a toast, and no data is loaded.
     */
    public static TaskListFragment newInstanceForUser(String userId) {

        Bundle args = new Bundle();
        TaskListFragment fragment = new TaskListFragment();
        args.putBoolean("from_project", false);
        args.putString("userId", userId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * fromList is stored as userId, so a null value disables loading as in the other factories.
     * minShrinkDate is stored only when given; otherwise onCreate reads null.
     */
    public static TaskListFragment newInstanceForProject(String projectId, String projectName, String fromList, Date minShrinkDate) {

        Bundle args = new Bundle();
        TaskListFragment fragment = new TaskListFragment();
        args.putString("pid", projectId);
        args.putString("project_name", projectName);
        args.putString("userId", fromList);
        args.putBoolean("from_project", true);
        if (minShrinkDate != null) {
            args.putSerializable("minShrinkDate", minShrinkDate);
        }

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as newInstanceForUser plus the subordinate flag, which makes canAddTask false and so
     * keeps the add button hidden.
     */
    public static TaskListFragment newInstanceForSubordinate(String userId, boolean isSubordinate) {

        Bundle args = new Bundle();
        TaskListFragment fragment = new TaskListFragment();
        args.putBoolean("from_project", false);
        args.putString("userId", userId);
        args.putBoolean("isSubordinate", isSubordinate);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The chips need statusLayout, which bindViews has already set. Project mode requires the host
     * to be a ProjectsDetailActivity and does not listen to the user document.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A null userId means onCreateView skipped bindViews, so nothing below may touch views or
        // the adapter.
        if (userId == null) return;
        checkUserRole();
        loadTasks();
        if (fromProject) {
            onProjectFilterReady();
            // Project mode uses the project's own statuses; the other modes use the fixed list
            // from TaskDisplayUtils.
            populateStatusFilters(((ProjectsDetailActivity) activity).project.getTaskStatuses());
        } else if (isSubordinate) {
            listenToUser();
            populateStatusFilters(TaskDisplayUtils.createTaskStatuses());
        } else {
            listenToUser();
            populateStatusFilters(TaskDisplayUtils.createTaskStatuses());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Every later step reaches the host through this cast, which fails for any context that is
        // not a ProjectsAndTasksBaseActivity.
        activity = (ProjectsAndTasksBaseActivity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Runs before onCreateView, so the flags and ids are ready when views bind. Project id,
        // name and date are read only in project mode.
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            fromProject = getArguments().getBoolean("from_project");
            isSubordinate = getArguments().getBoolean("isSubordinate", false);
            if (fromProject) {
                projectId = getArguments().getString("pid");
                projectName = getArguments().getString("project_name");
                minShrinkDate = (Date) getArguments().getSerializable("minShrinkDate");
            }
            userId = getArguments().getString("userId");
        }
    }

    /**
     * Tapping the active chip does nothing; project mode compares by status id, other modes by
     * primary status code. Otherwise both filter fields take the chip's values, the previous chip
     * is restyled as unselected and the tapped one as selected, and the list reloads. Tapping All,
     * for example, sets both fields to "", so no status clause is added.
     */
    private void selectStatus(String statusFilter, String statusId, View view) {
        if (fromProject) {
            if (statusId.equals(statusIdFilter)) return;
        } else {
            if (statusFilter.equals(primaryStatusFilter)) return;
        }
        primaryStatusFilter = statusFilter;
        statusIdFilter = statusId;
        selectedStatusView.setTypeface(activity.appearance.themeCache.getRegularFont());
        selectedStatusView.setTextColor(activity.appearance.primaryTextColor);
        TextView selectedStatusView = (TextView) view;
        this.selectedStatusView = selectedStatusView;
        selectedStatusView.setTypeface(activity.appearance.themeCache.getBoldFont());
        selectedStatusView.setTextColor(activity.appearance.titleColor3);

        loadTasks();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.task_list_fragment,
                container, false);
        // The layout is still returned without a user, but nothing is bound; onActivityCreated
        // checks the same condition.
        if (userId == null) {
            Toast.makeText(activity, "User unavailable", Toast.LENGTH_SHORT).show();
            return view;
        }
        bindViews(view);
        return view;
    }

    @Override
    public void onDestroy() {
        // Either registration may be null: both are when userId was missing, and the user listener
        // always is in project mode.
        super.onDestroy();
        if (tasksRegistration != null) {
            tasksRegistration.remove();
        }
        if (userRegistration != null) {
            userRegistration.remove();
        }
    }

}
