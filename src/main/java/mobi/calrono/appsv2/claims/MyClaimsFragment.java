/*
 * Shows the signed-in user's reimbursement claims in a paged list and keeps the list, a local
 * claim store and the server in step. Records appear from the local store first and are then
 * replaced by a full server load. More pages are fetched while scrolling, and filters trigger a
 * reload. Saving, submitting, discarding and cancelling are driven by result codes returned to
 * onActivityResult. Each of these edits the shared adapter list and the store at once, then
 * reconciles them with the server reply. Two broadcast receivers push sync results or trigger a
 * full reload while the fragment is alive.
 */
package mobi.calrono.appsv2.claims;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import mobi.calrono.app.R;
import mobi.calrono.app.converters.ResolvedFieldMerger;
import mobi.calrono.app.feeds.HttpRequestTask;
import mobi.calrono.app.feeds.PostCallback;
import mobi.calrono.app.multipart.FormPartsWriter;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.network.ApiService;
import mobi.calrono.app.network.Callback;
import mobi.calrono.app.network.RetrofitFactory;
import mobi.calrono.app.systemapps.travelreimbursement.TravelHelper;
import mobi.calrono.app.util.AsyncRunner;
import mobi.calrono.app.util.TaskCallback;
import mobi.calrono.app.views.CalronoTextView;
import mobi.calrono.appsv2.AppFormActivity;
import mobi.calrono.appsv2.RecordListFragment;
import mobi.calrono.appsv2.WorkflowActivity;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

import static mobi.calrono.app.helpers.CalronoHelper.parseJson;
import static mobi.calrono.app.helpers.CalronoHelper.putSafe;
import static mobi.calrono.app.helpers.CalronoHelper.toList;
import static mobi.calrono.app.helpers.NetworkUtils.isOnline;

public class MyClaimsFragment extends RecordListFragment {
    RecyclerView recyclerView;
    SwipeRefreshLayout swipeRefresh;
    FloatingActionButton newExpenseButton;
    /**
     * Guards paging: set when a next-page request starts and cleared by every loadReports
     * callback, so scrolling cannot start a second page request while one is in flight.
     */
    boolean loading;
    FailedClaimsAdapter adapter;
    LinearLayoutManager layoutManager;
    View rootView;
    /**
     * Both receivers are registered on the host activity in onActivityCreated and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver offlineSyncReceiver;
    private BroadcastReceiver notifSyncReceiver;
    LinearLayout emptyLayout;
    /**
     * Application context from the host, used for the reimbursement-report request and the online
     * check so that neither depends on the fragment still being attached.
     */
    Context appContext;
    /**
     * Starts as an empty object, so the first loads send no "filters" part; setFilters replaces it
     * and every later loadReports sends it.
     */
    JSONObject filters = new JSONObject();

