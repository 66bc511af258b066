/*
 * Hosts a three-column grid of groups fed by GroupFeedsViewModel, which is built from a
 * ChannelFilter data source. Setup happens once per fragment instance: the filter is created,
 * arguments are read into it, views and the adapter are set up, and the account id is set as the
 * filter query. A network state of "initialLoading" makes the fragment observe the groups list and
 * submit each emission to GroupListAdapter. Initial load, swipe refresh, search and setQuery all
 * go through loadGroups.
 */
package mobi.calrono.app.feedsV2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.BaseActivity;

import org.json.JSONArray;

public class GroupListFragment extends Fragment {

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    View rootView;
    GroupListAdapter adapter;
    String action;
    private View emptyView;
    private Menu menu;
    public boolean explore = false;
    private ChannelFilter dataSource;
    GroupFeedsViewModel viewModel;

    private void setupViews(){
        emptyView = rootView.findViewById(R.id.empty);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.list);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefresh);
        // With no item animator, list updates redraw tiles without change animations.
        recyclerView.setItemAnimator(null);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        adapter = new GroupListAdapter((androidx.appcompat.app.AppCompatActivity) getActivity(),
            action);
        recyclerView.setAdapter(adapter);
    }

    private void readArguments(){
        Bundle arguments = getArguments();
        if (arguments != null){
            action = arguments.getString("action");
            // The data source's refreshing flag is taken from the "explore" argument, and
            // initialized is true only when action is "search".
            dataSource.refreshing = arguments.getBoolean("explore");
            dataSource.initialized = "search".equals(action);
        }
    }

    private void reloadOnRefresh(){
        // Is there internet connection ?
        if(NetworkUtils.isOnline(getContext())) {
            viewModel.loadGroups("", true);
        }else{
            swipeRefresh.setRefreshing(false);
            Toast.makeText(getActivity(), getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.groups_list_fragment, null, false);
            // The filter must exist before readArguments, which writes its fields. setupViews
            // comes after, because the adapter needs action.
            dataSource = new ChannelFilter();
            readArguments();
            setupViews();

            dataSource.setQuery(((BaseActivity) getActivity()).getAccountId());
            JSONArray array = new JSONArray();
            // explore is read only here, so it affects the filter only if it is set before the
            // first onCreateView; then the filter gets an empty tag array.
            if (explore){
                dataSource.setTags(array);
            }
            GroupViewModelFactory factory = new GroupViewModelFactory(dataSource);
            viewModel = ViewModelProviders.of(this, factory).get(GroupFeedsViewModel.class);

            viewModel.getNetworkState().observe(this, networkState -> {
                if (networkState != null && networkState.equals("initialLoading")){
                    viewModel.groups.observe(this, groups -> {
                        adapter.submitList(groups);
                        swipeRefresh.setRefreshing(false);
                        if (groups != null && groups.size() > 0){
                            emptyView.setVisibility(View.GONE);
                        }else {
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    });
                    // postValue delivers the empty phrase later on the main thread, after the
                    // groups observer is attached.
                    viewModel.phrase.postValue("");
                }
            });
            loadInitial();

            swipeRefresh.setOnRefreshListener(() -> reloadOnRefresh());
        }
        return rootView;
    }

    private void showRefreshing(){
        swipeRefresh.setRefreshing(true);
    }
    private void loadInitial(){
        swipeRefresh.setRefreshing(true);
        if(NetworkUtils.isOnline(getContext())){
            viewModel.loadGroups("", true);
        }else {
            viewModel.networkState.setValue("initialLoading");
            viewModel.switchToSearchGroups();
        }
    }

    public void search(String query){
        if (NetworkUtils.isOnline(getContext())){
            // The spinner is started through the view's message queue. When offline, search does
            // nothing at all.
            swipeRefresh.post(() -> showRefreshing());
            adapter.setSearchKey(query);
            viewModel.phrase.setValue(query);
            // Search passes false as the second argument, where the initial load, refresh and
            // setQuery pass true.
            viewModel.loadGroups("", false);
        }
    }

    public void setQuery(String value){
        viewModel.phrase.postValue(value);
        viewModel.loadGroups("", true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // A stored menu, when present, is passed to the superclass in place of the one given.
        if(this.menu != null) {
            super.onCreateOptionsMenu(this.menu, inflater);
        } else {
            super.onCreateOptionsMenu(menu, inflater);
        }
    }
}
