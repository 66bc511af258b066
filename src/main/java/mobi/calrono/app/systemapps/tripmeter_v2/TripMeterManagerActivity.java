/*
 * Shows the team's last known locations in a list, with a search box in the toolbar. onCreate
 * builds the views, styles the toolbar, then loads the full list; each change to the search text
 * clears the list and requests it again with a name filter. Requests go through
 * loadLastKnownLocations, which numbers them so that only the newest reply reaches
 * responseListener, which hides the progress bar and fills the adapter.
 */
package mobi.calrono.app.systemapps.tripmeter_v2;

import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.feeds.HttpRequestTask;
import mobi.calrono.app.feeds.PostCallback;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.appsv2.ToolbarStyler;
import mobi.calrono.appsv2.theme.LightTheme;

import org.json.JSONArray;
import org.json.JSONObject;

public class TripMeterManagerActivity extends BaseActivity {

    LightTheme themeColors;
    Toolbar toolbar;
    RecyclerView usersRecyclerView;
    ReporteeListAdapter usersAdapter;
    ProgressBar progressBar;
    /**
     * Number of the most recent request; replies carrying an older number are dropped.
     */
    private int latestRequestId;
    PostCallback responseListener = new PostCallback() {
        @Override
        public void onResult(String result, int responseCode) {
            // Hidden for any reply that gets this far, whatever its response code.
            progressBar.setVisibility(View.GONE);
            if (responseCode == 200) {
                JSONObject response = CalronoHelper.parseJson(result);
                if (response.optBoolean("success")) {
                    JSONArray resultArray = response.optJSONArray("result");
                    // An empty result leaves the list as it was: after a text change it was
                    // already cleared and stays empty, while after a submit the previous users
                    // remain.
                    if (resultArray.length() > 0) {
                        usersAdapter.setUsers(resultArray);
                        usersAdapter.notifyDataSetChanged();
                    }

                }
            }
        }
    };
    SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            loadLastKnownLocations(query);
            // Submit reloads without clearing the list first; returning false leaves the
            // SearchView's own submit handling in place.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // The list is emptied at once so old users are not shown while the new request runs.
            // Clearing the text to "" reloads with no search key, which gives the unfiltered list.
            clearUsers();
            if (newText.equals(""))
                loadLastKnownLocations();
            else
                loadLastKnownLocations(newText);
            return false;
        }
    };

    private void setupSearchView(MenuItem searchMenuItem) {
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        if (searchView != null) {
            searchView.setOnQueryTextListener(searchListener);
            // The text field is found by its appcompat id. When no view comes back, the styling is
            // skipped.
            int searchSrcTextId = androidx.appcompat.R.id.search_src_text;
            EditText editText = (EditText) searchView.findViewById(searchSrcTextId);
            if (editText != null) {
                editText.setTextColor(themeColors.primaryTextColor);
                editText.setHint(getString(R.string.search));
                editText.setHintTextColor(themeColors.primaryTextColor);
            }
        }

    }

    private void setupViews() {
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        usersRecyclerView = (RecyclerView) findViewById(R.id.usersList);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        // The adapter starts with an empty array and is filled only by replies.
        usersAdapter = new ReporteeListAdapter(new JSONArray(), this);
        usersRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        usersRecyclerView.setAdapter(usersAdapter);

    }

    private void clearUsers() {
        usersAdapter.setUsers(new JSONArray());
        usersAdapter.notifyDataSetChanged();

    }

    private void loadLastKnownLocations(String... searchKeys) {
        progressBar.setVisibility(View.VISIBLE);
        // Each call takes the next number. Example: typing "a" then "ab" sends requests 1 and 2;
        // if request 1 answers last, its requestId 1 no longer equals latestRequestId 2, so it is
        // ignored and the progress bar waits for request 2's reply.
        final int requestId = ++latestRequestId;
        HttpRequestTask requestTask = new HttpRequestTask(getApplicationContext(), new PostCallback() {
            @Override
            public void onResult(String result, int responseCode) {
                if (requestId == latestRequestId)
                    responseListener.onResult(result, responseCode);
            }
        }, 2, getAccountId());
        JSONObject request = new JSONObject();
        JSONObject data = new JSONObject();
        CalronoHelper.putSafe(data, "userId", getUserId());
        CalronoHelper.putSafe(data, "accountId", getAccountId());
        // Only the first search key is used, searched against the "name" field; with none,
        // searchKey and searchQuery are left out and only the user and account ids are sent.
        if (searchKeys.length > 0) {
            CalronoHelper.putSafe(data, "searchKey", "name");
            CalronoHelper.putSafe(data, "searchQuery", searchKeys[0]);
        }
        CalronoHelper.putSafe(request, "data", data);
        CalronoHelper.putSafe(request, "url", AppConstants.baseUrl + "tracking/last-known-location/");
        requestTask.execute(request);
    }

    public void setupActionBar() {
        themeColors = new LightTheme(this);
        contentHelper = new ToolbarStyler(toolbar, themeColors);
        contentHelper.setStyledTitle(getString(R.string.team));
        getContentHelper().setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.back_arrow));
        applyStatusBarStyle(themeColors.surfaceColor);
        // The light status bar flag is only available from API 23 (M), so it is set only from that
        // level up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_meter_manager);
        // setupViews must run first, because setupActionBar styles the toolbar it finds and the
        // first load shows the progress bar it finds.
        setupViews();
        setupActionBar();
        loadLastKnownLocations();

    }

    @Override
    public String getScreenName() {
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reads themeColors here and in setupSearchView, so it relies on setupActionBar having
        // already run in onCreate.
        getMenuInflater().inflate(R.menu.app_landing_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        setupSearchView(searchItem);
        searchItem.getIcon().setColorFilter(themeColors.secondaryTextColor, PorterDuff.Mode.MULTIPLY);
        getContentHelper().setStyledTitle(getString(R.string.team));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return true;
    }
}
