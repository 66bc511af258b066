/*
 * Shows the task results for the shared search key, with paging. It observes three streams from
 * the activity's SearchViewModel. A new key clears the list and starts a fresh load, and each task
 * list that arrives replaces what the adapter holds. The state string drives the loader and the
 * error view. The scroll listener asks for the next page once the last row is on screen, unless a
 * load is running or the previous list was short.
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

public class MyTasksSearchFragment extends Fragment {
    LinearLayoutManager layoutManager;
    private RecyclerView resultsList;
    private ProgressBar loader;
    private SearchViewModel viewModel;
    private TasksSearchAdapter adapter;
    private LinearLayout noResultLayout;
    private LinearLayout emptySearchLayout;
    /**
     * Index of the last page requested; 0 is the first load through loadTasks, and loadMoreTasks
     * receives 1 and above.
     */
    private int page = 0;
    /**
     * True while the state is "loading", so scroll events that fire again and again during a load
     * cannot request the same page twice.
     */
    private boolean loading = false;
    /**
     * Once a list of fewer than 20 tasks arrives, this stays set until a new key arrives and no
     * further pages are requested.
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
                // Stops here while a load is pending, once a short list has arrived, while rows
                // are still below the screen, when no row is laid out
                // (findFirstVisibleItemPosition gives -1), or when fewer than 20 rows are shown in
                // total.
                return;
            }

            // Example: 20 rows, the first visible at 12 and 8 visible gives 12 + 8 = 20, which is
            // not below 20, so page becomes 1 and loadMoreTasks(1) is called.
            page++;
            viewModel.loadMoreTasks(page);
        }
    };

    private void handleQuery(String queryText) {
        // Clears the old results at once, so they are not left on screen while the new search
        // loads.
        adapter.getTasks().clear();
        adapter.notifyDataSetChanged();
        page = 0;
        reachedEnd = false;

        // A null or empty key shows the empty-search view and starts no load.
        if (queryText != null && !queryText.equals("")) {
            viewModel.loadTasks();
        } else {
            emptySearchLayout.setVisibility(View.VISIBLE);
            noResultLayout.setVisibility(View.GONE);
            resultsList.setVisibility(View.GONE);
        }
    }

    private void showResults(List tasks) {
        // Every list that arrives replaces the adapter's contents rather than being appended to
        // them.
        adapter.getTasks().clear();

        if (tasks.size() > 0) {
            emptySearchLayout.setVisibility(View.GONE);
            noResultLayout.setVisibility(View.GONE);
            resultsList.setVisibility(View.VISIBLE);

            adapter.getTasks().addAll(tasks);
            adapter.notifyDataSetChanged();

            // A page holds 20 tasks, so a list of 19 or fewer means the results are complete and
            // the scroll listener stops asking.
            if (tasks.size() < 20) {
                reachedEnd = true;
            }
        } else {
            emptySearchLayout.setVisibility(View.GONE);
            // An empty list shows the no-result view, and reachedEnd stays false.
            noResultLayout.setVisibility(View.VISIBLE);
            resultsList.setVisibility(View.GONE);
        }
    }

    private void handleLoadingState(String state) {
        // Any state other than "loading" clears the flag and hides the loader, so a success or an
        // error both let paging resume.
        if (state.equals("loading")) {
            loading = true;
            loader.setVisibility(View.VISIBLE);
        } else {
            loading = false;
            loader.setVisibility(View.GONE);
        }

        if (state.equals("error")) {
            // An error falls back to the empty-search view and hides any results already listed.
            emptySearchLayout.setVisibility(View.VISIBLE);
            noResultLayout.setVisibility(View.GONE);
            resultsList.setVisibility(View.GONE);
        }
    }

    public MyTasksSearchFragment() {}

    public static MyTasksSearchFragment newInstance() {
        MyTasksSearchFragment fragment = new MyTasksSearchFragment();
        Bundle args = new Bundle();
        // The arguments bundle is empty; nothing in this class reads it.
        fragment.setArguments(args);
        return fragment;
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
        // Uses the same layout and list id as ProjectsSearchFragment.
        View view = inflater.inflate(R.layout.fragment_projects_search, container, false);

        resultsList = view.findViewById(R.id.projectsList);
        loader = view.findViewById(R.id.loader);
        emptySearchLayout = view.findViewById(R.id.empty_search_layout);
        noResultLayout = view.findViewById(R.id.no_result_layout);

        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        resultsList.setLayoutManager(layoutManager);
        resultsList.addItemDecoration(new DividerItemDecoration(resultsList.getContext(), layoutManager.getOrientation()));

        adapter = new TasksSearchAdapter();
        resultsList.setAdapter(adapter);
        resultsList.addOnScrollListener(scrollListener);

        // Scoped to the activity, so it shares the search key the activity writes.
        viewModel = ViewModelProviders.of(getActivity()).get(SearchViewModel.class);
        // The observers are bound to the view's lifecycle, so they are dropped when the view is
        // destroyed. When the view is recreated, LiveData replays the latest key, which clears the
        // list and searches again.
        viewModel.getSearchKey().observe(getViewLifecycleOwner(), (queryText) -> handleQuery(queryText));
        viewModel.getTasksList().observe(getViewLifecycleOwner(), (tasks) -> showResults(tasks));
        viewModel.getTasksState().observe(getViewLifecycleOwner(), (state) -> handleLoadingState(state));

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
