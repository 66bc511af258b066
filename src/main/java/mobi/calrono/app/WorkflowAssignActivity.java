/*
 * Lets the user pick a person for a workflow stage and add a comment, then returns the choice to
 * the caller. In list mode a debounced search box reloads the assignable people from the server
 * into AssignListAdapter. Tapping a row switches to the comment view for that person. The
 * "toolbarAction" extra decides the flow: 4 goes straight to the comment view with no person, 2
 * and 3 send a person's id, 3 adds "forward" and 4 adds "close". Done returns a stageAction JSON
 * string with RESULT_OK, together with the "linked_page" extra passed back unchanged.
 */
package mobi.calrono.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.feeds.PostCallback;
import mobi.calrono.app.feeds.PostToServerTask;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.CircularImageView;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkflowAssignActivity extends AppCompatActivity {

    AssignListAdapter adapter;
    ListView assignList;
    private String linkedPage;
    EditText commentInput;
    EditText searchInput;
    LinearLayout selectedView;
    TextView selectedNameText;
    JSONObject selectedUser;
    RelativeLayout commentSection;
    private String stageId;
    RelativeLayout searchSection;
    ImageView backButton;
    ProgressBar searchProgress;
    ProgressBar progressBar;
    ImageView doneButton;
    ImageView searchClearButton;
    ImageView closeButton;
    TextView titleText;
    private int actionType;
    /**
     * True while the person list is shown. navigateBack finishes the activity when this is true
     * and returns to the list when it is false.
     */
    boolean listMode = true;
    /**
     * Holds the latest list request, so the next load can cancel it before starting its own.
     */
    PostToServerTask pendingRequest;

    private void showListMode() {
        commentSection.setVisibility(View.GONE);
        selectedView.setVisibility(View.GONE);
        assignList.setVisibility(View.VISIBLE);
        listMode = true;
        searchSection.setVisibility(View.VISIBLE);
        doneButton.setVisibility(View.INVISIBLE);
    }

    /**
     * A null person hides the person panel and shows the title instead. Action 4 takes this path.
     */
    private void showSelectedUser(JSONObject jsonObject) {
        commentSection.setVisibility(View.VISIBLE);
        assignList.setVisibility(View.GONE);
        listMode = false;
        searchSection.setVisibility(View.GONE);
        doneButton.setVisibility(View.VISIBLE);
        if (jsonObject != null) {
            selectedView.setVisibility(View.VISIBLE);
            selectedNameText.setText(jsonObject.optString("name"));
            FeedViewUtils.bindProfilePicOnly(selectedView, jsonObject);
        } else {
            selectedView.setVisibility(View.GONE);
            titleText.setVisibility(View.VISIBLE);
        }
    }

    private void setupInitialState() {
        if (actionType != 4) {
            progressBar.setVisibility(View.VISIBLE);
            // An empty filter has neither "name" nor "seq_id", so the first load asks for everyone
            // on the stage.
            loadAssignList(new JSONObject());
            searchInput.setCursorVisible(true);
            searchInput.addTextChangedListener(searchWatcher);
            showListMode();
            doneButton.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            showListMode();
        } else {
            showSelectedUser(null);
        }
    }
    private String buildStageActionJson(String comment) {
        // The argument is a JSON string that is parsed back into an object here.
        JSONObject json = CalronoHelper.parseJson(comment);
        if (actionType == 2 || actionType == 3) {
            // For actions 2 and 3 a person must already be chosen. The person object is replaced
            // by its "_id", so {"user":{"_id":"u1","name":"A"}} becomes {"user":"u1"}.
            CalronoHelper.putSafe(json, "user", json.optJSONObject("user").optString("_id"));
        }
        if (actionType == 3) {
            CalronoHelper.putSafe(json, "action", "forward");
        } else if (actionType == 4) {
            CalronoHelper.putSafe(json, "action", "close");
        }
        // stage_id always comes from the "stage_id" extra, whatever the action.
        CalronoHelper.putSafe(json, "stage_id", this.stageId);
        return json.toString();
    }

    private Handler searchHandler = new Handler();
    private TextWatcher searchWatcher = new TextWatcher() {

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            Log.v("test",   start + "  " + count  +"  " + after);

        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

            // Debounce: only search once typing pauses
            searchHandler.removeCallbacksAndMessages(null);
            // Each text change drops the pending search and schedules a new one. Typing "abc"
            // within 400 ms therefore runs one search for "abc", 400 ms after the last key.
            searchHandler.postDelayed(searchRunnable, 400);


            // The clear button shows only for non-blank text, so typing just spaces keeps it
            // hidden.
            if (searchInput.getText().toString().trim().length() > 0) {
                searchClearButton.setVisibility(View.VISIBLE);
            } else {
                searchClearButton.setVisibility(View.INVISIBLE);
            }

        }

        public void afterTextChanged(Editable s) {


        }

        // The runnable reads the box when it runs, so it searches the latest text. An empty box
        // still sends a "name" key holding an empty string.
        Runnable searchRunnable = new Runnable() {
            @Override
            public void run() {
                searchProgress.setVisibility(View.VISIBLE);
                JSONObject filter = new JSONObject();
                CalronoHelper.putSafe(filter, "name", searchInput.getText().toString());
                loadAssignList(filter);
            }
        };
    };

    @Override
    public void onBackPressed() {
        navigateBack();
    }
    /**
     * Going back from the comment view returns to the list and leaves selectedUser as it was.
     */
    public void navigateBack() {
        if (listMode || (actionType == 4))
            finish();
        else
            showListMode();
    }

    public void loadAssignList(JSONObject jsonObject) {
        final JSONObject postData = new JSONObject();
        final JSONObject params = new JSONObject();
        CalronoHelper.putSafe(postData, "accountId", FeedViewUtils.getCurrentAccountId(getApplicationContext()));
        CalronoHelper.putSafe(postData, "userId", FeedViewUtils.getUserId(getApplicationContext()));
        CalronoHelper.putSafe(postData, "appId", getIntent().getStringExtra("appId"));
        // Action 3 lists people for its own stage. Other actions use the "nextStageId" extra.
        if (actionType == 3) {
            CalronoHelper.putSafe(postData, "stage_id", this.stageId);
        } else {
            CalronoHelper.putSafe(postData, "stage_id", getIntent().getStringExtra("nextStageId"));
        }
        // Only one filter is sent, and "name" wins over "seq_id" when both are present.
        if (jsonObject.has("name")) {
            CalronoHelper.putSafe(postData, "name", jsonObject.optString("name"));
        } else if (jsonObject.has("seq_id")) {
            CalronoHelper.putSafe(postData, "seq_id", jsonObject.optString("seq_id"));
        }
        CalronoHelper.putSafe(params, "url", AppConstants.baseUrl + "calrono/get-assign-list/");
        CalronoHelper.putSafe(params, "data", postData);
        if (pendingRequest != null) {
            // cancel(false) asks the earlier request to stop without interrupting it, so rapid
            // searches do not stack up.
            pendingRequest.cancel(false);
        }
        pendingRequest = new PostToServerTask(getApplicationContext(), new PostCallback() {
            @Override
            public void onResult(String result, int statusCode) {
                // On a non-200 status or a body without "success", the list keeps its old rows,
                // but both spinners are hidden either way.
                if (statusCode == 200) {
                    JSONObject json = CalronoHelper.parseJson(result);
                    if (json.optBoolean("success")) {
                        JSONArray data = json.optJSONArray("result");
                        if (data != null && adapter != null) {
                            adapter.items = data;
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                searchProgress.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        }, 2);
        pendingRequest.execute(params);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workflow_assign);
        assignList = (ListView) findViewById(R.id.assignList);
        commentInput = (EditText) findViewById(R.id.comment);
        searchInput = (EditText) findViewById(R.id.search);
        backButton = (ImageView) findViewById(R.id.backBtn1);
        doneButton = (ImageView) findViewById(R.id.doneBtn1);
        closeButton  = (ImageView) findViewById(R.id.ivClose);
        searchClearButton = (ImageView) findViewById(R.id.searchClose);
        selectedNameText = (TextView) findViewById(R.id.tvSelectedName);
        selectedView = (LinearLayout) findViewById(R.id.selectedView);
        CircularImageView profilePic = (CircularImageView) findViewById(R.id.profilePic);
        searchSection = (RelativeLayout) findViewById(R.id.searchParentLayout);
        commentSection = (RelativeLayout) findViewById(R.id.commentSection);
        searchProgress = (ProgressBar) findViewById(R.id.progressBar1);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        titleText = (TextView) findViewById(R.id.title);

        // A missing extra gives -1, which follows the same list flow as actions 2 and 3.
        actionType = getIntent().getIntExtra("toolbarAction", -1);
        stageId = getIntent().getStringExtra("stage_id");
        linkedPage = getIntent().getStringExtra("linked_page");


        // The adapter exists before setupInitialState starts the first load, whose callback writes
        // into it.
        adapter = new AssignListAdapter(this, new JSONArray());
        assignList.setAdapter(adapter);
        setupInitialState();

        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                JSONObject stageActions = new JSONObject();
                CalronoHelper.putSafe(stageActions, "comment", commentInput.getText().toString());
                // The chosen person is stored as an object here. buildStageActionJson later swaps
                // it for its "_id" when the action needs one.
                CalronoHelper.putSafe(stageActions, "user", selectedUser);
                Intent returnIntent = new Intent();
                returnIntent.putExtra("stageAction", buildStageActionJson(stageActions.toString()));
                returnIntent.putExtra("linked_page", linkedPage);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });
        this.assignList
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent,
                                            View view, int position, long id) {
                        // The row position indexes the adapter's current items, so the person
                        // comes from the latest search results.
                        selectedUser = adapter.items.optJSONObject(position);
                        showSelectedUser(selectedUser);
                    }
                });
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                navigateBack();
            }
        });
        searchClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the watcher, which hides this button and schedules a
                // search with an empty name.
                searchInput.setText("");
            }

        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showListMode();
            }
        });
    }
}
