/*
 * Shows the activity feed of one project or task, kept live by a Firestore snapshot listener, and
 * a comment box that supports @mentions. onCreate reads the item and the user list from the
 * intent, connects the MentionEditText to the inline suggestions list, and starts the listener.
 * Every snapshot replaces the adapter's contents with the newest 20 entries. Sending turns the
 * field's text and tags into a commented activity saved through the base activity, and onDestroy
 * removes the listener.
 */
package mobi.calrono.app.systemapps.projectsandtasks;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.UserItem;
import mobi.calrono.app.feeds.tagview.TagSpan;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.CommentedActivities;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.Project;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.Task;
import mobi.calrono.appsv2.theme.tabs.FontProvider;

public class ProjectsActivitiesList extends ProjectsAndTasksBaseActivity {

    private String itemId;
    private String itemName;
    private boolean isTask = false;
    private boolean fromProject;
    private String projectId;
    private String projectName;
    private ArrayList<UserItem> allUsers;

    private ActivitiesAdapter activitiesAdapter;
    private ListenerRegistration activitiesRegistration;
    private MentionEditText messageEditText;
    private RecyclerView activitiesList;
    RecyclerView suggestionsList;
    private ImageView sendButton;
    private ConstraintLayout enterMessageLayout;

    private void loadActivities() {
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        String activityPath = TaskDisplayUtils.buildActivityPath(accountDetails.optString("accountId"));
        // Only this item's entries are listened to: the id field and module value depend on
        // isTask, results come newest first and are capped at 20.
        activitiesRegistration = firestore.collection(activityPath + "activities/")
                .whereEqualTo(isTask ? "task.id" : "project.id", itemId)
                .whereEqualTo("module", isTask ? "task" : "project")
                .orderBy("createdDate", Query.Direction.DESCENDING)
                .limit(20)
                .addSnapshotListener((snapshots, error) ->
                onActivitiesLoaded(snapshots, error)
        );
    }

    /**
     * Called on every change to the query result. A null result, as on error, is ignored;
     * otherwise the whole list is replaced and scrolled to position 0, which the reversed layout
     * shows at the bottom, so the newest entry is in view.
     */
    private void onActivitiesLoaded(QuerySnapshot documentSnapshots, FirebaseFirestoreException e) {
        if(documentSnapshots == null) return;

        DocumentSnapshot lastVisible;

        activitiesAdapter.setActivities(new ActivityFeedParser(getApplicationContext(), getUserId()).parseActivities(documentSnapshots));
        activitiesAdapter.notifyDataSetChanged();
        activitiesList.smoothScrollToPosition(0);

        if (documentSnapshots.size() == 20) {
            lastVisible = documentSnapshots.getDocuments().get(documentSnapshots.size() - 1);
        }
    }

