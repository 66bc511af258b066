/*
 * Shows a media field as a row with a file count, opens MediaFieldActivity on tap, and clears
 * attached files through the status icon. bindValue rereads the field's value on each bind, sets
 * hasFiles, wires the listeners and passes hasFiles to bindDisabledState. attachContext must run
 * first so the views exist. For complete events, and for submit events of type "dataFetchSub", the
 * resolved value is added to items behind a section break titled with the field's "lbl". Nothing
 * is added when that value is empty.
 */
package mobi.calrono.appsv2.fieldholders;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.AppHelper;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.FieldClickListener;
import mobi.calrono.appsv2.FieldListBuilder;
import mobi.calrono.appsv2.MediaFieldActivity;
import mobi.calrono.appsv2.RecordDetailFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class MediaFieldHolder extends BaseFieldViewHolder {

    /**
     * Recomputed by refreshFileCount on each bind, before bindDisabledState reads it.
     */
    private boolean hasFiles = false;

    @Override
    public void bindValue(JSONObject data, int position) {
        super.bindField(data);
        refreshFileCount();
        bindListeners();
        bindDisabledState(null, data, hasFiles);
    }

    /**
     * Writes sub_type into the caller's data before resolving. The added item is a copy that
     * carries the resolved value under "text".
     */
    @Override
    public void onCompleteAction(FieldListBuilder builder, ArrayList<JSONObject> items, JSONObject data, String eventType, JSONObject inputs) {
        AppHelper.putSafe(data, "sub_type", eventType);
        Object content = builder.getPage().getFieldValue(data, builder, inputs);

        if (content == null || content.toString().trim().equals(""))
            return; // Only show it if content is found

        //add title label
        items.add(builder.createSectionBreak(data.optString("lbl")));

        // add value item
        JSONObject hidden = AppHelper.parseJson(data.toString());
        AppHelper.putSafe(hidden, "text", content);
        items.add(hidden);
    }

    /**
     * A null inputs resolves to "" and so adds nothing, and a non-null inputs is copied through
     * its JSON text before resolveValue. Other event types add the original field object, not a
     * copy.
     */
    @Override
    public void onSubmitAction(FieldListBuilder builder, ArrayList<JSONObject> items, JSONObject data, String eventType, JSONObject inputs) {
        if (eventType.equals("dataFetchSub")) {
            AppHelper.putSafe(data, "sub_type", eventType);
            Object content = inputs == null ? "" : builder.fetcher.resolveValue(data, AppHelper.parseJson(inputs.toString()));

            if (content == null || content.toString().trim().equals(""))
                return; // Only show it if content is found

            //add title label
            items.add(builder.createSectionBreak(data.optString("lbl")));

            // add value item
            JSONObject hidden = AppHelper.parseJson(data.toString());
            AppHelper.putSafe(hidden, "text", content);
            items.add(hidden);
        } else {
            // add original media field
            items.add(data);
        }
    }

    @Override
    public void onAssignAction(FieldListBuilder builder, ArrayList<JSONObject> items, JSONObject data, String eventType, JSONObject inputs) {

    }

    @Override
    public void onResult() {

    }


    public MediaFieldHolder(View rootView) {
        super(rootView);
    }

    /**
     * Counts files only when the value is a JSONArray: 1 entry gives "1 file attached" and 3 give
     * "3 files attached". An empty array gives an empty hint.
     */
    private void refreshFileCount() {
        hasFiles = false;
        Object files = getFieldData(fieldJson);
        String message = "";
        if (files != null && files instanceof JSONArray) {
            if (((JSONArray) files).length() > 0) {
                message = ((JSONArray) files).length() <= 1 ? ((JSONArray) files).length() + " file attached" : ((JSONArray) files).length() + " files attached";
                hasFiles = true;
            }
        } else {
            // A value that is not an array is passed to updateArrowVisibility as null, the same as
            // having no value.
            files = null;
        }

        updateArrowVisibility(files);
        hintView.setText(message);
    }

    private void bindListeners() {
        // Shows the field's hint, then starts the activity 300 ms later for a result under
        // REQUEST_MEDIA. Existing files go in "data" only when the node holds an array under the
        // field's "_id".
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AppHelper.showHint(fieldJson, v.getContext());
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(activity, MediaFieldActivity.class);
                        intent.putExtra("appData", fieldJson.toString());
                        intent.putExtra("isEditable", activity.editable);
                        intent.putExtra("disabled", fieldJson.optBoolean("disabled", false));
                        if (activity.getCurrentNode().optJSONArray(fieldJson.optString("_id")) != null) {
                            intent.putExtra("data", activity.getCurrentNode().optJSONArray(fieldJson.optString("_id")).toString());
                        }
                        formHost.startActivityForResult(intent, RecordDetailFragment.REQUEST_MEDIA);
                    }
                }, 300);
            }
        });
        // Clearing empties the hint, hides the icon, removes the node entry and refreshes the
        // whole adapter.
        statusIcon.setOnClickListener(new FieldClickListener(formHost, fieldJson) {
            @Override
            public void onAfterClick() {
                hintView.setText("");
                statusIcon.setVisibility(View.INVISIBLE);
                activity.getCurrentNode().remove(fieldJson.optString("_id"));
                formHost.adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void attachContext(RecordDetailFragment fragment) {
        this.formHost = fragment;
        this.activity = (AppFieldDisplyActivity) fragment.getActivity();
        this.labelView = (TextView) rootView.findViewById(R.id.lbl);
        this.hintView = (TextView) rootView.findViewById(R.id.value);
        this.errorView = ((TextView) rootView.findViewById(R.id.errorMsg));
        this.dividerView = rootView.findViewById(R.id.line);
        this.statusIcon = ((ImageView) rootView.findViewById(R.id.clearButton));
        // The icon starts invisible but keeps its layout space until a bind decides its state.
        statusIcon.setVisibility(View.INVISIBLE);

        applyTheme();
    }
}
