/*
 * Builds the wall feed screen and stores its views, adapter and paging state in fields of the host
 * FeedBaseActivity. That activity and its other code use those fields. onCreateView fills the list
 * from offline feeds in the local database, then posts a network check that reloads the offline
 * data and, when online, fetches the wall from the server. Pull-to-refresh and scrolling run
 * through FeedViewUtils, FeedListController and FeedPageResponseHandler. The download and upload
 * handlers take result intents and update the "locally_present" flag on attachment docs of one
 * feed row, using the filepaths in the intent or in the adapter's statusArray, then redraw the
 * list.
 */
package mobi.calrono.app.landing;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.feeds.DownloadProgressTask;
import mobi.calrono.app.feeds.FeedBaseActivity;
import mobi.calrono.app.feeds.FeedItemsAdapter;
import mobi.calrono.app.feeds.FeedListController;
import mobi.calrono.app.feeds.FeedPageResponseHandler;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.feeds.NewPost;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.util.SnackbarHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedFragment extends Fragment implements Animation.AnimationListener {
    /**
     * Paging state built in onCreateView and shared by the page response handler and the list's
     * scroll listener.
     */
    public FeedListController.FeedState autoLoader;
    int requestCode = 3;
    /**
     * Never assigned in this class; it has to be set before onCreateView runs, because that method
     * dereferences it straight away.
     */
    FeedBaseActivity activity;
    View v;
    FloatingActionButton fab;
    AppDatabase database;
    LinearLayout networkSection;
    View headerView;

    @SuppressWarnings("deprecation")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The inflated view is cached, so later onCreateView calls return the same view without
        // building the list, adapter or listeners again.
        if (null == v) {

            Log.d("calrono", "FeedFragment.onCreate() feedFragment ->" + this);
            v = inflater.inflate(R.layout.feed_fragment, container, false);
            activity.footerView = getActivity().getLayoutInflater().inflate(R.layout.feed_footer_loader, null);
            headerView = getActivity().getLayoutInflater().inflate(R.layout.feed_landing_header, null);
            activity.swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout);
            activity.swipeRefresh.setColorSchemeResources(R.color.orange, R.color.green, R.color.blue);
            activity.listView = (ListView) v.findViewById(R.id.feedsList);
            activity.emptyStateLayout = v.findViewById(R.id.empty_list);
            activity.emptyStateImage = (ImageView) v.findViewById(R.id.emptyImage);
            activity.emptyStateMessage = (TextView) v.findViewById(R.id.info);
            activity.emptyStateAction = (TextView) v.findViewById(R.id.addInfo);
            fab = (FloatingActionButton) v.findViewById(R.id.fab_btn);
            // The header and footer are added before setAdapter below, which older ListView
            // versions require.
            activity.listView.addHeaderView(headerView);
            activity.listView.setFastScrollEnabled(false);

            fab.setBackgroundTintList(ColorStateList.valueOf(activity.preferences.accentColor));

            String userId = activity.accountDetails.optString("userId");
            String accountId = activity.accountDetails.optString("accountId");
            // For accountId "A1" and userId "U1" this gives baseUrl + "feeds/A1/U1/wall/".
            String resourceUri = AppConstants.baseUrl + "feeds/" + accountId + "/" + userId + "/wall/";

            database = AppDatabase.getInstance(activity.getApplicationContext());
            activity.listView.addFooterView(activity.footerView);
            // Starts with the wall feeds saved offline, so the list has content before any network
            // request finishes.
            activity.feedAdapter = new FeedItemsAdapter(activity,
                    database.getOfflineFeeds("wall", activity.accountDetails.optString("userId"), activity.accountDetails.optString("accountId")), "landing", false);
            activity.listView.setAdapter(activity.feedAdapter);
            scheduleNetworkCheck();
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, NewPost.class);
                    intent.putExtra("action", "newPost");
                    // Started from the host activity, so the result for request code 3 arrives in
                    // that activity's onActivityResult, not in this fragment.
                    activity.startActivityForResult(intent, requestCode);
                    v.clearAnimation();
                }
            });

            // Creating feed response handler and registering it as page callback listener to ListController
            FeedPageResponseHandler handler = new FeedPageResponseHandler(activity.feedAdapter, activity.footerView, true, "all");
            autoLoader = new FeedListController.FeedState(handler, activity.refreshing, activity.listView,
                    activity.feedAdapter, resourceUri, activity.accountDetails.optString("userId"));

            handler.setListener(autoLoader);

            // Scrolling drives paging through autoLoader and shows the footer loader while pages
            // load.
            activity.listView.setOnScrollListener(new FeedListController(activity.getApplicationContext(), autoLoader, activity.footerView));

            // Setting listener for swipe down refresh
            activity.swipeRefresh.setOnRefreshListener(() -> refreshFeed());
        }

        return v;
    }

    @Override
    public void onAnimationEnd(Animation arg0) {

    }

    @Override
    public void onAnimationRepeat(Animation arg0) {

    }

    @Override
    public void onAnimationStart(Animation arg0) {

    }

    /**
     * Linear scan that returns the first doc whose filepath matches exactly, or null when none
     * does.
     */
    public JSONObject findDocByFilepath(String filepath, JSONArray docs) {
        JSONObject doc;
        for (int i = 0; i < docs.length(); i++) {
            doc = docs.optJSONObject(i);
            // get the filepath of the doc from locally saved array
            String fpath = doc.optString("filepath");
            if (fpath.equals(filepath))
                return doc;
        }
        return null;
    }

    private void markDocsLocallyPresent(Intent data) {

        try {
            // Without a position extra the default -1 makes this a no-op.
            int listViewPosition = data.getIntExtra("position", -1);

            if (listViewPosition == -1)
                return;

            // The position indexes the adapter's rows (comments) directly.
            JSONArray docs = activity.feedAdapter.comments.optJSONObject(listViewPosition).optJSONArray("docs");
            // The "complete" extra is a JSON array string of filepaths whose downloads finished.
            JSONArray download_completed_array = new JSONArray(data.getStringExtra("complete"));

            JSONObject docItem;
            for (int i = 0; i < download_completed_array.length(); i++) {
                // find the right item in the feeds
                docItem = findDocByFilepath(download_completed_array.optString(i), docs);

                // set local_present to true
                docItem.remove("locally_present");
                // The flag is stored as the string "true", not a boolean.
                docItem.put("locally_present", "true");
            }

        } catch (Exception ex) {
            // Any exception, such as one from a filepath with no matching doc, is printed and ends
            // the loop; docs already updated keep their new value.
            ex.printStackTrace();
        }

    }

    private void markDocsStatus(Intent data, String status) {

        try {
            int listViewPosition = data.getIntExtra("position", -1);


            if (listViewPosition == -1)
                return;

            JSONArray docs = activity.feedAdapter.comments.optJSONObject(listViewPosition).optJSONArray("docs");

            JSONObject docItem;
            // Walks the adapter's statusArray, not an intent extra, so callers must set
            // statusArray before calling this.
            for (int i = 0; i < activity.feedAdapter.statusArray.length(); i++) {
                // find the right item in the feeds
                docItem = findDocByFilepath(activity.feedAdapter.statusArray.optString(i), docs);

                // set local_present to status
                docItem.remove("locally_present");
                docItem.put("locally_present", status);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private void refreshFeed() {
        if (NetworkUtils.isConnected(activity)) {

            // Unlike checkNetworkAndRefresh, this path also sets the activity's refreshing flag to
            // true.
            activity.swipeRefresh.setRefreshing(true);
            String userId = activity.accountDetails.optString("userId");
            String accountId = activity.accountDetails.optString("accountId");
            String resourceUri = AppConstants.baseUrl + "feeds/" + accountId + "/" + userId + "/wall/";

            FeedViewUtils.refreshFeedList(activity, resourceUri, "wall", activity.accountDetails.optString("userId"));
            activity.refreshing = true;
            setNetworkBarVisible(false);
        } else {
            setNetworkBarVisible(true);
            activity.swipeRefresh.setRefreshing(false);
            String msg = "Sorry ! No Network Connectivity currently";
            Toast.makeText(activity.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        }
    }

    public void scheduleNetworkCheck() {
        // Queued on the refresh layout's message queue, so the check runs on the UI thread after
        // onCreateView has returned.
        activity.swipeRefresh.post(() -> checkNetworkAndRefresh());
    }

    private void checkNetworkAndRefresh() {
        // The posted check can run after the fragment is detached; getString below needs an
        // attached fragment.
        if (!isAdded())
            return;
        if (NetworkUtils.isConnected(activity)) {
            // Both branches reload offline feeds first, so the list shows saved content whether or
            // not the network fetch runs.
            updateWallAdapter();
            activity.swipeRefresh.setRefreshing(true);
            String userId = activity.accountDetails.optString("userId");
            String accountId = activity.accountDetails.optString("accountId");
            String resourceUri = AppConstants.baseUrl + "feeds/" + accountId + "/" + userId + "/wall/";
            FeedViewUtils.refreshFeedList(activity, resourceUri, "wall", activity.accountDetails.optString("userId"));
            setNetworkBarVisible(false);
        } else {
            setNetworkBarVisible(true);
            SnackbarHelper sb = new SnackbarHelper(activity, R.id.drawer_layout);
            sb.showSnackbar(getString(R.string.network_disabled), ContextCompat.getColor(activity, R.color.snack_bar_error)).show();
            updateWallAdapter();
            activity.swipeRefresh.setRefreshing(false);
        }
        // Both branches end by scrolling the list back to the top.
        activity.listView.setSelection(0);
    }

    private void updateWallAdapter() {
        activity.feedAdapter.setFeedItems(database.getOfflineFeeds("wall", activity.accountDetails.optString("userId"), activity.accountDetails.optString("accountId")));
        activity.feedAdapter.notifyDataSetChanged();
    }

    public void setNetworkBarVisible(boolean isVisible) {
        // The network bar is looked up in the header on each call; headerView must already be
        // inflated.
        networkSection = (LinearLayout) headerView.findViewById(R.id.networkSection);
        if (isVisible) {
            networkSection.setVisibility(View.VISIBLE);
        } else {
            networkSection.setVisibility(View.GONE);
        }
    }

    public void handleDownloadComplete(Intent data) {
        try {

            markDocsLocallyPresent(data);

            // update the status array
            activity.feedAdapter.statusArray = new JSONArray(data.getStringExtra("status"));
            markDocsStatus(data, "true");

            // update the UI
            activity.feedAdapter.notifyDataSetChanged();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void handleUploadResult(Intent data) {
        try {
            // Any status other than "success", including "failed", marks the docs as "false".
            if (data.getStringExtra("status").equals("success"))
                markDocsStatus(data, "true");
            else
                markDocsStatus(data, "false");

            JSONArray newStatusArray = new JSONArray();
            // Removes the uploaded filepath, ignoring case: with ["a.pdf", "b.pdf"] and filepath
            // "A.PDF" the result is ["b.pdf"]. The docs marked above still included it.
            for (int i = 0; i < activity.feedAdapter.statusArray.length(); i++) {
                if (!data.getStringExtra("filepath").equalsIgnoreCase((String) activity.feedAdapter.statusArray.get(i)))
                    newStatusArray.put(activity.feedAdapter.statusArray.get(i));
            }

            activity.feedAdapter.statusArray = newStatusArray;

            DownloadProgressTask downloadTask = activity.feedAdapter.getCache().get(data.getStringExtra("filepath"));
            if (downloadTask != null) {
                // The cached task is cancelled only when the status is "failed" and it is still
                // running; its cache entry is removed whenever one exists.
                if (data.getStringExtra("status").equals("failed"))
                    if (downloadTask.getStatus() == AsyncTask.Status.RUNNING)
                        downloadTask.cancel(true);
                activity.feedAdapter.getCache().remove(data.getStringExtra("filepath"));
            }

            // update the UI
            activity.feedAdapter.notifyDataSetChanged();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
