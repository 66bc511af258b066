/*
 * Shows one user's projects in an account as a live, paged list with All, Opened and Closed tabs.
 * loadProjects attaches a snapshot listener for the newest 20 projects whose deleted field is
 * false and whose users array holds the user, and applyChanges copies its changes into the adapter
 * by position. When the adapter holds exactly 20 items, the last snapshot document becomes the
 * cursor, and a scroll listener fetches further pages of 20 with one-time gets that appendProjects
 * adds at the end. Picking a status tab restyles the tabs and reruns loadProjects, which drops the
 * old listener, cursor and rows first. The host must be a ProjectsLandingActivity, which supplies
 * the account id, fallback user id and theme.
 */
package mobi.calrono.app.systemapps.projectsandtasks.projects;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.Objects;

import mobi.calrono.app.R;
import mobi.calrono.app.systemapps.projectsandtasks.CreateProjectActivity;
import mobi.calrono.app.systemapps.projectsandtasks.EndlessScrollListener;
import mobi.calrono.app.systemapps.projectsandtasks.TaskDisplayUtils;
import mobi.calrono.app.systemapps.projectsandtasks.models.Projects;
import mobi.calrono.app.systemapps.projectsandtasks.tagfilter.TagSelectActivity;
import mobi.calrono.appsv2.theme.tabs.FontProvider;

public class ProjectsListFragment extends Fragment {

    /**
     * Set in onAttach by casting the host context, so attaching to any other activity throws
     * ClassCastException.
     */
    private ProjectsLandingActivity landingActivity;
    private ProjectsAdapter adapter;
    private ImageView tagFilterButton;
    private RecyclerView projectsList;
    private TextView totalText;
    private FloatingActionButton addButton;
    private ImageView emptyImage;
    private TextView closedText,openedText;
    private TextView selectedFilterView;
    /**
     * Cursor for the next page: null after each reload, set from the live first page once it is
     * full, and advanced by each non-empty extra page.
     */
    private DocumentSnapshot lastDocument;
    private EndlessScrollListener scrollListener;
    private FirebaseFirestore firestore = FirebaseFirestore.getInstance();
    /**
     * The live listener in use; removed before each new query and in onDestroy so old snapshots
     * stop reaching the adapter.
     */
    private ListenerRegistration listenerRegistration;
    private String userId;

    private static final String USER_ID = "userId";
    /**
     * One of "all", "opened" or "closed"; starts as "all" to match the total tab bound as selected
     * in bindViews.
     */
    private String statusFilter = "all";

    /**
     * Needs userId and the views from bindViews. The old listener is removed before the rows are
     * cleared so a late snapshot for the previous filter cannot insert into the new list, and a
     * fresh scroll listener is built but stays detached until the first page is full.
     */
    private void loadProjects() {
        if (userId == null) return;
        if (listenerRegistration != null) listenerRegistration.remove();
        projectsList.removeOnScrollListener(scrollListener);
        lastDocument = null;
        initScrollListener();
        // The limit of 20 must match the 20 checked in onProjectsSnapshot; if they differ, a full
        // first page no longer turns on paging.
        Query query = firestore
                .collection(TaskDisplayUtils.buildActivityPath(landingActivity.getAccountId()) + "projects/")
                .whereEqualTo("deleted", false)
                .orderBy("createdDate", Query.Direction.DESCENDING)
                .whereArrayContains("users", userId)
                .limit(20L);
        query = applyStatusFilter(query);

        adapter.projects.clear();
        adapter.notifyDataSetChanged();
        // The first callback delivers the whole first page as ADDED changes into the emptied
        // adapter; later callbacks carry only the differences.
        listenerRegistration = query.addSnapshotListener((snapshot, e) -> onProjectsSnapshot(snapshot, e));
    }

