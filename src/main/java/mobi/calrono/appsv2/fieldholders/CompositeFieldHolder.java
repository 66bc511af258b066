/*
 * Shows a field that stands for a linked page, either as a nested object or as one item of a
 * repeating list. The row shows a label, up to two summary values read from the current record,
 * and a clear icon, and it opens the linked page when tapped. attachContext must run before
 * bindValue, because it sets formHost, activity and every view that binding and the click handlers
 * use. A tap, or a call to onResult, goes through openSubForm. That method builds the page
 * arguments, pushes the item position or object id onto the activity, and then asks the activity
 * to open the form page. On submit, linkSummaryField may write the record's value before a copy of
 * the field is added to the payload.
 */
package mobi.calrono.appsv2.fieldholders;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.NumberFormatHelper;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.FieldListBuilder;
import mobi.calrono.appsv2.RecordDetailFragment;
import mobi.calrono.appsv2.WorkflowFieldResolver;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompositeFieldHolder extends BaseFieldViewHolder {

    /**
     * Resolves the summary fields' values against the current record; built once for each holder
     * and reused on every bind.
     */
    WorkflowFieldResolver summaryFormatter = new WorkflowFieldResolver("summary_fields");
    TextView rightBottomValue;
    TextView leftBottomLabel;
    TextView leftBottomValue;
    TextView rightBottomLabel;
    /**
     * Set from the bound field's "parentId" on each bind and passed to the linked page, so it
     * always belongs to the field last bound.
     */
    String parentId;

    public CompositeFieldHolder(View rootView) {
        super(rootView);
    }

    /**
     * Returns at once when there is no page id or the record already has an entry for the field,
     * so an existing value is never overwritten.
     */
    private void linkSummaryField(FieldListBuilder jobs, JSONObject field) {
        // when no value is stored for this field yet, seed one that holds the page id
        if (jobs.getPageId() == null || jobs.getPage().getCurrentNode().has(field.optString("_id"))) {
            return;
        }
        JSONArray closedSubForm = jobs.getPage().getPageFieldsById(field.optString("linked_page"));
        if (closedSubForm != null) {
            // Index 1 takes the second field of the linked page; that field's id becomes the key
            // inside the new object, and the page id becomes its value.
            JSONObject subField = closedSubForm.optJSONObject(1);
            if (subField != null) {
                // The empty object must exist under the field id before the next line reads it
                // back with optJSONObject and writes into it.
                CalronoHelper.putSafe(jobs.getPage().getCurrentNode(), field.optString("_id"), new JSONObject());
                CalronoHelper.putSafe(jobs.getPage().getCurrentNode().optJSONObject(field.optString("_id")), subField.optString("_id"), jobs.getPageId());
            }
        }
    }

    /**
     * Gives "edit" only when the record holds a non-empty JSON object under this field's id; a
     * missing value, a non-object or an empty object all give "create".
     */
    private String getEditMode() {
        String editMode = "create";
        if (activity.getCurrentNode() != null && activity.getCurrentNode().optJSONObject(fieldJson.optString("_id")) != null
                && activity.getCurrentNode().optJSONObject(fieldJson.optString("_id")).length() > 0) {
            editMode = "edit";
        }
        return editMode;
    }

    /**
     * Opens the linked page of this composite field.
     */
    private void openSubForm() {
        Bundle args = new Bundle();
        args.putString("mode", getEditMode());
        args.putBoolean("composite", true);
        args.putBoolean("disabled", fieldJson.optBoolean("disabled", false));
        args.putString("title", fieldJson.optString("lbl"));
        args.putString("fieldId",
                fieldJson.optString("linked_page"));
        args.putString("_id", fieldJson.optString("_id"));
        args.putString("parentId", parentId);
        args.putInt("pos", fieldJson.optInt("pos"));
        args.putBoolean("sub_type", fieldJson.optBoolean("sub_type"));
        // The linked page opens read-only while the host reports busy.
        args.putBoolean("pageReadMode", formHost.isBusy());
        args.putString("toolBarTitle", fieldJson.optString("lbl"));
        // The host's data is sent as a JSON string, and only when the copy is not null.
        JSONObject monitorObj = formHost.copyOfData();
        if (monitorObj != null) {
            args.putString("monitorValues", monitorObj.toString());
        }
        // The push must happen before openFormPage, so the activity knows where the page's values
        // belong: by parent id and position for a repeating item, or by the field id for a nested
        // object.
        if (fieldJson.optBoolean("sub_type")) {
            activity.pushRepeatingItem(args.getString("parentId"),
                    fieldJson.optInt("pos"));
        } else {
            activity.pushNestedObject(args.getString("_id"));
        }
        activity.openFormPage(args);
    }

    /**
     * Sets up the clear icon: it removes a sub-type item, or clears the stored value of this field.
     */
    private void bindClearButton() {
        // Repeating items always show the icon, and tapping it removes the whole item from its
        // parent at the stored position.
        if (fieldJson.optBoolean("sub_type")) {
            clearButton.setVisibility(View.VISIBLE);
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    formHost.removeItem(fieldJson.optString(
                            "_id"), fieldJson.optString("parentId"),
                            fieldJson.optInt("pos"));
                }
            });
        } else {
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // After the value is dropped, every field that depends on it, every linked
                    // field and every formula is refreshed, and then this row is rebound so its
                    // summaries clear.
                    activity.getCurrentNode().remove(fieldJson.optString("_id"));
                    clearButton.setVisibility(View.INVISIBLE);
                    formHost.refreshDependantsOf(fieldJson);
                    formHost.refreshAllLinked(
                            formHost.adapter.getStore().getFields());
                    formHost.refreshFormulas(null);
                    formHost.adapter.notifyItemChanged(getAdapterPosition());
                }
            });
            // The icon is visible only while the record holds a JSON object for this field.
            if (activity.getCurrentNode() != null && activity.getCurrentNode().optJSONObject(fieldJson.optString("_id")) != null) {
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void bindValue(JSONObject field, int position) {
        bindField(field);
        parentId = field.optString("parentId");
        bindClearButton();
        JSONObject fieldListObjs = field.optJSONObject("summary_fields_objs");
        if (fieldListObjs != null) {
            // The configs are copied through parseJson so that rewriting "_id" below leaves the
            // field's own config unchanged; the value on the right comes from the "leftBottom2Lbl"
            // entry.
            JSONObject leftLabelObj = fieldListObjs.optJSONObject("leftBottom1Lbl") != null ? CalronoHelper.parseJson(fieldListObjs.optJSONObject("leftBottom1Lbl").toString()) : null;
            JSONObject rightLabelObj = fieldListObjs.optJSONObject("leftBottom2Lbl") != null ? CalronoHelper.parseJson(fieldListObjs.optJSONObject("leftBottom2Lbl").toString()) : null;
            if (leftLabelObj != null) {
                // The id is prefixed with the composite's id. For example, field "addr" and label
                // "city" give "addr.city", which is passed with the current record to
                // summaryFormatter.
                CalronoHelper.putSafe(leftLabelObj, "_id", field.optString("_id") + "." + leftLabelObj.optString("_id"));
                leftBottomLabel.setText(getLabel(leftLabelObj));
                leftBottomValue.setText(
                        NumberFormatHelper.formatValue(leftLabelObj, summaryFormatter.getFieldValue(leftLabelObj, activity.getCurrentNode()).toString(), activity.getAccountId()).toString());
            }
            if (rightLabelObj != null) {
                CalronoHelper.putSafe(rightLabelObj, "_id", field.optString("_id") + "." + rightLabelObj.optString("_id"));
                rightBottomLabel.setText(getLabel(rightLabelObj));
                rightBottomValue.setText(
                        NumberFormatHelper.formatValue(rightLabelObj, summaryFormatter.getFieldValue(rightLabelObj, activity.getCurrentNode()).toString(), activity.getAccountId()).toString());
            }

        }
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The 300 ms delay runs the disabled hint and the page opening after the tap has
                // been handled, rather than inside the click callback.
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CalronoHelper.showDisabledHint(fieldJson, v.getContext());
                        openSubForm();
                    }
                }, 300L);
            }
        });
        // This comes after bindClearButton so that it overrides the visibility set there while the
        // host is busy.
        if (formHost.isBusy()) {
            clearButton.setVisibility(View.INVISIBLE);
        }
        bindDisabledState(null, field, true);
    }

    @Override
    public void onAssignAction(FieldListBuilder jobs, ArrayList<JSONObject> fieldsPayload, JSONObject field, String mode, JSONObject otds) {

    }

    @Override
    public void onCompleteAction(FieldListBuilder jobs, ArrayList<JSONObject> fieldsPayload, JSONObject field, String mode, JSONObject otds) {
        // A copy is added only when otds holds a JSON object under this field's id.
        if (null != otds.optJSONObject(field.optString("_id"))) {
            fieldsPayload.add(CalronoHelper.parseJson(field.toString()));
        }
    }

    @Override
    public void onResult() {
        // Reopens the linked page with freshly built arguments, so the edit mode reflects any
        // value stored since the last open.
        openSubForm();
    }

    @Override
    public void onSubmitAction(FieldListBuilder jobs, ArrayList<JSONObject> fieldsPayload, JSONObject field, String mode, JSONObject otds) {
        linkSummaryField(jobs, field);
        fieldsPayload.add(CalronoHelper.parseJson(field.toString()));
    }

    @Override
    public void attachContext(RecordDetailFragment parent) {
        formHost = parent;
        activity = (AppFieldDisplyActivity) parent.getActivity();
        labelView = (TextView) rootView.findViewById(R.id.lbl);
        errorView = (TextView) rootView.findViewById(R.id.errorMsg);
        dividerView = rootView.findViewById(R.id.line);
        clearButton = (ImageView) rootView.findViewById(R.id.clearButton);
        leftBottomLabel = (TextView) rootView.findViewById(R.id.leftBottomlbl);
        leftBottomValue = (TextView) rootView.findViewById(R.id.leftBottomVal);
        // The right-hand label uses view id leftBottom2LblVal; the layout's ids and the field
        // names differ.
        rightBottomLabel = (TextView) rootView.findViewById(R.id.leftBottom2LblVal);
        rightBottomValue = (TextView) rootView.findViewById(R.id.leftBottom2Val);
        // The typefaces are set after applyTheme, so they apply on top of whatever the theme sets.
        applyTheme();
        leftBottomLabel.setTypeface(typefaceProvider.getTypeface());
        rightBottomLabel.setTypeface(typefaceProvider.getTypeface());
        leftBottomValue.setTypeface(typefaceProvider.getTypeface());
        rightBottomValue.setTypeface(typefaceProvider.getTypeface());
    }
}
