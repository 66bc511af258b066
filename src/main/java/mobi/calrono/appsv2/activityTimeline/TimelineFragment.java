/*
 * Shows a paged, pull-to-refresh list of timeline rows backed by TimelineViewModel. onCreateView
 * binds the views, reads the arguments into a SubjectArgs and sets up the adapter. It then gets
 * the view model through a factory carrying those args, registers observers and requests the first
 * page. Scrolling to the end adds a loader row and requests the next page, keyed by the last
 * entry's seq id. Each items update drops the loader, then either replaces the list (initial load)
 * or appends to it with range notifications.
 */
package mobi.calrono.appsv2.activityTimeline;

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

import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.appsv2.activityTimeline.adapter.TimelineAdapter;

import org.json.JSONObject;

public class TimelineFragment extends Fragment {
    private RecyclerView recyclerView;
    private TimelineAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private TimelineViewModel viewModel;
    private LinearLayoutManager layoutManager;
    private SubjectArgs args;


    private void setupRecyclerView() {
        // recycler view
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new TimelineAdapter();
        recyclerView.setAdapter(adapter);
    }

    private void observeData() {
        viewModel.getItems().observe(this, new Observer<List<JSONObject>>() {
            @Override
            public void onChanged(List<JSONObject> items) {
                // Sizes before and after dropping the loader let removal and insertion be notified
                // separately. E.g. 20 shown including a loader, 19 after removal, 10 new rows:
                // removed range (19, 1), inserted range (19, 10).
                int shownSize = adapter.getSize();
                adapter.removeLoader();
                int currentSize = adapter.getSize();
                // The status still holds the value loadPage set synchronously, because the
                // completed status is posted after the items. A null-cursor request therefore
                // counts as initial here, and the list is replaced.
                boolean initialLoad = viewModel.statusInitial.equals(viewModel.getStatus().getValue());
                if(items != null && items.size() > 0) {
                    adapter.setItems(items, initialLoad);
                    if(initialLoad) {
                        adapter.notifyDataSetChanged();
                    } else {
                        adapter.notifyItemRangeRemoved(currentSize, shownSize - currentSize);
                        adapter.notifyItemRangeInserted(currentSize, adapter.getSize() - currentSize);
                    }

                } else {
                    // Null or empty results keep the adapter's current list; only the loader row
                    // has been removed, and the whole list is refreshed.
                    adapter.notifyDataSetChanged();
                }
            }
        });

        viewModel.getStatus().observe(this, new Observer<String>() {
            @Override
            public void onChanged(String status) {
                // The spinner shows only for first-page or refresh requests; pagination shows the
                // loader row instead.
                swipeRefresh.setRefreshing(viewModel.statusInitial.equals(status));
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int totalItemCount = layoutManager.getItemCount();
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                // With threshold 1, totalItemCount <= last + 1 means the final row is visible.
                // E.g. with 30 rows it triggers once position 29 is shown.
                int visibleThreshold = 1;
                if (adapter.getLastItem() != null && !viewModel.isLoading() && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    viewModel.setLoading(true);
                    adapter.addLoader();
                    // getLastSeqId skips the loader just added and returns the last entry's
                    // seq_id, which is sent as the cursor for the following page.
                    viewModel.loadPage(adapter.getLastSeqId());
                }
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A null cursor restarts from the first page. The view model resets its day
                // grouping, and the status becomes initial, so the adapter replaces its list.
                viewModel.loadPage(null);
            }
        });
    }

    private void bindViews(View root) {
        recyclerView = root.findViewById(R.id.list);
        swipeRefresh = root.findViewById(R.id.swipeRefresh);
    }


    private void readArguments() {
        Bundle arguments = getArguments();
        args = new SubjectArgs();
        if(arguments != null) {
            args.setAppId(arguments.getString("appId"));
            args.setSubjectId(arguments.getString("_id"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_activity_timeline, null, false);
        bindViews(root);
        readArguments();
        setupRecyclerView();
        // The factory supplies args to the view model's constructor. ViewModelProviders keeps one
        // instance per fragment across configuration changes.
        viewModel = ViewModelProviders.of(this, new ActivityTimelineViewModelFactory(args)).get(TimelineViewModel.class);
        observeData();
        // Every new view requests a fresh first page.
        viewModel.loadPage(null);
        return root;
    }
}