    /**
     * Adds a page from a one-time get to the end of the adapter, reading only ADDED changes; a
     * document that fails to convert to Projects is logged with its id and skipped.
     */
    private void appendProjects(QuerySnapshot snapshot) {
        ArrayList newList = new ArrayList<>();
        for (DocumentChange change : snapshot.getDocumentChanges()) {
            switch (change.getType()) {
                case ADDED:
                    Projects project;
                    try {
                        project = change.getDocument().toObject(Projects.class);
                        newList.add(change.getNewIndex(), project);
                    } catch (Exception e) {
                        Log.d("HUDDLESPARSING", e.getMessage() + " " + e.getLocalizedMessage() + " " + change.getDocument().getId());
                        break;
                    }
                    break;
            }
        }
        // Announces only the new range: 20 held rows plus a page of 20 inserts positions 20 to 39.
        int oldSize = adapter.projects.size();
        adapter.projects.addAll(newList);
        adapter.notifyItemRangeInserted(oldSize, newList.size());
    }

    /**
     * Adds a status equality condition for "opened" or "closed"; "all" and any other value leave
     * the query unchanged.
     */
    private Query applyStatusFilter(Query query) {
        switch (statusFilter) {
            case "opened":
                return query.whereEqualTo("status", "opened");
            case "closed":
                return query.whereEqualTo("status", "closed");
            case "all":
            default:
                return query;
        }
    }

    private void showList() {
        projectsList.setVisibility(View.VISIBLE);
        emptyImage.setVisibility(View.GONE);
    }

    private void showEmptyState() {
        projectsList.setVisibility(View.GONE);
        emptyImage.setVisibility(View.VISIBLE);
    }

    /**
     * Errors and null snapshots are dropped without touching the list.
     */
    private void onProjectsSnapshot(QuerySnapshot snapshot, FirebaseFirestoreException e) {
        if (e != null || snapshot == null) return;
        String source = snapshot.getMetadata().isFromCache() ? "Cache" : "Server";
        Log.d("CustomTag", "Projects fetch from " + source);
        applyChanges(snapshot);
        int projectCount = adapter.projects.size();
        // Exactly 20 means the live first page is full and more may exist; with 12, no paging is
        // set up. Once extra pages are appended the count passes 20, so later live updates leave
        // the cursor where the pages put it.
        if (projectCount == 20) {
            lastDocument = snapshot.getDocuments().get(snapshot.size() - 1);
            addScrollListener();
        }
    }

    /**
     * The cast needs the LinearLayoutManager set in bindViews. Pages loaded here come from
     * one-time gets, so later edits to their documents do not reach the list.
     */
    private void initScrollListener() {
        scrollListener = new EndlessScrollListener((LinearLayoutManager) projectsList.getLayoutManager()) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Same filters and order as the live query, resumed after lastDocument.
                Query query = firestore.collection(TaskDisplayUtils.buildActivityPath(landingActivity.getAccountId()) + "projects/")
                        .orderBy("createdDate", Query.Direction.DESCENDING)
                        .whereEqualTo("deleted", false)
                        .whereArrayContains("users", userId)
                        .startAfter(lastDocument)
                        .limit(20L);
                query = applyStatusFilter(query);
                query.get().addOnCompleteListener(task -> handleTaskResult(task));
            }

