/*
 * Shows a leaderboard for the current account in a two-column grid whose first item spans the full
 * width. The data is loaded from the server when the screen opens and again on each
 * swipe-to-refresh. onCreate reads the account and user ids from the inherited account details,
 * builds the toolbar, the refresh control and the grid, then starts the first load. Each load
 * posts the ids as JSON through a background request task, which reports back to this activity's
 * onResult. onResult stops the refresh spinner and replaces the grid's adapter with one built from
 * the response.
 */
package mobi.calrono.app.leaderboard;

import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedBaseActivity;
import mobi.calrono.app.feeds.PostCallback;
import mobi.calrono.app.feeds.DocumentHelper;
import mobi.calrono.app.helpers.AppConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaderboardActivity extends FeedBaseActivity implements PostCallback {

    private Toolbar toolbar2;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private GridLayoutManager layoutManager;
    private String accountId;
    private String userId;

    /**
     * The request body is {"userId": ..., "accountId": ...}, and the task also receives the
     * account id as a separate argument, next to the URL and the body.
     */
    private void loadLeaderboard(boolean isPull) {
        String url = AppConstants.baseUrl + "calrono/leader-boards/";

        JSONObject postObj = new JSONObject();
        try {
            postObj.put("userId", userId);
            postObj.put("accountId", accountId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new LeaderboardRequestTask(this, 2, this).execute(url, accountId, postObj.toString());
    }


    /**
     * Only a response with success set to true changes the grid. A false flag or unparseable text
     * leaves the previous adapter in place, and a parse error is only printed.
     */
    private void showResults(String response) {
        try {
            JSONObject res = new JSONObject(response);
            boolean success = res.optBoolean("success");
            if (success) {
                JSONArray result = res.optJSONArray("result");
                adapter = new LeaderboardListAdapter(result, this);
                recyclerView.setAdapter(adapter);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private void setupGrid() {
        layoutManager = new GridLayoutManager(this, 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Position 0 takes both spans and fills a row on its own. Each later item takes
                // one span, so positions 1 and 2 share the next row, then 3 and 4 share the row
                // after that.
                return (position == 0) ? 2 : 1;
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setSaveEnabled(true);
    }

    private void setupToolbar() {
        toolbar2 = findViewById(R.id.profile_toolbar);
        toolbar2.setTitle(R.string.leaderboard_title);
        toolbar2.setNavigationIcon(R.drawable.ic_back_black);
        toolbar2.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        setSupportActionBar(toolbar2);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishing before setContentView means no views are created when feeds are disabled for
        // this account.
        if (DocumentHelper.hasFeedsDisabled(getApplicationContext(), getAccountId())) {
            finish();
            return;
        }
        // The theme is set before the layout is inflated, so the inflated views use it.
        setTheme(R.style.LeaderboardTheme);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.leaderboard_grid_background));
        }
        setContentView(R.layout.activity_leaderboard);

        accountId = accountDetails.optString("accountId");
        userId = accountDetails.optString("userId");


        setupToolbar();

        recyclerView = findViewById(R.id.gridView);
        swipeRefresh = findViewById(R.id.swipe_refresh_layout);

        swipeRefresh.setColorSchemeResources(R.color.orange, R.color.green, R.color.blue);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefresh.setRefreshing(true);
                loadLeaderboard(true);
            }
        });

        setupGrid();

        loadLeaderboard(false);
    }


    @Override
    public void onResult(String response, int responseCode) {
        // Clears the spinner that a pull turned on. The response is then parsed whatever its
        // response code.
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }

        showResults(response);
    }
}
