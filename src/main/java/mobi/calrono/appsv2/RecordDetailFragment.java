/*
 * Holds the field list of one form page and keeps its rows, the current node's values and the page
 * stack in step when a value changes. A change goes through onFieldChanged: it marks the field as
 * updated, re-evaluates the visibility of its dependents and, if the field has a source setting,
 * posts the page data and writes the returned values back with applyValues. Other paths recompute
 * formulas, clear dependant values depth-first, build and prune summary cards of linked-record
 * fields, and remove entries from list fields. repository, adapter, commentStore, dataSource,
 * viewHolders, loaderView and extraItems are public and must be assigned before the methods that
 * read them run.
 */
package mobi.calrono.appsv2;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.TextKeyListener;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobi.calrono.app.StartActivity;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.AppUtils;
import mobi.calrono.app.workflowmeta.WorkflowUtils;
import mobi.calrono.appsv2.dropdowncallbacks.DropdownFieldChecker;
import mobi.calrono.appsv2.fieldholders.BaseFieldViewHolder;
import mobi.calrono.appsv2.fieldholders.EditableFieldsFragment;
import mobi.calrono.appsv2.reportrequest.Helper;
import mobi.calrono.appsv2.validation.FormValidator;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecordDetailFragment extends Fragment  {

    public String formId;
    public String recordId;
    /**
     * Row listeners keyed by adapter position; refreshNextHolder reads the entry at position + 1.
     */
    public HashMap<Integer,ResultListener> viewHolders;
    Helper helper=new Helper();
    /**
     * Supplies values, dependents, fieldsById, items and formulaIndexes, which every refresh
     * method reads; a null repository fails on first use.
     */
    public FieldListBuilder repository;
    public FieldListAdapter adapter;
    /**
     * Consulted through getFieldSource to decide whether a field change must be sent to the
     * server.
     */
    public PageConfig commentStore;
    /**
     * Host activity that owns the current node, page stack, report, working copy and status colors
     * used throughout.
     */
    public AppFormActivity dataSource;
    public FormValidator summaryHelper;
    /**
     * Set by showLoader each time it runs; hideLoader clears the animation from loaderView.
     */
    public Animation loaderAnimation;
    public RecyclerView recyclerView;

    public JSONObject primaryData;
    public boolean busy =false;
    public boolean loading = false;

    public List<String> fieldNames=new ArrayList<>();

    public View loaderView;

    public ArrayList<JSONObject> itemList;
    public JSONObject summaryJson;
    public ArrayList<JSONObject> extraItems;
    public boolean pendingFlag;

    public static int VIEW_TYPE_1 = 1;
    public static int VIEW_TYPE_2 = 2;
    public static int VIEW_TYPE_3 = 3;
    public static int VIEW_TYPE_4 = 4;
    public static int VIEW_TYPE_5 = 5;
    public static int VIEW_TYPE_6 = 6;
    public static int VIEW_TYPE_7 = 7;
    public static int VIEW_TYPE_8 = 8;
    public static int VIEW_TYPE_12 = 12;
    public static int VIEW_TYPE_14 = 14;
    public static int VIEW_TYPE_15 = 15;
    public static int VIEW_TYPE_16 = 16;
    public static int VIEW_TYPE_17 = 17;
    public static int VIEW_TYPE_18 = 18;
    public static int VIEW_TYPE_19 = 19;
    public static int VIEW_TYPE_20 = 20;
    public static int VIEW_TYPE_21 = 21;
    public static int VIEW_TYPE_22 = 22;
    public static int VIEW_TYPE_23 = 23;
    public static int VIEW_TYPE_24 = 24;

    /**
     * Request codes of the pickers that the rows open: each value names the result format that
     * onActivityResult of the form page reads back.
     */
    public static int REQUEST_OBJECT_DATA = VIEW_TYPE_1;
    /**
     * Several names below share one value, for example REQUEST_OBJECT_DATA, RECORD_VIEW_TYPE and
     * PICTURE_TYPE are all 1, so a result handler cannot tell them apart by code; aliases copy the
     * value when the class initializes and are not final.
     */
    public static int REQUEST_ARRAY_DATA = VIEW_TYPE_2;
    public static int REQUEST_APP_DROPDOWN = VIEW_TYPE_5;
    public static int DROPDOWN_INTENT_RESULT = REQUEST_APP_DROPDOWN;
    public static int RECORD_VIEW_TYPE_ACTION = REQUEST_APP_DROPDOWN;
    public static int REQUEST_LOCATION = VIEW_TYPE_6;
    public static int REQUEST_SUB_LOCATION = VIEW_TYPE_7;
    public static int REQUEST_APP_MULTI_SELECT = VIEW_TYPE_8;
    public static int DROPDOWN_MULTI_INTENT_RESULT = REQUEST_APP_MULTI_SELECT;
    public static int REQUEST_SUB_FIELD = VIEW_TYPE_12;
    public static int REQUEST_QR_CODE = VIEW_TYPE_14;
    public static int REQUEST_CONTACT = VIEW_TYPE_18;
    public static int REQUEST_QR_FIELD = VIEW_TYPE_24;
    public static int VIEW_TYPE_QR = REQUEST_QR_FIELD;
    public static int REQUEST_DROPDOWN = 30;
    public static int RECORD_VIEW_TYPE = REQUEST_OBJECT_DATA;
    public static int PICTURE_TYPE = REQUEST_OBJECT_DATA;
    public static int REQUEST_LIST_DATA = 31;
    public static int FIELD_DROPDOWN_MULTI = REQUEST_LIST_DATA;
    public static int REQUEST_REPORT = 32;
    public static int FIELD_DROPDOWN_SINGLE = REQUEST_REPORT;
    public static int REQUEST_MULTI_SELECT_FIELD = 33;
    public static int RECORD_VIEW_TYPE_QR = REQUEST_MULTI_SELECT_FIELD;
    public static int REQUEST_MULTI_SELECT = 34;
    public static int REQUEST_MEDIA = REQUEST_ARRAY_DATA;
    public static int REQUEST_EXTRA_ARRAY_DATA = 35;
    public static int REQUEST_IMAGE_PICK = 36;
    public static int REQUEST_REPEATING_FIELD = 37;
    public static int REQUEST_ACTIONS = 38;
    public static int REQUEST_CODE = REQUEST_ACTIONS;
    public static int REQUEST_BOOKING = 39;
    public static int REQUEST_RESOURCE_BOOKING = REQUEST_BOOKING;

    /**
     * Runs before any view exists, so a restored fragment is never rebuilt from saved state here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // A restored instance restarts the app from StartActivity
            Intent intent = new Intent(getActivity(), StartActivity.class);
            // CLEAR_TASK with NEW_TASK drops the whole existing task, so StartActivity becomes its
            // only activity; the current activity is then finished as well.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            getActivity().finish();

        }
    }

    public boolean isBusy(){
        return busy;
    }

    /**
     * Starts the contact picker only when READ_CONTACTS is already granted; otherwise it asks for
     * the permission with request code 179, not permissionId, and does not open the picker in this
     * call.
     */
    public void requestContactPermission(int permissionId) {

        if (ContextCompat.checkSelfPermission(dataSource,
                android.Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {

            // Below API 16 nothing happens when the permission is missing.
            if (Build.VERSION.SDK_INT >= 16) {

                requestPermissions(new String[]{android.Manifest.permission.READ_CONTACTS},
                        179);
            }
        } else {
            pickContact(permissionId);
        }

    }

    /**
     * Order matters: the updated state is stored first, then dependents are re-evaluated, and only
     * then the optional server request runs; a null field is ignored.
     */
    public void onFieldChanged(JSONObject field) {
        if (field==null){
            return;
        }
        // Both the copy held in fieldsById and the passed object get the status, as they may be
        // different JSON objects with the same _id.
        if (repository.fieldsById!=null){
            if (repository.fieldsById.get(field.optString("_id"))!=null){
                CalronoHelper.putSafe(repository.fieldsById.get(field.optString("_id")), "fieldValueStatus", BaseFieldViewHolder.defaultUpdatedState);
                CalronoHelper.putSafe(field, "fieldValueStatus", BaseFieldViewHolder.defaultUpdatedState);
            }
        }
        refreshLinked(field);

        // A non-null result means the field has a source setting; the request carries the app id,
        // that source id, the report id ("" when there is no report) and the collected page data,
        // and its reply is handled asynchronously in handleResponse.
        String reportSettingAppId = commentStore.getFieldSource(field.optString("_id"));
        if (reportSettingAppId!=null) {
            Log.v("", "");
            String reportId = "";
            if (dataSource.getReport() != null) {
                reportId = dataSource.getReport().optString("_id");
            }
            getHelper().sendRequest(getContext(), dataSource.getAppId(), reportSettingAppId, reportId, dataSource.collectPageData(), (res, code) -> handleResponse(res, code));
        }
    }

    /**
     * Only an HTTP 200 whose body has success true is applied; any other code or body is dropped
     * without feedback.
     */
    private void handleResponse(String res,int code) {
        if (code == 200) {
            JSONObject result = CalronoHelper.parseJson(res);
            if (result.optBoolean("success")) {
                applyValues(result.optJSONObject("result"));
            }
        }
    }

    /**
     * Resets the view to single-line text first so no setting from a previously bound field
     * survives, then applies flags in order; later checks win, so an email field that is also a
     * number gets a number keyboard.
     */
    public void configureEditText(JSONObject field, EditText editText) {
        editText.setMinLines(0);
        editText.setGravity(Gravity.CENTER_VERTICAL);
        editText.setSingleLine(true);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        editText.setKeyListener(TextKeyListener.getInstance());

        if (field.optBoolean("phone")) {
            editText.setInputType(InputType.TYPE_CLASS_PHONE);
        }
        if (field.optBoolean("multiline")) {
            editText.setSingleLine(false);
            editText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
            editText.setGravity(Gravity.TOP);
            editText.setMinLines(2);
        }
        if (field.optBoolean("email")) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }
        if (field.optBoolean("number")) {
            // A missing or zero maxPrecision gives an integer keyboard; for example maxPrecision 2
            // adds the decimal flag.
            if (field.optInt("maxPrecision",0) == 0 ) {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER
                        | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            }
        }
    }

    /**
     * Returns a new JSONObject built from repository.values, or null when there are no values or
     * building it throws.
     */
    public JSONObject copyOfData() {
        try {
            if (repository.values!=null) {
                return new JSONObject(repository.values);
            }
        }catch (Exception ee){
            ee.printStackTrace();
        }
        return null;
    }

    /**
     * True when a "field" entry of the node's formula refers to changedId, either by the last dot
     * segment of its _id or by its prefix_id; for example _id "page.total.amount" matches
     * changedId "amount".
     */
    private boolean hasFormulaField(JSONObject node, String changedId) {
        JSONArray formula = node.optJSONArray("formula");
        if (formula != null) {
            for (int i1 = 0; i1 < formula.length(); i1++) {
                if (formula.optJSONObject(i1).optString("type").equals("field")
                        && (changedId.equals(CalronoHelper.getLastSegment(formula.optJSONObject(i1).optJSONObject("field").optString("_id"))) || changedId.equals(formula.optJSONObject(i1).optJSONObject("field").optString("prefix_id")))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * For workflow subtypes only: takes the last stage in stageActions, the action that
     * WorkflowUtils.getLastNonSaveAction returns for it, and, if its comment is non-empty, appends
     * a copy typed workflowComment to extraItems.
     */
    public void addWorkflowComment(){
        if (dataSource.subType.equals("workflow")) {
            JSONArray pages=dataSource.getReport().optJSONArray("stageActions");
            if (pages!=null){
                JSONObject page=pages.optJSONObject(pages.length()-1);
                if (page!=null){
                    JSONArray actions = page.optJSONArray("actions");
                    JSONObject action= WorkflowUtils.getLastNonSaveAction(actions);
                    if (action!=null){
                        if (!action.optString("comment").equals("")){
                            // Copying via toString and parse keeps the report's action object
                            // unchanged when its type is overwritten.
                            JSONObject commentField=CalronoHelper.parseJson(action.toString());
                            CalronoHelper.putSafe(commentField,"type","workflowComment");
                            extraItems.add(commentField);
                        }
                    }
                }
            }
        }
    }

    /**
     * The picked contact comes back through onActivityResult with permissionId as the request
     * code.
     */
    public void pickContact(int permissionId) {
        Intent pickContact = new Intent(Intent.ACTION_PICK);
        pickContact.setType("vnd.android.cursor.dir/contact");
        startActivityForResult(pickContact, permissionId);
    }

    /**
     * Shows loaderView with a left-to-right gradient of dataSource.statusColors and a login_loader
     * animation of 1000 ms that repeats until hideLoader clears it.
     */
    public void showLoader(){
        loaderView.setVisibility(View.VISIBLE);
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,dataSource.statusColors);
        loaderView.setBackgroundDrawable(gd);
        //Set animation for loader
        loaderAnimation = AnimationUtils.loadAnimation(dataSource, mobi.calrono.app.R.anim.login_loader);
        loaderAnimation.setDuration(1000);
        loaderAnimation.setRepeatCount(Animation.INFINITE);
        loaderView.startAnimation(loaderAnimation);
    }

    public void hideLoader(){
        loaderView.setVisibility(View.GONE);
        loaderView.clearAnimation();
    }

    /**
     * Copies every entry of repository.values into the host's monitor values, keeping the same
     * keys.
     */
    public void applyPendingValues(){
        if (repository.values!=null && repository.values.size()>0){
            for(String key: repository.values.keySet()){
                dataSource.putMonitorValue(key,repository.values.get(key));
            }
        }
    }

    /**
     * Calls onResult only on the listener at index + 1; nothing happens when no listener is
     * registered there.
     */
    public void refreshNextHolder(ResultListener viewHolder, int index) {

        if (viewHolders.get(index+1)!=null){
            viewHolders.get(index+1).onResult();
        }
    }

    /**
     * Re-evaluates every dependent of every source field against the given items and refreshes its
     * row; a field listed under several sources is evaluated once per source.
     */
    public void refreshAllLinked(ArrayList<JSONObject> items) {
        Iterator it = repository.dependents.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Set<JSONObject>> pair = (Map.Entry) it.next();
            String key = pair.getKey();
            Set<JSONObject> dep = repository.dependents.get(key);
            if (dep != null) {

                for (JSONObject lItem : dep) {
                    dataSource.evaluateVisibility(lItem,items);
                    int index=adapter.getStore().indexOf(lItem.optString("_id"));
                    adapter.notifyItemChanged(index);
                }
            }
        }
    }

    /**
     * Same work as refreshLinked for one field, evaluating visibility against the adapter store's
     * items.
     */
    public void refreshLinkedItems(JSONObject field){
        Set<JSONObject> dep = repository.dependents.get(field.optString("_id"));
        if (dep!=null) {

            for (JSONObject lItem : dep) {
                dataSource.evaluateVisibility(lItem,adapter.getStore().getItems());
                int index=adapter.getStore().indexOf(lItem.optString("_id"));
                adapter.notifyItemChanged(index);
            }
        }
    }

    /**
     * With changedId null every formula row is recalculated; otherwise a formulaOnFly row that
     * reads the changed field has its display cleared, and any other row goes through
     * recalculateFormula, which acts only on type formula. Every visited row is refreshed.
     */
    public void refreshFormulas(String changedId){

        try {
            Iterator it = repository.formulaIndexes.iterator();
            while (it.hasNext()) {
                int index=(int) it.next();
                JSONObject node=repository.items.get(index);
                if (changedId==null){
                    recalculateFormula(node);
                }else if (node.optString("type").equals("formulaOnFly") && hasFormulaField(node,changedId)){
                    adapter.clearFormulaDisplay(index);
                }else{
                    recalculateFormula(node);
                }
                adapter.notifyItemChanged(index);
            }
        }catch (Exception ee){
            ee.printStackTrace();
        }
    }

    /**
     * Builds a one-card summary for a single linked record stored as an object under the parent's
     * _id; system dropdowns with fields and the customers or contacts apps get a profile card,
     * others a workflow card. With no stored object the existing summary is left as it is.
     */
    public void buildSummaryFields(JSONObject parent) {
        WorkflowFieldResolver resolver = new WorkflowFieldResolver("summary_fields", repository.getPage().pageStack);
        JSONObject summaryFields=parent.optJSONObject("summary_fields");
        JSONObject data = dataSource.getCurrentNode().optJSONObject(parent.optString("_id"));
        if (data != null) {
            JSONArray summary=new JSONArray();
            if (DropdownFieldChecker.matcher.isSystemDropdownWithFields(parent) || parent.optString("app_code").equals("customers") || parent.optString("app_code").equals("contacts")) {
                JSONObject summaryObject = repository.buildCustomerCard(parent, -1, "", data);
                repository.applyProfileLabels(summaryObject, data, summaryFields, resolver);
                summary.put(summaryObject);
            } else {
                JSONObject summaryObject = repository.buildWorkflowCard(parent, - 1, "", data);
                repository.applyStageLabels(summaryObject, data, summaryFields, resolver);
                summary.put(summaryObject);
            }
            setSummaryValues(parent.optString("_id"), summary);
        }
    }

    /**
     * Array form of buildSummaryFields: one card per stored element, using the multi-select check,
     * and only the last card has isLastItem true; for three elements the flags are false, false,
     * true. A missing or empty array leaves the summary unchanged.
     */
    public void buildSummaryItems(JSONObject parent) {
        WorkflowFieldResolver resolver = new WorkflowFieldResolver("summary_fields", repository.getPage().pageStack);
        JSONObject summaryFields=parent.optJSONObject("summary_fields");

        JSONArray valueArray = dataSource.getCurrentNode().optJSONArray(parent.optString("_id"));
        if (valueArray != null && valueArray.length() > 0) {
            JSONArray summary=new JSONArray();


            for (int i = 0; i < valueArray.length(); i++) {
                if (DropdownFieldChecker.matcher.isSystemMultiSelectWithFields(parent) || parent.optString("app_code").equals("customers") || parent.optString("app_code").equals("contacts")) {
                    JSONObject summaryObject = repository.buildCustomerCard(parent, i, "", valueArray.optJSONObject(i));
                    repository.applyProfileLabels(summaryObject, valueArray.optJSONObject(i), summaryFields, resolver);
                    CalronoHelper.putSafe(summaryObject, "isLastItem", i == valueArray.length() - 1);
                    summary.put(summaryObject);
                } else {
                    JSONObject summaryObject = repository.buildWorkflowCard(parent, i, "", valueArray.optJSONObject(i));
                    repository.applyStageLabels(summaryObject, valueArray.optJSONObject(i), summaryFields, resolver);
                    CalronoHelper.putSafe(summaryObject, "isLastItem", i == valueArray.length() - 1);
                    summary.put(summaryObject);
                }
            }
            setSummaryValues(parent.optString("_id"), summary);
        }
    }

    /**
     * Replaces the first row whose _id equals name with field and makes sure the current node
     * holds name as an object with a data array, so with nothing stored it creates {name: {data:
     * []}}; the row is refreshed only if it was found.
     */
    public void insertItem(JSONObject field, String name) {
        int index=-1;
        for(int i=0;i<adapter.getFieldCount();i++){
            JSONObject item=adapter.getItem(i);
            if(item.optString("_id").equals(name) ) {
                adapter.setItem(field,i);
                index=i;
                break;
            }
        }

        if (dataSource.getCurrentNode().optJSONObject(name)!=null) {
            if (dataSource.getCurrentNode().optJSONObject(name).optJSONArray("data") == null) {
                CalronoHelper.putSafe(dataSource.getCurrentNode().optJSONObject(name), "data", new JSONArray());
            }
        } else{
                CalronoHelper.putSafe(dataSource.getCurrentNode(), name, new JSONObject());
            CalronoHelper.putSafe(dataSource.getCurrentNode().optJSONObject(name), "data", new JSONArray());
        }
        if (index!=-1){
            adapter.notifyItemChanged(index);
        }
    }

    /**
     * Stores the summaries on the first row with the given id only; no row is refreshed here, so
     * callers must notify the adapter.
     */
    public void setSummaryValues(String id, JSONArray summaries) {

        if (summaries!=null) {
            for (int i = 0; i < adapter.getFieldCount(); i++) {
                JSONObject item=adapter.getItem(i);
                if (item.optString("_id").equals(id)) {
                    CalronoHelper.putSafe(item, "summary_values", summaries);
                    break;
                }
            }
        }
    }

    /**
     * Works on another fragment's adapter: appends the card to the matching row's summary_values,
     * creating the array when it is missing.
     */
    public void appendSummaryValue(EditableFieldsFragment parent, JSONObject summaryObject, String id) {
        for (int i = 0; i < parent.adapter.getFieldCount(); i++) {
            JSONObject item=parent.adapter.getItem(i);
            if (item.optString("_id").equals(id)) {

                JSONArray summaryArray=item.optJSONArray("summary_values");
                if (summaryArray==null){
                    summaryArray=new JSONArray();
                }
                summaryArray.put(summaryObject);

                CalronoHelper.putSafe(item, "summary_values", summaryArray);
                break;
            }
        }
    }

    /**
     * Copies the row's position into the card, then sets it at index in summary_values; an index
     * past the end pads with nulls, while a missing array or a negative index ends in the caught
     * exception and leaves the array unchanged.
     */
    public void addSummaryValue(EditableFieldsFragment parent, String id, JSONObject summaryObject, int index) {
        for (int i = 0; i < parent.adapter.getFieldCount(); i++) {
            JSONObject item=parent.adapter.getItem(i);
            if (item.optString("_id").equals(id)) {

                try {
                    CalronoHelper.putSafe(summaryObject, "position", item.optInt("position"));
                    item.optJSONArray("summary_values").put(index, summaryObject);
                }catch (Exception ee){
                    ee.printStackTrace();
                }

                break;
            }
        }
    }

    /**
     * Builds a field description for an image that is not yet stored, pointing at the given file
     * path.
     */
    public JSONObject newImageField(String name) {
        JSONObject field=new JSONObject();
        CalronoHelper.putSafe(field,"mode","new");
        CalronoHelper.putSafe(field,"filepath",name);
        CalronoHelper.putSafe(field,"type","image");
        return field;
    }


    /**
     * Only visible fields of type formula are computed: the formula array is turned into an
     * expression string, evaluated to a double and stored as its string form, so 3 becomes "3.0";
     * any evaluation failure stores "".
     */
    public void recalculateFormula(JSONObject field) {
        if (field!=null && field.optString("type").equals("formula")) {

            if (!field.optBoolean("hidden") ) {
                JSONArray formulaArray = field.optJSONArray("formula");
                String evaluated = CalronoHelper.evaluateFormula(dataSource.getReport(), formulaArray, dataSource.pageStack, repository);

                try {
                    double output = AppUtils.evaluateExpression(evaluated);
                    CalronoHelper.putSafe(dataSource.getCurrentNode(),field.optString("_id"),""+output);
                }catch (Exception ee){
                    CalronoHelper.putSafe(dataSource.getCurrentNode(),field.optString("_id"),"");
                    ee.printStackTrace();
                }

            }
        }
    }

    /**
     * Linear search by _id; returns -1 for a null list or no match.
     */
    public int indexOfById(ArrayList<JSONObject> items, String nodeId) {
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                JSONObject field = items.get(i);
                if (field.optString("_id").equals(nodeId)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Writes every returned key into the current node and refreshes the row of each key that has
     * one; keys without a row are still stored.
     */
    public void applyValues(JSONObject values) {
        Iterator<String> keys=values.keys();
        while (keys.hasNext()){
            String key=keys.next().toString();
            CalronoHelper.putSafe(dataSource.getCurrentNode(),key,values.opt(key));
            int index=adapter.getStore().indexOf(key);
            if (index!=-1) {
                adapter.notifyItemChanged(index);
            }
        }
    }

    public Helper getHelper(){
        return helper;
    }

    // Refresh fields dependent on the given field
    public void refreshLinked(JSONObject field) {
        // Only direct dependents are re-evaluated; dependents of those are not visited.
        Set<JSONObject> stateDependents=repository.dependents.get(field.optString("_id"));
        if (stateDependents!=null){
            for(JSONObject dep:stateDependents) {
                dataSource.evaluateVisibility(dep,adapter.getStore().getItems());
                int index = adapter.getStore().indexOf(dep.optString("_id"));
                adapter.notifyItemChanged(index);
            }
        }

    }

    // Remove a list item and ripple through
    public void removeItem(String nodeId, String lang, int adapterPosInLine) {

        // Removes the first row with _id nodeId, then decrements pos on the following rows that
        // share its parentId, stopping at the first one that does not; for rows B(pos 1), C(pos
        // 2), D(other parent), removing B makes C pos 1 and leaves D untouched.
        boolean composite=false;

        List<Integer> positionsSorted=new ArrayList<>();
        String childId=null;
        int pos=-1;
        for(int i=0;i<adapter.getFieldCount();i++){
            JSONObject item=adapter.getItem(i);
            if(item.optString("_id").equals(nodeId) ) {
                pos=i;
                composite=item.optString("type").equals("composite");
                childId=item.optString("parentId");
                positionsSorted.add(i);
                adapter.removeItem(i);


                int currentPos=i;
                // After adapter.removeItem(i) the next row sits at i, so the scan starts there.
                for(int ii=currentPos;ii<adapter.getFieldCount();ii++){
                    JSONObject item2=adapter.getItem(ii);
                    if (childId.equals(item2.optString("parentId"))) {
                        CalronoHelper.putSafe(item2, "pos", item2.optInt("pos") - 1);
                    }else{
                        break;
                    }
                }

                break;
            }


        }

        // Rebuilds the data array under the entry named by lang without the element at
        // adapterPosInLine; composite lists copy elements as objects, others as plain values.
        JSONArray shorter=new JSONArray();
        for(int i=0;i<dataSource.getCurrentNode().optJSONObject(lang).optJSONArray("data").length();i++){
            if (i!=adapterPosInLine){
                if (composite){
                    shorter.put(dataSource.getCurrentNode().optJSONObject(lang).optJSONArray("data").optJSONObject(i));
                }else{
                    shorter.put(dataSource.getCurrentNode().optJSONObject(lang).optJSONArray("data").opt(i));
                }
            }
        }
        CalronoHelper.putSafe(dataSource.getCurrentNode().optJSONObject(lang),"data",shorter);

        // pos stays -1 when no row matched nodeId.
        adapter.notifyItemRemoved(pos);
    }

    // Find by ID or name, i.e. last token in a namespace
    private String lastSegment(String fieldName) {
        // For example "section.sub.city" gives "city", and a name without dots comes back
        // unchanged.
        String[] segments = fieldName.split("\\.");
        if (segments.length == 1) {
            return fieldName;
        } else {
            String fieldId = segments[segments.length - 1];
            return fieldId;
        }
    }

    /**
     * Removes entry index from the stored array under the parent's _id, reapplies the formula
     * values for the parent with the shortened data, then removes the same index from the parent's
     * summary_values and stores that on the matching row without refreshing it.
     */
    public void removeSummaryItem(int index, JSONObject parent, EditableFieldsFragment parentFragment) {

        JSONArray dependency=dataSource.getCurrentNode().optJSONArray(parent.optString("_id"));
        if (dependency!=null ){
            List<Integer> targets=new ArrayList<>();
            targets.add(index);
            JSONArray reindexed= CalronoHelper.excludeIndices(targets,dependency);
            CalronoHelper.putSafe(dataSource.getCurrentNode(),parent.optString("_id"),reindexed);
        }

        // Runs after the data removal so any totals are computed from the remaining entries.
        repository.applyFormulaValues(parent,parentFragment,true);

        List<Integer> targets=new ArrayList<>();
        targets.add(index);
        JSONArray summaries=CalronoHelper.excludeIndices(targets,parent.optJSONArray("summary_values"));

        for(int i=0;i<adapter.getFieldCount();i++){
            JSONObject item=adapter.getItem(i);
            if(item.optString("_id").equals(parent.optString("_id")) ) {
                CalronoHelper.putSafe(item, "summary_values", summaries);
                break;
            }
        }

    }

    /**
     * Starts the depth-first clearing from the dependantFields of one field; a null field or one
     * without dependants does nothing.
     */
    public void refreshDependantsOf(JSONObject field) {
        if (field!=null){
            if (field.optJSONArray("dependantFields") != null) {
                refreshDependants(field.optJSONArray("dependantFields"));
            }
        }
    }

    /**
     * For each dependant, its own dependants, found in the working copy by last segment, are
     * cleared first, then its value is cleared, so the deepest fields are emptied before the ones
     * that feed them; nothing runs without a working copy.
     */
    public void refreshDependants(JSONArray dependantIds) {
        if (dependantIds != null && dataSource.getWorkingCopy() != null) {
            for (int y = 0; y < dependantIds.length(); y++) {
                String namespace = dependantIds.optString(y);
                String nodeId = lastSegment(namespace);

                JSONObject field = dataSource.getWorkingCopy().optJSONObject(nodeId);
                if (field != null) {
                    if (field.optJSONArray("dependantFields") != null) {
                        refreshDependants(field.optJSONArray("dependantFields"));
                    }
                }
                //Update the Displayed value
                updateField(namespace);

            }
        }
    }

    /**
     * A one-segment id clears the value from the page stack, drops the summary_values of the field
     * definition and refreshes its row; a dotted id such as "address.city" removes city inside
     * address and refreshes the address row.
     */
    private void updateField(String namespace) {
        String[] path = namespace.split("\\.");
        if (path.length == 1) {
            removeFieldValue(path);
            JSONObject node = repository.fieldsById.get(namespace);
            if (node != null) {
                node.remove("summary_values");
            }
            adapter.notifyItemChanged(adapter.getStore().indexOf(namespace));
        } else {
            removeNestedValue(path);
            adapter.notifyItemChanged(adapter.getStore().indexOf(path[0]));
        }
    }

    /**
     * Walks the page stack from the top down and, unlike removeFieldValue, clears the key on every
     * page that holds the first segment.
     */
    private void removeNestedValue(String[] path) {
        if (dataSource.pageStack != null) {
            for (int i = dataSource.pageStack.size() - 1; i >= 0; i--) {
                Object obj = dataSource.pageStack.get(i);
                if (obj instanceof JSONObject) {

                    JSONObject page = (JSONObject) obj;
                    if (page.has(path[0])) {
                        JSONObject parent = page;
                        int len = path.length;
                        for (int p = 0; p < len; p++) {
                            parent = parent.optJSONObject(path[p]);
                            if (parent != null) {
                                // At the second-to-last segment the parent holds the final key;
                                // for path a.b.c the key c is removed from a.b, and the next step
                                // finds nothing and stops.
                                if (p == len - 2) {
                                    parent.remove(path[p + 1]);
                                }
                            } else {
                                break;
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * Removes the key only from the topmost page that holds it; lower pages keep their values.
     */
    private void removeFieldValue(String[] path) {
        if (dataSource.pageStack != null) {
            for (int i = dataSource.pageStack.size() - 1; i >= 0; i--) {
                Object obj = dataSource.pageStack.get(i);
                if (obj instanceof JSONObject) {
                    JSONObject page = (JSONObject) obj;
                    if (page.has(path[0])) {
                        page.remove(path[0]);
                        return;
                    }
                }
            }
        }
    }


}