    /**
     * While the comment field has focus, the parent is asked not to intercept its touches so the
     * field keeps its drags; a mouse scroll event gives interception back and is consumed.
     * Returning false lets the field handle every other event itself.
     */
    private boolean onCommentTouch(View v, MotionEvent event) {
        if (messageEditText.hasFocus()) {
            v.getParent().requestDisallowInterceptTouchEvent(true);
            if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_SCROLL) {
                v.getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            }
        }
        return false;
    }

    private void onSendClicked(View v) {
        submitComment();
    }

    /**
     * A blank or whitespace-only comment only shows a toast. Otherwise each tag becomes a user
     * mention with its id, name and span offsets, read from the field's text before trimming,
     * while the saved value is the trimmed text. The field is cleared as soon as the save is
     * started, without waiting for it to finish.
     */
    private void submitComment() {
        hideKeyboard();
        if (!messageEditText.getText().toString().trim().equals("")) {
            List<TagSpan> taggedUsers = messageEditText.getTaggedUsers();
            CommentedActivities.Data data = new CommentedActivities.Data();
            data.setNewValue(messageEditText.getText().toString().trim());
            List<CommentedActivities.Data.Mention> mentionList = new ArrayList<>();
            for (TagSpan taggedUser : taggedUsers) {
                mentionList.add(new CommentedActivities.Data.Mention("user", taggedUser.getTag().getId(),
                        taggedUser.getTag().getName(), messageEditText.getText().getSpanStart(taggedUser), messageEditText.getText().getSpanEnd(taggedUser)
                        ));
            }
            data.setMentions(mentionList);
            Task taskObj = null;
            Project projectObj = null;
            // A task comment carries its project only when the screen was opened from a project; a
            // project comment carries just the project.
            if (isTask) {
                taskObj = new Task(itemId, itemName);
                if (fromProject) {
                    projectObj = new Project(projectId, projectName);
                }
            } else {
                projectObj = new Project(itemId, itemName);
            }

            if (isTask) {
                saveActivity(buildActivityMap("commented", "added", data, "task", projectObj, taskObj));
            } else {
                saveActivity(buildActivityMap("commented", "added", data, "project", projectObj, taskObj));
            }
            messageEditText.setText("");
        } else {
            Toast.makeText(this, R.string.empty_comment, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void setUpToolbar() {
        super.setUpToolbar();

        FontProvider typefaces = appearance.themeCache;
        messageEditText.setTypeface(typefaces.getRegularFont());

        contentHelper.setStyledTitle(getString(R.string.activities));
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null && messageEditText != null) {
            imm.hideSoftInputFromWindow(messageEditText.getWindowToken(), 0);
        }
    }

    @Override
    public void onBackPressed() {
        // A back press first closes an open suggestions list and leaves the screen only when the
        // list is empty.
        if (suggestionsList.getAdapter().getItemCount() > 0) {
            messageEditText.hideSuggestions();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Order matters. messageEditText must be found before setUpToolbar sets its typeface, and the
     * adapter must exist before loadActivities, whose callback fills it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run first because it reads isReadOnly from the intent, which is
        // checked below.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_projects_activities_list);
        isTask = getIntent().getBooleanExtra("isTask", false);
        itemId = getIntent().getStringExtra("_id");
        itemName = getIntent().getStringExtra("name");
        fromProject = getIntent().getBooleanExtra("from_project", false);
        allUsers = getIntent().getParcelableArrayListExtra("all_users");
        if (fromProject) {
            projectId = getIntent().getStringExtra("projectId");
            projectName = getIntent().getStringExtra("project_name");
        }


        toolbar = findViewById(R.id.tool_bar);
        suggestionsList = findViewById(R.id.suggestions_list1);


        messageEditText = findViewById(R.id.messageEditText);
        messageEditText.setAccountIds(accountDetails.optString("accountId"), accountDetails.optString("userId"));

        // Passing the layout's list selects inline mode, so no floating view is inflated.
        messageEditText.setupSuggestions(suggestionsList, null);

        messageEditText.setUsers(!isTask, projectId, itemId, allUsers);

        activitiesList = findViewById(R.id.activitiesList);
        enterMessageLayout = findViewById(R.id.enter_message_layout);

        setUpToolbar();

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // Reverse layout puts position 0 at the bottom; with the newest-first query this shows the
        // newest entry last, as in a chat.
        linearLayoutManager.setReverseLayout(true);
        linearLayoutManager.setStackFromEnd(true);
        activitiesList.setLayoutManager(linearLayoutManager);
        // Read-only screens hide the whole input area and never attach the touch handler.
        if (isReadOnly) {
            enterMessageLayout.setVisibility(View.GONE);
        } else {
            enterMessageLayout.setVisibility(View.VISIBLE);

            messageEditText.setOnTouchListener((v, event) ->
                            onCommentTouch(v, event)
            );

        }

        sendButton = findViewById(R.id.sendBtn);
        sendButton.setOnClickListener(v ->
                        onSendClicked(v)
            );

        activitiesAdapter = new ActivitiesAdapter(this);
        activitiesList.setAdapter(activitiesAdapter);

        loadActivities();
    }

    @Override
    protected void onDestroy() {
        if (activitiesRegistration != null) {
            // Removing the registration stops snapshot callbacks once the screen is gone.
            activitiesRegistration.remove();
            activitiesRegistration = null;
        }
        super.onDestroy();
    }
}
