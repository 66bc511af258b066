/*
 * Turns a page's JSON field definitions and a stored record node into the flat list of JSON items
 * a field screen displays, and also builds summary card rows for linked records. buildFields
 * resets the item list, puts workflow comments from parent nodes first, and then calls
 * buildFieldList. buildFieldList writes default values into the activity's current node, picks a
 * view holder for each field by its type, and lets that holder append the items. It then records
 * which items are formulas or current-location fields, links visibility dependencies, and appends
 * an empty placeholder at the end. The item list, the id lookup, the dependents map and the index
 * sets are shared state that later calls and the screen read. Dropdown option requests run in the
 * background and store their results in the offline database; nothing is returned to the caller.
 */
package mobi.calrono.appsv2;

import android.content.Context;
import android.view.View;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.feeds.HttpRequestTask;
import mobi.calrono.app.feeds.PostCallback;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.AppUtils;
import mobi.calrono.app.util.NumberFormatHelper;
import mobi.calrono.app.workflowmeta.WorkflowUtils;
import mobi.calrono.appsv2.dropdowncallbacks.DropdownFieldChecker;
import mobi.calrono.appsv2.fieldholders.AddressFieldHolder;
import mobi.calrono.appsv2.fieldholders.ApiFieldViewHolder;
import mobi.calrono.appsv2.fieldholders.AppFieldViewHolder;
import mobi.calrono.appsv2.fieldholders.BaseFieldViewHolder;
import mobi.calrono.appsv2.fieldholders.BookingFieldHolder;
import mobi.calrono.appsv2.fieldholders.CompositeFieldHolder;
import mobi.calrono.appsv2.fieldholders.DataFetchHolder;
import mobi.calrono.appsv2.fieldholders.DateFieldHolder;
import mobi.calrono.appsv2.fieldholders.DropdownFieldHolder;
import mobi.calrono.appsv2.fieldholders.DropdownFieldViewHolder;
import mobi.calrono.appsv2.fieldholders.EditableFieldsFragment;
import mobi.calrono.appsv2.fieldholders.EmptyFieldHolder;
import mobi.calrono.appsv2.fieldholders.FormulaViewHolder;
import mobi.calrono.appsv2.fieldholders.InlineCheckboxHolder;
import mobi.calrono.appsv2.fieldholders.InlineRadioHolder;
import mobi.calrono.appsv2.fieldholders.InventoryFieldHolder;
import mobi.calrono.appsv2.fieldholders.LocationFieldHolder;
import mobi.calrono.appsv2.fieldholders.MediaFieldHolder;
import mobi.calrono.appsv2.fieldholders.MonitorHolder;
import mobi.calrono.appsv2.fieldholders.NumericFormulaViewHolder;
import mobi.calrono.appsv2.fieldholders.RatingViewHolder;
import mobi.calrono.appsv2.fieldholders.ScannerFieldHolder;
import mobi.calrono.appsv2.fieldholders.SectionBreakViewHolder;
import mobi.calrono.appsv2.fieldholders.TextFieldHolder;
import mobi.calrono.appsv2.fieldholders.TravelCardsHolder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the state of one build: the item list that view holders append to, field definitions keyed
 * by id, visibility dependents, and the index sets the screen reads once the build is done.
 */
public class FieldListBuilder extends StageValues {

    /**
     * Activity that supplies the current node, the report, the page stack, app metadata and
     * visibility evaluation to every method here.
     */
    WorkflowActivity form;

    public FieldValueConverter fetcher;
    /**
     * Resolver in "data_fetch" mode; applyRepeatingDefault uses it, and applyProfileLabels uses it
     * for the name value.
     */
    public WorkflowFieldResolver fieldResolver;

    /**
     * Turns a source array into repeating rows for applyRepeatingDefault.
     */
    FormulaCalculator repeatHelper;
    public HashMap<String, String> values = new HashMap<>();
    /**
     * Output list. buildFields creates it, and addWorkflowComments, the view holders and
     * buildFieldList append to it, so buildFieldList needs buildFields to have run first.
     */
    ArrayList<JSONObject> items;
    private String pageId;
    boolean readOnly = false;
    /**
     * Positions in items of formula items that are not data-fetch rows. These positions are only
     * valid until items is changed again.
     */
    public HashSet<Integer> formulaIndexes = new HashSet<>();
    public boolean formulaPresent;
    /**
     * Positions in items of current-location fields, taken after every holder has appended its
     * items.
     */
    public HashSet<Integer> locationIndexes = new HashSet<>();
    /**
     * Maps the _id of a field named in a visibility condition to the set of fields whose
     * visibility depends on it.
     */
    public HashMap<String, Set<JSONObject>> dependents;
    /**
     * A blank View created on the activity and handed to every holder constructor in createField.
     */
    View anchorView;
    /**
     * Field definitions keyed by the _id they had before processItems adds any subIndex prefix.
     * The stored object is the same one that later gets the prefixed id.
     */
    public HashMap<String, JSONObject> fieldsById;

    /**
     * When true, defaults, visibility linking and disabling are skipped, and holders receive
     * onCompleteAction with stage-matched data.
     */
    public boolean summaryMode;

    /**
     * When true and not in summary mode, buildFieldList sets disabled=true on every item,
     * including comments and holder output.
     */
    boolean disabledAll = false;

    /** Value for the name field of a new record, e.g. the text that was searched before creating it. */
    String defaultName;

    /**
     * The mode flag becomes summaryMode. Both resolvers kept in fields use "data_fetch", and the
     * dependents and field lookup maps start empty.
     */
    public FieldListBuilder(WorkflowActivity form, boolean mode, boolean disabledAll) {
        this.form = form;
        fetcher = new FieldValueConverter("data_fetch");
        fieldResolver = new WorkflowFieldResolver("data_fetch");
        new WorkflowFieldResolver("field_copy", form.pageStack);
        // A single detached View is enough, because it is only passed to holder constructors and
        // never added to a layout here.
        anchorView = new View(form);
        summaryMode = mode;
        dependents = new HashMap<>();
        fieldsById = new HashMap<>();
        repeatHelper = new FormulaCalculator();
        this.disabledAll = disabledAll;
    }

    public boolean isFormulaPresent() {
        return formulaPresent;
    }

