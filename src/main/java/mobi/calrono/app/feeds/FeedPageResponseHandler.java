/*
 * Handles one page of a paged feed request. On a successful response it appends each result object
 * to the adapter's comments, or it marks the end when the page is empty. Afterwards it clears the
 * loading state and hides the progress section.
 */
package mobi.calrono.app.feeds;

import android.view.View;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedPageResponseHandler implements PostCallback {
    FeedListAdapter adapter;
    View view;
    /**
     * Must be set through setListener before any result arrives, because onResult calls it on
     * every path.
     */
    FeedListController.FeedState listener;

    public FeedPageResponseHandler(FeedListAdapter mAdapter, View mView,String moduleBase, String postBase){

        adapter = mAdapter;
        view = mView;

    }


    private void showEndSection() {
        view.findViewById(R.id.progressSection).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.networkSection).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.endSection).setVisibility(View.VISIBLE);
    }

    public void setListener(FeedListController.FeedState listener) {
        this.listener = listener;
    }

    @Override
    public void onResult(String data, int code) {
        // Any code other than 200, or a body whose success flag is false, adds nothing and does
        // not mark the end; it only falls through to the reset below.
        if (code == 200) {
            JSONObject json = CalronoHelper.parseJson(data);
            JSONArray result = json.optJSONArray("result");

            if (json.optBoolean("success")) {
                if (result.length() > 0) {
                    for (int index = 0; index < result.length(); index++){
                        adapter.comments.put(result.optJSONObject(index));
                    }

                    adapter.notifyDataSetChanged();
                } else {
                    listener.setEndReached(true);
                    showEndSection();
                }

            }
        }

        listener.setLoading(false);
        view.findViewById(R.id.progressSection).setVisibility(View.INVISIBLE);
    }

    public FeedPageResponseHandler(FeedListAdapter mAdapter, View mView, boolean flag, String moduleBase){

        adapter = mAdapter;
        view = mView;

    }

}
