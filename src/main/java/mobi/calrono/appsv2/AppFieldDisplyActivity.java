/*
 * Opens one record screen of an app from one of several launches: a notification, a search result,
 * a read-mode request, or a plain, dropdown or shortcut launch. onCreate binds views, reads the
 * intent extras and resets the page state. loadAppData then loads the app metadata on a background
 * thread, and routeToFragment picks how to open it. Notification launches fetch the record from
 * the server and hand it to a handler for each app code. Reimbursement metadata below version 2
 * first starts a cache sync, and the app reloads when the "app-updated" local broadcast arrives.
 */
package mobi.calrono.appsv2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.database.OfflineSyncManager;
import mobi.calrono.app.stages.StageRecord;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.feeds.PostCallback;
import mobi.calrono.app.feeds.PostToServerTask;
import mobi.calrono.app.gcm.notification.TextNotifier;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.sync.SyncRequestTask;
import mobi.calrono.app.util.AsyncRunner;
import mobi.calrono.app.util.ObjectStash;
import mobi.calrono.app.util.TaskCallback;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most of the state used here comes from AppFormActivity: pageStack, pageMode, saveMode, the
 * current report, accountId and userId. The steps below fill these fields before any page is
 * opened.
 */
public class AppFieldDisplyActivity extends AppFormActivity {

    ProgressBar progressBar;
    /**
     * Set in initState and used by the notification handlers, so initState must run before any
     * server result arrives.
     */
    AppDatabase appDatabase;
    /**
     * Created only in syncAndWaitForUpdate; dismissed by syncReceiver or in onDestroy.
     */
    AlertDialog syncDialog;
    /**
     * Counts the "app-updated" broadcasts received: the first one reloads the app data and any
     * later one ends the activity.
     */
    int syncAttempts = 0;

    /**
     * Copies launch flags into inherited fields that later choose the branches in loadAppData and
     * routeToFragment; rootView is touched here, so initViews must run first.
     */
    private void loadIntentExtras() {
        fromNotification = (getIntent().getBooleanExtra("notification", false));
        fromSearch = (getIntent().getBooleanExtra("search", false));
        disableTrail = (getIntent().getBooleanExtra("disableTrail", false));
        // A non-null "ccAppCode" makes loadAppData use the combined customersContacts metadata
        // instead of looking the app up by id.
        reportIdAlt = getIntent().getStringExtra("ccAppCode");
        ccDropdownField =  CalronoHelper.parseJson(getIntent().getStringExtra("ccDDField"));
        ccNodes = CalronoHelper.parseJsonArray(getIntent().getStringExtra("nodes"));
        // reportId is only replaced when the extra is present, so an earlier value is kept when
        // the extra is absent.
        if (getIntent().getStringExtra("reportId") != null) {
            reportId = getIntent().getStringExtra("reportId");
        }
        if (getIntent().getBooleanExtra("customApp", false)) {
            rootView.setVisibility(View.GONE);
        } else {
            rootView.setVisibility(View.GONE);
        }
        filterQueryValues = getIntent().getStringExtra("filter_query_values");
    }

    /**
     * Used only for read-mode launches that ask for the report from the database. The stored meta
     * JSON is looked up on a background thread by offline flag, app, account, record id and
     * temporary id. On the result, the latest node is chosen, with a flag telling whether the
     * report is closed; the linked page for that node's stage is looked up, and the node opens in
     * read mode.
     */
    private void loadReportFromDb() {
        String recordId = getIntent().getStringExtra("_id");
        String tempId = getIntent().getStringExtra("temporary_report_id");
        boolean isOffline = getIntent().getBooleanExtra("is_offline_app", false);
        new AsyncRunner().execute(new TaskCallback<JSONObject, Void>() {
            @Override
            public JSONObject runInBackground(Void... params) {
                JSONObject metaJson = AppDatabase.getInstance(getApplicationContext())
                        .getMetaJson(isOffline, getAppId(), getAccountId(), recordId, tempId);
                return metaJson;
            }

            @Override
            public void onResult(JSONObject result) {
                JSONObject latestNode = findLatestNode(result.optJSONObject("nodes"),
                        result.optString("status").equals("closed"));
                String linkedPage = getLinkedPage(latestNode.optString("stageId"));
                openNodeInReadMode(result, latestNode, linkedPage);
            }

            @Override
            public void onError(Throwable e) {

            }
        }, new Void[0]);
    }

