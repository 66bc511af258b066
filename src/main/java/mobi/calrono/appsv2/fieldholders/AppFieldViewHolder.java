/*
 * Holds one form field in a record detail list and decides, for each action phase, which JSON rows
 * the field adds to a FieldListBuilder result. attachContext must run before bindValue, because it
 * looks up the views and the host activity that the binding and the clear button use. On
 * completion, a field whose source is "app" expands into a section break followed by its display
 * fields for each nested record. Other fields become a copy that carries the resolved value as
 * "text". Clearing the field removes its value from the activity's current node and refreshes the
 * host adapter.
 */
package mobi.calrono.appsv2.fieldholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.FieldClickListener;
import mobi.calrono.appsv2.FieldListBuilder;
import mobi.calrono.appsv2.RecordDetailFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppFieldViewHolder extends BaseFieldViewHolder {


    public AppFieldViewHolder(View view) {
        super(view);
    }

    @Override
    public void onResult() {
        //Nothing to do here
    }

    /**
     * Calls getFieldData on the field's JSON, then empties the value text whatever that call
     * produced, so a freshly bound field starts with a blank value line.
     */
    private void clearValue() {
        getFieldData(fieldJson);
        hintView.setText("");
    }

    /**
     * The click removes this field's entry, keyed by its "_id", from the activity's current node
     * and calls notifyDataSetChanged so the host list rebinds without it; the button is hidden
     * again afterwards.
     */
    private void setupClearButton() {
        clearButton.setOnClickListener(new FieldClickListener(formHost, fieldJson) {
            @Override
            public void onAfterClick() {
                AppFieldViewHolder.this.hintView.setText("");
                AppFieldViewHolder.this.clearButton.setVisibility(View.INVISIBLE);
                AppFieldViewHolder.this.activity.getCurrentNode().remove(AppFieldViewHolder.this.fieldJson.optString("_id"));
                AppFieldViewHolder.this.formHost.adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void bindValue(JSONObject value, int position) {
        bindField(value);
        clearValue();
        setupClearButton();
    }

    @Override
    public void onCompleteAction(FieldListBuilder builder, ArrayList<JSONObject> result, JSONObject object, String nodeType, JSONObject nodeData) {
        // Nothing is added unless both display_fields and the node's array under this field's _id
        // exist; an empty array adds only the section break, and two nested records give one break
        // then two buildFieldList calls with the same display_fields.
        if (object.optString("source").equals("app")) {
            JSONArray displayFields = object.optJSONArray("display_fields");
            JSONArray data = nodeData.optJSONArray(object.optString("_id"));
            if (displayFields != null && data != null) {
                result.add(builder.createSectionBreak(object.optString("lbl")));
                for (int i = 0; i < data.length(); i++) {
                    builder.buildFieldList(displayFields, data.optJSONObject(i), nodeType, "");
                }
            }
        } else {
            // Other sources add a copy tagged with nodeType as sub_type and the resolved value as
            // text; a null or whitespace-only value drops the field.
            Object resultValue = builder.getPage().getFieldValue(object, builder, nodeData);
            if (resultValue != null && !resultValue.toString().trim().equals("")) {
                JSONObject temp_object = CalronoHelper.parseJson(object.toString());
                CalronoHelper.putSafe(temp_object, "sub_type", nodeType);
                CalronoHelper.putSafe(temp_object, "text", resultValue);
                result.add(temp_object);
            }
        }

    }

    @Override
    public void onAssignAction(FieldListBuilder builder, ArrayList<JSONObject> result, JSONObject object, String nodeType, JSONObject nodeData) {

    }

    @Override
    public void onSubmitAction(FieldListBuilder builder, ArrayList<JSONObject> result, JSONObject object, String nodeType, JSONObject nodeData) {
        // Only the dataFetchSub node type resolves a value here, with the same copy-and-tag rule
        // as onCompleteAction; each other node type adds the original object unchanged.
        if (nodeType.equals("dataFetchSub")) {
            Object resultValue = builder.getPage().getFieldValue(object, builder, nodeData);
            if (resultValue != null && !resultValue.toString().trim().equals("")) {
                JSONObject temp_object = CalronoHelper.parseJson(object.toString());
                CalronoHelper.putSafe(temp_object, "text", resultValue);
                CalronoHelper.putSafe(temp_object, "sub_type", nodeType);
                if(!resultValue.toString().trim().equals("")){
                    result.add(temp_object);
                }
            }
        } else {
            result.add(object);
            // Fields not marked offline_available ask the builder to fetch their system dropdown
            // for the page's account.
            if (!object.optBoolean("offline_available")) {
                builder.fetchSystemDropdownIfNeeded(builder.getPage().getApplicationContext(), object, builder.getPage().getAccountId());
            }
        }
    }

    @Override
    public void attachContext(RecordDetailFragment formHost) {
        this.formHost = formHost;
        this.activity = ((AppFieldDisplyActivity) formHost.getActivity());
        labelView = (TextView) rootView.findViewById(R.id.lbl);
        hintView = (TextView) rootView.findViewById(R.id.value);
        errorView = (TextView) rootView.findViewById(R.id.errorMsg);
        dividerView = rootView.findViewById(R.id.line);
        clearButton = (ImageView) rootView.findViewById(R.id.clearButton);
        clearButton.setVisibility(View.INVISIBLE);
        applyTheme();
    }
}
