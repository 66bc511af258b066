/*
 * Shows a searchable, paged list of one account's contacts and returns the picked contact to the
 * caller. onCreate takes a working copy from ObjectStash, records the ids of contacts it already
 * holds, looks up the app record and the account's dropdown data, then wires an adapter, a
 * LocalDataSource, item clicks and scroll paging. Typing in the toolbar search box resets the
 * source's offset and reloads from the first page. Scrolling near the end appends the next page,
 * keyed by the last loaded id. Picking a contact not already added writes it into the working
 * copy, starts a background dropdown refresh, and finishes with result code 1.
 */
package mobi.calrono.appsv2;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;

import java.util.HashSet;

import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.database.OfflineSyncManager;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.ObjectStash;
import mobi.calrono.appsv2.reportloader.DataSource;
import mobi.calrono.appsv2.reportloader.LoadCallback;
import mobi.calrono.appsv2.reportloader.LocalDataSource;
import mobi.calrono.appsv2.reportloader.ResultNotifier;
import mobi.calrono.appsv2.theme.BaseTheme;
import mobi.calrono.appsv2.theme.DefaultTheme2;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactListActivity extends WorkflowActivity {
    AppDatabase appDatabase;
    ContactListAdapter contactAdapter;
    ListView listView;
    EditText searchField;
    DataSource contactSource;
    String accountId2;
    JSONObject accountInfo;
    JSONObject summaryFields;
    /**
     * Ids from the working copy's "contacts" array; a click on any of these shows a toast instead
     * of returning the contact.
     */
    public HashSet<String> addedContactIds = new HashSet<>();
    /**
     * Created with the activity, so search runs are posted back to the thread that built it.
     */
    Handler handler = new Handler();
    String filterText = "";
    /**
     * Taken from ObjectStash in onCreate and may be null.
     */
    JSONObject workingCopy;

    /**
     * Removes "contacts" from the working copy, hands the item, filterText and working copy to
     * CalronoHelper.putSafe, then asks the database to refresh the account's dropdown in "offline"
     * mode using the app's _id. It needs appJson and accountId2, which onCreate sets before any
     * click can happen.
     */
    private void saveSelection(JSONObject item) {
        workingCopy.remove("contacts");
        CalronoHelper.putSafe(item, this.filterText, workingCopy);
        appDatabase.refreshDropdownInBackground(this.getAppJson().optString("_id"), accountId2, item, "offline");
    }

    /**
     * Fetches a fresh page with the trimmed search text, or "" while the menu has not yet created
     * the search field. Unlike paging, the cursor argument is null.
     */
    private void loadContacts() {
        this.contactSource.fetch(accountInfo, new JSONObject(), searchField == null ? "" : searchField.getText().toString().trim(), null, null, null, null, new LoadCallback() {
            @Override
            public void onLoaded(JSONArray items, boolean hasMore) {
                // The first argument is this anonymous callback, not the activity.
                ResultNotifier.dispatch(this, items, hasMore);

            }

            @Override
            public void onRefreshed(JSONArray items) {
                // Replaces the list outright, since this is a reload after an offset reset rather
                // than a further page.
                contactAdapter.items = items;
                contactAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailed() {

            }


        });

    }

    /**
     * Only accountId2 is kept in a field. onCreate relies on it for findApp, getOfflineDropdown
     * and LocalDataSource.
     */
    private void readIntentExtras() {
        // optString returns "" for a missing key, so temporary_report_id is read whenever _id is
        // absent or empty.
        String reportId = workingCopy == null ? null : (workingCopy.optString("_id").equals("") ? workingCopy.optString("temporary_report_id") : workingCopy.optString("_id"));
        accountId2 = getIntent().getStringExtra("accountId");
        String reportId2 = getIntent().getStringExtra("reportId");
        String appId2 = getIntent().getStringExtra("appId");
    }


    /**
     * Debounces nothing in time (delay 0), but removeCallbacksAndMessages(null) drops any run
     * still queued, so a burst of edits that arrive before the looper turns triggers one load.
     */
    private TextWatcher searchWatcher = new TextWatcher() {
        Runnable searchRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (contactSource != null) {
                        // Resetting first makes the search start at the first page instead of
                        // continuing from the last paging position.
                        contactSource.resetOffset();
                    }
                    loadContacts();
                } catch (Exception e) {
                    Log.e(AppConstants.ioExceptionName, e.getMessage());
                }
            }
        };

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(searchRunnable, 0);
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }

    };

    /**
     * Paging cursor: the _id of the last item in the adapter. onScroll checks that items is
     * non-empty before calling this, since on an empty array optJSONObject(-1) returns null.
     */
    private String lastLoadedId() {
        return this.contactAdapter != null && this.contactAdapter.items != null ? this.contactAdapter.items.optJSONObject(this.contactAdapter.items.length() - 1).optString("_id") : null;
    }

    private boolean isAdded(String contactId) {
        return this.addedContactIds != null && this.addedContactIds.contains(contactId);
    }

    /**
     * Fills addedContactIds and does nothing when the working copy or its "contacts" array is
     * missing. Duplicate ids collapse in the set.
     */
    private void loadAddedContacts() {
        if (this.workingCopy != null) {
            JSONArray contacts = this.workingCopy.optJSONArray("contacts");
            if (contacts != null) {
                for (int index = 0; index < contacts.length(); index++) {
                    addedContactIds.add(contacts.optJSONObject(index).optString("_id"));
                }
            }
        }
    }

    /**
     * pageLoading blocks overlapping page requests, and every callback path clears it so paging
     * can resume.
     */
    private void attachPagination() {


        this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            boolean pageLoading;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            // i is the first visible row, i1 the visible count and i2 the total. For example, with
            // 50 rows and 10 visible, the fetch fires only when the first visible row is 37,
            // because 37 + 10 == 47. The check is for an exact sum, not a range.
            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                // load the next page when the visible window is three rows from the end
                if (pageLoading || contactAdapter == null || contactAdapter.items == null || contactAdapter.items.length() <= 0 || i + i1 != i2 - 3 || contactSource == null) {
                    return;
                }
                pageLoading = true;
                // Here the search text is passed untrimmed, and as null when there is no search
                // field. The last loaded id is the cursor.
                contactSource.fetch(accountInfo, new JSONObject(), searchField == null ? null : searchField.getText().toString(), null, null, null, lastLoadedId(), new LoadCallback() {
                    @Override
                    public void onLoaded(JSONArray items, boolean hasMore) {
                        pageLoading = false;
                        ResultNotifier.dispatch(this, items, hasMore);


                    }

                    @Override
                    public void onRefreshed(JSONArray items) {
                        pageLoading = false;
                        // A null list adopts the page as is; otherwise each new item is appended
                        // in order.
                        if (contactAdapter.items == null) {
                            contactAdapter.items = items;
                        } else {
                            if (items != null) {
                                for (int index = 0; index < items.length(); index++) {
                                    contactAdapter.items.put(items.optJSONObject(index));
                                }
                            }
                        }

                        contactAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFailed() {
                        pageLoading = false;
                    }
                });

            }
        });
    }

    /**
     * toolbar is an inherited field. Setting it as the support action bar lets onCreateOptionsMenu
     * style and populate it.
     */
    void bindViews() {
        listView = findViewById(R.id.listView1);
        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_list);
        bindViews();
        // The working copy comes from the stash under the UUID passed in the intent. It must be in
        // place before loadAddedContacts() and readIntentExtras(), and both tolerate a missing
        // one.
        workingCopy = (JSONObject) ObjectStash.take(getIntent().getStringExtra("workingCopyUUID"));
        loadAddedContacts();
        readIntentExtras();
        appDatabase = AppDatabase.getInstance(getApplicationContext());
        OfflineSyncManager offlineSyncManager = new OfflineSyncManager(this);
        // Looks up the app record for a fixed app id and this account. When it is missing, the
        // activity shows a toast and finishes, and the return keeps the rest of setup from
        // running.
        setReportHolder(offlineSyncManager.findApp("582c3594d517f006dd6ff482", accountId2));
        if (getReportHolder() == null) {
            Toast.makeText(getApplicationContext(), R.string.contact_app_not_istalled, Toast.LENGTH_LONG).show();
            this.finish();
            return;
        } else {
            setAppJson(getReportHolder().getData());
        }
        if (getAppJson() == null) {
            Toast.makeText(getApplicationContext(), R.string.contact_app_not_istalled, Toast.LENGTH_LONG).show();
            this.finish();
            return;
        }
        // Passed unchanged to every fetch, both the reloads and the pages.
        accountInfo = appDatabase.getOfflineDropdown(getReportHolder().getData().optString("_id"), accountId2);


        summaryFields = getAppJson().optJSONObject("summary_fields");
        contactAdapter = new ContactListAdapter(this, summaryFields);
        listView.setAdapter(contactAdapter);
        contactSource = new LocalDataSource(getApplicationContext(), accountId2);
        // The first load runs before the menu exists, so it uses an empty query.
        loadContacts();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (isAdded(contactAdapter.items.optJSONObject(i).optString("_id"))) {
                    Toast.makeText(getApplicationContext(), R.string.contact_already_added, Toast.LENGTH_LONG).show();
                } else {
                    // "contacts" holds a one-element JSON array of the id, such as ["abc"]. "data"
                    // holds the whole contact JSON.
                    JSONArray array = new JSONArray();
                    array.put(contactAdapter.items.optJSONObject(i).optString("_id"));
                    saveSelection(contactAdapter.items.optJSONObject(i));
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("data", contactAdapter.items.optJSONObject(i).toString());
                    resultIntent.putExtra("contacts", array.toString());
                    setResult(1, resultIntent);
                    finish();
                }
            }
        });
        attachPagination();
    }

    /**
     * The search field only exists once this menu is inflated, which is why the loaders handle a
     * null searchField.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_search, menu);

        BaseTheme theme = new DefaultTheme2(getApplicationContext());
        // Assigns the inherited contentHelper used for icon tinting and search view styling below.
        contentHelper = new ToolbarStyler(toolbar, theme);

        MenuItem item = menu.findItem(R.id.action_search);
        contentHelper.tintMenuIcons(menu);
        // apply status bar color from theme
        applyStatusBarStyle(theme.surfaceColor);

        // setup search view
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
        if (searchView != null) {
            contentHelper.styleSearchView(item);

            searchField = searchView.findViewById(R.id.search_src_text);
            if (searchField != null) {
                searchField.setHint(getString(R.string.search));
                // Every text change now resets paging and reloads the list.
                searchField.addTextChangedListener(searchWatcher);
            }

            contentHelper.styleSearchView(item);
        }
        getContentHelper().setStyledTitle(this.getApplicationContext().getString(R.string.contacts));
        getContentHelper().setNavigationIcon(ContextCompat.getDrawable(this.getApplicationContext(), R.drawable.ic_back));
        getContentHelper().setNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        return true;
    }

}
