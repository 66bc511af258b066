/*
 * Hosts the screens of one workflow app and the state they share: the app definition (appJson),
 * the report being worked on (node), a stack of JSON nodes for the form in view and its sub pages
 * (pageStack), and the last node list per page key (pageLists). Fragments read and change that
 * state through the public methods, pushing and popping nodes as the user enters and leaves
 * composite, repeating and nested fields, while each open* method swaps a fragment into
 * R.id.layout and records a back-stack entry. routeToNode picks the first screen for a report;
 * submitForm and submitAllPages build a payload, may store it locally, then post it and close,
 * refresh or navigate. handleBack guards unsaved form edits with discard or save dialogs before
 * popping.
 */
package mobi.calrono.appsv2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import mobi.calrono.app.CalronoApplication;
import mobi.calrono.app.R;
import mobi.calrono.app.StartActivity;
import mobi.calrono.app.TaskExecutor;
import mobi.calrono.app.converters.ResolvedFieldMerger;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.database.OfflineSyncManager;
import mobi.calrono.app.stages.StageRecord;
import mobi.calrono.app.feeds.DocumentHelper;
import mobi.calrono.app.feeds.FeedCommentsActivity;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.feeds.FullScreenImageDisply;
import mobi.calrono.app.feeds.HttpRequestTask;
import mobi.calrono.app.feeds.PostCallback;
import mobi.calrono.app.feeds.PostToServerTask;
import mobi.calrono.app.multipart.FormPartsWriter;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.util.AppUtils;
import mobi.calrono.app.util.DateUtils2;
import mobi.calrono.app.util.ObjectStash;
import mobi.calrono.app.workflowmeta.WorkflowUtils;
import mobi.calrono.appsv2.claims.AddExpenseFragment;
import mobi.calrono.appsv2.claims.ApprovalDetailsFragment;
import mobi.calrono.appsv2.claims.ClaimsAdapter;
import mobi.calrono.appsv2.claims.ClaimsListFragment;
import mobi.calrono.appsv2.claims.ReimbursingTripsFragment;
import mobi.calrono.appsv2.fieldholders.EditableFieldsFragment;
import mobi.calrono.appsv2.fieldholders.ReportFragment;
import mobi.calrono.appsv2.theme.DefaultTheme2;
import mobi.calrono.appsv2.theme.tabs.FontProvider;
import mobi.calrono.appsv2.validation.WorkflowAssignmentChecker;

