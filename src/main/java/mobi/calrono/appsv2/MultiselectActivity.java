/*
 * Lets the user pick several options for a dropdown field described by the "appData" extra, then
 * returns the chosen rows to the caller. onCreate parses the extras, and setupAdapter fills the
 * list according to appData's "source": cached list options, offline data refreshed over HTTP, or
 * the "products" extra. For "app" and "system" sources, loadOptions posts the payload from
 * buildOptionsRequest and either replaces the options or appends a page. Further loads come from
 * the scroll listener and from the search box's text watcher, while "list" sources are filtered
 * locally. The done menu item passes the adapter's selected rows to finishWithSelection, which
 * sets the activity result.
 */
package mobi.calrono.appsv2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.feeds.HttpRequestTask;
import mobi.calrono.app.feeds.PostCallback;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.appsv2.theme.DefaultTheme2;

import org.json.JSONArray;
import org.json.JSONObject;

public class MultiselectActivity extends BaseActivity {
    /**
     * Base option set for the "list" source; searching builds new arrays from it and never changes
     * it.
     */
    JSONArray allItems;
    MultiselectAdapter adapter;
    String recordId;
    String sourceId;
    JSONObject appData;
    /**
     * Set before a scroll-triggered load and cleared in the HTTP callback, so only one page
     * request runs at a time.
     */
    boolean loading = false;
    /**
     * Set once a page comes back empty; after that, scrolling no longer requests pages.
     */
    protected boolean reachedEnd = false;
    ProgressBar progressBar;
    /**
     * Last state reported by onScrollStateChanged; 0 is the idle state, which blocks paging until
     * the user actually scrolls.
     */
    int scrollState;
    String accountId;
    Toolbar toolbar;
    EditText searchText;
    SearchView searchView;
    DefaultTheme2 appTheme;
    private ListView listView;
    /**
     * Rows passed in as "selectedList"; kept so the final selection can be compared with them.
     */
    JSONArray selectedItems;

    /**
     * Wraps the query as {data, url}. searchKeyword is empty until the menu has created the search
     * box. With loadOnScroll, adapter.comments must already hold at least one option, because seq_id
     * is read from its last entry.
     */
    private JSONObject buildOptionsRequest(boolean loadOnScroll) {
        JSONObject data = new JSONObject();
        String url = AppConstants.baseUrl + "calrono/get-dropdown-options/";
        CalronoHelper.putSafe(data, "userId", accountId);
        CalronoHelper.putSafe(data, AppConstants.sourceIdKey, sourceId);
        CalronoHelper.putSafe(data, "fieldId", appData.optString("display_field_id"));
        CalronoHelper.putSafe(data, "sourceType", appData.optString("source"));
        CalronoHelper.putSafe(data, "dd_id", appData.optString("_id"));
        CalronoHelper.putSafe(data, "searchKeyword", searchText == null? "": searchText.getText().toString());
        CalronoHelper.putSafe(data, "accountId", accountId);
        if(loadOnScroll){
            // Continue paging after the last loaded option
            String lastSequenceId = adapter.comments.optJSONObject(adapter.comments.length()-1).optString("_id");
            CalronoHelper.putSafe(data, "seq_id", lastSequenceId);
            CalronoHelper.putSafe(data, "action", "loadOnScroll");
        }
        // The wrapper carries both the endpoint and the payload, and loadOptions hands it straight
        // to HttpRequestTask.execute.
        JSONObject request = new JSONObject();
        CalronoHelper.putSafe(request, "data", data);
        CalronoHelper.putSafe(request, "url", url);
        return request;
    }