    /**
     * Cancels a server report optimistically. The list row and the store copy (sync flag 0) show
     * Canceled with a "Canceling" label before the request is sent. The reply then decides whether
     * the label is dropped or the server copy is stored as synced.
     */
    private void cancelReport(JSONObject jsonObject) {
        putSafe(jsonObject, "status", "Canceled");
        // The override is keyed by the server "_id", which is also how handleSyncReport and the
        // callbacks below clear it.
        FailedClaimsAdapter.putStatusOverride(jsonObject.optString("_id"), "Canceling");
        putSafe(jsonObject, "sync_status", 0);
        updateReportInList(jsonObject, "_id", false);
        dataController.dataStore.updateClaimStatus(jsonObject, 0);

        JSONObject bulkData = new JSONObject();
        putSafe(bulkData, "appId", dataController.getAppId());
        putSafe(bulkData, "reportId", jsonObject.optString("_id"));
        putSafe(bulkData, "status", "Canceled");
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
        multipartBuilder.setType(MultipartBody.FORM);
        MultipartBody multipartBody;
        multipartBuilder.addFormDataPart("bulkData", bulkData.toString());
        multipartBody = multipartBuilder.build();

        // The request carries a single multipart form field, "bulkData", holding the JSON built
        // above.
        RetrofitFactory.createRetrofit(getContext()).create(ApiService.class).userReimbursementAction(multipartBody).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onNetworkError(IOException ex) {
                // Network error, failure and error replies all drop the "Canceling" label and
                // redraw. The report object still carries status Canceled with sync_status 0, as
                // written above.
                FailedClaimsAdapter.removeStatusOverride(jsonObject.optString("_id"));
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Throwable t) {
                FailedClaimsAdapter.removeStatusOverride(jsonObject.optString("_id"));
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(String message) {
                FailedClaimsAdapter.removeStatusOverride(jsonObject.optString("_id"));
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onSuccess(ResponseBody response) {
                JSONObject json ;
                try {
                    json = parseJson(response.string());
                } catch (Exception e) {
                    json = new JSONObject();
                }
                // A reply counts as success only if it parses and has "success": true. An
                // unreadable body becomes an empty object and takes the else branch.
                if (json.optBoolean("success")) {
                    JSONObject report = json.optJSONObject("result");
                    dataController.dataStore.updateClaimStatus(report, 1);
                    // The store update runs even after the fragment is detached; only the list
                    // update needs the fragment to be added.
                    if(isAdded()) {
                        updateReportInList(report, "_id", false);
                    }
                } else {
                     FailedClaimsAdapter.removeStatusOverride(jsonObject.optString("_id"));
                     adapter.notifyDataSetChanged();
                }
            }
        });

    }

    /**
     * Drops the record being edited from the list and the store. A record that never got a temp_id
     * has never been stored or listed by saveReport, so nothing is removed.
     */
    private void removeDraft() {
        // Getting the current draft state
        JSONObject jsonObject = parseJson(dataController.getCurrentNode().toString());
        String tempId = jsonObject.optString("temp_id");

        if(tempId!=null && !tempId.equals("")) {
            updateReportInList(jsonObject, "temp_id", true);
            // Delete this draft
            dataController.dataStore.deleteClaim(tempId);
        }
    }

