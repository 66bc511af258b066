/*
 * Runs one form page inside AppFormActivity. It reads its setup from the fragment arguments and
 * builds four helpers: a FieldListBuilder for rows, a FormValidator, a PageConfig for stage
 * settings and a WorkflowActionHandler. It then builds the page's rows on a background thread and
 * shows them through a FieldListAdapter. Field values live in the activity's working report, which
 * pickers and sub-pages fill through onActivityResult before the touched row and its linked rows
 * are redrawn. Sub-pages write their report back into the previous entry of the activity's
 * pageStack. A top-level page submits the report, either storing it locally first and posting it
 * in the background, or, when the app config asks for unique values, posting it and waiting for
 * the server. The toolbar title, menu items and bottom action card are chosen when the options
 * menu is created, from the app code, the page mode and the workflow state.
 */
package mobi.calrono.appsv2.fieldholders;

import mobi.calrono.app.helpers.CalronoHelper;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import mobi.calrono.app.TaskExecutor;
import mobi.calrono.app.database.OfflineReportMapper;
import mobi.calrono.app.database.ReportDatabase;
import mobi.calrono.app.feeds.FeedUtils;
import mobi.calrono.app.feeds.HttpRequestTask;
import mobi.calrono.app.feeds.PostCallback;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.AppHelper;
import mobi.calrono.app.inventory.InventoryUtils;
import mobi.calrono.app.location.LocationEnabler;
import mobi.calrono.app.media.files.FileFieldCleaner;
import mobi.calrono.app.network.ApiCallback;
import mobi.calrono.app.network.ApiClient;
import mobi.calrono.app.network.ApiService;
import mobi.calrono.app.systemapps.attendance.LocationData;
import mobi.calrono.app.systemapps.attendance.LocationTracker;
import mobi.calrono.app.systemapps.travelreimbursement.TravelHelper;
import mobi.calrono.app.uploads.AttachmentWriter;
import mobi.calrono.app.util.BackgroundTask;
import mobi.calrono.app.util.ObjectStore;
import mobi.calrono.app.util.TaskRunner;
import mobi.calrono.app.workflowmeta.WorkflowUtils;
import mobi.calrono.appsv2.AppFormActivity;
import mobi.calrono.appsv2.AttendanceLocationCallback;
import mobi.calrono.appsv2.ContactImporter;
import mobi.calrono.appsv2.ContactListFragment;
import mobi.calrono.appsv2.DropdownActivity;
import mobi.calrono.appsv2.FieldListAdapter;
import mobi.calrono.appsv2.FieldListBuilder;
import mobi.calrono.appsv2.PageConfig;
import mobi.calrono.appsv2.RecordDetailFragment;
import mobi.calrono.appsv2.WorkflowFieldResolver;
import mobi.calrono.appsv2.WorkflowActionHandler;
import mobi.calrono.appsv2.claims.PendingClaims;
import mobi.calrono.appsv2.claims.RejectReasonDialog;
import mobi.calrono.appsv2.qrScanner.PageFieldHelper;
import mobi.calrono.appsv2.validation.FormValidator;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form page fragment that is also the AttendanceLocationCallback handed to the LocationTracker
 * started in fetchLocation, so GPS fixes for location fields arrive in onLocationChanged.
 */
public class EditableFieldsFragment extends RecordDetailFragment implements AttendanceLocationCallback {
    /**
     * Id of the page whose field definitions are shown; it comes from the arguments, and when the
     * report is loaded from the database it is replaced by the page bound to the node's stage.
     */
    String fieldId;
    /**
     * Key under which saveToParent stores this page's working report in the previous pageStack
     * entry when the page is not a subType entry.
     */
    String itemId;
    /**
     * With subType set, saveToParent writes the working report into index position of the data
     * array found under parentId in the previous pageStack entry.
     */
    String parentId;
    String appId;
    /**
     * Index used with parentId for subType entries; the pos argument, 0 when absent.
     */
    int position;
    View rootView;
    /**
     * Set when the page edits a trip of a claim; onDone then hands the working report back to the
     * target fragment with code 101 instead of saving it into the page stack.
     */
    public boolean claimsTripsView;
    /**
     * Failed-trips view of a claim; it keeps the full menu in read mode and shows submit and
     * discard instead of done.
     */
    public boolean claimsFailedTripsView;
    /**
     * Index of the repeating entry being edited; it is passed to updateRepeatingEntry and, on
     * delete, sent back to the parent page with the result.
     */
    int repeatingFieldPosition;
    /**
     * Adapter positions that failed the last validation; after a failed check the list scrolls to
     * the first of them.
     */
    public List<Integer> errorPositions;
    WorkflowActionHandler actionHandler;
    String title;
    /**
     * Definition of the repeating field this page edits, fetched from ObjectStore by the
     * repMetaUUID argument. Its _id keys the entries in the parent page's data, its summary_fields
     * drive the summary labels, and its lbl becomes the title.
     */
    JSONObject repeatingMeta;
    LinearLayout bottomMenu;
    /**
     * The target fragment when it is another EditableFieldsFragment. Repeating saves redraw its
     * adapter and refresh its formulas, and deletes are reported to its onActivityResult.
     */
    EditableFieldsFragment parentFieldsFragment;
    public boolean editContact;
    /**
     * Popup built by buildMoreMenu from every workflow button after the first; it is rebuilt each
     * time the more item is tapped.
     */
    PopupMenu moreMenu;
    public boolean composite;
    boolean openComment;
    /**
     * Node pushed onto the activity's node stack by initNodes, held as two JSON objects whose
     * contents depend on the branch taken there; nodeId is the key passed to pushNode and
     * setCurrentNode.
     */
    public List<Object> nodeEntry;
    public String nodeId;
    AlertDialog submitDialog;
    /**
     * When the report comes from the database, selects the last saved report of the first leaf
     * node instead of the node named by the nodeId argument.
     */
    boolean fromSave;
    /**
     * In create mode with a non-empty report, makes initNodes push the report itself as a fresh
     * node rather than continuing from saved reports.
     */
    boolean importContact;
    /**
     * Hint view hidden as soon as the more menu opens.
     */
    View tooltip;
    CardView card;
    public boolean repeatingField = false;
    public boolean claimsManagerView = false;
    boolean subType = false;
    public boolean workflowGoToPage = false;
    private boolean disabled = false;
    String mode;
    /**
     * The field-building task started by loadFields; onActionClicked refuses actions while it is
     * missing or still running.
     */
    AsyncTask<String, Void, Void> loadTask;
    String defaultName;
    /**
     * isViewMode returns this flag; in read mode the builder makes fields view-only, no node is
     * pushed, and the options menu is mostly skipped.
     */
    boolean pageReadMode;
    public boolean allowTempId;
    /**
     * Shows the display_fields argument read-only against the display report instead of the page's
     * own fields, and drops the title click and details subtitle.
     */
    boolean ddDetails;
    /**
     * Where picked images go: the array named imageKey inside the working report's object stored
     * under imageFieldId.
     */
    String imageFieldId;
    String imageKey;
    /**
     * Parsed from the travelReimbursement argument. When present, onDone saves the working report
     * as a travel item under this object's _id in the previous pageStack entry, and is_edit
     * selects replace or append.
     */
    JSONObject travelReimbursement;
    public LinearLayout errorLayout;
    /**
     * Workflow buttons cached by buildMoreMenu; a popup item's id is the button's index in this
     * array.
     */
    private JSONArray moreButtons;
    /**
     * Import sources of the current stage, read in initPage; the import item shows only when there
     * is at least one, and selecting it opens the first.
     */
    private JSONArray importSources;
    Bundle args;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Builds the page only on the first call. Later calls, such as returning from the back stack,
     * keep rootView and the adapter, reload the shared page fields, point the activity back at
     * this page's node and refresh linked rows.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = layoutInflater.inflate(mobi.calrono.app.R.layout.app_field_fragment, null, false);
            setHasOptionsMenu(true);
            // The host activity is stored before readArguments, which writes pageMode and
            // workflowEnabled on it and reads its report for the card-error banner.
            dataSource = (AppFormActivity) getActivity();
            bindViews();
            readArguments();

            // Helpers are built after the arguments are read, since repository takes disabled
            // and view mode from them. They are also built before applyMonitorValues, which fills
            // repository.monitorValues.
            initHelpers();
            applyMonitorValues();
            openCommentsIfNeeded();
            applyHeaderColor();
            resetValues();
            setupTitleClick();
            setupRecyclerView();

