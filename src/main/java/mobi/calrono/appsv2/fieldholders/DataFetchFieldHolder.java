package mobi.calrono.appsv2.fieldholders;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.appsv2.FieldListBuilder;
import mobi.calrono.appsv2.RecordDetailFragment;
import mobi.calrono.appsv2.WorkflowActivity;
import mobi.calrono.appsv2.WorkflowFieldResolver;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Row that opens a detail screen. For each fetched node, the screen lists a user entry followed by
 * that node's display fields.
 */
public class DataFetchFieldHolder extends BaseFieldViewHolder {
    TextView textView;
    RecordDetailFragment host;
    WorkflowActivity hostActivity;
    public WorkflowFieldResolver summaryMapper;
    View holderView;

    public DataFetchFieldHolder(View itemView) {
        super(itemView);
        this.holderView = itemView;
        // Display text comes from the "summary_fields" resolver. Rating data uses a separate
        // "field_copy" resolver.
        summaryMapper = new WorkflowFieldResolver("summary_fields");

    }
    @Override
    public void onSubmitAction(FieldListBuilder fieldListBuilder, ArrayList<JSONObject> fields, JSONObject oldField, String sub_type, JSONObject summary_copy) {
        Log.v("","");
    }

    @Override
    public void onCompleteAction(FieldListBuilder fieldListBuilder, ArrayList<JSONObject> fields, JSONObject field, String sub_type, JSONObject summary_copy) {

    }

    @Override
    public void onAssignAction(FieldListBuilder fieldListBuilder, ArrayList<JSONObject> fields, JSONObject field, String sub_type, JSONObject summary_copy) {

    }

    @Override
    public void bindValue(final JSONObject field, int pos) {

        textView.setText(field.optString("text"));
        holderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each node adds one user entry plus one entry per display field with non-blank
                // text. For example, 2 nodes with 3 display fields give at most 8 entries.
                JSONArray fields = new JSONArray();
                JSONArray nodes = field.optJSONArray("nodes");
                JSONArray display_fields = field.optJSONArray("display_fields");

                // "nodes" and "display_fields" are used without a null check, so both must be
                // present when the row is clicked.
                for (int i = 0; i < nodes.length(); i++) {
                    fields.put(buildUserEntry(nodes.optJSONObject(i)));

                    for (int j = 0; j < display_fields.length(); j++) {

                        JSONObject newField = new JSONObject();
                        CalronoHelper.putSafe(newField,"sub_type", "dataFetchSub");
                        CalronoHelper.putSafe(newField,"type", display_fields.optJSONObject(j).optString("type"));
                        // The resolver must return a non-null value here, because toString is
                        // called on it before the blank check.
                        String fieldText = summaryMapper.getFieldValue(display_fields.optJSONObject(j), nodes.optJSONObject(i)).toString();
                        if(fieldText!=null &&!fieldText.trim().equals("")) {
                            CalronoHelper.putSafe(newField, "text", fieldText);
                            // Nested display fields take the label of their first nested entry.
                            if(display_fields.optJSONObject(j).optJSONArray("display_fields") != null){
                                CalronoHelper.putSafe(newField, "lbl",
                                        display_fields.optJSONObject(j).optJSONArray("display_fields").optJSONObject(0).optString("lbl"));
                            }else{
                                CalronoHelper.putSafe(newField, "lbl", display_fields.optJSONObject(j).optString("lbl"));
                            }
                            // Rating entries also carry the raw value and the star settings copied
                            // from the display field.
                            if (newField.optString("type").equals("rating")) {
                                CalronoHelper.putSafe(newField, "data",
                                        new WorkflowFieldResolver("field_copy").getFieldValue(display_fields.optJSONObject(j), nodes.optJSONObject(i)));
                                CalronoHelper.putSafe(newField, "maxValue", display_fields.optJSONObject(j).opt("maxValue"));
                                CalronoHelper.putSafe(newField, "halfStarEnabled", display_fields.optJSONObject(j).opt("halfStarEnabled"));
                                CalronoHelper.putSafe(newField, "commentEnabled", display_fields.optJSONObject(j).opt("commentEnabled"));
                            }
                            fields.put(newField);
                        }
                    }

                }
                Bundle bundle = new Bundle();
                // The list is passed to the detail screen as a JSON string.
                bundle.putString("fields", fields.toString());
                hostActivity.openDfDetail(host,bundle);
            }
        });
    }

    /**
     * Each node must have a "user" object. It is wrapped as a one-element "users" array under type
     * "user".
     */
    private JSONObject buildUserEntry(JSONObject jsonObject) {
        JSONObject pair = new JSONObject();
        JSONArray array = new JSONArray();
        array.put(CalronoHelper.parseJson(jsonObject.optJSONObject("user").toString()));
        CalronoHelper.putSafe(pair, "type", "user");
        CalronoHelper.putSafe(pair, "users", array);
        return pair;
    }

    @Override
    public void attachContext(RecordDetailFragment formHost) {
        // Views are looked up here, not in the constructor, so attachContext must run before
        // bindValue. The host activity must be a WorkflowActivity.
        textView = holderView.findViewById(R.id.text);
        host = formHost;
        hostActivity = (WorkflowActivity) formHost.getActivity();
    }

    @Override
    public void onResult() {

    }
}
