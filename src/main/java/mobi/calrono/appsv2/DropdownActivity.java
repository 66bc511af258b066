/*
 * Picks a value for the dropdown field passed as the appData extra. onCreate reads the current
 * value into selectedItems, then uses one of two adapters: a ReportItemAdapter for source "app",
 * filled by loadRecords through DropdownDataSource, or a MultiSelectAdapter over cached list
 * options or the field's inline options. For app records, each search change reloads them. The
 * done item returns the values of selectedItems with result code 1.
 */
package mobi.calrono.appsv2;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.util.LinkedHashMap;
import java.util.Map;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.ObjectStash;
import mobi.calrono.appsv2.reportloader.DropdownDataSource;
import mobi.calrono.appsv2.reportloader.LoadCallback;
import mobi.calrono.appsv2.theme.DefaultTheme2;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Picks the value of a dropdown field ("appData"). An app-sourced field lists the records of its
 * source app from the server, one pick or several; a list-sourced field lists the options of its
 * synced list, any other field its own options. The pick
 * comes back with result code 1 for the form page's onActivityResult.
 */
public class DropdownActivity extends BaseActivity {
    public JSONObject field;
    public JSONArray dependantFields;
    public DefaultTheme2 app;
    /**
     * Keyed by _id in insertion order, so the returned array keeps the order values were read or
     * picked, and a repeated _id keeps only its last object.
     */
    Map<String, JSONObject> selectedItems = new LinkedHashMap<>();
    ReportItemAdapter reportAdapter;
    DropdownDataSource dataSource;
    ProgressBar progress;
    String searchText = "";
    /**
     * Loaded on the first fetch and kept, so later searches reuse the same nodes.
     */
    JSONArray nodes;

    @Override
    public String getScreenName() {
        return AppConstants.ModuleKeys.workflowModule;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dropdown);
        field = CalronoHelper.parseJson(getIntent().getStringExtra("appData"));
        dependantFields = CalronoHelper.parseJsonArray(getIntent().getStringExtra("dependantFields"));
        app = new DefaultTheme2(getApplicationContext());
        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        contentHelper = new ToolbarStyler(toolbar, app);
        progress = findViewById(R.id.progress);
        ListView list = findViewById(R.id.list);
        // Runs before either adapter is built, since both are given the selection.
        readSelection();
        if (field.optString("source").equals("app")) {
            // Starts with an empty list that loadRecords fills in.
            reportAdapter = new ReportItemAdapter(this, field, new JSONArray(), field.optString("_id"), selectedItems, false);
            list.setAdapter(reportAdapter);
            dataSource = new DropdownDataSource(getApplicationContext(), getIntent().getStringExtra("accountId"));
            loadRecords();
        } else {
            // A "list" source reads synced options from the local database by source_id; a null
            // result becomes an empty array in the next step.
            JSONArray options = field.optString("source").equals("list")
                    ? CalronoHelper.parseJsonArray(AppDatabase.getInstance(getApplicationContext()).getCachedListOptions(field.optString("source_id")))
                    : field.optJSONArray("options");
            // Only the first stored _id is handed to MultiSelectAdapter.
            String selectedId = selectedItems.isEmpty() ? "" : selectedItems.keySet().iterator().next();
            list.setAdapter(new MultiSelectAdapter(this, options == null ? new JSONArray() : options, selectedId, field.optString("_id"), field.optString("stage_id")));
        }
    }

    /** The current value: a JSON array or object in "selectedList", or an array in ObjectStash. */
    private void readSelection() {
        JSONArray selected = null;
        if (getIntent().getStringExtra("dataUUID") != null) {
            // The dataUUID extra wins over selectedList; its stashed object must be a JSONArray.
            selected = (JSONArray) ObjectStash.take(getIntent().getStringExtra("dataUUID"));
        } else if (getIntent().getStringExtra("selectedList") != null) {
            String text = getIntent().getStringExtra("selectedList").trim();
            // An object-shaped value is wrapped in a one-element array, so {"_id":"a"} and
            // [{"_id":"a"}] both give one entry keyed "a".
            selected = text.startsWith("{") ? new JSONArray().put(CalronoHelper.parseJson(text)) : CalronoHelper.parseJsonArray(text);
        }
        if (selected != null) {
            for (int i = 0; i < selected.length(); i++) {
                // Entries that are not JSON objects are skipped.
                if (selected.optJSONObject(i) != null) {
                    selectedItems.put(selected.optJSONObject(i).optString("_id"), selected.optJSONObject(i));
                }
            }
        }
    }

    private void loadRecords() {
        progress.setVisibility(View.VISIBLE);
        if (nodes == null) nodes = getIntent().getStringExtra("nodeUUID") != null
                ? (JSONArray) ObjectStash.take(getIntent().getStringExtra("nodeUUID"))
                : CalronoHelper.parseJsonArray(getIntent().getStringExtra("nodes"));
        // The ddFilterVal extra is parsed as the filter, and the current search text goes with
        // every call.
        dataSource.fetch(null, field, searchText, CalronoHelper.parseJson(getIntent().getStringExtra("ddFilterVal")), "dd", nodes, null, new LoadCallback() {
            @Override
            public void onRefreshed(JSONArray options) {
                progress.setVisibility(View.GONE);
                // Results replace the list outright; a null result clears it.
                reportAdapter.items = options == null ? new JSONArray() : options;
                reportAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailed() {
                // On failure the previous items stay in the list.
                progress.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), R.string.result_not_found, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.dropdown_offline, menu);
        getContentHelper().setStyledTitle(field.optString("lbl"));
        getContentHelper().setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_white_24dp));
        getContentHelper().setNavigationClickListener(view -> finish());
        // Only a multi-select of app records is confirmed with done; every other pick returns at once.
        menu.findItem(R.id.menu_item_done).setVisible(reportAdapter != null && field.optString("type").equals("multiSelect"));
        MenuItem searchItem = menu.findItem(R.id.action_search);
        // Search is offered only for app records, the only list that reloads from the server.
        searchItem.setVisible(reportAdapter != null);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves a submit to the SearchView's default handling; filtering
                // happens on text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Every text change starts a new fetch with the trimmed query.
                searchText = query.trim();
                loadRecords();
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_done) {
            Intent data = new Intent();
            data.putExtra("fieldId", field.optString("_id"));
            data.putExtra("field", field.toString());
            // The selected objects go back as a JSON array in the map's insertion order.
            data.putExtra("data", new JSONArray(selectedItems.values()).toString());
            setResult(1, data);
            finish();
        }
        return true;
    }
}
