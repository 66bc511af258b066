/*
 * Shows JSON report records in a RecyclerView so the hosting activity can pick one report or
 * toggle several. Each row shows a top value and two captioned values taken from the field
 * definition's summary_fields. These values are computed by buildLabels and kept in labelCache, or
 * formatted directly when cacheEnabled is false. A tap on a row or its checkbox either returns
 * that report as the activity result and finishes the activity, or toggles it in the shared
 * selectedReports map. The checkbox tag carries the row position from bind to the click handler.
 */
package mobi.calrono.appsv2;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportListAdapter
        extends RecyclerView.Adapter<ReportListAdapter.ReportViewHolder> {

    /**
     * Supplies the layout inflater and receives the result in single-select mode.
     */
    private final DropdownOfflineReportListActivity activity;

    /**
     * Read by getItemCount, bind and both click paths; row positions index into this list.
     */
    public ArrayList<JSONObject> reports;
    String fieldId;
    JSONObject fieldDefinition;

    JSONObject summaryFields;

    /**
     * Label objects keyed by _id, or by temporary_report_id when _id is empty. Entries are never
     * removed, so a report's labels are computed once per adapter.
     */
    HashMap<String, JSONObject> labelCache = new HashMap<>();
    /**
     * When false, bind formats every label on each bind instead of using labelCache.
     */
    public boolean cacheEnabled = true;

    boolean multiSelect;
    /**
     * Checkbox of the currently chosen row in single-select mode, so the next tap can uncheck it.
     */
    CheckBox selectedCheckBox;

    /**
     * Keyed by report _id. The caller supplies this map and it is changed in place, so the caller
     * sees every multi-select toggle.
     */
    Map<String, JSONObject> selectedReports;

    WorkflowFieldResolver formatter;
    FieldValueConverter stageFormatter;


    public ReportListAdapter(DropdownOfflineReportListActivity activity, JSONObject fieldDef, JSONArray reports,
                             String fieldId, Map<String, JSONObject> selectedReports, boolean forceStageLookup) {
        new HashMap<>();
        this.activity = activity;
        this.fieldDefinition = fieldDef;
        this.reports = new ArrayList<>();
        this.fieldId = fieldId;
        this.selectedReports = selectedReports;

        // Null when the definition has no summary_fields object; every label step checks for that.
        summaryFields = fieldDef.optJSONObject("summary_fields");

        // Any type other than exactly multiSelect, including a missing type, gives single-select
        // behaviour.
        multiSelect = fieldDef.optString("type").equals("multiSelect");

        formatter = new WorkflowFieldResolver("summary_fields");
        stageFormatter = new FieldValueConverter( "summary_fields");
        // Only formatter gets this flag; stageFormatter is used for top labels that have no
        // stage_id.
        formatter.setForceStageLookup(forceStageLookup);
    }

    /**
     * A fresh listener is built on each bind and attached to both the row and its checkbox, so v
     * is either the row view or the checkbox itself. When v is the checkbox, findViewById returns
     * the checkbox because it matches its own id.
     */
    private View.OnClickListener createItemClickListener() {

        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!multiSelect) {
                    // Single select returns as soon as a report is selected

                    if (selectedCheckBox != null) {
                        // Clears the earlier choice so only one row shows as checked.
                        selectedCheckBox.setChecked(false);
                    }

                    CheckBox checkBox = v.findViewById(R.id.chk);
                    checkBox.setChecked(true);

                    selectedCheckBox = checkBox;

                    // Snapshot of the whole list taken at tap time; the delayed task reads the
                    // chosen report from it by position.
                    JSONArray reportArray = CalronoHelper.parseJsonArray(reports.toString());

                    // return the selected report after a short delay
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The tag was set as an Integer in bind and holds the row's adapter
                            // position at bind time.
                            int pos = (int) checkBox.getTag();

                            Intent data = new Intent();
                            data.putExtra("fieldId", fieldId);
                            data.putExtra("field", fieldDefinition.toString());
                            data.putExtra("report", reportArray.optJSONObject(pos).toString());
                            data.putExtra("report_id", reportArray.optJSONObject(pos).optString("_id"));

                            // Result code 1 carries fieldId, the serialized field definition, the
                            // report JSON and its _id; the activity closes right after.
                            activity.setResult(1, data);
                            activity.finish();
                        }
                    }, 300);

                } else {

                    // Multi-select toggles the report in the selection after a short delay
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            // Looked up inside the delayed task; when v is the checkbox this is
                            // the same view.
                            CheckBox checkBox = v.findViewById(R.id.chk);

                            // Parses the tag's text, so the Integer set in bind comes back as the
                            // same position.
                            int pos = Integer.parseInt(checkBox.getTag().toString());

                            JSONObject selectedReport = reports.get(pos);

                            // Toggles by _id: a report already in the map is removed, any other is
                            // added. setChecked then makes the box match the map, even though the
                            // box already flipped itself when it was clicked.
                            if (selectedReports.containsKey(selectedReport.optString("_id"))) {

                                selectedReports.remove(selectedReport.optString("_id"));
                                checkBox.setChecked(false);

                            } else {
                                selectedReports.put(selectedReport.optString("_id"), selectedReport);
                                checkBox.setChecked(true);

                            }

                        }
                    }, 300);

                }
            }
        };
    }

    /**
     * Builds the three row values for one report under the keys leftTopLbl, leftBottom1Lbl and
     * leftBottom2Lbl. A summary slot with no config leaves its key absent, and bind then shows
     * that key as an empty string.
     */
    private JSONObject buildLabels(JSONObject report) {
        report.optString(report.optString("_id").equals("") ? "temporary_report_id" : "_id");

        JSONObject labels = new JSONObject();


        if (summaryFields != null) {

            if (summaryFields.optJSONObject("leftTopLbl") != null) {
                // Without a stage_id the top value comes from stageFormatter.resolveCompositeId;
                // with one it comes from formatter.getFieldValue.
                if(summaryFields.optJSONObject("leftTopLbl").optString("stage_id").equals("")) {
                    CalronoHelper.putSafe(labels, "leftTopLbl", stageFormatter.resolveCompositeId(summaryFields.optJSONObject("leftTopLbl"), report));
                } else
                    putLabel(labels, "leftTopLbl", formatter.getFieldValue(summaryFields.optJSONObject("leftTopLbl"), report).toString());
            }
            if (summaryFields.optJSONObject("leftMiddleLbl") != null) {
                // The middle slot is stored under leftBottom1Lbl, the key bind reads for
                // leftBottom1Value.
                putLabel(labels, "leftBottom1Lbl", formatter.getFieldValue(summaryFields.optJSONObject("leftMiddleLbl"), report).toString());
            }

            if (summaryFields.optJSONObject("leftBottomLbl") != null) {
                putLabel(labels, "leftBottom2Lbl", formatter.getFieldValue(summaryFields.optJSONObject("leftBottomLbl"), report).toString());
            }

        }

        return labels;
    }

    private void putLabel(JSONObject labels, String field, String value) {
        CalronoHelper.putSafe(labels, field, value);
    }

    @Override
    public int getItemCount() {
        // Returns zero when the list is null.
        return reports != null ? reports.size() : 0;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * Holds one row's views. The middle and bottom lines each pair a caption view with a value
     * view.
     */
    class ReportViewHolder extends RecyclerView.ViewHolder {

        private TextView leftTopLabel;
        private TextView leftMiddleLabel;
        private TextView leftBottom1Value;
        private TextView leftBottomLabel;
        private TextView leftBottom2Value;
        private TextView viewButton;
        private CheckBox checkBox;

        ReportViewHolder(View view) {
            super(view);

            leftTopLabel = view.findViewById(R.id.leftTopLbl);
            // Caption view for the middle slot; its value goes to leftBottom1Value.
            leftMiddleLabel = view.findViewById(R.id.leftBottom1LblVal);
            leftBottom1Value = view.findViewById(R.id.leftBottom1Val);
            leftBottomLabel = view.findViewById(R.id.leftBottom2LblVal);
            leftBottom2Value = view.findViewById(R.id.leftBottom2Val);
            viewButton = view.findViewById(R.id.view_btn);
            checkBox = view.findViewById(R.id.chk);
        }

        void bind(JSONObject report, int pos) {
            // Check state comes from selectedReports by _id rather than from the view, so a
            // recycled row shows the correct state.
            if (selectedReports.containsKey(report.optString("_id"))) {
                checkBox.setChecked(true);

                // Records the bound checked row so a later single-select tap can uncheck it.
                if (!multiSelect) selectedCheckBox = checkBox;

            } else {
                checkBox.setChecked(false);
            }

            try {

                // Example: a report with an empty _id and temporary_report_id t1 is cached under
                // t1. Two reports that lack both ids share one cache entry.
                String reportId = report.optString("_id");
                if (reportId.equals(""))
                    reportId = report.optString("temporary_report_id");

                if (cacheEnabled) {

                    JSONObject labels;
                    if (labelCache.containsKey(reportId)) {
                        labels = labelCache.get(reportId);

                    } else {
                        // The first bind of an id computes its labels. Later binds, including
                        // after scrolling back, reuse them even if the report has changed.
                        labels = buildLabels(report);
                        labelCache.put(reportId, labels);
                    }

                    if (labels != null) {
                        leftTopLabel.setText(labels.optString("leftTopLbl"));
                        leftBottom1Value.setText(labels.optString("leftBottom1Lbl"));
                        leftBottom2Value.setText(labels.optString("leftBottom2Lbl"));
                    }

                    // Captions come straight from each slot's lbl and are not cached.
                    if (summaryFields != null) {


                        if (summaryFields.optJSONObject("leftMiddleLbl") != null) {
                            leftMiddleLabel.setText(summaryFields.optJSONObject("leftMiddleLbl").optString("lbl"));
                        }
                        if (summaryFields.optJSONObject("leftBottomLbl") != null) {
                            leftBottomLabel.setText(summaryFields.optJSONObject("leftBottomLbl").optString("lbl"));
                        }

                    }


                } else {

                    // On this path the top value always goes through formatter, unlike in
                    // buildLabels. Slots without config are cleared so recycled rows don't keep
                    // old text.
                    if (summaryFields != null) {

                        if (summaryFields.optJSONObject("leftTopLbl") != null) {
                            leftTopLabel.setText(formatter.getFieldValue(
                                    summaryFields.optJSONObject("leftTopLbl"), report).toString()
                            );
                        } else {
                            leftTopLabel.setText("");
                        }

                        if (summaryFields.optJSONObject("leftMiddleLbl") != null) {

                            leftMiddleLabel.setText(summaryFields.optJSONObject("leftMiddleLbl").optString("lbl"));

                            leftBottom1Value.setText(formatter.getFieldValue(
                                    summaryFields.optJSONObject("leftMiddleLbl"), report).toString()
                            );
                        } else {
                            leftMiddleLabel.setText("");
                            leftBottom1Value.setText("");
                        }

                        if (summaryFields.optJSONObject("leftBottomLbl") != null) {

                            leftBottomLabel.setText(summaryFields.optJSONObject("leftBottomLbl").optString("lbl"));

                            leftBottom2Value.setText(formatter.getFieldValue(
                                    summaryFields.optJSONObject("leftBottomLbl"), report).toString()
                            );
                        } else {
                            leftBottomLabel.setText("");
                            leftBottom2Value.setText("");
                        }

                    }
                }

            } catch (Exception e) {
                // A formatting failure is only printed; the listeners below are still attached.
                e.printStackTrace();
            }

            viewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            // Set before the listeners so each click handler reads this row's current position.
            checkBox.setTag(pos);
            itemView.setOnClickListener(createItemClickListener());
            checkBox.setOnClickListener(createItemClickListener());
        }
    }

    @NonNull
    @Override
    public ReportListAdapter.ReportViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = activity.getLayoutInflater().inflate(R.layout.app_view_list_item, null, false);
        return new ReportListAdapter.ReportViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ReportListAdapter.ReportViewHolder reportViewHolder, int pos) {
        // Passes the position so bind can store it in the checkbox tag.
        reportViewHolder.bind(reports.get(pos), pos);
    }

}
