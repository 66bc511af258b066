/*
 * Lists locally stored records for picking values of a dropdown field and returns the picks to the
 * caller. onCreate sets up the views and toolbar and reads the field JSON and filter from the
 * intent. loadData then, on a background thread, loads the preselected items, the parent record, a
 * LocalDataSource and the source app definition; onPostExecute builds the adapter and scroll
 * listener and fetches the first page. Search changes and sync broadcasts reset the offset and
 * reload, while scrolling to the last row appends the next page until an empty page arrives. The
 * sync receiver lives between onStart and onStop.
 */
package mobi.calrono.appsv2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.database.OfflineSyncManager;
import mobi.calrono.app.stages.StageRecord;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.appsv2.reportloader.DataSource;
import mobi.calrono.appsv2.reportloader.LoadCallback;
import mobi.calrono.appsv2.reportloader.LocalDataSource;
import mobi.calrono.appsv2.reportloader.ResultNotifier;
import mobi.calrono.appsv2.theme.DefaultTheme2;

import org.json.JSONArray;
import org.json.JSONObject;

public class DropdownOfflineReportListActivity extends BaseActivity {
    public DefaultTheme2 theme;
    RecyclerView recyclerView;
    ReportListAdapter adapter;
    SwipeRefreshLayout swipeRefresh;
    JSONObject fieldData, parentRecord, sourceDefinition;
    /**
     * Passed unchanged to every fetch.
     */
    String filterQuery;
    boolean loading = false;
    /**
     * Set when a page comes back empty or null; with loading it keeps the scroll listener from
     * requesting more pages.
     */
    boolean reachedEnd;
    /**
     * Keyed by "_id" and filled on the background thread, before the adapter that receives it is
     * built.
     */
    Map<String, JSONObject> selectedItems;

    DataSource dataLoader;
    Toolbar toolbar;
    EditText searchText;

    private void loadIntentData() {
        Intent intent = getIntent();
        fieldData = CalronoHelper.parseJson(intent.getStringExtra("appData"));
        filterQuery = intent.getStringExtra("filter_query_values");
    }

    private String getSearchQuery() {
        // Returns the trimmed text, or null when the field is absent or blank, e.g. "  abc " gives
        // "abc" and "   " gives null.
        return searchText != null && !searchText.getText().toString().trim().equals("") ? searchText.getText().toString().trim() : null;
    }

