/*
 * Shows one feed in a swipe-to-refresh list backed by an OtherPostsPager view model. onCreateView
 * reads the arguments, creates the FeedsAdapter, builds FeedRequestParams, gets the pager, starts
 * the first load and then wires the observers. The argument fields must be set before
 * setupRecyclerView and buildFeedQuery read them. setTags and applySearchKey later change the
 * pager's request params and start a new load.
 */
package mobi.calrono.app.newfeeds;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.feeds.player.VideoPlayerManager;
import mobi.calrono.app.feedsV2.FeedRequestParams;
import mobi.calrono.app.feedsV2.OtherPostsPager;
import mobi.calrono.app.feedsV2.ProfilePostViewModelFactory;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;

import org.json.JSONArray;

public class FeedsFragment extends BaseFeedFragment {
    public String feedId;
    public String feedType;
    public String tagsType, searchKey;
    public OtherPostsPager viewModel;
    private FeedRequestParams requestParams;

    JSONArray tags = new JSONArray();
    boolean newPost = false;
    private String newPostSource;

    private void reloadFeeds() {
        VideoPlayerManager.getInstance().detachAndSave();
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            viewModel.loadPage(null, true);
        } else {
            // Offline, the spinner started by the swipe is stopped here, since no load will end
            // it.
            swipeRefresh.setRefreshing(false);
            Toast.makeText(getActivity(), getString(R.string.no_network_available), Toast.LENGTH_LONG).show();
        }
    }

    private void setupRecyclerView() {
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setItemPrefetchEnabled(true);
        // The initial prefetch count only takes effect when this list is nested inside another
        // RecyclerView.
        linearLayoutManager.setInitialPrefetchItemCount(10);
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new FeedsAdapter(this, feedType, feedId);
        recyclerView.setAdapter(adapter);
    }

    private void observeViewModel() {
        super.onSetupDone();

        // Only the initialLoading state is acted on: the paged list is then fed to the adapter,
        // the spinner ends, and the empty view shows for a null or empty list.
        viewModel.loadState.observe(getViewLifecycleOwner(), s -> {
            if (s.equals("initialLoading")) {
                viewModel.feeds.observe(getViewLifecycleOwner(), pagedList -> {
                    adapter.submitList(pagedList);
                    swipeRefresh.setRefreshing(false);
                    if (pagedList != null && pagedList.size() > 0)
                        emptyView.setVisibility(View.GONE);
                    else emptyView.setVisibility(View.VISIBLE);
                });
                // Posts an empty search text, which for global_search_post feeds reaches the
                // observer below and so calls refreshOnSearch.
                viewModel.searchText.postValue("");
            }
        });
        if (feedType != null && feedType.equals("global_search_post")) {
            viewModel.searchText.observe(getViewLifecycleOwner(), s -> refreshOnSearch(s));
        }
        swipeRefresh.setOnRefreshListener(() -> reloadFeeds());

    }

    private void readArguments() {

        //read the id's and the activity's tags,params
        Bundle transferredData = getArguments();
        if (transferredData != null) {
            // Absent keys leave these fields null, except newPost, which defaults to false, and
            // tags, which keeps its empty array unless a tags string is given.
            this.feedId = transferredData.getString("_id");
            this.feedType = transferredData.getString("type");
            this.tagsType = transferredData.getString("tagsType");
            this.newPost = transferredData.getBoolean("newPost", false);
            if (transferredData.containsKey("tags"))
                this.tags = CalronoHelper.parseJsonArray(transferredData.getString("tags"));

            if (transferredData.containsKey("newPostSource")) {
                this.newPostSource = transferredData.getString("newPostSource");
            }

            if (transferredData.containsKey("search_key")) {
                this.searchKey = transferredData.getString("search_key");
            }

        }
    }

    private FeedRequestParams buildFeedQuery() {
        String url;
        // The placeholder gets the user id, seqId the account id, refresh the newPost flag,
        // nextPage newPostSource and sortOrder searchKey; key is always _id.
        FeedRequestParams requestParams = new FeedRequestParams(feedId, feedType);
        requestParams.setPlaceholder(activity.getUserId());
        requestParams.setExtraKey(tagsType);
        requestParams.setKey("_id");

        requestParams.setSeqId(activity.getAccountId());
        requestParams.setRefresh(newPost);
        requestParams.setNextPage(newPostSource);
        requestParams.setSortOrder(searchKey);

        // tagsType takes priority, so a global_search_post feed that also has a tagsType still
        // uses the wall URL; with neither, the profile-data URL is used.
        if (tagsType != null) {
            url = FeedUrls.getWallUrl();
            requestParams.setItems(tags);
        } else if (feedType != null && feedType.equals("global_search_post")) {
            url = FeedUrls.getSearchUrl();
        } else {
            url = FeedUrls.getProfileDataUrl();
        }
        requestParams.setUrl(url);
        return requestParams;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        this.activity = (BaseActivity) getActivity();
        readArguments();
        // Search, event, channel and group feeds get no options menu, so onCreateOptionsMenu runs
        // only for the other types.
        if (feedType != null && (feedType.equals("global_search_post") || feedType.equals("event") || feedType.equals("channel") || feedType.equals("group"))) {
            setHasOptionsMenu(false);
        } else {
            setHasOptionsMenu(true);
        }

        setupRecyclerView();

        //create viewModel with profile-type and requestUrl(server adress)
        requestParams = buildFeedQuery();
        // ViewModelProviders returns an existing OtherPostsPager for this fragment if there is
        // one. The factory, and so requestParams, only applies when the instance is first created;
        // an existing one keeps its own params, which setTags and applySearchKey then change.
        viewModel = ViewModelProviders.of(this, new ProfilePostViewModelFactory(requestParams)).get(OtherPostsPager.class);
        requestParams = viewModel.profilePostMethodObj;

        //launch the first request
        viewModel.loadPage(null, true);
        observeViewModel();

        return rootView;
    }

    private void refreshOnSearch(String text) {
        // Offline, the search change is dropped with no message; online, the spinner starts and a
        // page loads with the second flag false, unlike the other reloads.
        if (NetworkUtils.isNetworkAvailable(getContext())) {
            swipeRefresh.setRefreshing(true);
            viewModel.loadPage(null, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    public void setTags(JSONArray tags) {
        this.tags = tags;
        if (requestParams != null) {
            requestParams.setItems(tags);
        }
        // Clearing the list first removes the old tags' items before the reload arrives.
        adapter.submitList(null);
        viewModel.loadPage(null, true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (activity.getToolbar() != null) {
            if (!("event".equals(feedType) || "channel".equals(feedType))) {
                activity.contentHelper.setNavigationIcon(
                        ContextCompat.getDrawable(activity,R.drawable.ic_add_white));
            }

            // Back pops the fragment back stack when it has entries, otherwise it finishes the
            // activity.
            activity.contentHelper.setNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        activity.getSupportFragmentManager().popBackStack();
                    } else {
                        activity.finish();
                    }
                }
            });
        }
    }

    public void applySearchKey(String searchKey) {
        // Reloads only when online, params exist and the key differs from the current sort order.
        // With sort order "top", "top" does nothing and "new" reloads; while the sort order is
        // null, any key reloads, even null.
        if (NetworkUtils.isNetworkAvailable(getContext()) && requestParams != null && (requestParams.getSortOrder() == null || !requestParams.getSortOrder().equals(searchKey))) {
            swipeRefresh.setRefreshing(true);
            requestParams.setSortOrder(searchKey);
            viewModel.loadPage("", true);
        }
    }
}
