/*
 * Shows the wall feed. A paged local list from the view model goes to the adapter, and a separate
 * server list is compared with it to decide whether to show a new-posts button or to load the
 * first posts. onCreateView creates the view model, sets up the recycler, registers the online
 * observer and then the offline one, and starts the fetch. Two flags carry state between
 * callbacks: refreshRequested makes the next usable server list trigger a refresh, and
 * scrollPending makes the next local list scroll to the top. A swipe refresh sets both flags; a
 * click on the new-posts button sets only scrollPending.
 */
package mobi.calrono.app.newfeeds;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.feeds.player.VideoPlayerManager;
import mobi.calrono.app.feedsV2.FeedsViewModelFactory;
import mobi.calrono.app.feedsV2.models.Feeds;
import mobi.calrono.app.feedsV2.models.FeedsViewModel;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.landing.CalronoLandingFragmentActivity;

import org.json.JSONObject;

public class FeedListFragment extends BaseFeedFragment {

    public FeedsViewModel viewModel;
    BaseActivity host;
    /**
     * Set by a swipe refresh and cleared only when a server list with more than one item arrives.
     */
    private boolean refreshRequested = false;
    /**
     * Set before a refresh so that the next local list scrolls to the first item; it is cleared
     * once that scroll has started.
     */
    private boolean scrollPending = false;
    /**
     * Kept so that a repeated onCreateView can remove the earlier listener from the reused
     * RecyclerView before adding a new one.
     */
    private RecyclerView.OnScrollListener shadowScrollListener;

    public class PreCachingLayoutManager extends LinearLayoutManager {
        private int extraSpace;

        protected PreCachingLayoutManager() {
            super(null);
        }

        /**
         * Asks the layout to prepare extraSpace pixels beyond the visible area, or 600 pixels when
         * extraSpace is zero or negative.
         */
        @Override
        protected int getExtraLayoutSpace(RecyclerView.State state) {
            if (extraSpace > 0)
                return extraSpace;
            return 600;
        }
    }
    JSONObject filterJSON = new JSONObject();

    private void measureDisplay() {
        WindowManager windowManager = (WindowManager) getContext()
                .getSystemService(Context.WINDOW_SERVICE);

        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
    }

