/*
 * Displays and edits a dropdown or multi-select form field, and decides what the field adds to the
 * field lists built for read-only, data-fetch and editable forms. attachContext must run before
 * bindValue, because it binds the host fragment, the activity and the views that every other
 * method reads. bindValue stores the field JSON, shows its current value and wires the listeners.
 * A tap on the row, or onResult, calls launchSelector, which picks a picker screen and request
 * code from the field's type, source and offline flag and the activity's editable flag. The clear
 * icon removes the stored value and has the host refresh dependent fields, formulas and the
 * adapter row; the action callbacks append entries to a list the caller owns and never touch
 * views.
 */
package mobi.calrono.appsv2.fieldholders;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import mobi.calrono.app.R;
import mobi.calrono.app.database.OfflineReportMapper;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.DropdownActivity;
import mobi.calrono.appsv2.DropdownOfflineReportListActivity;
import mobi.calrono.appsv2.FieldClickListener;
import mobi.calrono.appsv2.FieldListBuilder;
import mobi.calrono.appsv2.MultiselectActivity;
import mobi.calrono.appsv2.RecordDetailFragment;
import mobi.calrono.appsv2.WorkflowFieldResolver;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uses fieldJson, activity, formHost and the view fields without declaring them, so they come from
 * BaseFieldViewHolder and are filled by attachContext and bindValue.
 */
public class DropdownFieldViewHolder extends BaseFieldViewHolder {

    public DropdownFieldViewHolder(View rootView) {
        super(rootView);
        this.rootView = rootView;
    }

    /**
     * Resolves the field's sourceValues.value reference against a JSON object parsed from the
     * report's string form, then flattens its products list. For example, products [A,
     * {type:"bundle", items:[B, C]}, D] gives [A, B, C, D]. Returns an empty array when the
     * reference, the resolved object or its products array is missing, or when the resolved value
     * is not a JSON object.
     */
    private JSONArray collectProducts() {

        JSONArray response = new JSONArray();
        JSONObject sourceValues = fieldJson.optJSONObject("sourceValues");
        JSONObject value_field = sourceValues != null ? sourceValues.optJSONObject("value") : null;
        if (value_field != null) {
            WorkflowFieldResolver fieldResolver = new WorkflowFieldResolver("field_copy", activity.pageStack);
            Object o = fieldResolver.getFieldValue(value_field, CalronoHelper.parseJson(activity.getReport().toString()));
            if (o != null && o instanceof JSONObject) {
                JSONArray selectedProducts = ((JSONObject) o).optJSONArray("products");
                if (selectedProducts != null) {
                    for (int i = 0; i < selectedProducts.length(); i++) {
                        // A bundle contributes its items instead of itself
                        if (selectedProducts.optJSONObject(i).optString("type").equals("bundle")) {
                            // A bundle with no items array adds nothing to the result.
                            JSONArray bundledProducts = selectedProducts.optJSONObject(i).optJSONArray("items");
                            if (bundledProducts != null) {
                                for (int j = 0; j < bundledProducts.length(); j++) {
                                    response.put(bundledProducts.optJSONObject(j));
                                }
                            }
                        } else {
                            response.put(selectedProducts.optJSONObject(i));
                        }
                    }
                }
            }
        }
        return response;
    }