            // Failed or empty results are ignored; otherwise the cursor moves to this page's last
            // document before the page is appended.
            private void handleTaskResult(Task task) {
                if (task.isSuccessful()) {
                    QuerySnapshot result = (QuerySnapshot) task.getResult();
                    if (result != null && result.size() > 0) {
                        lastDocument = result.getDocuments().get(result.size() - 1);
                        appendProjects(result);
                    }
                }
            }
        };
    }

    /**
     * selectedFilterView starts at the total tab, matching statusFilter "all". The adapter gets
     * tagsEnabled false, so tag taps open the tag filter screen and the null listener is never
     * called.
     */
    private void bindViews(View inflatedView) {
        FontProvider fonts = landingActivity.appearance.themeCache;
        projectsList = inflatedView.findViewById(R.id.projectsList);
        emptyImage = inflatedView.findViewById(R.id.empty_image);
        selectedFilterView = totalText = inflatedView.findViewById(R.id.total);
        openedText = inflatedView.findViewById(R.id.opened);
        closedText = inflatedView.findViewById(R.id.closed);
        tagFilterButton = inflatedView.findViewById(R.id.tagFilterAction);
        totalText.setOnClickListener(view -> onAllClicked(view));
        closedText.setOnClickListener(view -> onClosedClicked(view));
        openedText.setOnClickListener(view -> onOpenedClicked(view));
        tagFilterButton.setOnClickListener(view -> onTagFilterClicked(view));

        SimpleItemAnimator animator = (SimpleItemAnimator) projectsList.getItemAnimator(); //Fixes animation of recycler viewItems
        animator.setSupportsChangeAnimations(false);

        addButton = inflatedView.findViewById(R.id.fab);
        addButton.setOnClickListener(view -> onAddClicked(view));
        projectsList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        adapter = new ProjectsAdapter(false, null);
        projectsList.setAdapter(adapter);
        showList();
    }

    private void onAllClicked(View ignored) {
        setStatusFilter("all");
    }

    private void onClosedClicked(View ignored) {
        setStatusFilter("closed");
    }

    private void onOpenedClicked(View ignored) {
        setStatusFilter("opened");
    }

    /**
     * requireNonNull throws if the fragment has no context.
     */
    private void onTagFilterClicked(View ignored) {
        startActivity(TagSelectActivity.createIntentFromProject(Objects.requireNonNull(getContext()) ,landingActivity.getAccountId(), true));
    }

    private void onAddClicked(View ignored) {
        startActivity(new Intent(landingActivity, CreateProjectActivity.class));
    }

    /**
     * The user id goes into the arguments; onCreate falls back to the activity's user id when it
     * is missing or empty.
     */
    public static ProjectsListFragment newInstance(String userId) {
        Bundle args = new Bundle();
        args.putString(USER_ID, userId);
        ProjectsListFragment fragment = new ProjectsListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Removing first keeps a single registration even when several full snapshots arrive.
     */
    private void addScrollListener() {
        projectsList.removeOnScrollListener(scrollListener);
        projectsList.addOnScrollListener(scrollListener);
    }

    /**
     * Applies a live snapshot to the adapter. An empty snapshot also switches to the empty state.
     */
    private void applyChanges(QuerySnapshot snapshot) {
        // Empty or not is judged by the whole snapshot size, not by this batch of changes.
        if (snapshot.size() == 0) showEmptyState();
        else showList();
        {
            // Change indexes refer to the live query's results, which take the adapter's first
            // positions ahead of any appended pages.
            for (DocumentChange change : snapshot.getDocumentChanges()) {
                Projects project;
                switch (change.getType()) {
                    case ADDED:
                        switch (change.getType()) {
                            case ADDED:
                                try {
                                    project = change.getDocument().toObject(Projects.class);
                                    adapter.projects.add(change.getNewIndex(), project);
                                    // An insert at the top refreshes the whole list; elsewhere
                                    // only the inserted row is announced.
                                    if (change.getNewIndex() == 0) adapter.notifyDataSetChanged();
                                    else adapter.notifyItemInserted(change.getNewIndex());
                                } catch (Exception e) {
                                    Log.d("HUDDLESPARSING", e.getMessage() + " " + e.getLocalizedMessage() + " " + change.getDocument().getId());
                                    break;
                                }
                                break;
                        }
                        break;

                    case MODIFIED:
                        try {
                            Log.d("tag", "Modified city: " + change.getDocument().getData());
                            if (change.getOldIndex() == change.getNewIndex()) {
                                // Item changed but remained in same position
                                project = change.getDocument().toObject(Projects.class);
                                adapter.projects.set(change.getOldIndex(), project);
                                adapter.notifyItemChanged(change.getOldIndex());
                            } else {
                                // Item changed and changed position
                                adapter.projects.remove(change.getOldIndex());
                                project = change.getDocument().toObject(Projects.class);
                                adapter.projects.add(change.getNewIndex(), project);
                                // Both notifications are sent: the move animates the row from its
                                // old position to its new one, e.g. from 3 to 0, and the change
                                // rebinds its new content.
                                adapter.notifyItemMoved(change.getOldIndex(), change.getNewIndex());
                                adapter.notifyItemChanged(change.getNewIndex());
                            }
                        } catch (Exception e) {
                            Log.d("HUDDLESPARSING", e.getMessage() + " " + e.getLocalizedMessage() + " " + change.getDocument().getId());
                            break;
                        }
                        break;

                    case REMOVED:
                        switch (change.getType()) {
                            case REMOVED:
                                // The removed row sits at its old index in the query results.
                                adapter.projects.remove(change.getOldIndex());
                                adapter.notifyItemRemoved(change.getOldIndex());
                                break;
                        }
                        break;
                }
            }
        }
    }

    /**
     * Starting tab colors: total highlighted, opened and closed grey, matching the initial "all"
     * filter.
     */
    private void applyCounterColors() {
        totalText.setTextColor(landingActivity.appearance.titleColor3);
        closedText.setTextColor(landingActivity.appearance.greyTextColor);
        openedText.setTextColor(landingActivity.appearance.greyTextColor);
    }

    /**
     * Tapping the active tab returns without re-querying. Otherwise the previous tab goes back to
     * regular grey, the new one turns bold in the title color, and the list reloads with the new
     * filter.
     */
    private void setStatusFilter(String status) {
        if (status.equals(statusFilter)) return; // filter already selected

        statusFilter = status;

        if (selectedFilterView != null) {
            selectedFilterView.setTypeface(landingActivity.appearance.themeCache.getRegularFont());
            selectedFilterView.setTextColor(landingActivity.appearance.greyTextColor);
        }

        switch (status) {
            case "closed":
                selectedFilterView = closedText;
                selectedFilterView.setTypeface(landingActivity.appearance.themeCache.getBoldFont());
                selectedFilterView.setTextColor(landingActivity.appearance.titleColor3);
                break;

            case "opened":
                selectedFilterView = openedText;
                selectedFilterView.setTypeface(landingActivity.appearance.themeCache.getBoldFont());
                selectedFilterView.setTextColor(landingActivity.appearance.titleColor3);
                break;

            case "all":
            default:
                selectedFilterView = totalText;
                selectedFilterView.setTypeface(landingActivity.appearance.themeCache.getBoldFont());
                selectedFilterView.setTextColor(landingActivity.appearance.titleColor3);
                break;
        }

        loadProjects();
    }

    private void applyTypefaces() {
        totalText.setTypeface(landingActivity.appearance.themeCache.getBoldFont());
        closedText.setTypeface(landingActivity.appearance.themeCache.getRegularFont());
        openedText.setTypeface(landingActivity.appearance.themeCache.getRegularFont());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.landingActivity = (ProjectsLandingActivity) context;
    }

    /**
     * userId comes from the arguments, or from the host activity when absent or empty;
     * loadProjects does nothing while it is null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            userId = getArguments().getString(USER_ID);
        }
        if (userId == null || userId.equals("")) userId = landingActivity.getUserId();
    }

    /**
     * bindViews must run first because it creates the views and the adapter that the styling calls
     * and loadProjects use.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.projects_list_fragment, null, false);
        bindViews(view);
        applyTypefaces();
        applyCounterColors();
        loadProjects();
        return view;
    }

    /**
     * Removes the live listener so snapshot callbacks stop.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (listenerRegistration != null) listenerRegistration.remove();
    }
}