    /**
     * Builds one card per stage. Customer and contact apps get "dd_cc" cards filled by
     * applyProfileLabels; other apps get "dd_wf" cards filled by applyStageLabels. One
     * "summary_fields" resolver is shared across all stages. With three stages the cards get
     * indexes 0, 1 and 2, and only index 2 has isLastItem=true. A null or empty stages array gives
     * an empty result.
     */
    public JSONArray buildSummaryFields(JSONObject linked, JSONArray stages, String subType) {
        JSONObject summaryFields = linked.optJSONObject("summary_fields");
        JSONArray summaryItems = new JSONArray();
        if (stages != null && stages.length() > 0) {
            WorkflowFieldResolver profileResolver = new WorkflowFieldResolver("summary_fields");
            for (int i = 0; i < stages.length(); i++) {
                JSONObject summaryField = null;
                if (linked.optString("app_code").equals("customers") || linked.optString("app_code").equals("contacts")) {
                    summaryField = buildCustomerCard(linked, i, subType, stages.optJSONObject(i));
                    summaryField = applyProfileLabels(summaryField, stages.optJSONObject(i), summaryFields, profileResolver);
                    CalronoHelper.putSafe(summaryField, "isLastItem", i == stages.length() - 1);
                } else {
                    summaryField = buildWorkflowCard(linked, i, subType, stages.optJSONObject(i));
                    summaryField = applyStageLabels(summaryField, stages.optJSONObject(i), summaryFields, profileResolver);
                    CalronoHelper.putSafe(summaryField, "isLastItem", i == stages.length() - 1);
                }
                summaryItems.put(summaryField);
            }
        }
        return summaryItems;
    }

    /**
     * Builds a single-stage version of buildSummaryFields. Position -1 leaves out the index, and
     * isLastItem is never set. A null stage gives an empty array.
     */
    public JSONArray buildSummaryField(JSONObject linked, JSONObject stage, String subType) {
        JSONObject summaryFields = linked.optJSONObject("summary_fields");
        JSONArray summaryItems = new JSONArray();
        WorkflowFieldResolver profileResolver = new WorkflowFieldResolver("summary_fields");
        if (stage != null) {
            JSONObject summaryFieldItem = null;
            if (linked.optString("app_code").equals("customers") || linked.optString("app_code").equals("contacts")) {
                summaryFieldItem = buildCustomerCard(linked, -1, subType, stage);
                summaryFieldItem = applyProfileLabels(summaryFieldItem, stage, summaryFields, profileResolver);
            } else {
                summaryFieldItem = buildWorkflowCard(linked, -1, subType, stage);
                summaryFieldItem = applyStageLabels(summaryFieldItem, stage, summaryFields, profileResolver);
            }
            summaryItems.put(summaryFieldItem);
        }
        return summaryItems;
    }


    public void setDefaultName(String defaultName) {
        this.defaultName = defaultName;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }




