/*
 * Shows one app's reports as a paged list, with pull-to-refresh, horizontal filter tags, an add
 * button and up to three monitor values, and handles delete, edit and open actions on single
 * reports. onCreateView runs the one-time setup the first time: find views, build the filter list
 * and the view model, register listeners, load cached and remote monitors, then start the first
 * report load. Every report load, whether first, refresh, filter or next page, comes back through
 * the reportsLiveData observer. That observer is the only place that fills or replaces
 * adapter.items and clears isLoading. Filters chosen on another screen are stored on the
 * dataController, so refreshes, paging and monitor fetches reuse them. Local report rows and
 * cached monitors are kept in sync through the filters database object.
 */
package mobi.calrono.appsv2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.LinkedHashMap;

import mobi.calrono.app.R;
import mobi.calrono.app.TaskExecutor;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.feeds.HttpRequestTask;
import mobi.calrono.app.feeds.PostCallback;
import mobi.calrono.app.feeds.PostToServerTask;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.appsv2.reportloader.ReportListViewModel;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Landing screen for one app: the report list with paging, pull-to-refresh, filter tags and up to
 * three monitor values. The inflated view is kept in fragmentRoot and reused across onCreateView
 * calls.
 */
public class AppLandingFragment extends RecordListFragment {
    View fragmentRoot;

    /**
     * Request codes this fragment's onActivityResult tests; REQUEST_FILTER routes the result to
     * applyIntentFilters.
     */
    public static int REQUEST_REPORT_EDIT = 2;
    public static int REQUEST_FILTER = 3;