    /**
     * Returns the key that the search path stores as "report_open_type" before calling
     * routeToNode. A closed report never looks at pending nodes: it goes to the last stage when
     * the app has "open_last_stage" and to the trail otherwise. With no "leafNodes" at all, the
     * result is always the trail.
     */
    private String resolveOpenTarget(JSONObject appJson, JSONObject reportJson, JSONArray pendingNodeIds) {
        JSONArray leafNodes = reportJson.optJSONArray("leafNodes");
        if (reportJson.optString("status").equals("closed")) {
            if (appJson.optBoolean("open_last_stage")) {
                return "open_appfield_display";
            } else {
                return "open_trail";
            }
        }
        if (leafNodes == null) {
            return "open_trail";
        }
        if (pendingNodeIds.length() == 0) {
            // Saved reports are looked up only under the first leaf node id. Example: leafNodes
            // ["a"], savedReports {"a":[x,y]} gives "open_appfield_fragment_savednode".
            if (reportJson.optJSONObject("savedReports") != null) {
                JSONArray savedLeafNodes = reportJson.optJSONObject("savedReports").optJSONArray(leafNodes.optString(0));
                if (savedLeafNodes != null && savedLeafNodes.length() > 0) {
                    return "open_appfield_fragment_savednode";
                } else if (appJson.optBoolean("open_last_stage")) {
                    return "open_appfield_display";
                } else {
                    return "open_trail";
                }
            } else if (reportJson.optString("status").equals("closed")
                    || !appJson.optBoolean("app_admin")) {
                if (appJson.optBoolean("open_last_stage")) {
                    return "open_appfield_display";
                } else {
                    return "open_trail";
                }
            } else {
                return "open_appfield_fragment";
            }
        } else {
            // Exactly one pending node opens the form unless that node is known and closed; a
            // missing node also opens the form. Two or more pending nodes go to the report
            // selector.
            if (pendingNodeIds.length() == 1) {
                JSONObject nodes = reportJson.optJSONObject("nodes");
                JSONObject pendingNode = nodes == null ? null : nodes.optJSONObject(pendingNodeIds.optString(0));
                if (pendingNode == null || !pendingNode.optString("status").equals("closed")) {
                    return "open_appfield_fragment";
                } else {
                    return "open_trail";
                }
            }
            return "open_reportselect_fragment";
        }

    }

    /**
     * serverData is the notification JSON, which carries "isManager". A pending report seen by a
     * manager opens its linked page in read mode with the manager view, after the page stack is
     * reset to that report. Any other case opens the approval details from the serialized report.
     */
    private void openReimbursementReport(JSONObject reportJson, JSONObject serverData) {
        if (reportJson.optString("status").equals("Pending") && serverData.optBoolean("isManager")) {
            pageStack.clear();
            saveMode = "edit";
            setReport(reportJson);
            pageStack.add(reportJson);
            Bundle args = new Bundle();
            args.putString("app_code", currentAppCode);
            args.putString("accountId", accountId);
            args.putString("fieldId", getAppJson().optString("linked_page"));
            args.putBoolean("pageReadMode", true);
            args.putBoolean("claimsManagerView", true);
            openFormPageRequest(args, null);
        } else {
            Bundle args = new Bundle();
            args.putString("report", reportJson.toString());
            args.putBoolean("claimsManagerView", serverData.optBoolean("isManager"));
            args.putBoolean("notification", fromNotification);
            openApprovalDetails(args, null);
        }
    }

