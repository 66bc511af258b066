/*
 * Hosts a searchable, paged list of users whose query comes from fragment arguments and the host
 * activity. onCreateView binds views, reads arguments and wires the search box. It then builds an
 * OwnerRepository of query parameters and gets an OwnerViewModel from a factory holding it. The
 * view model's pagedOwners feed a UsersListAdapter, and its searchQuery value drives the progress
 * bar and the empty image. New search text, from the box or from setSearchQuery, is written into
 * the shared OwnerRepository, and the current data source is invalidated to reload.
 */
package mobi.calrono.app.feedsV2;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.feedsV2.models.Owner;

public class UsersListFragment extends Fragment {

    public boolean isGlobalSearch;
    ArrayCallback selectionListener;
    OwnerViewModel viewModel;
    RecyclerView usersList;
    ProgressBar progressBar;
    View rootView;
    View searchLayout;
    UsersListAdapter adapter;
    EditText searchInput;
    String globalSearchText;
    ImageView emptyImage;
    String itemId;
    String feedType;
    String subType;
    String profileId;
    String source;
    OwnerRepository queryParams;
    boolean isProfileAdmin;
    boolean selectable;
    boolean searchEnabled;
    public boolean nonOrganization = false;


    private void setupSearch() {

        if (searchEnabled) {


            searchLayout.setVisibility(View.VISIBLE);

            // The preset text is appended before the watcher is added, so it does not fire
            // onTextChanged while queryParams and viewModel are still unset.
            if (isGlobalSearch) {
                searchInput.append(globalSearchText);
            }

            searchInput.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Each keystroke updates the shared query object and invalidates the current
                    // source, so paging loads again with the new text.
                    queryParams.setSearchText(s.toString());
                    viewModel.dataSource.currentSource.invalidate();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
    }

    private void readArguments() {
        Bundle args = getArguments();

        // Without arguments every field keeps its default: null strings and false flags.
        if (args == null) {
            return;
        }

        itemId = args.getString("_id");
        feedType = args.getString("type");
        subType = args.getString("sub_type");
        profileId = args.getString("profile_id");
        args.getString("filter_key");

        searchEnabled = args.getBoolean("enableSearch", false);
        isProfileAdmin = args.getBoolean("profileAdmin", false);
        isGlobalSearch = args.getBoolean("is_global_search", false);
        globalSearchText = args.getString("global_search_text");

        if (args.containsKey("source")) {
            source = args.getString("source");
        }

    }

    private void bindViews() {
        usersList = rootView.findViewById(R.id.usersList);
        progressBar = rootView.findViewById(R.id.progress);
        searchLayout = rootView.findViewById(R.id.searchLayout);
        searchInput = rootView.findViewById(R.id.search);
        emptyImage = rootView.findViewById(R.id.iv_empty);
        usersList.setItemAnimator(new DefaultItemAnimator());
        usersList.setLayoutManager(new LinearLayoutManager(getContext()));

    }

    public static UsersListFragment newInstance(Bundle params) {
        UsersListFragment fragment = new UsersListFragment();
        fragment.setArguments(params);
        return fragment;
    }

    public void setSelectionListener(ArrayCallback selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * This only ever sets the flag to true, which happens for any list type other than
     * "organization".
     */
    public void markNonOrganization(String listType) {
        if (!listType.equals("organization")) {
            this.nonOrganization = true;
        }

    }

    /**
     * This may run before onCreateView. The value is stored and applied when the adapter is
     * created.
     */
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
        if (adapter != null) {
            adapter.setAdminMode(this.selectable);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.users_list_fragment, container, false);

        bindViews();

        readArguments();

        setupSearch();


        queryParams = new OwnerRepository(itemId, feedType, subType, null);
        queryParams.setProfileAdmin(isProfileAdmin);
        queryParams.setProfileId(profileId);
        queryParams.setSource(source);
        queryParams.setSearchText("");

        // The host must be a BaseActivity, or this cast throws ClassCastException.
        queryParams.setAccountId(((BaseActivity) getActivity()).getAccountId());
        queryParams.setUserId(((BaseActivity) getActivity()).getUserId());


        if (isGlobalSearch) {
            queryParams.setSearchText(globalSearchText);
        } else queryParams.setSearchText("");

        // ViewModelProviders keeps one OwnerViewModel per fragment. So the factory and this
        // queryParams take effect only when the view model is first created, and a recreated view
        // gets the stored one.
        viewModel = ViewModelProviders.of(this, new UserViewModelFactory(queryParams)).get(OwnerViewModel.class);

        usersList.setItemAnimator(new DefaultItemAnimator());
        usersList.setLayoutManager(new LinearLayoutManager(getContext()));

        // The last adapter flag is true only when the host is a CalronoSearchActivity.
        if (getActivity() instanceof CalronoSearchActivity)
            adapter = new UsersListAdapter(this, queryParams, viewModel.searchQuery, true);
        else
            adapter = new UsersListAdapter(this, queryParams, viewModel.searchQuery, false);

        adapter.setAdminMode(selectable);
        usersList.setAdapter(adapter);

        // The listener is passed on only here, so setSelectionListener must be called before the
        // view is created.
        adapter.setListener(selectionListener);

        viewModel.pagedOwners.observe(getViewLifecycleOwner(), new Observer<PagedList<Owner>>() {
            @Override
            public void onChanged(PagedList<Owner> owners) {
                adapter.submitList(owners);
            }
        });

        viewModel.searchQuery.observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String s) {
                // Any value other than "initialLoading" ends loading. The empty image then shows
                // when the list is null or has no items.
                if (s.equals("initialLoading")) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.INVISIBLE);
                    if (adapter.getCurrentList() == null || adapter.getCurrentList().size() <= 0) {
                        emptyImage.setVisibility(View.VISIBLE);
                    } else {
                        emptyImage.setVisibility(View.GONE);
                    }
                }

            }
        });


        return rootView;

    }

    /**
     * Returns the adapter's getFollowCountDelta, or 0 before the adapter exists.
     */
    public int getItemCount() {
        if (adapter != null) {
            return adapter.getFollowCountDelta();
        } else {
            return 0;
        }
    }


    /**
     * Invalidates the source only once a paged list with a data source exists, since before that
     * there is nothing to reload.
     */
    public void reloadFeed() {
        if (viewModel.pagedOwners.getValue() != null &&
                viewModel.pagedOwners.getValue().getDataSource() != null) {
            viewModel.sourceLiveData.getValue().invalidate();
        }
    }

    /**
     * Does nothing until the view model and its source exist, or when the text equals the current
     * one, so repeated identical calls do not reload. Otherwise the query object is handed to the
     * data source before the source is invalidated.
     */
    public void setSearchQuery(String searchText) {
        if (viewModel != null &&
                viewModel.sourceLiveData != null &&
                viewModel.sourceLiveData.getValue() != null &&
                queryParams != null &&
                (queryParams.getSearchText() == null ||
                        !queryParams.getSearchText().equals(searchText))) {
            queryParams.setSearchText(searchText);
            viewModel.dataSource.queryParams = queryParams;
            viewModel.sourceLiveData.getValue().invalidate();
        }
    }


}