    private void finishWithSelection(){
        JSONArray selectedRows = new JSONArray();
        // Builds the result from the values of the adapter's selection map, so the order follows
        // the map's key iteration.
        for(String key : adapter.selectedItems.keySet()){
            selectedRows.put(adapter.selectedItems.get(key));
        }

        // An empty selection shows a toast and leaves the screen open.
        if(selectedRows.length() > 0) {
            Intent intent = new Intent();

            // An unchanged selection is reported as cancelled
            boolean noChange = false;
            // Compares "_id" values position by position, so the same ids in a different order
            // count as a change. For example, preselected [a,b] and final [a,b] gives
            // RESULT_CANCELED, while final [b,a] returns the data.
            if (selectedItems != null && selectedItems.length() > 0 && selectedItems.length() == selectedRows.length()) {
                noChange = true;
                for (int i = 0; i < selectedItems.length(); i++) {
                    if (!selectedItems.optJSONObject(i).optString("_id").equals(selectedRows.optJSONObject(i).optString("_id"))) {
                        noChange = false;
                        break;
                    }
                }
                if (noChange) {
                    setResult(Activity.RESULT_CANCELED, intent);
                    finish();
                }
            }

            if (!noChange) {
                // The caller receives the record id, the full field JSON and the selected rows as
                // a JSON string.
                intent.putExtra("_id", recordId);
                intent.putExtra("field", appData.toString());
                intent.putExtra("data", selectedRows.toString());

                // RESULT_FIRST_USER is the code that tells the caller the selection changed.
                setResult(Activity.RESULT_FIRST_USER, intent);
            }
            finish();
        }
        else
            Toast.makeText(getApplicationContext(), R.string.select_item, Toast.LENGTH_SHORT).show();
    }

    private void findViews() {
        toolbar = findViewById(R.id.tool_bar);
        listView = findViewById(R.id.lv);
        progressBar = findViewById(R.id.loader);
    }

    private void setupAdapter(boolean loadOnScroll) {
        // The adapter starts with an empty array, so preselected rows are marked before any
        // options exist.
        adapter = new MultiselectAdapter(this, new JSONArray());
        if(getIntent().getStringExtra("selectedList") != null) {
            selectedItems = CalronoHelper.parseJsonArray(getIntent().getStringExtra("selectedList"));
            adapter.markSelected(selectedItems);
            progressBar.setVisibility(View.GONE);
        }
        // A "list" source reads cached options by sourceId and keeps them in allItems for local
        // search.
        if(appData.optString("source").equals("list")) {
            allItems = CalronoHelper.parseJsonArray(AppDatabase.getInstance(getApplicationContext()).getCachedListOptions(sourceId));
            adapter.comments = allItems;
            listView.setAdapter(adapter);
            progressBar.setVisibility(View.GONE);
        } else if(appData.optString("source").equals("app") || appData.optString("source").equals("system")) {
            // An "app" or "system" source shows the offline copy at once, then fetches fresh
            // options; the HTTP callback hides the loader.
            adapter.comments = AppDatabase.getInstance(getApplicationContext()).getOfflineDdData(recordId, appData.optString("_id"));
            listView.setAdapter(adapter);
            loadOptions(loadOnScroll);
        } else if(appData.optString("source").equals("inventory")) {
            // An "inventory" source shows the products passed in the intent; onCreateOptionsMenu
            // hides search for it.
            JSONArray products = CalronoHelper.parseJsonArray(getIntent().getStringExtra("products"));
            adapter.comments = products;
            listView.setAdapter(adapter);
            progressBar.setVisibility(View.GONE);
        }
    }