    /**
     * Fetches reports from the server and hands a successful reply to populateReports with the
     * same requestType. 6 means next page, 7 means full refresh and 8 means filtered reload.
     */
    private void loadReports(final int requestType, String seqVal) {

        JSONObject bulkData = new JSONObject();
        putSafe(bulkData, "accountId", dataController.getAccountId());
        putSafe(bulkData, "appId", dataController.getAppJson().optString("_id"));
        putSafe(bulkData, "userId", dataController.getUserId());
        putSafe(bulkData, "version", dataController.getAppJson().optInt("version"));
        putSafe(bulkData, "profiles", dataController.getAppJson().optJSONArray("profiles"));

        // Only paging passes a sequence: the "sequence" of the last listed report, which marks
        // where the next page starts.
        if (seqVal != null && !seqVal.equals("")) {
            putSafe(bulkData, "sequence", seqVal);
            putSafe(bulkData, "action", "loadOnScroll");
        }

        if(filters != null && filters.length() > 0) {
            putSafe(bulkData,"filters",filters);
        }

        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
        multipartBuilder.setType(MultipartBody.FORM);
        MultipartBody multipartBody;

        multipartBuilder.addFormDataPart("bulkData", bulkData.toString());
        multipartBody = multipartBuilder.build();

        // Every outcome clears the paging guard and the refresh spinner, so a failed request does
        // not block later paging or pull-to-refresh.
        RetrofitFactory.createRetrofit(appContext).create(ApiService.class).getUserReimbursementReports(multipartBody).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onNetworkError(IOException ex) {
                loading = false;
                swipeRefresh.setRefreshing(false);

            }

            @Override
            public void onFailure(Throwable t) {
                loading = false;
                swipeRefresh.setRefreshing(false);
            }

            @Override
            public void onError(String message) {
                loading = false;
                swipeRefresh.setRefreshing(false);
            }

            @Override
            public void onSuccess(ResponseBody response) {
                loading = false;
                swipeRefresh.setRefreshing(false);
                JSONObject json ;
                try {
                    json = parseJson(response.string());
                } catch (Exception e) {
                    json = new JSONObject();
                }
                // A reply without "success": true leaves the list untouched.
                if (json.optBoolean("success")) {
                    populateReports(json, 1, requestType);
                }
            }
        });
    }

    /**
     * Placeholder row appended while a page loads. populateReports finds it through claimsListType
     * "loader" and either removes it or marks it as the end of the list.
     */
    private JSONObject createLoaderItem() {
        JSONObject jsonObject = new JSONObject();
        putSafe(jsonObject, "claimsListType", "loader");
        return jsonObject;
    }

    /**
     * Applies a report broadcast by the offline sync: the pending label is cleared and the row is
     * replaced. Cancelled reports already have a server "_id", while other reports are matched by
     * the temp_id given them in saveReport.
     */
    private synchronized void handleSyncReport(final Intent data) {
        final JSONObject jsonObject = parseJson(data.getStringExtra("report"));
        if (jsonObject != null) {
            FailedClaimsAdapter.removeStatusOverride(jsonObject.optString("_id"));

            if(jsonObject.optString("status").equalsIgnoreCase("Canceled")) {
                updateReportInList(jsonObject, "_id", false);
            } else {
                updateReportInList(jsonObject, "temp_id", false);
            }
        }
    }

    /**
     * Triggers the next page when the last row comes into view. For example, with 10 items and the
     * last visible position at 9, the item count 10 is at most 9 + 1, so a page loads.
     */
    private void setScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                ArrayList<JSONObject> items = adapter.getItems();
                if (isOnline(appContext) && items != null && items.size() > 0) {
                    // Despite the names, the first value is the total item count and the second is
                    // the position of the last visible row.
                    int firstVisibleItem = layoutManager.getItemCount();
                    int visibleItemCount = layoutManager.findLastVisibleItemPosition();
                    JSONObject scrollObj = items.get(items.size() - 1);
                    // Paging only starts once more than nine rows are listed, and it stops once
                    // the last row has been marked "ended" by an empty page.
                    if (items.size() > 9 && scrollObj != null) {
                        if (!loading && firstVisibleItem <= visibleItemCount + 1) {
                            if (!scrollObj.optString("claims_scroll_status").equals("ended")) {
                                loading = true;
                                // The loader row goes at the end, so in populateReports the last
                                // item is either this loader or, after an empty page, the row
                                // marked "ended".
                                adapter.getItems().add(createLoaderItem());
                                adapter.notifyItemInserted(items.size() - 1);
                                loadReports(6, scrollObj.optString("sequence"));
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Must run before setScrollListener, populateReports and setRefreshListener, which all use the
     * views, the adapter and appContext set here.
     */
    private void initViews() {

        appContext = dataController.getApplicationContext();
        // Getting the empty list container and its content
        emptyLayout = (LinearLayout) rootView.findViewById(R.id.ll_empty_list);
        ImageView imageView = (ImageView) rootView.findViewById(R.id.empty_list_msg_pic);
        TextView tv1 = (CalronoTextView) rootView.findViewById(R.id.empty_list_msg_line1);
        TextView tv2 = (CalronoTextView) rootView.findViewById(R.id.empty_list_msg_line2);

        // Setting the image and text for this empty list page
        imageView.setImageResource(R.drawable.claims_empty_screen);
        tv1.setText(R.string.nothing_on_reimbursement_report);
        tv2.setText(R.string.click_ADD_to_add_report);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_my_claims_list);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
        newExpenseButton = (FloatingActionButton) rootView.findViewById(R.id.fab_new_expense);

        newExpenseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createRecord(MyClaimsFragment.this);           }
        });

        // The adapter needs the host cast to AppFormActivity, so this fragment only works inside
        // such an activity.
        adapter = new FailedClaimsAdapter((AppFormActivity) dataController, this);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    /**
     * getFreshReports 1 means the JSON came from the server and is saved to the store; 0 means the
     * list is rebuilt from the store alone, as in onCreateView. The work step builds rows, and
     * onResult appends them and toggles the empty screen.
     */
    private void populateReports(JSONObject json, int getFreshReports, final int requestType) {

        final JSONObject emptyJson = new JSONObject();
        // With null JSON the empty object yields no "reports" array, so only the store read for
        // type 7 does anything.
        final JSONObject resultJson = json != null ? json.optJSONObject("result") : emptyJson;

        AsyncRunner asyncRunner = new AsyncRunner();
        asyncRunner.execute(new TaskCallback<ArrayList<JSONObject>, Void>() {
            @Override
            public void onError(Throwable t) {
                if (adapter.getItems().size() == 0) {
                    // Show the empty list screen
                    MyClaimsFragment.this.emptyLayout.setVisibility(View.VISIBLE);
                } else {
                    // Hide the empty list layout and load data into the views
                    emptyLayout.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                }

                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
            }

            @Override
            public ArrayList<JSONObject> runInBackground(Void... params) {
                JSONArray reportsArr = resultJson.optJSONArray("reports");
                // A fresh full refresh wipes the account's stored claims before saving, so reports
                // removed on the server do not linger locally.
                if(requestType == 7 && getFreshReports == 1){
                    dataController.dataStore.deleteClaims(dataController.accountId);
                }
                if (getFreshReports == 1) {
                    // Saving to storage only if new data is loaded
                    dataController.dataStore.saveClaims(reportsArr, 1);
                }
                // Paging: the last row is the loader added by the scroll listener.
                if (requestType == 6) {
                    if(reportsArr == null || reportsArr.length() ==0){
                        // No more data to be loaded
                        JSONObject scrollStatusObj = adapter.getItems().get(adapter.getItems().size() - 1);
                        putSafe(scrollStatusObj, "claims_scroll_status", "ended");
                    }else {
                        JSONObject loadingObj = adapter.getItems().get(adapter.getItems().size() - 1);
                        if(loadingObj.optString("claimsListType").equals("loader")){
                            adapter.getItems().remove(adapter.getItems().size() - 1);
                        }
                    }
                    // The new page is returned and appended after the existing rows in onResult.
                    return (ArrayList) toList(reportsArr);
                } else if (requestType == 7) {
                    // Type 7 replaces the whole list with what the store now holds, so local
                    // drafts and pending reports appear next to the server ones; null means
                    // nothing to append.
                    adapter.setItems(dataController.dataStore.getClaims(dataController.getAccountId()));
                    return null;
                } else {
                    // Any other type, such as 8 for filters, clears the list and shows only this
                    // reply. It saves to the store but does not delete first.
                    adapter.getItems().clear();
                    return (ArrayList) toList(reportsArr);
                }
            }

            // Runs with the rows from the work step; null (type 7) only refreshes the empty screen
            // and spinner.
            @Override
            public void onResult(ArrayList<JSONObject> result) {
                if (result != null) {
                    adapter.getItems().addAll(result);
                }

                if (adapter.getItems().size() == 0) {
                    // Show the empty list screen
                    MyClaimsFragment.this.emptyLayout.setVisibility(View.VISIBLE);
                } else {
                    // Hide the empty list layout and load data into the views
                    emptyLayout.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                }

                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }


            }
        });
    }

    /**
     * Replaces, or removes when delete is true, the first row whose key matches the given report,
     * then redraws; no match leaves the list unchanged. Only "temp_id" and "_id" are handled as
     * keys.
     */
    private void updateReportInList(JSONObject jsonObject, String key, boolean delete) {
        if (adapter.getItems() != null && adapter.getItems().size() > 0 && jsonObject != null) {
            String idVal = null;
            if (key.equalsIgnoreCase("temp_id")) {
                idVal = jsonObject.optString("temp_id");
            } else if (key.equalsIgnoreCase("_id")) {
                idVal = jsonObject.optString("_id");
            }
            for (int i = 0; i < adapter.getItems().size(); i++) {
                JSONObject report = adapter.getItems().get(i);

                // Rows without the key are skipped, so server-only reports without a temp_id are
                // never matched by temp_id.
                if (report.has(key)) {
                    if (idVal.equals(report.optString(key))) {
                        try {
                            if(delete)
                                adapter.getItems().remove(i);
                            else
                                adapter.getItems().set(i, jsonObject);
                            adapter.notifyDataSetChanged();
                            break;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
    }



    /**
     * Copies the record being edited, stamps it and gives it the status. It updates or adds its
     * list row and queues a store write with sync flag 0. Pending reports get a "Sending" label
     * keyed by temp_id.
     */
    private JSONObject saveReport(String status) {
        // Round-tripping through a string gives an independent copy, so edits here do not alter
        // the controller's current node.
        JSONObject jsonObject = parseJson(dataController.getCurrentNode().toString());
        dataController.stampModification(jsonObject, true);
        putSafe(jsonObject, "status", status);

        if(status.equalsIgnoreCase("pending")) {
            putSafe(jsonObject, "sync_status", 0);
        }

        // An existing temp_id means the record was saved before, so its row is replaced in place.
        if (jsonObject.has("temp_id")) {
            if(status.equalsIgnoreCase("pending")) {
                FailedClaimsAdapter.putStatusOverride(jsonObject.optString("temp_id"), "Sending");
            }
            updateReportInList(jsonObject, "temp_id", false);
        } else {
            // A first save gets a random temp_id. This is the key later used by handleSyncReport,
            // removeDraft and the submit reply to find the row.
            putSafe(jsonObject, "temp_id", UUID.randomUUID().toString());
            if(status.equalsIgnoreCase("pending")) {
                FailedClaimsAdapter.putStatusOverride(jsonObject.optString("temp_id"), "Sending");
            }

            // New records go to the top of the list.
            adapter.getItems().add(0, jsonObject);
            adapter.notifyDataSetChanged();
        }

        final JSONArray reports = new JSONArray();
        reports.put(jsonObject);

        // The store write runs on the shared thread pool; the list is already updated above and
        // does not wait for it.
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                dataController.dataStore.saveClaims(reports, 0);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Another copy is returned, so submitReport can mutate it without changing the object held
        // in the list.
        return parseJson(jsonObject.toString());
    }

    private void setRefreshListener() {
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh does a full type 7 reload that rebuilds the store and the list.
                loadReports(7, null);
            }
        });
    }

    public MyClaimsFragment() {
        // Required empty public constructor
    }
    /**
     * Saves the record as pending, then posts it with its form parts to the report URL. The reply
     * settles the "Sending" label and the stored copy.
     */
    private void submitReport() {
        MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();

        // Must run first: it assigns the temp_id that the reply handler below uses to clear the
        // label and find the row.
        final JSONObject jsonObject = saveReport("pending");

        // Append the form parts to the multipart builder
        JSONObject mapping =CalronoHelper.buildPageFieldMap(dataController.getAppJson(), getContext());
        // Form parts are added to the entity builder, which is passed to the request task along
        // with postData.
        FormPartsWriter.addFormParts(jsonObject, mapping, entityBuilder, getContext());

        // The resolvers change only the copy sent to the server, not the listed row.
        ResolvedFieldMerger.applyResolvers(jsonObject, mapping);

        JSONObject payLoad = new JSONObject();
        JSONObject postData = new JSONObject();
        putSafe(payLoad, "appId", dataController.getAppId());
        putSafe(payLoad, "userId", dataController.getUserId());
        putSafe(payLoad, "accountId", dataController.getAccountId());
        putSafe(payLoad, "payLoad", jsonObject);
        putSafe(payLoad, "version", dataController.getAppJson().optInt("version"));
        putSafe(payLoad, "profiles", dataController.getAppJson().optJSONArray("profiles"));

        // postData.url holds the URL, postData.data holds the payload
        putSafe(postData, "url", TravelHelper.manageReportUrl);
        putSafe(postData, "data", payLoad);

        // Submit the form to the server
        HttpRequestTask task = new HttpRequestTask(getContext(), new PostCallback() {
            @Override
            public void onResult(String value, int statusCode) {
                // The "Sending" label is dropped for every reply, including non-200 ones.
                FailedClaimsAdapter.removeStatusOverride(jsonObject.optString("temp_id"));
                // With a 200 reply and success, the server report replaces the row matched by
                // temp_id and is stored as synced (flag 1).
                if(statusCode==200){
                    JSONObject json = parseJson(value);
                    if(json.optBoolean("success")) {
                        JSONObject report = json.optJSONObject("result").optJSONObject("report");
                        dataController.dataStore.updateClaimStatus(report, 1);
                        updateReportInList(report, "temp_id", false);
                    } else if(json.has("card_errors")) {
                        String temp_id = json.optString("temp_id");
                        JSONObject failedReport = dataController.dataStore.getClaim(dataController.getAccountId(), temp_id);
                        putSafe(failedReport, "status", "Failed");
                        putSafe(failedReport, "card_errors", json.optJSONObject("card_errors"));
                        dataController.dataStore.updateClaimStatus(failedReport, 0);
                        updateReportInList(failedReport, "temp_id", false);
                    }
                }else{
                    // On non-200 replies the list is only redrawn so the dropped label shows; the
                    // record stays pending in the store.
                    adapter.notifyDataSetChanged();
                }
            }
        }, 2, entityBuilder);

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, postData);
    }

    /**
     * Shows the spinner at once and reloads with type 8, which replaces the list with the filtered
     * reply; the filters stay set for later loads.
     */
    public void setFilters(JSONObject filters) {
        swipeRefresh.setRefreshing(true);
        this.filters = filters;
        loadReports(8,null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Receivers go on the host activity, so broadcasts reach this fragment only while it is
        // registered there.
        offlineSyncReceiver = new OfflineSyncReceiver();
        IntentFilter offlineSyncFilter = new IntentFilter("broadcast_claims_offline_sync");
        dataController.registerReceiver(offlineSyncReceiver, offlineSyncFilter);

        notifSyncReceiver = new NotifSyncReceiver();
        IntentFilter notifSyncFilter = new IntentFilter("broadcast_claims_notif_sync");
        dataController.registerReceiver(notifSyncReceiver, notifSyncFilter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 0 saves a draft whatever the result code. The other codes act only when their
        // condition holds: RESULT_OK for submit, a "discard" extra, a "report" extra, or
        // "is_new_data_loaded" being true.
        if (requestCode == 0) {
            // Save as draft
            saveReport("Drafted");
        } else if(requestCode == 1) {
            // Submit the report
            if(resultCode == Activity.RESULT_OK) {
                submitReport();
            }
        } else if (requestCode == 2) {
            // Discard draft
            if (data != null && data.getBooleanExtra("discard", false)) {
                removeDraft();
            }
        } else if (requestCode == 3) {
            // Cancel the report
            if (data != null && data.getStringExtra("report") != null) {
                cancelReport(parseJson(data.getStringExtra("report")));
            }
        } else if (requestCode == 103) {
            // The returned report replaces the row with the same server "_id".
            if (data != null && data.hasExtra("is_new_data_loaded")) {
                boolean isNewDataLoaded = data.getBooleanExtra("is_new_data_loaded", false);
                if (isNewDataLoaded) {
                    updateReportInList(parseJson(data.getStringExtra("report")), "_id", false);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_my_claims, container, false);
        // Getting the datacontroller
        dataController = (WorkflowActivity) getActivity();

        initViews();
        setScrollListener();
        // The stored claims are shown at once, before the server reply replaces them through the
        // type 7 load on the next line.
        populateReports(null, 0, 7);
        loadReports(7, null);
        setRefreshListener();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each receiver is unregistered in its own try, so a receiver that was never registered,
        // which makes unregisterReceiver throw, does not keep the other from being removed.
        try{
            dataController.unregisterReceiver(offlineSyncReceiver);
        }
        catch(Exception ex){ex.printStackTrace();}

        try{
            dataController.unregisterReceiver(notifSyncReceiver);
        }
        catch(Exception ex){ex.printStackTrace();}
    }

    /**
     * Handles "broadcast_claims_offline_sync" intents, which carry a single report as JSON in the
     * "report" extra.
     */
    private class OfflineSyncReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleSyncReport(intent);
        }
    }

    /**
     * Handles "broadcast_claims_notif_sync" by reloading everything from the server, as
     * pull-to-refresh does.
     */
    private class NotifSyncReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadReports(7, null);
        }
    }
}
