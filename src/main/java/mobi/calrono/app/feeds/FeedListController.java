/*
 * Drives paged loading of a feed's comment list. Scrolling to the last item, or tapping the
 * network section, triggers loadMoreFeeds. That method posts a request whose seq_id is the _id of
 * the last loaded comment, so the server continues after it. FeedState holds what this shares with
 * the rest of the screen: the list view, the adapter holding the comments, the request url and
 * feed id, the callback for the response, and the loading and end-reached flags. The flags gate
 * any further requests.
 */
package mobi.calrono.app.feeds;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;

import org.json.JSONObject;

public class FeedListController implements AbsListView.OnScrollListener {
    Context context;
    FeedState feedState;
    View rootView;
    protected int scrollState;

    public FeedListController(Context context, FeedState feedState, View rootView) {
        this.context = context;
        this.feedState = feedState;
        this.rootView = rootView;

        // Tapping the network section, which is shown when the device was offline, retries the
        // load.
        rootView.findViewById(R.id.networkSection).setOnClickListener(getNetworkClickListener());
    }

    public View.OnClickListener getNetworkClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadMoreFeeds();
            }
        };
    }

    /**
     * When offline, the network section is swapped in for the progress and end sections, and no
     * request is made. The loading flag is set to true before posting and is not cleared here, so
     * onScroll makes no further request until other code resets it.
     */
    public void loadMoreFeeds() {
        try {
            if (!NetworkUtils.isNetworkAvailable(context)) {
                rootView.findViewById(R.id.progressSection).setVisibility(View.INVISIBLE);
                rootView.findViewById(R.id.networkSection).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.endSection).setVisibility(View.INVISIBLE);
                return;
            }

            if (feedState != null && feedState.data != null && feedState.data.comments != null && feedState.data.comments.length() > 0) {
                feedState.setLoading(true);
                JSONObject lastObj = feedState.data.comments.optJSONObject(feedState.data.comments.length() - 1);
                if (lastObj != null) {
                    String seqId = lastObj.optString("_id");
                    JSONObject requestJson = new JSONObject();
                    JSONObject dataJson = new JSONObject();
                    CalronoHelper.putSafe(dataJson, "_id", feedState.feedId);
                    CalronoHelper.putSafe(dataJson, "seq_id", seqId);
                    CalronoHelper.putSafe(requestJson, "url", feedState.url);
                    CalronoHelper.putSafe(requestJson, "data", dataJson);
                    // The response goes to feedState.source, with 2 as the task's request code.
                    PostToServerTask loadFeedsTask = new PostToServerTask(context, feedState.source, 2);
                    loadFeedsTask.execute(requestJson);

                    // The progress section is shown only when at least five comments are loaded.
                    if (feedState.data.comments.length() >= 5) {
                        rootView.findViewById(R.id.progressSection).setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.networkSection).setVisibility(View.INVISIBLE);
                        rootView.findViewById(R.id.endSection).setVisibility(View.INVISIBLE);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {

        if (feedState != null && feedState.listView.getChildCount() > 0) {
            // The check fires when the last item is visible and no load or end of feed blocks it.
            // The scroll state test skips onScroll calls that arrive while the list is idle, for
            // example after a layout pass.
            if ((firstVisibleItem + visibleItemCount == totalItemCount) && !(feedState.getLoading()) && (!feedState.endReached)) {
                if (this.scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    loadMoreFeeds();
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Stores the latest state for onScroll. It starts at 0, which is SCROLL_STATE_IDLE.
        this.scrollState = scrollState;
    }


    /**
     * Shared paging state. endReached starts false and is set through setEndReached once no more
     * comments remain.
     */
    public static class FeedState {
        public boolean endReached;
        private PostCallback source;
        private boolean loading;
        private ListView listView;
        private FeedListAdapter data;
        String url;
        private String feedId;

        public FeedState(PostCallback source, boolean loading, ListView listView, FeedListAdapter data, String url, String feedId) {
            this.loading = loading;
            this.listView = listView;
            this.data = data;
            this.url = url;
            this.feedId = feedId;
            this.source = source;
            this.endReached = false;
        }

        public void setLoading(boolean loading) {
            this.loading = loading;
        }

        public boolean getLoading() {
            return loading;
        }

        public void setEndReached(boolean endReached) {
            this.endReached = endReached;
        }
    }
}
