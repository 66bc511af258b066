/*
 * Shows the project results for the shared search key, with paging that works the same way as the
 * tasks tab. It observes the activity's SearchViewModel for the key, the projects list and the
 * projects state. A new key resets the page and the list and calls loadProjects. Each list that
 * arrives replaces the adapter's contents and decides which of the three views is visible.
 * Scrolling to the last row calls loadMoreProjects with the next page number while no load is
 * running and the last list was full.
 */
package mobi.calrono.app.systemapps.projectsandtasks.search;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import mobi.calrono.app.R;

public class ProjectsSearchFragment extends Fragment {
    LinearLayoutManager layoutManager;
    private RecyclerView resultsList;
    private ProgressBar loader;
    private SearchViewModel viewModel;
    private ProjectsSearchAdapter adapter;
    private LinearLayout noResultLayout;
    private LinearLayout emptySearchLayout;
    /**
     * Page 0 is the initial loadProjects call, and each later scroll request increments this
     * first.
     */
    private int page = 0;
    /**
     * Set only by handleLoadingState; while it is true the scroll listener ignores events.
     */
    private boolean loading = false;
    /**
     * Set once a list of fewer than 20 projects arrives, which blocks further page requests until
     * the next key resets it.
     */
    private boolean reachedEnd = false;

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            int visibleItemCount = layoutManager.getChildCount();
            int totalItemCount = layoutManager.getItemCount();
            int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

            // Load the next page once the end of the list is visible
            if (loading
                    || reachedEnd
                    || (firstVisibleItem + visibleItemCount) < totalItemCount
                    || firstVisibleItem < 0
                    || totalItemCount < 20) {
                // Returns while a load runs, after a short list, while the last row is not yet
                // visible, when nothing is laid out (-1), or when fewer than 20 rows exist.
                return;
            }

            // Example: with 40 rows, the first visible at 33 and 7 visible, 33 + 7 = 40, so page
            // goes from 1 to 2 and loadMoreProjects(2) is called.
            page++;
            viewModel.loadMoreProjects(page);
        }
    };

    private void handleQuery(String queryText) {
        // Resets the paging state before the new query loads, so no page number or end flag from
        // the previous key carries over.
        page = 0;
        reachedEnd = false;
        adapter.getProjects().clear();
        adapter.notifyDataSetChanged();

        // A null or empty key shows the empty-search view instead of loading.
        if (queryText != null && !queryText.equals("")) {
            viewModel.loadProjects();
        } else {
            emptySearchLayout.setVisibility(View.VISIBLE);
            noResultLayout.setVisibility(View.GONE);
            resultsList.setVisibility(View.GONE);
        }
    }

    private void showResults(List projects) {
        // Each delivered list replaces the shown projects instead of adding to them.
        adapter.getProjects().clear();

        if (projects.size() > 0) {
            emptySearchLayout.setVisibility(View.GONE);
            noResultLayout.setVisibility(View.GONE);
            resultsList.setVisibility(View.VISIBLE);

            adapter.getProjects().addAll(projects);
            adapter.notifyDataSetChanged();

            // For example, a list of 12 projects is fewer than 20, so reachedEnd is set and no
            // further pages are requested.
            if (projects.size() < 20) {
                reachedEnd = true;
            }
        } else {
            emptySearchLayout.setVisibility(View.GONE);
            // A list of zero projects shows the no-result view.
            noResultLayout.setVisibility(View.VISIBLE);
            resultsList.setVisibility(View.GONE);
        }
    }

    private void handleLoadingState(String state) {
        // Any state other than "loading" hides the loader and re-enables paging.
        if (state.equals("loading")) {
            loading = true;
            loader.setVisibility(View.VISIBLE);
        } else {
            loading = false;
            loader.setVisibility(View.GONE);
        }

        if (state.equals("error")) {
            // An error shows the empty-search view instead of results.
            emptySearchLayout.setVisibility(View.VISIBLE);
            noResultLayout.setVisibility(View.GONE);
            resultsList.setVisibility(View.GONE);
        }
    }

    public ProjectsSearchFragment() {}

    public static ProjectsSearchFragment newInstance() {
        return new ProjectsSearchFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_projects_search, container, false);

        resultsList = view.findViewById(R.id.projectsList);
        loader = view.findViewById(R.id.loader);
        emptySearchLayout = view.findViewById(R.id.empty_search_layout);
        noResultLayout = view.findViewById(R.id.no_result_layout);

        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        resultsList.setLayoutManager(layoutManager);
        resultsList.addItemDecoration(new DividerItemDecoration(resultsList.getContext(), layoutManager.getOrientation()));

        adapter = new ProjectsSearchAdapter();
        resultsList.setAdapter(adapter);
        resultsList.addOnScrollListener(scrollListener);

        // Shared with the activity through getActivity(), so this fragment sees each key that
        // setSearchKey writes.
        viewModel = ViewModelProviders.of(getActivity()).get(SearchViewModel.class);
        // Observing through the view's lifecycle means a recreated view gets the latest key again
        // and reloads from page 0.
        viewModel.getSearchKey().observe(getViewLifecycleOwner(), (queryText) -> handleQuery(queryText));
        viewModel.getProjectsList().observe(getViewLifecycleOwner(), (projects) -> showResults(projects));
        viewModel.getProjectsState().observe(getViewLifecycleOwner(), (state) -> handleLoadingState(state));

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