    TextView monitor1Value;
    TextView monitor1Label;
    TextView monitor2Value;
    TextView monitor2Label;
    TextView monitor3Value;
    TextView monitor3Label;
    private LinearLayout monitorLayout;
    MenuItem filterMenuItem;
    RecyclerView reportList;
    RecyclerView filterList;
    LinearLayoutManager layoutManager;
    /**
     * Set to true when an append-mode page comes back empty, which stops further paging; it is
     * reset to false by every refresh, filter change and first load.
     */
    boolean hasNoMoreItems = false;
    /**
     * Blocks the scroll listener from asking for another page while a load is running; only the
     * reportsLiveData observer sets it back to false.
     */
    private boolean isLoading = false;
    /**
     * Bound to the dividerSection view, which bindMonitors makes visible once the app JSON lists
     * at least one monitor.
     */
    LinearLayout monitorSection;

    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The soft keyboard may still be open from the screen the user came back from, so it is
        // closed against whichever view currently holds focus.
        View view = this.dataController.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) dataController.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.app_landing, menu);

        // The back arrow, title and menu styling are applied through the dataController's content
        // helper each time the menu is created.
        Drawable upArrow = ContextCompat.getDrawable(dataController, R.drawable.ic_arrow_back_24px);

        this.dataController.getContentHelper().setBackIcon(upArrow);
        this.filterMenuItem = menu.findItem(R.id.menu_item_filter);
        this.dataController.getContentHelper().setTitle(this.dataController.getAppName());
        this.dataController.getContentHelper().styleMenu(menu);

        // Up navigation goes through the dataController's own back handling rather than the default
        // fragment pop.
        this.dataController.getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dataController.handleBack();
            }
        });
    }

    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Looks up every view the other setup steps use, so it has to run before setupFilterList,
     * setupListeners and setupRecycler; the search, clear and back views are only looked up here
     * and never stored.
     */
    private void findViews() {
        this.reportList = (RecyclerView) this.fragmentRoot.findViewById(R.id.recyclerview);
        this.swipeRefresh = (SwipeRefreshLayout) this.fragmentRoot.findViewById(R.id.swipe_container);
        this.fab = (FloatingActionButton) this.fragmentRoot.findViewById(R.id.fab_btn);
        LinearLayout layout = this.fragmentRoot.findViewById(R.id.searchSection);
        EditText search = this.fragmentRoot.findViewById(R.id.search);
        ImageView clear = this.fragmentRoot.findViewById(R.id.ivClose);
        ImageView ivBack = this.fragmentRoot.findViewById(R.id.backBtn);
        // This rootView is the empty-list view inside the fragment layout. dataController.rootView,
        // which is hidden elsewhere, is a different view.
        this.rootView = this.fragmentRoot.findViewById(R.id.empty_list);
        this.monitorSection = (LinearLayout) this.fragmentRoot.findViewById(R.id.dividerSection);
        this.monitorLayout = (LinearLayout) this.fragmentRoot.findViewById(R.id.monitorLayout);
        this.filterList = (RecyclerView) this.fragmentRoot.findViewById(R.id.filterList);
    }

    private void initServices() {
        // filters is the AppDatabase instance behind every local read and write in this class,
        // including report rows and cached monitors; filterAdapter is the ReportListViewModel that
        // loads report pages.
        this.filters = AppDatabase.getInstance(this.dataController.getApplicationContext());
        this.filterAdapter = new ReportListViewModel(
                this.getContext(), this.dataController.getAccountId(), this.dataController.getUserId(), this.dataController.getAppJson());
    }

    private void setupFilterList() {
        // The filter tags scroll sideways; false means not
        // reversed.
        this.filterList.setLayoutManager(new LinearLayoutManager(
                this.filterList.getContext(), LinearLayoutManager.HORIZONTAL, false));
        // The tag list is built from the app JSON's filter_tags array, and the selected ids are
        // read back later through getSelectedIds when reports and monitors are loaded.
        this.filterTags = new ReportFilterAdapter(
                this.dataController.getAppJson().optJSONArray("filter_tags"), this);
        this.filterList.setAdapter(this.filterTags);
    }

    private void updateAddButton() {
        // The add button is hidden either when the view model reports an app type or when the
        // app's access is exactly "read"; for an app type the filter tags are hidden as well.
        if (this.filterAdapter.isAppType() || this.dataController.getAppJson().optString("access").equals("read")) {
            this.fab.hide();
        } else {
            this.fab.show();
        }

        if (this.filterAdapter.isAppType()) {
            this.filterList.setVisibility(RecyclerView.GONE);
        } else {
            this.filterList.setVisibility(RecyclerView.VISIBLE);
        }
    }

    /**
     * rootView here is the fragment's empty-list view, so it shows whenever adapter.items is null
     * or holds no items and is hidden otherwise.
     */
    private void updateEmptyView() {
        if (rootView != null) {
            if (adapter.items != null && adapter.items.size() != 0) {
                rootView.setVisibility(View.GONE);
            } else {
                rootView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setupListeners() {
        // Each page that arrives either extends the list (append mode) or replaces it. An append
        // page with no items means the end was reached. A failed page leaves the list unchanged
        // but still clears isLoading, so paging can try again.
        this.filterAdapter.reportsLiveData.observe(this, page -> {
            if (page != null) {
                if (page.isSuccess()) {
                    if (page.isAppendMode()) {
                        if (page.getItems() != null && page.getItems().size() > 0) {
                            this.adapter.items.addAll(page.getItems());
                        } else {
                            this.hasNoMoreItems = true;
                        }
                    } else {
                        this.adapter.items = page.getItems();
                    }
                    this.adapter.notifyDataSetChanged();
                }

                this.isLoading = false;

                // The refresh spinner is only stopped by a page that did not come from the cache,
                // which leaves it spinning until the network result arrives.
                if (!page.isFromCache()) {
                    this.swipeRefresh.setRefreshing(false);
                }
                this.dataController.rootView.setVisibility(View.GONE);
            }
            // Runs even when the page is null, so the empty view always matches the list.
            updateEmptyView();
        });
        this.fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createRecord(null);
            }
        });
        this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The view model's app type never refreshes from the server, so the pull gesture
                // just stops the spinner.
                if (filterAdapter.isAppType()) {
                    swipeRefresh.setRefreshing(false);
                    return;
                }

                if (NetworkUtils.isConnected(getContext())) {
                    hasNoMoreItems = false;
                    isLoading = true;
                    // Query params include the filters whenever applied filters or selected tags
                    // exist; the plain query is used only when both are empty.
                    if (dataController.appliedFilters != null && dataController.appliedFilters.length() > 0) {
                        filterAdapter.loadReports(buildQueryParams(true), false);
                    } else if (filterTags != null && filterTags.getSelectedIds().length() > 0) {
                        filterAdapter.loadReports(buildQueryParams(true), false);
                    } else {
                        filterAdapter.loadReports(buildQueryParams(false), false);
                    }

                    // Monitors are refetched with the list filters applied so that they match the
                    // filtered list.
                    if (!isMonitorsHidden()) {
                        fetchMonitors(true);
                    }
                } else {
                    swipeRefresh.setRefreshing(false);
                    Toast.makeText(getActivity(), getString(R.string.no_network_available), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Loads the next page once the end of the list is reached.
        this.reportList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // firstVisible actually holds the adapter's total item count. The test passes once
                // the last item is on screen: with 20 items and lastVisible 19, 20 <= 20 is true.
                // On an empty list the position is -1 and 0 <= 0 also passes, but getLastReport
                // then returns null, so isReportValid stops the load.
                int firstVisible = layoutManager.getItemCount();
                int lastVisible = layoutManager.findLastVisibleItemPosition();
                JSONObject lastReport = getLastReport();

                if (!isLoading && !hasNoMoreItems) {
                    if (firstVisible <= lastVisible + 1) {
                        if (isReportValid(lastReport)) {
                            swipeRefresh.setRefreshing(true);
                            isLoading = true;
                            JSONArray filterTagIds = filterTags.getSelectedIds();
                            // The next page is requested relative to the last loaded report, whose
                            // sequence and _id isReportValid has just checked, together with the
                            // current filters and tags.
                            filterAdapter.loadNextPage(lastReport, dataController.appliedFilters, filterTagIds);
                        }
                    }
                }
            }
        });
    }

    /**
     * Unlike the pull gesture, this always builds the query with filters enabled and does not
     * refetch monitors; offline it only shows a toast.
     */
    public void refreshReports() {
        if (NetworkUtils.isConnected(this.dataController.getApplicationContext())) {
            this.swipeRefresh.setRefreshing(true);
            this.hasNoMoreItems = false;
            this.isLoading = true;
            this.filterAdapter.loadReports(this.buildQueryParams(true), false);
        } else {
            Toast.makeText(this.getContext(), R.string.no_network_available, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the report at the bottom of the list, or null when the list is null or empty.
     */
    private JSONObject getLastReport() {
        JSONObject lastReport = null;
        if (this.adapter.items != null && this.adapter.items.size() > 0) {
            lastReport = this.adapter.items.get(this.adapter.items.size() - 1);
        }
        return lastReport;
    }

    /**
     * A report can anchor paging only if it has a non-empty sequence and a non-empty _id; a report
     * with only a temporary id never triggers a next-page load.
     */
    private boolean isReportValid(JSONObject reportJson) {
        return reportJson != null
                && !reportJson.optString("sequence").equals("")
                && !reportJson.optString("_id").equals("");
    }

    /**
     * The report leaves the list and the local database before the server request is sent. The
     * server reply is only used to delete any local rows it names in deleted_reports. A non-200 or
     * unsuccessful reply leaves the removal in place.
     */
    public void deleteReport(int position) {
        JSONObject reportJson = this.adapter.items.get(position);

        if (!canDeleteReport(reportJson)) {
            return;
        }

        final JSONObject body = new JSONObject();
        JSONObject data = new JSONObject();

        // A report that has not yet been saved on the server has a blank _id, so its
        // temporary_report_id is sent as record_id instead.
        String recordId = reportJson.optString(reportJson.optString("_id").trim().equals("")
                ? "temporary_report_id" : "_id");

        CalronoHelper.putSafe(data, "accountId", this.dataController.getAccountId());
        CalronoHelper.putSafe(data, "userId", this.dataController.getUserId());
        CalronoHelper.putSafe(data, "appId", this.dataController.getAppId());
        CalronoHelper.putSafe(data, "record_id", recordId);
        // optInt yields 0 when the report has no record_version.
        CalronoHelper.putSafe(data, "record_version", reportJson.optInt("record_version"));

        CalronoHelper.putSafe(body, "url", AppConstants.baseUrl + "calrono/delete-report/");
        CalronoHelper.putSafe(body, "data", data);

        this.removeReport(reportJson, position);
        new HttpRequestTask(this.dataController, new PostCallback() {
            @Override
            public void onResult(String data, int responseCode) {
                if (responseCode == 200) {
                    JSONObject dataJson = CalronoHelper.parseJson(data);
                    if (dataJson.optBoolean("success")) {
                        JSONObject result = dataJson.optJSONObject("result");
                        // Each id in deleted_reports is removed from the local reports of the
                        // current app.
                        if (result.has("deleted_reports")) {
                            JSONArray deletedReports = dataJson.optJSONObject("result")
                                    .optJSONArray("deleted_reports");
                            for (int i = 0; i < deletedReports.length(); i++) {
                                filters.deleteAppReportsForApp(
                                        dataController.getAppId(), deletedReports.optString(i));
                            }
                        }
                    }
                }
            }
        }, 2, this.dataController.getAccountId()).execute(new JSONObject[]{body});
    }

    /**
     * A report with neither record_version nor _id exists only locally, so its row is deleted by
     * temporary id; any other report is kept and marked "removed". The database step reads
     * reportJson, so it runs before the item leaves the adapter.
     */
    private void removeReport(JSONObject reportJson, int position) {
        if (reportJson.optString("record_version").isEmpty() && reportJson.optString("_id").isEmpty()) {
            this.filters.deleteAppReports(reportJson.optString("temporary_report_id"));
        } else {
            this.filters.updateAppReportStatus(reportJson, "removed");
        }

        this.adapter.items.remove(position);
        this.adapter.notifyItemRemoved(position);

        this.updateEmptyView();
    }

    /**
     * Deleting is allowed for the report's own user (report_user_id equal to the current user id)
     * or for an app admin; anyone else gets a toast and false.
     */
    private boolean canDeleteReport(JSONObject report) {
        String userId = report.optString("report_user_id");
        if (!userId.equals(this.dataController.getUserId()) &&
                !this.dataController.getAppJson().optBoolean("app_admin")) {
            Toast.makeText(this.dataController, R.string.report_delete_denied, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    public void applyIntentFilters(Intent data) {
        // The spinner is switched on through a 10 ms post on the swipe view's queue rather than
        // directly.
        this.swipeRefresh.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(true);
            }
        }, 10);

        // The "data" and "filter" extras are stored on the dataController, so later refreshes, paging
        // and monitor fetches reuse them.
        this.dataController.appliedFilters = CalronoHelper.parseJson(data.getStringExtra("data"));
        this.dataController.filterSelection = CalronoHelper.parseJson(data.getStringExtra("filter"));
        this.hasNoMoreItems = false;
        this.isLoading = true;
        // Same rule as the pull gesture: filters go into the query when either applied filters or
        // selected tags are present.
        if (this.dataController.appliedFilters != null && this.dataController.appliedFilters.length() > 0) {
            this.filterAdapter.loadReports(buildQueryParams(true), false);
        } else if (this.filterTags != null && this.filterTags.getSelectedIds().length() > 0) {
            this.filterAdapter.loadReports(buildQueryParams(true), false);
        } else {
            this.filterAdapter.loadReports(buildQueryParams(false), false);
        }

        if (!this.isMonitorsHidden()) {
            this.fetchMonitors(true);
        }
    }

    /**
     * Builds the per-report popup menu; item positions 1 and 2 in report_popup are treated as edit
     * and download, so reordering that menu changes which items are hidden. Download is always
     * hidden, and edit is shown only when canEditReport allows it.
     */
    public boolean showReportMenu(View v, int pos) {
        PopupMenu popup = new PopupMenu(this.dataController, v);
        popup.setOnMenuItemClickListener(new ReportMenuListener(this, pos));
        popup.inflate(R.menu.report_popup);
        MenuItem download = popup.getMenu().getItem(2);
        MenuItem edit = popup.getMenu().getItem(1);
        download.setVisible(false);
        if (this.canEditReport(pos)) {
            edit.setVisible(true);
        } else {
            edit.setVisible(false);
        }
        popup.show();
        // Always returns false.
        return false;
    }

    /**
     * Editing is refused for the customers and contacts entity types. It is also refused for the
     * customersContacts, contacts and customers app codes, and for any report flagged draftReport;
     * every other case allows it.
     */
    public boolean canEditReport(int pos) {
        boolean visible = true;
        if (this.entityType != null) {
            if (this.entityType.equals("customers") || this.entityType.equals("contacts")) {
                return false;
            }
        }

        if (this.dataController.appCode.equals("customersContacts")
                || this.dataController.appCode.equals("contacts")
                || this.dataController.appCode.equals("customers")
                || this.adapter.items.get(pos).optBoolean("draftReport")) {
            visible = false;
        }

        return visible;
    }

    public boolean isMonitorsHidden() {
        return this.dataController.getAppJson().optBoolean("hideMonitors");
    }

    public void editReport(View v, int pos) {
        JSONObject report = this.adapter.items.get(pos);
        // The node map, page stack and modes are reset to a fresh edit session before the report
        // is opened, and isEditable from the report decides whether its fields can be changed.
        this.dataController.nodesById = new LinkedHashMap<>();
        this.dataController.pageStack.clear();
        this.dataController.pageMode = "edit";
        this.dataController.saveMode = "edit";
        this.dataController.editable = report.optBoolean("isEditable");
        this.openReport(report);
    }

    public void onReportMenuClick(View v, int pos) {
        this.showReportMenu(v, pos);
    }

    /**
     * The report's report_open_type picks the destination; an empty or unrecognised value opens
     * nothing. All routes ask for the report to be loaded from the local database by _id or
     * temporary_report_id rather than passing the report itself.
     */
    private void openReport(JSONObject report) {
        this.dataController.resetPageLists();
        Bundle bn = new Bundle();
        bn.putBoolean("get_report_from_db", true);
        bn.putString("_id", report.optString("_id"));
        bn.putString("temporary_report_id", report.optString("temporary_report_id"));
        bn.putBoolean("is_offline_app", this.filterAdapter.isAppType());
        String reportOpenType = report.optString("report_open_type");

        if (!reportOpenType.equals("")) {
            switch (reportOpenType) {
                case "open_appfield_display":
                    // The display activity receives the same keys as the bundle, but as intent
                    // extras, and is opened in read mode.
                    Intent intent2 = new Intent(this.dataController, AppFieldDisplyActivity.class);
                    intent2.putExtra("appId", this.dataController.getAppId());
                    intent2.putExtra("disableTrail", false);
                    intent2.putExtra("pageReadMode", true);
                    intent2.putExtra("get_report_from_db", true);
                    intent2.putExtra("_id", report.optString("_id"));
                    intent2.putExtra("temporary_report_id", report.optString("temporary_report_id"));
                    intent2.putExtra("is_offline_app", this.filterAdapter.isAppType());
                    startActivity(intent2);
                    break;
                case "open_trail":
                    this.dataController.openAppPage(bn);
                    break;
                case "open_reportselect_fragment":
                    this.dataController.openReportSelect(bn);
                    break;
                // Both form cases clear the page stack. They choose create mode when the report
                // has no _id and edit mode otherwise. save is true only for the savednode variant,
                // which also opens at the report's nodeId.
                case "open_appfield_fragment_savednode":
                case "open_appfield_fragment":
                    this.dataController.pageStack.clear();
                    if (report.optString("_id").equals("")) {
                        this.dataController.pageMode = "create";
                        this.dataController.saveMode = "create";
                        bn.putString("mode", "create");
                    } else {
                        this.dataController.pageMode = "edit";
                        this.dataController.saveMode = "edit";
                        bn.putString("mode", "edit");
                    }

                    bn.putBoolean("save", reportOpenType.equals("open_appfield_fragment_savednode"));
                    bn.putString("nodeId", report.optString("nodeId"));
                    bn.putBoolean("comment", false);
                    bn.putBoolean("pageReadMode", false);
                    this.dataController.openFormPage(bn);
                    break;
            }
        }
    }

    /**
     * With applyListFilters false the request carries only app, account and user ids. That is how
     * onCreateView asks for the app-wide totals, while refresh and filter changes pass true so the
     * monitors follow the list. A successful result is cached and bound at once, and it is bound
     * again after the cache write finishes.
     */
    public void fetchMonitors(boolean applyListFilters) {
        String URL = AppConstants.baseUrl + "calrono/get-monitors/";
        JSONObject postJson = new JSONObject();
        JSONObject data = new JSONObject();

        CalronoHelper.putSafe(data, "appId", this.dataController.getAppId());
        CalronoHelper.putSafe(data, "accountId", this.dataController.accountId);
        CalronoHelper.putSafe(data, "userId", this.dataController.userId);

        if (applyListFilters) {
            CalronoHelper.putSafe(data, "filters", this.dataController.appliedFilters);
            // Tags are only sent when the tag adapter exists; the filters entry is sent as it is,
            // whatever its value.
            if (this.filterTags != null) {
                CalronoHelper.putSafe(data, "filter_tags", this.filterTags.getSelectedIds());
            }
        }

        CalronoHelper.putSafe(postJson, "data", data);
        CalronoHelper.putSafe(postJson, "url", URL);

        HttpRequestTask feedsPageTask = new HttpRequestTask(this.dataController, new PostCallback() {
            @Override
            public void onResult(String data, int responseCode) {
                if (responseCode == 200) {
                    JSONObject responseData = CalronoHelper.parseJson(data);

                    if (responseData.optBoolean("success")) {
                        JSONArray responseResult = responseData.optJSONArray("result");
                        saveMonitors(responseResult);
                        bindMonitors(responseResult);
                    }
                }
            }
        }, 2);

        TaskExecutor.executeJson(feedsPageTask, postJson, true);
    }

    /**
     * The result array is stored as one string per app and account, inserting the first time and
     * updating after that. The database work runs on a background thread, and nothing is saved
     * when monitors are hidden.
     */
    private void saveMonitors(JSONArray monitors) {
        if (!this.isMonitorsHidden()) {
            (new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    if (!filters.hasMonitors(dataController.getAppId(), dataController.accountId)) {
                        filters.saveMonitors(dataController.getAppId(), dataController.accountId, monitors.toString());
                    } else {
                        filters.updateMonitors(dataController.getAppId(), dataController.accountId, monitors.toString());
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void moduleId) {
                    super.onPostExecute(moduleId);
                    bindMonitors(monitors);
                }
            }).execute(new Void[0]);
        }
    }

    /**
     * A null array means "use the cache": the stored string for this app and account is parsed
     * instead. Labels come from the app JSON's monitors list and values from the result array by
     * the same index. For example, two configured monitors bind positions 0 and 1 as monitor
     * numbers 1 and 2 and leave the third untouched.
     */
    public void bindMonitors(JSONArray monitors) {
        if (monitors == null) {
            monitors = CalronoHelper.parseJsonArray(this.filters.getMonitors(this.dataController.getAppId(), this.dataController.accountId));
        }

        JSONArray monitorInfo = this.dataController.getAppJson().optJSONArray("monitors");
        // With no configured monitors nothing is bound and the section's visibility is left as it
        // was.
        if (monitorInfo != null && monitorInfo.length() != 0) {
            this.monitorSection.setVisibility(View.VISIBLE);
            if (monitorInfo != null && monitors != null) {
                final int size = monitorInfo.length();
                int i = 0;

                while (i < size) {
                    JSONObject jsonObject = monitorInfo.optJSONObject(i);
                    final String label = jsonObject.optString("label");
                    // optString gives an empty string when the result array has fewer entries than
                    // the configured monitors.
                    final String value = monitors.optString(i);
                    i++;
                    final int monitorNumber = i;
                    // Each monitor is bound on the UI thread, so this method can be called from
                    // any thread.
                    this.dataController.runOnUiThread(new Runnable() {
                        public void run() {
                            bindMonitor(label, value, monitorNumber);
                        }
                    });
                }

            }
        }
    }

    /**
     * Monitor numbers above 3 match no case and are ignored. A blank label makes both text views
     * INVISIBLE, which keeps their space in the layout. The text is set either way.
     */
    private void bindMonitor(String label, String value, int number) {
        switch (number) {
            case 1:
                if (label.trim().equals("")) {
                    this.monitor1Value.setVisibility(View.INVISIBLE);
                    this.monitor1Label.setVisibility(View.INVISIBLE);
                } else {
                    this.monitor1Value.setVisibility(View.VISIBLE);
                    this.monitor1Label.setVisibility(View.VISIBLE);
                }

                this.monitor1Value.setText(value);
                this.monitor1Label.setText(label);
                break;
            case 2:
                if (label.trim().equals("")) {
                    this.monitor2Value.setVisibility(View.INVISIBLE);
                    this.monitor2Label.setVisibility(View.INVISIBLE);
                } else {
                    this.monitor2Value.setVisibility(View.VISIBLE);
                    this.monitor2Label.setVisibility(View.VISIBLE);
                }
                this.monitor2Value.setText(value);
                this.monitor2Label.setText(label);
                break;
            case 3:
                if (label.trim().equals("")) {
                    this.monitor3Value.setVisibility(View.INVISIBLE);
                    this.monitor3Label.setVisibility(View.INVISIBLE);
                } else {
                    this.monitor3Value.setVisibility(View.VISIBLE);
                    this.monitor3Label.setVisibility(View.VISIBLE);
                }
                this.monitor3Value.setText(value);
                this.monitor3Label.setText(label);
                break;
        }
    }

    /**
     * Creates the list adapter and starts the first load with the plain query. This is the only
     * loadReports call in this class whose second argument is true. The observer must already be
     * registered, or the first page would not be shown.
     */
    public void setupRecycler() {
        this.layoutManager = new LinearLayoutManager(this.getContext());
        this.reportList.setLayoutManager(this.layoutManager);
        this.adapter = new ReportAdapter(this.getContext(), this);
        this.reportList.setAdapter(this.adapter);
        this.dataController.rootView.setVisibility(View.GONE);
        this.isLoading = true;
        this.hasNoMoreItems = false;
        this.swipeRefresh.setRefreshing(true);
        this.filterAdapter.loadReports(this.buildQueryParams(false), true);
    }

    public void showEmptyState() {
        if (rootView != null) {
            // The empty view's image is set to 200 dp wide and gets the no-reports texts;
            // visibility is handled separately by updateEmptyView.
            ImageView emprtyImage = (ImageView) this.rootView.findViewById(R.id.emptyImage);
            TextView info = (TextView) this.rootView.findViewById(R.id.info);
            TextView addInfo = (TextView) this.rootView.findViewById(R.id.addInfo);
            emprtyImage.getLayoutParams().width = CalronoHelper.dpToPx(200, this.dataController.getApplicationContext());
            info.setText(R.string.no_reports);
            addInfo.setText(R.string.add_new_report);
            emprtyImage.setImageResource(R.drawable.empty_report);
        }
    }

    /**
     * First call: the dataController is assigned before any step that reads it. Views are found before
     * use, the view model exists before listeners observe it, and monitor views exist before
     * bindMonitors(null). The observer is registered before setupRecycler starts the first load.
     * Later calls reuse fragmentRoot and only hide the keyboard and the dataController overlay.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (this.fragmentRoot == null) {
            this.fragmentRoot = inflater.inflate(R.layout.applanding_fragment, container, false);
            // The host activity is cast to WorkflowActivity, so this fragment can only be hosted
            // by one.
            this.dataController = (WorkflowActivity) getActivity();
            this.findViews();
            this.setupFilterList();
            this.initServices();
            this.showEmptyState();
            this.setupListeners();
            // The monitor text views are only looked up inside this branch, so when hideMonitors
            // is set they stay null. Every call path in this class that reaches bindMonitor checks
            // isMonitorsHidden first.
            if (!this.isMonitorsHidden()) {
                this.fetchMonitors(false);
                this.showMonitorLayout();
                this.initMonitorViews(this.fragmentRoot);
                // bindMonitors(null) shows the cached values right away, while
                // fetchMonitors(false) replaces them once the server answers.
                this.bindMonitors(null);
            }
            this.setupRecycler();
            this.updateAddButton();
            this.applyThemeColors();
        } else {
            View view = this.dataController.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) dataController.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

            View rootView = this.dataController.rootView;
            if (rootView != null) {
                rootView.setVisibility(View.GONE);
            }
        }

        // Checked on every onCreateView, so returning here with finishOnSave set closes the
        // dataController.
        if (this.dataController.finishOnSave) {
            this.dataController.finish();
        }

        return this.fragmentRoot;
    }

    /**
     * Runs on first creation even when monitors are hidden, so the monitor containers it colours
     * must exist in the layout.
     */
    private void applyThemeColors() {
        this.fab.setBackgroundTintList(ColorStateList.valueOf(this.dataController.theme.accentColor));
        this.monitorLayout.setBackgroundColor(this.dataController.theme.backgroundColor);
        this.fragmentRoot.findViewById(R.id.relMonitorPart3).setBackgroundColor(this.dataController.theme.backgroundColor);
        this.fragmentRoot.findViewById(R.id.relMonitor1).setBackgroundColor(this.dataController.theme.backgroundColor);
        this.fragmentRoot.findViewById(R.id.dividerSection).setBackgroundColor(this.dataController.theme.backgroundColor);
    }

    private void showMonitorLayout() {
        this.monitorLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The three label and value pairs get the theme text colour here, and the divider gets the
     * theme divider colour.
     */
    private void initMonitorViews(View rootView) {
        this.monitor1Value = (TextView) rootView.findViewById(R.id.monitorVal1);
        this.monitor1Label = (TextView) rootView.findViewById(R.id.motitor1);
        this.monitor2Value = (TextView) rootView.findViewById(R.id.monitorVal2);
        this.monitor2Label = (TextView) rootView.findViewById(R.id.monitor2Text);
        this.monitor3Value = (TextView) rootView.findViewById(R.id.monitorVal3);
        this.monitor3Label = (TextView) rootView.findViewById(R.id.monitor3Text);
        this.monitor2Label.setTextColor(this.dataController.theme.textColor);
        this.monitor2Value.setTextColor(this.dataController.theme.textColor);
        this.monitor3Label.setTextColor(this.dataController.theme.textColor);
        this.monitor3Value.setTextColor(this.dataController.theme.textColor);
        this.monitor1Label.setTextColor(this.dataController.theme.textColor);
        this.monitor1Value.setTextColor(this.dataController.theme.textColor);
        rootView.findViewById(R.id.monitorDivider).setBackgroundColor(this.dataController.theme.dividerColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // This request code's result is a contact Uri. The contact is read on a background
            // thread and opened as a new report in create mode, with the app JSON's linked_page as
            // the field id. A null cursor yields an empty contact object.
            if (requestCode == 179) {
                final Uri uri = data.getData();
                final ContactImporter contactImporter = new ContactImporter(this.dataController);
                (new AsyncTask<Void, Void, JSONObject>() {
                    protected JSONObject doInBackground(Void... params) {
                        JSONObject contact = new JSONObject();
                        Cursor cursor = dataController.getContentResolver().query(uri, null, null, null, null);
                        if (cursor != null) {
                            contact = contactImporter.toContactJson(cursor, uri);
                        }

                        return contact;
                    }

                    protected void onPostExecute(JSONObject contact) {
                        dataController.pageStack.clear();
                        dataController.pageMode = "create";
                        dataController.saveMode = "create";
                        dataController.editable = true;
                        dataController.setReport(contact);
                        Bundle bn = new Bundle();
                        bn.putString("mode", "create");
                        bn.putBoolean("importContact", true);
                        bn.putString("fieldId", dataController.getAppJson().optString("linked_page"));
                        // The page stack gets two entries, an empty object first and the contact
                        // second, before the form page opens.
                        dataController.pageStack.add(new JSONObject());
                        dataController.pageStack.add(contact);
                        dataController.openFormPage(bn);
                        super.onPostExecute(contact);
                    }
                }).execute(new Void[0]);
            } else if (requestCode == REQUEST_FILTER) {
                this.applyIntentFilters(data);
            }
        }

        // This check sits outside the RESULT_OK block, so it runs only for resultCode 2, never for
        // RESULT_OK. The edited report's JSON from the "data" extra is posted to the server, and
        // the reply is ignored.
        if (requestCode == REQUEST_REPORT_EDIT && resultCode == 2) {
            JSONObject saveRequest = CalronoHelper.parseJson(data.getStringExtra("data"));
            new PostToServerTask(this.dataController, new PostCallback() {
                @Override
                public void onResult(String data, int responseCode) {
                }
            }, 2, this.dataController.getAccountId()).execute(new JSONObject[]{saveRequest});
        }
    }

    /**
     * The JSON is turned into a list item by the view model first. An update replaces the item
     * with the same temporary_report_id, while a new report is inserted at the top of the list.
     */
    public void addReportFromJson(String data, boolean isUpdates) {
        JSONObject jsonReport = CalronoHelper.parseJson(data);
        JSONObject report = this.filterAdapter.toReportItem(jsonReport);
        if (isUpdates) {
            this.upsertReport(report);
        } else {
            this.adapter.items.add(0, report);
            this.adapter.notifyItemInserted(0);
        }

        updateEmptyView();
    }


    /**
     * An empty list just receives the report at position 0. Otherwise the first item whose
     * temporary_report_id equals the report's is replaced in place. If nothing matches, the list
     * is left unchanged, and an empty temporary_report_id matches the first item whose id is also
     * empty. Exceptions are printed and swallowed, so a failed update leaves the list as it was.
     */
    private void upsertReport(JSONObject report) {
        try {
            if (this.adapter != null && this.adapter.items != null) {
                if (this.adapter.items.size() == 0) {
                    this.adapter.items.add(0, report);
                    this.adapter.notifyItemInserted(0);
                    return;
                }

                for (int i = 0; i < this.adapter.items.size(); ++i) {
                    String tempReportId = ((JSONObject) this.adapter.items.get(i)).optString("temporary_report_id");
                    if (tempReportId.equals(report.optString("temporary_report_id"))) {
                        try {
                            this.adapter.items.set(i, report);
                            this.adapter.notifyItemChanged(i);
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