import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkflowActivity extends BaseActivity {
    public LinearLayout container;
    /**
     * Nodes for the form in view: the last entry is the node the form edits (getCurrentNode) and
     * the entry below it is its parent, which replaceInParent and appendToParent write into. The
     * push* methods add entries and popPage removes them, kept in step with the fragment back
     * stack by popFragmentIfNeeded.
     */
    public List<Object> pageStack;
    public JSONArray fields;
    public JSONArray fieldsArray;
    /** The loading skeleton over the page, hidden once a list or page is shown. */
    View rootView;
    String label;
    public JSONObject report,field;
    /**
     * "customers" or "contacts" when the app was opened as a contact list for a form's dropdown
     * (the ccAppCode extra), else null.
     */
    public String reportIdAlt;
    public EditText searchInput;
    public BaseItemAdapter adapter;
    public boolean standalone = false;
    public boolean returnOnResult = false;
    public String userId;
    /**
     * Insertion-ordered map from a page or node key to that page's node list. submitAllPages,
     * collectPageData, getLastPageNodes and collectStageNodes read only the last node of each
     * list, so insertion order is the order nodes are sent and shown.
     */
    public LinkedHashMap<String, List> pageLists = new LinkedHashMap<>();
    /**
     * Read in insertion order by getNodeList; switchToEdit replaces it with an empty map when the
     * activity reloads a report.
     */
    public LinkedHashMap<String, JSONObject> nodesById = new LinkedHashMap<>();
    /**
     * Filled by collectStageNodes, which puts into it without creating it, so a caller has to
     * assign a map before that method runs.
     */
    public LinkedHashMap<String, JSONObject> localNodes;
    public JSONArray comments;
    public JSONObject appliedFilters = new JSONObject(), filterSelection = new JSONObject();
    /**
     * "create" or "edit"; saveOfflineReport takes its create branch only for "create", so this has
     * to be set (by switchToEdit, openNodeForm or openNodeInReadMode) before a submit.
     */
    public String saveMode;
  public boolean  hasPendingChanges;
    /**
     * The mode openFirstPage passes to the first form page; set alongside saveMode.
     */
    public String pageMode;
private  JSONObject appJson;
    String appId;
    public boolean  saveRequested;
public JSONObject extraData;
    /**
     * The report being worked on, set through setReport, switchToEdit and updateCurrentNode.
     * submitForm, submitAllPages, resolveNextLinkedPage, getUserNodes, getLeafNodeIds and
     * manageContacts read it without a null check, so it has to be set first.
     */
    private JSONObject node;
    /**
     * When true, a successful submit ends the activity with RESULT_FIRST_USER, the report list is
     * not refreshed, and handleBack finishes at the root instead of popping.
     */
    public boolean finishOnSave;
    public String extraText;
    JSONObject tempData = new JSONObject();
    JSONObject tempState = new JSONObject();

 public Toolbar toolbar;
    /**
     * Offline reports built in create mode, keyed by the temporary report id, so a later save for
     * the same id finds the same object.
     */
    public HashMap<String, JSONObject> nodeCache = new HashMap<>();
    /**
     * Pattern shared with the modified_on comparisons in the findLatest* methods;
     * buildActionPayload formats the "at" stamp with it.
     */
    public SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
    public boolean editable;
    public String accountId;
    public String subType;
    public String appCode = "";
    String searchText;
    public DefaultTheme2 theme;

    /**
     * Ten colours laid out as a mirror, so index i and index 9 - i always hold the same colour.
     */
    public int[] statusColors = {Color.parseColor("#ffffff"),
            Color.parseColor("#ffec18"),
            Color.parseColor("#8ac541"),
            Color.parseColor("#00bbd5"),
            Color.parseColor("#1194f6"),
            Color.parseColor("#1194f6"),
            Color.parseColor("#00bbd5"),
            Color.parseColor("#8ac541"),
            Color.parseColor("#ffec18"),
            Color.parseColor("#ffffff")};
    /**
     * Set by submitAllPages; the cancel button of showCancelDialog cancels it, so it holds the
     * last upload started from this activity.
     */
    HttpRequestTask uploadTask;
    public LinkedHashMap<String, JSONObject> draftNodes = new LinkedHashMap<>();
    public LinkedHashMap<String, JSONObject> closedNodes = new LinkedHashMap<>();
    /**
     * Assigned in onCreate and lazily again by getRepository; saveOfflineReport and
     * buildApprovalRequest use it directly.
     */
    public AppDatabase dataStore;


    public JSONObject getSummaryJson() {
        return summaryJson;
    }

    /**
     * Every open* method follows one pattern: replace what fills R.id.layout with a new fragment,
     * tag it, and push a back-stack entry of the same name, so popFragmentIfNeeded and popToRoot
     * can count and recognise the entries. Those that use commit() throw if called after the
     * activity has saved its state; the commitAllowingStateLoss variants do not.
     */
    public void openReportViewPage(Bundle bundle) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment reportViewFragment = new ReportFragment();
        reportViewFragment.setArguments(bundle);
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.layout,reportViewFragment,"reportViewPage");
        ft.addToBackStack("reportViewPage");
        ft.commit();
    }

    public List getPageList(String key) {
        return pageLists.get(key);
    }

    /**
     * Opens the trail conflict screen under its own tag and back-stack name "trailDetailPage", so
     * popFragmentIfNeeded leaves pageStack alone when it is popped.
     */
    public void openTrailDetail(Bundle bundle) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment reportViewFragment = new TrailConflictFragment();
        reportViewFragment.setArguments(bundle);
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.layout,reportViewFragment,"trailDetailPage");
        ft.addToBackStack("trailDetailPage");
        ft.commit();
    }

    /**
     * Looks up the summary entry for fieldId, then the page that entry links to, and returns that
     * page's fields. A missing entry or one with no "pages" array throws inside findLinkedPage;
     * the exception is caught and the result is null, as it is when no summary is loaded.
     */
    public JSONArray getPageFields(String fieldId) {
        try {
            if (getSummaryJson() != null) {
                return findLinkedPage(getSummaryJson().optJSONObject(fieldId)).optJSONArray("fields");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Tagged "appPage", so backing out of it through popFragmentIfNeeded also pops the top of
     * pageStack; commitAllowingStateLoss lets this run from callbacks that arrive after state is
     * saved.
     */
    public void openAppPage(Bundle bundle) {
        Fragment fragment = new WorkflowNodeFragment();
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        fragment.setArguments(bundle);
        transaction.replace(R.id.layout, fragment, "appPage");
       transaction.addToBackStack("appPage");
        transaction.commitAllowingStateLoss();
    }
    /**
     * Applies a field definition's visibilityConditions to the definition itself, writing
     * "hidden", "disabled" and "hintText" on def, clearing or defaulting the field's value in the
     * current node, and returning whether the definition has conditions at all. Each condition is
     * tried in order and the last one that matches wins; a condition whose fieldType is "default"
     * always matches. Example: [default {show:false}, rule {show:true, disabled:true}] with the
     * rule true gives a shown, disabled field with the rule's hint; with the rule false the field
     * is hidden.
     */
    public boolean evaluateVisibility(JSONObject def, ArrayList<JSONObject> visibilityMatchFields) {
        if (def == null) return false;
        if(def.optBoolean("refereshNotRequired")) return false;
        boolean isvisibilityContionsSet = false;
        JSONArray visibilityConditions = def.optJSONArray("visibilityConditions");
        JSONObject matchedCondition = null;
        if (visibilityConditions != null) {
            isvisibilityContionsSet = true;

            // One evaluator for all conditions, built on the report, the page stack and the
            // account.
            RuleEvaluator evaluator = new RuleEvaluator(node, pageStack,accountId);

            for(int i = 0; i < visibilityConditions.length(); i++) {
                JSONObject visibilityCondition = visibilityConditions.optJSONObject(i);
                if (visibilityCondition.optString("fieldType").equals("default")) {
                    matchedCondition = visibilityCondition;
                } else if (evaluator.evaluateRule(visibilityCondition)) {
                    matchedCondition = visibilityCondition;
                }
            }
        }

        // Cleared first so a hint stays only while the condition chosen now disables the field; a
        // stale hint from an earlier evaluation would otherwise remain.
        if(def.has("hintText"))
            def.remove("hintText");

        // Starts hidden; only no match at all or a match with show true clears it, so a matched
        // condition with show false or missing hides the field.
        boolean isHidden = true;
        if (matchedCondition == null) {
            CalronoHelper.putSafe(def,"disabled", Boolean.FALSE);
            isHidden = false;
        } else if (matchedCondition.optBoolean("show")) {
            CalronoHelper.putSafe(def,"disabled", matchedCondition.optBoolean("disabled"));            if (matchedCondition.optBoolean("disabled")) {
                CalronoHelper.putSafe(def, "hintText",matchedCondition.optJSONObject("hintText"));
            }
            isHidden = false;

        }

        CalronoHelper.putSafe(def,"hidden", isHidden);

        // A hidden field loses its value and value status in the current node so nothing stale is
        // kept for it; a shown field with no value gets its defaults and, for app-sourced
        // dropdowns and multi-selects, its summary values.
        if (isHidden) {
            def.remove("fieldValueStatus");
            getCurrentNode().remove(def.optString("_id"));
        } else if (getCurrentNode().opt(def.optString("_id")) == null) {
            FieldListBuilder builder = new FieldListBuilder(this, false, false);
            builder.applyDefaults(def);
            updateSummaryValues(def, builder);
        }

        // For repeating and app-sourced fields, a hidden one drops its summary_values, while a
        // shown one has hidden and disabled written again so both keys are present.
        if (needsSummary(def)) {
            if (isHidden) {
                def.remove("summary_values");
            } else {
                CalronoHelper.putSafe(def, "hidden", isHidden);
                CalronoHelper.putSafe(def, "disabled", def.optBoolean("disabled", false));
            }
        }
        return isvisibilityContionsSet;
    }

    @Override
    public String getScreenName() {
        return AppConstants.ModuleKeys.workflowModule;
    }

    /**
     * Lazily fetches the shared database instance on first use, so this works even if onCreate's
     * assignment has not happened.
     */
    public AppDatabase getRepository() {
        if (dataStore == null) {
            dataStore = AppDatabase.getInstance(getApplicationContext());
        }
        return dataStore;
    }

    /**
     * Posts the contact list for the current report (its _id as customerId) to manage-contacts,
     * with "action":"remove" added only when remove is true. On HTTP 200 with success true the
     * returned result is written into the dropdown cache in the background; any other response is
     * ignored.
     */
    public void manageContacts(JSONArray array, boolean remove) {
        JSONObject jsonObject1 = new JSONObject();
        JSONObject jsonObject2 = new JSONObject();
        CalronoHelper.putSafe(jsonObject2,"customerId", node.optString("_id"));
        CalronoHelper.putSafe(jsonObject2,"appId", appId);
        CalronoHelper.putSafe(jsonObject2,"userId", CalronoHelper.getUserId(this, accountId));
        CalronoHelper.putSafe(jsonObject2,"accountId", accountId);
        CalronoHelper.putSafe(jsonObject2,"contacts", array);
        if (remove) {
            CalronoHelper.putSafe(jsonObject2,"action", "remove");
        }
        CalronoHelper.putSafe(jsonObject1,"url", AppConstants.baseUrl + "calrono/manage-contacts/");
        CalronoHelper.putSafe(jsonObject1,"data", jsonObject2);
        PostToServerTask task = new PostToServerTask(this.getApplicationContext(), new PostCallback() {
            @Override
            public void onResult(String result, int responseCode) {
                if (responseCode == 200) {
                    JSONObject jsonObject2 = CalronoHelper.parseJson(result);
                    if (jsonObject2.optBoolean("success")) {
                        AppDatabase.getInstance(WorkflowActivity.this.getApplicationContext()).refreshDropdownInBackground(WorkflowActivity.this.appId, WorkflowActivity.this.accountId, jsonObject2.optJSONObject("result"), "online");
                    }
                }
            }
        }, 2, getAccountId());
        task.execute(new JSONObject[]{jsonObject1});
    }

    /**
     * Makes app the current app: sets appId, appJson, subType and appCode, and loads the fields of
     * the page the app links to. It has to run before methods that read appJson; an app with no
     * "pages" array throws inside findLinkedPage.
     */
    public void setupProfile(JSONObject app) {
        setAppId(app.optString("_id"));
        setAppJson(app);
        this.subType = getAppJson().optString("sub_type");
        this.fields = findLinkedPage(this.getAppJson()).optJSONArray("fields");
        appCode = getAppJson().optString("app_code");
    }
    /**
     * Reuses the level_met_dialog layout as a plain progress dialog with its cancel button hidden;
     * the caller shows and dismisses it.
     */
    public AlertDialog createLoadingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View progressView = getLayoutInflater().inflate(R.layout.level_met_dialog,null);
        View cancelView = progressView.findViewById(R.id.btn_cancel);
        cancelView.setVisibility(View.GONE);

        builder.setView(progressView);

        return builder.create();
    }

    /**
     * Opens the read-only field display for a linked page. Intents carry only short strings here,
     * so the report and field are re-parsed from their JSON text and parked in ObjectStash under
     * two fresh random UUIDs, and the receiving activity gets just those keys.
     */
    public void openAppFieldDisplay(String fieldId,JSONObject field,boolean disallowTrial) {
        Intent intent = new Intent(this, AppFieldDisplyActivity.class);
        intent.putExtra("appId", appId);
        intent.putExtra("linked_page", fieldId);
        intent.putExtra("disableTrail",disallowTrial );
        UUID id = UUID.randomUUID();
        intent.putExtra("workingCopyUUID",id.toString());
        ObjectStash.put(id.toString(),CalronoHelper.parseJson(node.toString()));
        UUID nodeId = UUID.randomUUID();
        intent.putExtra("nodeUUID",nodeId.toString());
        ObjectStash.put(nodeId.toString(),CalronoHelper.parseJson(field.toString()));
        intent.putExtra("pageReadMode", true);
        startActivity(intent);
    }

    /**
     * Uses the ReportFragment of this package, not the fieldholders one that openReportViewPage
     * uses, though both share the tag "reportViewPage", so handleBack's ReportFragment check does
     * not match this one.
     */
    public void openReportView(Bundle bundle) {
        FragmentManager manager = getSupportFragmentManager();

        FragmentTransaction transaction = manager.beginTransaction();
        Fragment fragment = new mobi.calrono.appsv2.ReportFragment();
        fragment.setArguments(bundle);

        transaction.replace(R.id.layout, fragment, "reportViewPage");
        transaction.addToBackStack("reportViewPage");
        transaction.commit();
    }

    /**
     * Opens the comment feed for one report; request code 11 marks the result when it comes back
     * to this activity.
     */
    public void openComments(String appId, String node, boolean closed) {
        Intent intent = new Intent(this, FeedCommentsActivity.class);
        intent.putExtra("appComment", true);
        intent.putExtra("appId", appId);
        intent.putExtra("reportId", node);
        intent.putExtra("closed",closed);
        startActivityForResult(intent, 11);
    }

    /**
     * Writes the report status with updateAppReportStatus on the shared thread pool so database
     * work stays off the main thread; the result is not awaited, and the status passed is always
     * "offline".
     */
    private void saveOffline(JSONObject jsonObject, String statusTag) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                AppDatabase
                        .getInstance(CalronoApplication.getInstance().getApplicationContext())
                        .updateAppReportStatus(jsonObject, "offline");
                return null;
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    public void setReport(JSONObject node) {
        this.node = node;
}
    /**
     * Resolves a field's value through the data_fetch resolver against the report and page stack,
     * and falls back to the builder's resolver on cachedNode when that gives null or only
     * whitespace. Example: a value of "  " trims to empty, so the cached node's value is returned
     * instead.
     */
    public Object getFieldValue(JSONObject def, FieldListBuilder builder,JSONObject cachedNode) {
        WorkflowFieldResolver resolver = new WorkflowFieldResolver("data_fetch",pageStack);
        Object value = resolver.getFieldValue(def,getReport());
        if (value == null || value.toString().trim().equals("")) {
            return builder.fieldResolver.getFieldValue(def, cachedNode);
        }
        return value;
    }

    /**
     * Same two-step lookup as getFieldValue but through the summary_fields resolver, so summary
     * formatting applies before the cached-node fallback.
     */
    public Object getSummaryFieldValue(JSONObject def, FieldListBuilder builder, JSONObject cachedNode) {
        WorkflowFieldResolver resolver = new WorkflowFieldResolver("summary_fields", pageStack);
        Object value = resolver.getFieldValue(def, getReport());
        if (value == null || value.toString().trim().equals("")) {
            return builder.fieldResolver.getFieldValue(def, cachedNode);
        }
        return value;
    }

    /**
     * Shows a progress dialog whose cancel button interrupts uploadTask. The dialog is kept in
     * FeedViewUtils.currentDialog, the same static slot the back-navigation dialogs use, so
     * showing another dialog there replaces the reference this button dismisses.
     */
    public void showCancelDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View progressView = getLayoutInflater().inflate(R.layout.level_met_dialog,null);
        RelativeLayout cancelView = (RelativeLayout) progressView.findViewById(R.id.btn_cancel);
        cancelView.setVisibility(View.VISIBLE);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (uploadTask != null) {
                    uploadTask.cancel(true);
                }
                FeedViewUtils.currentDialog.dismiss();
            }
        });
        builder.setView(progressView);
        FeedViewUtils.currentDialog = builder.create();
        FeedViewUtils.currentDialog.show();
    }
    /**
     * Linear search of appJson's pages by _id; returns an empty array when no page matches, or
     * null when the matching page has no fields.
     */
    public JSONArray getPageFieldsById(String pageId) {
        JSONArray pageDefinitions = appJson.optJSONArray("pages");
        for (int i = 0; i < pageDefinitions.length(); i++) {
            if (pageDefinitions.optJSONObject(i).optString("_id").equals(pageId)) {
                return pageDefinitions.optJSONObject(i).optJSONArray("fields");
            }
        }
        return new JSONArray();
    }

    /**
     * Finds the comment entry whose _id is reportId and sets its comments_count on a background
     * thread; only the first match is changed. onPostExecute runs on the main thread, so the
     * adapter is notified there after the change.
     */
    public void updateCommentCount(int commentCount,String reportId){
        AsyncTask<Void,Void,Void> reportTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... aVoid) {
                if(comments!=null) {
                    for (int i = 0; i < comments.length(); i++) {
                        if (comments.optJSONObject(i).optString("_id").equals(reportId)) {
                            CalronoHelper.putSafe(comments.optJSONObject(i),"comments_count", commentCount);
                            return null;
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if(adapter!=null){
                    adapter.notifyDataSetChanged();
                }
            }
        };
        reportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Fields of a page that may belong to another app: for an appId different from the current one
     * the app definition is loaded through OfflineSyncManager, while a null appId or the current
     * one searches appJson. An empty array comes back when the app or page is not found.
     */
    public JSONArray getFieldsFromPage(String appId, String pageId) {
        if (appId != null && !getAppId().equals(appId)) {
            OfflineSyncManager manager = new OfflineSyncManager(this);
            StageRecord reportHolder = manager.findApp(appId,accountId);
            if (reportHolder != null && reportHolder.getData() != null) {
                JSONArray pageDefinitions = reportHolder.getData().optJSONArray("pages");
                for (int i = 0; i < pageDefinitions.length(); i++) {
                    if (pageDefinitions.optJSONObject(i).optString("_id").equals(pageId)) {
                        return pageDefinitions.optJSONObject(i).optJSONArray("fields");
                    }
                }
            }
        } else {
            JSONArray pageDefinitions = appJson.optJSONArray("pages");
            for (int i = 0; i < pageDefinitions.length(); i++) {
                if (pageDefinitions.optJSONObject(i).optString("_id").equals(pageId)) {
                    return pageDefinitions.optJSONObject(i).optJSONArray("fields");
                }
            }
        }
        return new JSONArray();
    }


    /**
     * Writes the current node at index pos of the parent's array property, the parent being the
     * entry just below the top of pageStack, so pageStack needs at least two entries. An index
     * past the end is null-padded by JSONArray.put; a negative index throws JSONException, which
     * is only logged.
     */
    public void replaceInParent(String propertyName,int pos) {
        JSONObject parent = (JSONObject) pageStack.get(pageStack.size() - 2);
        JSONArray targetArr = parent.optJSONArray(propertyName);
        if (targetArr == null) return;
        try {
            targetArr.put(pos, getCurrentNode());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The top of pageStack. An empty or null stack makes the lookup throw; the failure is first
     * sent to reportError with a snapshot of the stacks and then rethrown, so callers still fail
     * but the state is recorded.
     */
    public JSONObject getCurrentNode() {
        try {
            return (JSONObject) pageStack.get(pageStack.size() - 1);
        }catch(Exception e){
            e.printStackTrace();
            reportError(e);
            throw e;
        }
    }

/**
 * Collects a diagnostic snapshot (stack sizes and contents, every page list, the report, the
 * fragment count and, for a form in view, whether it is composite or repeating) and sends it with
 * the exception. If building the snapshot throws, what was gathered so far is sent with that
 * second exception.
 */
private  void reportError(Exception e){
    JSONObject report = new JSONObject();
    try {
        CalronoHelper.putSafe(report,"currentPageSize",pageStack == null ? 0 : pageStack.size());
        CalronoHelper.putSafe(report,"currentPage",new JSONArray(pageStack));
        CalronoHelper.putSafe(report,"allPageSize",pageLists == null ? 0: pageLists.size());
       CalronoHelper.putSafe(report,"workingCopy", getReport());
    if(pageLists != null){
        JSONArray page = new JSONArray();
        Iterator<Map.Entry<String,List>> entries = pageLists.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String,List> entry = entries.next();
            List pageJson = entry.getValue();
            JSONArray pageArray = new JSONArray(pageJson);
            page.put(pageArray);
        }
        CalronoHelper.putSafe(report,"allPage",page);
    }
   List<Fragment> fragments = getFragments();
    if(fragments != null && fragments.size() > 0){
        CalronoHelper.putSafe(report,"fragmentCount",fragments.size());
        Fragment currentFrag = fragments.get(fragments.size() -1);
        if(currentFrag instanceof EditableFieldsFragment){
            CalronoHelper.putSafe(report,"isComposite",((EditableFieldsFragment) currentFrag).composite);
            CalronoHelper.putSafe(report,"isRep",((EditableFieldsFragment) currentFrag).repeatingField);
        }
    }
        AppUtils.reportAnomaly(getApplicationContext(),e,report);
    } catch (Exception e1) {
                  e.printStackTrace();
            AppUtils.reportAnomaly(getApplicationContext(),e1,report);
    }
    }


    /**
     * Static, so downloads started from any instance of this activity share it for the life of the
     * process; created on the first putCached.
     */
    public static HashMap<String, FileDownloader> cache;
    public static void removeCached(String key) {
        if (cache != null) {
            cache.remove(key);
        }
    }

    public static void putCached(String key, FileDownloader entity) {
        if (cache == null) {
            cache = new HashMap<String, FileDownloader>();
        }
        cache.put(key, entity);
    }

    public static FileDownloader getCached(String key) {
        if (cache != null) {
            return cache.get(key);
        }
        return null;
    }

    /**
     * Index of the last entry in the field's "data" array on the current node, e.g. 2 for three
     * entries and -1 for none; the field must already be on the current node.
     */
    private int getLastDataIndex(JSONObject node) {
        return getCurrentNode().optJSONObject(node.optString("_id")).optJSONArray("data").length() - 1;
    }


    /**
     * Unless an action is of type "submit", copies the report's leafNodes into report minus the
     * current node's id, e.g. [a, b] with current node b gives [a]. With a submit action the
     * report is left as it is; failures are only logged.
     */
    private void setLeafNodesExcluding(JSONObject report,JSONArray actions){
        try{
            if(hasSubmitAction(actions))
                return  ;
        JSONArray leafNodes = node.optJSONArray("leafNodes");
        JSONArray filteredLeafNodes = new JSONArray();
        if(leafNodes != null){
            for(int i = 0; i < leafNodes.length();i++){
                if(!leafNodes.optString(i).equals(getCurrentNode().optString("_id"))){
                    filteredLeafNodes.put(leafNodes.optString(i));
                }
            }
        }
        CalronoHelper.putSafe(report,"leafNodes", filteredLeafNodes);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    private JSONObject getNodeById(JSONObject parent, String nodeId) {
        if (parent.optJSONObject("nodes") != null) {
            return parent.optJSONObject("nodes").optJSONObject(nodeId);
        }
        return null;
    }

    /**
     * Finds the page whose _id equals the stage's linked_page. An empty object comes back when
     * none matches, so optJSONArray("fields") on it gives null rather than throwing; a stage with
     * no "pages" array throws.
     */
    private JSONObject findLinkedPage(JSONObject stage) {
        String linkedDataId = stage.optString("linked_page");
        JSONArray linkedAppsData = stage.optJSONArray("pages");
        for (int pageIndex = 0; pageIndex < linkedAppsData.length(); pageIndex++) {
            if (linkedAppsData.optJSONObject(pageIndex).optString("_id").equals(linkedDataId)) {
                return linkedAppsData.optJSONObject(pageIndex);
            }
        }
        return new JSONObject();
    }

    /**
     * Deletes the savedReports entries keyed by each action id and drops the savedReports key once
     * nothing is left; the report is changed in place and returned.
     */
    private JSONObject removeSavedReports(JSONObject report,JSONArray actions){
        JSONObject allSaved = report.optJSONObject("savedReports");
        if(allSaved != null){
            for(int i =0;i < actions.length();i++){
                allSaved.remove(actions.optString(i));
            }
            if(allSaved.length() > 0){
                CalronoHelper.putSafe(report,"savedReports", allSaved);
            }else {
                report.remove("savedReports");
            }
        }
        return report;
    }

    /**
     * Adds or overwrites each node under its _id in the report's "nodes" map, creating the map
     * when missing; for two nodes with the same _id the later one wins.
     */
    private JSONObject mergeNodes(JSONObject report,JSONArray actualNodes){
        JSONObject allNodes = report.optJSONObject("nodes");
        if(allNodes !=  null){
            for(int i = 0; i < actualNodes.length();i++){
                CalronoHelper.putSafe(report.optJSONObject("nodes"),actualNodes.optJSONObject(i).optString("_id"), actualNodes.optJSONObject(i));
            }
        }else {
            JSONObject allChildren = new JSONObject();
            for(int i = 0; i < actualNodes.length();i++){
                CalronoHelper.putSafe(allChildren,actualNodes.optJSONObject(i).optString("_id"), actualNodes.optJSONObject(i));
            }
            CalronoHelper.putSafe(report,"nodes", allChildren);
        }
        return report;

    }

    /**
     * Strips the company field from a contact before it is written back to the dropdown cache of
     * the app found by that id. The contacts app definition has to be stored locally, since its
     * record is used without a null check.
     */
    private void removeCompanyField(JSONObject node) {
        if (node != null) {
            OfflineSyncManager manager = new OfflineSyncManager(this);
            StageRecord reportHolder = manager.findApp("582c3594d517f006dd6ff482", accountId);
            String companyFieldId = findCompanyId(reportHolder.getConverted());
            node.remove(companyFieldId);
            AppDatabase.getInstance(getApplicationContext()).refreshDropdownInBackground(reportHolder.getData().optString("_id"), accountId, node,"offline");
        }
    }

    /**
     * Returns the _id of the first field whose field_code is "company"; JSONObject key order
     * decides which when there are several, and an empty string comes back when none matches.
     */
    private String findCompanyId(JSONObject appJson) {
        Iterator<String> keys = appJson.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject field = new JSONObject();
            try {
                field = (JSONObject) appJson.get(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (field.optString("field_code").equals("company")) {
                return field.optString("_id");
            }
        }
        return "";
    }

    /**
     * Joins the non-empty parts in a fixed order (house number, name, city, street, state,
     * country, postal code, landmark) with commas and trims the trailing one. Example: house_no
     * "12" and city "Springfield" only gives "12,Springfield"; no parts gives "".
     */
    public static String formatFullAddress(JSONObject json) {
        String address = "";
        if (!json.optString("house_no").equals("")) {
            address += json.optString("house_no") + ",";
        }
        if (!json.optString("name").equals("")) {
            address += json.optString("name") + ",";
        }
        if (!json.optString("city").equals("")) {
            address += json.optString("city") + ",";
        }
        if (!json.optString("street").equals("")) {
            address += json.optString("street") + ",";
        }
        if (!json.optString("state").equals("")) {
            address += json.optString("state") + ",";
        }
        if (!json.optString("country").equals("")) {
            address += json.optString("country") + ",";
        }
        if (!json.optString("postal_code").equals("")) {
            address += json.optString("postal_code") + ",";
        }
        if (!json.optString("landmark").equals("")) {
            address += json.optString("landmark") + ",";
        }

        if (address.length() >0 && address.charAt(address.length() - 1) == ',') {
            address = address.substring(0, address.length() - 1);
        }
        return address;
    }

    /**
     * Builds from originalValue only: a stored "address" wins unless it is empty or the text
     * "null"; otherwise the parts are joined like formatFullAddress but without the landmark.
     */
    public static String formatAddress(JSONObject json, JSONObject originalValue) {
        String address = "";
        if (!originalValue.optString("address").equals("") && !originalValue.optString("address").equals("null")) {
            address = originalValue.optString("address");
            return address;
        } else {
            if (!originalValue.optString("house_no").equals("")) {
                address += originalValue.optString("house_no") + ",";
            }
            if (!originalValue.optString("name").equals("")) {
                address += originalValue.optString("name") + ",";
            }
            if (!originalValue.optString("city").equals("")) {
                address += originalValue.optString("city") + ",";
            }
            if (!originalValue.optString("street").equals("")) {
                address += originalValue.optString("street") + ",";
            }
            if (!originalValue.optString("state").equals("")) {
                address += originalValue.optString("state") + ",";
            }
            if (!originalValue.optString("country").equals("")) {
                address += originalValue.optString("country") + ",";
            }
            if (!originalValue.optString("postal_code").equals("")) {
                address += originalValue.optString("postal_code") + ",";
            }

            if (address.length() > 0 && address.charAt(address.length() - 1) == ',') {
                address = address.substring(0, address.length() - 1);
            }
        }

        return address;
    }

    public static void openFile(Activity activity, String fileName) {
        File file = new File(DocumentHelper.getDocsFilePath(activity.getApplicationContext(), fileName));
        int indexOfExtension = fileName.lastIndexOf(".");
        String extension = fileName.substring(indexOfExtension + 1);
        MimeTypeMap myMime = MimeTypeMap.getSingleton();
        Intent newIntent = new Intent(Intent.ACTION_VIEW);
        String mimeType = myMime.getMimeTypeFromExtension(extension);
        newIntent.setDataAndType(Uri.fromFile(file), mimeType);
        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= 24) {
            Intent intent = new Intent(
                    Intent.ACTION_VIEW,
                    FileProvider.getUriForFile(
                            activity.getApplicationContext(),
                            activity.getPackageName() + ".fileprovider",
                            file
                    )
            );
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity, R.string.noCompatibleApp, Toast.LENGTH_LONG).show();
            }
        } else {
            try {
                activity.startActivity(newIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity, R.string.noCompatibleApp, Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Same as openFile but for a full path and with no MIME type, leaving the choice of handler to
     * the system from the URI alone.
     */
    public static void openFileFromPath(Activity activity,String path){
        File file = new File(path);
        Intent newIntent = new Intent(Intent.ACTION_VIEW);
        newIntent.setData(Uri.fromFile(file));
        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= 24) {
            Intent intent = new Intent(
                    Intent.ACTION_VIEW,
                    FileProvider.getUriForFile(
                            activity.getApplicationContext(),
                            activity.getPackageName() + ".fileprovider",
                            file
                    )
            );
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity, R.string.noCompatibleApp, Toast.LENGTH_LONG).show();
            }
        } else {
            try {
                activity.startActivity(newIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity, R.string.noCompatibleApp, Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Only the first inventory transaction's invoice images are shown; after the viewer starts,
     * the response's report replaces the current one and the form's top node is refreshed from it.
     */
    private void openInvoiceImages(JSONObject report){
        JSONArray transactions = report.optJSONArray("inventory_transactions");
        if(transactions != null && transactions.length() > 0){
            if(transactions.optJSONObject(0).optJSONObject("invoice") != null
                    && transactions.optJSONObject(0).optJSONObject("invoice").optJSONArray("images") != null) {
                Intent intent = new Intent(this,FullScreenImageDisply.class);
                intent.putExtra("images",transactions.optJSONObject(0).optJSONObject("invoice").optJSONArray("images").toString());
                intent.putExtra("invoice",true);
                startActivity(intent);
                updateCurrentNode(report.optJSONObject("reports"),transactions.optJSONObject(0).optString("nodeId"));
            }
        }
        }

    /**
     * Makes report the current one and, when a form is on top, swaps the top of pageStack for the
     * node with nodeId from that report and redraws the form. A missing node leaves null on the
     * stack; any failure is only logged.
     */
    private void updateCurrentNode(JSONObject report,String nodeId){
        try {
            this.node = report;
            List<Fragment> fragments = getFragments();
            Fragment last = fragments.get(fragments.size() - 1);
            if (last instanceof EditableFieldsFragment) {
                pageStack.set(pageStack.size() - 1,getNodeById(report,nodeId));
                ((EditableFieldsFragment) last).adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the submission locally before the server answers. In create mode a new report is
     * built from the payload and written in a transaction; in edit mode a copy of the report has
     * the processed nodes merged in, their saved drafts removed and its leaf nodes updated, then
     * it is saved with status offline. Either way the report list is refreshed and an attendance
     * check-in action copies its data.
     */
    private void saveOfflineReport(String nodeId,JSONObject payload,ReportPayloadBuilder actionsParser,JSONArray actions){
        JSONObject offLineReport;
        boolean isNewReport;
        if(saveMode.equals("create")){
            offLineReport = actionsParser.buildSubmission(nodeId,true,payload);
            nodeCache.put(nodeId,offLineReport);
            // Checked before the write, so the list refresh knows whether to add the report or
            // update it.
            isNewReport = dataStore.hasReport(offLineReport);
            // The database copy is taken while dataToSend is present and before isEditable is set;
            // the object kept in nodeCache and sent to the list then gets isEditable and loses
            // dataToSend.
            CalronoHelper.putSafe(offLineReport,"dataToSend",payload);
            dataStore.runInTransactionAsync(CalronoHelper.parseJson(offLineReport.toString()),"offline",appId,getAccountId(),node.optString("temporary_report_id"),node.optString("_id"));
            CalronoHelper.putSafe(offLineReport,"isEditable",Boolean.TRUE);
            offLineReport.remove("dataToSend");
        }else {
            offLineReport = CalronoHelper.parseJson(node.toString());
                offLineReport = removeSavedReports(offLineReport, actionsParser.getNodeKeys());
                offLineReport = mergeNodes(offLineReport, actionsParser.getProcessedNodes());
            setLeafNodesExcluding(offLineReport,actions);
            isNewReport = dataStore.hasReport(offLineReport);
           CalronoHelper.putSafe(offLineReport,"dataToSend",payload);
            saveOffline(offLineReport,"offline");
        }
        refreshReportFragment(offLineReport,isNewReport);
        // An attendanceCheckin action turns part of the saved report into a check-in; it gets its
        // own re-parsed copy of the report.
        JSONObject attendanceAction = findAttendanceCheckin(actions);
        if(attendanceAction != null){
            runFieldCopy(attendanceAction, CalronoHelper.parseJson(offLineReport.toString()));
        }
    }

    /**
     * First action of type attendanceCheckin, or null when none.
     */
    public JSONObject findAttendanceCheckin(JSONArray array){
        for(int i = 0; i < array.length();i++){
            if(array.optJSONObject(i).optString("type").equals("attendanceCheckin")){
                return array.optJSONObject(i);
            }

        }
        return null;
    }
    /**
     * Resolves the action's conf.value against the report; a non-blank result is parsed as JSON,
     * tagged with a creation_source naming the app, action and stage, and saved as a check-in for
     * the current account. A missing conf or value, or a blank result, does nothing.
     */
    private void runFieldCopy(JSONObject action, JSONObject report) {
        JSONObject configuration = action.optJSONObject("conf");
        if (configuration != null && configuration.optJSONObject("value") != null) {
            WorkflowFieldResolver resolver = new WorkflowFieldResolver("field_copy");
            Object data = resolver.getFieldValue(configuration.optJSONObject("value"), report);
            if (data != null && !data.toString().trim().equals("")) {
                JSONObject creationSource = new JSONObject();
                CalronoHelper.putSafe(creationSource,"app_id", action.optString("appid"));
                CalronoHelper.putSafe(creationSource,"actionId", action.optString("_id"));
                CalronoHelper.putSafe(creationSource,"stage_id", action.optString("stage_id"));
                JSONObject checkIn = CalronoHelper.parseJson(data.toString());
                CalronoHelper.putSafe(checkIn,"creation_source",creationSource);
                TrackingHelper.saveCheckIn(getApplicationContext(), checkIn, getAccountId());
            }
        }
    }

    /**
     * Only app-sourced dropdowns (one object value) and multi-selects (an array value) get
     * summary_values; every other field type is left as it is.
     */
    private  void updateSummaryValues(JSONObject def,FieldListBuilder builder){
        if (def.optString("type").equals("dd") && def.optString("source").equals("app")) {
            CalronoHelper.putSafe(def,"summary_values",builder.buildSummaryField(def, getCurrentNode().optJSONObject(def.optString("_id")), ""));
        } else if (def.optString("type").equals("multiSelect") && def.optString("source").equals("app")) {
            CalronoHelper.putSafe(def,"summary_values",builder.buildSummaryFields(def, getCurrentNode().optJSONArray(def.optString("_id")), ""));

        }
    }

private boolean hasActionType( JSONArray array,String type){
        for(int i = 0; i < array.length();i++){
            if(array.optJSONObject(i).optString("type").equals(type))
                return  true;
        }
        return  false;
}
    /**
     * True when any action is generateQuote, allocate or deallocate; those make a submit wait for
     * the server result.
     */
    private boolean hasSpecialAction(JSONArray array){
        for(int i = 0; i < array.length();i++){
            JSONObject action = array.optJSONObject(i);
            if(action.optString("type").equals("generateQuote") || action.optString("type").equals("allocate")
                    || action.optString("type").equals("deallocate")){
                return  true;
            }
        }
        return  false;
    }

    /**
     * Null-safe, unlike the other action checks; allocation actions skip the offline save in
     * submitForm and return to the root after success.
     */
    private boolean hasAllocationAction(JSONArray array){
        if(array != null){
            for(int i = 0; i < array.length();i++){
                if(array.optJSONObject(i).optString("type").equals("allocate")
                        || array.optJSONObject(i).optString("type").equals("deallocate")){
                    return  true;
                }
            }
        }
        return false;
    }

    /**
     * A submit waits for the server and refreshes when any of these holds: the activity closes or
     * returns on save, a special action is present, the user is assigned the next step, or the
     * stage is unique.
     */
    private boolean needsRefresh(JSONArray array,boolean openEdit,String stageId){
        return finishOnSave || returnOnResult || hasSpecialAction(array) || openEdit || isUniqueStage(stageId);
    }
    /**
     * Looks at the first stage with this id only; a missing stage or one without
     * validations.unique counts as not unique.
     */
    private boolean isUniqueStage(String stageId){
        boolean unique = false;
        JSONArray stages = appJson.optJSONArray("stages");
        if(stages != null) {
            for (int i = 0; i < stages.length(); i++) {
                if (stages.optJSONObject(i).optString("_id").equals(stageId)) {
                    JSONObject validations = stages.optJSONObject(i).optJSONObject("validations");
                    if(validations != null && validations.optBoolean("unique")){
                        unique =  true;
                    }
                    break;
                }
            }
        }
        return  unique;
    }
    private  boolean hasSubmitAction(JSONArray array){
        for(int i = 0; i < array.length();i++){
            if(array.optJSONObject(i).optString("type").equals("submit"))
                return true;
        }
        return  false;
            }
    /**
     * Posts the built payload to manage-app-data, with an optional progress dialog. On HTTP 200
     * with success true the returned report is saved locally, and then at most one of these
     * follows: show generated invoice images, reopen the report for editing, return a result, or
     * go back to the root. Any other response only closes the dialog.
     */
    private void submitReport(final JSONArray actions, final JSONObject data, final MultipartEntityBuilder entity,final boolean openEdit,String appId,String accountId,boolean loadingDialog,boolean closeOnSuccess,String stageId){
        final AlertDialog progress = loadingDialog ? createLoadingDialog() :null;
        if(progress != null) {
            progress.show();
        }
            JSONObject httpOptions = new JSONObject();
            CalronoHelper.putSafe(httpOptions,"url", AppConstants.baseUrl + "calrono/manage-app-data/");
            CalronoHelper.putSafe(httpOptions,"data", data);
            TaskExecutor.executeJson(new HttpRequestTask(getApplicationContext(), new PostCallback() {
                @Override
                public void onResult(String result, int responseCode) {
                    // The dialog is dismissed only while the activity is not finishing, since
                    // dismissing it on a finishing activity can fail.
                    if(!isFinishing()) {
                        if (progress != null && progress.isShowing())
                            progress.dismiss();
                    }
                    if (responseCode == 200) {
                        JSONObject response = CalronoHelper.parseJson(result);
                        if (response.optBoolean("success")) {
                          JSONObject processedReport = response.optJSONObject("result").optJSONObject("reports");
                            // Checked before saving so both the save and the list refresh know
                            // whether the report is new.
                            boolean isNewReport = AppDatabase.getInstance(CalronoApplication.getInstance().getApplicationContext()).hasReport(processedReport);
                                AppDatabase.getInstance(CalronoApplication.getInstance().getApplicationContext()).saveReportAsync(processedReport,appId,accountId,isNewReport);
                            // The list is refreshed only when the activity stays open; when it
                            // closes or returns a result the caller reloads instead.
                            if(!finishOnSave && !returnOnResult)
                                refreshReportFragment(processedReport,isNewReport);
                            if (finishOnSave || closeOnSuccess) {
                                setResult(Activity.RESULT_FIRST_USER,new Intent());
                                finish();
                            }
                            // These branches run after finish() may already have been called
                            // above, so isFinishing keeps the invoice and edit paths from opening
                            // screens on a closing activity.
                            if(!isFinishing() && hasActionType(actions,"generateQuote")){
                                    openInvoiceImages(response.optJSONObject("result"));
                            }else if(openEdit && !isFinishing()) {
                                switchToEdit(processedReport);
                            } else  if(returnOnResult){
                                Intent intent = new Intent();
                               intent.putExtra("reportUpdated",true);
                                setResult(Activity.RESULT_OK,intent);
                                finish();
                            }else  if(hasAllocationAction(actions) || isUniqueStage(stageId)){
                                popToRoot();
                            }
                        }
                    }
                }
            }, 2,entity), httpOptions,true);

    }

    /**
     * Reloads the activity on a report in edit mode: back to the root, stack cleared and reseeded
     * with the report, then routeToNode picks the screen. popToRoot runs first so the new screen
     * is opened on the root entry.
     */
    final void switchToEdit(JSONObject report) {
        popToRoot();
        pageStack.clear();
        nodesById = new LinkedHashMap<>();
        pageMode = "edit";
        saveMode = "edit";
        editable = report.optBoolean("isEditable");
        setReport(report);
        pageStack.add(report);
        routeToNode(report);
    }
    /**
     * Returns the first node found in the order of currentNode's "parents" ids, not the order of
     * parentNodes. Example: parents [p2, p1] with list [p1, p2] gives p2; null when either list is
     * missing or nothing matches.
     */
    public  JSONObject findParentNode(JSONObject currentNode,ArrayList<JSONObject> parentNodes){
        JSONArray parentIds = currentNode.optJSONArray("parents");
        if(parentIds !=  null && parentNodes != null){
            for(int i = 0;i <  parentIds.length();i++){
                for(int parentIndex = 0;parentIndex < parentNodes.size(); parentIndex ++){
                    if(parentNodes.get(parentIndex).optString("_id").equals(parentIds.optString(i))){
                        return parentNodes.get(parentIndex);
                    }
                }
            }
        }
        return null;
    }


    /**
     * Submits the current stage. Assignment is checked first, before the stack changes, to decide
     * whether to reopen for editing. Unless the actions allocate or the stage is unique, the
     * submission is stored locally and its page popped first, so the list shows it even offline.
     * After the post starts, navigation either waits for the result or goes straight back:
     * shortcut and standalone launches finish with RESULT_FIRST_USER, others return to the root.
     */
    public void submitForm(String nodeId, String stageId,JSONArray actions,boolean loadingDialog ){
        boolean openEdit = new WorkflowAssignmentChecker().isAssignedTo(getUserId(),actions,getCurrentNode(),getReport());
        MultipartEntityBuilder entity = MultipartEntityBuilder.create();
        ReportPayloadBuilder actionsParser = new ReportPayloadBuilder(getApplicationContext(),appJson,node,getPageLists(),stageId,accountId,getUserId(),entity,nodeId);
        // Reuses the report's temporary id when it has one, so repeated offline submissions of one
        // new report stay under one local id.
        String temporaryId = node.optString("temporary_report_id").equals("") ? UUID.randomUUID().toString() :node.optString("temporary_report_id") ;
        JSONObject payload = actionsParser.buildPayload(temporaryId);
        if(!hasAllocationAction(actions) && !isUniqueStage(stageId)){
            saveOfflineReport(temporaryId,payload,actionsParser,actions);
            popPage();
        }
        boolean refresh = needsRefresh(actions,openEdit,stageId);
        submitReport(actions,payload, entity,openEdit,appId,accountId,refresh,loadingDialog,stageId);
        if (refresh || loadingDialog) {
            // Reopening for edit needs the server's result; offline it never arrives, so the
            // screen goes back to the root instead.
            if(openEdit && !NetworkUtils.isOnline(getApplicationContext())){
                  popToRoot();
            }
        } else {
            if(standalone || getIntent().getBooleanExtra("shortcut",false) ){
                setResult(Activity.RESULT_FIRST_USER,new Intent());
                finish();
            }else {
               popToRoot();
            }
        }


    }

    /**
     * Sends the last node of every page list in one request. Each node is copied, its files are
     * added as parts of the multipart entity, and its resolved fields are merged in. A node with
     * no usable _id gets temp_id set to its page key. The report is identified by _id, or by its
     * temporary id while it has none; the outcome is handled by WorkflowUploadCallback, and
     * uploadTask is kept so the upload can be cancelled.
     */
    public void submitAllPages(JSONArray actions, String buttonId, PageConfig pageConfig, SubmitListener listener) {
        JSONObject nodeMap = new JSONObject();
        MultipartEntityBuilder entity = MultipartEntityBuilder.create();
        JSONArray nodes = new JSONArray();
        boolean openEdit = new WorkflowAssignmentChecker().isAssignedTo(getUserId(), actions, getCurrentNode(), getReport());
        for (Map.Entry<String, List> entry : getPageLists().entrySet()) {
            String key = entry.getKey();
            List pageList = entry.getValue();
            JSONObject lastNode = (JSONObject) pageList.get(pageList.size() - 1);
            if (!lastNode.has("_id")) {
                CalronoHelper.putSafe(nodeMap, key, lastNode);
            } else {
                CalronoHelper.putSafe(nodeMap, lastNode.optString("_id"), lastNode);
            }
            JSONObject translatedNode = CalronoHelper.parseJson(lastNode.toString());
            FormPartsWriter.addFormParts(translatedNode, CalronoHelper.buildPageFieldMap(appJson, this), entity, this);
            ResolvedFieldMerger.applyResolvers(translatedNode, CalronoHelper.buildPageFieldMap(appJson, this));
            // An empty _id is dropped so the server treats the node as new. Example: key "pageA"
            // with _id "" is sent as {temp_id: "pageA", ...} with no _id.
            if (translatedNode.optString("_id").equals("")) {
                translatedNode.remove("_id");
            }
            if (!translatedNode.has("_id")) {
                CalronoHelper.putSafe(translatedNode, "temp_id", key);
            }
            CalronoHelper.putSafe(translatedNode, "buttonId", buttonId);
            nodes.put(translatedNode);
        }
        String temporaryId = node.optString("temporary_report_id").equals("") ? UUID.randomUUID().toString()
                : node.optString("temporary_report_id");
        JSONObject data = new JSONObject();
        JSONObject httpOptions = new JSONObject();
        if (node.optString("_id").equals("")) {
            CalronoHelper.putSafe(data, "temporary_report_id", temporaryId);
        } else {
            CalronoHelper.putSafe(data, "_id", node.optString("_id"));
        }
        CalronoHelper.putSafe(data, "nodes", nodes);
        CalronoHelper.putSafe(data, "matchRule", 1);
        CalronoHelper.putSafe(data, "appId", appId);
        CalronoHelper.putSafe(data, "type", AppConstants.appDataType);
        CalronoHelper.putSafe(data, "accountId", getAccountId());
        CalronoHelper.putSafe(data, "userId", getUserId());
        CalronoHelper.putSafe(httpOptions, "url", AppConstants.baseUrl + "calrono/manage-app-data/");
        CalronoHelper.putSafe(httpOptions, "data", data);
        TaskExecutor.executeJson(uploadTask = new HttpRequestTask(getApplicationContext(),
                new WorkflowUploadCallback(this, pageConfig, listener, openEdit), 2, entity), httpOptions, true);
    }




    /**
     * summary_fields_objs of the current app's page whose _id equals fieldId; an empty object when
     * no page matches.
     */
    public JSONObject getSummaryFields(String fieldId) {
        JSONArray linkedAppDefinitions = appJson.optJSONArray("pages");
        for (int i = 0; i < linkedAppDefinitions.length(); i++) {
            if (linkedAppDefinitions.optJSONObject(i).optString("_id").equals(fieldId)) {
                return linkedAppDefinitions.optJSONObject(i).optJSONObject("summary_fields_objs");
            }
        }
        return new JSONObject();
    }

    /**
     * Tagged "appReportPage", the tag refreshReportFragment looks up to push saved reports into
     * the list.
     */
    public void openReportFragment(Bundle bundle) {
        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment landingPageFragment = new AppLandingTabsFragment();
        landingPageFragment.setArguments(bundle);
        transaction.replace(R.id.layout, landingPageFragment, "appReportPage");
        transaction.addToBackStack("appReportPage");
        transaction.commitAllowingStateLoss();
    }


   /**
    * toolbar has to be assigned before this runs; the theme is created here and the styler applies
    * it.
    */
   public void initToolbar() {
        theme = new DefaultTheme2(getApplicationContext());
        contentHelper = new ToolbarStyler(toolbar, theme);
         getToolbar().setTitleTextColor(theme.primaryTextColor);
        contentHelper.applyStyle();
    }


    /**
     * Same as getSummaryFields but reads the page from another app loaded through
     * OfflineSyncManager; an empty object when the app or page is missing.
     */
    public JSONObject getSummaryFieldsForPage(String appId, String pageId) {
        OfflineSyncManager manager = new OfflineSyncManager(this);
        StageRecord reportHolder = manager.findApp(appId,accountId);
        if (reportHolder != null && reportHolder.getData() != null) {
            JSONArray linkedAppDefinitions = reportHolder.getData().optJSONArray("pages");
            for (int i = 0; i < linkedAppDefinitions.length(); i++) {
                if (linkedAppDefinitions.optJSONObject(i).optString("_id").equals(pageId)) {
                    return linkedAppDefinitions.optJSONObject(i).optJSONObject("summary_fields_objs");
                }
            }
        }
        return new JSONObject();
    }


    /**
     * Request code 28 marks results sent back to targetFragment.
     */
    public void openApprovalDetails(Bundle bundle, Fragment targetFragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment resultsPage = new ApprovalDetailsFragment();
        resultsPage.setArguments(bundle);
        if (targetFragment != null) {
            resultsPage.setTargetFragment(targetFragment, 28);
        }
        ft.replace(R.id.layout, resultsPage, "approvalDetails");
        ft.addToBackStack("approvalDetails");
        ft.commit();
    }

    
    /**
     * Removes the contact at pos from the current node: its company field is stripped and its
     * record refreshed in the contacts cache first, then the array is rebuilt without that index
     * and the node is written back to the dropdown cache.
     */
    public void removeContact(int pos) {
        JSONArray contacts = getCurrentNode().optJSONArray("contacts");
        removeCompanyField(contacts.optJSONObject(pos));
        List<Integer> indices = new ArrayList<>();
        indices.add(pos);
        JSONArray excludedContacts = CalronoHelper.excludeIndices(indices, contacts);
        CalronoHelper.putSafe(getCurrentNode(),"contacts", excludedContacts);
        AppDatabase.getInstance(getApplicationContext()).refreshDropdownInBackground(appJson.optString("_id"), getAccountId(), getCurrentNode(),"offline");
    }


    /**
     * Builds a one-off field definition for a single entry of a repeating text field; pos -1 means
     * the last entry in the field's data. Each call gets a new random _id, and validation keys are
     * copied only when the field sets them.
     */
    public JSONObject buildContactItem(JSONObject field, int pos) {
        JSONObject def = new JSONObject();
        CalronoHelper.putSafe(def,"type", AppConstants.repeatingTextKey);
        CalronoHelper.putSafe(def,"parentId", field.optString("_id"));
        CalronoHelper.putSafe(def,"lbl", field.optString("lbl"));
        CalronoHelper.putSafe(def,"_id", UUID.randomUUID().toString());
        if (pos == -1) {
            CalronoHelper.putSafe(def,"pos", getLastDataIndex(field));
        } else {
            CalronoHelper.putSafe(def,"pos", pos);
        }
        if (field.optBoolean("phone")) {
            CalronoHelper.putSafe(def,"phone", field.optBoolean("phone"));
        }
        if (field.optBoolean("email")) {
            CalronoHelper.putSafe(def,"email", field.optBoolean("email"));
        }
        if (field.optBoolean("required")) {
            CalronoHelper.putSafe(def,"required", field.optBoolean("required"));
        }
        if (field.has("minLength")) {
            CalronoHelper.putSafe(def,"minLength", field.optString("minLength"));
        }
        if (field.has("maxLength")) {
            CalronoHelper.putSafe(def,"maxLength", field.optInt("maxLength"));
        }
        if (field.has("min")) {
            CalronoHelper.putSafe(def,"min", field.optInt("min"));
        }

        if (field.has("max")) {
            CalronoHelper.putSafe(def,"max", field.optInt("max"));
        }

        if (field.has("minPrecision")) {
            CalronoHelper.putSafe(def,"minPrecision", field.optInt("minPrecision"));
        }

        if (field.has("maxPrecision")) {
            CalronoHelper.putSafe(def,"maxPrecision", field.optInt("maxPrecision"));
        }
        if (field.has("fixedLength")) {
            CalronoHelper.putSafe(def,"fixedLength", field.optInt("fixedLength"));
        }
        return def;
    }

    /**
     * Uses the caller's fragment manager; request code 8 marks results sent to refFragment.
     */
    public void openAssignPage(FragmentManager fm, Fragment refFragment, Bundle arguments) {
        FragmentTransaction ft = fm.beginTransaction();
        Fragment assignPage = new AssignListFragment();
        assignPage.setTargetFragment(refFragment, 8);
        assignPage.setArguments(arguments);
        ft.replace(R.id.layout, assignPage, "assignPage");
        ft.addToBackStack("assignPage");
        ft.commit();
    }

    /**
     * Fragments in the manager's order with nulls skipped; callers take the last one as the screen
     * in view. Null only when the manager returns null.
     */
    public List<Fragment> getFragments() {
        List<Fragment> fragments = new ArrayList<>();

        if (getSupportFragmentManager().getFragments() == null) return null;

        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment != null) {
                try {
                    fragments.add(fragment);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return fragments;
    }
    /**
     * Map from field id to that field's summary data; the getters that read it return null while
     * it is unset.
     */
    private JSONObject summaryJson;

    public void setSummaryJson(JSONObject value) {
        summaryJson = value;
    }
    /**
     * Repeating fields and app-sourced dropdowns or multi-selects carry summary values that
     * evaluateVisibility keeps in step with visibility.
     */
    public boolean needsSummary(JSONObject def) {
        return def.optString("type").equals("repeating") ||
                (def.optString("type").equals("dd") && def.optString("source").equals("app")) ||
                (def.optString("type").equals("multiSelect") && def.optString("source").equals("app"));
    }

    public JSONObject getReport() {
        return node;
    }

    private StageRecord reportHolder;

 /**
  * The claims list uses the "appPage" tag too, so backing out of it through popFragmentIfNeeded
  * pops a pageStack entry.
  */
 public   void openHomePage() {
            ClaimsListFragment fragment = new ClaimsListFragment();
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(R.id.layout, fragment, "appPage");
            transaction.addToBackStack("appPage");
            transaction.commit();
        }

    /**
     * Builds the record of one button press: action type, ids, the user, a timestamp in the shared
     * pattern and a new random temp_id per call. Tags are sent only when there is exactly one,
     * e.g. [x] is included and [x, y] is left out; invoice is added only when given.
     */
    public JSONObject buildActionPayload(JSONObject action,String buttonId,JSONObject invoice){
        JSONArray tags = action.optJSONArray("tags");
         JSONObject payload = new JSONObject();
        if(invoice != null){
            CalronoHelper.putSafe(payload,"invoice", invoice);
        }
        CalronoHelper.putSafe(payload,"action", action.optString("type"));
        CalronoHelper.putSafe(payload,"buttonId", buttonId);
        CalronoHelper.putSafe(payload,"ruleId", action.optString("rule_id"));
        CalronoHelper.putSafe(payload,"actionId", action.optString("_id"));
        CalronoHelper.putSafe(payload,"by", getUserId());
        CalronoHelper.putSafe(payload,"at", dateFormat.format(Calendar.getInstance().getTime()));
        CalronoHelper.putSafe(payload,"currentStageId", action.optString("stage_id"));
        CalronoHelper.putSafe(payload,"temp_id", UUID.randomUUID().toString());
        if(tags != null && tags.length() == 1){
            CalronoHelper.putSafe(payload,"tags", tags);
        }
     return payload;
    }

    /**
     * For contacts and customers the working copy is the converted summary entry for that app
     * code; for other apps it is the report holder's converted form, so reportHolder has to be set
     * first.
     */
    public JSONObject getWorkingCopy() {
        if (!appCode.equals("contacts") && !appCode.equals("customers")) {
            return reportHolder.getConverted();
        }
        return StageRecord.convert(getApplicationContext(), summaryJson.optJSONObject(appCode));
    }


    public void openCustomerPage(Bundle bundle) {
        bundle.getString("fieldId");
        Fragment fragment = new CustomerDetailFragment();
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        fragment.setArguments(bundle);
        transaction.replace(R.id.layout, fragment, "appPage");
        transaction.addToBackStack("appPage");
  transaction.commitAllowingStateLoss();
    }
    /**
     * Request code 12 marks results sent back to the calling fragment.
     */
    public void openCustomerPageFor(Bundle bundle,Fragment fragment) {
        bundle.getString("fieldId");
        Fragment newFragment = new CustomerDetailFragment();
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        newFragment.setArguments(bundle);
        newFragment.setTargetFragment(fragment, 12);
        transaction.replace(R.id.layout, newFragment, "appPage");
        transaction.addToBackStack("appPage");
        transaction.commitAllowingStateLoss();
    }
    /**
     * Last node of each page list, in insertion order; an empty list in pageLists throws.
     */
    public JSONArray getLastPageNodes(){
        JSONArray mainReport = new JSONArray();
        for (String pageId : pageLists.keySet()) {
            List pageNodes = pageLists.get(pageId);
            JSONObject node = (JSONObject) pageNodes.get(pageNodes.size() - 1);
            mainReport.put(node);
        }
        return mainReport;
    }

    public void handleBack() {
       // An activity that closes or returns on save finishes instead of popping once only the root
       // entry or nothing is left.
       if((finishOnSave || standalone || returnOnResult) && getSupportFragmentManager().getBackStackEntryCount() <= 1){
           finish();
       }else{
           // Otherwise the root entry also finishes, except for a shortcut launch, where the
           // unsaved-change check below still runs first.
           if (getSupportFragmentManager().getBackStackEntryCount() <= 1 && !getIntent().getBooleanExtra("shortcut",false)) {
               finish();
               return;
           }
           List<Fragment> fragments = getFragments();
           if (fragments != null) {
               Fragment last = fragments.get(fragments.size() - 1);
               if (last instanceof EditableFieldsFragment) {
                   EditableFieldsFragment formFragment = (EditableFieldsFragment) last;
                   // Compares the form's fields against the current node and the working copy to
                   // decide whether leaving would lose edits.
                   if (AppUtils.hasUnsavedChanges(formFragment.getFieldsJson(), getCurrentNode(), getWorkingCopy())) {
                       // Contact and customer forms and composite or repeating sub forms get a
                       // single confirm dialog that discards on yes.
                       if ((appCode != null && appCode.equals("customers")) ||
                               ((appCode != null && appCode.equals("contacts"))) ||
                               formFragment.composite || formFragment.repeatingField) {
                           FeedViewUtils.showDialogSafely(this,
                                   getResources().getString(R.string.discard_confirmation_text),
                                   R.drawable.icon_discard_header,
                                   getResources().getColor(R.color.logout_header),
                                   view -> confirmDiscard(formFragment, view),
                                   null,
                                   getResources().getString(R.string.yes));
                       } else {
                           // The reimbursement trips view asks discard or cancel, with no save
                           // option.
                           if (appCode != null && appCode.equals("reimbursements") &&
                                   formFragment.claimsTripsView) {
                               FeedViewUtils.showAlertDialogWithButtons(this, getResources().getString(R.string.discard_changes),
                                       R.drawable.icon_discard_header,
                                       getResources().getColor(R.color.logout_header),
                                       view -> {
                                           confirmDiscardAlt(formFragment, view);
                                       },
                                       view -> {
                                           FeedViewUtils.currentDialog.dismiss();
                                       },
                                       getResources().getString(R.string.cancel),
                                       getResources().getString(R.string.discard));
                               return;
                           }
                           // Every other form offers save or discard: save dismisses the dialog
                           // and saves a draft without leaving, discard goes through
                           // discardAndExit.
                           FeedViewUtils.showAlertDialogWithButtons(this, getResources().getString(R.string.save_confirm_message),
                                   R.drawable.icon_discard_header,
                                   getResources().getColor(R.color.logout_header),
                                   view -> {
                                       FeedViewUtils.currentDialog.dismiss();
                                       formFragment.getActionHandler().saveDraft();
                                   },
                                   view -> {
                                       discardAndExit(formFragment, view);
                                   },
                                   getResources().getString(R.string.discard),
                                   getResources().getString(R.string.save));
                       }
                   } else {
                       // With nothing to lose, a shortcut at the root finishes; otherwise the
                       // page's stack entry and page list go with the default back navigation.
                       if (getSupportFragmentManager().getBackStackEntryCount() <= 1 && getIntent().getBooleanExtra("shortcut", false)) {
                           finish();
                       }else {
                           popFragmentIfNeeded();
                           removePageList(formFragment.nodeId);
                           super.onBackPressed();
                       }}
               } else if (last instanceof CustomerDetailFragment) {
                   CustomerDetailFragment customerFragment = (CustomerDetailFragment) last;
                   if (customerFragment.source != null && customerFragment.source.equals("newContacts")) {
                       popPage();
                   }
                   super.onBackPressed();
               }else if(last instanceof ReportFragment){
                   popFragmentIfNeeded();
                   super.onBackPressed();
               }else {
                   super.onBackPressed();
               }
           } else {
               super.onBackPressed();
           }
       }
    }

    /**
     * popFragmentIfNeeded reads the top back-stack entry before super.onBackPressed pops it, so
     * the pageStack entry and page list go in step with the fragment. A shortcut launch just
     * finishes.
     */
    private void discardAndExit(EditableFieldsFragment fragment, View view) {
        if (getIntent().getBooleanExtra("shortcut", false)) {
            finish();
        }else {
            popFragmentIfNeeded();
            removePageList(fragment.nodeId);
            FeedViewUtils.currentDialog.dismiss();
            super.onBackPressed();
        }
    }
    /**
     * Same order as discardAndExit: pop the stack entry while the top back-stack name still names
     * this page, drop its page list, close the shared dialog, then go back.
     */
    private void confirmDiscard(EditableFieldsFragment fragment, View view) {
        popFragmentIfNeeded();
        removePageList(fragment.nodeId);

        FeedViewUtils.currentDialog.dismiss();
        super.onBackPressed();
    }
    /**
     * Same steps as confirmDiscard, used by the reimbursement trips dialog.
     */
    private void confirmDiscardAlt(EditableFieldsFragment fragment, View view) {
            popFragmentIfNeeded();
            removePageList(fragment.nodeId);

        FeedViewUtils.currentDialog.dismiss();
        super.onBackPressed();
    }
    public  void setAppJson(JSONObject appObject){
        appJson =   appObject;
    }

    @Override
    public void onBackPressed() {
        handleBack();
        }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The page stack, report and page lists live only in fields, so a recreated activity has
        // none of them; it restarts the app at StartActivity with a cleared task instead. The rest
        // of onCreate still runs before the activity closes.
        super.onCreate(savedInstanceState);
        if( savedInstanceState != null){
            Intent intent = new Intent(this,StartActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
        dataStore = AppDatabase.getInstance(getApplicationContext());
        }

    public  String getAppId(){
        return appId;
    }
    /**
     * pageStack is a copy of the list stored in pageLists under this key: the nodes of sub pages
     * (composite, repeating items) pushed on it stay out of the stored list, so making the key
     * current again on return from a sub page gives back its own node.
     */
    public void loadPageStack(String appId) {
        pageStack = new ArrayList<>(getPageList(appId));
    }
   public  StageRecord getReportHolder(){
     return  reportHolder;
   }

    public void setReportHolder(StageRecord reportHolder) {
        this.reportHolder = reportHolder;
    }

    /**
     * With the last stage action a submit or save, the next linked page opens in edit mode; on an
     * open workflow linked to this user's stage it opens in create mode; otherwise the report view
     * opens. The action is pushed on pageStack only when a page will open, and a missing page
     * shows a toast.
     */
    public void openNodeAction(JSONObject action, boolean mode) {
        if (WorkflowUtils.isLastActionSubmitOrSave(node)) {
            String linkedPage = resolveNextLinkedPage();
            if (linkedPage != null && !linkedPage.trim().equals("")) {
                pageStack.add(action);
                Bundle bundle = new Bundle();
                bundle.putString("mode", "edit");
                bundle.putString("fieldId", linkedPage);
                bundle.putBoolean("comment", mode);
                openFormPage(bundle);
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.stage_not_avail), Toast.LENGTH_SHORT).show();
            }
        } else if (!WorkflowUtils.isWorkflowClosed(node) && WorkflowUtils.isLinkedToStage(node, userId)) {
            String linkedPage = resolveNextLinkedPage();
            if (linkedPage != null && !linkedPage.trim().equals("")) {
                pageStack.add(action);
                Bundle bundle = new Bundle();
                bundle.putString("mode", "create");
                bundle.putString("fieldId", linkedPage);
                bundle.putBoolean("comment", mode);
                openFormPage(bundle);
            } else {
                Toast.makeText(getApplicationContext(),R.string.stage_not_avail, Toast.LENGTH_SHORT).show();
            }
        } else {
            Bundle fragmentBundle = new Bundle();
            fragmentBundle.putBoolean("comment", mode);
            openReportView(fragmentBundle);
        }
    }


    public void openCustomerContacts(Bundle bundle) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = new CustomerContactLandingFragment();
        fragment.setArguments(bundle);
        ft.replace(R.id.layout, fragment, "customerContactPage");
        ft.addToBackStack("customerContactPage");
        ft.commitAllowingStateLoss();
    }


    public String getAppName(){
        if(getAppJson() != null){
            return getAppJson().optString("appname");
        }
        return "";
    }
    public void openDfDetail(Fragment fragment, Bundle bundle) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment resultsPage = new FieldDetailsFragment();
        resultsPage.setTargetFragment(fragment, 8);
        resultsPage.setArguments(bundle);
        ft.replace(R.id.layout, resultsPage, "dfDetail");
        ft.addToBackStack("dfDetail");
        ft.commit();
    }
    /**
     * summary_fields of the summaryJson entry for fieldId; a missing entry throws, which is
     * caught, and null comes back.
     */
    public JSONObject getSummaryFieldsOf(String fieldId){
        try {
            if(getSummaryJson() != null)  {
                return getSummaryJson().optJSONObject(fieldId).optJSONObject("summary_fields");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The usual route into a form page; tagged "appPage" so its back navigation pops the matching
     * pageStack entry.
     */
    public void openFormPage(Bundle bundle) {
        Fragment fragment = new EditableFieldsFragment();
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        fragment.setArguments(bundle);
        transaction.replace(R.id.layout, fragment, "appPage");
        transaction.addToBackStack("appPage");
        transaction.commitAllowingStateLoss();
    }
    /**
     * Picks an assignConfig from the actions. Without item or without the key, the first action's
     * is used; otherwise the stored index is used as is for allocation, or the next action for
     * anything else. Example: pos 0 with alloc false reads actions[1]. An index out of range
     * throws, which is caught, and null comes back.
     */
    public String  getAssignConfig(JSONArray actions,JSONObject item,String key,boolean alloc){
        try {
            if (item == null) {
                return actions.optJSONObject(0).optString("assignConfig");
            } else {
                int pos = item.optInt(key, -1);
                if (pos == -1) {
                    return actions.optJSONObject(0).optString("assignConfig");
                } else {
                    return alloc ? actions.optJSONObject(pos).optString("assignConfig") : actions.optJSONObject(pos + 1).optString("assignConfig");
                }
            }
        }catch (Exception e){
            return  null;
        }
    }
    /**
     * Request code 25 marks results sent back to targetFragment.
     */
    public void openFormPageWithTarget(Bundle bundle, Fragment targetFragment) {
        Fragment fragment = new EditableFieldsFragment();
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        fragment.setArguments(bundle);
        if (targetFragment != null) {
            fragment.setTargetFragment(targetFragment, 25);
        }
        transaction.replace(R.id.layout, fragment, "appPage");
        transaction.addToBackStack("appPage");
        transaction.commitAllowingStateLoss();
    }

    /**
     * Ids of open leaf nodes assigned to the current user. When none are found and the user is an
     * app admin, all leaf node ids are returned instead. userId has to be set.
     */
    public JSONArray getUserLeafNodes(JSONObject report){
        JSONArray leafNodes = new JSONArray();
        JSONArray leaves = report.optJSONArray("leafNodes");
        if (leaves != null && report.optJSONObject("nodes") != null) {
            for (int i = 0; i < leaves.length(); i++) {
                JSONObject leafNode = report.optJSONObject("nodes").optJSONObject(leaves.optString(i));
                if (leafNode != null && leafNode.optJSONObject("user") != null) {
                    if (userId.equals(leafNode.optJSONObject("user").optString("_id")) && leafNode.optString("status").equals("open")) {
                        leafNodes.put(leafNode.optString("_id"));
                    }
                }
            }
        }
        if (leafNodes.length() == 0 && appJson.optBoolean("app_admin")) {
            leafNodes = report.optJSONArray("leafNodes") == null ? new JSONArray() : report.optJSONArray("leafNodes");
        }
        return leafNodes;
    }



    public void openFormPageRequest(Bundle bundle, Fragment sourceFragment) {
        Fragment fragment = new EditableFieldsFragment();
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        fragment.setArguments(bundle);
        if (sourceFragment != null) {
            fragment.setTargetFragment(sourceFragment, 25);
        }

        transaction.replace(R.id.layout, fragment, "appPage");
        transaction.addToBackStack("appPage");
        transaction.commitAllowingStateLoss();
    }


    /**
     * Like openFormPageWithTarget but with the caller's request code.
     */
    public void openFormPageForResult(Bundle bundle, Fragment sourceFragment, int requestCode) {
        Fragment fragment = new EditableFieldsFragment();
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        fragment.setArguments(bundle);
        if (sourceFragment != null) {
            fragment.setTargetFragment(sourceFragment, requestCode);
        }
        transaction.replace(R.id.layout, fragment, "appPage");
        transaction.addToBackStack("appPage");
        transaction.commitAllowingStateLoss();
    }

    @Override
    public String getAccountId() {
        return accountId;
    }

   /**
    * Builds the definition for one entry of a composite field, pointing at the composite's linked
    * page; position -1 means the last data entry, and each call gets a new random _id.
    */
   public JSONObject buildCompositeItem(JSONObject composite,int position){
        JSONObject child = new JSONObject();
       CalronoHelper.putSafe(child,"type","composite");
       CalronoHelper.putSafe(child,"parentId",composite.optString("_id"));
       CalronoHelper.putSafe(child,"lbl", composite.optString("lbl"));
       CalronoHelper.putSafe(child,"linked_page",composite.optString("linked_page"));
       CalronoHelper.putSafe(child,"sub_type", Boolean.TRUE);
       if(position == -1){
           CalronoHelper.putSafe(child,"pos",getLastDataIndex(composite));
       }else {
           CalronoHelper.putSafe(child,"pos",position);

       }
       CalronoHelper.putSafe(child,"_id", UUID.randomUUID().toString());
       return child;
   }


    /**
     * Tagged "appGoToPage", so popFragmentIfNeeded does not pop pageStack when it is popped, and
     * it uses commit().
     */
    public void openGoToPage(Bundle bundle) {
        Fragment fragment = new EditableFieldsFragment();
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        fragment.setArguments(bundle);
        transaction.replace(R.id.layout, fragment, "appGoToPage");
        transaction.addToBackStack("appGoToPage");
        transaction.commit();
    }

    /**
     * Turns trail fields into display rows for one report. Blank values are skipped. Repeating
     * locations give one row per non-blank address; other repeating values are split on commas
     * into rows. Only the first row carries the label; later ones are marked as sub rows. Example:
     * "a, b" gives "a" with the label and "b" unlabelled. A single value is written into the trail
     * field object itself. A trailing section break is removed.
     */
    public JSONArray buildDisplayItems(JSONArray trailFields,JSONObject currentWc){
        JSONArray trailDisplayFields = new JSONArray();
        WorkflowFieldResolver resolver = new WorkflowFieldResolver("summary_fields");

        for(int i =0; i < trailFields.length();i++){
            JSONObject field = trailFields.optJSONObject(i);
            Object result = resolver.getFieldValue(field,currentWc);
            String value = result == null ? "" : result.toString();
        if(!value.trim().equals("")){
                if (field.optString("type").equals("location") && field.optBoolean("repeating")) {
                    FieldValueConverter converter = new FieldValueConverter("data_fetch");
                   JSONArray values = CalronoHelper.parseJsonArray(converter.resolveValue(field, currentWc).toString());
                    JSONArray addresses = values;
                    if (addresses.length() > 0) {
                        for (int item = 0; item < addresses.length(); item++) {
                            if(addresses.optJSONObject(item) != null && !addresses.optJSONObject(item).optString("address").trim().equals("") ){
                                JSONObject locationDisplay = addresses.optJSONObject(item);
                                if (item == 0) {
                                    CalronoHelper.putSafe(locationDisplay,"lbl",field.optString("lbl"));
                                } else {
                                    CalronoHelper.putSafe(locationDisplay,"displayType", "sub_type");
                                }
                                CalronoHelper.putSafe(locationDisplay,"displayVal", addresses.optJSONObject(item).optString("address").trim());
                                CalronoHelper.putSafe(locationDisplay,"type", field.opt("type"));
                                trailDisplayFields.put(locationDisplay);
                            }
                        }
                    }

                } else {
                    if(field.optBoolean("repeating")){
                        String[] items = value.trim().split(",");
                        if(items.length > 0 ){
                            for(int j =0 ; j < items.length;j++){
                                if(!items[j].trim().equals("")){
                                    JSONObject fieldDisplay = CalronoHelper.parseJson(field.toString());
                                    if (j == 0) {
                                        CalronoHelper.putSafe(fieldDisplay,"lbl",field.optString("lbl"));
                                    } else {
                                        CalronoHelper.putSafe(fieldDisplay,"displayType", "sub_type");
                                        CalronoHelper.putSafe(fieldDisplay,"lbl","");
                                    }
                                    CalronoHelper.putSafe(fieldDisplay,"displayVal", items[j].trim());
                                    trailDisplayFields.put(fieldDisplay);
                                }

                            }
                        }
                     }else {
                        CalronoHelper.putSafe(field,"displayVal", value);
                        trailDisplayFields.put(field);
                    }
                }

       }
        }
        if(trailDisplayFields.length() > 0 && trailDisplayFields.optJSONObject(trailDisplayFields.length() - 1).optString("type").equals("sectionBreak")){
            List<Integer> indices = new ArrayList<>();
            indices.add(trailDisplayFields.length() -1);
           trailDisplayFields = CalronoHelper.excludeIndices(indices, trailDisplayFields);
        }
        return trailDisplayFields;
    }

    /**
     * Opens the app's linked page as the first page in the current pageMode.
     */
    public void openFirstPage() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("firstPage", true);
        bundle.putString("mode", pageMode);
        bundle.putString("fieldId", appJson.optString("linked_page"));
        bundle.putString("appId", getAppId());
        openFormPage(bundle);
    }

   /**
    * Same copies as submitAllPages builds, with parts and resolvers applied, but returns only the
    * nodes, one per page list in insertion order.
    */
   public JSONArray collectPageData(){
        JSONArray filteredNodes = new JSONArray();
        MultipartEntityBuilder entity = MultipartEntityBuilder.create();
       Iterator<Map.Entry<String,List>> iterator = getPageLists().entrySet().iterator();
       while (iterator.hasNext()){
           Map.Entry<String,List> values = iterator.next();
           List pageList = values.getValue();
           JSONObject translatedNode = CalronoHelper.parseJson(((JSONObject) pageList.get(pageList.size() - 1)).toString());
           FormPartsWriter.addFormParts(translatedNode, CalronoHelper.buildPageFieldMap(appJson, this), entity, this);
           ResolvedFieldMerger.applyResolvers(translatedNode, CalronoHelper.buildPageFieldMap(appJson, this));
           filteredNodes.put(translatedNode);
       }
       return filteredNodes;
   }

    /**
     * Sets up a read-only view of one node: pageStack becomes [empty placeholder, holdingNode], so
     * index 1, which the monitor methods use, is the node. The node is parked in ObjectStash under
     * a fresh random key, and display_fields and ddDetails pass through from the launching intent.
     */
    void openNodeInReadMode(JSONObject report, JSONObject holdingNode, String linkedPage) {
        pageStack.clear();
        pageStack.add(new JSONObject());
        pageMode = "edit";
        saveMode = "edit";
        editable = report.optBoolean("isEditable");
        setReport(report);
        pageStack.add(holdingNode);
        Bundle bundle = new Bundle();
        bundle.putString("mode", "create");
        bundle.putBoolean("pageReadMode", true);
        bundle.putString("nodeId", holdingNode.optString("_id"));
        UUID nodeUUID = UUID.randomUUID();
        bundle.putString("nodeUUID",nodeUUID.toString());
        ObjectStash.put(nodeUUID.toString(),CalronoHelper.parseJson(holdingNode.toString()));
        if(getIntent().getStringExtra("display_fields") != null){
            bundle.putString("display_fields", CalronoHelper.parseJsonArray(getIntent().getStringExtra("display_fields")).toString());
        }
        bundle.putBoolean("ddDetails",getIntent().getBooleanExtra("ddDetails",false));
        bundle.putString("fieldId", linkedPage);
        openFormPage(bundle);
    }
    @Override
    public String getUserId(){
        return userId;
    }
    
     /**
      * Finds the page for the next step. When the last non-link action of the last stage action
      * was a save, that stage's page is used, with an error toast if the stage is missing.
      * Otherwise the page of the report's nextStageId is used, or "" when there is none.
      */
     public String resolveNextLinkedPage() {
         PageConfig pageConfig = new PageConfig(appJson);
         JSONArray stageActions = node.optJSONArray("stageActions");
         if (stageActions != null) {
             JSONObject lastStageAction = stageActions.optJSONObject(stageActions.length() - 1);
             JSONArray newActions = lastStageAction.optJSONArray("actions");
             JSONObject lastAction = WorkflowUtils.getLastNonLinkAction(newActions);
             if (lastAction.optString("action").equals("save")) {
                 if(pageConfig.findStage(lastAction.optString("stage_id")) != null){
                     return pageConfig.findStage(lastAction.optString("stage_id")).optString("linked_page");
                 }else {
                     Toast.makeText(getApplicationContext(), getString(R.string.error_in_report), Toast.LENGTH_LONG).show();

                 }
             }
         }
         JSONObject stage = pageConfig.findStage(node.optString("nextStageId"));
         if (stage != null) {
             return stage.optString("linked_page");
         }
         return "";
     }
    public JSONObject getAppJson(){
      return appJson;
    }
    /**
     * Replaces rather than removes, so the stack depth, and with it the back-stack pairing, stays
     * the same.
     */
    public  void  replaceTopWithEmpty(){
        if(pageStack.size() > 0){
            int pageIndex = pageStack.size() - 1;
            if(pageIndex >= 0) {
                    pageStack.set(pageIndex, new JSONObject());
            }
        }
    }

    public void openReportSelect(Bundle arguments) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment resultsPage = new ReportSelectFragment();
        resultsPage.setArguments(arguments);
        ft.replace(R.id.layout, resultsPage, "reportSelectPage");
        ft.addToBackStack("reportSelectPage");
        ft.commitAllowingStateLoss();
    }

    /**
     * Null when the stage is not in the app, unlike resolveNextLinkedPage, which returns "".
     */
    public String getLinkedPage(String stageId) {
        PageConfig pageConfig = new PageConfig(appJson);
        JSONObject stage = pageConfig.findStage(stageId);
        if (stage != null) {
            return stage.optString("linked_page");
        }
        return null;
    }


    /**
     * Forwards the report to the landing tabs fragment only when one is registered under
     * "appReportPage"; a fragment of another type under that tag fails the cast, which is only
     * logged.
     */
    public void refreshReportFragment(JSONObject node,boolean isNewReport) {
        try {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("appReportPage");
            if (fragment != null) {
                ((AppLandingTabsFragment) fragment).forwardReport(node.toString(),isNewReport);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pushes a copy of entry index of the repeating field id from the top node, so edits stay off
     * the parent until written back. A missing field pushes an empty node; an empty stack gets two
     * empty nodes so there is both a parent and a current node. An index past the data throws.
     */
    public void pushRepeatingItem(String id, int index) {
        if (pageStack.size() != 0) {
            JSONObject current = (JSONObject) pageStack.get(pageStack.size() - 1);
            if (current != null && current.has(id)) {
                JSONObject item = ((JSONObject) pageStack.get(pageStack.size() - 1)).optJSONObject(id)
                        .optJSONArray("data").optJSONObject(index);
                pageStack.add(CalronoHelper.parseJson(item.toString()));
            } else {
                pageStack.add(new JSONObject());
            }
        } else {
            pageStack.add(new JSONObject());
            pageStack.add(new JSONObject());
        }
    }

    /**
     * Same as pushRepeatingItem for a nested object: a copy of its value, or an empty node when
     * the field is missing.
     */
    public void pushNestedObject(String id) {
        if (pageStack.size() != 0) {
            JSONObject current = (JSONObject) pageStack.get(pageStack.size() - 1);
            JSONObject modified;
            if (current != null && current.has(id)) {
                JSONObject nestedObj = current.optJSONObject(id);
                modified = CalronoHelper.parseJson(nestedObj.toString());
            } else {
                modified = new JSONObject();
            }
            pageStack.add(modified);
        } else {
            pageStack.add(new JSONObject());
            pageStack.add(new JSONObject());
        }
    }
    /**
     * Pushes the given object itself, not a copy, so edits to the top node change the caller's
     * object; nothing happens on an empty stack.
     */
    public void pushNode(JSONObject node){
       if(pageStack.size() != 0){
           pageStack.add(node);
       }
    }
    /**
     * Removes the top entry; does nothing on an empty stack.
     */
    public void popPage() {
        if (pageStack.size() > 0) {
            int pageIndex = pageStack.size() - 1;
            if (pageIndex >= 0) {
                pageStack.remove(pageIndex);
            }
        }
    }

/**
 * monitors of the current app's page with this id, or null.
 */
public JSONObject getMonitors(String pageId){
    JSONArray pages = appJson.optJSONArray("pages");
    for(int i = 0; i < pages.length();i++){
        if(pages.optJSONObject(i).optString("_id").equals(pageId))
            return  pages.optJSONObject(i).optJSONObject("monitors");
    }
    return  null;
}

    /**
     * Uses the request code that RecordDetailFragment defines for results sent back to the calling
     * fragment.
     */
    public void openWorkflowActions(Fragment fragment, Bundle bundle) {
        Fragment newFrag = new ActionsFragment();
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        newFrag.setArguments(bundle);
        newFrag.setTargetFragment(fragment, RecordDetailFragment.REQUEST_CODE);
        transaction.replace(R.id.layout, newFrag, "wfActions");
        transaction.addToBackStack("wfActions");
        transaction.commit();
    }


    public void setStageIdIfMissing(JSONObject node, String stageId) {
        if (node.optString("stageId").equals("")) {
            CalronoHelper.putSafe(node,"stageId", stageId);
        }
    }


/**
 * Replaces the map, so lists held elsewhere stay unchanged.
 */
public  void resetPageLists(){
        pageLists = new LinkedHashMap<>();
}

    // Pops every back-stack entry above the first one, and that one too when launched as a shortcut or standalone.
    public void popToRoot() {
        // popBackStack is asynchronous and the count is read once. Example: 4 entries give 3 pops
        // and leave the root; a shortcut or standalone launch makes a 4th pop that also removes
        // it.
        int count = getSupportFragmentManager().getBackStackEntryCount();
        for (int i = 1; i < count; i++) {
            getSupportFragmentManager().popBackStack();
        }
        if (getIntent().getBooleanExtra("shortcut", false) || standalone) {
            getSupportFragmentManager().popBackStack();
        }
    }

/**
 * Same lookup as getFieldsFromPage but returns the page's monitors, or null when not found.
 */
public JSONObject getMonitorsForPage(String appId, String pageId) {
    if (appId != null && !getAppId().equals(appId)) {
        OfflineSyncManager manager = new OfflineSyncManager(this);
        StageRecord reportHolder = manager.findApp(appId,accountId);
        if (reportHolder != null && reportHolder.getData() != null) {
            JSONArray pageDefinitions = reportHolder.getData().optJSONArray("pages");
            for (int i = 0; i < pageDefinitions.length(); i++) {
                if (pageDefinitions.optJSONObject(i).optString("_id").equals(pageId)) {
                    return pageDefinitions.optJSONObject(i).optJSONObject("monitors");
                }
            }
        }
    } else {
        JSONArray pageDefinitions = appJson.optJSONArray("pages");
        for (int i = 0; i < pageDefinitions.length(); i++) {
            if (pageDefinitions.optJSONObject(i).optString("_id").equals(pageId)) {
                return pageDefinitions.optJSONObject(i).optJSONObject("monitors");
            }
        }
    }
    return null;
}

    /**
     * Request code 25 marks results sent back to targetFragment; tagged "addExpense".
     */
    public void openAddExpense(Bundle arguments, Fragment targetFragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment resultsPage = new AddExpenseFragment();
        resultsPage.setArguments(arguments);
        if (targetFragment != null) {
            resultsPage.setTargetFragment(targetFragment, 25);
        }
        ft.replace(R.id.layout, resultsPage, "addExpense");
        ft.addToBackStack("addExpense");
        ft.commit();
    }

    public void clearSavedReports() {
        if (node != null) {
            node.remove("savedReports");
        }
    }
    /**
     * Same as openAddExpense but opens the reimbursing trips list under the same "addExpense" tag.
     */
    public void openAddExpenseAlt(Bundle arguments, Fragment targetFragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment resultsPage = new ReimbursingTripsFragment();
        resultsPage.setArguments(arguments);
        if (targetFragment != null) {
            resultsPage.setTargetFragment(targetFragment, 25);
        }
        ft.replace(R.id.layout, resultsPage, "addExpense");
        ft.addToBackStack("addExpense");
        ft.commit();
    }

    public Typeface getTypeface() {
        FontProvider fontProvider = FontProvider.getInstance(getApplicationContext());
        return fontProvider.getMediumFont();
    }
    /**
     * Writes a monitor value on the page's main node: index 0 when the stack holds one entry, else
     * index 1, the entry above the placeholder. Example: [placeholder, report, sub item] writes to
     * the report; nothing is written while the stack is empty.
     */
    public void putMonitorValue(String fieldId,String value){
        JSONObject parentNode = null;
        if(pageStack != null && pageStack.size() > 0){
            if(pageStack.size() == 1){
                parentNode = (JSONObject) pageStack.get(0);
            }else {
                parentNode =  (JSONObject) pageStack.get(1);
            }
        }
        if(parentNode != null){
            JSONObject values = parentNode.optJSONObject("monitorValues");
            if(values == null){
                values = new JSONObject();
            }
            CalronoHelper.putSafe(values,fieldId, value);
            CalronoHelper.putSafe(parentNode,"monitorValues",values);
        }
    }
    /**
     * Reads index 1 directly, so it expects at least two entries on pageStack.
     */
    public void  removeMonitorValue(String fieldId){
        if(pageStack.get(1) != null){
            JSONObject values = ((JSONObject) pageStack.get(1)).optJSONObject("monitorValues");
            if(values != null){
                values.remove(fieldId);
            }
        }
    }
    /**
     * Keeps pageStack in step with the back stack: only entries named "appPage" or the temp key
     * pushed a node, so only those pop one when they are about to leave.
     */
    public void popFragmentIfNeeded() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            if (getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName().equals("appPage") ||
                    getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName().equals(
                            AppConstants.tempKey
                    )) {
                popPage();
            }
        }
    }

    /**
     * Appends the current node to the parent's array under fieldId, creating the array when the
     * parent has none; needs at least two entries on pageStack.
     */
    public void appendToParent(String fieldId) {
        JSONObject parentNode = (JSONObject) pageStack.get(pageStack.size() - 2);
        JSONArray nodes = parentNode.optJSONArray(fieldId);
        if (nodes == null) {
            nodes = new JSONArray();
        }
        nodes.put(getCurrentNode());
        CalronoHelper.putSafe((JSONObject) pageStack.get(pageStack.size() - 2), fieldId, nodes);
    }

    public LinkedHashMap<String, List> getPageLists() {
        return pageLists;
    }

    public void putPageList(String nodeId, List pageStack) {
        pageLists.put(nodeId, pageStack);
    }

    public void removePageList(String nodeId) {
        pageLists.remove(nodeId);
    }

    /**
     * The report itself when its own stageId matches; otherwise the node of that stage with the
     * latest modified_on, or the report when none matches. A date that does not parse makes the
     * sort throw IllegalArgumentException.
     */
    public JSONObject findLatestNodeOrSelf(JSONObject report, String stageId) {
        if (report.optString("stageId").equals(stageId)) {
            return report;
        }
        List stageNodes = new ArrayList<>();
        if (report.optJSONObject("nodes") != null) {
            Iterator<String> nodeKeys = report.optJSONObject("nodes").keys();
            while (nodeKeys.hasNext()) {
                String nodeKey = nodeKeys.next();
                JSONObject stageNode = report.optJSONObject("nodes").optJSONObject(nodeKey);
                if (stageNode != null && stageNode.optString("stageId").equals(stageId)) {
                    stageNodes.add(stageNode);
                }
            }
        }
        Collections.sort(stageNodes, new Comparator<JSONObject>() {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                try {
                    Date firstDate = dateFormat.parse(o1.optString("modified_on"));
                    Date secondDate = dateFormat.parse(o2.optString("modified_on"));
                    return firstDate.compareTo(secondDate);
                } catch (Exception e) {
                    throw new IllegalArgumentException(e);
                }
            }
        });
        return stageNodes.size() > 0 ? (JSONObject) stageNodes.get(stageNodes.size() - 1) : report;
    }

    /**
     * Searches the nodes of the activity's report for the stage: null when none matches, the
     * single match as is, otherwise the one with the latest modified_on. A date that does not
     * parse throws during the sort.
     */
    public JSONObject findLatestStageNode(JSONObject currentNode, String stageId) {
        JSONObject node = null;
        List<JSONObject> stageNodes = new ArrayList<>();
            if (this.node != null && this.node.optJSONObject("nodes") != null) {
            Iterator<String> nodeKeys = this.node.optJSONObject("nodes").keys();
            while (nodeKeys.hasNext()) {
                String nodeKey = nodeKeys.next();
                if (this.node.optJSONObject("nodes").optJSONObject(nodeKey) != null && this.node.optJSONObject("nodes").optJSONObject(nodeKey).optString("stageId").equals(stageId)) {
                    stageNodes.add(this.node.optJSONObject("nodes").optJSONObject(nodeKey));
                }
            }
            if (stageNodes.size() == 0) {
                return null;
            } else if (stageNodes.size() == 1) {
                return stageNodes.get(0);
            } else {
                Collections.sort(stageNodes, new Comparator<JSONObject>() {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
                    @Override
                    public int compare(JSONObject o1, JSONObject o2) {
                        try {
                            Date firstDate = dateFormat.parse(o1.optString("modified_on"));
                            Date secondDate = dateFormat.parse(o2.optString("modified_on"));
                            return firstDate.compareTo(secondDate);
                        } catch (Exception e) {
                            throw new IllegalArgumentException(e);
                        }
                    }
                });
            }
        }

        node = stageNodes.isEmpty() ? null : stageNodes.get(stageNodes.size() - 1);
        return node;
    }

    /**
     * Same as findLatestStageNode but on the given report; null for a null report or one without
     * nodes.
     */
    public JSONObject findLatestNodeInReport(JSONObject report, String stageId) {
        if (report != null && report.optJSONObject("nodes") != null) {
            Iterator<String> nodeKeys = report.optJSONObject("nodes").keys();
            List stageNodes = new ArrayList<>();
            while (nodeKeys.hasNext()) {
                String nodeKey = nodeKeys.next();
                if (report.optJSONObject("nodes").optJSONObject(nodeKey) != null
                        && report.optJSONObject("nodes").optJSONObject(nodeKey).optString("stageId").equals(stageId)) {
                    stageNodes.add(report.optJSONObject("nodes").optJSONObject(nodeKey));
                }
            }
            if (stageNodes.size() == 0) {
                return null;
            }
            if (stageNodes.size() == 1) {
                return (JSONObject) stageNodes.get(0);
            }
            Collections.sort(stageNodes, new Comparator<JSONObject>() {
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
                @Override
                public int compare(JSONObject o1, JSONObject o2) {
                    try {
                        Date firstDate = dateFormat.parse(o1.optString("modified_on"));
                        Date secondDate = dateFormat.parse(o2.optString("modified_on"));
                        return firstDate.compareTo(secondDate);
                    } catch (Exception e) {
                        throw new IllegalArgumentException(e);
                    }
                }
            });
            return (JSONObject) stageNodes.get(stageNodes.size() - 1);
        }
        return null;
    }

    /**
     * Picks the latest open node by modified_on, falling back to the latest closed or done node
     * when no open one is chosen. With closed true every node is treated as closed. A date that
     * does not parse is null, and such a node is taken only while the running maximum is still
     * null.
     */
    public JSONObject findLatestNode(JSONObject nodes, boolean closed) {
        Iterator<String> nodeKeys = nodes.keys();
        Date maxDate = null;
        JSONObject latestClosedNode = null;
        JSONObject latestOpenNode = null;
        Date closedDate = null;
        while (nodeKeys.hasNext()) {
            String nodeKey = nodeKeys.next();
            JSONObject node = nodes.optJSONObject(nodeKey);
            String modifiedDateStr = node.optString("modified_on");
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
            Date modifiedDate = null;
            try {
                modifiedDate = dateFormat.parse(modifiedDateStr);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (!closed && (!node.optString("status").equals("closed") && !node.optString("status").equals("done"))) {
                if (maxDate == null || (modifiedDate != null && modifiedDate.after(maxDate))) {
                    maxDate = modifiedDate;
                    latestOpenNode = node;
                }
            } else {
                if (closedDate == null || (modifiedDate != null && modifiedDate.after(closedDate))) {
                    closedDate = modifiedDate;
                    latestClosedNode = node;
                }
            }
        }
        return latestOpenNode == null ? latestClosedNode : latestOpenNode;
    }

    /**
     * Leaf node ids of the current report as strings; empty when it has none.
     */
    public ArrayList<String> getLeafNodeIds() {
        ArrayList<String> ids = new ArrayList<>();
        JSONArray leaves = node.optJSONArray("leafNodes");
        if (leaves != null) {
            for (int i = 0; i < leaves.length(); i++) {
                ids.add(leaves.optString(i));
            }
        }
        return ids;
    }

    /**
     * Chooses the first screen for a report from its leaf nodes that are open and assigned to this
     * user. With none, a saved draft of the first leaf opens as a form; otherwise, when
     * open_last_stage is set, the latest node opens read-only, or as a form for an admin on an
     * unclosed report; else the app page opens. One assigned node opens its form, unless closed.
     * Several open a picker.
     */
    public void routeToNode(JSONObject app) {
        JSONArray assignedLeafNodes = new JSONArray();
        resetPageLists();
        JSONArray leafNodeIds = app.optJSONArray("leafNodes");
        if (leafNodeIds != null) {
            if (app.optJSONObject("nodes") != null) {
                for (int i = 0; i < leafNodeIds.length(); i++) {
                    JSONObject node = app.optJSONObject("nodes").optJSONObject(leafNodeIds.optString(i));
                    if (node != null && node.optJSONObject("user") != null) {
                        if (userId.equals(node.optJSONObject("user").optString("_id")) && node.optString("status").equals("open")) {
                            assignedLeafNodes.put(node.optString("_id"));
                        }
                    }
                }
            }
            if (assignedLeafNodes.length() == 0) {
                if (app.optJSONObject("savedReports") != null) {
                    JSONArray saved = app.optJSONObject("savedReports").optJSONArray(leafNodeIds.optString(0));
                    if (saved != null && saved.length() > 0) {
                        JSONObject currentNode = saved.optJSONObject(saved.length() - 1);
                        openNodeForm(app, currentNode, leafNodeIds.optString(0), true);
                    } else {
                        if (appJson.optBoolean("open_last_stage")) {
                            JSONObject holdingNode = findLatestNode(app.optJSONObject("nodes"), app.optString("status").equals("closed"));
                            String linkedPage = getLinkedPage(holdingNode.optString("stageId"));
                            openNodeInReadMode(app, holdingNode, linkedPage);
                        } else {
                            Bundle args = new Bundle();
                            openAppPage(args);
                        }
                    }
                } else {
                    if (appJson.optBoolean("open_last_stage")) {
                        JSONObject holdingNode = findLatestNode(app.optJSONObject("nodes"), app.optString("status").equals("closed"));
                        String linkedPage = getLinkedPage(holdingNode.optString("stageId"));
                        if (app.optString("status").equals("closed") || !appJson.optBoolean("app_admin")) {
                            openNodeInReadMode(app, holdingNode, linkedPage);
                        } else {
                            openNodeForm(app, holdingNode, holdingNode.optString("_id"), false);
                        }
                    } else {
                        Bundle args = new Bundle();
                        openAppPage(args);
                    }
                }

            } else if (assignedLeafNodes.length() == 1) {
                JSONObject assignedNode = app.optJSONObject("nodes").optJSONObject(assignedLeafNodes.optString(0));
                if (assignedNode.optString("status").equals("closed")) {
                    Bundle args = new Bundle();
                    openAppPage(args);
                    return;
                }
                openNodeForm(app, assignedNode, assignedLeafNodes.optString(0), false);
            } else {
                Bundle args = new Bundle();
                args.putString("nodes", assignedLeafNodes.toString());
                openReportSelect(args);
            }
        } else {
            Bundle args = new Bundle();
            openAppPage(args);
        }
    }

    /**
     * Opens the form of node's stage, in create mode when the report has no _id yet and edit mode
     * otherwise; pageStack is reset to just that node. The node is parked in ObjectStash under a
     * fresh key, and history is passed as "save". A stage with no page shows a toast and leaves
     * the stack as it was.
     */
    public void openNodeForm(JSONObject report, JSONObject node, String versionKey, boolean history) {
        String linkedPage = getLinkedPage(node.optString("stageId"));
        if (linkedPage != null) {
            pageStack.clear();
            Bundle arguments = new Bundle();
            if (report.optString("_id").equals("")) {
                pageMode = "create";
                saveMode = "create";
                pageStack.add(node);
                arguments.putString("mode", "create");
            } else {
                pageMode = "edit";
                saveMode = "edit";
                pageStack.add(node);
                arguments.putString("mode", "edit");
            }
            arguments.putBoolean("save", history);
            arguments.putString("nodeId", versionKey);
            UUID uid = UUID.randomUUID();
            arguments.putString("nodeUUID",uid.toString());
            ObjectStash.put(uid.toString(),CalronoHelper.parseJson(node.toString()));
            arguments.putString("fieldId", linkedPage);
            arguments.putBoolean("comment", false);
            arguments.putBoolean("pageReadMode", false);
            openFormPage(arguments);
        } else {
            Toast.makeText(getApplicationContext(), R.string.app_page_not_found, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Leaf nodes of the report owned by this user, whatever their status, followed by copies of
     * the last page nodes owned by the user, marked local so later steps can tell unsent ones
     * apart.
     */
    public JSONArray getUserNodes() {
        JSONArray leaves = node.optJSONArray("leafNodes");
        JSONArray userNodes = new JSONArray();
        if (leaves != null && node.optJSONObject("nodes") != null && node.optJSONObject("nodes").length() > 0) {
            for (int i = 0; i < leaves.length(); i++) {
                JSONObject leaf = node.optJSONObject("nodes").optJSONObject(leaves.optString(i));
                if (leaf != null && leaf.optJSONObject("user") != null) {
                    if (userId.equals(leaf.optJSONObject("user").optString("_id"))) {
                        userNodes.put(leaf);
                    }
                }
            }
        }
        JSONArray lastPageNodes = getLastPageNodes();
        if(lastPageNodes != null){
            for(int i = 0; i < lastPageNodes.length();i++){
                JSONObject currentNode = CalronoHelper.parseJson(lastPageNodes.optJSONObject(i).toString());
                if(currentNode != null && currentNode.optJSONObject("user") != null){
                    if(userId.equals(currentNode.optJSONObject("user").optString("_id"))){
                        CalronoHelper.putSafe(currentNode,"local",Boolean.TRUE);
                        userNodes.put(currentNode);
                    }
                }
            }

        }
        return userNodes;
    }

    /**
     * Builds an approve or reject request from a copy of the current node. The list shows
     * "Approving" or "Rejecting" right away and the local copy is updated first. The manager is
     * the user of the stored current account, and a comment is sent only for rejection (any status
     * other than Approved, in any case).
     */
    public  JSONObject buildApprovalRequest(String status, Context context){
        JSONObject action = CalronoHelper.parseJson(getCurrentNode().toString());
        CalronoHelper.putSafe(action,"status",status);
        String comment = status.equalsIgnoreCase("Approved") ?
                null : action.optString("comment", null);
        String displayText = status.equalsIgnoreCase("Approved") ?
                "Approving" : "Rejecting";

        ClaimsAdapter.putStatusOverride(action.optString("_id"), displayText);
        dataStore.updateOfflineReport(action, 0);
        JSONObject requestData = new JSONObject();
        CalronoHelper.putSafe(requestData,"reportId", action.optString("_id"));
        CalronoHelper.putSafe(requestData,"managerId",
                CalronoHelper.getUserId(context,
                   CacheStore.getString(context, "currentAccountId")));
        CalronoHelper.putSafe(requestData,"status", status);
        if(comment != null)  CalronoHelper.putSafe(requestData,"comment", comment);
        return requestData;
    }

/**
 * Builds the definition for one entry of a repeating location field, copying its location options;
 * position -1 means the last data entry, and each call gets a new random _id.
 */
public  JSONObject buildLocationItem(JSONObject field,int position){
        JSONObject child = new JSONObject();
    CalronoHelper.putSafe(child,"type","location");
    CalronoHelper.putSafe(child,"parentId",field.optString("_id"));
    CalronoHelper.putSafe(child,"lbl", field.optString("lbl"));
    CalronoHelper.putSafe(child,"locationType", field.optString("locationType"));
    CalronoHelper.putSafe(child,"sub_type", Boolean.TRUE);
    CalronoHelper.putSafe(child,"checkIn", field.optBoolean("checkIn"));
    CalronoHelper.putSafe(child,"gstnEnabled", field.optBoolean("gstnEnabled"));
    if(position == -1){
        CalronoHelper.putSafe(child,"pos",getLastDataIndex(field));
    }else {
        CalronoHelper.putSafe(child,"pos",position);

    }
    CalronoHelper.putSafe(child,"_id", UUID.randomUUID().toString());
    return child;
}
    public void closeActivity() {
        finish();
    }
    /**
     * Joins each entry's name, or its data when the name is empty, with ", ". Example:
     * [{name:"A"}, {data:"B"}] gives "A, B"; an empty array gives "".
     */
    public String joinNames(JSONArray array) {
        String names = "";
        int size = array.length();
        for (int i = 0; i < size; i++) {
            String name = "";
            if (!array.optJSONObject(i).optString("name").equals("")) {
                name = array.optJSONObject(i).optString("name");
            } else {
                name = array.optJSONObject(i).optString("data");
            }
            if (i != size - 1) {
                names += name + ", ";
            } else {
                names += name;
            }
        }
        return names;
    }

    /**
     * Stamps the current user and time on a node: modified_on uses the shared default format when
     * useTimeStamp is set and the local pattern otherwise, while date always uses the local
     * pattern.
     */
    public void stampModification(JSONObject node, boolean useTimeStamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyy HH:mm:ss", Locale.US);
        CalronoHelper.putSafe(node,"user", FeedViewUtils.buildUserJson(getApplicationContext(),accountId));
        if (useTimeStamp) {
            CalronoHelper.putSafe(node,"modified_on", DateUtils2.formatDefault(Calendar.getInstance().getTime()));
        } else {
            CalronoHelper.putSafe(node,"modified_on", sdf.format(Calendar.getInstance().getTime()));
        }
        CalronoHelper.putSafe(node,"date", sdf.format(Calendar.getInstance().getTime()));
        CalronoHelper.putSafe(node,"userId", userId);
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Values of nodesById in insertion order.
     */
    public JSONArray getNodeList() {
        JSONArray nodeList = new JSONArray();
        if (nodesById != null) {
            Iterator<String> keys = nodesById.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject node = nodesById.get(key);
                nodeList.put(node);
            }
        }
        return nodeList;
    }

    /**
     * Walks up from current through its parents and collects into localNodes every ancestor whose
     * stageId matches, recursing through matching and non-matching parents alike. A local node is
     * stored under its temporary_node_id and ends that branch. Reaching a node with no parents
     * adds the matching last nodes from the page lists. Map keys keep each node once when branches
     * meet.
     */
    public void collectStageNodes(JSONObject current, String stageId) {
        if (current == null) {
            return;
        }
        if (current.optBoolean("local")) {
            localNodes.put(current.optString("temporary_node_id"), current);
            return;
        }
        JSONArray parentIds = current.optJSONArray("parents");
        if (parentIds != null && parentIds.length() > 0) {
            for (int i = 0; i < parentIds.length(); i++) {
                JSONObject parent = node.optJSONObject("nodes").optJSONObject(parentIds.optString(i));
                if (parent != null) {
                    if (!parent.optString("stageId").equals(stageId)) {
                        collectStageNodes(node.optJSONObject("nodes").optJSONObject(parent.optString("_id")), stageId);
                    } else {
                        localNodes.put(parent.optString("_id"), parent);
                        collectStageNodes(node.optJSONObject("nodes").optJSONObject(parent.optString("_id")), stageId);
                    }
                }
            }
        } else {
            try {
                for (Map.Entry<String, List> entry : pageLists.entrySet()) {
                    List pageList = entry.getValue();
                    JSONObject lastNode = (JSONObject) pageList.get(pageList.size() - 1);
                    if (lastNode.optString("stageId").equals(stageId)) {
                        localNodes.put(lastNode.optString("_id"), lastNode);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Hands a contact picked from the list back to the form that opened it, as a picked record. */
    public void replaceContact(JSONObject contact) {
        finishWithReport(contact);
    }

    /**
     * The caller gets RESULT_FIRST_USER with the field (when set) and the report as JSON text.
     */
    public void finishWithReport(JSONObject report) {
        Intent intent = new Intent();
        if (field != null) {
            intent.putExtra("fieldId", field.optString("_id"));
            intent.putExtra("field", field.toString());
        }
        intent.putExtra("report", report.toString());
        intent.putExtra("report_id", report.optString("_id"));
        setResult(Activity.RESULT_FIRST_USER, intent);
        finish();
    }

}
