/*
 * Shows one comment thread: the comments on a feed post or, when the appComment extra is set, the
 * discussion on an app report. Comments come from a server and a local cache, and new ones can be
 * posted, edited and deleted. Every path works on the adapter's comments JSONArray: fetch replaces
 * it, load-more prepends older pages, and posts, edits and deletes change rows in place. Each then
 * calls notifyDataSetChanged, and most also write the array back to the database with
 * saveCachedComments. Network calls go through PostToServerTask with a PostCallback, and the
 * comment count and the caller's row position are handed back through setResultIntent.
 */
package mobi.calrono.app.feeds;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.feeds.tagview.TaggableEditText;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.helpers.OfflineAction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedCommentsActivity extends FeedBaseActivity {
    /**
     * Owns the comments JSONArray that this activity both replaces wholesale and mutates in place;
     * it is kept oldest-first, so index 0 is the load-more cursor and the end is the newest
     * comment.
     */
    FeedCommentsAdapter commentAdapter;
    public String feedType;
    public String source;
    public String sourceId;
    public View emptyView;
    /**
     * Read from the intent; together with disabled it hides the input bar and divider in
     * updateFooterVisibility.
     */
    boolean closed;

    /**
     * Shown in the toolbar as titleText + count + ")"; seeded from the intent, overwritten by the
     * server's total_count on fetch, raised on each local new post, lowered on each confirmed
     * delete, and returned to the caller.
     */
    int commentCount;
    ListView commentList;
    ImageView sendButton;
    TaggableEditText commentInput;
    RelativeLayout bottomLayout;
    RecyclerView suggestionsList;
    View headerView;

    String feedId;
    SwipeRefreshLayout swipeRefresh3;
    RelativeLayout loadMoreButton;
    ProgressBar loadingIndicator;
    TextView loadMoreText;
    View divider;
    /**
     * Taken from the intent and echoed back unchanged in setResultIntent so the calling screen can
     * find the row it opened.
     */
    int position = 0;
    boolean disabled = false;
    /**
     * Set when a fetch returns everything or nothing, or a load-more page comes back empty; while
     * true the load-more button does no request.
     */
    boolean noMoreComments = false;
    String ownerId;
    String appId;
    /**
     * True from the start of fetchComments until its callback runs; the runnable posted in
     * onCreate reads it to decide whether to show the refresh spinner.
     */
    boolean loading = true;
    String reportId;
    String titleText;

    /**
     * Built by buildUrls; for feed comments the first comment's _id is appended to it as a path
     * segment, for app comments it is used as is with the id in the body.
     */
    String previousCommentsUrl;
    String fetchUrl;
    private String postUrl;

    /**
     * Maps each locally generated temp_id to the comment object built for it in postComment; the
     * post callback copies the server _id into the matching entry.
     */
    public HashMap<String, JSONObject> pendingComments = new HashMap<>();
    /**
     * 1 for feed comments and 2 for app comments; used for fetch and load-more requests, while
     * posts and edits always pass 2.
     */
    int requestType;
    boolean appComment = false;
    String editingCommentId;
    /**
     * onActivityResult only handles results that come back with this request code and RESULT_OK.
     */
    public int editRequestCode = 2;
    /**
     * Passed to setResult by setResultIntent; inside onActivityResult the parameter of the same
     * name hides this field.
     */
    static int resultCode = 1;

    /**
     * Filled only when the activity is opened with a pushData extra; the feed id is then read from
     * its _id.
     */
    JSONObject pushPayload;

    // ── Helpers ───────────────────────────────────────────────────────────────

    private void addAccountFields(JSONObject data) {
        // Stamps the account, user, app and report ids onto a request body; used by every post,
        // and by fetch and load-more only for app comments.
        CalronoHelper.putSafe(data, "accountId", accountDetails.optString("accountId"));
        CalronoHelper.putSafe(data, "userId", accountDetails.optString("userId"));
        CalronoHelper.putSafe(data, "appId", appId);
        CalronoHelper.putSafe(data, "_id", reportId);
    }

    // ── Lifecycle helpers ─────────────────────────────────────────────────────

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run first: the disabled check below needs appComment, and the view, URL and adapter
        // setup all read feedId, source and the other extras.
        readIntentExtras();
        // Only feed comments obey the account's feeds-disabled setting; returning before
        // setContentView means no view lookup runs on a finishing activity.
        if (!appComment && DocumentHelper.hasFeedsDisabled(getApplicationContext(), getAccountId())) {
            finish();
            return;
        }

        setContentView(R.layout.activity_feed_comment);
        toolbar = findViewById(R.id.tool_bar);
        AppDatabase.getInstance(getApplicationContext());
        // Order matters: initViews creates headerView, bottomLayout and commentList, which the
        // footer and adapter setup use, and resolveTitle must set titleText before the toolbar
        // title is built from it.
        initViews();
        updateFooterVisibility();
        setupAdapter();
        buildUrls();
        resolveTitle();
        setupToolbar(titleText + commentCount + ")", this::handleNavigationClick);

        // With no connection, only the cached comments loaded by setupAdapter are shown and no
        // request is made.
        if (NetworkUtils.isConnected(getApplicationContext())) {
            fetchComments();
            // Posted so it runs after layout; it reads loading at that later moment, so a fetch
            // that already finished leaves the spinner off.
            swipeRefresh3.post(new Runnable() {
                @Override public void run() {
                    if (loading) {
                        swipeRefresh3.setRefreshing(true);
                    } else {
                        swipeRefresh3.setRefreshing(false);
                    }
                }
            });
        } else {
            Toast.makeText(getApplicationContext(),
                R.string.network_not_available, Toast.LENGTH_LONG).show();
        }

        // Pull-to-refresh re-runs the first-page fetch, which replaces the whole list including
        // any older pages loaded before.
        swipeRefresh3.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() { fetchComments(); }
        });

        // The send button always posts a new comment: empty commentId and delete false.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { postComment("", false); }
        });

        loadMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Paging needs at least one loaded comment to use as the cursor; otherwise the
                // header is turned into a disabled "No comments yet" label.
                if (commentAdapter.comments.length() > 0 && !noMoreComments) {
                    loadingIndicator.setVisibility(View.VISIBLE);
                    loadMoreButton.setEnabled(false);
                    loadMoreText.setText(R.string.loading);
                    // The oldest loaded comment's _id marks where the previous page starts; feed
                    // requests carry it only in the URL and send no data body.
                    String firstCommentId = commentAdapter.comments.optJSONObject(0).optString("_id");
                    JSONObject payload = new JSONObject();
                    JSONObject request = new JSONObject();
                    if (appComment) {
                        CalronoHelper.putSafe(payload, "sequence", firstCommentId);
                        addAccountFields(payload);
                        CalronoHelper.putSafe(request, "url", previousCommentsUrl);
                        CalronoHelper.putSafe(request, "data", payload);
                    } else {
                        CalronoHelper.putSafe(request, "url", previousCommentsUrl + firstCommentId + "/");
                    }
                    new PostToServerTask(getApplicationContext(), new PostCallback() {
                        @Override
                        public void onResult(String response, int statusCode) {
                            if (statusCode != 200) {
                                loadMoreText.setText("Previous Comments");
                                loadMoreButton.setEnabled(true);
                            } else {
                                JSONObject json = CalronoHelper.parseJson(response);
                                if (json.optBoolean("success")) {
                                    JSONArray commentsArray = json.optJSONArray("result");
                                    // Walks the page backwards and prepends each item so the
                                    // server's order is kept: page [a,b] on list [c] gives [b,c]
                                    // then [a,b,c].
                                    for (int i = commentsArray.length() - 1; i >= 0; i--) {
                                        commentAdapter.comments =
                                                CalronoHelper.prependToArray(commentAdapter.comments,
                                                        commentsArray.optJSONObject(i));
                                    }
                                    // Keeps the same comment on screen after inserting rows above
                                    // it: with first visible index 3 and 10 new comments the list
                                    // jumps to 3 + 10 + 1 = 14. The child's top offset is read
                                    // before notifyDataSetChanged rebuilds the views, then 50dp is
                                    // added to it.
                                    int savedPosition = commentList.getFirstVisiblePosition() + commentsArray.length() + 1;
                                    View firstVisibleChild = commentList.getChildAt(0);
                                    int topOffset = (firstVisibleChild != null) ? firstVisibleChild.getTop() : 0;
                                    commentAdapter.notifyDataSetChanged();
                                    commentList.setSelectionFromTop(savedPosition,
                                            topOffset + CalronoHelper.dpToPx(50, FeedCommentsActivity.this));
                                    // An empty page means the start of the thread was reached, so
                                    // the header button is hidden for good.
                                    if (commentsArray.length() == 0) {
                                        loadMoreButton.setVisibility(View.GONE);
                                        noMoreComments = true;
                                    } else {
                                        loadMoreText.setText("Previous Comments");
                                        loadMoreButton.setEnabled(true);
                                    }
                                    // The merged list, older page included, replaces the cached
                                    // copy.
                                    saveCachedComments();
                                } else {
                                    loadMoreText.setText("Previous Comments");
                                    loadMoreButton.setEnabled(true);
                                }
                            }
                            // Runs for every outcome, so the loader never stays visible after a
                            // reply.
                            loadingIndicator.setVisibility(View.INVISIBLE);
                        }
                    }, requestType, accountDetails.optString("accountId")).execute(request);
                } else {
                    loadMoreText.setText("No comments yet");
                    loadMoreText.setTextColor(Color.parseColor("#323232"));
                    loadMoreButton.setEnabled(false);
                }
            }
        });
    }

    private void readIntentExtras() {
        // Missing extras fall back to 0, false or null; source and source_id stay null unless
        // present.
        position = getIntent().getIntExtra("position", 0);
        commentCount = getIntent().getIntExtra("comment_count", 0);
        disabled = getIntent().getBooleanExtra("disabled", false);
        appComment = getIntent().getBooleanExtra("appComment", false);
        appId = getIntent().getStringExtra("appId");
        reportId = getIntent().getStringExtra("reportId");
        feedType = getIntent().getStringExtra("type");
        closed = getIntent().getBooleanExtra("closed", false);
        if (getIntent().hasExtra("source")) source = getIntent().getStringExtra("source");
        if (getIntent().hasExtra("source_id")) sourceId = getIntent().getStringExtra("source_id");
        // A push payload takes precedence over the plain _id extra as the source of the feed id.
        if (getIntent().getStringExtra("pushData") != null) {
            pushPayload = CalronoHelper.parseJson(getIntent().getStringExtra("pushData"));
            feedId = pushPayload.optString("_id");
        } else {
            feedId = getIntent().getStringExtra("_id");
        }
    }

    private void initViews() {
        // Inflated without a parent because it is later attached to the list with addHeaderView;
        // its button, loader and text live inside it.
        headerView = getLayoutInflater().inflate(R.layout.feed_comments_header, null);
        headerView.setVisibility(View.GONE);
        emptyView = findViewById(R.id.empty);
        sendButton = findViewById(R.id.sendButton);
        commentList = findViewById(R.id.commentList);
        commentInput = findViewById(R.id.commentText);
        bottomLayout = findViewById(R.id.bottomLayout);
        suggestionsList = findViewById(R.id.suggestions_list1);
        swipeRefresh3 = findViewById(R.id.swipe_refresh_layout);
        getLayoutInflater().inflate(R.layout.feed_footer_loader, null);
        loadMoreButton = headerView.findViewById(R.id.button);
        loadingIndicator = headerView.findViewById(R.id.loader);
        loadMoreText = headerView.findViewById(R.id.tvLoader);
        divider = findViewById(R.id.line);
        // Mention search is scoped to the current account and user; group and channel sources pass
        // no search key, events use "event_mention_users", and other sources keep the defaults.
        commentInput.setSearchContext(accountDetails.optString("accountId"), accountDetails.optString("userId"));
        if (source != null && (source.equals("group") || source.equals("channel"))) {
            commentInput.updateSearchParams(source, null, sourceId);
        } else if (source != null && source.equals("event")) {
            commentInput.updateSearchParams(source, "event_mention_users", sourceId);
        }
        // onBackPressed reads this list's adapter to decide whether back closes the suggestions
        // first.
        commentInput.attachSuggestions(suggestionsList, null);
    }

    private void handleNavigationClick(View v) {
        // The result is set before either branch so the caller gets the current count whether the
        // screen closes now or after the discard dialog.
        setResultIntent();

        if (commentInput.getText().toString().trim().equals("")) {
            finish();
        } else {
            FeedViewUtils.showDiscardDialog(this);
        }
    }

    private void setupAdapter() {
        // Initialize with an empty JSONArray (builds the adapter immediately).
        JSONArray comments = new JSONArray();
        if (appComment) {
            commentAdapter = new FeedCommentsAdapter(this, new JSONArray());
        } else {
            comments = AppDatabase.getInstance(getApplicationContext()).getFeedComments(feedId);
            commentAdapter = new FeedCommentsAdapter(this, comments);
        }
        // This appears at the top
        commentList.post(new Runnable() {
            @Override
            public void run() {
                commentList.addHeaderView(headerView);
            }
        });

        commentList.setAdapter(commentAdapter);
        // Scrolls to the end of the list so the newest cached comment is in view.
        if (comments != null) {
            commentList.setSelection(comments.length());
        }
    }

    private void resolveTitle() {
        if (appComment) {
            titleText = getString(R.string.discussions_title);
        } else {
            titleText = getString(R.string.comments_title);
        }
    }

    private void buildUrls() {
        if (appComment) {
            // App comments use one endpoint for both the first page and older pages; the
            // older-page request differs only by the sequence value in its body.
            fetchUrl = AppConstants.baseUrl + "calrono/get-workflow-actions/";
            postUrl = AppConstants.baseUrl + "calrono/workflow-action/";
            requestType = 2;
            previousCommentsUrl = AppConstants.baseUrl + "calrono/get-workflow-actions/";
        } else {
            // Feed URLs nest account, user and feed id; reads go to .../comments/ and writes to
            // .../comment/.
            fetchUrl = AppConstants.baseUrl + "feeds/" + accountDetails.optString("accountId") + "/"
                    + accountDetails.optString("userId") + "/" + feedId + "/comments/";
            previousCommentsUrl = AppConstants.baseUrl + "feeds/" + accountDetails.optString("accountId") + "/"
                    + accountDetails.optString("userId") + "/" + feedId + "/comments/";
            postUrl = AppConstants.baseUrl + "feeds/" + accountDetails.optString("accountId") + "/"
                    + accountDetails.optString("userId") + "/" + feedId + "/comment/";
            requestType = 1;
        }
    }

    private void updateFooterVisibility() {
        // The header stays hidden until a fetch reply decides which of its three states to show.
        headerView.setVisibility(View.GONE);
        if (disabled || closed) {
            bottomLayout.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        } else {
            bottomLayout.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        }
    }

    // ── @Override methods ─────────────────────────────────────────────────────

    @Override
    public String getScreenName() {
        return AppConstants.ModuleKeys.feedsModule;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Rebuilds the styled title from the current count whenever the menu is created.
        getContentHelper().setStyledTitle(titleText + String.valueOf(commentCount) + ")");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The editor returns the edited comment's list position and its new JSON; the edit is sent
        // to .../comment/<id>/ for that row's _id.
        if (requestCode == editRequestCode && resultCode == RESULT_OK) {
            final int position = data.getIntExtra("position", 0);
            final JSONObject payload = CalronoHelper.parseJson(data.getStringExtra("data"));

            if (payload != null) {
                final JSONObject currentComment = commentAdapter.comments.optJSONObject(position);
                JSONObject editRequest = new JSONObject();
                CalronoHelper.putSafe(editRequest, "data", payload);
                editingCommentId = currentComment.optString("_id");
                CalronoHelper.putSafe(
                    editRequest,
                    "url",
                    AppConstants.baseUrl
                        + "feeds/"
                        + accountDetails.optString("accountId")
                        + "/"
                        + accountDetails.optString("userId")
                        + "/"
                        + feedId
                        + "/comment/"
                        + editingCommentId
                        + "/"
                );
                new PostToServerTask(getApplicationContext(), new PostCallback() {
                    @Override
                    public void onResult(String response, int statusCode) {
                        if (statusCode == 200) {
                            JSONObject apiResponse = CalronoHelper.parseJson(response);
                            if (apiResponse.optBoolean("success")) {
                                // On success the whole row at position is replaced by the editor's
                                // payload, not merged with the old fields, and the cache is
                                // rewritten.
                                CalronoHelper.setArrayAt(commentAdapter.comments, payload, position);
                                commentAdapter.notifyDataSetChanged();
                                saveCachedComments();
                            }
                        }
                    }
                }, 2, accountDetails.optString("accountId")).execute(editRequest);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press only dismisses open mention suggestions; leaving is handled on a
        // later press.
        if (suggestionsList.getAdapter().getItemCount() > 0) {
            commentInput.clearSuggestions();
        } else {
            setResultIntent();
            // Leaving with unsent text shows the discard dialog instead of closing.
            if (commentInput.getText().toString().trim().equals("")) {
                super.onBackPressed();
            } else {
                FeedViewUtils.showDiscardDialog(this);
            }
        }
    }

    // Method to post comment to server
    public void postComment(String commentId, final boolean delete) {
        if (NetworkUtils.isConnected(getApplicationContext())) {
            try {
                // Empty text is rejected only for non-delete requests, so a delete can be sent
                // with an empty input box.
                if (commentInput.getText().toString().trim().equalsIgnoreCase("") && !delete) {
                    Toast.makeText(getApplicationContext(), "Comment is empty", Toast.LENGTH_LONG).show();
                } else {
                    Editable e = commentInput.getText();
                    JSONArray taggedUsersJson = FeedViewUtils.getTaggedUsersJson(commentInput);
                    // Re-decode the comment text as utf-8
                    byte[] p = commentInput.getText().toString().getBytes();
                    String text = e.toString();
                    try {
                        text = new String(p, "utf-8");
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    }
                    // The temp_id ties together the local row, the request body, the
                    // pendingComments entry and the server reply that later supplies the real _id.
                    final String temp_id = AppDatabase.getInstance(getApplicationContext()).generateUuid();
                    final JSONObject dataToSend = new JSONObject();
                    final JSONObject dataToServer = new JSONObject();
                    final JSONObject commentToSave = new JSONObject();

                    // Tags are only attached when at least one user was tagged.
                    if (taggedUsersJson != null && taggedUsersJson.length() != 0) {
                        dataToSend.put("tags", taggedUsersJson);
                        commentToSave.put("tags", taggedUsersJson);
                    }
                    addAccountFields(dataToSend);
                    // A non-empty commentId marks the request as acting on an existing comment;
                    // with delete set it becomes a delete request.
                    if (commentId != null && !commentId.equals("")) {
                        CalronoHelper.putSafe(dataToSend, "commentId", commentId);
                    }
                    if (delete) {
                        CalronoHelper.putSafe(dataToSend, "action", OfflineAction.DELETE);
                    }
                    commentToSave.put("temp_id", temp_id);
                    dataToSend.put("temp_id", temp_id);
                    dataToSend.put("comment", text);

                    dataToServer.put("url", postUrl);
                    dataToServer.put("data", dataToSend);

                    // The reply is read three ways: updated rewrites a row's text, deleted removes
                    // a row, and anything else is a new comment whose server _id is written into
                    // the local row.
                    new PostToServerTask(getApplicationContext(), new PostCallback() {
                        @Override
                        public void onResult(String response, int statusCode) {
                            if (statusCode == 200) {
                                JSONObject output = CalronoHelper.parseJson(response);
                                if (output.optBoolean("success")) {
                                    if (output.optBoolean("updated")) {
                                        new UpdateCommentTask(output.optJSONObject("result").optString("comment")).execute(output.optJSONObject("result").optString("_id"));
                                    } else if (output.optBoolean("deleted")) {
                                        new DeleteCommentTask().execute(output.optString("comment_id"));
                                    } else {
                                        // Searches from the end because a freshly posted comment
                                        // was appended last, and stops at the first row carrying
                                        // the same temp_id.
                                        for (int i = commentAdapter.comments.length() - 1; i >= 0; i--) {
                                            if (commentAdapter.comments.optJSONObject(i).optString("temp_id").equals(temp_id)) {
                                                CalronoHelper.putSafe(commentAdapter.comments.optJSONObject(i), "_id", output.optJSONObject("result").optString("_id"));
                                                commentAdapter.notifyDataSetChanged();
                                                break;
                                            }
                                        }
                                        // The pending entry is found by the temp_id echoed back in
                                        // the result and gets the same server _id.
                                        CalronoHelper.putSafe(pendingComments.get(output.optJSONObject("result").optString("temp_id")), "_id", output.optJSONObject("result").optString("_id"));
                                        saveCachedComments();
                                    }
                                }
                            }
                        }
                    }, 2, accountDetails.optString("accountId")).execute(dataToServer);


                    // The local copy is built after the request is sent; createdAt uses the
                    // day-month-year hour:minute:second pattern in US locale.
                    Date date = new Date();
                    // Uses the raw input text, read before the input is cleared further down.
                    CalronoHelper.putSafe(commentToSave, "comment", commentInput.getText().toString());
                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
                    String formattedDate = sdf.format(date);
                    CalronoHelper.putSafe(commentToSave, "createdAt", formattedDate);
                    // The owner is built from the current account and flagged isNewComment so the
                    // adapter can tell it apart.
                    CalronoHelper.putSafe(commentToSave, "owner", FeedViewUtils.buildUserJson(getApplicationContext(), accountDetails.optString("accountId")));
                    CalronoHelper.putSafe(commentToSave.optJSONObject("owner"), "isNewComment", true);

                    // Only plain new comments are appended and counted at once; edits and deletes
                    // change the list only when the server reply arrives.
                    if (!delete && commentId.equals("")) {
                        commentAdapter.comments.put(commentToSave);
                        commentCount++;
                    }
                    pendingComments.put(temp_id, commentToSave);
                    // The adapter's refreshPending flag is cleared before this redraw, and
                    // scheduleRefreshReset is called once the input is cleared.
                    commentAdapter.refreshPending = false;
                    commentAdapter.notifyDataSetChanged();
                    commentList.setSelection(commentAdapter.comments.length());
                    // Once the first comment exists, the header's "No comments yet" button is
                    // hidden.
                    if (commentCount == 1) {
                        loadMoreButton.setVisibility(View.GONE);
                    }
                    toolbar.setTitle(titleText + String.valueOf(commentCount) + ")");
                    commentInput.setText("");
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Closes the keyboard after sending so the updated list is visible.
                    imm.hideSoftInputFromWindow(commentInput.getApplicationWindowToken(), 0);
                    commentAdapter.scheduleRefreshReset();
                }
            } catch (JSONException e) {
                // A JSONException from building the bodies is only logged; no request or local
                // change is made for that attempt.
                e.printStackTrace();
            }
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
        }
    }

    // Fetches the comments from the server
    public void fetchComments() {
        try {
            loading = true;
            JSONObject payload = new JSONObject();
            JSONObject request = new JSONObject();
            payload.put("comment", "");
            request.put("url", fetchUrl);
            if (appComment) addAccountFields(payload);
            request.put("data", payload);
            new PostToServerTask(getApplicationContext(), new PostCallback() {
                @Override
                public void onResult(String response, int statusCode) {
                    loading = false;
                    if (statusCode == 200) {
                        JSONObject json = CalronoHelper.parseJson(response);
                        if (json.optBoolean("success")) {
                            // Replaces rather than merges, so older pages loaded earlier are
                            // dropped until load-more is used again.
                            commentAdapter.comments = json.optJSONArray("result");
                            commentAdapter.notifyDataSetChanged();
                            swipeRefresh3.setRefreshing(false);
                            commentList.setSelection(commentAdapter.comments.length());
                            noMoreComments = false;
                            // Three header states follow. With no comments the header shows a
                            // disabled "No comments yet". When total_count equals the page size
                            // everything is loaded and the header is hidden. Otherwise "Previous
                            // Comments" is enabled: total 25 with 10 returned leaves 15 to page
                            // in.
                            commentCount = json.optInt("total_count", 0);
                            if (commentAdapter.comments.length() == 0) {
                                noMoreComments = true;
                                loadMoreText.setText("No comments yet");
                                loadMoreText.setTextColor(Color.parseColor("#323232"));
                                headerView.setVisibility(View.VISIBLE);
                                loadMoreButton.setVisibility(View.VISIBLE);
                                // the loadMoreButton is still visible
                                // but we disable the button for no action
                                // because there are no more pages
                                loadMoreButton.setEnabled(false);
                            } else if (commentCount == json.optJSONArray("result").length()) {
                                // there are no more comments at all!
                                noMoreComments = true;
                                headerView.setVisibility(View.GONE);
                                loadMoreButton.setVisibility(View.GONE);
                            } else {
                                headerView.setVisibility(View.VISIBLE);
                                loadMoreButton.setVisibility(View.VISIBLE);
                                loadMoreButton.setEnabled(true);
                                loadMoreText.setText("Previous Comments");
                            }
                            ownerId = json.optString("owner_id");
                            toolbar.setTitle(titleText + String.valueOf(commentCount) + ")");
                            saveCachedComments();
                            // The server can close commenting on the thread, which hides the input
                            // bar even if the intent allowed it.
                            if (json.optBoolean("disabled")) {
                                bottomLayout.setVisibility(View.GONE);
                            }
                        } else {
                            // A failure that carries a reason shows it and closes the screen with
                            // RESULT_CANCELED; without a reason only the spinner stops.
                            if (json.has("reason")) {
                                Toast.makeText(getApplicationContext(), json.optString("reason"), Toast.LENGTH_LONG).show();
                                setResult(Activity.RESULT_CANCELED);
                                finish();
                            }
                            swipeRefresh3.setRefreshing(false);
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "Error in loading comments", Toast.LENGTH_LONG).show();
                        swipeRefresh3.setRefreshing(false);
                    }
                }
            }, requestType, accountDetails.optString("accountId")).execute(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands back the count, row position, feed id and type; appId and reportId are added only when
     * non-empty.
     */
    public void setResultIntent() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("comment_count", commentCount);
        resultIntent.putExtra("position", position);
        resultIntent.putExtra("_id", feedId);
        resultIntent.putExtra("type", feedType);
        if (appId != null && !appId.equals("")) resultIntent.putExtra("appId", this.appId);
        if (reportId != null && !reportId.equals("")) resultIntent.putExtra("reportId", this.reportId);
        setResult(resultCode, resultIntent);
    }

    /**
     * Synchronized on the activity; it stores the whole current list as JSON text under feedId,
     * replacing what was cached there.
     */
    public synchronized void saveCachedComments() {
        AppDatabase.getInstance(getApplicationContext()).saveFeedComment(feedId, commentAdapter.comments.toString());
    }

    /**
     * Removes a server-confirmed deleted comment; the background step only passes the id through,
     * so the work happens in onPostExecute on the main thread.
     */
    public class DeleteCommentTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... comment_id) {
            return comment_id[0];
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Removes only the first row whose _id matches, ignoring case.
            for (int i = 0; i < commentAdapter.comments.length(); i++) {
                if (commentAdapter.comments.optJSONObject(i).optString("_id").equalsIgnoreCase(result)) {
                    List<Integer> indices = new ArrayList<>();
                    indices.add(i);
                    commentAdapter.comments = CalronoHelper.excludeIndices(indices, commentAdapter.comments);
                    break;
                }
            }
            commentAdapter.refreshPending = false;
            // commentCount goes down by one for each confirmed delete; at zero the header's
            // load-more button shows again as "No comments yet".
            commentCount--;
            if (commentCount == 0) {
                loadMoreButton.setVisibility(View.VISIBLE);
                loadMoreText.setText("No comments yet");
                loadMoreText.setTextColor(Color.parseColor("#323232"));
            }
            toolbar.setTitle(titleText + String.valueOf(commentCount) + ")");
            commentAdapter.scheduleRefreshReset();
            commentAdapter.notifyDataSetChanged();

        }
    }

    /**
     * Applies a server-confirmed edit by replacing just the comment text of the matching row,
     * leaving its other fields as they were.
     */
    class UpdateCommentTask extends AsyncTask<String, Void, String> {
        String commentText;

        UpdateCommentTask(String comment) {
            this.commentText = comment;
        }

        @Override
        protected String doInBackground(String... comment_id) {
            return comment_id[0];
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            for (int i = 0; i < commentAdapter.comments.length(); i++) {
                // Matches on _id ignoring case and stops at the first match.
                if (commentAdapter.comments.optJSONObject(i).optString("_id").equalsIgnoreCase(result)) {
                    CalronoHelper.putSafe(commentAdapter.comments.optJSONObject(i), "comment", commentText);
                    break;
                }
            }
            commentAdapter.refreshPending = false;
            commentAdapter.notifyDataSetChanged();
            commentAdapter.scheduleRefreshReset();
        }
    }
}
