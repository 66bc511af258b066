/*
 * Shows one type of event list, filled from the local event cache through a paged list and
 * refreshed from the server. onCreateView reads the type and optional tags, builds a
 * FeedRequestParams, gets an EventsViewModel from a factory and starts a fetch. Once the view
 * model's network state turns to "initialLoading", the fragment subscribes to its paged list and
 * hands each new list to the adapter. Pull-to-refresh and updateTags start refresh fetches, and
 * global search lists also refetch when the search term changes. The adapter reads viewModel and
 * tags back from this fragment when a card is tapped.
 */
package mobi.calrono.app.feedsV2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.paging.PagedList;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;

import org.json.JSONArray;

public class EventsListFragment extends Fragment {
    private RecyclerView recyclerView;
    String type;
    EventsViewModel viewModel;
    EventsAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private View emptyView;
    View rootView;
    private FeedRequestParams dataRequest;
    BaseActivity host;
    /**
     * Replaced by readArguments or updateTags. The same array is handed to the request as its
     * items and sent as pins.
     */
    public JSONArray tags=new JSONArray();

    public static EventsListFragment newInstance(String type) {
        EventsListFragment eventsListFragment = new EventsListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        eventsListFragment.setArguments(bundle);
        return eventsListFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated and set up once. Later calls return the same rootView and skip all of the setup
        // below. The observers are bound to the fragment, not to its view, so they outlive the view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.events_list_fragment, container, false);
            // Set before buildRequest, which reads the account id from it.
            host = (BaseActivity) getActivity();
            bindViews();
            // Must come before setupRecyclerView and buildRequest, which both use the type and
            // tags read here.
            readArguments();

            setupRecyclerView();

            dataRequest = buildRequest();
            EventViewModelFactory viewModelFactory = new EventViewModelFactory(dataRequest);
            //noinspection ConstantConditions
            viewModel = ViewModelProviders.of(this, viewModelFactory).get(EventsViewModel.class);

            viewModel.getNetworkState().observe(this, new Observer<String>() {
                // Also ends the refresh spinner. A null or empty list shows the empty view.
                private void updateList(PagedList list) {
                    adapter.submitList(list);
                    swipeRefresh.setRefreshing(false);
                    if (list != null && list.size() > 0) {
                        emptyView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onChanged(String networkState) {
                    String val = networkState.toString();

                    if (val.equals("initialLoading")) {
                        // pagedEvents is null until the view model builds a paged list. Both paths
                        // that set this state also build one, so the subscription waits for the
                        // state.
                        viewModel.pagedEvents.observe(EventsListFragment.this, list -> {
                            updateList(list);
                        });
                        // Gives searchTerm a non-null value. With an empty term and no earlier
                        // search, buildRequestBody sends nothing unless the page cursor has moved,
                        // so the global search observer below does not start a new first page
                        // here.
                        viewModel.searchTerm.postValue("");
                    }
                }
            });

            // Only global search lists refetch when the search term changes. Other types still
            // read the term when a request is built.
            if ("global_search".equals(dataRequest.getType())) {
                viewModel.searchTerm.observe(this, it -> {
                    onSearchChanged(it);
                });
            }

            // Stopped again in updateList when the first list arrives.
            swipeRefresh.setRefreshing(true);

            if (NetworkUtils.isNetworkAvailable(getContext())) {
                // With refresh set, the view model zeroes its cursors. Its response callback later
                // builds the paged list with a boundary callback and sets the state that starts
                // the subscription above.
                viewModel.fetchEvents(null, true);
            } else {
                // Offline, the state is set here and a paged list is built over the cached rows
                // without a boundary callback, so scrolling to its end fetches nothing.
                viewModel.networkState.setValue("initialLoading");
                viewModel.createPagedList();
            }

            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    if (NetworkUtils.isNetworkAvailable(getContext())) {
                        viewModel.fetchEvents(null, true);
                    } else {
                        swipeRefresh.setRefreshing(false);
                        Toast.makeText(getActivity(), getString(R.string.no_network_available), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        return rootView;
    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new EventsAdapter(type, (BaseActivity) getActivity(), this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * The account id goes in as the seq id, which the view model's DAO queries and the parse
     * task's cache clearing pass along. The tags become the items sent as pins.
     */
    private FeedRequestParams buildRequest() {
        FeedRequestParams profilePostsRequest = new FeedRequestParams(null, "event");
        profilePostsRequest.setUrl(AppConstants.baseUrl + "feeds/events/get/");
        profilePostsRequest.setType(type);
        profilePostsRequest.setSeqId(host.getAccountId());
        profilePostsRequest.setItems(tags);
        return profilePostsRequest;
    }

    /**
     * Without a "tags" key, tags keeps the empty array it was created with.
     */
    private void readArguments() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            type = bundle.getString("type");
            if(bundle.containsKey("tags")) {
                tags=CalronoHelper.parseJsonArray(bundle.getString("tags"));
            }
        }
    }

    private void bindViews() {
        recyclerView = rootView.findViewById(R.id.eventList);
        emptyView = rootView.findViewById(R.id.empty);
        swipeRefresh = rootView.findViewById(R.id.swipeRefresh);
    }

    private void onSearchChanged(String term) {
        if (NetworkUtils.isNetworkAvailable(getContext())) {
            swipeRefresh.setRefreshing(true);
            viewModel.fetchEvents(null, false);
        }
    }

    /**
     * Relies on onCreateView having run, since adapter and viewModel are set there. Clearing the
     * adapter first drops the rows for the old tags. The refresh fetch then resets the cursor, and
     * for a tags list the parse task clears the stored tag rows before inserting new ones.
     */
    public void updateTags(JSONArray tags) {
        this.tags=tags;
        if(dataRequest!=null) {
            dataRequest.setItems(tags);
        }
        adapter.submitList(null);
        viewModel.fetchEvents(null,true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}