    /**
     * Evaluates the left and right formulas of the linked page's monitor over every data row and
     * stores each sum as a string in the holder's value map, under that side's _id. Rows come from
     * the item's dataFetchData if present; otherwise they come from a page-stack entry keyed by
     * the item's id. With a stack of size 4, a monitor item reads entry 3 and any other item reads
     * entry 2. Nothing happens when no rows are found or no monitor exists.
     */
    public void applyFormulaValues(JSONObject item, EditableFieldsFragment holder, boolean monitorItem) {
        int index = monitorItem ? 1 : 2;
        JSONArray dataArray;
        if (item.optJSONArray("dataFetchData") != null) {
            dataArray = item.optJSONArray("dataFetchData");
        } else {
            dataArray = ((JSONObject) form.pageStack.get(form.pageStack.size() - index)).optJSONArray(item.optString("_id"));
        }
        if (dataArray == null) {
            return;
        }
        JSONObject monitor = form.getMonitorsForPage(item.optString(AppConstants.appIdKey), item.optString("linked_page"));
        if (monitor != null) {
            if (monitor.optJSONObject("left") != null && monitor.optJSONObject("left").optJSONArray("formula") != null && monitor.optJSONObject("left").optJSONArray("formula").length() > 0) {
                double result = evaluateFormula(monitor.optJSONObject("left").optJSONArray("formula"), dataArray);
                holder.repository.values.remove(monitor.optJSONObject("left").optString("_id"));
                // new BigDecimal(double) keeps the exact binary value of the sum, so a result such
                // as 0.1 is stored as its full decimal expansion rather than "0.1".
                holder.repository.values.put(monitor.optJSONObject("left").optString("_id"), new BigDecimal(result).toString());
            }

            if (monitor.optJSONObject("right") != null && monitor.optJSONObject("right").optJSONArray("formula") != null && monitor.optJSONObject("right").optJSONArray("formula").length() > 0) {
                double result = evaluateFormula(monitor.optJSONObject("right").optJSONArray("formula"), dataArray);
                holder.repository.values.remove(monitor.optJSONObject("right").optString("_id"));
                holder.repository.values.put(monitor.optJSONObject("right").optString("_id"), new BigDecimal(result).toString());
            }
        }
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * Collects each participant's "user" object into a "user" item, skipping participants that
     * have none. Each user is copied by reparsing its JSON. hideManualBreaks hides such items when
     * they sit at the end of the list.
     */
    public JSONObject createUserItem(JSONArray participants) {
        JSONObject userInfo = new JSONObject();
        JSONArray users = new JSONArray();
        for (int i = 0; i < participants.length(); i++) {
            JSONObject user = participants.optJSONObject(i).optJSONObject("user");
            if (user != null)
                users.put(CalronoHelper.parseJson(user.toString()));
        }
        CalronoHelper.putSafe(userInfo, "type", "user");
        CalronoHelper.putSafe(userInfo, "users", users);
        return userInfo;
    }

    public void loadDropdownOptions(Context context, JSONObject item, String accountid) {
        fetchDropdownOptions(context, item, accountid);
    }

    /**
     * Only unconditioned system dropdowns and multi-selects are fetched ahead of time. Those with
     * a conditions array are left alone here.
     */
    public void fetchSystemDropdownIfNeeded(Context context, JSONObject item, String accountId) {
        if ((item.optString("type").equals("dd") || item.optString("type").equals("multiSelect")) && item.optString("source").equals("system")) {
            if (item.optJSONArray("conditions") == null) {
                fetchSystemDropdownOptions(context, item, accountId);
            }
        }
    }

    /**
     * Posts the source app, display field and dropdown id to the options endpoint. On HTTP 200
     * with success=true, it saves the options array as a string, keyed by the item's appId (or
     * "appid" when appId is missing) and its _id. Any other response stores nothing, and the
     * result arrives only through the callback.
     */
    private void fetchSystemDropdownOptions(Context context, JSONObject item, String accountId) {
        String url = AppConstants.baseUrl + "calrono/get-dropdown-options/";
        JSONObject params = new JSONObject();
        CalronoHelper.putSafe(params, AppConstants.sourceAppKey, item.optString("source_id"));
        CalronoHelper.putSafe(params, "fieldId", item.optString("display_field_id"));
        CalronoHelper.putSafe(params, "dd_id", item.optString("_id"));
        CalronoHelper.putSafe(params, "sourceType", item.optString("source"));
        CalronoHelper.putSafe(params, "view", "dd");
        JSONObject request = new JSONObject();
        CalronoHelper.putSafe(request, "data", params);
        CalronoHelper.putSafe(request, "url", url);
        new HttpRequestTask(context, (response, statusCode) -> {
            if (statusCode == 200) {
                JSONObject responseJson = CalronoHelper.parseJson(response);
                if (responseJson.optBoolean("success")) {
                    JSONArray options = responseJson.optJSONArray("options");
                    AppDatabase.getInstance(context).saveOfflineDropdownData(options.toString(), item.optString("appId", item.optString("appid")), item.optString("_id"));
                }
            }
        }, 2, accountId).execute(new JSONObject[]{request});
    }

    /**
     * Requests options for any dropdown source and caches the raw "options" string under the
     * item's appId and _id. This happens only on HTTP 200 with success=true.
     */
    private void fetchDropdownOptions(Context context, JSONObject item, String accountId) {
        JSONObject params = new JSONObject();
        CalronoHelper.putSafe(params, "appId", item.optString("source_id"));
        CalronoHelper.putSafe(params, "view", "dd");
        CalronoHelper.putSafe(params, "sourceType", item.optString("source"));
        CalronoHelper.putSafe(params, "dd_id", item.optString("_id"));
        // This second put under "appId" replaces the source id set above, so the request carries
        // the item's own appId. The source id is sent only under the source-app key.
        CalronoHelper.putSafe(params, "appId", item.optString("appId"));
        CalronoHelper.putSafe(params, AppConstants.sourceAppKey, item.optString("source_id"));
        JSONObject request = new JSONObject();
        CalronoHelper.putSafe(request, "url", AppConstants.baseUrl + "calrono/get-dropdown-options/");
        CalronoHelper.putSafe(request, "data", params);
        new HttpRequestTask(context, new PostCallback() {
            @Override
            public void onResult(String response, int statusCode) {
                if (statusCode == 200) {
                    JSONObject responseJson = CalronoHelper.parseJson(response);
                    if (responseJson.optBoolean("success")) {
                        AppDatabase.getInstance(context).saveOfflineDropdownData(responseJson.optString("options"), item.optString("appId"), item.optString("_id"));
                    }
                }
            }
        }, 2, accountId).execute(new JSONObject[]{request});
    }

    /**
     * Turns fieldItem itself into a data-fetch sub-row: it takes the parent field's label, formats
     * the row's address as its text, and appends it to the caller's list.
     */
    public void addDataFetchSub(ArrayList<JSONObject> filterItems, JSONObject field, JSONObject fieldItem) {
        CalronoHelper.putSafe(fieldItem, "sub_type", "dataFetchSub");
        CalronoHelper.putSafe(fieldItem, "lbl", field.optString("lbl"));
        CalronoHelper.putSafe(fieldItem, "text", WorkflowActivity.formatFullAddress(fieldItem));
        CalronoHelper.putSafe(fieldItem, "dataFetchSub", field.optBoolean("dataFetchSub"));
        filterItems.add(fieldItem);
    }

    /**
     * Fills repeatingDataObj in place as a row of a repeating field. A fresh random _id is
     * assigned on every call, so ids differ between rebuilds. The row type depends on whether the
     * parent displays as a grid or a list.
     */
    public JSONObject buildRepeatingItem(JSONObject field, JSONObject repeatingDataObj, int subIndex) {
        CalronoHelper.putSafe(repeatingDataObj, "_id", UUID.randomUUID().toString());
        CalronoHelper.putSafe(repeatingDataObj, "parentId", field.optString("_id"));
        CalronoHelper.putSafe(repeatingDataObj, "position", subIndex);
        CalronoHelper.putSafe(repeatingDataObj, "type", field.optString("displayType").equals("grid") ? "repeatingFieldGridItem" : "repeatingFieldListItem");
        CalronoHelper.putSafe(repeatingDataObj, "linked_page", field.optString("linked_page"));
        CalronoHelper.putSafe(repeatingDataObj, "disabled", field.optBoolean("disabled", false));
        return repeatingDataObj;
    }

    public ArrayList<JSONObject> buildFieldList(JSONArray inputItems, JSONObject sourceNode, String dataFetchSub, String subIndex) {
        if (sourceNode != null) {
            // Defaults are written into the current node for every input item before any holder
            // runs, so holders see them. Summary mode only shows stored data, so it skips this
            // step.
            if (!summaryMode) {
                for (int j = 0; j < inputItems.length(); j++) {
                    applyDefaults(inputItems.optJSONObject(j));
                }
            }
            processItems(inputItems, sourceNode, dataFetchSub, subIndex);
            // Walks every item, including workflow comments and all rows the holders appended, not
            // only the input definitions.
            for (int i = 0; i < items.size(); i++) {
                if (!summaryMode) {
                    linkVisibilityDependencies(items.get(i));
                    if (disabledAll) {
                        CalronoHelper.putSafe(items.get(i), "disabled", disabledAll);
                    }
                }
                // formulaOnFly always counts as a formula. A plain formula counts unless it came
                // from a data fetch, because data-fetch formulas already hold fetched values. For
                // example, a "formula" item with sub_type dataFetchSub falls through to the branch
                // below and is not indexed as a formula.
                if (!items.get(i).optString("type").equals("formulaOnFly") && (!items.get(i).optString("type").equals("formula")
                        || items.get(i).optBoolean("dataFetchSub")
                        || items.get(i).optString("sub_type").equals("dataFetchSub"))) {
                    if (items.get(i).optString("type").equals("autoIncrement")
                            && !items.get(i).optString("sub_type").equals("dataFetchSub")) {
                        // Creates an empty object under the auto-increment field's id only when
                        // the current node has no such key, so an existing value is left
                        // untouched.
                        if (!form.getCurrentNode().has(items.get(i).optString("_id"))) {
                            CalronoHelper.putSafe(form.getCurrentNode(), items.get(i).optString("_id"), new JSONObject());
                        }
                    } else if (isCurrentLocation(items.get(i))) {
                        locationIndexes.add(i);
                    }
                } else {
                    formulaPresent = true;
                    formulaIndexes.add(i);
                }
            }
        }
        // Trailing manual breaks are hidden before the placeholder is appended; otherwise the
        // placeholder would be the last item and stop the backward scan right away.
        hideManualBreaks();
        // Only a top-level build, with no data-fetch marker, ends with the empty placeholder.
        // Nested data-fetch builds add none.
        if (dataFetchSub == null || dataFetchSub.equals("")) {
            items.add(emptyFieldItem());
        }
        return items;
    }

    /**
     * Starts a fresh list, so earlier results are dropped. Workflow comments are added first so
     * they come before the fields.
     */
    public ArrayList<JSONObject> buildFields(JSONArray inputItems, JSONObject sourceNode, String dataFetchSub) {
        items = new ArrayList<>();
        addWorkflowComments(sourceNode);
        return buildFieldList(inputItems, sourceNode, dataFetchSub, "");
    }

    /**
     * For each parent of the node, looks for the stage action whose _id equals the node's
     * sourceStageActionId and adds a copy of it as a "workflowComment" item. The copy records the
     * parent's user, the parent stage's label, the parent's date, and the user the current node is
     * assigned to. It returns at once when there is no node, no report, or no nodes map.
     */
    private void addWorkflowComments(JSONObject node) {
        if (node == null || form.getReport() == null || form.getReport().optJSONObject("nodes") == null)
            return;
        JSONObject nodeJson;
        JSONArray parents = node.optJSONArray("parents");
        if (parents != null && parents.length() > 0) {
            for (int i = 0; i < parents.length(); i++) {
                nodeJson = form.getReport().optJSONObject("nodes").optJSONObject(parents.optString(i));
                if (nodeJson != null) {
                    if (nodeJson.optJSONArray("stageActions") != null) {
                        for (int j = 0; j < nodeJson.optJSONArray("stageActions").length(); j++) {
                            JSONObject action = nodeJson.optJSONArray("stageActions").optJSONObject(j);
                            if (action != null && node.optString("sourceStageActionId").equals(action.optString("_id"))) {
                                JSONObject comment = CalronoHelper.parseJson(action.toString());
                                CalronoHelper.putSafe(comment, "type", "workflowComment");
                                CalronoHelper.putSafe(comment, "by", nodeJson.optJSONObject("user"));
                                CalronoHelper.putSafe(comment, "stageName", WorkflowUtils.getLabelForId(form.getAppJson().optJSONArray("stages"), nodeJson.optString("stageId")));
                                CalronoHelper.putSafe(comment, "createdAt", nodeJson.optString("date"));
                                CalronoHelper.putSafe(comment, "assigned_to", node.optJSONObject("user"));
                                items.add(comment);
                            }
                        }
                    }
                }
            }
        }
    }

    private void processItems(JSONArray inputItems, JSONObject report, String associateRegId, String subIndex) {
        for (int i = 0; i < inputItems.length(); i++) {
            // Each field gets its own deep copy, so one holder's changes to the record cannot
            // affect the original or the next field.
            JSONObject reportCopy = CalronoHelper.parseJson(report.toString());//We need copy of original stored data
            BaseFieldViewHolder viewHolder = null;
            JSONObject sourceItem = inputItems.optJSONObject(i);
            if (sourceItem == null || reportCopy == null)
                continue;
            // The lookup key is taken before the prefixing below. With subIndex "2" and id "abc",
            // the key stays "abc" while the item's _id becomes "2.abc".
            fieldsById.put(sourceItem.optString("_id"), sourceItem);
            CalronoHelper.putSafe(sourceItem, "_id", (subIndex.equals("") ? sourceItem.optString("_id") : subIndex + "." + sourceItem.optString("_id")));
            if(associateRegId.equals("dataFetchSub"))
            {
                CalronoHelper.putSafe(sourceItem, "dataFetchSub", true);
            }
            viewHolder = createField(sourceItem, reportCopy);

            // API-fetched fields other than dataFetch are added directly as data-fetch sub-rows.
            // The holder created above is not called for them.
            if (!sourceItem.optString("type").equals("dataFetch") && sourceItem.optBoolean("api_fetch")) {
                CalronoHelper.putSafe(sourceItem, "sub_type", "dataFetchSub");
                items.add(sourceItem);
            } else if (summaryMode) {
                // In summary mode, fields that depend on the sender are evaluated at once, and
                // hidden ones are left out of the list completely.
                if (hasSenderCondition(sourceItem)) {
                    form.evaluateVisibility(sourceItem, items);
                    if (sourceItem.optBoolean("hidden")) {
                        continue;
                    }
                }
                /*Take the correct data according to stage*/
                if ((reportCopy.optString("stageId").equals("") || !reportCopy.optString("stageId").equals(sourceItem.optString("stage_id"))) && reportCopy.has("nodes") && reportCopy.optJSONObject("nodes") != null) {
                    JSONObject stageItem = form.findLatestStageNode(form.getReport(), sourceItem.optString("stage_id"));
                    viewHolder.onCompleteAction(this, items, sourceItem, associateRegId, stageItem != null ? stageItem : reportCopy);
                } else {
                    viewHolder.onCompleteAction(this, items, sourceItem, associateRegId, reportCopy);
                }
            } else if (sourceItem.optBoolean("repeating")) {
                // Repeating fields go through onAssignAction and all other editable fields through
                // onSubmitAction. Each holder appends its own items to the shared list.
                viewHolder.onAssignAction(this, items, sourceItem, associateRegId, reportCopy);
            } else {
                viewHolder.onSubmitAction(this, items, sourceItem, associateRegId, reportCopy);
            }
        }
    }

    /**
     * True as soon as any visibility condition refers to the sender or the sender node. No
     * conditions gives false.
     */
    private boolean hasSenderCondition(JSONObject originalItem) {
        JSONArray conditions = originalItem.optJSONArray("visibilityConditions");
        if (conditions != null) {
            for (int i = 0; i < conditions.length(); i++) {
                JSONObject condition = conditions.optJSONObject(i);
                if (condition.optString("fieldType").equals("sender")) {
                    return true;
                } else if (condition.optString("fieldType").equals("senderNode")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds one display row per stage from the api_display keys. By position, entry 0 fills
     * leftTopVal, entry 1 fills leftMiddleVal and entry 2 fills leftBottomVal. An entry whose key
     * is missing from the stage leaves its slot empty but keeps its position. For example, with
     * keys [name, city, phone, email], email is never shown. The last row is flagged isLastItem.
     */
    public JSONArray buildApiDisplayRows(JSONObject sourceItem, JSONArray stages) {
        JSONArray summaries = new JSONArray();
        JSONArray fieldsToDisplay = sourceItem.optJSONArray("api_display");
        if (fieldsToDisplay != null && fieldsToDisplay.length() > 0 && stages != null) {
            for (int i = 0; i < stages.length(); i++) {
                JSONObject stage = stages.optJSONObject(i);
                JSONObject stateNode = new JSONObject();
                for (int j = 0; j < fieldsToDisplay.length(); j++) {
                    if (stage.opt(fieldsToDisplay.optJSONObject(j).optString("key")) != null) {
                        switch (j) {
                            case 1:
                                CalronoHelper.putSafe(stateNode, "leftMiddleVal", stage.optString(fieldsToDisplay.optJSONObject(j).optString("key")));
                                break;
                            case 2:
                                CalronoHelper.putSafe(stateNode, "leftBottomVal", stage.optString(fieldsToDisplay.optJSONObject(j).optString("key")));
                                break;
                            case 0:
                                CalronoHelper.putSafe(stateNode, "leftTopVal", stage.optString(fieldsToDisplay.optJSONObject(j).optString("key")));
                                break;

                        }
                        // The early exit happens only once entry 2 was found. Later entries are
                        // still visited but match no case, so they add nothing either way.
                        if (j == 2)
                            break;
                    }
                }
                summaries.put(stateNode);
            }
        }

        //For last field boolean
        if(summaries.length()>0){
            CalronoHelper.putSafe(summaries.optJSONObject(summaries.length() - 1), "isLastItem", true);
        }
        return summaries;
    }

    public WorkflowActivity getPage() {
        return form;
    }

    public String getPageId() {
        return pageId;
    }



    /**
     * A "fieldEmpty" marker that buildFieldList appends at the end of a top-level list.
     */
    private JSONObject emptyFieldItem() {
        JSONObject placeholder = new JSONObject();
        CalronoHelper.putSafe(placeholder, "type", "fieldEmpty");
        return placeholder;
    }


    /**
     * Returns the second page-stack entry whenever the stack is non-empty, ignoring the argument.
     * The argument is returned only when there is no stack or it is empty.
     */
    public JSONObject resolveSourceObject(JSONObject sourceObject) {
        sourceObject = getPage().pageStack != null && getPage().pageStack.size() > 0 ? (JSONObject) getPage().pageStack.get(1) : sourceObject;
        return sourceObject;
    }

    //Card item for customers and contacts
    public JSONObject buildCustomerCard(JSONObject linkedPageJson, int position, String pageType, JSONObject stage) {
        JSONObject cardObject = new JSONObject();
        if (linkedPageJson.optString("type").equals("dd"))
            CalronoHelper.putSafe(cardObject, "dd", true);
        CalronoHelper.putSafe(cardObject, "type", "dd_cc");
        CalronoHelper.putSafe(cardObject, "parentId", linkedPageJson.optString("_id"));
        if (position != -1)
            CalronoHelper.putSafe(cardObject, "index", position);

        if (pageType.equals("dataFetchSub")) {
            CalronoHelper.putSafe(cardObject, "dataFetchData", stage);
        }
        return cardObject;
    }

    //Card item for workflow apps
    public JSONObject buildWorkflowCard(JSONObject linkedPageJson, int position, String pageType, JSONObject stage) {
        JSONObject cardObject = new JSONObject();
        if (linkedPageJson.optString("type").equals("dd"))
            CalronoHelper.putSafe(cardObject, "dd", true);
        CalronoHelper.putSafe(cardObject, "type", "dd_wf");
        CalronoHelper.putSafe(cardObject, "parentId", linkedPageJson.optString("_id"));
        if (position != -1)
            CalronoHelper.putSafe(cardObject, "index", position);
        if (pageType.equals("dataFetchSub")) {
            CalronoHelper.putSafe(cardObject, "dataFetchData", stage);
        }
        return cardObject;
    }

    /**
     * Uses the activity's own summary fields when the item links to the same app. Otherwise it
     * looks up the summary fields by the other app's id and the linked page.
     */
    public JSONObject resolveLinkedPage(JSONObject baseItem) {
        if (getPage().getAppId().equals(baseItem.optString(AppConstants.appIdKey)))
            return getPage().getSummaryFields(baseItem.optString("linked_page"));
        else
            return getPage().getSummaryFieldsForPage(baseItem.optString(AppConstants.appIdKey), baseItem.optString("linked_page"));
    }

    /**
     * Fills up to three label/value slots. Each label comes from the field definition. Each value
     * is resolved against the latest node of the field's stage, or stageItem itself, and then
     * formatted for the account. A slot missing from summaryFields stays unset.
     */
    public JSONObject applyStageLabels(JSONObject summaryFieldItem, JSONObject stageItem, JSONObject summaryFields, WorkflowFieldResolver fieldResolver) {
        Object valueObj;
        if (summaryFields != null) {
            if (summaryFields.optJSONObject("leftTopLbl") != null) {
                JSONObject fieldJson = summaryFields.optJSONObject("leftTopLbl");
                CalronoHelper.putSafe(summaryFieldItem, "leftTopLbl", BaseFieldViewHolder.getLabel(fieldJson));
                valueObj = fieldResolver.getFieldValue(fieldJson, form.findLatestNodeOrSelf(stageItem, fieldJson.optString("stage_id")));
                CalronoHelper.putSafe(summaryFieldItem, "leftTopVal", NumberFormatHelper.formatValue(fieldJson, valueObj.toString(), form.getAccountId()).toString());
            }

            if (summaryFields.optJSONObject("leftMiddleLbl") != null) {
                JSONObject fieldJson = summaryFields.optJSONObject("leftMiddleLbl");
                CalronoHelper.putSafe(summaryFieldItem, "leftMiddleLbl", BaseFieldViewHolder.getLabel(fieldJson));
                valueObj = fieldResolver.getFieldValue(fieldJson, form.findLatestNodeOrSelf(stageItem, fieldJson.optString("stage_id")));
                CalronoHelper.putSafe(summaryFieldItem, "leftMiddleVal", NumberFormatHelper.formatValue(fieldJson, valueObj.toString(), form.getAccountId()).toString());
            }

            if (summaryFields.optJSONObject("leftBottomLbl") != null) {
                JSONObject fieldJson = summaryFields.optJSONObject("leftBottomLbl");
                CalronoHelper.putSafe(summaryFieldItem, "leftBottomLbl", BaseFieldViewHolder.getLabel(fieldJson));
                valueObj = fieldResolver.getFieldValue(fieldJson, form.findLatestNodeOrSelf(stageItem, fieldJson.optString("stage_id")));
                CalronoHelper.putSafe(summaryFieldItem, "leftBottomVal", NumberFormatHelper.formatValue(fieldJson, valueObj.toString(), form.getAccountId()).toString());
            }
        }
        return summaryFieldItem;
    }


    /**
     * Unlike applyStageLabels, each slot's "Lbl" key receives the resolved value, not the field
     * label.
     */
    public JSONObject applyProfileLabels(JSONObject summaryFieldItem, JSONObject baseItem, JSONObject
            summaryFields, WorkflowFieldResolver fieldResolver) {
        if (summaryFields != null) {
            if (summaryFields.optJSONObject("leftTopLbl") != null) {
                JSONObject fieldJson = summaryFields.optJSONObject("leftTopLbl");
                // This flag is written into the shared summary-field definition from the linked
                // page, so it stays there for every later card built from it.
                CalronoHelper.putSafe(fieldJson, "skipCurrentPageValue", true);
                CalronoHelper.putSafe(summaryFieldItem, "leftTopLbl", fieldResolver.getFieldValue(fieldJson, baseItem).toString());
            }

            if (summaryFields.optJSONObject("leftMiddleLbl") != null) {
                JSONObject fieldJson = summaryFields.optJSONObject("leftMiddleLbl");
                CalronoHelper.putSafe(fieldJson, "skipCurrentPageValue", true);
                CalronoHelper.putSafe(summaryFieldItem, "leftMiddleLbl", fieldResolver.getFieldValue(fieldJson, baseItem).toString());
            }

            if (summaryFields.optJSONObject("leftBottomLbl") != null) {
                JSONObject fieldJson = summaryFields.optJSONObject("leftBottomLbl");
                CalronoHelper.putSafe(fieldJson, "skipCurrentPageValue", true);
                CalronoHelper.putSafe(summaryFieldItem, "leftBottomLbl", fieldResolver.getFieldValue(fieldJson, baseItem).toString());
            }

            // The profile block is built only when an image field is configured. The image value
            // is resolved in "field_ata" mode and parsed as a JSON array; the first element's
            // filepath becomes the thumbnail. A blank value gives no thumbnail, and the name is
            // resolved with the class's data-fetch resolver, not the one passed in.
            if (summaryFields.optJSONObject("image") != null) {
                JSONObject profile_data = new JSONObject();
                WorkflowFieldResolver staticResolver = new WorkflowFieldResolver("field_ata");
                String imageValue = staticResolver.getFieldValue(summaryFields.optJSONObject("image"), baseItem).toString();

                if (summaryFields.optJSONObject("name") != null) {
                    CalronoHelper.putSafe(profile_data, "name", this.fieldResolver.getFieldValue(summaryFields.optJSONObject("name"), baseItem).toString());
                }
                JSONArray filePathArray;
                if (imageValue == null || imageValue.trim().equals("")) {
                    filePathArray = new JSONArray();
                } else {
                    filePathArray = CalronoHelper.parseJsonArray(imageValue);
                }

                if (filePathArray != null && filePathArray.length() > 0)
                    CalronoHelper.putSafe(profile_data, "profile_pic_thumbnail", filePathArray.optJSONObject(0).optString("filepath"));

                CalronoHelper.putSafe(summaryFieldItem, "profile_data", profile_data);
            }
        }
        return summaryFieldItem;
    }


    /**
     * Builds the labels of a repeating row. leftTopLbl holds a formatted value, while
     * leftBottom1Lbl and rightLbl each give a label plus a formatted value under the "rep" keys.
     * Missing definitions leave their keys out.
     */
    public JSONObject buildRepeatingLabels(JSONObject stageData, JSONObject summaryFields, WorkflowFieldResolver fieldResolver) {
        JSONObject repeatingNode = new JSONObject();
        if (summaryFields != null) {
            if (summaryFields.optJSONObject("leftTopLbl") != null) {
                CalronoHelper.putSafe(repeatingNode, "leftTopLbl", NumberFormatHelper.formatValue(summaryFields.optJSONObject("leftTopLbl"), fieldResolver.getFieldValue(summaryFields.optJSONObject("leftTopLbl"), stageData).toString(), form.getAccountId()));
            }

            if (summaryFields.optJSONObject("leftBottom1Lbl") != null) {
                CalronoHelper.putSafe(repeatingNode, "repLeftLbl", BaseFieldViewHolder.getLabel(summaryFields.optJSONObject("leftBottom1Lbl")));
                CalronoHelper.putSafe(repeatingNode, "repLeftVal", NumberFormatHelper.formatValue(summaryFields.optJSONObject("leftBottom1Lbl"), fieldResolver.getFieldValue(summaryFields.optJSONObject("leftBottom1Lbl"), stageData).toString(), form.getAccountId()));
            }

            if (summaryFields.optJSONObject("rightLbl") != null) {
                CalronoHelper.putSafe(repeatingNode, "repRightLbl", BaseFieldViewHolder.getLabel(summaryFields.optJSONObject("rightLbl")));
                CalronoHelper.putSafe(repeatingNode, "repRightVal", NumberFormatHelper.formatValue(summaryFields.optJSONObject("rightLbl"), fieldResolver.getFieldValue(summaryFields.optJSONObject("rightLbl"), stageData).toString(), form.getAccountId()));
            }
        }
        return repeatingNode;
    }

    /**
     * For each row, joins the formula tokens into an expression string, evaluates it, and adds the
     * result to a running sum. For example, [field qty, multiply, field price] over rows {qty 3,
     * price 4} and {qty 2, price blank} becomes "3*4" and "2*0", giving 12. A null row array gives
     * 0.
     */
    public double evaluateFormula(JSONArray formulaArray, JSONArray dataFetchArray) {
        double sum = 0;
        if (dataFetchArray == null) {
            return sum;
        }
        WorkflowFieldResolver resolver = new WorkflowFieldResolver("summary_fields");
        for (int i = 0; i < dataFetchArray.length(); i++) {
            String newFormula = "";
            for (int j = 0; j < formulaArray.length(); j++) {
                String formulaType = formulaArray.optJSONObject(j).optString("type");
                JSONObject formulaField = formulaArray.optJSONObject(j).optJSONObject("field");
                switch (formulaType) {
                    case "field":
                        JSONArray nodes = new JSONArray();
                        nodes.put(dataFetchArray.optJSONObject(i));
                        // Turns off the resolver's stage lookup so each field reads only the
                        // current row.
                        resolver.setStageLookupDisabled(true);
                        Object number = resolver.getFieldValue(formulaArray.optJSONObject(j).optJSONObject("field"), dataFetchArray.optJSONObject(i));
                        String temp = number.toString();
                        String lastChar = newFormula.length() > 0 ? newFormula.substring(newFormula.length() - 1) : "";
                        // A blank value right after "/" becomes "1", so [a, divided, b] with b
                        // blank evaluates as a/1 instead of dividing by zero. A blank value
                        // anywhere else becomes "0".
                        if (lastChar.equals("/")) {
                            temp = temp.trim().equals("") ? "1" : temp;
                        } else {
                            temp = temp.trim().equals("") ? "0" : temp;
                        }
                        newFormula += temp;
                        break;

                    // Numbers and every operator token are appended as their raw value. Token
                    // types not listed add nothing to the expression.
                    case "number":
                        newFormula += formulaArray.optJSONObject(j).optString("value");
                        break;

                    case "operator plus":
                    case "operator minus":
                    case "operator multiply":
                    case "operator divided":
                    case "operator openbraket":
                    case "operator closebrakets":
                        newFormula += formulaArray.optJSONObject(j).optString("value");
                        break;
                }
            }
            double result = 0;
            try {
                // A row whose expression fails to evaluate is logged and adds nothing, so the
                // other rows still count.
                result = AppUtils.evaluateExpression(newFormula);
                sum = sum + result;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return sum;
    }

    /**
     * Registers the field as a dependent of every field its visibility conditions name, and of the
     * value field when the condition compares against a field. A referenced field not on this page
     * is replaced by a copy marked refereshNotRequired.
     */
    private void linkVisibilityDependencies(JSONObject field) {
        JSONArray conditions = field.optJSONArray("visibilityConditions");
        JSONObject condition, cField;
        if (conditions != null) {
            for (int i = 0; i < conditions.length(); i++) {
                condition = conditions.optJSONObject(i);
                if (condition != null && condition.optJSONObject("field") != null) {
                    cField = fieldsById.get(condition.optJSONObject("field").optString("_id"));
                    if (cField == null) {
                        cField = CalronoHelper.parseJson(condition.optJSONObject("field").toString());
                        CalronoHelper.putSafe(cField, "refereshNotRequired", true);
                    }
                    addDependent(field, cField);
                    if (condition.optString("valueType").equals("field")) {
                        addDependent(field, condition.optJSONObject("value"));
                    }
                }
            }
        }
    }

    /**
     * Despite its name, the second parameter is the referenced field. Its _id keys the dependent
     * set, which is created on first use. Visibility is evaluated again on every registration, so
     * a field with three conditions is evaluated at least three times.
     */
    private void addDependent(JSONObject field, JSONObject condition) {
        Set<JSONObject> set = dependents.get(condition.optString("_id"));
        if (set == null) {
            set = new HashSet<>();
            dependents.put(condition.optString("_id"), set);
        }
        set.add(field);
        form.evaluateVisibility(field, items);
    }

    /**
     * Formats the shifted date by the field's own type: "dateTime" gives "dd-MM-yyyy HH:mm:ss",
     * "date" gives "dd-MM-yyyy", and any other type gives an empty string. Locale.US keeps the
     * digits ASCII.
     */
    private String formatFloatingDate(Calendar calendar, JSONObject defaultInfo) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
        SimpleDateFormat sdf_format = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        String returnObj = "";
        switch (defaultInfo.optString("type")) {
            case "dateTime":
                returnObj = sdf.format(calendar.getTime());
                break;
            case "date":
                returnObj = sdf_format.format(calendar.getTime());
                break;
        }
        return returnObj;
    }

    /**
     * Writes a default only when the current node's value is blank, defaults are enabled, the user
     * has not cleared the default, and a default exists. The field is then marked as holding a
     * default.
     */
    private void applyDefaultValue(JSONObject originalItem) {
        JSONObject reportNode = form.getCurrentNode();
        Object obj = reportNode.opt(originalItem.optString("_id"));
        if ((obj == null || obj.toString().trim().equals("")) && originalItem.optBoolean("enableDefaultValue") && !originalItem.optString("fieldValueStatus").equals(BaseFieldViewHolder.defaultClearedState) && originalItem.optJSONObject("default") != null) {
            CalronoHelper.putSafe(originalItem, "fieldValueStatus", BaseFieldViewHolder.defaultState);
            if (originalItem.optJSONObject("default").optString("type").equals("hardCoded")) {
                CalronoHelper.putSafe(form.getCurrentNode(), originalItem.optString("_id"), originalItem.optJSONObject("default").opt("value"));
                CalronoHelper.putSafe(form.getCurrentNode(), originalItem.optString("_id"), originalItem.optJSONObject("default").opt("value"));
            } else if (originalItem.optJSONObject("default").optString("type").equals("field")) {
                // Copies another field's value from the whole report. A blank result is not
                // stored, and the field keeps the default status anyway.
                WorkflowFieldResolver fieldResolver = new WorkflowFieldResolver("field_copy");

                Object fieldValue = fieldResolver.getFieldValue(originalItem.optJSONObject("default").optJSONObject("value"), form.getReport());
                if (fieldValue != null && !fieldValue.toString().trim().equals("")) {
                    CalronoHelper.putSafe(form.getCurrentNode(), originalItem.optString("_id"), fieldValue);
                }
            } else if (originalItem.optJSONObject("default").optString("type").equals("floatingDate")) {
                // Shifts today by the given number of days. For example, value "3" with operator
                // "-" gives three days ago, formatted by the field's type. A value that is not an
                // integer throws NumberFormatException out of this method.
                Calendar calendar = Calendar.getInstance();
                String operator = originalItem.optJSONObject("default").optString("valueOperator");
                String value = originalItem.optJSONObject("default").optString("value");
                int intValue = Integer.parseInt(value);
                if (operator.equals("-")) {
                    intValue = intValue * -1;
                }
                calendar.add(Calendar.DATE, intValue);
                String valueStr = formatFloatingDate(calendar, originalItem);

                CalronoHelper.putSafe(form.getCurrentNode(), originalItem.optString("_id"), valueStr);
                CalronoHelper.putSafe(form.getCurrentNode(), originalItem.optString("_id"), valueStr);
            }
        }
    }

    /**
     * Maps the field type to a holder. Unknown types get an EmptyFieldHolder, so processItems
     * always receives a holder. Dropdowns fed by an app or by a system source with fields share
     * one holder, and API dropdowns get their own. Other dropdowns render as radio buttons when
     * laid out vertically. Multi-selects from an app or an API share the dropdown holder.
     */
    private BaseFieldViewHolder createField(JSONObject sourceItem, JSONObject repoNode) {
        BaseFieldViewHolder viewHolder;
        switch (sourceItem.optString("type")) {
            case "autoIncrement":
                viewHolder = new DataFetchHolder(anchorView);
                break;
            case "dataFetch":
                // Marks data-fetch fields for report view before their holder processes them.
                CalronoHelper.putSafe(sourceItem, "reportView", true);
                viewHolder = new DataFetchHolder(anchorView);
                break;
            case "dd":
                if (DropdownFieldChecker.matcher.isSystemDropdownWithFields(sourceItem) || sourceItem.optString("source").equals("app")) {
                    viewHolder = new DropdownFieldHolder(anchorView);
                } else if (sourceItem.optString("source").equals("api")) {
                    viewHolder = new ApiFieldViewHolder(anchorView);
                }
                else {
                    if (sourceItem.optString("displayType").equals("vertical"))
                        viewHolder = new InlineRadioHolder(anchorView);
                    else
                        viewHolder = new DropdownFieldViewHolder(anchorView);
                }
                break;
            case "multiSelect":
                if (DropdownFieldChecker.matcher.isSystemMultiSelectWithFields(sourceItem) || sourceItem.optString("source").equals("app") || sourceItem.optString("source").equals("api")) {
                    viewHolder = new DropdownFieldHolder(anchorView);
                } else {
                    if (sourceItem.optString("displayType").equals("vertical"))
                        viewHolder = new InlineCheckboxHolder(anchorView);
                    else
                        viewHolder = new AppFieldViewHolder(anchorView);
                }
                break;
            case "date":
            case "time":
            case "dateTime":
                viewHolder = new DateFieldHolder(anchorView, sourceItem.optString("type"));
                break;
            case "sectionBreak":
                viewHolder = new SectionBreakViewHolder(anchorView);
                break;
            case "location":
                if (sourceItem.optString("locationType").equals("manualEntry")) {
                    viewHolder = new AddressFieldHolder(anchorView);
                } else viewHolder = new LocationFieldHolder(anchorView);
                break;
            case "rating":
                viewHolder = new RatingViewHolder(anchorView);
                break;
            case "formula":
                viewHolder = new NumericFormulaViewHolder(anchorView);
                break;
            case "formulaOnFly":
                viewHolder = new FormulaViewHolder(anchorView);
                break;
            case "repeating":
                viewHolder = new MonitorHolder(anchorView);
                break;
            case "supplyChain":
                viewHolder = new InventoryFieldHolder(anchorView);
                break;
            case "composite":
                viewHolder = new CompositeFieldHolder(anchorView);
                break;
            case "travelReimbursement":
                viewHolder = new TravelCardsHolder(anchorView);
                break;
            case "media":
                viewHolder = new MediaFieldHolder(anchorView);
                break;
            case "booking":
                viewHolder = new BookingFieldHolder(anchorView);
                break;
            case "text":
                viewHolder = new TextFieldHolder(anchorView);
                break;
            case "codeScanner":
                viewHolder = new ScannerFieldHolder(anchorView);
                break;
            default:
                viewHolder = new EmptyFieldHolder(anchorView);
                break;
        }
        return viewHolder;
    }

    /**
     * Builds a visible section break flagged manual, which lets hideManualBreaks tell it apart
     * from breaks defined in the form.
     */
    public JSONObject createSectionBreak(String label) {
        JSONObject addBreak = new JSONObject();
        CalronoHelper.putSafe(addBreak, "type", "sectionBreak");
        CalronoHelper.putSafe(addBreak, "lbl", label);
        CalronoHelper.putSafe(addBreak, "style", "background");
        CalronoHelper.putSafe(addBreak, "manual", true);
        return addBreak;
    }

    /**
     * True only for live current-location fields. Data-fetch copies are excluded, so only the
     * editable ones are put into locationIndexes.
     */
    private boolean isCurrentLocation(JSONObject field) {
        return field.optString("type").equals("location") && field.optString("locationType").equals("currentLocation") && !field.optString("sub_type").equals("dataFetchSub");
    }

    /**
     * Walks back from the end and hides manual section breaks and user items until it meets any
     * other item. Only the trailing run is hidden: [text, manual break, user] hides the last two,
     * while [manual break, text] hides nothing.
     */
    private void hideManualBreaks() {
        for (int i = items.size() - 1; i >= 0; i--) {
            JSONObject breakItem = items.get(i);
            if (breakItem.optString("type").equals("sectionBreak") && breakItem.optBoolean("manual")) {
                CalronoHelper.putSafe(breakItem, "hidden", true);
            } else if (breakItem.optString("type").equals("user")) {
                CalronoHelper.putSafe(breakItem, "hidden", true);
            } else {
                break;
            }
        }
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Fills the name field with defaultName only when the current node has no key for it; an
     * existing empty string is kept. Repeating fields with a default source take the repeating
     * path, and all others take the regular default path.
     */
    public void applyDefaults(JSONObject item) {
        if (defaultName != null && item.optString("field_code").equals("name") && form.getCurrentNode().opt(item.optString("_id")) == null) {
            CalronoHelper.putSafe(form.getCurrentNode(), item.optString("_id"), defaultName);
        }
        if (item.optString("type").equals("repeating") && item.optJSONObject("defaultSourceId") != null) {
            applyRepeatingDefault(item);
        } else if (item.optBoolean("enableDefaultValue") && item.optJSONObject("default") != null) {
            applyDefaultValue(item);
        }
    }

    /**
     * Runs only when the field's stored value is blank and the user has not cleared the default.
     * The field is marked as holding a default even if no value is found in the end.
     */
    private void applyRepeatingDefault(JSONObject field) {
        JSONArray value;
        Object fieldData = form.getCurrentNode().opt(field.optString("_id"));
        if (fieldData == null || fieldData.toString().trim().equals("")) {
            if (!field.optString("fieldValueStatus").equals(BaseFieldViewHolder.defaultClearedState)) {

                CalronoHelper.putSafe(field, "fieldValueStatus", BaseFieldViewHolder.defaultState);

                // Finds the latest report node that holds the source field. If there is none, it
                // tries the first node of the last page, and any failure there is logged and
                // leaves no source.
                JSONObject defaultSource = fieldResolver.findLatestStage(field.optJSONObject("defaultSourceId"), form.getReport().optJSONObject("nodes"));

                if (defaultSource == null)
                    try {
                        defaultSource = fieldResolver.findLatestStage(field.optJSONObject("defaultSourceId"), form.getLastPageNodes().optJSONObject(0));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                if (defaultSource != null) {
                    Object sourceValue = fieldResolver.getFieldValue(field.optJSONObject("defaultSourceId"), defaultSource);
                    // Only an array source is used. The helper builds rows with the linked page's
                    // field definitions, and an empty result is not stored.
                    if (sourceValue != null && sourceValue instanceof JSONArray) {
                        value = repeatHelper.calculate(field, form, form.getPageFieldsById(field.optString("linked_page")), (JSONArray) sourceValue);
                        if (value != null && value.length() > 0) {
                            CalronoHelper.putSafe(form.getCurrentNode(), field.optString("_id"), value);
                        }
                    }
                }
            }
        }
    }

}