    /**
     * Adds the fetched record to the local dropdown data as "online". It then sets up the profile
     * from the summary entry for the notification's app code, which loadAppData stores for
     * customersContacts. Finally it resets the page stack to this single record before opening the
     * customer page.
     */
    private void openContactsApp(JSONObject resultObject) {
        getSummaryJson()
                .optJSONObject(notificationJson.optString("app_code")).optString("_id");
        appDatabase.appendToDropdown(
                notificationJson.optString("app_id"), resultObject, "online", accountId);
        setupProfile(getSummaryJson().optJSONObject(notificationJson.optString("app_code")));
        pageStack.clear();
        saveMode = "edit";
        setReport(resultObject);
        pageStack.add(resultObject);
        Bundle args = new Bundle();
        args.putString("data", resultObject.toString());
        args.putString("app_code", currentAppCode);
        args.putString("accountId", accountId);
        openCustomerPage(args);
    }

    /**
     * Comment and mention notifications close this screen and open the record's comments.
     * Otherwise the record is saved locally first: its status becomes "online" if it is already
     * stored, or it is merged in as a one-element array. It then opens in edit mode, editable only
     * when "isEditable" is true.
     */
    private void handleWorkflowResult(JSONObject resultObject, boolean commented) {
        if (commented) {
            finish();
            openComments(notificationJson.optString("app_id"), notificationJson.optString("_id"), false);
        } else {
            if (appDatabase.hasReport(resultObject)) {
                appDatabase.updateAppReportStatus(resultObject, "online");
            } else {
                JSONArray reports = new JSONArray().put(resultObject);
                appDatabase.mergeReports(reports, notificationJson.optString("app_id"), accountId);
            }
            pageStack.clear();
            pageMode = "edit";
            saveMode = "edit";
            editable = resultObject.optBoolean("isEditable");
            setReport(resultObject);
            pageStack.add(resultObject);
            routeToNode(resultObject);
        }

    }

    /**
     * Gives the routing code an empty page stack and a blank report; it must run before
     * loadAppData, whose callbacks use pageStack and appDatabase.
     */
    private void initState() {
        pageStack = new ArrayList<>();
        setReport(new JSONObject());
        appDatabase = AppDatabase.getInstance(getApplicationContext());
    }

    private void initViews() {
        progressBar = findViewById(R.id.notificationDataLoadProgress);
        contentLayout = findViewById(R.id.layout);
        toolbar = findViewById(R.id.tool_bar);
        rootView = findViewById(R.id.skeltonViewHolder);
        setSupportActionBar(toolbar);
        // Setting a listener, even an empty one, makes the view clickable, so taps on the skeleton
        // holder are consumed instead of reaching the views beneath it.
        rootView.setOnClickListener(view -> {
        });
    }

    private void onCancelClick(View view) {
        finish();
    }

