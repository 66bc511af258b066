/*
 * Shows a form field that picks one or more records and lists the picked values as summary cards,
 * and opens the right picker screen when tapped. attachContext must run first: it looks up the
 * views, creates the SummaryFieldsAdapter and wires the QR button. bindValue then sets visibility,
 * background and click listeners from the field JSON and the current node's stored value. A tap
 * goes to one of several picker activities, whose results return to formHost under request codes.
 * onSubmitAction and onCompleteAction build the "summary_values" entry on the field JSON, and
 * bindValue later hands that JSON to the adapter.
 */
package mobi.calrono.appsv2.fieldholders;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.UUID;

import mobi.calrono.app.R;
import mobi.calrono.app.database.OfflineReportMapper;
import mobi.calrono.app.helpers.JsonHelper;
import mobi.calrono.app.util.ObjectStash;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.DropdownActivity;
import mobi.calrono.appsv2.DropdownOfflineReportListActivity;
import mobi.calrono.appsv2.FieldClickListener;
import mobi.calrono.appsv2.FieldCopier;
import mobi.calrono.appsv2.FieldListBuilder;
import mobi.calrono.appsv2.RecordDetailFragment;
import mobi.calrono.appsv2.SummaryFieldsAdapter;
import mobi.calrono.appsv2.WorkflowFieldResolver;
import mobi.calrono.appsv2.dropdown.ui.ApiDropdownList;
import mobi.calrono.appsv2.dropdowncallbacks.DropdownFieldChecker;
import mobi.calrono.appsv2.qrScanner.QRScannerActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class DropdownFieldHolder extends BaseFieldViewHolder {
    /**
     * Placeholder row that bindValue shows while the field has no value and is not a data-fetch
     * field; it is hidden otherwise.
     */
    View tempView;
    /**
     * Created once in attachContext; bindValue refills it through setSummary on every bind.
     */
    SummaryFieldsAdapter adapter;
    RecyclerView dropdownList;
    ImageView qrButton;
    /**
     * Set again on each bindValue from the field's "type"; the delayed dropdown launcher reads it
     * to decide how the current selection is stashed.
     */
    boolean multiSelect;
    /**
     * Resolver for the "summary_fields" key; the summary builders pass it as this.summaryFields
     * because their local variable of the same name shadows it.
     */
    WorkflowFieldResolver summaryFields;

    public DropdownFieldHolder(View itemView) {
        super(itemView);
        rootView = itemView;
        summaryFields = new WorkflowFieldResolver("summary_fields");
    }

    // Follows the dotted "_id" path through the values and returns the object or array at its end
    private Object resolveValuePath(JSONObject fieldJson, JSONObject values) {
        if (values == null) return null;
        JSONObject t = null;
        try {
            // Splits on literal dots, so "order.items" gives ["order","items"]; an _id with no dot
            // gives one segment, and the loop goes straight to the last-segment branch.
            String[] path = fieldJson.optString("_id").split("\\.");
            int plength = path.length;
            t = JsonHelper.parseJson(values.toString());

            for(int pos=0;pos<plength;pos++){
                // A missing intermediate object ends the walk with null rather than an exception.
                if(t == null) return null;
                if(pos < (plength-1)) {
                    t = t.optJSONObject(path[pos]);
                } else{
                    // At the last segment an object is preferred and an array is the fallback;
                    // when neither exists, optJSONArray yields null.
                    return t.optJSONObject(path[pos]) != null ? t.optJSONObject(path[pos]) : t.optJSONArray(path[pos]);
                }
            }
            // Reached only when the split path has no segments, for example an _id made only of
            // dots, and then the parsed root itself is returned.
            return t;
        }catch (Exception e){
            e.printStackTrace();
        }
        // After an exception, whatever object the walk had reached is returned, not null.
        return t;
    }
    /**
     * Returns the "_id" of each entry in the current node's array for this field, e.g.
     * [{"_id":"a"},{"_id":"b"}] gives ["a","b"]; returns null when no array is stored.
     */
    private JSONArray collectSelectedIds() {
        if (activity.getCurrentNode().optJSONArray(fieldJson.optString("_id")) != null) {
            JSONArray selectedList = activity.getCurrentNode().optJSONArray(fieldJson.optString("_id"));
            JSONArray ids = new JSONArray();
            for (int i = 0; i < selectedList.length(); i++) {
                ids.put(selectedList.optJSONObject(i).optString("_id"));
            }
            return ids;
        }
        return null;
    }

    private void openApiDropdown() {
        Intent intent = new Intent(activity, ApiDropdownList.class);
        intent.putExtra("field", fieldJson.toString());
        // Results for the API list come back under RECORD_VIEW_TYPE.
        formHost.startActivityForResult(intent, RecordDetailFragment.RECORD_VIEW_TYPE);
    }
    private void openAppFieldDisplay() {
        final Intent i = new Intent(activity, AppFieldDisplyActivity.class);

        i.putExtra("appId", fieldJson.optString("source_id"));
        // Only app_code "customers" gets the customers label; every other code, not just
        // "contacts", gets the contacts label.
        if (fieldJson.optString("app_code").equals("customers")) {
            i.putExtra("app_name", activity.getString(R.string.customers));
        } else {
            i.putExtra("app_name", activity.getString(R.string.contacts));
        }
        i.putExtra("ccAppCode", fieldJson.optString("app_code"));
        i.putExtra("ccDDField", fieldJson.toString());
        JSONArray nodes = activity.collectPageData();
        // Page data and the report id are attached only when there is at least one node; the
        // report id is "" when no report is loaded.
        if (nodes != null && nodes.length() > 0) {
            i.putExtra("nodes", nodes.toString());
            i.putExtra("reportId", activity.getReport() != null ? activity.getReport().optString("_id") : "");
        }
        if (fieldJson.optJSONArray("conditions") != null) {
            OfflineReportMapper offlineReportMapper = new OfflineReportMapper();
            String filter = offlineReportMapper.buildFilterClause(fieldJson.optJSONArray("conditions"), activity.getReport(), activity.pageStack);
            // A filter built from the field's conditions is sent only when it is non-blank.
            if(filter!=null && !filter.trim().equals("")){
                i.putExtra("filter_query_values",filter);
            }
        }
        // Multi-select passes the whole stored array and uses RECORD_VIEW_TYPE_QR; single select
        // wraps its one stored object in a one-element array, so the receiver always gets an
        // array, and uses RECORD_VIEW_TYPE_ACTION.
        if (fieldJson.optString("type").equals("multiSelect")) {
            if (activity.getCurrentNode().optJSONArray(fieldJson.optString("_id")) != null) {

                i.putExtra("selectedList", activity.getCurrentNode().optJSONArray(fieldJson.optString("_id")).toString());
            }
            formHost.startActivityForResult(i, RecordDetailFragment.RECORD_VIEW_TYPE_QR);
        } else {
            if (activity.getCurrentNode().optJSONObject(fieldJson.optString("_id")) != null) {
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(activity.getCurrentNode().optJSONObject(fieldJson.optString("_id")));
                i.putExtra("selectedList", jsonArray.toString());
            }
            formHost.startActivityForResult(i, RecordDetailFragment.RECORD_VIEW_TYPE_ACTION);
        }
    }
    private void openQrScanner() {
        JSONArray nodes = activity.collectPageData();
        Intent ddGridIntent = new Intent(activity, QRScannerActivity.class);
        ddGridIntent.putExtra("field", fieldJson.toString());
        if (fieldJson.optString("type").equals("multiSelect")) {
            // For multi-select, the ids already chosen go along under "unique"; nothing is sent
            // when no array is stored.
            JSONArray uniqueList = collectSelectedIds();
            if (uniqueList != null) {
                ddGridIntent.putExtra("unique", uniqueList.toString());

            }
        }
        FieldCopier copier = new FieldCopier();
        JSONObject copyFieldValues = copier.copyFields(fieldJson, activity.getReport(), activity.pageStack);
        if (copyFieldValues != null) {
            ddGridIntent.putExtra("ddFilterVal", copyFieldValues.toString());
        }
        if (nodes != null && nodes.length() > 0) {
            // Page nodes are put in ObjectStash under a fresh random UUID instead of being
            // serialised into the intent; the scanner must look them up by the "nodeUUID" extra.
            UUID uuid = UUID.randomUUID();
            ddGridIntent.putExtra("nodeUUID",uuid.toString());
            ObjectStash.put(uuid.toString(),nodes);
            ddGridIntent.putExtra("reportId", activity.getReport() != null ? activity.getReport().optString("_id") : "");
        }
        formHost.startActivityForResult(ddGridIntent, RecordDetailFragment.VIEW_TYPE_QR);
    }

    private void openDropdownDelayed() {
        // The launch runs 300 ms after the tap, so fieldJson and the current node are read when
        // the runnable runs, not at tap time.
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                int requestCode;
                // The multi-select request code is used only when all three hold: type
                // multiSelect, source "app", and an editable activity; every other case uses
                // DROPDOWN_INTENT_RESULT.
                if (fieldJson.optString("type").equals("multiSelect") && fieldJson.optString("source").equals("app") && activity.editable) {
                    requestCode = RecordDetailFragment.DROPDOWN_MULTI_INTENT_RESULT;
                } else {
                    requestCode = RecordDetailFragment.DROPDOWN_INTENT_RESULT;
                }
                if (fieldJson.optBoolean("offline_available")) {
                    Intent intent = new Intent(activity, DropdownOfflineReportListActivity.class);
                    intent.putExtra("appData", fieldJson.toString());
                    intent.putExtra("appId", activity.getAppId());
                    intent.putExtra("app_name", activity.getAppName());
                    intent.putExtra("accountId", activity.getAccountId());
                    intent.putExtra("userId", activity.getUserId());
                    // optString turns whatever is stored, object or array, into its string form,
                    // and gives "" when nothing is stored.
                    intent.putExtra("selectedList", activity.getCurrentNode().optString(fieldJson.optString("_id")));
                    if (fieldJson.optJSONArray("conditions") != null) {
                        OfflineReportMapper offlineReportMapper = new OfflineReportMapper();
                        String filter = offlineReportMapper.buildFilterClause(fieldJson.optJSONArray("conditions"), activity.getReport(), activity.pageStack);
                        if(filter!=null && !filter.trim().equals("")){
                            intent.putExtra("filter_query_values",filter);
                        }
                    }
                    formHost.startActivityForResult(intent, requestCode);

                } else {
                    JSONArray nodes = activity.collectPageData();
                    FieldCopier copier = new FieldCopier();
                    JSONObject copyFieldValues = copier.copyFields(fieldJson, activity.getReport(), activity.pageStack);

                    Intent intent = new Intent(activity, DropdownActivity.class);
                    intent.putExtra("appData", fieldJson.toString());
                    intent.putExtra("appId", activity.getAppId());
                    intent.putExtra("app_name", activity.getAppName());
                    intent.putExtra("accountId", activity.getAccountId());
                    intent.putExtra("userId", activity.getUserId());
                    if (copyFieldValues != null) {
                        intent.putExtra("ddFilterVal", copyFieldValues.toString());
                    }

                    // True only for a non-empty "conditions" array; an empty array counts as not
                    // dependent.
                    boolean isDependantField = fieldJson.optJSONArray("conditions") != null && fieldJson.optJSONArray("conditions").length() > 0;
                    intent.putExtra("isDependantField", isDependantField);

                    // Same stash handoff as the QR scanner: nodes travel through ObjectStash keyed
                    // by "nodeUUID".
                    if (nodes != null && nodes.length() > 0) {

                        UUID uuid = UUID.randomUUID();
                        intent.putExtra("nodeUUID",uuid.toString());
                        ObjectStash.put(uuid.toString(),nodes);
                        intent.putExtra("reportId", activity.getReport() != null ? activity.getReport().optString("_id") : "");
                    }

                    if (fieldJson.optJSONArray("dependantFields") != null) {
                        intent.putExtra("dependantFields", fieldJson.optJSONArray("dependantFields").toString());
                    }

                    // Uses the multiSelect flag from the last bindValue; the current selection is
                    // also stashed, under a separate "dataUUID" key.
                    if (multiSelect) {
                        if (activity.getCurrentNode().optJSONArray(fieldJson.optString("_id")) != null) {

                            UUID uuid = UUID.randomUUID();
                            intent.putExtra("dataUUID",uuid.toString());
                            ObjectStash.put(uuid.toString(),activity.getCurrentNode().optJSONArray(fieldJson.optString("_id")));
                        }
                    } else {
                        if (activity.getCurrentNode().optJSONObject(fieldJson.optString("_id")) != null) {
                            // A single selected object is wrapped in a one-element array so the
                            // dropdown screen gets an array in both modes.
                            JSONArray jsonArray = new JSONArray();
                            jsonArray.put(activity.getCurrentNode().optJSONObject(fieldJson.optString("_id")));
                            UUID uuid = UUID.randomUUID();
                            intent.putExtra("dataUUID",uuid.toString());
                            ObjectStash.put(uuid.toString(),jsonArray);
                        }
                    }
                    formHost.startActivityForResult(intent, requestCode);
                }

            }

        }, 300);
    }

    /**
     * Builds one card per element of values and returns an empty array when values is null or
     * empty.
     */
    private JSONArray buildSummaryArray(FieldListBuilder fieldListBuilder, JSONObject fieldJson, JSONArray values, String action) {
        JSONObject summaryFields = fieldJson.optJSONObject("summary_fields");
        JSONArray items = new JSONArray();
        if (values != null && values.length() > 0) {
            JSONObject display;
            for (int j = 0; j < values.length(); j++) {
                // System multi-select or dropdown fields, and customers or contacts apps, get
                // profile-style cards; all other sources get workflow cards with stage labels.
                if (DropdownFieldChecker.matcher.isSystemMultiSelectWithFields(fieldJson) || DropdownFieldChecker.matcher.isSystemDropdownWithFields(fieldJson) || fieldJson.optString("app_code").equals("customers") || fieldJson.optString("app_code").equals("contacts")) {
                    display = fieldListBuilder.buildCustomerCard(fieldJson, j, action, values.optJSONObject(j));
                    fieldListBuilder.applyProfileLabels(display, values.optJSONObject(j), summaryFields, this.summaryFields);
                    // Only the final card is flagged, e.g. with 3 values just index 2 gets
                    // isLastItem true.
                    JsonHelper.putSafe(display, "isLastItem", j == values.length() - 1 ? true : false);
                    items.put(display);
                } else {
                    display = fieldListBuilder.buildWorkflowCard(fieldJson, j, action, values.optJSONObject(j));
                    fieldListBuilder.applyStageLabels(display, values.optJSONObject(j), summaryFields, this.summaryFields);
                    JsonHelper.putSafe(display, "isLastItem", j == values.length() - 1 ? true : false);
                    items.put(display);
                }
            }
        }
        return items;
    }

    /**
     * Single-value form: the card index is -1 and no isLastItem flag is set; a null value gives an
     * empty array.
     */
    private JSONArray buildSummaryOne(FieldListBuilder fieldListBuilder, JSONObject fieldJson, JSONObject values, String action) {
        JSONObject summaryFields = fieldJson.optJSONObject("summary_fields");
        JSONArray items = new JSONArray();
        if (values != null) {
            JSONObject display;
            // Unlike the array builder, the multi-select system check is not part of this test.
            if (DropdownFieldChecker.matcher.isSystemDropdownWithFields(fieldJson) || fieldJson.optString("app_code").equals("customers") || fieldJson.optString("app_code").equals("contacts")) {
                display = fieldListBuilder.buildCustomerCard(fieldJson, -1, action, values);
                fieldListBuilder.applyProfileLabels(display, values, summaryFields, this.summaryFields);
                items.put(display);
            } else {
                display = fieldListBuilder.buildWorkflowCard(fieldJson, -1, action, values);
                fieldListBuilder.applyStageLabels(display, values, summaryFields, this.summaryFields);
                items.put(display);
            }
        }
        return items;
    }


    private void setClickListeners() {
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in this order and the first match wins: system dropdown, system
                // multi-select, customers or contacts app, API source, and the delayed app
                // dropdown as the default.
                if (DropdownFieldChecker.matcher.isSystemDropdownWithFields(fieldJson)) {
                    Intent singleSelectIntent = new Intent(activity, ApiDropdownList.class);
                    singleSelectIntent.putExtra("field", fieldJson.toString());
                    formHost.startActivityForResult(singleSelectIntent, RecordDetailFragment.FIELD_DROPDOWN_SINGLE);


                } else if (DropdownFieldChecker.matcher.isSystemMultiSelectWithFields(fieldJson)) {
                    Intent ddGridIntent = new Intent(activity, ApiDropdownList.class);
                    ddGridIntent.putExtra("field", fieldJson.toString());
                    formHost.startActivityForResult(ddGridIntent, RecordDetailFragment.FIELD_DROPDOWN_MULTI);

                } else if (fieldJson.optString("app_code").equals("customers")
                        || fieldJson.optString("app_code").equals("contacts")
                ) {
                    if (fieldJson.optBoolean("geo_fence")) {

                        // Both fine and coarse location must already be granted; if not, only fine
                        // location is requested with code 0, and this tap opens nothing.
                        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                                ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            openAppFieldDisplay();

                        } else {
                            formHost.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
                        }
                    } else {
                        openAppFieldDisplay();
                    }

                } else if (fieldJson.optString("source").equals("api")) {
                    openApiDropdown();
                } else {
                    openDropdownDelayed();
                }
            }
        });
        statusIcon.setOnClickListener(new FieldClickListener(formHost, fieldJson) {
            @Override
            public void onAfterClick() {
                // The value is removed from the current node first, so the dependant, linked and
                // formula refreshes that follow all see the field as empty.
                activity.getCurrentNode().remove(fieldJson.optString("_id"));
                statusIcon.setVisibility(View.GONE);
                fieldJson.remove("summary_values");
                formHost.refreshDependantsOf(fieldJson);
                // The row to redraw is found by the field's _id in the adapter's store.
                formHost.adapter.notifyItemChanged(formHost.adapter.getStore().indexOf(fieldJson.optString("_id")));
                formHost.refreshAllLinked(formHost.adapter.getStore().getFields());
                formHost.refreshFormulas(fieldJson.optString("_id"));
            }
        });
    }

    @Override
    public void bindValue(JSONObject json, int position) {
        super.bindField(json);

        multiSelect = fieldJson.optString("type").equals("multiSelect");


        // With no stored value and no data-fetch flag, stale summary cards from an earlier bind
        // are dropped so the adapter shows none.
        if (!json.optBoolean("dataFetchSub") && activity.getCurrentNode().opt(json.optString("_id")) == null) {
            fieldJson.remove("summary_values");
        }

        // Empty state shows the placeholder and divider and hides the clear icon; a stored value
        // or data-fetch field shows the icon instead.
        if (!json.optBoolean("dataFetchSub") && activity.getCurrentNode().opt(json.optString("_id")) == null) {
            tempView.setVisibility(View.VISIBLE);
            dividerView.setVisibility(View.VISIBLE);
            statusIcon.setVisibility(View.GONE);
        } else {
            tempView.setVisibility(View.GONE);
            dividerView.setVisibility(View.GONE);
            statusIcon.setVisibility(View.VISIBLE);
        }
        // Data-fetch fields and a busy form hide the clear icon, overriding the line above, and
        // get no row click handler.
        if(json.optBoolean("dataFetchSub") || formHost.isBusy()){
            statusIcon.setVisibility(View.GONE);
            rootView.setOnClickListener(null);
        } else {
            setClickListeners();
        }

        adapter.setSummary(json);

        adapter.notifyDataSetChanged();
        if (json.optBoolean("dataFetchSub")) {

            rootView.setBackgroundColor(activity.theme.dataFetchBackground);
        } else {
            rootView.setBackgroundColor(activity.theme.fieldBackground);
        }
        bindDisabledState(null, json, false);
        // The disabled flag picks only the placeholder's pressed-state drawable here; other
        // disabled styling is left to bindDisabledState.
        if (json.optBoolean("disabled", false)) {

            tempView.setBackground(ContextCompat.getDrawable(rootView.getContext(), R.drawable.click_effect_disable));

        } else {

            tempView.setBackground(ContextCompat.getDrawable(rootView.getContext(), R.drawable.click_effect));

        }
        // The QR button shows only when the field is not data-fetch, the form is not busy, and
        // "inputConfig" is a non-empty array.
        if (json.optBoolean("dataFetchSub") || formHost.isBusy() || json.optJSONArray("inputConfig") == null || json.optJSONArray("inputConfig").length() <= 0) {
            qrButton.setVisibility(View.GONE);
        } else {
            qrButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAssignAction(FieldListBuilder fieldListBuilder, ArrayList<JSONObject> fieldList, JSONObject fieldJson, String valueKey, JSONObject data) {

    }

    /**
     * Completion is handled exactly like submission.
     */
    @Override
    public void onCompleteAction(FieldListBuilder fieldListBuilder, ArrayList<JSONObject> fieldList, JSONObject fieldJson, String valueKey, JSONObject data) {
        onSubmitAction(fieldListBuilder, fieldList, fieldJson, valueKey, data);

    }

    @Override
    public void onSubmitAction(FieldListBuilder fieldListBuilder, ArrayList<JSONObject> fieldList, JSONObject fieldJson, String valueKey, JSONObject data) {
        // A data-fetch field is flagged and its value is read from data along the dotted _id path;
        // it joins fieldList only when that path yields a value.
        if (valueKey.equals("dataFetchSub")) {
            JsonHelper.putSafe(fieldJson, "dataFetchSub", true);
            if (fieldJson.optString("type").equals("dd")) {
                // For "dd" the path must end at an object or nothing, because the result is cast
                // to JSONObject.
                JSONObject values = (JSONObject) resolveValuePath(fieldJson, data);

                if (values != null) {
                    JsonHelper.putSafe(fieldJson, "summary_values", buildSummaryOne(fieldListBuilder, fieldJson, values, valueKey));
                    fieldList.add(fieldJson);
                }
            } else if (fieldJson.optString("type").equals("multiSelect")) {
                // For multiSelect the path must end at an array or nothing, because the result is
                // cast to JSONArray.
                JSONArray values = (JSONArray) resolveValuePath(fieldJson, data);
                if (values != null) {

                    // API-sourced values use the builder's API display rows; other sources use
                    // card summaries.
                    if (fieldJson.optString("source").equals("api")) {
                        JsonHelper.putSafe(fieldJson, "summary_values", fieldListBuilder.buildApiDisplayRows(fieldJson, values));
                    } else {
                        JsonHelper.putSafe(fieldJson, "summary_values", buildSummaryArray(fieldListBuilder, fieldJson, values, valueKey));
                    }
                    fieldList.add(fieldJson);
                }
            }

        } else {
            // In summary mode the field is listed only when data holds a value under its _id;
            // otherwise it is always listed and its dropdown options are loaded.
            if (fieldListBuilder.summaryMode) {
                if (data.opt(fieldJson.optString("_id")) != null) {
                    fieldList.add(fieldJson);

                }
            } else {
                fieldList.add(fieldJson);
                fieldListBuilder.loadDropdownOptions(fieldListBuilder.getPage().getApplicationContext(),fieldJson,fieldListBuilder.getPage().getAccountId());
            }
        }
        // Outside data-fetch, summary_values is always rebuilt from data[_id]; a missing "dd"
        // value yields an empty array.
        if (!valueKey.equals("dataFetchSub")) {
            if (fieldJson.optString("type").equals("dd")) {
                JsonHelper.putSafe(fieldJson, "summary_values", buildSummaryOne(fieldListBuilder, fieldJson, data.optJSONObject(fieldJson.optString("_id")), valueKey));
            } else if (fieldJson.optString("type").equals("multiSelect")) {
                JSONArray values = data.optJSONArray(fieldJson.optString("_id"));
                if (fieldJson.optString("source").equals("api")) {
                    JsonHelper.putSafe(fieldJson, "summary_values", fieldListBuilder.buildApiDisplayRows(fieldJson, values));
                } else {
                    JsonHelper.putSafe(fieldJson, "summary_values", buildSummaryArray(fieldListBuilder, fieldJson, values, valueKey));
                }
            }
        }
    }

    /**
     * Must run before bindValue, since it finds every view and creates the adapter that bindValue
     * uses.
     */
    @Override
    public void attachContext(RecordDetailFragment formHost) {
        this.formHost = formHost;
        // The host fragment's activity must be an AppFieldDisplyActivity, or this cast throws.
        this.activity = (AppFieldDisplyActivity) formHost.getActivity();
        labelView = rootView.findViewById(R.id.lbl);
        qrButton = rootView.findViewById(R.id.qrButton);
        statusIcon = rootView.findViewById(R.id.clearButton);
        errorView = rootView.findViewById(R.id.errorMsg);

        dividerView = rootView.findViewById(R.id.line);
        tempView = rootView.findViewById(R.id.temp);

        // Starts hidden but still takes space; bindValue later sets it to VISIBLE or GONE.
        statusIcon.setVisibility(View.INVISIBLE);
        dropdownList = (RecyclerView) rootView.findViewById(R.id.rv_dropdown);
        adapter = new SummaryFieldsAdapter(formHost);
        dropdownList.setAdapter(adapter);
        qrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openQrScanner();

            }
        });

        // Theme is applied only after every view above has been looked up.
        applyTheme();

    }

    /**
     * No result handling happens in this holder; results go to formHost through the request codes
     * used above.
     */
    @Override
    public void onResult() {

    }
}