    private void loadOptions(final boolean loadOnScroll) {
        JSONObject request = buildOptionsRequest(loadOnScroll);
        HttpRequestTask task = new HttpRequestTask(getApplicationContext(), new PostCallback() {
            @Override
            public void onResult(String response, int statusCode) {
                // The loader is hidden whatever the status, so a failed request does not leave it
                // spinning.
                progressBar.setVisibility(View.GONE);
                if (statusCode == 200) {
                    JSONObject result = CalronoHelper.parseJson(response);
                    if (result.optBoolean("success")) {
                        // The response's "loadOnScroll" flag decides between replacing and
                        // appending, and a missing flag counts as true (append). A replacement
                        // list is also saved offline under recordId and the dropdown "_id", which
                        // is what setupAdapter reads on the next open.
                        if(!result.optBoolean("loadOnScroll", true)) {
                            adapter.comments = result.optJSONArray("options");
                            adapter.notifyDataSetChanged();

                            AppDatabase database = AppDatabase.getInstance(getApplicationContext());
                            database.saveOfflineDropdownData(adapter.comments.toString(), recordId, appData.optString("_id"));
                        } else {
                            // Appends the page to the current options; an empty page marks the end
                            // of paging.
                            JSONArray options = result.optJSONArray("options");
                            for (int i = 0; i < options.length(); i++) {
                                JSONObject option = options.optJSONObject(i);
                                adapter.comments.put(option);
                            }
                            if (options != null && options.length() == 0)
                                reachedEnd = true;
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                // Cleared on every response, including failures, so scrolling can trigger another
                // attempt.
                loading = false;
            }
        }, 2);
        task.execute(request);
    }

    private void bindSearchListener() {
        // "list" sources filter locally through the SearchView; the other sources re-query the
        // server from the text watcher.
        if(appData.optString("source").equals("list"))
            searchView.setOnQueryTextListener(queryListener);
        else {
            if (searchText != null)
                searchText.addTextChangedListener(textWatcher);
        }
    }

    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returning false leaves submit handling to the SearchView.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String query) {
            // A blank query restores a freshly parsed copy of allItems, so changes to
            // adapter.comments never reach the base list. Any other query matches against the "name"
            // field.
            try {
                if(query.trim().equals(""))
                    adapter.comments = CalronoHelper.parseJsonArray(allItems.toString());
                else {
                    adapter.comments = CalronoHelper.searchArray(allItems, "name", query);
                }
            }
            catch(Exception ex) {ex.printStackTrace();}
            adapter.notifyDataSetChanged();
            return true;
        }
    };

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Each edit schedules a reload 100 ms later. The keyword is read from searchText when
            // the request is built, so every keystroke sends its own request. loadOptions(false)
            // sends no seq_id, so results start from the first page.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    loadOptions(false);
                }
            }, 100);
        }
    };

    @Override
    public String getScreenName() {
        return null;
    }

    public void setupActionBar() {
        setSupportActionBar(toolbar);
        appTheme = new DefaultTheme2(getApplicationContext());
        contentHelper = new ToolbarStyler(toolbar, appTheme);
        applyStatusBarStyle(appTheme.surfaceColor);
    }

    public AbsListView.OnScrollListener createScrollListener() { return new AbsListView.OnScrollListener() {

        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Fires when the last row is visible. For example, first 10, visible 5 and total 15
            // gives 15 == 15, so a load starts if no load is running, the end has not been reached
            // and the list is not idle.
            if ((firstVisibleItem + visibleItemCount == totalItemCount) && !loading && !reachedEnd && scrollState != 0) {
                loading = true;
                // Only "app" and "system" sources fetch another page from the server.
                if(appData.optString("source").equals("app"))
                    loadOptions(true);
                else if(appData.optString("source").equals("system"))
                    loadOptions(true);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            MultiselectActivity.this.scrollState = scrollState;
        }
    }; }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiselect);
        findViews();
        setupActionBar();

        // recordId is appData's "_id", the same value that buildOptionsRequest sends as "dd_id".
        appData = CalronoHelper.parseJson(getIntent().getStringExtra("appData"));
        recordId = appData.optString("_id");
        sourceId = appData.optString("source_id");
        accountId = getIntent().getStringExtra("accountId");
        getIntent().getStringExtra("userId");

        // The adapter is set up before the scroll listener is attached.
        setupAdapter(false);
        listView.setOnScrollListener(createScrollListener());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.repeating_field_menu, menu);
        getContentHelper().tintMenuIcons(menu);
        getContentHelper().setNavigationIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_close_vector));
        getContentHelper().setStyledTitle(appData.optString("lbl"));
        MenuItem searchItem = menu.findItem(R.id.action_search);
        contentHelper.tintMenuIcons(menu);
        // searchText is assigned only here, so until the menu exists the search keyword is "" and
        // no search listener is bound.
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        if(searchView != null) {
            searchText = searchView.findViewById(R.id.search_src_text);
            if (searchText != null) {
                searchText.setHint(getString(R.string.search));
            }
            contentHelper.styleSearchView(searchItem);
            bindSearchListener();
            // Inventory options come fixed from the intent, so the search item is hidden.
            if(appData.optString("source").equals("inventory"))
                searchItem.setVisible(false);
        }
        getContentHelper().setNavigationIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_close_vector));
        // The close icon finishes without calling setResult, so the caller receives Android's
        // default RESULT_CANCELED.
        getContentHelper().setNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the done item does anything; every item selection is reported as handled.
        if(id == R.id.menu_item_done)
            finishWithSelection();
        return true;
    }
}