    private void submitSelection() {
        // The adapter is null until the background load finishes, so Done does nothing before
        // then.
        if (adapter == null) {
            return;
        }

        JSONArray submitData = new JSONArray();
        // Collects the adapter's selected records in its key iteration order.
        for (String id : adapter.selectedReports.keySet()) {
            submitData.put(adapter.selectedReports.get(id));
        }

        // Result code 1 and the extras are set only when something is selected; with none, a toast
        // is shown and the screen stays open.
        if (submitData.length() > 0) {
            Intent data = new Intent();
            data.putExtra("fieldId", fieldData.optString("_id"));
            data.putExtra("field", fieldData.toString());
            data.putExtra("data", submitData.toString());
            setResult(1, data);
        }

        if (submitData.length() > 0) {
            finish();
        } else {
            Toast.makeText(getApplicationContext(), R.string.select_item, Toast.LENGTH_LONG).show();
        }


    }

    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }

        @Override
        public boolean onQueryTextChange(String searchQuery) {
            // Changes before the background load completes are ignored, but the text remains in
            // searchText and is read by the first load.
            if (dataLoader == null || adapter == null) {
                return true;
            }
            // The query changed, so paging restarts from the first page.
            dataLoader.resetOffset();

            if (adapter.reports != null) {
                adapter.reports.clear();
                adapter.notifyDataSetChanged();
            }

            loadItems(false);
            return true;
        }
    };


    private void initViews() {
        recyclerView = findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        toolbar = findViewById(R.id.tool_bar);
        swipeRefresh = findViewById(R.id.swipeRefresh);
        swipeRefresh.setEnabled(false);

        setSupportActionBar(toolbar);
    }

    /**
     * Synchronized on the activity. With append true a page is added to the shown list; with false
     * it replaces the list.
     */
    private synchronized void loadItems(final boolean append) {
        loading = true;
        dataLoader.fetch(parentRecord, fieldData, getSearchQuery(), null, filterQuery, null, null, new LoadCallback() {
            @Override
            public void onRefreshed(JSONArray data) {
                if (append) {
                    adapter.reports.addAll(CalronoHelper.toList(data));
                } else {
                    adapter.reports = (ArrayList) CalronoHelper.toList(data);
                }

                adapter.notifyDataSetChanged();

                // An empty or null page marks the end and stops further appends until a reset
                // reload runs.
                reachedEnd = data == null || data.length() == 0;

                loading = false;
            }

            @Override
            public void onFailed() {
                loading = false;
            }

            @Override
            public void onLoaded(JSONArray data, boolean remote) {
                ResultNotifier.dispatch(this, data, remote);

            }

        });


    }

    private void setupAdapter() {
        // If the source app isn't found, sourceDefinition is an empty object, so optJSONArray
        // gives null ref_fields and the workflow flag is false.
        adapter = new ReportListAdapter(
                DropdownOfflineReportListActivity.this,
                fieldData,
                sourceDefinition.optJSONArray("ref_fields"),
                fieldData.optString("_id"),
                selectedItems,
                sourceDefinition.optString("sub_type").equals("workflow")
        );

        recyclerView.setAdapter(adapter);
    }

    private void loadData() {
        AsyncTask<Void, Void, Void> loader = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // selectedItems must exist before setupAdapter hands it to the adapter in
                // onPostExecute.
                loadSelectedItems();

                // The parent record comes from the offline dropdown store, keyed by the field's
                // "_id" and the account.
                parentRecord = AppDatabase.getInstance(getApplicationContext()).getOfflineDropdown(fieldData.optString("_id"), getAccountId());
                dataLoader = new LocalDataSource(getApplicationContext(), getAccountId());
                StageRecord sourceDefine = new OfflineSyncManager(getApplicationContext()).findApp(fieldData.optString("source_id"), CacheStore.getString(getApplicationContext(), "currentAccountId"));

                if (sourceDefine != null) {
                    sourceDefinition = sourceDefine.getData();
                } else {
                    sourceDefinition = new JSONObject();
                }


                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // Order matters: the adapter must exist before the loadItems callbacks write
                // adapter.reports.
                setupAdapter();
                setupScrollListener();
                loadItems(false);

            }
        };

        // The thread pool lets this run alongside other AsyncTasks instead of queuing on the
        // serial default executor.
        loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    private void setupScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager layoutManager = (LinearLayoutManager) DropdownOfflineReportListActivity.this.recyclerView.getLayoutManager();
                // Holds the total item count, so first == last + 1 means the final row is visible,
                // e.g. 20 items with the last visible position 19.
                int first = layoutManager.getItemCount();
                int last = layoutManager.findLastVisibleItemPosition();

                if (!loading && first == last + 1 && !reachedEnd) {
                    loadItems(true);
                }
            }
        });
    }

    private void updateDoneItemVisibility(Menu menu) {
        // The Done item appears only for multiSelect fields, so submitSelection is reachable from
        // the menu only for them.
        if (fieldData.optString("type").equals("multiSelect")) {
            menu.findItem(R.id.menu_item_done).setVisible(true);
        } else {
            menu.findItem(R.id.menu_item_done).setVisible(false);
        }
    }

    private void loadSelectedItems() {
        selectedItems = new HashMap<>();
        // An entry whose "_id" repeats overwrites the earlier one.
        if (getIntent().getStringExtra("selectedList") != null) {
            JSONArray array = CalronoHelper.parseJsonArray(getIntent().getStringExtra("selectedList"));
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.optJSONObject(i);
                    selectedItems.put(item.optString("_id"), item);
                }
            }
        }
    }

    private void updateTitle() {
        String title = getString(R.string.select_text) + " " + fieldData.optString("lbl");
        getToolbar().setTitle(title);
    }

    public void initToolbarTheme() {
        theme = new DefaultTheme2(getApplicationContext());
        // The styler wraps this toolbar and theme and is used later to tint menu icons, set the
        // navigation icon and style the search view.
        contentHelper = new ToolbarStyler(toolbar, theme);
        getToolbar().setTitleTextColor(theme.titleColor);
        applyStatusBarStyle(theme.statusBarColor());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dropdown_offline_report_list);

        initViews();
        // The theme and styler must exist before onCreateOptionsMenu uses them, and initViews must
        // first find the toolbar.
        initToolbarTheme();
        loadIntentData();
        loadData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.dropdown_offline, menu);
        getContentHelper().tintMenuIcons(menu);
        getContentHelper().setNavigationIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_close_white_24dp));

        getToolbar().setTitleTextColor(theme.titleColor);
        getToolbar().setSubtitleTextColor(theme.titleColor);
        updateTitle();
        updateDoneItemVisibility(menu);

        getToolbar().setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_close_white_24dp));

        getContentHelper().setNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing returns result 0 with no data.
                setResult(0);
                finish();
            }
        });

        // Setting Search View
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        if (searchView != null) {
            // Keeps the SearchView's inner text field so getSearchQuery can read it and resetList
            // can clear it.
            searchText = (searchView.findViewById(R.id.search_src_text));
            if (searchText != null) {
                searchText.setHint(getString(R.string.search));
            }


            contentHelper.styleSearchView(searchItem);

            searchView.setOnQueryTextListener(queryListener);

        }

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Paired with the registration in onStart.
        getApplicationContext().unregisterReceiver(syncReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_done) {
            submitSelection();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getScreenName() {
        return null;
    }

    private final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            JSONObject data = CalronoHelper.parseJson(intent.getStringExtra("metaData"));
            String syncTime = intent.getStringExtra("sync_time");

            boolean syncCompleted = intent.getBooleanExtra("syncedCompleted", false);

            // Reloads when the broadcast reports completion, or when its metaData "_id" matches
            // the parent record's "_id" and this sync_time is new; && binds tighter than ||, so
            // the sync_time check applies only to the record-match branch.
            if (adapter != null && (syncCompleted || !syncedTimes.contains(syncTime) && (data != null && data.length() > 0 && parentRecord != null && data.optString("_id").equals(parentRecord.optString("_id"))))) {

                syncedTimes.add(syncTime);

                // Clears the offset, search text and rows so the reload starts from the first
                // page.
                resetList();
                loadItems(false);

            }
        }
    };

    private void resetList() {
        dataLoader.resetOffset();
        if (searchText != null) {
            searchText.setText("");
        }
        adapter.reports.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Static, so a sync_time handled by one instance is skipped by later instances in the same
     * process.
     */
    static List syncedTimes = new ArrayList();

    private void registerSyncReceiver() {
        IntentFilter syncFilter = new IntentFilter("dd_sync_completed_broadcast");

        getApplicationContext().registerReceiver(syncReceiver, syncFilter);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Registered here so broadcasts refresh the list only while the screen is started.
        registerSyncReceiver();

    }
}
