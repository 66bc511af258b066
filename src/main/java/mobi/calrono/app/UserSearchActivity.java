/*
 * Lets the user pick entries from a list loaded from the server's filter-options endpoint and
 * returns the picks to the caller. The picks live in selectedUsersById, keyed by _id, which is
 * seeded from the "selectedList" and "selected_users" extras. The tap handler, the load callback
 * and submitSelection all read or change that map. The filter's "type" decides the mode. In "user"
 * mode the list shows picked entries first, followed by server results not yet picked. In any
 * other mode the server's options are shown as they come, with picked ones flagged. Each keystroke
 * in the toolbar search sends a new request. Done returns result code 1 with the picks as a JSON
 * string, and the navigation icon returns 0.
 */
package mobi.calrono.app;

import mobi.calrono.app.helpers.CacheStore;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import java.util.HashMap;

import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.feeds.PostCallback;
import mobi.calrono.app.feeds.PostToServerTask;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.appsv2.ToolbarStyler;
import mobi.calrono.appsv2.theme.DefaultTheme2;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserSearchActivity extends BaseActivity {

    ListView listView;
    ProgressBar progressBar;
    /**
     * Parsed from the "selected_users" extra; its entries are copied into the selection map and,
     * when present, also handed to the adapter.
     */
    JSONArray initialUsers;
    UserAdapter adapter;
    Toolbar toolbar;
    String appId;
    JSONObject filter;
    String select;
    EditText searchEditText;
    String title;
    /**
     * Parsed from the "selectedList" extra, only when that extra is present.
     */
    public JSONArray selectedUsers;
    /**
     * Holds the single selection state. Because entries are keyed by _id, two objects with the
     * same id collapse into one, and the later put wins.
     */
    HashMap<String, JSONObject> selectedUsersById = new HashMap<String, JSONObject>();


    /**
     * Entries without an "_id" land under the key "", because optString returns "" for a missing
     * key.
     */
    private void indexInitialUsers() {

        for (int ix = 0; ix < initialUsers.length(); ix++) {

            selectedUsersById.put(initialUsers.optJSONObject(ix).optString("_id"), initialUsers.optJSONObject(ix));
        }
    }

    DefaultTheme2 styleHelper;

    /**
     * The order matters. Views must be bound before setupToolbar uses the toolbar field. Extras
     * must be read before the adapter is built, because filter picks the mode. Both indexing steps
     * must run before the first load, so the callback can mark picked entries. indexInitialUsers
     * runs after indexSelectedUsers, so an id present in both sources keeps the "selected_users"
     * object.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_search_activity);
        bindViews();
        readIntentExtras();
        setupToolbar();
        if (getIntent().getStringExtra("selectedList") != null) {
            selectedUsers = CalronoHelper.parseJsonArray(getIntent().getStringExtra("selectedList"));
            indexSelectedUsers();
        }
        indexInitialUsers();
        if(initialUsers==null) {
            adapter = new UserAdapter(this, new JSONArray(), filter.optString("type").equals("user"));
        }else{
            adapter = new UserAdapter(this,new JSONArray(), initialUsers, filter.optString("type").equals("user"));
        }
        listView.setAdapter(adapter);
        // The first request goes out before the options menu exists, so searchEditText is still
        // null and the search key sent is "".
        loadUsers(createUserLoadCallback());

        bindList();

    }

    /**
     * The list changes only for HTTP 200 with "success" true; other responses leave it as it was.
     * The progress bar is hidden in every case. In user mode, the map's objects come first and
     * server results whose _id is already picked are skipped. Example: picked {a}, server returns
     * [a, b], shown list is [a (map copy), b].
     */
    public PostCallback createUserLoadCallback() {

        PostCallback callback = new PostCallback() {
            @Override
            public void onResult(String response, int httpCode) {
                if (httpCode == 200) {
                    JSONObject result = CalronoHelper.parseJson(response);
                    if (result.optBoolean("success")) {
                        // populate users
                        if(!filter.optString("type").equals("user")){
                            JSONArray options = result.optJSONArray("result");
                            // A missing "result" array gives adapter.users a null value in this
                            // branch. Options whose _id is picked get selected=true so the row
                            // shows as checked.
                            for (int ix = 0; options != null && ix < options.length(); ix++) {
                                JSONObject option = options.optJSONObject(ix);
                                if (option != null && selectedUsersById.containsKey(option.optString("_id")))
                                    CalronoHelper.putSafe(option, "selected", Boolean.TRUE);
                            }
                            adapter.users = options;
                            adapter.notifyDataSetChanged();
                        }else {
                            JSONArray selected = collectSelectedUsers();
                            JSONArray rx = result.optJSONArray("result");
                            for (int ix = 0; ix < rx.length(); ix++) {
                                if (!selectedUsersById.containsKey(rx.optJSONObject(ix).optString("_id")))
                                    selected.put(rx.optJSONObject(ix));
                            }
                            adapter.users = selected;
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                progressBar.setVisibility(View.GONE);
            }
        };
        return callback;
    }

    /**
     * Builds a fresh array from the map's values. The order follows HashMap iteration, not the
     * order in which entries were tapped.
     */
    public JSONArray collectSelectedUsers() {

        JSONArray selected = new JSONArray();
        for (String userId : selectedUsersById.keySet()) {
            JSONObject selectedUser = selectedUsersById.get(userId);
            selected.put(selectedUser);
        }
        return selected;
    }

    /**
     * Sends account, user and app ids, the optional select extra, the trimmed search text and
     * fieldId as "data", and the endpoint as "url", to PostToServerTask. The response is handed to
     * callBack. "_id" is sent only when the filter's _id is non-empty, while fieldId is always
     * sent and may be "".
     */
    public void loadUsers(PostCallback callBack) {

        JSONObject url_data = new JSONObject();
        JSONObject data = new JSONObject();
        CalronoHelper.putSafe(url_data, "accountId", CacheStore.getCurrentAccountId(getApplicationContext()));
        CalronoHelper.putSafe(url_data, "userId", FeedViewUtils.getUserId(getApplicationContext()));
        CalronoHelper.putSafe(url_data, "appId", appId);
        if (!filter.optString("_id").equals("")) {
            CalronoHelper.putSafe(url_data, "_id", filter.optString("_id"));
        }
        if (select != null) CalronoHelper.putSafe(url_data, "select", select);
        CalronoHelper.putSafe(url_data, "searchKey", (searchEditText != null ? searchEditText.getText().toString().trim(): ""));
        String url = AppConstants.baseUrl + "example/get-filter-options/";
        CalronoHelper.putSafe(url_data, "fieldId", filter.optString("_id"));
        CalronoHelper.putSafe(data, "url", url);
        CalronoHelper.putSafe(data, "data", url_data);
        PostToServerTask loadAppsTask = new PostToServerTask(getApplicationContext(), callBack, 2);
        loadAppsTask.execute(data);
    }

    /**
     * Reads extras only. The title falls back to the "assigned by" string when no "title" extra is
     * given.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        appId = intent.getStringExtra("appId");
        initialUsers = CalronoHelper.parseJsonArray(intent.getStringExtra("selected_users"));
        select = getIntent().getStringExtra("select");
        filter = CalronoHelper.parseJson(getIntent().getStringExtra("filter"));
        getIntent().getBooleanExtra("appFilter", false);
        if(getIntent().hasExtra("title")){
            title = getIntent().getStringExtra("title");
        }else{
            title = getString(R.string.assigned_by);
        }
    }

    /**
     * Tapping a row toggles its _id in the map and stamps "selected" on the tapped object itself.
     * Because the map stores that same object, the row flag and the stored entry stay in step.
     */
    private void bindList() {

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject user = adapter.users.optJSONObject(position);
                // toggle the selection of the tapped user
                if (!selectedUsersById.containsKey(user.optString("_id"))) {
                    selectedUsersById.put(user.optString("_id"), user);
                    CalronoHelper.putSafe(user, "selected", Boolean.TRUE);
                } else {
                    selectedUsersById.remove(user.optString("_id"));
                    CalronoHelper.putSafe(user, "selected", Boolean.FALSE);
                }
                adapter.notifyDataSetChanged();
            }
        });

    }

    /**
     * Each text change fires a full reload with its own callback. Whichever response arrives last
     * sets the list.
     */
    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            loadUsers(createUserLoadCallback());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * The search field's EditText is captured here and the watcher is attached to it. From then
     * on, loadUsers sends the typed text as the search key. contentHelper must already have been
     * created by setupToolbar in onCreate.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.wf_user_filter, menu);
        menu.findItem(R.id.action_done).setVisible(true);
        menu.findItem(R.id.action_done).setTitle(getString(R.string.done).toUpperCase());
        contentHelper.setStyledTitle(title);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        contentHelper.tintMenuIcons(menu);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        if (searchView != null) {

            contentHelper.styleSearchView(searchItem);
            EditText searchEdit = (EditText) searchView.findViewById(R.id.search_src_text);
            this.searchEditText = searchEdit;
            if (searchEdit != null) {
                searchEdit.setHint(getString(R.string.search));
                searchEdit.addTextChangedListener(searchWatcher);
            }
            contentHelper.styleSearchView(searchItem);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * With nothing picked, a long toast (Toast.LENGTH_LONG is 1) is shown and the screen stays
     * open. Otherwise the picks go back under "selected_users" in user mode or "selectedList" in
     * other modes, together with the filter's _id.
     */
    private void submitSelection() {
        if (selectedUsersById == null || selectedUsersById.size() <= 0) {
            Toast.makeText(getApplicationContext(), getString(R.string.select_user), 1).show();
        } else {
            Intent data = new Intent();
            if(filter.optString("type").equals("user")) {
                data.putExtra("selected_users", collectSelectedUsers().toString());
            }else{
                data.putExtra("selectedList", collectSelectedUsers().toString());
            }
            data.putExtra("filterId", filter.optString("_id"));
            setResult(1, data);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int j = item.getItemId();
        // Only Done is handled here; every item, Done included, is still passed to the superclass.
        if (j == R.id.action_done) {

            submitSelection();
        }

        return super.onOptionsItemSelected(item);
    }

    private void bindViews() {
        TextView done = findViewById(R.id.btDone);
        listView = findViewById(R.id.usersList);
        progressBar = findViewById(R.id.progress);
        toolbar = findViewById(R.id.tool_bar);

    }

    @Override
    public String getScreenName() {
        return null;
    }

    /**
     * Does nothing when the "selectedList" extra was absent or its parse gave null.
     */
    private void indexSelectedUsers() {
        if (selectedUsers == null) return;
        for (int ix = 0; ix < selectedUsers.length(); ix++) {
            selectedUsersById.put(selectedUsers.optJSONObject(ix).optString("_id"), selectedUsers.optJSONObject(ix));
        }
    }

    /**
     * Creates contentHelper, which onCreateOptionsMenu needs later. The back icon reports result
     * 0, which tells the caller nothing was chosen.
     */
    public void setupToolbar() {
        setSupportActionBar(toolbar);
        styleHelper = new DefaultTheme2(getApplicationContext());
        contentHelper = new ToolbarStyler(toolbar,  styleHelper);
        contentHelper.setNavigationIcon(androidx.core.content.ContextCompat.getDrawable(getApplicationContext(), R.drawable.me_back_button));
        applyStatusBarStyle(styleHelper.statusBarColor);

        contentHelper.setNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(0);
                finish();
            }
        });
    }


}