    /**
     * Posts {"url", "data"} to the get-app-data endpoint, with the record id, app, account, user,
     * manager flag and groupByStages set to 1. The reply is dispatched by the notification's app
     * code. An unsuccessful body shows the server's error and finishes. A non-200 status only sets
     * reportsEmpty, and only when reportArray exists and is empty.
     */
    private void fetchAppDataFromServer(JSONObject notificationData) {
        JSONObject url = new JSONObject();
        JSONObject data = new JSONObject();
        CalronoHelper.putSafe(data, "reportId", notificationData.optString("_id"));
        CalronoHelper.putSafe(data, "appId", notificationData.optString("app_id"));
        CalronoHelper.putSafe(data, "accountId", accountId);
        CalronoHelper.putSafe(data, "userId", CalronoHelper.getUserId(this, accountId));
        CalronoHelper.putSafe(data, "groupByStages", 1);
        CalronoHelper.putSafe(data, "isManager", notificationData.optBoolean("isManager"));
        CalronoHelper.putSafe(url, "data", data);
        CalronoHelper.putSafe(url, "url", AppConstants.baseUrl + "calrono/get-app-data/");
        new PostToServerTask(this, new PostCallback() {
            @Override
            public void onResult(String response, int statusCode) {
                // The request can finish after the user has left; skipping the result then avoids
                // touching views or opening pages on a finishing activity.
                if (!isFinishing()) {
                    progressBar.setVisibility(View.GONE);
                    if (statusCode == 200) {
                        JSONObject parsed = CalronoHelper.parseJson(response);
                        if (parsed.optBoolean("success")) {
                            JSONObject resultObject = parsed.optJSONObject("result");
                            if (notificationData.optString("app_code").equals("contacts")
                                    || notificationData.optString("app_code").equals("customers")) {
                                openContactsApp(resultObject);
                            } else if (notificationData.optString("app_code").equals("workflow")) {
                                // Both "commented" and "mentioned_in_comment" lead to the comments
                                // screen rather than to the record.
                                boolean commented = notificationData.optString("action").equals("commented")
                                        || notificationData.optString("action").equals("mentioned_in_comment");
                                handleWorkflowResult(resultObject, commented);
                            } else if (notificationData.optString("app_code").equals("reimbursements")) {
                                openReimbursementReport(resultObject, notificationData);
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), parsed.optString("error"), Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    } else if (reportArray != null && (reportArray.length() == 0)) {
                        reportsEmpty = true;
                    }
                }
            }
        }, 2, accountId).execute(url);
    }

    /**
     * Reached for dropdown or shortcut launches without "ccAppCode". It clears the stack, marks
     * the blank report editable, and sets both the page and save modes to create. The "_id" value
     * from args goes to pushNestedObject before the first page opens.
     */
    private void startCreateMode(Bundle args) {
        dropdownMode = getIntent().getBooleanExtra("dd", false);
        pageStack.clear();
        editable = true;
        pageMode = "create";
        saveMode = "create";
        setReport(new JSONObject());
        pushNestedObject(args.getString("_id"));
        openFirstPage();
    }

    /**
     * Picks the account and user before the metadata lookup: a notification supplies its own
     * accountId, while other launches use the cached current account. The customersContacts lookup
     * below always uses the cached current account.
     */
    private void loadAppData() {
        if (fromNotification) {
            progressBar.setVisibility(View.VISIBLE);
            notificationJson = CalronoHelper.parseJson(getIntent().getStringExtra("notification_data"));
            accountId = notificationJson.optString("accountId");
            userId = CalronoHelper.getUserId(getApplicationContext(), accountId);
            setAppId(notificationJson.optString("app_id"));
        } else if (getIntent().getBooleanExtra("pageReadMode", false)) {
            accountId = CacheStore.getString(this, "currentAccountId");
            setAppId(getIntent().getStringExtra("appId"));
            userId = FeedViewUtils.getUserId(getApplicationContext());
        } else {
            accountId = CacheStore.getString(this, "currentAccountId");
            setAppId(getIntent().getStringExtra("appId"));
            userId = FeedViewUtils.getUserId(getApplicationContext());
        }
        // Runs on the thread pool executor, so the lookup does not wait behind other AsyncTasks
        // queued on the default serial executor.
        new AsyncTask<Void, Void, StageRecord>() {
            @Override
            protected StageRecord doInBackground(Void... params) {
                StageRecord holder = null;
                JSONObject customAppJson = AppDatabase.getInstance(getApplicationContext()).findAppMetaData("customersContacts",
                        getApplicationContext(), CacheStore.getCurrentAccountId(getApplicationContext()));
                // With reportIdAlt set, the combined customersContacts metadata is used, and the
                // entry for the other code is removed so the holder covers only the requested one.
                // If that metadata is absent, holder stays null and onPostExecute shows "app not
                // available" and finishes.
                if (reportIdAlt != null) {
                    if (customAppJson != null) {
                        dropdownMode = true;
                        if (reportIdAlt.equals("customers")) {
                            customAppJson.remove("contacts");
                        } else if (reportIdAlt.equals("contacts")) {
                            customAppJson.remove("customers");
                        }
                        holder = new StageRecord(customAppJson, getApplicationContext());
                        setReportHolder(holder);
                    }
                } else {
                    // Without "ccAppCode", the app is found by app id and account through
                    // OfflineSyncManager.
                    holder = new OfflineSyncManager(AppFieldDisplyActivity.this).findApp(getAppId(), accountId);
                }
                return holder;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(StageRecord mHolder) {
                super.onPostExecute(mHolder);
                // A missing holder or missing metadata means the app is not on the device, so the
                // activity ends instead of routing.
                if (mHolder == null || mHolder.getData() == null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.app_not_available), Toast.LENGTH_LONG).show();
                    AppFieldDisplyActivity.this.finish();
                } else {
                    String appCode = mHolder.getData().optString("app_code");
                    if (appCode.equals("contacts") || appCode.equals("customers")) {
                        setReportHolder(mHolder);
                        setupProfile(getReportHolder().getData());
                    } else if (appCode.equals("customersContacts")) {
                        setSummaryJson(mHolder.getData());
                    } else if (appCode.equals("reimbursements")) {
                        // A missing "metadata_version" reads as 1 and counts as outdated; version
                        // 2 or above continues. The return skips routeToFragment, which runs later
                        // when syncReceiver reloads.
                        if (mHolder.getData().optInt("metadata_version", 1) < 2) {
                            // metadata too old: sync the app before opening it
                            syncAndWaitForUpdate();
                            return;
                        }
                        setReportHolder(mHolder);
                        setAppJson(mHolder.getData());
                        subType = "workflow";
                        currentAppCode = getAppJson().optString("app_code");
                        rootView.setVisibility(View.GONE);
                    } else {
                        setReportHolder(mHolder);
                        setupProfile(getReportHolder().getData());
                    }
                    // Routing uses the metadata's own app code, which for "ccAppCode" launches is
                    // "customersContacts".
                    routeToFragment(mHolder.getData().optString("app_code"));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    private void setupToolbar() {
        getToolbar().setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.back));
        setSupportActionBar(getToolbar());
        // Without an "app_name" extra, the title is set to an empty string.
        if (getIntent().getStringExtra("app_name") != null) {
            getContentHelper().setTitle(getIntent().getStringExtra("app_name"));
        } else {
            getContentHelper().setTitle("");
        }
    }

    /**
     * On every back stack change, "errorMessage" is removed from each form field, so a page that
     * is shown again does not keep old validation text. formFields stays null until a form has
     * loaded, hence the check.
     */
    private void clearErrorMessagesOnBackStack() {
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (formFields != null) {
                    for (int i = 0; i < formFields.length(); i++) {
                        formFields.optJSONObject(i).remove("errorMessage");
                    }
                }
            }
        });
    }

    /**
     * Registered only by syncAndWaitForUpdate, it unregisters itself on receipt, so each sync gets
     * one callback. On the first broadcast syncAttempts becomes 1 and loadAppData runs again, and
     * can start one more sync if the version is still below 2. On the second broadcast it becomes
     * 2, a failure toast shows and the activity ends.
     */
    private final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast that arrives while finishing is ignored; onDestroy unregisters the
            // receiver.
            if (!isFinishing()) {
                syncAttempts++;
                LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(this);
                syncDialog.dismiss();
                if (syncAttempts <= 1) {
                    loadAppData();
                } else {
                    Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.claims_sync_failed), Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }
    };

    /**
     * With a network, the sync starts and a modal dialog appears that neither back nor outside
     * taps can cancel; only its cancel button, which finishes the activity, closes it early. The
     * receiver is registered in this same main-thread call, before the sync request is posted from
     * onPostExecute, so the broadcast cannot arrive unheard. Without a network, two toasts show
     * and the activity ends.
     */
    private void syncAndWaitForUpdate() {
        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            startBackgroundSync();
            AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(this);
            dialogbuilder.setCancelable(false);
            View dialogView = getLayoutInflater().inflate(R.layout.attendance_sync_dialog, null);
            TextView message = dialogView.findViewById(R.id.message);
            message.setText(getString(R.string.syncing_claims_app));
            TextView cancelBtn = dialogView.findViewById(R.id.cancelBtn);
            cancelBtn.setOnClickListener(view -> {
                onCancelClick(view);
            });
            dialogbuilder.setView(dialogView);
            syncDialog = dialogbuilder.create();
            syncDialog.setCanceledOnTouchOutside(false);
            syncDialog.show();
            IntentFilter filter = new IntentFilter("app-updated");
            LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, filter);
        } else {
            Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.syncing), Toast.LENGTH_LONG).show();
            Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.no_network_available), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Builds the sync payload off the main thread, then posts it as a string to the cache update
     * URL; the "app-updated" broadcast heard by syncReceiver follows from that request.
     */
    private void startBackgroundSync() {
        new AsyncTask<JSONObject, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(JSONObject... params) {
                JSONObject payload = TextNotifier.buildSyncPayload(getApplicationContext());
                return payload;
            }

            @Override
            protected void onPostExecute(JSONObject payload) {
                super.onPostExecute(payload);
                new SyncRequestTask(getApplicationContext(), 1, payload)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppConstants.updateCacheUrl, payload.toString());
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * args carries the page mode and, except for customersContacts, the app's linked page.
     * Branches are checked in order: notification, page read mode, search, then plain launch.
     * Notifications for app codes other than contacts, customers, workflow and reimbursements open
     * nothing here.
     */
    private void routeToFragment(String appCode) {
        Bundle args = new Bundle();
        args.putString("mode", pageMode);
        if (!appCode.equals("customersContacts")) {
            args.putString("fieldId", getAppJson().optString("linked_page"));
        }
        if (fromNotification) {
            if (notificationJson.optString("app_code").equals("contacts")
                    || notificationJson.optString("app_code").equals("customers")
                    || notificationJson.optString("app_code").equals("workflow")
                    || notificationJson.optString("app_code").equals("reimbursements")) {
                if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                    fetchAppDataFromServer(notificationJson);
                } else {
                    Toast.makeText(getApplicationContext(), "Sorry ! No Network Connectivity currently", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        } else if (getIntent().getBooleanExtra("pageReadMode", false)) {
            if (getIntent().hasExtra("get_report_from_db")
                    && getIntent().getBooleanExtra("get_report_from_db", false)) {
                loadReportFromDb();
            } else {
                // The working copy and the latest node come from ObjectStash by the UUIDs in the
                // intent. A missing working copy becomes an empty object, and the latest node
                // stays empty when no "nodeUUID" is given.
                JSONObject workingCopy = (JSONObject) ObjectStash.take(getIntent().getStringExtra("workingCopyUUID"));
                JSONObject latestNode = new JSONObject();
                if (getIntent().hasExtra("nodeUUID")) {
                    latestNode = (JSONObject) ObjectStash.take(getIntent().getStringExtra("nodeUUID"));
                }
                String linkedPage = getIntent().getStringExtra("linked_page");
                workingCopy = (workingCopy == null) ? new JSONObject() : workingCopy;
                openNodeInReadMode(workingCopy, latestNode, linkedPage);
            }
        } else if (fromSearch) {
            JSONObject workingCopy = (JSONObject) ObjectStash.take(getIntent().getStringExtra("workingCopyUUID"));
            workingCopy = (workingCopy == null) ? new JSONObject() : workingCopy;
            pageStack.clear();
            pageMode = "edit";
            saveMode = "edit";
            editable = workingCopy.optBoolean("isEditable");
            setReport(workingCopy);
            // "is_pending_report" is computed from the user's own open leaf nodes, before the
            // admin substitution below.
            JSONArray pendingNodeIds = collectPendingNodeIds(workingCopy);
            CalronoHelper.putSafe(workingCopy, "is_pending_report", (pendingNodeIds.length() > 0));
            // An admin with nothing pending gets every leaf node as pending. Example: leafNodes
            // ["a","b"] gives two ids and "open_reportselect_fragment", while ["a"] with node "a"
            // open gives "open_appfield_fragment".
            if (pendingNodeIds.length() == 0
                    && getAppJson().optBoolean("app_admin")) {
                if (workingCopy.optJSONArray("leafNodes") == null) {
                    pendingNodeIds = new JSONArray();
                } else {
                    pendingNodeIds = workingCopy.optJSONArray("leafNodes");
                }
            }
            CalronoHelper.putSafe(workingCopy, "report_open_type",
                    resolveOpenTarget(getAppJson(), workingCopy, pendingNodeIds));
            pageStack.add(workingCopy);
            routeToNode(workingCopy);
        } else {
            // A plain launch opens the customer-contacts page, the reimbursements home page or the
            // report list; the report list is skipped while finishing.
            if (!getIntent().getBooleanExtra("dd", false) && !getIntent().getBooleanExtra("shortcut", false)) {
                if (appCode.equals("customersContacts")) {
                    openCustomerContacts(args);
                } else if (appCode.equals("reimbursements")) {
                    openHomePage();
                } else if (!isFinishing() && !appCode.equals("reimbursements")) {
                    openReportFragment(args);
                }
            } else {
                // A dropdown or shortcut launch with "ccAppCode" opens the customer-contacts
                // picker; any other starts a new record.
                if (getIntent().getStringExtra("ccAppCode") != null) {
                    openCustomerContacts(args);
                } else {
                    args.putBoolean("pageReadMode", false);
                    startCreateMode(args);
                }
            }
        }
    }

    /**
     * Collects the ids of leaf nodes assigned to the current user that are still "open". userId
     * must already be set, which loadAppData does. Example: leafNodes ["n1","n2"], n1 {user u1,
     * open}, n2 {user u1, closed}, userId u1 gives ["n1"]. The id put in the result comes from the
     * node's own "_id" field, not from its key in "nodes".
     */
    public JSONArray collectPendingNodeIds(JSONObject metaJson) {
        JSONArray pendingNodeIds = new JSONArray();
        JSONArray leafNodes = metaJson.optJSONArray("leafNodes");
        if (leafNodes == null || metaJson.optJSONObject("nodes") == null) {
            return pendingNodeIds;
        }
        for (int i = 0; i < leafNodes.length(); i++) {
            JSONObject node = metaJson.optJSONObject("nodes").optJSONObject(leafNodes.optString(i));
            if (node == null || node.optJSONObject("user") == null) {
                // skip null or malformed nodes
                continue;
            }
            if (userId.equals(node.optJSONObject("user").optString("_id"))
                    && node.optString("status").equals("open")) {
                pendingNodeIds.put(node.optString("_id"));
            }
        }
        return pendingNodeIds;
    }


    /**
     * Order matters: views are bound before the extras use rootView, and the state is reset before
     * loadAppData starts work whose callbacks use it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_field_disply);
        initViews();
        initToolbar();
        loadIntentExtras();
        initState();
        setupToolbar();
        loadAppData();
        clearErrorMessagesOnBackStack();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The status bar is styled again on each resume from the theme's background color.
        applyStatusBarStyle(theme.getBackgroundColor());
    }

    @Override
    protected void onDestroy() {
        // LocalBroadcastManager ignores unregistering a receiver that is not registered, so this
        // is called even when no sync ran. Dismissing a dialog that is still shown keeps its
        // window from outliving the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
        if (syncDialog != null && syncDialog.isShowing()) {
            syncDialog.dismiss();
        }
        super.onDestroy();
    }
}