    /**
     * The first matching branch wins, so the order is significant. App-sourced dd and multiSelect
     * fields open DropdownActivity with VIEW_TYPE_5 and VIEW_TYPE_8. A system dd with
     * offline_available opens the offline list. Any other editable dd opens DropdownActivity with
     * VIEW_TYPE_1, and any other editable multiSelect opens MultiselectActivity with VIEW_TYPE_2.
     * If no branch matches, for example in a non-editable form, nothing opens.
     */
    private void launchSelector() {
        if (fieldJson.optString("type").equals("dd") && fieldJson.optString("source").equals("app") && activity.editable) {
            Intent contacts=new Intent(activity, DropdownActivity.class);
            contacts.putExtra("appData",fieldJson.toString());
            contacts.putExtra("appId",activity.getAppId());
            contacts.putExtra("app_name",activity.getAppName());
            contacts.putExtra("accountId",activity.getAccountId());
            contacts.putExtra("userId",activity.getUserId());
            // The current selection is passed as a string keyed by the field's _id, or as an empty
            // string when nothing is stored.
            contacts.putExtra("selectedList",activity.getCurrentNode().optString(fieldJson.optString("_id")));
            formHost.startActivityForResult(contacts, RecordDetailFragment.VIEW_TYPE_5);

        } else if (fieldJson.optString("type").equals("multiSelect")  && fieldJson.optString("source").equals("app") && activity.editable) {

                Intent contacts=new Intent(activity, DropdownActivity.class);
                contacts.putExtra("appData",fieldJson.toString());
                contacts.putExtra("appId",activity.getAppId());
                contacts.putExtra("app_name",activity.getAppName());
                contacts.putExtra("accountId",activity.getAccountId());
                contacts.putExtra("userId",activity.getUserId());
                contacts.putExtra("selectedList",activity.getCurrentNode().optString(fieldJson.optString("_id")));
                formHost.startActivityForResult(contacts, RecordDetailFragment.VIEW_TYPE_8);


        } else if (fieldJson.optString("type").equals("dd") && fieldJson.optString("source").equals("system") && fieldJson.optBoolean("offline_available")) {

            Intent contacts=new Intent(activity, DropdownOfflineReportListActivity.class);
            contacts.putExtra("appData",fieldJson.toString());
            contacts.putExtra("appId",activity.getAppId());
            contacts.putExtra("app_name",activity.getAppName());
            contacts.putExtra("accountId",activity.getAccountId());
            contacts.putExtra("userId",activity.getUserId());
            contacts.putExtra("selectedList",activity.getCurrentNode().optString(fieldJson.optString("_id")));
            // The filter extra is added only when a conditions array exists and the clause built
            // from it against the report and page stack is not blank.
            if(fieldJson.optJSONArray("conditions") != null){

                OfflineReportMapper mapper = new OfflineReportMapper();
                String condition = mapper.buildFilterClause(fieldJson.optJSONArray("conditions"), activity.getReport(), activity.pageStack);
                if(condition != null && !condition.trim().equals("")){
                    contacts.putExtra("filter_query_values", condition);
                }
            }
            formHost.startActivityForResult(contacts, RecordDetailFragment.VIEW_TYPE_5);

        } else if (fieldJson.optString("type").equals("dd")  && activity.editable) {

                Intent intent = new Intent(activity, DropdownActivity.class);
                intent.putExtra("appId",activity.getAppId());
                intent.putExtra("app_name",activity.getAppName());
                intent.putExtra("appData",fieldJson.toString());
                intent.putExtra("accountId",activity.getAccountId());
                intent.putExtra("userId",activity.getUserId());
                intent.putExtra("selectedList",activity.getCurrentNode().optString(fieldJson.optString("_id")));

                // True only when conditions is a non-empty array; a missing or empty array gives
                // false.
                intent.putExtra("isDependantField", fieldJson.optJSONArray("conditions") != null && fieldJson.optJSONArray("conditions").length() > 0);
                // Page nodes and the report id are sent only when collectPageData returns a
                // non-empty array, and the report id becomes an empty string when there is no
                // report.
                JSONArray nodes = activity.collectPageData();
                if (nodes != null && nodes.length() > 0) {
                    intent.putExtra("nodes", nodes.toString());
                    intent.putExtra("reportId", activity.getReport() != null ? activity.getReport().optString("_id") : "");
                }

                formHost.startActivityForResult(intent, RecordDetailFragment.VIEW_TYPE_1);

        } else if (fieldJson.optString("type").equals("multiSelect") && activity.editable) {

            Intent intent=new Intent(activity, MultiselectActivity.class);
            intent.putExtra("appData",fieldJson.toString());
            intent.putExtra("accountId",activity.getAccountId());
            intent.putExtra("userId",activity.getUserId());

            // The flattened product list from collectProducts is sent only for inventory-sourced
            // multi-selects.
            if(fieldJson.optString("source").equals("inventory")){
                intent.putExtra("products", collectProducts().toString());
            }
            // Unlike the dropdown branches, selectedList is sent as a JSON array string, and only
            // when the stored value is an array.
            if(activity.getCurrentNode().optJSONArray(fieldJson.optString("_id"))!=null)
                intent.putExtra("selectedList",activity.getCurrentNode().optJSONArray(fieldJson.optString("_id")).toString());

            formHost.startActivityForResult(intent, RecordDetailFragment.VIEW_TYPE_2);

        }
    }