            // Pages opened with get_report_from_db load the report in the background first;
            // initPage and loadFields then run from its result, after the page stack and fieldId
            // are set.
            if (args != null && args.containsKey("get_report_from_db") && args.getBoolean("get_report_from_db")) {
                loadReportFromDb();

            } else {
                initPage();
                loadFields();
            }
        } else {

            // pageFields is shared on the activity and reassigned by every page's loadFields, so a
            // page coming back from the back stack reloads its own definitions.
            dataSource.pageFields = dataSource.getPageFields(appId, fieldId);
            // Composite, repeating and read-only pages never pushed a node in initNodes, so only a
            // normal editable page makes its node current again.
            if(!composite && !repeatingField && !isViewMode()) {
                dataSource.setCurrentNode(nodeId);
            }

            // A failure while refreshing linked rows is printed and ignored so the view is still
            // returned.
            try {
                refreshAllLinked(adapter.getData().getFields());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // On the first call the adapter is usually still null, because it is created only when the
        // load task finishes.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        return rootView;
    }


    private void resetValues() {
    }

    /**
     * Copies the fragment arguments into fields and into the activity's pageMode. It also enables
     * workflows for workflow apps and takes a parent EditableFieldsFragment from the target. Last,
     * it shows the card-error banner, which needs the views from bindViews.
     */
    private void readArguments() {
        args = getArguments();
        fieldId = args.getString("fieldId");
        itemId = args.getString("_id");
        if (args.containsKey("repMetaUUID")) {
            // The repeating definition is passed through ObjectStore by key rather than inside the
            // bundle.
            repeatingMeta = (JSONObject) ObjectStore.get(args.getString("repMetaUUID"));
        }
        dataSource.pageMode = args.getString("mode");
        mode = args.getString("mode");
        title = args.getString("title");
        // Boolean flags default to false and pos to 0 when the argument is absent.
        repeatingField = args.getBoolean("repeatingField", false);

        subType = args.getBoolean("sub_type", false);
        repeatingFieldPosition = args.getInt("repeatingFieldPosition", 0);
        parentId = args.getString("parentId");
        position = args.getInt("pos");
        editContact = args.getBoolean("editContact", false);
        workflowGoToPage = args.getBoolean("workflowGoToPage", false);
        composite = args.getBoolean("composite", false);
        openComment = args.getBoolean("comment", false);
        fromSave = args.getBoolean("save", false);
        importContact = args.getBoolean("importContact", false);
        pageReadMode = args.getBoolean("pageReadMode", false);
        ddDetails = args.getBoolean("ddDetails", false);
        appId = args.getString("appId");
        defaultName = args.getString("defaultName", null);
        claimsManagerView = args.getBoolean("claimsManagerView", false);
        claimsTripsView = args.getBoolean("claimsTripsView", false);
        claimsFailedTripsView = args.getBoolean("claimsFailedTripsView", false);
        // disabled keeps its false default unless the argument is present.
        if (args.containsKey("disabled")) {
            disabled = args.getBoolean("disabled");

        }

        if (args.containsKey("travelReimbursement")) {
            travelReimbursement = AppHelper.toJsonObject(args.getString("travelReimbursement"));
        }

        if (dataSource.subType != null && dataSource.subType.equals("workflow")) {
            dataSource.workflowEnabled = true;
        }

        // Only an EditableFieldsFragment target counts as parent; other targets leave
        // parentFieldsFragment null.
        if (getTargetFragment() != null && getTargetFragment() instanceof EditableFieldsFragment) {
            parentFieldsFragment = (EditableFieldsFragment) getTargetFragment();
        }
        showCardErrors();
    }

    /**
     * Prefers the working report when it exists and has at least one key; an empty or null working
     * report falls back to the saved report.
     */
    private JSONObject getDisplayReport() {
        if (dataSource.getWorkingReport() != null && dataSource.getWorkingReport().length() > 0) {
            return dataSource.getWorkingReport();
        } else {
            return dataSource.getReport();
        }
    }

    /**
     * Fills the bottom card of a repeating entry. Create mode gets Done and Add another; any other
     * mode gets Delete and Update. Each button has weight 1, so the two share the row equally.
     */
    private void setupRepeatingActions() {
        bottomMenu.removeAllViews();
        if (mode.equals("create")) {
            View done = createActionButton("done");
            bottomMenu.addView(done);
            // The weight is set after addView because the button is inflated without a parent;
            // only addView gives it LinearLayout params to adjust.
            LinearLayout.LayoutParams doneLP = (LinearLayout.LayoutParams) done.getLayoutParams();
            doneLP.weight = 1;
            done.setLayoutParams(doneLP);


            View add = createActionButton("add");
            bottomMenu.addView(add);
            LinearLayout.LayoutParams addLP = (LinearLayout.LayoutParams) add.getLayoutParams();
            addLP.weight = 1;
            add.setLayoutParams(addLP);


        } else {
            View delete = createActionButton("delete");
            bottomMenu.addView(delete);
            LinearLayout.LayoutParams deleteLP = (LinearLayout.LayoutParams) delete.getLayoutParams();
            deleteLP.weight = 1;
            delete.setLayoutParams(deleteLP);

            View update = createActionButton("update");
            bottomMenu.addView(update);
            LinearLayout.LayoutParams updateLP = (LinearLayout.LayoutParams) update.getLayoutParams();
            updateLP.weight = 1;
            update.setLayoutParams(updateLP);
        }
    }

    /**
     * Inflates one bottom-card button and sets its label, icon and click listener by action name.
     * REJECT and APPROVE get only a label, and an unknown name returns the bare layout.
     */
    private View createActionButton(String action) {
        View button = getLayoutInflater().inflate(mobi.calrono.app.R.layout.action_btn, null, false);
        ImageView imageView = button.findViewById(mobi.calrono.app.R.id.icon);
        TextView textView = button.findViewById(mobi.calrono.app.R.id.lbl);
        switch (action) {
            case "REJECT":
                textView.setText(getString(mobi.calrono.app.R.string.reject));
                break;
            case "delete":
                textView.setText(getString(mobi.calrono.app.R.string.delete));
                imageView.setImageResource(mobi.calrono.app.R.drawable.repeating_field_delete);
                button.setOnClickListener(deleteClickListener());
                break;
            case "update":
                textView.setText(getString(mobi.calrono.app.R.string.update));
                imageView.setImageResource(mobi.calrono.app.R.drawable.repeating_field_update);
                button.setOnClickListener(updateClickListener());
                break;
            case "APPROVE":
                textView.setText(getString(mobi.calrono.app.R.string.approve));
                break;
            case "add":
                textView.setText(getString(mobi.calrono.app.R.string.add_another));
                imageView.setImageResource(mobi.calrono.app.R.drawable.repeating_field_add_new);
                button.setOnClickListener(saveRepeatingClickListener(false));
                break;
            case "done":
                textView.setText(getString(mobi.calrono.app.R.string.done));
                imageView.setImageResource(mobi.calrono.app.R.drawable.repeating_field_update);
                button.setOnClickListener(saveRepeatingClickListener(true));
                break;
            default:
                break;
        }
        return button;
    }

    // Saves the repeating entry; closes the page when done, otherwise starts a new entry.
    private View.OnClickListener saveRepeatingClickListener(boolean z) {
        // The listener captures the flag, so the same code serves both Done and Add another.
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The shared summaryHelper validates, so that showErrors can read its invalid
                // indexes when the check fails.
                if (summaryHelper.validate(adapter.getData().getFields(), dataSource.getWorkingReport())) {
                    JSONObject report = dataSource.getWorkingReport();
                    WorkflowFieldResolver summaryMapping = new WorkflowFieldResolver("summary_fields", dataSource.pageStack);
                    JSONObject summaryFields = repeatingMeta.optJSONObject("summary_fields");

                    // The summary shown in the parent row is built from the working report with
                    // the repeating field's summary_fields, resolved through a
                    // WorkflowFieldResolver over the page stack.
                    JSONObject summary = repository.buildRepeatingLabels(report, summaryFields, summaryMapping);

                    // The count is read before addRepeatingEntry, so it does not include the entry
                    // being added; with two stored entries it is 2.
                    repository.buildRepeatingItem(repeatingMeta, summary, getRepeatingCount());
                    dataSource.addRepeatingEntry(repeatingMeta.optString("_id"));
                    // The parent row is found by the repeating field's _id and redrawn; its
                    // summary list and formulas are then refreshed for the new entry.
                    parentFieldsFragment.adapter.notifyItemChanged(parentFieldsFragment.adapter.getData().getPosition(repeatingMeta.optString("_id")));
                    appendSummaryValue(parentFieldsFragment, summary, repeatingMeta.optString("_id"));
                    parentFieldsFragment.refreshFormulas(repeatingMeta.optString("_id"));
                    // Done closes the sub-page; Add another clears the working report and rebuilds
                    // this page empty for the next entry.
                    if (z) {
                        dataSource.hideKeyboard();
                        dataSource.getSupportFragmentManager().popBackStack();

                        return;
                    }
                    dataSource.clearWorkingReport();
                    loadFields();
                    return;
                }
                showErrors();
            }
        };
    }

    // Hands the repeating entry back to the parent page for removal.
    private View.OnClickListener deleteClickListener() {
        // The parent does the removal: it receives REQUEST_REPEATING_FIELD with RESULT_OK (-1),
        // the field and the entry's position, which its onActivityResult passes to
        // removeSummaryItem.
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dataSource.hideKeyboard();
                Intent intent = new Intent();
                intent.putExtra("field", repeatingMeta.toString());
                intent.putExtra("repeatingFieldPosition", repeatingFieldPosition);
                // This page's entry leaves the activity's page stack before the parent handles the
                // result, and the fragment itself is popped last.
                dataSource.popPage();
                parentFieldsFragment.onActivityResult(REQUEST_REPEATING_FIELD, -1, intent);
                dataSource.getSupportFragmentManager().popBackStack();
            }
        };
    }

    /**
     * Works like saving a repeating entry, but replaces the entry at repeatingFieldPosition and
     * closes the page after a valid update; an invalid form stays open with its errors shown.
     */
    private View.OnClickListener updateClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (summaryHelper.validate(adapter.getData().getFields(), dataSource.getWorkingReport())) {
                    JSONObject report = dataSource.getWorkingReport();
                    WorkflowFieldResolver summaryMapping = new WorkflowFieldResolver("summary_fields", dataSource.pageStack);
                    JSONObject summaryFields = repeatingMeta.optJSONObject("summary_fields");
                    JSONObject summary = repository.buildRepeatingLabels(report, summaryFields, summaryMapping);
                    repository.buildRepeatingItem(repeatingMeta, summary, getRepeatingCount());
                    dataSource.updateRepeatingEntry(repeatingMeta.optString("_id"), repeatingFieldPosition);
                    addSummaryValue(parentFieldsFragment, repeatingMeta.optString("_id"), summary, repeatingFieldPosition);
                    parentFieldsFragment.refreshFormulas(repeatingMeta.optString("_id"));
                    dataSource.hideKeyboard();
                    dataSource.getSupportFragmentManager().popBackStack();
                } else {
                    showErrors();
                }
            }
        };
    }

    /**
     * Counts the entries stored under the repeating field's _id in the second-to-last pageStack
     * entry, which holds the parent page's data. A missing or empty array gives 0, and the stack
     * needs at least two entries.
     */
    private int getRepeatingCount() {
        List<Object> list = dataSource.pageStack;
        JSONArray entries = ((JSONObject) list.get(list.size() - 2)).optJSONArray(repeatingMeta.optString("_id"));
        if (entries == null || entries.length() <= 0) {
            return 0;
        }
        return entries.length();
    }

    /**
     * Reads the invalid indexes of the last summaryHelper check, redraws every row so the error
     * messages appear, and scrolls to the first failing row.
     */
    private void showErrors() {
        errorPositions = summaryHelper.getInvalidIndexes();
        adapter.notifyDataSetChanged();
        recyclerView.scrollToPosition(errorPositions.get(0).intValue());

    }

    /**
     * Opens comments for the saved report when the comment argument was set; the third argument
     * opens them as not closed.
     */
    private void openCommentsIfNeeded() {
        if (openComment && dataSource.getReport() != null) {
            dataSource.openComments(dataSource.getAppId(), dataSource.getReport().optString("_id"), false);
        }
    }

    /**
     * Rebuilds the page's rows. Field definitions are read on the calling thread and rows are
     * built in the background by the FieldListBuilder. The adapter is then replaced on the main
     * thread, after which API-fetched fields and location fields start their own requests.
     */
    private void loadFields() {

        dataSource.pageFields = dataSource.getPageFields(appId, fieldId);
        itemList = new ArrayList<>();
        // Composite and go-to-page loads keep repository.values from the earlier build; every
        // other load starts them empty.
        if (!composite && !workflowGoToPage) {
            resetFieldState();
        }
        loadTask = new AsyncTask<String, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoader();
            }

            @Override
            protected Void doInBackground(String... params) {
                if (ddDetails) {
                    // The builder is switched to read-only before building, and the display_fields
                    // argument replaces the page fields.
                    repository.setReadOnly(true);
                    itemList = repository.buildFields(AppHelper.toJsonArray(args.getString("display_fields")), getDisplayReport(), "dataFetchSub");

                } else {
                    // defaultName may be null when the argument was absent.
                    repository.setDefaultName(defaultName);
                    itemList = repository.buildFields(AppHelper.toJsonArray(dataSource.pageFields.toString()), dataSource.getWorkingReport(), "");
                }

                // primaryData is a deep copy taken through a JSON round trip right after the
                // build, so later edits to the working report do not change it; getReportSnapshot
                // returns it.
                primaryData = AppHelper.toJsonObject(dataSource.getWorkingReport().toString());

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                hideLoader();

                // A new adapter replaces any earlier one, so rows from a former build are dropped.
                adapter = new FieldListAdapter(EditableFieldsFragment.this, itemList);
                recyclerView.setAdapter(adapter);
                if (dataSource.pageFields != null && dataSource.pageFields.length() > 0) {
                    recyclerView.scrollToPosition(0);
                }
                // Both follow-ups write into the new adapter's rows, so they can only start once
                // it is set.
                fetchApiFields();
                checkLocationFields();
            }
        };
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);

    }

    /**
     * Loads the report by id or temporary id from the local ReportDatabase off the main thread.
     * The activity's page stack is then rebuilt as report followed by node before the page is set
     * up and loaded. An error leaves the page unloaded, since onError does nothing.
     */
    private void loadReportFromDb() {
        String reportId = args.getString("_id");
        String temporaryReportId = args.getString("temporary_report_id");
        boolean offlineApp = args.getBoolean("is_offline_app");
        new TaskRunner().execute(new BackgroundTask<JSONObject, Void>() {
            @Override
            public JSONObject doWork(Void... params) {
                return ReportDatabase.getInstance(dataSource.getApplicationContext())
                        .getReport(offlineApp, dataSource.getAppId(), dataSource.getAccountId(), reportId, temporaryReportId);
            }

            @Override
            public void onResult(JSONObject report) {
                // The stack is cleared so the report is entry 0 and the node entry 1, the layout
                // fetchNodeDetails relies on when it reads pageStack.get(1).
                dataSource.pageStack.clear();
                dataSource.setReport(report);
                dataSource.pageStack.add(report);
                dataSource.invalidateOptionsMenu();
                JSONObject node;
                // After a save, the node is the last saved report of the first leaf node;
                // otherwise it is the node named by the nodeId argument.
                if (fromSave) {
                    JSONArray savedReports = report.optJSONObject("savedReports")
                            .optJSONArray(report.optJSONArray("leafNodes").optString(0));
                    node = savedReports.optJSONObject(savedReports.length() - 1);
                } else {
                    node = report.optJSONObject("nodes").optJSONObject(args.getString("nodeId"));
                }
                // fieldId switches to the page bound to the node's stage before initPage and
                // loadFields read it.
                fieldId = dataSource.getPageIdForStage(node.optString("stageId"));
                dataSource.pageStack.add(node);
                initPage();
                loadFields();
            }

            @Override
            public void onError(Throwable throwable) {
            }
        }, new Void[0]);
    }

    /**
     * Lays the rows out in a vertical LinearLayoutManager and turns item animations off by setting
     * a null animator.
     */
    public void setupRecyclerView() {
        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        itemAnimator.setAddDuration(300);
        itemAnimator.setRemoveDuration(300);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(dataSource.getApplicationContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(null);
    }

    /**
     * Creates the per-page helpers: the repository builds rows, summaryHelper validates,
     * commentStore reads stage settings from the app config, and actionHandler runs workflow
     * button rules with both. viewHolders starts empty for each new view.
     */
    private void initHelpers() {
        repository = new FieldListBuilder(dataSource, isViewMode(), disabled);
        viewHolders = new HashMap<>();
        commentStore = new PageConfig(dataSource.getAppConfig());
        summaryHelper = new FormValidator(dataSource);
        actionHandler = new WorkflowActionHandler(this, dataSource, commentStore);

    }

    /**
     * Finds the views used later in this class (list, loader, bottom card and menu, error banner,
     * tooltip) in the freshly inflated rootView.
     */
    private void bindViews() {
        recyclerView = (RecyclerView) rootView.findViewById(mobi.calrono.app.R.id.recyclerView);
        LinearLayout saveSection = (LinearLayout) rootView.findViewById(mobi.calrono.app.R.id.saveSection);
        LinearLayout commentSection = (LinearLayout) rootView.findViewById(mobi.calrono.app.R.id.commentSection);
        LinearLayout forwardSection = (LinearLayout) rootView.findViewById(mobi.calrono.app.R.id.forwardSection);
        LinearLayout assignSection = (LinearLayout) rootView.findViewById(mobi.calrono.app.R.id.assignSection);
        LinearLayout closeSection = (LinearLayout) rootView.findViewById(mobi.calrono.app.R.id.closeSection);
        RelativeLayout imagePicker = (RelativeLayout) rootView.findViewById(mobi.calrono.app.R.id.imagePicker);
        loaderView = rootView.findViewById(mobi.calrono.app.R.id.loader);
        card = rootView.findViewById(mobi.calrono.app.R.id.card);
        bottomMenu = rootView.findViewById(mobi.calrono.app.R.id.bottomMenu);
        errorLayout = rootView.findViewById(mobi.calrono.app.R.id.ll_error);
        tooltip = rootView.findViewById(mobi.calrono.app.R.id.tooltip);

    }

    private void applyMonitorValues() {
        // Each key is copied as a string into repository.monitorValues.
        if (args.get("monitorValues") != null) {
            // A null parse result is skipped, leaving monitorValues as they were.
            JSONObject monitorValues = AppHelper.toJsonObject(args.getString("monitorValues"));
            if (monitorValues != null) {
                JSONArray names = monitorValues.names();
                if (names != null) {
                    for (int i = 0; i < names.length(); i++) {
                        // Each value goes through optString, so {"qty": 3} stores "3" under qty,
                        // and a later key with the same name replaces the earlier value.
                        repository.monitorValues.put(names.optString(i), monitorValues.optString(names.optString(i)));
                    }
                }
            }
        }
    }

    /**
     * Managers viewing a claim see the claimant's first name, with the report date turned from
     * dd-MM-yyyy HH:mm:ss into dd MMM yyyy as subtitle. Other viewers see the report-details title
     * and editors the new-expense title. Without a subtitle, any earlier subtitle is left in
     * place.
     */
    private void setReimbursementTitle() {
        String subtitle = null;
        String toolbarTitle;
        if (isViewMode()) {
            if (claimsManagerView) {
                if (dataSource.getWorkingReport() != null) {
                    JSONObject user = dataSource.getWorkingReport().optJSONObject("user");
                    toolbarTitle = user != null ? user.optString("firstname") : null;
                    subtitle = AppHelper.formatDate(dataSource.getWorkingReport().optString("date", null), "dd-MM-yyyy HH:mm:ss", "dd MMM yyyy");
                } else {
                    toolbarTitle = getString(mobi.calrono.app.R.string.report_details);
                }
            } else {
                toolbarTitle = getString(mobi.calrono.app.R.string.report_details);
            }
        } else {
            toolbarTitle = getString(mobi.calrono.app.R.string.new_expense);
        }

        dataSource.getAppBar().setTitle(toolbarTitle);
        if (subtitle != null) {
            dataSource.getAppBar().setSubtitle(subtitle);
        }
    }

    /**
     * A repeating entry gets its action card and its label as title. Otherwise the manager's
     * approve and reject card shows only when claimsManagerView and pageReadMode are both set, and
     * the card is hidden in every other case.
     */
    private void setupBottomCard(Toolbar toolbar) {
        if (repeatingField) {
            card.setVisibility(View.VISIBLE);
            setupRepeatingActions();

            if (repeatingMeta != null) {
                toolbar.setTitle(repeatingMeta.optString("lbl"));
            }
        } else if (!claimsManagerView || !pageReadMode) {
            card.setVisibility(View.GONE);

        } else {
            showClaimsManagerActions();

        }
    }

    /**
     * Approve in standalone mode posts the Approved status and leaves. When embedded, it reports
     * code 4 with RESULT_OK to the target fragment and pops this page. Reject opens a reason
     * dialog whose answer comes back as request 104.
     */
    private void showClaimsManagerActions() {
        card.setVisibility(View.VISIBLE);
        bottomMenu.removeAllViews();
        View menuView = getLayoutInflater().inflate(mobi.calrono.app.R.layout.action_claims_manager, bottomMenu, true);
        Button rejectButton = menuView.findViewById(mobi.calrono.app.R.id.reject_btn);
        Button approveButton = menuView.findViewById(mobi.calrono.app.R.id.approve_btn);
        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRejectDialog();
            }
        });
        approveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dataSource.standalone) {
                    updateStatus("Approved");
                    dataSource.navigateBack();
                    return;
                }
                getTargetFragment().onActivityResult(4, -1, null);
                dataSource.getSupportFragmentManager().popBackStack();

            }
        });
    }

    /**
     * Starts one server fetch for each page field of type dataFetch with api_fetch set; each
     * response is applied to the rows on its own, in whatever order they arrive.
     */
    private void fetchApiFields() {
        JSONArray pageFields = dataSource.getPageFields(appId, fieldId);
        for (int i = 0; i < pageFields.length(); i++) {
            if (pageFields.optJSONObject(i).optString("type").equals("dataFetch") && pageFields.optJSONObject(i).optBoolean("api_fetch")) {
                fetchNodeDetails(pageFields.optJSONObject(i));
            }
        }
    }

    /**
     * Only pages with location fields ask for a location. On API 23 and above, when neither fine
     * nor coarse permission is granted, fine location is requested with code 177 and the work
     * resumes in onRequestPermissionsResult; otherwise the fetch starts at once.
     */
    private void checkLocationFields() {
        if (repository.locationIndexes.size() != 0) {
            if (Build.VERSION.SDK_INT >= 23
                    && ContextCompat.checkSelfPermission(dataSource.getApplicationContext(), "android.permission.ACCESS_FINE_LOCATION") != 0
                    && ContextCompat.checkSelfPermission(dataSource.getApplicationContext(), "android.permission.ACCESS_COARSE_LOCATION") != 0) {
                requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 177);
                return;
            }
            fetchLocation();
        }
    }

    // Replaces each field flagged "api_fetch" with the fields built from the fetched stage data.
    private void applyFetchedData(JSONObject response) {
        JSONObject result = response.optJSONObject("result");
        // A separate read-only builder builds the fetched rows, leaving the page's own repository
        // values untouched.
        FieldListBuilder fieldListBuilder = new FieldListBuilder(dataSource, true, false);
        for (int i = 0; i < adapter.getData().getFields().size(); i++) {
            // The api_fetch flag is removed first, so a later pass over the rows does not expand
            // the same row again.
            if (((JSONObject) adapter.getData().getFields().get(i)).optBoolean("api_fetch")) {
                ((JSONObject) adapter.getData().getFields().get(i)).remove("api_fetch");
                // Each row takes the data for its own stage_id from the response result.
                JSONObject stageData = dataSource.getStageData(result, ((JSONObject) adapter.getData().getFields().get(i)).optString("stage_id"));
                JSONArray fieldArray = new JSONArray();
                fieldArray.put(adapter.getData().getFields().get(i));
                ArrayList built = fieldListBuilder.buildFields(fieldArray, stageData, "dataFetchSub");
                String type = ((JSONObject) adapter.getData().getFields().get(i)).optString("type");
                // Repeating rows, and dd or multiSelect rows sourced from an app, lose sub_type
                // after they are built.
                if (type.equals("repeating") || ((type.equals("dd") || type.equals("multiSelect")) && ((JSONObject) adapter.getData().getFields().get(i)).optString("source").equals("app"))) {
                    ((JSONObject) adapter.getData().getFields().get(i)).remove("sub_type");
                }
                // A field that builds to no rows is hidden rather than removed, so the positions
                // of later rows stay the same.
                if (built == null || built.size() <= 0) {
                    AppHelper.put((JSONObject) adapter.getData().getFields().get(i), "hidden", Boolean.TRUE);
                    adapter.notifyItemChanged(i);
                } else {
                    for (int i2 = 0; i2 < built.size(); i2++) {
                        // The first built row replaces the original row in place and is redrawn;
                        // further rows are inserted after it.
                        if (i2 == 0) {
                            ((ArrayList) adapter.getData().getFields()).set(i, built.get(i2));
                            adapter.notifyItemChanged(i);
                        } else {
                            ((ArrayList) adapter.getData().getFields()).add(i + i2, built.get(i2));
                            adapter.notifyItemInserted(i + i2);
                            i++;
                        }
                    }
                }
            }
        }
    }

    /**
     * Posts the app id, the field id, the report id and the id of the node at pageStack index 1 to
     * fetch-node-details. Only a 200 response whose body has success true is applied; other
     * responses are dropped.
     */
    private void fetchNodeDetails(JSONObject field) {
        JSONObject requestData = new JSONObject();
        AppHelper.put(requestData, "appId", dataSource.getAppId());
        AppHelper.put(requestData, "fieldId", field.optString("_id"));
        AppHelper.put(requestData, "reportId", dataSource.getReport().optString("_id"));
        AppHelper.put(requestData, "nodeId", ((JSONObject) dataSource.pageStack.get(1)).optString("_id"));
        JSONObject request = new JSONObject();
        AppHelper.put(request, "url", AppConstants.baseUrl + "calrono/fetch-node-details/");
        AppHelper.put(request, "data", requestData);
        new HttpRequestTask(dataSource.getApplicationContext(), new PostCallback() {
            @Override
            public void onResult(String response, int statusCode) {
                JSONObject result = AppHelper.toJsonObject(response);
                if (statusCode == 200 && result.optBoolean("success")) {
                    applyFetchedData(result);
                }
            }
        }, 2, dataSource.getAccountId()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new JSONObject[]{request});
    }

    /**
     * A popup item's id is the button's index in moreButtons, as set by buildMoreMenu, so a click
     * maps straight back to that button; buildMoreMenu has to run first, as onOptionsItemSelected
     * does.
     */
    private void showMoreMenu() {
        View view = this.tooltip;
        if (view != null) {
            view.setVisibility(View.GONE);
        }
        moreMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                onActionClicked(moreButtons.optJSONObject(menuItem.getItemId()));
                return true;
            }
        });
        moreMenu.show();
    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        dataSource.getToolbar().setTitleTextColor(dataSource.theme.titleColor);
        setToolbarTitle(dataSource.getToolbar());

        if (isViewMode() || pageReadMode || disabled) {
            if (claimsManagerView && dataSource.getWorkingReport().optString("status").equalsIgnoreCase("pending")) {
                setupBottomCard(dataSource.getToolbar());

            } else if (!claimsFailedTripsView) {
                dataSource.getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dataSource.navigateBack();
                    }
                });
                // The tap-for-details subtitle appears only for trail-enabled apps other than
                // contacts, customers and reimbursements, on a top-level page whose report already
                // has an _id, the same pages whose title click opens the details.
                if (!dataSource.disableTrail && !dataSource.appCode.equals("contacts") && !dataSource.appCode.equals("customers") && !dataSource.appCode.equals("reimbursements") && repeatingMeta == null && !composite && !ddDetails && !dataSource.getReport().optString("_id").equals("")) {
                    dataSource.getAppBar().setSubtitle(dataSource.getString(mobi.calrono.app.R.string.tap_for_details));
                }
                return;
            }

        }

        menuInflater.inflate(mobi.calrono.app.R.menu.app_input_menu, menu);
        dataSource.getToolbar().setTitleTextColor(dataSource.theme.titleColor);
        setToolbarTitle(dataSource.getToolbar());
        setupBottomCard(dataSource.getToolbar());
        configureMenu(menu, dataSource.getToolbar());
        dataSource.getAppBar().setNavigationIcon(ContextCompat.getDrawable(dataSource, mobi.calrono.app.R.drawable.ic_arrow_back_24px));
        dataSource.getAppBar().tintMenu(menu);
        dataSource.getAppBar().setNavigationIcon(ContextCompat.getDrawable(dataSource, mobi.calrono.app.R.drawable.ic_arrow_back_24px));
        dataSource.getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dataSource.navigateBack();
            }
        });
        // Editable pages test view mode instead of the reimbursement, composite and ddDetails
        // flags before adding the subtitle.
        if (!dataSource.disableTrail && !dataSource.appCode.equals("contacts") && !dataSource.appCode.equals("customers") && !isViewMode() && repeatingMeta == null && !dataSource.getReport().optString("_id").equals("")) {
            dataSource.getAppBar().setSubtitle(dataSource.getString(mobi.calrono.app.R.string.tap_for_details));
        }
    }

    /**
     * Chooses the app bar title in priority order. A ddDetails page takes the intent's
     * toolBarTitle, and contacts and customers take fixed titles. A page of a non-workflow app, or
     * a composite or repeating page, takes its title, its repeating label or the app name. Other
     * workflow pages take the reimbursement title or the current stage label.
     */
    private void setToolbarTitle(Toolbar toolbar) {
        if (ddDetails) {
            dataSource.getAppBar().setTitle(dataSource.getIntent().getStringExtra("toolBarTitle"));
        } else if (dataSource.appCode.equals("contacts")) {
            dataSource.getAppBar().setTitle(dataSource.getString(mobi.calrono.app.R.string.contact_app));
        } else if (dataSource.appCode.equals("customers")) {
            dataSource.getAppBar().setTitle(dataSource.getString(mobi.calrono.app.R.string.customer_app));

        } else if (!dataSource.subType.equals("workflow") || composite || repeatingField) {
            if (composite && title != null) {
                dataSource.getAppBar().setTitle(title);
            } else if (repeatingField && repeatingMeta != null) {
                dataSource.getAppBar().setTitle(repeatingMeta.optString("lbl"));
            } else {
                dataSource.getAppBar().setTitle(dataSource.getAppConfig().optString("appname"));
            }
        } else {
            if (dataSource.appCode.equals("reimbursements")) {
                setReimbursementTitle();
            } else {
                dataSource.getAppBar().setTitle(commentStore.getStageLabel());
            }
        }
    }

    /**
     * Shows or hides items of the inflated input menu per app. Reimbursements show submit, save
     * and discard, or done, depending on the claim view. Workflow apps put the first button in the
     * toolbar and the rest under more. Other apps show done only when a workflow is enabled, and
     * contacts and customers show done alone.
     */
    private void configureMenu(Menu menu, Toolbar toolbar) {
        if (!dataSource.appCode.equals("contacts") && !dataSource.appCode.equals("customers")) {
            if (dataSource.appCode.equals("reimbursements")) {
                menu.findItem(mobi.calrono.app.R.id.menu_item_more).setVisible(false);
                menu.findItem(mobi.calrono.app.R.id.menu_import_report).setVisible(false);
                if (claimsManagerView) {
                    menu.findItem(mobi.calrono.app.R.id.menu_item_done).setVisible(false);
                } else if (claimsFailedTripsView) {
                    menu.findItem(mobi.calrono.app.R.id.menu_item_done).setVisible(false);
                    menu.findItem(mobi.calrono.app.R.id.menu_submit).setVisible(true);
                    menu.findItem(mobi.calrono.app.R.id.menu_discard).setVisible(true);
                    dataSource.getAppBar().setOverflowIcon(toolbar.getOverflowIcon());
                } else if (composite) {
                    menu.findItem(mobi.calrono.app.R.id.menu_item_done).setVisible(true);
                } else {
                    menu.findItem(mobi.calrono.app.R.id.menu_submit).setVisible(true);
                    menu.findItem(mobi.calrono.app.R.id.menu_save).setVisible(true);
                    menu.findItem(mobi.calrono.app.R.id.menu_discard).setVisible(true);
                    menu.findItem(mobi.calrono.app.R.id.menu_item_done).setVisible(false);
                    dataSource.getAppBar().setOverflowIcon(toolbar.getOverflowIcon());
                }
            } else if (dataSource.subType.equals("workflow")) {
                toolbar.setTitle(commentStore.getStageLabel());
                if (composite) {
                    menu.findItem(mobi.calrono.app.R.id.menu_item_done).setVisible(true);
                    menu.findItem(mobi.calrono.app.R.id.menu_item_more).setVisible(false);
                    menu.findItem(mobi.calrono.app.R.id.menu_import_report).setVisible(false);
                    menu.findItem(mobi.calrono.app.R.id.menu_item_top).setVisible(false);
                    if (title != null) {
                        toolbar.setTitle(title);
                    }
                } else if (repeatingField) {
                    menu.findItem(mobi.calrono.app.R.id.menu_item_more).setVisible(false);
                    menu.findItem(mobi.calrono.app.R.id.menu_item_done).setVisible(false);
                    menu.findItem(mobi.calrono.app.R.id.menu_import_report).setVisible(false);
                    menu.findItem(mobi.calrono.app.R.id.menu_item_top).setVisible(false);
                    if (repeatingMeta != null) {
                        toolbar.setTitle(repeatingMeta.optString("lbl"));
                    }
                } else {
                    menu.findItem(mobi.calrono.app.R.id.menu_item_done).setVisible(false);
                    menu.findItem(mobi.calrono.app.R.id.menu_item_top).setVisible(true);
                    TextView textView = (TextView) menu.findItem(mobi.calrono.app.R.id.menu_item_top).getActionView()
                            .findViewById(mobi.calrono.app.R.id.menuItemText);
                    // The toolbar button uses index 0 of the stage's buttons, and buildMoreMenu
                    // reads the same list again starting at index 1.
                    JSONArray buttons = commentStore.getAllButtons();
                    if (buttons != null && buttons.length() > 0) {
                        textView.setText(buttons.optJSONObject(0).optString("lbl"));
                    }
                    textView.setTextSize(14.0F);
                    // The first workflow button sits in the toolbar, the rest go to the "more" menu.
                    if (buttons.length() > 1) {
                        menu.findItem(mobi.calrono.app.R.id.menu_item_more).setVisible(true);
                    } else {
                        menu.findItem(mobi.calrono.app.R.id.menu_item_more).setVisible(false);
                    }
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onActionClicked(buttons.optJSONObject(0));
                        }
                    });
                    // The import item shows only when the stage has at least one import source.
                    menu.findItem(mobi.calrono.app.R.id.menu_import_report)
                            .setVisible(importSources != null && importSources.length() > 0);
                }
            } else {
                menu.findItem(mobi.calrono.app.R.id.menu_item_comment).setVisible(false);
                if (dataSource.workflowEnabled) {
                    menu.findItem(mobi.calrono.app.R.id.menu_item_done).setVisible(true);
                    menu.findItem(mobi.calrono.app.R.id.menu_item_more).setVisible(false);
                    menu.findItem(mobi.calrono.app.R.id.menu_import_report).setVisible(false);
                } else {
                    menu.findItem(mobi.calrono.app.R.id.menu_item_done).setVisible(false);
                }
                toolbar.setTitle(dataSource.getAppConfig().optString("appname"));
            }
        } else {
            menu.findItem(mobi.calrono.app.R.id.menu_item_done).setVisible(true);
            menu.findItem(mobi.calrono.app.R.id.menu_item_more).setVisible(false);
            menu.findItem(mobi.calrono.app.R.id.menu_import_report).setVisible(false);
        }
    }

    /**
     * Sets the claim's status on a copy of the working report and posts the activity's bulk status
     * payload as a multipart form. RESULT_OK with the report id and status is set on the activity
     * at once, without waiting for the server. Every callback removes the report id from
     * PendingClaims, and only a success body also refreshes the report fragment.
     */
    private void updateStatus(String status) {
        // The copy is made through a JSON round trip, so the working report keeps its earlier
        // status.
        JSONObject report = AppHelper.toJsonObject(dataSource.getWorkingReport().toString());
        AppHelper.put(report, "status", status);
        JSONObject bulkData = dataSource.buildStatusPayload(status, dataSource.getApplicationContext());

        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        builder.addFormDataPart("bulkData", bulkData.toString());

        MultipartBody requestBody = builder.build();


        ApiClient.getInstance(getContext())
                .create(ApiService.class)
                .updateBulkData(requestBody).enqueue(new ApiCallback<ResponseBody>() {
            @Override
            public void onNetworkError(IOException e) {
                PendingClaims.remove(report.optString("_id"));
            }

            @Override
            public void onFailure(Throwable t) {
                PendingClaims.remove(report.optString("_id"));
            }

            @Override
            public void onError(String message) {
                PendingClaims.remove(report.optString("_id"));
            }

            @Override
            public void onSuccess(ResponseBody response) {
                PendingClaims.remove(report.optString("_id"));
                JSONObject body;

                try {
                    // An unreadable body becomes an empty object, whose success flag reads false.
                    body = AppHelper.toJsonObject(response.string());
                } catch (Exception x) {
                    body = new JSONObject();
                }

                if (body.optBoolean("success")) {
                    JSONObject result = body.optJSONObject("result");
                    dataSource.refreshReportFragment(result, false);
                }

            }
        });
        Intent intent = new Intent();
        intent.putExtra("reportId", report.optString("_id"));
        intent.putExtra("status", status);
        dataSource.setResult(Activity.RESULT_OK, intent);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // field is the definition the picker was opened with, sent back as the field extra; it is
        // null without an intent or extra, and branches that key by it need it.
        JSONObject field = (intent == null || intent.getStringExtra("field") == null) ? null : AppHelper.toJsonObject(intent.getStringExtra("field"));
        // Each branch matches either Activity.RESULT_OK or 1, depending on the request.
        if (requestCode == REQUEST_QR_FIELD && resultCode == Activity.RESULT_OK) {
            PageFieldHelper.Companion companion = PageFieldHelper.Companion;
            Object value = companion.parseFieldValue(intent.getStringExtra("data"), field);
            clearError(field);
            // The QR text is parsed into a value of the field's type; multiSelect and dd fields
            // then rebuild their summary rows.
            companion.updateFieldValue(dataSource.getWorkingReport(), field, value);
            if (field.optString("type").equals("multiSelect")) {
                buildSummaryItems(field);
            } else if (field.optString("type").equals("dd")) {
                buildSummaryFields(field);
            }

        } else if (requestCode == REQUEST_OBJECT_DATA && resultCode == 1) {
            clearError(field);
            // Object data is stored under the _id extra rather than the field's id.
            AppHelper.put(dataSource.getWorkingReport(), intent.getStringExtra("_id"), AppHelper.toJsonObject(intent.getStringExtra("data")));
            itemList = new ArrayList<>();
        } else if (requestCode == REQUEST_LIST_DATA && resultCode == 1) {
            clearError(field);
            AppHelper.put(dataSource.getWorkingReport(), field.optString("_id"), AppHelper.toJsonArray(intent.getStringExtra("data")));
            setSummaryValues(field.optString("_id"), repository.buildSummaryFields(field, AppHelper.toJsonArray(intent.getStringExtra("data")), ""));
            itemList = new ArrayList<>();
        } else if ((requestCode == REQUEST_MULTI_SELECT || requestCode == REQUEST_APP_MULTI_SELECT) && resultCode == 1) {
            clearError(field);
            String stringExtra = intent.getStringExtra("fieldId");
            // Values arrive either inline under data or through ObjectStore by dataUUID; with
            // neither, null is stored.
            JSONArray values = intent.hasExtra("data") ? AppHelper.toJsonArray(intent.getStringExtra("data")) : intent.hasExtra("dataUUID") ? (JSONArray) ObjectStore.get(intent.getStringExtra("dataUUID")) : null;
            AppHelper.put(dataSource.getWorkingReport(), stringExtra, values);
            buildSummaryItems(field);
            itemList = new ArrayList<>();
        } else if ((requestCode == REQUEST_DROPDOWN || requestCode == REQUEST_APP_DROPDOWN) && resultCode == 1) {
            // Only answers carrying a report_id are applied. A copyStageData field copies values
            // from the chosen record's stage, while other fields store the chosen record and
            // rebuild their summary.
            if (intent.getStringExtra("report_id") != null) {
                String stringExtra = intent.getStringExtra("fieldId");
                JSONObject report = AppHelper.toJsonObject(intent.getStringExtra("report"));

                if ("copyStageData".equals(field.optString("type"))) {
                    copyStageData(field, report);
                } else {
                    clearError(field);
                    AppHelper.put(dataSource.getWorkingReport(), stringExtra, report);
                    buildSummaryFields(field);
                    resetFieldState();
                }
            }
        } else if (requestCode == REQUEST_REPORT && resultCode == 1) {
            JSONObject report = AppHelper.toJsonObject(intent.getStringExtra("report"));
            clearError(field);
            AppHelper.put(dataSource.getWorkingReport(), field.optString("_id"), report);
            buildSummaryFields(field);
        } else if (requestCode == REQUEST_MULTI_SELECT_FIELD && resultCode == 1) {
            clearError(field);
            intent.getStringExtra("fieldId");
            JSONArray values = intent.hasExtra("data") ? AppHelper.toJsonArray(intent.getStringExtra("data")) : intent.hasExtra("dataUUID") ? (JSONArray) ObjectStore.get(intent.getStringExtra("dataUUID")) : null;
            AppHelper.put(dataSource.getWorkingReport(), field.optString("_id"), values);
            buildSummaryItems(field);
        } else if (requestCode == REQUEST_ARRAY_DATA && resultCode == 1) {
            clearError(field);
            AppHelper.put(dataSource.getWorkingReport(), intent.getStringExtra("_id"), AppHelper.toJsonArray(intent.getStringExtra("data")));
        } else if (requestCode == REQUEST_EXTRA_ARRAY_DATA && resultCode == 1) {
            clearError(field);
            AppHelper.put(dataSource.getWorkingReport(), intent.getStringExtra("_id"), AppHelper.toJsonArray(intent.getStringExtra("data")));
        } else if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // Requests 1 and 2 return a linked page. Request 1 sets nextStageId to the stage of
            // that page when no nextStageId came back. Request 2 marks the report as in its last
            // stage or sets the next stage after that page. Both record the returned stage action
            // and then finish through onDone.
            if (intent.getStringExtra("nextStageId") == null) {
                AppHelper.put(dataSource.getWorkingReport(), "nextStageId", WorkflowUtils.getStageIdForPage(intent.getStringExtra("linked_page"), dataSource.getAppConfig()));
            }
            AppHelper.put(dataSource.getWorkingReport(), "stageAction", AppHelper.toJsonObject(intent.getStringExtra("stageAction")));
            onDone();
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            if (WorkflowUtils.isLastStageLinkedTo(intent.getStringExtra("linked_page"), dataSource.getAppConfig())) {
                AppHelper.put(dataSource.getWorkingReport(), "inLastStage", Boolean.TRUE);
            } else {
                AppHelper.put(dataSource.getWorkingReport(), "nextStageId", WorkflowUtils.getNextStageId(intent.getStringExtra("linked_page"), dataSource.getAppConfig()));
            }
            AppHelper.put(dataSource.getWorkingReport(), "stageAction", AppHelper.toJsonObject(intent.getStringExtra("stageAction")));

            onDone();
        } else if (requestCode == REQUEST_IMAGE_PICK && resultCode == Activity.RESULT_OK) {
            // A multi-pick arrives as ClipData with no data Uri, and each Uri i overwrites index i
            // of the image array; a single pick overwrites index 0. The array must already exist
            // under imageFieldId and imageKey, otherwise the exception is printed and that image
            // is skipped.
            if (intent.getData() == null) {
                ClipData clipData = intent.getClipData();
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    Uri uri = clipData.getItemAt(i).getUri();
                    try {
                        dataSource.getWorkingReport().optJSONObject(imageFieldId).optJSONArray(imageKey).put(i, newImageField(uri.toString()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                adapter.notifyItemChanged(adapter.getData().getPosition(imageFieldId));
            } else {
                Uri data = intent.getData();
                try {
                    dataSource.getWorkingReport().optJSONObject(imageFieldId).optJSONArray(imageKey).put(0, newImageField(data.toString()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                adapter.notifyItemChanged(adapter.getData().getPosition(imageFieldId));
            }
        } else if (requestCode == REQUEST_LOCATION && resultCode == 1) {
            clearError(field);
            String stringExtra = intent.getStringExtra("fieldId");
            JSONObject data = AppHelper.toJsonObject(intent.getStringExtra("data"));
            JSONObject location = new JSONObject();
            // Only keys the picker sent are copied, and lat, lon and altitude are stored as
            // strings, so a latitude of 12.5 becomes "12.5".
            if (data.has("latitude")) {
                AppHelper.put(location, "lat", data.optString("latitude"));
                AppHelper.put(location, "lon", data.optString("longitude"));
                AppHelper.put(location, "altitude", data.optString("altitude"));
                AppHelper.put(location, "mock_location", data.optBoolean("mock_location"));
            }
            if (data.has("location")) {
                AppHelper.put(location, "address", data.optString("location"));
            }
            AppHelper.put(dataSource.getWorkingReport(), stringExtra, location);
        } else if (requestCode == REQUEST_SUB_LOCATION && resultCode == 1) {
            // A location inside a sub-entry replaces index pos of the parent object's data array;
            // no altitude is kept on this path.
            JSONObject data = AppHelper.toJsonObject(intent.getStringExtra("data"));
            JSONObject location = new JSONObject();
            if (data.has("latitude")) {
                AppHelper.put(location, "lat", data.optString("latitude"));
                AppHelper.put(location, "lon", data.optString("longitude"));
                AppHelper.put(location, "mock_location", data.optBoolean("mock_location"));
            }
            if (data.has("location")) {
                AppHelper.put(location, "address", data.optString("location"));
            }
            try {
                dataSource.getWorkingReport().optJSONObject(field.optString("parentId")).optJSONArray("data").put(field.optInt("pos"), location);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == 8 && resultCode == 1) {
            // Request 8 returns a workflow action, which is stamped and submitted with the report.
            onActionResult(AppHelper.toJsonObject(intent.getStringExtra("data")));
        } else if (requestCode == 9 && resultCode == 1) {
            // Request 9 builds one stage action from the returned button, action and rule ids plus
            // the invoice, and appends it to the activity's stage actions. It then sets stageId
            // from the first action's stage_id and submits them for the current stage.
            AppHelper.toJsonObject(intent.getStringExtra("data"));
            JSONObject invoice = AppHelper.toJsonObject(intent.getStringExtra("invoice"));
            String buttonId = intent.getStringExtra("buttonId");
            String actionId = intent.getStringExtra("actionId");
            String ruleId = intent.getStringExtra("ruleId");
            JSONArray stageActions = dataSource.getStageActions();
            JSONObject stageAction = new JSONObject();
            AppHelper.put(stageAction, "buttonId", buttonId);
            AppHelper.put(stageAction, "actionId", actionId);
            AppHelper.put(stageAction, "ruleId", ruleId);
            AppHelper.put(stageAction, "invoice", invoice);
            stageActions.put(stageAction);
            AppHelper.put(dataSource.getWorkingReport(), "stageActions", stageActions);
            AppHelper.put(dataSource.getWorkingReport(), "stageId", stageActions.optJSONObject(0).optString("stage_id"));
            dataSource.submitStageActions(null, commentStore.getStageId(), stageActions, false);
        } else if (requestCode == REQUEST_SUB_FIELD && resultCode == Activity.RESULT_OK) {
            if (intent != null) {
                clearError(field);
                JSONObject data = AppHelper.toJsonObject(intent.getStringExtra("data"));
                String stringExtra = intent.getStringExtra("_id");
                String parent = intent.getStringExtra("parentId");
                int intExtra = intent.getIntExtra("position", -1);
                // With a parent id and a position, the data replaces that index of the parent's
                // data array; otherwise it is stored under the _id extra. A position of -1 means
                // none was sent.
                if (parent != null && !parent.equals("") && intExtra != -1) {
                    try {
                        dataSource.getWorkingReport().optJSONObject(parent).optJSONArray("data").put(intExtra, data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    AppHelper.put(dataSource.getWorkingReport(), stringExtra, data);
                }
            }
        } else if (requestCode == REQUEST_QR_CODE && resultCode == Activity.RESULT_OK) {
            if (intent != null && intent.getStringExtra("qrCode") != null) {
                clearError(field);
                String stringExtra = intent.getStringExtra("fieldId");
                JSONObject code = new JSONObject();
                // A scanned code is stored with its format under the fieldId extra.
                AppHelper.put(code, "data", intent.getStringExtra("qrCode"));
                AppHelper.put(code, "format", intent.getStringExtra("format"));
                AppHelper.put(dataSource.getWorkingReport(), stringExtra, code);
            }
        } else if (requestCode == 25 && resultCode == Activity.RESULT_OK) {
            // Nothing to store for this result; only the list is refreshed below.
        } else if (requestCode == REQUEST_REPEATING_FIELD && resultCode == Activity.RESULT_OK) {
            if (intent != null && intent.getStringExtra("field") != null) {
                JSONObject repeating = AppHelper.toJsonObject(intent.getStringExtra("field"));
                int intExtra = intent.getIntExtra("repeatingFieldPosition", 0);
                if (repeating != null) {
                    // A deleted repeating entry removes its summary row at the returned position.
                    removeSummaryItem(intExtra, repeating, this);
                }
            }
        } else if (requestCode == 26 && resultCode == Activity.RESULT_OK) {
            if (field != null) {
                JSONObject data = AppHelper.toJsonObject(intent.getStringExtra("data"));
                AppHelper.put(dataSource.getWorkingReport(), field.optString("_id"), data);
            }
        } else if (requestCode == 27 && resultCode == Activity.RESULT_OK) {
            if (field != null) {
                String stringExtra = intent.getStringExtra("mode");
                JSONObject data = AppHelper.toJsonObject(intent.getStringExtra("data"));
                JSONObject order = AppHelper.toJsonObject(intent.getStringExtra("order"));

                // The returned data replaces the field value when an order was selected, in cart
                // mode, or when this inventory order field has no value yet; those cases redraw
                // and return early. Otherwise earlier transactions marked new are dropped and the
                // data is appended as the new one, so [old, new1] becomes [old, data] with data's
                // mode set to new.
                if (intent.getBooleanExtra("orderSelected", false) || stringExtra.equals("cart") || isNewInventoryOrder(field, dataSource.getWorkingReport().optJSONObject(field.optString("_id")))) {
                    AppHelper.put(dataSource.getWorkingReport(), field.optString("_id"), data);
                    refreshLinkedItems(field);
                    adapter.notifyDataSetChanged();
                    return;
                }
                JSONArray transactions = order.optJSONArray("transactions");
                JSONArray kept;
                if (transactions == null) {
                    kept = new JSONArray();
                } else {
                    kept = removeNewTransactions(transactions);
                }
                AppHelper.put(data, "mode", "new");
                kept.put(data);
                AppHelper.put(order, "transactions", kept);
                AppHelper.put(dataSource.getWorkingReport(), field.optString("_id"), order);
            }
        } else if (requestCode == 179 && resultCode == Activity.RESULT_OK) {
            // Contacts picked after permission code 179, or through REQUEST_CONTACT, are stored on
            // the field in summaryJson.
            importContacts(intent, summaryJson);
        } else if (requestCode == REQUEST_CONTACT && resultCode == Activity.RESULT_OK) {
            importContacts(intent, summaryJson);
        } else if (requestCode == 102 && resultCode == Activity.RESULT_OK) {
            JSONArray emptyIds = new JSONArray();
            // A missing selectedIds extra clears the selection with an empty array.
            setSelectedIds(field, intent != null && intent.getStringExtra("selectedIds") != null ? AppHelper.toJsonArray(intent.getStringExtra("selectedIds")) : emptyIds);
        } else if (requestCode == 104 && resultCode == Activity.RESULT_OK) {
            // The reject reason answer: standalone mode posts the Rejected status and leaves,
            // otherwise code 5 with RESULT_OK goes to the target fragment and this page is popped.
            if (dataSource.standalone) {
                updateStatus("Rejected");
                dataSource.navigateBack();
            } else {
                getTargetFragment().onActivityResult(5, -1, null);
                dataSource.getSupportFragmentManager().popBackStack();
            }
        } else if (requestCode == 105 && resultCode == Activity.RESULT_OK) {
            checkTravelData();
        } else if (requestCode == REQUEST_ACTIONS && resultCode == Activity.RESULT_OK) {
            AppHelper.toJsonObject(intent.getStringExtra("action"));
            JSONArray allActions = AppHelper.toJsonArray(intent.getStringExtra("all_actions"));
            // The collected actions are submitted with the temporary location id, and the method
            // returns before the pending reset and row refresh below.
            dataSource.submitStageActions(intent.getStringExtra("temp_location_id"), "", allActions, false);
            return;
        } else if (requestCode == REQUEST_BOOKING && resultCode == Activity.RESULT_OK) {
            clearError(field);
            AppHelper.put(dataSource.getWorkingReport(), field.optString("_id"), AppHelper.toJsonObject(intent.getStringExtra("booking_field_data")));
        }
        // Runs for every request except REQUEST_ACTIONS and the early-return path of request 27.
        clearPendingField(field);
        if (field != null) {
            adapter.notifyItemChanged(adapter.getData().getPosition(field.optString("_id")));
            refreshLinkedItems(field);

        } else if (resultCode != 0 && requestCode != 179 && requestCode != REQUEST_IMAGE_PICK) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Stores the ids on the first row whose _id matches the field; that row is the object the
     * adapter draws, so the redraw after onActivityResult shows them.
     */
    private void setSelectedIds(JSONObject field, JSONArray selectedIds) {
        ArrayList<JSONObject> list = adapter.getData().getFields();
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                JSONObject item = list.get(i);
                if (item.optString("_id").equals(field.optString("_id"))) {
                    AppHelper.put(item, "selectedIds", selectedIds);
                    return;
                }
            }
        }
    }

    // Reads the picked contacts and stores them on the given field.
    private void importContacts(Intent intent, JSONObject field) {
        Uri data = intent.getData();
        ContactImporter contactImporter = new ContactImporter(dataSource);

        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                if (field != null) {
                    // The contact Uri is queried on a background thread; a null cursor stores
                    // nothing.
                    Cursor query = dataSource.getContentResolver().query(data, null, null, null, null);
                    if (query != null) {
                        JSONArray contacts = new JSONArray().put(contactImporter.toContactJson(query, data));
                        query.close();
                        boolean repeating = field.optBoolean("repeating");
                        // A repeating contact field appends to the data array of its stored
                        // object, or creates an object holding data when there is none yet. A new
                        // summary row marked focus is then added to the field's summary_values.
                        if (repeating) {
                            if (dataSource.getWorkingReport().optJSONObject(field.optString("_id")) != null) {
                                JSONArray existing = dataSource.getWorkingReport().optJSONObject(field.optString("_id")).optJSONArray("data");
                                if (existing == null) {
                                    existing = new JSONArray();
                                }
                                if (contacts != null) {
                                    for (int i = 0; i < contacts.length(); i++) {
                                        existing.put(contacts.opt(i));
                                    }
                                }
                            } else {
                                JSONObject value = new JSONObject();
                                AppHelper.put(value, "data", contacts);
                                AppHelper.put(dataSource.getWorkingReport(), field.optString("_id"), value);
                            }
                            JSONObject summary = dataSource.buildSummaryValue(field, -1);
                            AppHelper.put(summary, "focus", Boolean.TRUE);

                            JSONArray summaryValues = field.optJSONArray("summary_values");
                            if (summaryValues == null) {
                                summaryValues = new JSONArray();
                            }
                            summaryValues.put(summary);

                            AppHelper.put(field, "summary_values", summaryValues);
                        } else if (contacts != null && contacts.length() > 0) {
                            // A single contact field stores the first contact as its JSON text.
                            AppHelper.put(dataSource.getWorkingReport(), field.optString("_id"), contacts.optString(0));
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                super.onPostExecute(result);
                // Repeating fields redraw only their own row; any other case redraws the whole
                // list.
                if (field == null || !field.optBoolean("repeating")) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                adapter.notifyItemChanged(adapter.getData().getPosition(field.optString("_id")));
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Fetches the chosen record's options behind a non-cancelable progress dialog and takes the
     * record's newest node for the field's stage. That node's value for every field of this page
     * is copied into the working report, the chosen record is stored, and the page is rebuilt. The
     * dialog closes for every response, but values change only on a 200 success with options.
     */
    private void copyStageData(JSONObject field, JSONObject report) {
        JSONObject request = buildCopyStageRequest(field, report);
        ProgressDialog progressDialog = new ProgressDialog(dataSource);
        progressDialog.setMessage(getString(mobi.calrono.app.R.string.fetch_report));
        progressDialog.setCancelable(false);
        progressDialog.show();
        new HttpRequestTask(getContext(), new PostCallback() {
            @Override
            public void onResult(String response, int statusCode) {
                JSONObject result = AppHelper.toJsonObject(response);
                if (statusCode == 200 && result.optBoolean("success") && result.optJSONObject("options") != null) {
                    final JSONObject latestNode = getLatestStageNode(field, result.optJSONObject("options").optJSONObject("nodes"));
                    JSONArray pageFields = dataSource.getPageFields(appId, fieldId);
                    // When no node matches the stage, getLatestStageNode returns the whole nodes
                    // object, and values are then read from it by field id.
                    if (!(latestNode == null || pageFields == null)) {
                        for (int i2 = 0; i2 < pageFields.length(); i2++) {
                            AppHelper.put(dataSource.getWorkingReport(), pageFields.optJSONObject(i2).optString("_id"), latestNode.opt(pageFields.optJSONObject(i2).optString("_id")));
                        }
                        AppHelper.put(dataSource.getWorkingReport(), field.optString("_id"), report);
                        loadFields();
                    }
                }
                progressDialog.dismiss();
            }
        }, 2).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new JSONObject[]{request});
    }

    private boolean isNewInventoryOrder(JSONObject field, JSONObject currentValue) {
        return InventoryUtils.isOrderField(field) && currentValue == null;
    }

    /**
     * Keeps, in order, the transactions whose mode is not new; modes saved, new, saved keep the
     * two saved ones, and a transaction with no mode is kept.
     */
    private JSONArray removeNewTransactions(JSONArray transactions) {
        ArrayList<JSONObject> kept = new ArrayList<>();
        for (int i = 0; i < transactions.length(); i++) {
            if (!transactions.optJSONObject(i).optString("mode").equals("new")) {
                kept.add(transactions.optJSONObject(i));
            }
        }
        return new JSONArray(kept);
    }

    /**
     * lat, lon and altitude are stored as numbers here. A non-empty address text is written under
     * name, location and address, while a null or blank address leaves only coordinates and the
     * mock flag.
     */
    private JSONObject buildLocationValue(JSONObject address, Location location) {
        JSONObject value = new JSONObject();
        AppHelper.put(value, "lat", location.getLatitude());
        AppHelper.put(value, "lon", location.getLongitude());
        AppHelper.put(value, "mock_location", location.isFromMockProvider());
        AppHelper.put(value, "altitude", location.getAltitude());
        if (address != null && !address.optString("address").equals("")) {
            AppHelper.put(value, "name", address.optString("address"));
            AppHelper.put(value, "location", address.optString("address"));
            AppHelper.put(value, "address", address.optString("address"));
        }
        return value;
    }

    /**
     * Every location row gets the same value and loses the info text that setLocationInfo put
     * there.
     */
    private void applyLocation(JSONObject address, Location location) {
        JSONObject value = buildLocationValue(address, location);
        for (Integer integer : repository.locationIndexes) {
            int index = integer.intValue();
            AppHelper.put(dataSource.getWorkingReport(), ((JSONObject) adapter.getData().getFields().get(index)).optString("_id"), value);
            ((JSONObject) adapter.getData().getFields().get(index)).remove("info");
            adapter.notifyItemChanged(index);
        }
    }

    private JSONObject buildCopyStageRequest(JSONObject field, JSONObject report) {
        JSONObject requestData = new JSONObject();
        // appId is put twice and the later put wins, so the request carries this page's app id,
        // and the field's source_id travels under SOURCE_APP_ID.
        AppHelper.put(requestData, "appId", field.optString("source_id"));
        AppHelper.put(requestData, "accountId", dataSource.getAccountId());
        AppHelper.put(requestData, "view", "dd");
        AppHelper.put(requestData, "sourceType", field.optString("source"));
        AppHelper.put(requestData, "dd_id", field.optString("_id"));
        AppHelper.put(requestData, "appId", appId);
        AppHelper.put(requestData, AppConstants.SOURCE_APP_ID, field.optString("source_id"));
        AppHelper.put(requestData, "fetchReportId", report.optString("_id"));
        AppHelper.put(requestData, "type", "copyStageData");
        JSONObject request = new JSONObject();
        AppHelper.put(request, "url", AppConstants.baseUrl + "calrono/get-dropdown-options/");
        AppHelper.put(request, "data", requestData);
        return request;
    }

    /**
     * A top-level page, with report and one node on the stack, submits the report. It then pops
     * every back-stack entry but the first, unless the activity's field belongs to the customers
     * or contacts app; with four entries three pops are issued. Deeper pages pop only themselves.
     */
    private void finishPage() {
        dataSource.hideKeyboard();
        if (dataSource.pageStack.size() == 2) {
            submitReport(null);
            if (dataSource.field != null && (dataSource.field.optString("app_code").equals("customers") || dataSource.field.optString("app_code").equals("contacts"))) {
                return;
            }
            int backStackCount = dataSource.getSupportFragmentManager().getBackStackEntryCount();
            for (int i = 1; i < backStackCount; i++) {
                dataSource.getSupportFragmentManager().popBackStack();
            }
        } else {
            dataSource.getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Validates with a fresh FormValidator and then finishes the page by kind. Contact edits are
     * saved or posted for unique checks. Travel items go back to the trip list or into the parent
     * report. Sub-pages write into their parent, and top-level pages submit, waiting for the
     * server when unique values are enforced.
     */
    private void onDone() {
        FormValidator formValidator = new FormValidator(dataSource);
        // A fresh summaryHelper is used here, so the error positions below are read from it and not
        // from the field summaryHelper.
        if (formValidator.validate(adapter.getData().getFields(), dataSource.getWorkingReport())) {
            if (editContact) {
                if (hasUniqueValidation()) {
                    submitUniqueReport(null);
                } else {
                    saveContact();
                }
            } else if (travelReimbursement != null) {
                if (claimsTripsView) {
                    Intent intent = new Intent();
                    intent.putExtra("claims_trip_item", dataSource.getWorkingReport().toString());
                    dataSource.hideKeyboard();
                    // A claim trip goes back to the target fragment as code 101 with the report's
                    // JSON; nothing is stored in the page stack here.
                    getTargetFragment().onActivityResult(101, -1, intent);
                    dataSource.getSupportFragmentManager().popBackStack();


                } else {
                    saveTravelItem();
                    dataSource.popPage();
                    dataSource.hideKeyboard();
                    dataSource.getSupportFragmentManager().popBackStack();
                    // A new travel item pops a second back-stack entry, so editing returns one
                    // page and adding returns two.
                    if (!travelReimbursement.optBoolean("is_edit", false)) {
                        dataSource.getSupportFragmentManager().popBackStack();

                    }
                }
            } else if (repeatingField || composite || !hasUniqueValidation()) {
                // The data is written into the parent before finishPage, which may submit the
                // report from the page stack.
                if (!repeatingField) {
                    saveToParent();
                } else {
                    saveRepeatingEntry();
                }

                finishPage();
            } else {
                submitUniqueReport(null);
            }


        } else {
            errorPositions = formValidator.getInvalidIndexes();
            adapter.notifyDataSetChanged();
            recyclerView.scrollToPosition(errorPositions.get(0).intValue());

        }
    }

    /**
     * A top-level page replaces the report at stack index 0. A deeper page stores its report under
     * itemId in the previous entry, or, for a subType entry, at index position of the data array
     * under parentId. Pending values are applied first only in the itemId case.
     */
    private void saveToParent() {
        if (dataSource.pageStack.size() != 2) {
            if (!subType) {
                applyPendingValues();
                List<Object> list = dataSource.pageStack;
                AppHelper.put((JSONObject) list.get(list.size() - 2), itemId, dataSource.getWorkingReport());
            } else {
                try {
                    List<Object> list2 = dataSource.pageStack;
                    ((JSONObject) list2.get(list2.size() - 2)).optJSONObject(parentId).optJSONArray("data").put(position, dataSource.getWorkingReport());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            dataSource.pageStack.set(0, dataSource.getWorkingReport());
        }
    }

    /**
     * Editing replaces the first item whose temp_id matches the working report's; with no match
     * nothing is stored. Adding appends the working report to the array under the travel field's
     * _id, creating that array when it is missing.
     */
    private void saveTravelItem() {
        List<Object> list = dataSource.pageStack;
        JSONObject parent = (JSONObject) list.get(list.size() - 2);
        String key = travelReimbursement.optString("_id");
        JSONArray items = parent.optJSONArray(key);
        if (travelReimbursement.optBoolean("is_edit", false)) {
            String tempId = dataSource.getWorkingReport().optString("temp_id");
            if (items != null && items.length() > 0) {
                for (int i = 0; i < items.length(); i++) {
                    if (items.optJSONObject(i).optString("temp_id").equals(tempId)) {
                        try {
                            items.put(i, dataSource.getWorkingReport());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return;
                    }
                }
            }
        } else {
            if (items == null) {
                items = new JSONArray();
                AppHelper.put(parent, key, items);
            }
            AppHelper.put(parent, key, AppHelper.appendToArray(items, dataSource.getWorkingReport()));
        }
    }

    /**
     * Same steps as the repeating buttons, choosing add or update by mode, but it leaves the
     * parent's adapter and formulas alone.
     */
    private void saveRepeatingEntry() {
        JSONObject report = dataSource.getWorkingReport();
        WorkflowFieldResolver summaryMapping = new WorkflowFieldResolver("summary_fields", dataSource.pageStack);
        JSONObject summaryFields = repeatingMeta.optJSONObject("summary_fields");
        JSONObject summary = repository.buildRepeatingLabels(report, summaryFields, summaryMapping);
        repository.buildRepeatingItem(repeatingMeta, summary, getRepeatingCount());
        if (mode.equals("create")) {
            dataSource.addRepeatingEntry(repeatingMeta.optString("_id"));
            appendSummaryValue(parentFieldsFragment, summary, repeatingMeta.optString("_id"));
        } else {
            dataSource.updateRepeatingEntry(repeatingMeta.optString("_id"), repeatingFieldPosition);
            addSummaryValue(parentFieldsFragment, repeatingMeta.optString("_id"), summary, repeatingFieldPosition);
        }
    }

    /**
     * Builds the travel payload and splits it: the travelReimbursement part and the rest go to the
     * expense item as separate strings, opened read-only in failed-trips view.
     */
    private void openFailedTrips() {
        JSONObject travelData = CalronoHelper.buildTravelPayload(dataSource.getAppConfig(), dataSource.getWorkingReport(), itemList, false);
        Bundle bundle = new Bundle();
        bundle.putBoolean("failed_trips_view", true);
        bundle.putSerializable("expense_status", TravelHelper.Expense.READ_EXPENSE);
        bundle.putString("travelReimbursement", travelData.optJSONObject("travelReimbursement").toString());
        travelData.remove("travelReimbursement");
        bundle.putString("expense_item_data", travelData.toString());
        dataSource.openExpenseItem(bundle, this);
    }

    /**
     * Runs after request 105; when the working report holds no value, or an empty one, under the
     * travel field's _id, the user is offered to delete the whole claim.
     */
    private void checkTravelData() {
        JSONObject travelData = CalronoHelper.buildTravelPayload(dataSource.getAppConfig(), dataSource.getWorkingReport(), itemList, true).optJSONObject("travelReimbursement");
        errorLayout.setVisibility(View.GONE);
        if (dataSource.getWorkingReport().optString(travelData.optString("_id")).equals("")) {
            showDeleteClaimDialog();
        }
    }

    /**
     * The banner counts the keys of the saved report's card_errors object, so three keys pick the
     * plural string for 3; its View button opens the failed trips. A missing or empty report hides
     * the banner.
     */
    private void showCardErrors() {
        if (dataSource.getReport() == null || dataSource.getReport().length() <= 0 || dataSource.getReport().optJSONObject("card_errors") == null) {
            errorLayout.setVisibility(View.GONE);
            return;
        }
        errorLayout.setVisibility(View.VISIBLE);
        TextView errorMessage = (TextView) rootView.findViewById(mobi.calrono.app.R.id.tv_error_msg);
        TextView viewButton = (TextView) rootView.findViewById(mobi.calrono.app.R.id.tv_view);

        int length = dataSource.getReport().optJSONObject("card_errors").length();
        errorMessage.setText(dataSource.getResources().getQuantityString(mobi.calrono.app.R.plurals.card_has_errors, length, Integer.valueOf(length)));
        viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFailedTrips();
            }
        });
    }

    /**
     * Paints the shared toolbar in the theme's primary color each time a page view is built.
     */
    private void applyHeaderColor() {
        dataSource.toolbar.setBackgroundColor(dataSource.theme.primaryColor);
    }

    /**
     * Puts the report at stack index 0, submits it, and tells a ContactListFragment target with
     * code 12, the same code notifyReportUpdated uses. It then pops every back-stack entry but the
     * first, using the count read before the target is notified.
     */
    private void saveContact() {
        dataSource.pageStack.set(0, dataSource.getWorkingReport());
        submitReport(null);
        int backStackCount = dataSource.getSupportFragmentManager().getBackStackEntryCount();

        if (getTargetFragment() != null && getTargetFragment() instanceof ContactListFragment) {
            Intent intent = new Intent();
            intent.putExtra("report", dataSource.getWorkingReport().toString());
            getTargetFragment().onActivityResult(12, -1, intent);
        }
        for (int i = 1; i < backStackCount; i++) {
            dataSource.getSupportFragmentManager().popBackStack();

        }
    }

    /**
     * The title opens details only for trail-enabled top-level pages of other apps, and a click
     * does nothing until the report has a non-empty _id.
     */
    private void setupTitleClick() {
        if (!dataSource.disableTrail && !dataSource.appCode.equals("contacts") && !dataSource.appCode.equals("customers") && !dataSource.appCode.equals("reimbursements") && repeatingMeta == null && !composite && !ddDetails) {
            dataSource.toolbar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!dataSource.getReport().optString("_id").equals("")) {
                        dataSource.openDetails(new Bundle());
                    }
                }
            });
        } else {
            dataSource.toolbar.setOnClickListener(null);
        }
    }

    /**
     * The title listener is removed while the page is not visible; onResume sets it again.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            dataSource.toolbar.setOnClickListener(null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Index 0 is skipped because configureMenu shows the first button in the toolbar; each item's
     * id and order equal the button's index, and labels are capitalised.
     */
    public void buildMoreMenu(View view) {
        moreMenu = new PopupMenu(dataSource, view);
        moreButtons = commentStore.getAllButtons();
        if (moreButtons != null) {
            for (int i = 1; i < moreButtons.length(); i++) {
                JSONObject button = moreButtons.optJSONObject(i);
                if (button != null) {
                    moreMenu.getMenu().add(0, i, i, FeedUtils.capitalize(button.optString("lbl")));
                }
            }
        }
    }

    // Saves the report offline first, then posts it to the server.
    private void submitReport(JSONObject action) {
        String uuid = UUID.randomUUID().toString();
        MultipartEntityBuilder create = MultipartEntityBuilder.create();

        // The payload is a JSON copy, so writing attachments and cleaning file fields leave the
        // working report unchanged.
        JSONObject payload = AppHelper.toJsonObject(dataSource.getWorkingReport().toString());
        int recordVersion = payload.optInt("record_version");
        // Attachments go into the multipart builder, which is sent with the request, before file
        // fields are cleaned out of the payload.
        AttachmentWriter.write(payload, CalronoHelper.buildPageFieldMap(dataSource.getAppConfig(), dataSource), create, dataSource);
        FileFieldCleaner.clean(payload, CalronoHelper.buildPageFieldMap(dataSource.getAppConfig(), dataSource));
        if (dataSource.saveMode.equals("edit")) {
            AppHelper.put(payload, "_id", dataSource.getReport().optString("_id"));
        }
        // record_version is read before the attachment step and put back after cleaning; a missing
        // version is written as 0.
        AppHelper.put(payload, "record_version", recordVersion);
        AppHelper.put(payload, "groupByStages", 1);
        if (action != null) {
            attachStageAction(payload, action);
        }
        // An empty _id is removed, so a new report is posted without one.
        if (payload.optString("_id").equals("")) {
            payload.remove("_id");
        }
        JSONObject requestData = new JSONObject();
        JSONObject request = new JSONObject();
        AppHelper.put(requestData, "payLoad", payload);
        AppHelper.put(requestData, "appId", dataSource.getAppId());
        AppHelper.put(requestData, "type", AppConstants.MANAGE_APP_DATA_TYPE);
        AppHelper.put(requestData, "accountId", dataSource.getAccountId());
        AppHelper.put(requestData, "userId", dataSource.getUserId());
        AppHelper.put(request, "url", AppConstants.baseUrl + "calrono/manage-app-data/");
        AppHelper.put(request, "data", requestData);
        // A new report gets a fresh temporary_report_id on both payload and working report and is
        // inserted locally as offline before the request goes out; an edit marks the stored report
        // offline. A successful response marks the saved report online.
        if (dataSource.saveMode.equals("create")) {
            AppHelper.put(request.optJSONObject("data").optJSONObject("payLoad"), "temporary_report_id", uuid);
            AppHelper.put(dataSource.getWorkingReport(), "temporary_report_id", uuid);

            final JSONObject report = dataSource.getWorkingReport();
            dataSource.stampModification(report, false);
            AppHelper.put(report, "appId", dataSource.getAppId());
            dataSource.getDatabase().insertAppReport(report, "offline", dataSource.getAppConfig().optString("_id"), dataSource.getAccountId());
            notifyReportCreated(report);
        } else {
            dataSource.getDatabase().updateAppReportStatus(dataSource.getWorkingReport(), "offline");
        }
        HttpRequestTask httpRequestTask = new HttpRequestTask(dataSource.getApplicationContext(), new PostCallback() {
            @Override
            public void onResult(String response, int statusCode) {
                JSONObject result;
                JSONObject savedReport;
                if (statusCode == 200 && (result = AppHelper.toJsonObject(response)).optBoolean("success")) {
                    savedReport = result.optJSONObject("result").optJSONObject("reports");
                    dataSource.getDatabase().updateAppReportStatus(savedReport, "online");
                    notifyReportUpdated(savedReport);
                } else {
                    savedReport = null;
                }
                // In dropdown mode the created record is handed to a dd field or closes the
                // multiSelect flow; without a saved record or matching field the activity finishes
                // with result 1.
                if (dataSource.dropdownMode) {
                    AlertDialog alertDialog = submitDialog;
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }
                    if (dataSource.field != null && dataSource.field.optString("type").equals("dd") && savedReport != null) {
                        dataSource.selectCreatedRecord(savedReport);
                    } else if (dataSource.field != null && dataSource.field.optString("type").equals("multiSelect") && savedReport != null) {
                        AlertDialog dialog = FeedUtils.dialog;
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        dataSource.getSupportFragmentManager().popBackStack();
                    } else {
                        dataSource.setResult(1, new Intent());
                        dataSource.finish();
                    }
                }

            }

        }, 2, create);
        // A save action is only stored locally; any other action, or none, is also posted.
        if (action == null || !action.optString("action").equals("save")) {
            TaskExecutor.executeJson(httpRequestTask, request, true);
        }
        dataSource.hideKeyboard();
        // The page closes without waiting for the server: dropdown mode closes the inline form,
        // and standalone, return-on-result or shortcut launches finish the activity with result 1.
        if (dataSource.dropdownMode) {
            dataSource.closeInlineCreate();
        } else if (dataSource.standalone || dataSource.returnOnResult || dataSource.getIntent().getBooleanExtra("shortcut", false)) {
            dataSource.setResult(1, new Intent());
            dataSource.finish();
        }
    }

    // Posts the report directly and waits for the server, used when the app enforces unique values.
    private void submitUniqueReport(final JSONObject action) {
        // The progress dialog stays until the server answers; unlike submitReport, nothing is
        // stored locally before the response.
        final AlertDialog dialog = createProgressDialog();
        dialog.show();
        UUID.randomUUID().toString();
        MultipartEntityBuilder create = MultipartEntityBuilder.create();

        JSONObject payload = AppHelper.toJsonObject(dataSource.getWorkingReport().toString());
        int recordVersion = payload.optInt("record_version");
        AttachmentWriter.write(payload, CalronoHelper.buildPageFieldMap(dataSource.getAppConfig(), dataSource), create, dataSource);
        FileFieldCleaner.clean(payload, CalronoHelper.buildPageFieldMap(dataSource.getAppConfig(), dataSource));
        if (dataSource.saveMode.equals("edit")) {
            AppHelper.put(payload, "_id", dataSource.getReport().optString("_id"));
        }
        AppHelper.put(payload, "record_version", recordVersion);
        AppHelper.put(payload, "groupByStages", 1);
        if (action != null) {
            attachStageAction(payload, action);
        }
        if (payload.optString("_id").equals("")) {
            payload.remove("_id");
        }
        JSONObject requestData = new JSONObject();
        JSONObject request = new JSONObject();
        AppHelper.put(requestData, "payLoad", payload);
        AppHelper.put(requestData, "appId", dataSource.getAppId());
        AppHelper.put(requestData, "type", AppConstants.MANAGE_APP_DATA_TYPE);
        AppHelper.put(requestData, "accountId", dataSource.getAccountId());
        AppHelper.put(requestData, "userId", dataSource.getUserId());
        AppHelper.put(request, "url", AppConstants.baseUrl + "calrono/manage-app-data/");
        AppHelper.put(request, "data", requestData);

        HttpRequestTask httpRequestTask = new HttpRequestTask(dataSource.getApplicationContext(), new PostCallback() {
            @Override
            public void onResult(String response, int statusCode) {
                dialog.dismiss();
                // A failed or unsuccessful response only closes the dialog, leaving the page open
                // for another try.
                if (statusCode == 200) {
                    JSONObject result = AppHelper.toJsonObject(response);
                    if (result.optBoolean("success")) {
                        JSONObject savedReport = result.optJSONObject("result").optJSONObject("reports");
                        // The local copy is written only after success, inserted as online for a
                        // new report or updated as online for an edit.
                        if (dataSource.saveMode.equals("create")) {
                            dataSource.getDatabase().insertAppReport(savedReport, "online", dataSource.getAppConfig().optString("_id"), dataSource.getAccountId());
                            notifyReportCreated(savedReport);
                        } else {
                            dataSource.getDatabase().updateAppReportStatus(savedReport, "online");
                            notifyReportUpdated(savedReport);
                        }
                        if (dataSource.dropdownMode) {
                            if (dataSource.field != null && dataSource.field.optString("type").equals("dd") && savedReport != null) {
                                dataSource.selectCreatedRecord(savedReport);
                            } else if (dataSource.field != null && dataSource.field.optString("type").equals("multiSelect") && savedReport != null) {
                                dataSource.getSupportFragmentManager().popBackStack();
                            } else {
                                dataSource.setResult(1, new Intent());
                                dataSource.finish();
                            }
                        } else {
                            // Outside dropdown mode the page pops itself, and an edit pops one
                            // more entry.
                            dataSource.hideKeyboard();
                            dataSource.getSupportFragmentManager().popBackStack();

                            if (dataSource.saveMode.equals("edit")) {
                                dataSource.getSupportFragmentManager().popBackStack();
                            }
                        }
                    }
                }

            }
        }, 2, create);
        TaskExecutor.executeJson(httpRequestTask, request, true);
    }

    /**
     * Dialog with the cancel button hidden, so it cannot be closed from its own layout.
     */
    public AlertDialog createProgressDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(dataSource);
        View dialogView = getLayoutInflater().inflate(mobi.calrono.app.R.layout.level_met_dialog, null);
        dialogView.findViewById(mobi.calrono.app.R.id.btn_cancel).setVisibility(View.GONE);
        builder.setView(dialogView);
        return builder.create();
    }

    /**
     * Actions are refused with a please-wait toast until loadTask exists and has stopped running.
     * A captureLocation action without permission requests it with code 102 and stops, so the user
     * has to press again.
     */
    public void onActionClicked(JSONObject action) {
        AsyncTask<String, Void, Void> task = loadTask;
        if (task != null && !task.getStatus().equals(AsyncTask.Status.RUNNING)) {
            if (action.optBoolean("captureLocation") && !hasLocationPermission()) {
                return;
            }
            boolean isSave;
            try {
                // Only the type of the first action of the first rule decides whether this is a
                // save; any missing level throws and counts as not a save.
                isSave = action.optJSONArray("rules").optJSONObject(0).optJSONArray("actions").optJSONObject(0)
                        .optString("type").equals("save");
            } catch (Exception e) {
                e.printStackTrace();
                isSave = false;
            }
            // Saving skips validation; every other action needs a valid form.
            if (!isSave && !summaryHelper.validate(adapter.getData().getFields(), dataSource.getWorkingReport())) {
                errorPositions = summaryHelper.getInvalidIndexes();
                adapter.notifyDataSetChanged();
                recyclerView.scrollToPosition(errorPositions.get(0).intValue());
            } else {
                // Pending values are applied before the rule handler reads the working report.
                applyPendingValues();
                actionHandler.handleButtonRules(action);
            }
            return;
        }
        Toast.makeText(dataSource.getApplicationContext(), dataSource.getString(mobi.calrono.app.R.string.please_wait), Toast.LENGTH_LONG).show();
    }

    // Returns the most recently modified node of the field's stage, or all nodes when none match.
    public JSONObject getLatestStageNode(JSONObject field, JSONObject nodes) {
        if (nodes != null) {
            try {
                List<JSONObject> list = new ArrayList<>();
                Iterator<String> iterator = nodes.keys();
                while (iterator.hasNext()) {
                    JSONObject node = nodes.optJSONObject(iterator.next());
                    if (node != null && node.optString("stageId").equals(field.optString("stage_id"))) {
                        list.add(node);
                    }
                }
                Collections.sort(list, new Comparator<JSONObject>() {
                    // Nodes are ordered by modified_on parsed as dd-MM-yyyy HH:mm:ss, so the last
                    // one after sorting is the newest; an unparsable date aborts the sort and the
                    // method returns null.
                    SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);

                    @Override
                    public int compare(JSONObject first, JSONObject second) {
                        try {
                            return format.parse(first.optString("modified_on"))
                                    .compareTo(format.parse(second.optString("modified_on")));
                        } catch (Exception e) {
                            throw new IllegalArgumentException(e);
                        }
                    }
                });
                if (list.size() > 0) {
                    return list.get(list.size() - 1);
                }
                return nodes;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Returns the copy taken after the last field build, or null before the first build finishes.
     */
    public JSONObject getReportSnapshot() {
        return primaryData;
    }

    private boolean isViewMode() {
        return pageReadMode;
    }

    /** Drops the computed values of the last build before the page's fields are built again. */
    private void resetFieldState() {
        repository.values.clear();
    }

    /** Removes the validation error from the row of a field whose value came back from a picker. */
    private void clearError(JSONObject field) {
        if (field != null && adapter != null) {
            int position = adapter.getData().getPosition(field.optString("_id"));
            if (position != -1) {
                adapter.getItem(position).remove("errorMessage");
            }
        }
    }

    /** A picker has answered, so the page no longer waits for it. */
    private void clearPendingField(JSONObject field) {
        busy = false;
    }

    /** The field definitions of this page, as the activity checks them for unsaved values. */
    public JSONArray getFieldsJson() {
        return dataSource.pageFields;
    }

    public WorkflowActionHandler getActionHandler() {
        return actionHandler;
    }

    /**
     * With GPS on, location rows are marked as fetching and a LocationTracker reports back to
     * onLocationChanged; with GPS off, the user is asked to turn location on.
     */
    private void fetchLocation() {
        if (isGpsEnabled(dataSource)) {
            setLocationInfo(getString(mobi.calrono.app.R.string.fetching_location));
            new LocationTracker(dataSource, this, "Location Field", true, dataSource.getAccountId()).startLocationUpdates();
            return;
        }
        showEnableLocationDialog();
    }

    /**
     * Done closes the dialog and asks LocationEnabler to check location settings with request 103;
     * Cancel only closes it.
     */
    private void showEnableLocationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(dataSource);
        View dialogView = getLayoutInflater().inflate(mobi.calrono.app.R.layout.alert_dialog, null);
        builder.setView(dialogView);
        TextView textView = (TextView) dialogView.findViewById(mobi.calrono.app.R.id.message);
        RelativeLayout cancelButton = (RelativeLayout) dialogView.findViewById(mobi.calrono.app.R.id.btn_cancel);
        RelativeLayout doneButton = (RelativeLayout) dialogView.findViewById(mobi.calrono.app.R.id.btDone);
        textView.setText(mobi.calrono.app.R.string.enable_location_alert);
        final AlertDialog create = builder.create();
        create.show();
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                create.dismiss();
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                create.dismiss();
                new LocationEnabler(dataSource).checkLocationSettings(103);
            }
        });
    }

    /**
     * Checks only the GPS provider; network location being on does not count.
     */
    public boolean isGpsEnabled(final Activity activity) {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);


        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Writes the same info text on every location row and redraws each one.
     */
    private void setLocationInfo(String info) {
        for (Integer integer : repository.locationIndexes) {
            int index = integer.intValue();
            AppHelper.put((JSONObject) adapter.getData().getFields().get(index), "info", info);
            adapter.notifyItemChanged(index);

        }
    }

    /**
     * Stamps a returned action with the current rule id, the user, the current time in the
     * activity's date format and the current stage. It records the action on the handler, then
     * submits the report with it, which for a save action only stores it locally.
     */
    public void onActionResult(JSONObject action) {
        if (action != null) {
            AppHelper.put(action, "ruleId", actionHandler.getCurrentRule().optString("_id"));
            AppHelper.put(action, "by", dataSource.getUserId());
            AppHelper.put(action, "at", dataSource.dateFormat.format(Calendar.getInstance().getTime()));
            AppHelper.put(action, "currentStageId", commentStore.getStageId());
            actionHandler.appendStageAction(action);
            submitReport(action);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case mobi.calrono.app.R.id.menu_discard:
                showDiscardDialog();
                break;
            case mobi.calrono.app.R.id.menu_import_report:
                // Import opens the first import source of the current stage.
                openImport(importSources.optJSONObject(0));
                break;
            case mobi.calrono.app.R.id.menu_item_comment:
                dataSource.openComments(dataSource.getAppId(), dataSource.getReport().optString("_id"), WorkflowUtils.isWorkflowClosed(dataSource.getReport()));
                break;
            case mobi.calrono.app.R.id.menu_item_done:
                onDone();
                break;
            case mobi.calrono.app.R.id.menu_item_more:
                buildMoreMenu(dataSource.findViewById(menuItem.getItemId()));
                showMoreMenu();
                break;
            case mobi.calrono.app.R.id.menu_save:
                getTargetFragment().onActivityResult(0, -1, null);
                dataSource.getSupportFragmentManager().popBackStack();

                break;
            case mobi.calrono.app.R.id.menu_submit:
                if (new FormValidator(dataSource).validate(adapter.getData().getFields(), dataSource.getWorkingReport())) {
                    getTargetFragment().onActivityResult(1, -1, null);
                    dataSource.getSupportFragmentManager().popBackStack();

                    break;
                } else {
                    adapter.notifyDataSetChanged();
                    break;
                }
            default:
                dataSource.navigateBack();
                break;
        }
        return true;
    }

    /**
     * True only when the app config has a validations object whose unique flag is set.
     */
    private boolean hasUniqueValidation() {
        return dataSource.getAppConfig().optJSONObject("validations") != null && dataSource.getAppConfig().optJSONObject("validations").optBoolean("unique");
    }

    /**
     * Stage setup is skipped for contacts and customers, and node setup runs only for editable
     * pages that are neither composite nor repeating; fieldId must already be known.
     */
    private void initPage() {
        if (!dataSource.appCode.equals("contacts") && !dataSource.appCode.equals("customers")) {
            commentStore.setCurrentStage(fieldId);
            importSources = commentStore.getImportSources();
        }
        if (!pageReadMode && !composite && !repeatingField) {
            initNodes();
        }
    }

    // Pushes the node this page edits onto the activity's node stack.
    private void initNodes() {
        // Any mode but create, outside go-to-page, acts only in edit mode. Contacts, customers and
        // reimbursements get a random node id with two copies of the report. Other apps continue
        // from the saved reports for the nodeId argument, or, when there are none, push the node
        // passed through ObjectStore, or the working report when it was loaded from the database.
        if (!workflowGoToPage && !dataSource.saveMode.equals("create")) {
            if (dataSource.saveMode.equals("edit")) {
                if (dataSource.appCode.equals("customers") || dataSource.appCode.equals("contacts") || dataSource.appCode.equals("reimbursements")) {
                    nodeEntry = new ArrayList<>();
                    nodeId = UUID.randomUUID().toString();
                    nodeEntry.add(AppHelper.toJsonObject(dataSource.getReport().toString()));
                    nodeEntry.add(AppHelper.toJsonObject(dataSource.getReport().toString()));
                    dataSource.pushNode(nodeId, nodeEntry);
                    dataSource.setCurrentNode(nodeId);
                    return;
                }
                JSONArray savedReports = dataSource.getDatabase().getSavedReports(dataSource.getReport(), args.getString("nodeId"));
                if (savedReports == null) {
                    if (ddDetails) {
                        dataSource.setReport((JSONObject) ObjectStore.get(dataSource.getIntent().getStringExtra("workingCopyUUID")));
                    }
                    nodeEntry = new ArrayList<>();
                    nodeId = args.getString("nodeId");
                    nodeEntry.add(new JSONObject());
                    if (!args.containsKey("get_report_from_db") || !args.getBoolean("get_report_from_db")) {
                        nodeEntry.add((JSONObject) ObjectStore.get(args.getString("nodeUUID")));
                    } else {
                        nodeEntry.add(dataSource.getWorkingReport());
                    }
                    dataSource.pushNode(nodeId, nodeEntry);
                    dataSource.setCurrentNode(nodeId);
                    return;
                }
                pushSavedReports(savedReports);
            }
        } else if (dataSource.getReport().length() != 0 && !workflowGoToPage) {
            if (importContact) {
                nodeEntry = new ArrayList<>();
                nodeId = UUID.randomUUID().toString();
                nodeEntry.add(AppHelper.toJsonObject(dataSource.getReport().toString()));
                nodeEntry.add(AppHelper.toJsonObject(dataSource.getReport().toString()));
                dataSource.pushNode(nodeId, nodeEntry);
                dataSource.setCurrentNode(nodeId);
                return;
            }
            pushSavedReports(null);
        } else {
            // Go-to-page loads and empty reports get a new node for the current user and stage,
            // whose random temporary_node_id is also its key.
            nodeEntry = new ArrayList<>();
            nodeId = UUID.randomUUID().toString();
            nodeEntry.add(new JSONObject());
            JSONObject node = new JSONObject();
            AppHelper.put(node, "user", FeedUtils.getUserInfo(dataSource, dataSource.getUserId()));
            AppHelper.put(node, "temporary_node_id", nodeId);
            AppHelper.put(node, "stageId", commentStore.getStageId());
            nodeEntry.add(node);
            dataSource.pushNode(nodeId, nodeEntry);
            dataSource.setCurrentNode(nodeId);
        }
    }

    /**
     * Without a list, saved reports are loaded for nodeId, or for the last leaf node when nodeId
     * is unset. Each saved report is pushed as its own node keyed by _id, or by temporary_node_id
     * when _id is empty. Each becomes current in turn, so the last one stays current.
     */
    private void pushSavedReports(JSONArray savedReports) {
        if (savedReports == null) {
            if (nodeId == null) {
                nodeId = dataSource.getReport().optJSONArray("leafNodes").optString(dataSource.getReport().optJSONArray("leafNodes").length() - 1);
            }
            savedReports = dataSource.getDatabase().getSavedReports(dataSource.getReport(), nodeId);
        }
        if (savedReports != null) {
            for (int i = 0; i < savedReports.length(); i++) {
                nodeEntry = new ArrayList<>();
                nodeEntry.add(savedReports.optJSONObject(i));
                nodeEntry.add(savedReports.optJSONObject(i));
                String id = savedReports.optJSONObject(i).optString("_id").equals("") ? savedReports.optJSONObject(i).optString("temporary_node_id") : savedReports.optJSONObject(i).optString("_id");
                nodeId = id;
                dataSource.pushNode(id, nodeEntry);
                dataSource.setCurrentNode(nodeId);
            }
        }
    }

    /**
     * A user target is copied to "to" as that user's _id. The payload gets a one-item stageActions
     * array, while the working report's stageActions is set to the action object itself.
     */
    private JSONObject attachStageAction(JSONObject payload, JSONObject stageAction) {
        if (stageAction.has("user")) {
            AppHelper.put(stageAction, "to", stageAction.optJSONObject("user").optString("_id"));
        }
        JSONArray stageActions = new JSONArray();
        stageActions.put(stageAction);
        AppHelper.put(payload, "stageActions", stageActions);
        AppHelper.put(dataSource.getWorkingReport(), "stageActions", stageAction);
        return payload;
    }

    /**
     * A ContactListFragment target hears of a created report with code 11 and its JSON.
     */
    private void notifyReportCreated(JSONObject report) {
        if (getTargetFragment() != null && (getTargetFragment() instanceof ContactListFragment)) {
            Intent intent = new Intent();
            intent.putExtra("report", report.toString());
            getTargetFragment().onActivityResult(11, -1, intent);
        }
    }

    /**
     * A ContactListFragment target hears of an updated report with code 12 and its JSON.
     */
    private void notifyReportUpdated(JSONObject report) {
        if (getTargetFragment() != null && getTargetFragment() instanceof ContactListFragment) {
            Intent intent = new Intent();
            intent.putExtra("report", report.toString());
            getTargetFragment().onActivityResult(12, -1, intent);
        }
    }

    /**
     * Confirming sends code 2 with discard set to the target fragment, closes the shared FeedUtils
     * dialog and pops this page.
     */
    private void showDeleteClaimDialog() {
        FeedUtils.showConfirmDialog(dataSource, getString(mobi.calrono.app.R.string.delete_claim), mobi.calrono.app.R.drawable.icon_discard_header, ContextCompat.getColor(dataSource.getApplicationContext(), mobi.calrono.app.R.color.logout_header), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("discard", true);
                getTargetFragment().onActivityResult(2, -1, intent);
                FeedUtils.dialog.dismiss();
                dataSource.getSupportFragmentManager().popBackStack();

            }
        });
    }

    /**
     * Same confirm flow as deleting a claim, with the delete-report message.
     */
    private void showDiscardDialog() {
        FeedUtils.showConfirmDialog(dataSource, getString(mobi.calrono.app.R.string.sure_to_delete_report), mobi.calrono.app.R.drawable.icon_discard_header, ContextCompat.getColor(dataSource.getApplicationContext(), mobi.calrono.app.R.color.logout_header), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("discard", true);
                getTargetFragment().onActivityResult(2, -1, intent);
                FeedUtils.dialog.dismiss();
                dataSource.getSupportFragmentManager().popBackStack();

            }
        });
    }

    /**
     * Opens the dropdown picker for an import source. Its conditions become a filter query over
     * the report and page stack, sent only when not blank. The pick comes back as REQUEST_DROPDOWN
     * and is handled like any dropdown answer.
     */
    private void openImport(JSONObject source) {
        Intent intent = new Intent(dataSource, DropdownActivity.class);
        intent.putExtra("appData", source.toString());
        intent.putExtra("appId", dataSource.getAppId());
        intent.putExtra("app_name", dataSource.getAppName());
        intent.putExtra("accountId", dataSource.getAccountId());
        intent.putExtra("userId", dataSource.getUserId());
        if (source.optJSONArray("conditions") != null) {
            String filterQuery = new OfflineReportMapper().buildFilterClause(source.optJSONArray("conditions"), dataSource.getReport(), dataSource.pageStack);
            if (filterQuery != null && !filterQuery.trim().equals("")) {
                intent.putExtra("filter_query_values", filterQuery);
            }
        }
        startActivityForResult(intent, REQUEST_DROPDOWN);
    }

    /**
     * The dialog targets this fragment with request 104, so its answer reaches the reject branch
     * of onActivityResult.
     */
    private void showRejectDialog() {
        RejectReasonDialog rejectReasonDialog = new RejectReasonDialog();
        rejectReasonDialog.setTargetFragment(this, 104);
        rejectReasonDialog.show(dataSource.getSupportFragmentManager(), rejectReasonDialog.getTag());
    }

    /**
     * Either fine or coarse permission is enough; otherwise fine location is requested with code
     * 102 and false is returned.
     */
    private boolean hasLocationPermission() {
        if (ContextCompat.checkSelfPermission(dataSource, "android.permission.ACCESS_FINE_LOCATION") == 0 || ContextCompat.checkSelfPermission(dataSource, "android.permission.ACCESS_COARSE_LOCATION") == 0) {
            return true;
        }
        requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 102);
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 179 && grantResults.length > 0 && grantResults[0] == 0) {
            pickContact(179);
        } else if (requestCode == 177) {
            if (grantResults.length <= 0 || grantResults[0] != 0) {
                setLocationInfo(getString(mobi.calrono.app.R.string.permission_denied));
            } else {
                fetchLocation();
            }
        } else if (grantResults.length > 0 && grantResults[0] == 0) {
            if (requestCode != 102) {
                if (requestCode == 180) {
                    FeedUtils.pickImages(this, REQUEST_IMAGE_PICK);
                }
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        View currentFocus = dataSource.getCurrentFocus();
        if (currentFocus != null) {
            ((InputMethodManager) dataSource.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
        try {
            dataSource.getAppBar().setNavigationIcon(ContextCompat.getDrawable(dataSource, mobi.calrono.app.R.drawable.ic_arrow_back_24px));
            setupTitleClick();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLocationChanged(final Location location) {
        new TaskRunner().execute(new BackgroundTask<JSONObject, Void>() {
            @Override
            public void onError(Throwable throwable) {
                applyLocation(null, location);
            }

            @Override
            public JSONObject doWork(Void... params) {
                return CalronoHelper.getAddress(new Geocoder(getContext(), Locale.getDefault()), location.getLatitude(), location.getLongitude());
            }

            @Override
            public void onResult(JSONObject address) {
                applyLocation(address, location);
            }
        }, new Void[0]);
    }

    @Override
    public void onAttendanceChanged(LocationData locationData) {

    }

}
