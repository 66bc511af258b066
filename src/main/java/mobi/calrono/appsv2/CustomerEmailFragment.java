/*
 * Shows a paged list of customer emails for one account, filtered by the fragment's arguments.
 * onCreateView builds a SearchFilter from the arguments, binds the views, attaches an
 * EmailThreadAdapter and gets a FeedViewModel made from that filter. It then wires the model's
 * LiveData: each new paged list goes to the adapter and, outside a search, drives reloadTrigger,
 * which toggles the empty screen. The "initialLoading" network state both shows the refresh
 * spinner and starts a load, and so does a swipe; a blank query fetches the first page, otherwise
 * the current data source is invalidated. setSearchQuery works only after onCreateView has run.
 */
package mobi.calrono.appsv2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import androidx.paging.PagedList;

import mobi.calrono.app.R;
import mobi.calrono.app.email.models.CustomerEmail;
import mobi.calrono.app.feedsV2.SearchFilter;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONObject;

public class CustomerEmailFragment extends Fragment {
    private EmailThreadAdapter adapter;
    private FloatingActionButton fab;
    /**
     * Parsed from the "accountDetailsDto" argument in buildFeedParams; it stays null without
     * arguments and is handed to the adapter as is.
     */
    private JSONObject accountDetails;
    private View emptyView;
    private RecyclerView list;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Set in onCreateView; setSearchQuery dereferences it, so calling that method earlier fails.
     */
    private FeedViewModel viewModel;

    private void observeViewModel(final FeedViewModel feedViewModel) {
        // Observers are bound to the view lifecycle owner, so they are dropped when the view is
        // destroyed and added again on the next onCreateView.
        feedViewModel.getPagedList().observe(getViewLifecycleOwner(), new Observer<PagedList<CustomerEmail>>() {
            @Override
            public void onChanged(PagedList<CustomerEmail> emails) {
                CustomerEmailFragment.this.adapter.submitList(emails);
                // While searching, reloadTrigger is left untouched, so the empty screen keeps
                // whatever state it had before the search began.
                if (!feedViewModel.searching) {
                    // True only for a non-null list with at least one item; an empty or null list
                    // makes the observer below show the empty screen.
                    feedViewModel.reloadTrigger.setValue(emails != null && emails.size() > 0);
                }
            }
        });
        feedViewModel.reloadTrigger.observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean hasItems) {
                // true means there are items.
                if (hasItems) {
                    CustomerEmailFragment.this.emptyView.setVisibility(View.GONE);
                } else {
                    CustomerEmailFragment.this.emptyView.setVisibility(View.VISIBLE);
                }
            }
        });
        feedViewModel.getNetworkState().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String state) {
                // The spinner is on only for "initialLoading"; any other state, including null,
                // turns it off.
                CustomerEmailFragment.this.swipeRefresh.setRefreshing("initialLoading".equals(state));
                if ("initialLoading".equals(state)) {
                    try {
                        // A null or whitespace-only query counts as no search, and fetchPage(true)
                        // loads the first page. With a query, invalidating the current data source
                        // makes the paged list rebuild from a fresh source. Any failure, such as
                        // no paged list yet, is printed and ignored.
                        if (feedViewModel.searchQuery.getValue() == null || feedViewModel.searchQuery.getValue().trim().equals("")) {
                            feedViewModel.fetchPage(true);
                        } else {
                            feedViewModel.pagedList.getValue().getDataSource().invalidate();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // A pull to refresh takes the same two paths as the "initialLoading" state above.
        this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                try {
                    if (feedViewModel.searchQuery.getValue() == null || feedViewModel.searchQuery.getValue().trim().equals("")) {
                        feedViewModel.fetchPage(true);
                    } else {
                        feedViewModel.pagedList.getValue().getDataSource().invalidate();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Copies the arguments into the filter under the setters' own names: "accountId" to title,
     * "_id" to subtitle, "app_code" to name, "app_ids" parsed as an array to users, and "all"
     * (default false) to selected. Without arguments the filter stays empty.
     */
    private SearchFilter buildFeedParams() {
        Bundle arguments = getArguments();
        SearchFilter searchFilter = new SearchFilter();
        if (arguments != null) {
            searchFilter.setTitle(arguments.getString("accountId"));
            searchFilter.setSubtitle(arguments.getString("_id"));
            searchFilter.setName(arguments.getString("app_code"));
            searchFilter.setUsers(CalronoHelper.parseJsonArray(arguments.getString("app_ids")));
            searchFilter.setSelected(arguments.getBoolean("all", false));
            // This side effect is why buildFeedParams must run before setupList, which passes
            // accountDetails to the adapter.
            this.accountDetails = CalronoHelper.parseJson(arguments.getString("accountDetailsDto"));
        }
        return searchFilter;
    }

    private void bindViews(View view) {
        this.list = (RecyclerView) view.findViewById(R.id.list);
        this.fab = (FloatingActionButton) view.findViewById(R.id.fab_btn);
        this.swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
        this.emptyView = view.findViewById(R.id.emptyScreen);
        this.fab.setVisibility(View.GONE);
    }

    private void setupList() {
        this.adapter = new EmailThreadAdapter(this.accountDetails);
        this.list.setLayoutManager(new LinearLayoutManager(getContext()));
        this.list.setAdapter(this.adapter);
    }

    public void setSearchQuery(String query) {
        this.viewModel.updateSearch(query);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Order matters: the filter and accountDetails come first, the views must be bound before
        // setupList and observeViewModel use them, and the observers are attached before the first
        // state is emitted.
        View rootView = layoutInflater.inflate(R.layout.customer_email_fragment, viewGroup, false);
        SearchFilter feedParams = buildFeedParams();
        bindViews(rootView);
        setupList();
        FeedViewModel feedViewModel = ViewModelProviders.of(this, new FeedViewModelFactory(feedParams)).get(FeedViewModel.class);
        this.viewModel = feedViewModel;
        observeViewModel(feedViewModel);
        // postValue delivers on a later main-thread pass, while the query below is set at once. So
        // when the observer sees "initialLoading" the query is already "", and fetchPage(true)
        // runs.
        this.viewModel.getNetworkState().postValue("initialLoading");
        this.viewModel.searchQuery.setValue("");
        return rootView;
    }

}