    /**
     * A dd value that is a JSON object shows its "data" text, or "name" when "data" is blank; for
     * example {"data":" ","name":"North"} shows "North". A multiSelect array is joined by
     * activity.joinNames. A null value, or any other type or shape, shows an empty string.
     */
    private void updateValueText() {
        Object value = getFieldData(fieldJson);

        String display = "";

        if (value != null) {
            if (fieldJson.optString("type").equals("dd") && value instanceof JSONObject) {
                JSONObject json = (JSONObject) value;

                if(!json.optString("data").trim().equals("")){
                    display = json.optString("data");
                }else{
                    display = json.optString("name");
                }
            }else if(fieldJson.optString("type").equals("multiSelect") && value instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray) value;
                if (jsonArray != null) {
                    display = activity.joinNames(jsonArray);
                }
            }
        }

        // Receives the raw value, null included, so the arrow state follows whether anything is
        // stored.
        updateArrowVisibility(value);
        hintView.setText(display);
    }

    /**
     * Runs on every bind and replaces the previous listeners. The click handlers read fieldJson
     * when they fire, so they act on whatever field is bound at that moment.
     */
    private void setupListeners() {
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens 300 ms after the tap, and launchSelector reads the field state
                // at that later time.
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        launchSelector();
                    }
                }, 300);
            }
        });

        statusIcon.setOnClickListener(new FieldClickListener(formHost, fieldJson) {

            @Override
            public void onAfterClick() {

                // Clearing a repeating field also removes the monitor values under the _id of the
                // linked page's left and right entries, where those exist.
                if (fieldJson.optString("type").equals("repeating")) {
                    JSONObject page = activity.getMonitors(fieldJson.optString("linked_page"));
                    if (page != null) {

                        if (page.optJSONObject("left") != null) {
                            activity.removeMonitorValue(page.optJSONObject("left").optString("_id"));
                        }

                        if (page.optJSONObject("right") != null) {
                            activity.removeMonitorValue(page.optJSONObject("right").optString("_id"));
                        }
                    }
                }

                hintView.setText("");
                statusIcon.setVisibility(View.INVISIBLE);
                // The stored value is removed before the host callbacks run, so linked fields,
                // change handlers and formulas all see the field as empty.
                activity.getCurrentNode().remove(fieldJson.optString("_id"));
                formHost.refreshLinked(fieldJson);
                formHost.onFieldChanged(fieldJson);
                formHost.refreshFormulas(fieldJson.optString("_id"));

                // The row is rebound at its current adapter position so that it shows the cleared
                // state.
                formHost.adapter.notifyItemChanged(getAdapterPosition());
            }
        });
    }

    /**
     * fieldJson must be assigned first, because updateValueText and setupListeners both read it.
     */
    @Override
    public void bindValue(JSONObject field, int position) {
        this.fieldJson = field;
        bindField(field);
        updateValueText();
        setupListeners();
        bindDisabledState(null, field, false);
    }

    /**
     * An app-sourced field is added unchanged. For other sources, the value resolved by the page
     * is added as a parsed copy of the field carrying sub_type and text, and a null or blank value
     * adds nothing.
     */
    @Override
    public void onCompleteAction(FieldListBuilder fieldListBuilder, ArrayList<JSONObject> finalList, JSONObject jsonObject, String subType, JSONObject object) {

        if (jsonObject.optString("source").equals("app")) {
            finalList.add(jsonObject);
        } else {
            Object value = fieldListBuilder.getPage().getFieldValue(jsonObject, fieldListBuilder, object);
            if (value != null && !value.toString().trim().equals("")) {
                JSONObject fieldData = CalronoHelper.parseJson(jsonObject.toString());
                CalronoHelper.putSafe(fieldData, "sub_type", subType);
                CalronoHelper.putSafe(fieldData, "text", value);
                finalList.add(fieldData);
            }
        }
    }

    @Override
    public void onAssignAction(FieldListBuilder fieldListBuilder, ArrayList<JSONObject> finalList, JSONObject jsonObject, String subType, JSONObject object) {

    }

    /**
     * Reopens the selector with the same branch rules as a tap on the row.
     */
    @Override
    public void onResult() {
        launchSelector();
    }

    @Override
    public void attachContext(RecordDetailFragment formHost) {
        this.formHost = formHost;
        // The cast throws ClassCastException if the host's activity is not an
        // AppFieldDisplyActivity.
        this.activity = (AppFieldDisplyActivity) formHost.getActivity();

        labelView = (TextView) rootView.findViewById(R.id.lbl);
        hintView = (TextView) rootView.findViewById(R.id.value);
        errorView = (TextView) rootView.findViewById(R.id.errorMsg);
        dividerView = rootView.findViewById(R.id.line);
        statusIcon = (ImageView) rootView.findViewById(R.id.clearButton);
        // The clear icon starts hidden, and updateArrowVisibility decides later whether it shows.
        statusIcon.setVisibility(View.INVISIBLE);

        applyTheme();
    }


    /**
     * There are three modes: a read-only builder expands or resolves the value, a dataFetchSub
     * subtype resolves it directly against the object, and any other case adds the field itself
     * for editing.
     */
    @Override
    public void onSubmitAction(FieldListBuilder fieldListBuilder, ArrayList<JSONObject> finalList, JSONObject jsonObject, String subType, JSONObject object) {
        if (fieldListBuilder.isReadOnly()) {
            if (jsonObject.optString("source").equals("app")) {
                // An app-sourced field with no record object adds nothing, not even its section
                // break.
                if (object == null) {
                    return;
                }

                finalList.add(fieldListBuilder.createSectionBreak(jsonObject.optString("lbl")));
                String app_code = jsonObject.optString("app_code");
                // For contacts and customers, all display fields are built at once from the object
                // found at the field's _id path. For other apps, each display field is built on
                // its own, using the latest stage found in the record's nodes, and a field is
                // skipped when no stage is found.
                if (app_code.equals("contacts") || app_code.equals("customers")) {

                    fieldListBuilder.buildFieldList(jsonObject.optJSONArray("display_fields"), fieldListBuilder.fieldResolver.getObjectByPath(jsonObject.optString("_id"), object), subType, "");

                } else {
                    JSONArray display_fields = jsonObject.optJSONArray("display_fields");
                    JSONObject source = object.optJSONObject(jsonObject.optString("_id"));
                    if (display_fields != null && source != null) {
                        for (int i = 0; i < display_fields.length(); i++) {
                            JSONObject refinedSource = fieldListBuilder.fieldResolver.findLatestStage(display_fields.optJSONObject(i), source.optJSONObject("nodes"));
                            if (refinedSource != null) {
                                JSONArray arr = new JSONArray();
                                arr.put(display_fields.optJSONObject(i));

                                fieldListBuilder.buildFieldList(arr, CalronoHelper.parseJson(refinedSource.toString()), subType, "");
                            }
                        }
                    }
                }
            } else {

                JSONObject source = object;
                // The lookup moves to the latest stage in nodes only when the field's stage_id
                // differs from the object's stageId and the subtype is not dataFetchSub.
                if (!jsonObject.optString("stage_id").equals(object.optString("stageId")) && !subType.equals("dataFetchSub")) {
                    source = fieldListBuilder.fieldResolver.findLatestStage(jsonObject, object.optJSONObject("nodes"));
                }

                Object value = fieldListBuilder.fetcher.resolveValue(jsonObject, source);
                if (value != null && !value.toString().trim().equals("")) {
                    JSONObject fieldData = CalronoHelper.parseJson(jsonObject.toString());
                    CalronoHelper.putSafe(fieldData, "text", value);
                    CalronoHelper.putSafe(fieldData, "sub_type", subType);

                    if (!value.toString().trim().equals("")) {
                        finalList.add(fieldData);
                    }
                }
            }
        } else if (subType.equals("dataFetchSub")) {

            if (jsonObject.optString("source").equals("app")) {
                finalList.add(fieldListBuilder.createSectionBreak(jsonObject.optString("lbl")));
                fieldListBuilder.buildFieldList(jsonObject.optJSONArray("display_fields"), CalronoHelper.parseJson(object.toString()), subType, jsonObject.optString("_id"));
            } else {
                Object value = fieldListBuilder.fetcher.resolveValue(jsonObject, object);
                if (value != null && !value.toString().trim().equals("")) {
                    JSONObject fieldData = CalronoHelper.parseJson(jsonObject.toString());
                    CalronoHelper.putSafe(fieldData, "sub_type", subType);
                    CalronoHelper.putSafe(fieldData, "text", value);
                    finalList.add(fieldData);
                }
            }
        } else {

            // Editable mode adds the field unchanged. Whenever offline_available is false, the
            // builder is asked to fetch system dropdown data, and because source is not checked
            // here this includes app-sourced fields.
            finalList.add(jsonObject);
            if (!jsonObject.optBoolean("offline_available")) {
                fieldListBuilder.fetchSystemDropdownIfNeeded(fieldListBuilder.getPage().getApplicationContext(), jsonObject, fieldListBuilder.getPage().getAccountId());
            }
        }
    }
}
