/*
 * Hosts a two-column grid of channels fed by ChannelFeedViewModel. The view model gets a
 * TagSelection data source built from the "type" argument, the account id and the tag pins.
 * onCreateView wires everything once and starts a fetch. When the view model's network state
 * becomes "initialLoading", the fragment starts observing the paged list and hands each emission
 * to ChannelAdapter. search, updateTags and swipe-to-refresh then trigger further fetches through
 * the same view model. channelsLoaded is shared with the view model and asks the next list
 * emission to scroll back to the top.
 */
package mobi.calrono.app.feedsV2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.paging.PagedList;

import mobi.calrono.app.R;
import mobi.calrono.app.feedsV2.models.ChannelModel;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.BaseActivity;

import org.json.JSONArray;

public class ChannelListFragment extends Fragment {
    private RecyclerView recyclerView;
    private View emptyView;
    private SwipeRefreshLayout swipeRefresh;
    BaseActivity activity;
    View rootView;
    ChannelAdapter adapter;
    private GridLayoutManager layoutManager;
    String action;
    String type;
    ChannelFeedViewModel viewModel;
    public JSONArray tags = new JSONArray();
    private TagSelection dataSource;

    /**
     * A new pagedList observer is added each time the state reaches "initialLoading". Each
     * emission replaces the adapter's list and stops the refresh spinner.
     */
    private void observeInitialLoading(String networkState){
        if (networkState != null && networkState.equals("initialLoading")){
            viewModel.pagedList.observe(this, new Observer<PagedList<ChannelModel>>() {
                @Override
                public void onChanged(PagedList<ChannelModel> channelModels) {
                    adapter.submitList(channelModels);
                    swipeRefresh.setRefreshing(false);
                    // A null list and an empty list both show the empty view.
                    if (channelModels != null && channelModels.size() > 0){
                        emptyView.setVisibility(View.GONE);
                    }else {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    // The flag is cleared only when the scroll actually happens. Without a layout
                    // manager it stays set for the next emission.
                    if (viewModel.channelsLoaded){
                        if (layoutManager != null) {
                            layoutManager.scrollToPositionWithOffset(0, 0);
                            viewModel.channelsLoaded = false;
                        }
                    }
                }
            });
            // postValue delivers the empty query later on the main thread, after the observer
            // above is in place.
            viewModel.query.postValue("");
        }
    }

    /**
     * The spinner is stopped here only when offline; when online it keeps spinning until the paged
     * list emits.
     */
    private void refreshOnRetry(ChannelFeedViewModel viewModel){
        // Is there internet connection ?
        if(NetworkUtils.isOnline(getContext())) {
            viewModel.fetchChannels(false, true);
        }else{
            swipeRefresh.setRefreshing(false);
            Toast.makeText(getActivity(), getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
        }
    }

    private void setupList(){
        layoutManager = new GridLayoutManager(getContext(), 2);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ChannelAdapter((BaseActivity) getActivity(), action,this);
        recyclerView.setAdapter(adapter);
    }

    private void setupRefresh(ChannelFeedViewModel viewModel) {
        swipeRefresh.setOnRefreshListener(() -> refreshOnRetry(viewModel));
    }

    private void readArguments(){
        Bundle arguments = getArguments();
        if (arguments != null){
            action = arguments.getString("action");
            type = arguments.getString("type");
            // Without a "tags" argument the pins stay as the empty JSONArray the field starts
            // with.
            if (arguments.containsKey("tags"))
                tags = CalronoHelper.parseJsonArray(arguments.getString("tags"));
        }
    }

    private void findViews(){
        emptyView = rootView.findViewById(R.id.empty);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.list);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefresh);
    }

    public void search(String query){
        if(NetworkUtils.isOnline(getContext())){
            swipeRefresh.setRefreshing(true);
            adapter.setSearchKey(query);
            // setValue applies the query at once, so it must be called on the main thread, and it
            // takes effect before the fetch below starts.
            viewModel.query.setValue(query);
            viewModel.fetchChannels(true, false);
        }else{
            // Offline, no fetch runs and no spinner is shown; the flag only makes the next list
            // emission scroll to the top.
            viewModel.channelsLoaded = true;
        }
    }

    /**
     * The pins are set on the data source before the fetch, so the fetch uses the new tags.
     * adapter.submitList(null) runs first to clear the shown tiles.
     */
    public void updateTags(JSONArray tags){
        this.tags = tags;
        if (dataSource != null)
            dataSource.setPins(tags);
        adapter.submitList(null);
        viewModel.fetchChannels(false, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views, adapter, view model and observers are set up only on the first call. The observers
        // are bound to the fragment, not to its view, since the same rootView is reused.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.channel_list_fragment, null, false);
            findViews();
            activity = (BaseActivity) getActivity();
            readArguments();
            setupList();
            dataSource = new TagSelection();
            dataSource.setName(type);
            // The data source is given its name, account id and pins before the view model factory
            // is built, because the view model gets its source from the factory.
            dataSource.setId(activity.getAccountId());
            dataSource.setPins(tags);
            ChannelViewModelFactory factory = new ChannelViewModelFactory(dataSource);
            viewModel = ViewModelProviders.of(this, factory).get(ChannelFeedViewModel.class);
            viewModel.getNetworkState().observe(this, networkState -> {
                observeInitialLoading(networkState);
            });
            swipeRefresh.setRefreshing(true);
            if(NetworkUtils.isOnline(getContext())){
                viewModel.fetchChannels(false, true);
            }else {
                // Offline, the state is set to "initialLoading" by hand so the same observer path
                // attaches without a network fetch, and the search list is built instead.
                viewModel.networkState.setValue("initialLoading");
                viewModel.initSearchPagedList();
            }
            setupRefresh(viewModel);
        }
        return rootView;
    }

    /**
     * Invalidating the current query results makes paging load them again. If there are no results
     * yet, this does nothing.
     */
    public void reloadFeeds(){
        if (viewModel.queryResults.getValue() != null)
            viewModel.queryResults.getValue().invalidate();
    }
}
