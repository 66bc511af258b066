package mobi.calrono.app.feeds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.landing.FeedFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Feed screen that applies results returned by child screens to the adapter's JSON list in place.
 * It also keeps the unread badge in step with notification broadcasts.
 */
public class FeedActivity extends FeedBaseActivity {

    private IntentFilter f;
    private RefreshReceiver r;
    private FeedFragment n_cont;
    private GroupStore store;

    /**
     * Upload status from a new post is shown through FeedViewUtils with the message and code.
     */
    private PostCallback postCallback() {
        return (msg, code) -> showMessage(msg, code);
    }

    /**
     * Any result other than a cancel overwrites comment_count at the returned position. The
     * position defaults to 0 and the count to 0 when the extras are missing. optJSONObject gives
     * null for an out-of-range or non-object slot, and then nothing is written.
     */
    private void applyCommentCountResult(Intent data, int resultCode) {
        if (resultCode != RESULT_CANCELED) {
            int position = data.getIntExtra("position", 0);
            if (feedAdapter.comments.optJSONObject(position) != null) {
                CalronoHelper.putSafe(feedAdapter.comments.optJSONObject(position), "comment_count", data.getIntExtra("comment_count", 0));
                feedAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Result code 2 carries a newly created post. It is inserted at the top, so the empty state is
     * hidden.
     */
    private void handleDeletedResult(Intent data, int resultCode) {
        if (resultCode == 2) {
            addNewPost(data);
            emptyStateLayout.setVisibility(View.GONE);
        }
    }

    /**
     * A deleted event drops the row at the returned position. Otherwise the like, comment and RSVP
     * counts are overwritten, and missing extras become 0 or false.
     */
    private void applyEventEditResult(Intent data, int resultCode) {
        if (resultCode != RESULT_CANCELED) {
            int position = data.getIntExtra("position", 0);
            if (data.getBooleanExtra("event_deleted", false)) {
                List<Integer> indicesToRemove = new ArrayList<>();
                indicesToRemove.add(data.getIntExtra("position", 0));
                feedAdapter.comments = CalronoHelper.excludeIndices(indicesToRemove, feedAdapter.comments);
                feedAdapter.notifyDataSetChanged();
            } else {
                if (feedAdapter.comments.optJSONObject(position) != null) {
                    CalronoHelper.putSafe(feedAdapter.comments.optJSONObject(position), "comment_count", data.getIntExtra("comment_count", 0));
                    CalronoHelper.putSafe(feedAdapter.comments.optJSONObject(position), "liked", data.getBooleanExtra("liked", false));
                    CalronoHelper.putSafe(feedAdapter.comments.optJSONObject(position), "liked_count", data.getIntExtra("liked_count", 0));

                    // An empty status leaves the row's current status in place.
                    if (!data.getStringExtra("status").equalsIgnoreCase("")) {
                        CalronoHelper.putSafe(feedAdapter.comments.optJSONObject(position), "status", data.getStringExtra("status"));
                    }

                    CalronoHelper.putSafe(feedAdapter.comments.optJSONObject(position), "invited_count", data.getIntExtra("invited_count", 0));
                    CalronoHelper.putSafe(feedAdapter.comments.optJSONObject(position), "maybe_count", data.getIntExtra("maybe_count", 0));
                    CalronoHelper.putSafe(feedAdapter.comments.optJSONObject(position), "going_count", data.getIntExtra("going_count", 0));
                    feedAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Posts the returned audio URI as a string to feeds/audio/. With no data URI the request still
     * goes out with an empty audio object. The reply is only logged.
     */
    private void uploadAudio(Intent data) {
        JSONObject audioData = new JSONObject();
        JSONObject finalData = new JSONObject();
        Uri uri = data.getData();
        if (uri != null) {
            CalronoHelper.putSafe(audioData, "audio", uri.toString());
        }
        CalronoHelper.putSafe(finalData, "url", AppConstants.baseUrl + "feeds/audio/");
        CalronoHelper.putSafe(finalData, "data", audioData);
        new PostToServerTask(getApplicationContext(), ((msg, code) ->
                Log.v("appco", msg)), 2, getAccountId()).execute(finalData);
    }

    /**
     * Result code 1 patches posts by _id, matched case-insensitively. Disabled ones are flagged in
     * place and removed ones are dropped. When "exit" is true nothing is patched, but the list is
     * still redrawn.
     */
    private void applyDisabledRemovedPosts(Intent data, int resultCode) {
        if (resultCode == 1) {
            // These start as empty arrays, so a parse failure on either line leaves that list with
            // nothing to apply. optJSONArray can still set them to null when a key is absent,
            // hence the checks below.
            JSONArray disabledIds = new JSONArray(), removedIds = new JSONArray();
            if (!data.getBooleanExtra("exit", false)) {
                try {
                    disabledIds = new JSONObject(data.getStringExtra("data")).optJSONArray("disabled");
                    removedIds = new JSONObject(data.getStringExtra("data")).optJSONArray("removed");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (disabledIds != null) {
                    for (int i = 0; i < disabledIds.length(); i++) {
                        for (int j = 0; j < feedAdapter.comments.length(); j++) {
                            if (feedAdapter.comments.optJSONObject(j).optString("_id").equalsIgnoreCase(disabledIds.optString(i))) {
                                CalronoHelper.putSafe(feedAdapter.comments.optJSONObject(j), "disabled", Boolean.TRUE);
                            }
                        }
                    }
                }
                if (removedIds != null) {
                    for (int i = 0; i < removedIds.length(); i++) {
                        // Matching indices are collected first and removed in one pass, so indices
                        // stay valid during the scan. Each removed id rescans the already
                        // shortened list.
                        List<Integer> idx = new ArrayList<>();
                        for (int j = 0; j < feedAdapter.comments.length(); j++) {
                            if (feedAdapter.comments.optJSONObject(j).optString("_id").equalsIgnoreCase(removedIds.optString(i))) {
                                idx.add(j);
                            }
                        }
                        feedAdapter.comments = CalronoHelper.excludeIndices(idx, feedAdapter.comments);
                    }
                }

                // A returned group_id reloads that group's reaction holder from the store.
                String resource_id = data.getStringExtra("group_id");
                if (resource_id != null)
                    feedAdapter.reactionHolders.put(resource_id, store.getGroup(resource_id));
            }
            feedAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returned pollData replaces the whole item at the position. Without it, only the like and
     * comment counts are patched and the result is passed to the fragment.
     */
    private void applyPollResult(Intent data, int resultCode) {
        if (resultCode != RESULT_CANCELED) {

            int position = data.getIntExtra("position", 0);
            if (data.getStringExtra("pollData") != null) {
                try {
                    // The replacement happens only when an object already sits at the position.
                    // JSONArray.put with an index past the end would pad the array with nulls.
                    if (feedAdapter.comments.optJSONObject(position) != null)
                        feedAdapter.comments.put(position, CalronoHelper.parseJson(data.getStringExtra("pollData")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (feedAdapter.comments.optJSONObject(position) != null) {
                CalronoHelper.putSafe(feedAdapter.comments.optJSONObject(position), "comment_count", data.getIntExtra("comment_count", 0));
                CalronoHelper.putSafe(feedAdapter.comments.optJSONObject(position), "liked", data.getBooleanExtra("liked", false));
                CalronoHelper.putSafe(feedAdapter.comments.optJSONObject(position), "liked_count", data.getIntExtra("liked_count", 0));
                n_cont.handleDownloadComplete(data);
            }
            feedAdapter.notifyDataSetChanged();
        }
    }

    private void showMessage(String msg, int code) {
        FeedViewUtils.handleTempPostResponse(this, msg, code);
    }

    /**
     * Inserts the new post at the top before the server has it. The post gets a temp_id with
     * zeroed counts and is tracked under that id in pendingPosts and pendingThreads. The upload
     * then runs on its own thread. If the data extra is not valid JSON, nothing is inserted.
     */
    private void addNewPost(Intent data) {
        try {
            String temp_id = AppDatabase.getInstance(getApplicationContext()).generateUuid();
            JSONObject d = new JSONObject(data.getStringExtra("data"));
            CalronoHelper.putSafe(d.optJSONObject("data"), "temp_id", temp_id);
            CalronoHelper.putSafe(d.optJSONObject("data"), "liked_count", 0);
            CalronoHelper.putSafe(d.optJSONObject("data"), "comment_count", 0);
            pendingPosts.put(temp_id, d.optJSONObject("data"));
            // Without an adapter yet, one is created holding only this post.
            if (feedAdapter == null)
                feedAdapter = new FeedItemsAdapter(this, new JSONArray().put(d.optJSONObject("data")), "landing", false);
            else
                feedAdapter.comments = CalronoHelper.prependToArray(feedAdapter.comments, d.optJSONObject("data"));
            feedAdapter.notifyDataSetChanged();
            PostUploader n_r = new PostUploader(FeedActivity.this, postCallback(), 2, getAccountId(), d, "newPost");
            Thread pt = new Thread(n_r);
            pt.start();
            pendingThreads.put(temp_id, pt);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * super forwards every result as this screen's own result. The badge is recounted on each
     * return.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        refreshUnreadBadge();
        // Audio (request 11) is handled before the adapter check, so it still uploads when no list
        // is loaded.
        if (requestCode == 11 && resultCode == RESULT_OK)
            uploadAudio(data);

        // All other request codes patch the list, so they are ignored until the adapter and its
        // array exist.
        if (feedAdapter != null && feedAdapter.comments != null) {
            switch (requestCode) {
                case 1:
                    applyCommentCountResult(data, resultCode);
                    break;
                case 3:
                case 4:
                case 5:
                    handleDeletedResult(data, resultCode);
                    break;
                case 7:
                    applyEventEditResult(data, resultCode);
                    break;
                // Request 16 only needs a redraw.
                case 16:
                    feedAdapter.notifyDataSetChanged();
                    break;
                case 2:
                    applyPollResult(data, resultCode);
                    break;
                case 9:
                    applyDisabledRemovedPosts(data, resultCode);
                    break;
            }
        }
    }

    /**
     * Receivers are built here and registered in onResume, then unregistered in onPause.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed);
        n_cont = new FeedFragment();
        store = new GroupStore(getApplicationContext());
        f = new IntentFilter("com.landing.NOTIFICATION");
        r = new RefreshReceiver();
    }

    /**
     * Forwards download-complete broadcasts to the fragment while the screen is resumed.
     */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            n_cont.handleUploadResult(intent);
        }
    };

    /**
     * Both receivers must be registered at this point. Unregistering one that is not registered
     * throws IllegalArgumentException, so these calls must stay paired with onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(r);
        unregisterReceiver(downloadReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(r, f);
        refreshUnreadBadge();
        registerReceiver(downloadReceiver, new IntentFilter("downloadCompleteAlertFilter"));
    }

    /**
     * Recounts unread notifications on each com.landing.NOTIFICATION broadcast.
     */
    public class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshUnreadBadge();
        }
    }

}
