/*
 * Lets the user find another user of the account to start a message with. onCreate builds the
 * views and styles the toolbar, attaches an adapter over the empty users array, and runs a search
 * with empty text so the list starts unfiltered. Each change to the toolbar SearchView text sends
 * another search. Searches post JSON to PendingMessageSender.USERS_URL through MessageSender, and
 * a SearchResultListener tagged with a search id handles each response. A NetworkStateReceiver
 * listens for connectivity broadcasts between onResume and onPause.
 */
package mobi.calrono.app.systemapps.messaging;

import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import mobi.calrono.app.R;
import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.util.TransitionUtil;
import mobi.calrono.app.util.NetworkStateReceiver;
import mobi.calrono.appsv2.ToolbarStyler;
import mobi.calrono.appsv2.theme.GreyTheme;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Searches the account's users and shows the latest results. The response to the latest search
 * replaces the whole list.
 */
public class SelectUserToMessage extends BaseActivity {

    private RecyclerView userList;
    private SelectUserAdapter adapter;
    private EditText searchField;
    GreyTheme helper;
    private Toolbar toolbar;
    private SwipeRefreshLayout refreshLayout;
    JSONArray users = new JSONArray();
    private NetworkStateReceiver networkReceiver;
    private IntentFilter connectivityFilter3;
    /**
     * This counter goes up before each request. For example, typing "a" then "ab" gives ids 1 and
     * 2; if the reply for "a" arrives last, its id 1 no longer equals 2 and it is ignored.
     */
    private int latestSearchId;

    private void setupNavigation() {
        toolbar.setNavigationOnClickListener(view -> onNavigationClick(view));
    }


    private void hideKeyboard() {
        TransitionUtil.fadeInSlideBottom(this);
    }

    /**
     * This must run before setupAppBar, which needs toolbar, and before any setRefreshing call,
     * which needs refreshLayout. The adapter created here is not attached; refreshAdapter attaches
     * one.
     */
    private void setupViews() {
        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        //list view
        userList = findViewById(R.id.user_list);
        userList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new SelectUserAdapter(users, this);

        refreshLayout = findViewById(R.id.swipe_refresh);
        refreshLayout.setColorSchemeResources(R.color.swipe_refresh);
        // Passing false also disables the swipe gesture, so the refresh indicator only appears
        // while a search is running.
        setRefreshing(false);

        networkReceiver = new NetworkStateReceiver(this, R.id.root_layout, null);
        connectivityFilter3 = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    private void onNavigationClick(View view) {
        finish();
        hideKeyboard();
    }

    private void initSwipeRefresh() {

    }

    private void initFilters() {

    }

    /**
     * A new adapter is built over whatever array users now refers to, because responses replace
     * the field rather than change it in place.
     */
    private void refreshAdapter() {
        adapter = new SelectUserAdapter(users, this);
        userList.setAdapter(adapter);
    }

    /**
     * Each call sends a new request with no cancelling of earlier ones. Only the response to the
     * latest call sets the list.
     */
    private void searchUsers(String searchText) {


        setRefreshing(true);
        String url = PendingMessageSender.USERS_URL;
        // With the pre-increment, the first search, from onCreate, gets id 1, and the listener
        // keeps that id for comparison.
        ResponseListener listener = new SearchResultListener(++latestSearchId);

        JSONObject body = new JSONObject();
        try {
            body.put(AppConstants.userIdKey, accountDetails.optString("userId"));
            body.put("accountId", accountDetails.optString("accountId"));
            // Empty text sends no "name" key, so the request is unfiltered. The watcher trims
            // input, so text of only spaces also gives an unfiltered search.
            if (searchText.length() > 0) {
                body.put("name", searchText);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This tag must equal the case label in onResponse, or the response is ignored.
        MessageSender.sendMessage(this, url, body, "search user request", listener);
    }

    private void setRefreshing(boolean refreshing) {
        refreshLayout.setRefreshing(refreshing);
        refreshLayout.setEnabled(refreshing);
    }

    @Override
    public String getScreenName() {
        return AppConstants.ModuleKeys.messagesModule;
    }

    public void setupAppBar() {
        helper = new GreyTheme(this);
        contentHelper = new ToolbarStyler(toolbar, helper);
        getContentHelper().setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_back));

        applyStatusBarStyle(helper.surfaceColor);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        initFilters();
        initSwipeRefresh();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        hideKeyboard();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.msg_select_user);

        setupViews();
        setupAppBar();
        refreshAdapter();
        initEmptyState();
        initBroadcasts();
        setupNavigation();
        searchUsers("");


    }

    private void initEmptyState() {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.group_list, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        // Posting delays this until the view is attached, then expands the search box so it is
        // open when the screen appears.
        searchView.post(() -> {
            searchView.performClick();
            searchView.setIconified(false);
        });

        if (null != searchView) {
            contentHelper.styleMenuItem(searchItem);
            // The SearchView's inner text field is looked up by id so a text watcher can be
            // attached to it.
            searchField = (EditText) searchView.findViewById(R.id.search_src_text);
            if (searchField != null) {

                searchField.setHint(getString(R.string.search));
                searchField.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        // Every edit sends a new request with the trimmed text, without waiting
                        // for earlier replies.
                        String value = charSequence.toString().trim();
                        searchUsers(value);


                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                });
            }

            contentHelper.styleMenuItem(searchItem);
        }
        return true;
    }


    private void initBroadcasts() {

    }

    private class SearchResultListener implements ResponseListener {
        private final int searchId;

        SearchResultListener(int searchId) {
            this.searchId = searchId;
        }

        @Override
        public void onResponse(JSONObject response, String requestTag) {

            JSONArray results = null;
            // A null response leaves results null. If it is the latest search, the indicator stops
            // but the current list is kept.
            if (response != null) {
                results = response.optJSONArray("result");
            }

            switch (requestTag) {
                case "search user request": {
                    // A stale response returns without touching the indicator, because the newer
                    // request is still pending.
                    if (searchId != latestSearchId) {
                        break;
                    }
                    setRefreshing(false);
                    if (results != null) {
                        // The whole array is replaced, not merged, so only the latest matching
                        // users are shown.
                        users = results;
                        refreshAdapter();
                    }
                    break;
                }
            }

        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any exception from unregistering is caught and printed, so pausing still completes.
        try {
            unregisterReceiver(networkReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here pairs with the unregister in onPause, so the receiver only listens
        // while the screen is in the foreground.
        registerReceiver(networkReceiver, connectivityFilter3);
    }
}
