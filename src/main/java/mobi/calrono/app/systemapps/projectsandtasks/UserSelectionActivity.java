/*
 * Lets the user pick users for a project or task and returns them to the caller. onCreate binds
 * views, reads the Intent extras and builds both adapters, styles the toolbar, then loads
 * candidates either from the project members in the Intent or from a Firestore query. One
 * selectedUsers list is shared by reference with both the vertical check list and the horizontal
 * selected strip, so the listener callbacks here only refresh views and show or hide the strip. A
 * debounced search narrows the check list by name prefix.
 */
package mobi.calrono.app.systemapps.projectsandtasks;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.systemapps.projectsandtasks.models.UserNew;
import mobi.calrono.app.systemapps.projectsandtasks.models.UsersDetail;

public class UserSelectionActivity extends ProjectsAndTasksBaseActivity implements UserCheckListAdapter.SelectionListener, SelectedUsersAdapter2.OnSelectionChangedListener {

    /**
     * Set from the create extra; when true, Done refuses an empty selection.
     */
    boolean isCreate;
    boolean isTask;
    boolean fromProject;
    /**
     * True only when the Intent carried excludedUsersList; those ids are then left out of the
     * candidates from either source.
     */
    boolean hasExcludedUsers = false;
    private RecyclerView usersRecycler;
    private RecyclerView selectedRecycler;
    private UserCheckListAdapter userAdapter;
    private SelectedUsersAdapter2 selectedAdapter;
    private EditText searchView;
    private FirebaseFirestore firestore3;
    /**
     * Full candidate list; the check list shows this list itself unless a search has swapped in a
     * filtered copy.
     */
    private ArrayList<UsersDetail> users = new ArrayList<>();
    /**
     * The one selection list that every adapter writes to or reads. readIntentExtras may replace
     * it with the Intent's list and then hands the new reference to both adapters.
     */
    private ArrayList<UsersDetail> selectedUsers = new ArrayList<>();
    private ArrayList<String> excludedUserIds = new ArrayList<>();
    TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(final CharSequence s, int start, int before, int count) {
            // Cancels any pending filter, so fast typing filters only once, 300 ms after the last
            // keystroke.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(() -> {
                filterUsers(s);
            }, 300);
        }

        private void filterUsers(CharSequence s) {
            String query = s.toString().trim();
            // A single character leaves the current list as it is. Two or more characters filter
            // by a case-insensitive name prefix, so typing al matches names starting with Al or al
            // but not names that only contain it later.
            if (query.length() > 1) {
                List<UsersDetail> filteredUsers = new ArrayList<>();
                for (UsersDetail user : users) {
                    if (user.getName().toLowerCase().startsWith(query.toLowerCase())) {
                        filteredUsers.add(user);
                    }
                }
                userAdapter.setUsers(filteredUsers);
                userAdapter.notifyDataSetChanged();
            } else if (query.length() == 0 && users.size() > 0) {
                userAdapter.setUsers(users);
                userAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        // Created on the thread that builds the activity, so delayed filter runs come back on the
        // UI thread.
        Handler handler = new Handler();
    };

    @Override
    public void setUpToolbar() {
        super.setUpToolbar();
        contentHelper.setStyledTitle(getString(R.string.select_users));
        setSupportActionBar(toolbar);
        contentHelper.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.back));
        contentHelper.setNavigationClickListener(this::onBackClicked);
        // The search box is styled here, so bindViews must already have run.
        searchView.setTextColor(appearance.primaryTextColor);
        searchView.setTypeface(appearance.themeCache.getRegularFont());
    }

    private void onBackClicked(View v) {
        onBackPressed();
    }

    private void loadUsers() {
        // For a task opened from a project, candidates come only from the projectMembers extra and
        // no query is made. They are added during onCreate into the list the adapter already
        // holds, so the first layout already sees them.
        if (isTask && fromProject) {
            ArrayList<UsersDetail> projectUsers = getIntent().getParcelableArrayListExtra("projectMembers");
            if (hasExcludedUsers) {
                for (UsersDetail user : projectUsers) {
                    if (!excludedUserIds.contains(user.getId())) {
                        users.add(user);
                    }
                }
            } else {
                users.addAll(projectUsers);
            }
        } else {
            // Otherwise, fetches the account's users that aren't marked deleted, sorted by name,
            // in one request; the results arrive in onUsersQueried.
            firestore3.collection(TaskDisplayUtils.buildActivityPath(getAccountId()) + "users/").
                    whereEqualTo("deleted", false).
                    orderBy("name").
                    get().
                    addOnCompleteListener(this::onUsersQueried);
        }
    }

    private void hideSelectedList() {
        selectedRecycler.setVisibility(View.GONE);
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        isCreate = intent.getBooleanExtra("create", false);
        isTask = intent.getBooleanExtra("isTask", false);
        fromProject = intent.getBooleanExtra("from_project", false);
        intent.getBooleanExtra("openTask", true);
        if (intent.hasExtra("excludedUsersList")) {
            hasExcludedUsers = true;
            excludedUserIds = intent.getStringArrayListExtra("excludedUsersList");
        }

        // Must come after isTask is read, because both adapters take it in their constructors, and
        // before the selected-users handling, which uses the adapters.
        setupRecyclers();

        if (intent.hasExtra("selectedUsersList")) {
            ArrayList<UsersDetail> selectedUsers = intent.getParcelableArrayListExtra("selectedUsersList");
            if (selectedUsers != null && selectedUsers.size() > 0) {
                this.selectedUsers = selectedUsers;
                showSelectedList();
                // The field now points at the Intent's list, so both adapters get the new
                // reference; otherwise they would keep writing to the old empty list.
                userAdapter.setSelectedUsers(this.selectedUsers);
                selectedAdapter.setUsers(this.selectedUsers);
                selectedAdapter.notifyDataSetChanged();
                userAdapter.notifyDataSetChanged();
            } else {
                hideSelectedList();
            }
        } else {
            hideSelectedList();
        }
    }

    private void bindViews() {
        usersRecycler = (RecyclerView) findViewById(R.id.usersCheckList);
        selectedRecycler = (RecyclerView) findViewById(R.id.selectedUsers);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        searchView = (EditText) findViewById(R.id.searchView);
        searchView.addTextChangedListener(searchWatcher);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_selection);
        firestore3 = FirebaseFirestore.getInstance();
        // Order matters: views must exist before the extras wire up the adapters, and the toolbar
        // step styles the search box that bindViews bound.
        bindViews();
        readIntentExtras();
        setUpToolbar();
        loadUsers();
    }

    private void onUsersQueried(Task<QuerySnapshot> usersTask) {
        if (usersTask.isSuccessful()) {
            final QuerySnapshot documentSnapshots = usersTask.getResult();

            if (documentSnapshots == null) {
                return;
            }

            for (DocumentChange documentChange : documentSnapshots.getDocumentChanges()) {
                // A document that fails to convert is logged and skipped, so the rest still load.
                try {
                    UserNew userNew = documentChange.getDocument().toObject(UserNew.class);
                    UsersDetail user = new UsersDetail(userNew.getUid(), userNew.getName(), userNew.getPhoneNumber(), userNew.getPhotoUrl(), userNew.getPicColor(), "null", userNew.getDesignations());
                    if (!hasExcludedUsers) {
                        users.add(user);
                    } else {
                        if (!excludedUserIds.contains(user.getId())) {
                            users.add(user);
                        }
                    }
                } catch (Exception e) {
                    Log.d("HUDDLESPARSING", e.getMessage() + " " + e.getLocalizedMessage() + documentChange.getDocument().getId());
                }

            }
            // Sets the same list again and refreshes, which also replaces any filtered list a
            // search may have set while loading.
            userAdapter.setUsers(users);
            userAdapter.notifyDataSetChanged();
        } else {
            Log.e("UserSelectionActivity", "Failed to load users", usersTask.getException());
            Toast.makeText(getApplicationContext(), "Could not load users", Toast.LENGTH_SHORT).show();
        }
    }

    private void setupRecyclers() {
        usersRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        userAdapter = new UserCheckListAdapter(this, isTask);
        userAdapter.setUsers(users);
        userAdapter.setSelectedUsers(selectedUsers);
        userAdapter.setListener(this);
        usersRecycler.setAdapter(userAdapter);

        selectedRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        selectedAdapter = new SelectedUsersAdapter2(this, isTask);
        selectedAdapter.setListener(this);
        selectedAdapter.setUsers(selectedUsers);
        selectedRecycler.setAdapter(selectedAdapter);
    }

    private void showSelectedList() {
        selectedRecycler.setVisibility(View.VISIBLE);
    }

    /**
     * The check list has already added the user to the shared list; this shows the strip and
     * redraws it.
     */
    @Override
    public void onUserAdded() {
        if (selectedUsers.size() > 0) {
            showSelectedList();
        }
        selectedAdapter.notifyDataSetChanged();
    }

    /**
     * Comes from the selected strip's listener; refreshes the check list so its checkboxes match
     * the shared list again, and hides the strip once it is empty.
     */
    @Override
    public void onUserRemoved() {
        userAdapter.notifyDataSetChanged();
        if (selectedUsers.isEmpty()) {
            hideSelectedList();
        }
    }

    @Override
    public void onUserDeselected() {
        if (selectedUsers.size() == 0) {
            hideSelectedList();
        }
        selectedAdapter.notifyDataSetChanged();
    }

    @Override
    public String getScreenName() {
        return "projects";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.rmb_detailed_expense_menu, menu);
        contentHelper.tintMenuIcons(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_done:
                // An empty selection is allowed when editing but blocked when creating.
                if (selectedUsers.isEmpty() && isCreate) {
                    Toast.makeText(getApplicationContext(), "Please select at least 1 user", Toast.LENGTH_SHORT).show();
                    return true;
                }

                Intent intent = new Intent();
                // Returned under the same key the activity reads as input, so a caller can pass
                // the result back in to preselect those users.
                intent.putParcelableArrayListExtra("selectedUsersList", selectedUsers);
                setResult(RESULT_OK, intent);
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