    private void observeOfflineFeeds() {
        viewModel.feedsOffline.observe(getViewLifecycleOwner(), new Observer<PagedList<Feeds>>() {
            @Override
            public void onChanged(PagedList<Feeds> feeds) {

                // A first server page that answered before this first local list waits in
                // feedsOnline, whose observer could not compare it yet: hand it on again.
                if (adapter.getCurrentList() == null && viewModel.feedsOnline.getValue() != null) {
                    viewModel.feedsOnline.setValue(viewModel.feedsOnline.getValue());
                }
                adapter.submitList(feeds);
                // A refresh or a new-posts click set this flag, so the first local list that
                // arrives afterwards triggers the scroll and clears the flag.
                if (scrollPending) {
                  scrollToTop();
                    scrollPending = false;
                }

                // The empty view follows the local list, not the server list, so it stays hidden
                // while cached posts exist.
                if (feeds == null || feeds.size() < 1) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }

                // Any local list ends the spinner, whether it was started in onCreateView or by a
                // swipe.
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    private void observeOnlineFeeds() {

        // Runs the base class hook, which does nothing in BaseFeedFragment.
        super.onSetupDone();

        viewModel.feedsOnline.observe(getViewLifecycleOwner(), new Observer<List<Feeds>>() {
            @Override
            public void onChanged(List<Feeds> list) {

                if (refreshRequested) {
                    // A list with one item or none is ignored and the flag stays set, so the
                    // refresh waits for a fuller server answer; during a refresh the list is never
                    // compared with the local one.
                    if (list == null || list.size() <= 1) {

                    } else {
                        viewModel.refreshFeedWithNewPosts();
                        refreshRequested = false;
                    }

                    return;
                }

                LiveData<PagedList<Feeds>> feedsOffline = viewModel.feedsOffline;

                // Nothing happens until a local list exists; the offline observer posts the
                // waiting server list again once one does.
                if (feedsOffline != null && feedsOffline.getValue() != null) {

                    // The local item at index 1 is compared with the server's first item. For
                    // example, with local [x, a, b] and server [c, a], c is not equal to a, so the
                    // button is shown. If either list has one item or none, the first posts are
                    // loaded directly.
                    if (viewModel.feedsOffline.getValue().size() > 1 && list != null && list.size()> 1) {
                        if (!viewModel.feedsOffline.getValue().get(1).getId().equals(list.get(0).getId())) {
                            newPostsButton.setVisibility(View.VISIBLE);
                        }

                    } else {
                        viewModel.refreshFeedWithNewPosts();//LOAD FIRST FEEDS
                    }

                }
            }
        });

        swipeRefresh.setOnRefreshListener(() -> {
            requestRefresh();
        });

        newPostsButton.setOnClickListener(FeedListFragment.this::onNewPostsClicked);

    }

    private void requestRefresh() {

        // The shared player is detached first, whatever the network state.
        VideoPlayerManager.getInstance().detachAndSave();
        // With no network the spinner stops at once and a toast is shown, and neither flag
        // changes.
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            refreshRequested = true;
            newPostsButton.setVisibility(View.GONE);
            // isFirstTime is set again, as in onCreateView, and fetchAfter(null) restarts the
            // request; the online observer finishes the refresh once it sees refreshRequested.
            viewModel.isFirstTime = true;
            scrollPending = true;
            viewModel.feedsRequest.fetchAfter(null);
        } else {
            swipeRefresh.setRefreshing(false);
            Toast.makeText(getActivity(), getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
        }
    }

    public void scrollToTop() {

        // Does nothing when there are no items, no host activity or no layout manager.
        if (adapter != null && adapter.getItemCount() > 0 && getActivity() != null && layoutManager != null) {
            LinearSmoothScroller smoothScroller = new LinearSmoothScroller(getActivity()) {
                // Snap the target item to the start of the list.
                @Override
                protected int getVerticalSnapPreference() {
                    return -1;
                }
            };

            smoothScroller.setTargetPosition(0);
            layoutManager.startSmoothScroll(smoothScroller);
        }
    }

    private void onNewPostsClicked(View v) {
        newPostsButton.setVisibility(View.GONE);


        // Unlike a swipe, the click does not fetch again; it asks the view model for the new posts
        // right away and leaves the next local list to scroll to the top.
        scrollPending = true;
        viewModel.refreshFeedWithNewPosts();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base call inflates and binds the views only once, so recyclerView, swipeRefresh and
        // the other fields are already set when they are used below.
        super.onCreateView(inflater, container, savedInstanceState);

        // The host activity must be a BaseActivity, because the cast throws ClassCastException
        // otherwise.
        host = (BaseActivity) getActivity();

        if (host instanceof CalronoLandingFragmentActivity) {
            if (shadowScrollListener != null) {
                recyclerView.removeOnScrollListener(shadowScrollListener);
            }
            shadowScrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // canScrollVertically(-1) is true when the list is not at its top, so the
                    // host's shadow appears only after the user scrolls down.
                    if (recyclerView.canScrollVertically(-1)) {
                        ((CalronoLandingFragmentActivity) host).fakeShadow.setVisibility(View.VISIBLE);
                    } else {
                        ((CalronoLandingFragmentActivity) host).fakeShadow.setVisibility(View.GONE);
                    }

                }
            };
            recyclerView.addOnScrollListener(shadowScrollListener);
        }

        measureDisplay();

        // The spinner stays on until the first local list arrives.
        swipeRefresh.setRefreshing(true);
        // ViewModelProviders.of(this) scopes the view model to this fragment, and the factory
        // passes in the host's account id.
        viewModel = ViewModelProviders.of(this, new FeedsViewModelFactory(host.getAccountId())).get(FeedsViewModel.class);

        setupRecycler();
        // Both observers are registered before fetch() below starts the request.
        observeOnlineFeeds();
        observeOfflineFeeds();

        viewModel.isFirstTime = true;
        viewModel.feedsRequest.fetch();

        return rootView;
    }

    private void setupRecycler() {

        recyclerView.setHasFixedSize(true);

        // scrollToTop depends on this field being set.
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        adapter = new FeedsAdapter(this, "wall", null);
        recyclerView.setAdapter(adapter);
    }
}
