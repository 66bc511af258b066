/*
 * Shows report records as selectable rows for DropdownActivity, with up to three summary lines
 * whose slots and captions come from the field's summary_fields config. In single-select mode, a
 * tap checks the row and, 300 ms later, finishes the activity with the chosen report. In
 * multi-select mode, a tap toggles the report in the selectedItems map that the caller passed in.
 * Row text comes either from a per-report cache filled by buildSummaryLabels, or, when
 * useCachedLabels is false, straight from WorkflowFieldResolver on every bind.
 */
package mobi.calrono.appsv2;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.NumberFormatHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportItemAdapter extends BaseAdapter {

    private final DropdownActivity activity;
    public JSONArray items;
    /**
     * Both formatters read the slot configs under summary_fields. The resolver gives display
     * values, and the converter is used only for a top slot without a stage_id.
     */
    WorkflowFieldResolver summaryLabelFormatter;
    FieldValueConverter summaryValueFormatter;
    String fieldId;
    /**
     * Checked box of the current single selection, kept so that the next tap can uncheck it. It is
     * not set in multi-select mode.
     */
    CheckBox selectedCheckBox;
    /**
     * Computed label sets keyed by _id, or by temporary_report_id for unsaved reports. Entries are
     * added on first display and are not removed by this class, so each report's labels are built
     * once per adapter.
     */
    HashMap<String,JSONObject> labelCache = new HashMap<>();
    /**
     * When true, getView reads labelCache, whose values pass through NumberFormatHelper. When
     * false, values are resolved on each bind without that formatting.
     */
    public boolean useCachedLabels = true;
    /**
     * Keyed by report _id. The adapter holds the caller's own map, so multi-select changes are
     * visible to the caller.
     */
    Map<String,JSONObject> selectedItems;
    boolean multiSelect;
    JSONObject field,summaryFields;

    public ReportItemAdapter(DropdownActivity activity, JSONObject field, JSONArray items,String fieldId,Map<String, JSONObject> selectedItems,boolean stage_lookup) {
        this.activity = activity;
        this.field = field;
        this.items = new JSONArray();
        this.fieldId = fieldId;
        this.selectedItems = selectedItems;

        summaryFields = field.optJSONObject("summary_fields");
        // Only the exact type string multiSelect enables toggling. Any other type, or no type,
        // means single selection.
        multiSelect = field.optString("type").equals("multiSelect");

        summaryLabelFormatter = new WorkflowFieldResolver("summary_fields");
        summaryValueFormatter = new FieldValueConverter("summary_fields");
        // stage_lookup is passed only to the resolver, so it affects the resolver-based values but
        // not the converter path used for a top slot without a stage_id.
        summaryLabelFormatter.setForceStageLookup(stage_lookup);
    }

    @Override
    public int getCount() {
        // A null items array is shown as an empty list.
        return items != null ? items.length() : 0;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {

        ViewHolder holder;

        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.app_view_list_item, viewGroup, false);
            holder = new ViewHolder();
            holder.titleLabel = (TextView) view.findViewById(R.id.lbl1);
            holder.leftTopText = (TextView) view.findViewById(R.id.leftTopLbl);
            holder.leftBottom1Label = (TextView) view.findViewById(R.id.leftBottom1LblVal);
            holder.leftBottom1Text = (TextView) view.findViewById(R.id.leftBottom1Val);
            holder.leftBottom2Label = (TextView) view.findViewById(R.id.leftBottom2LblVal);
            holder.leftBottom2Text = (TextView) view.findViewById(R.id.leftBottom2Val);
            holder.viewButton = (TextView) view.findViewById(R.id.view_btn);
            holder.checkBox = (CheckBox) view.findViewById(R.id.chk);

            holder.leftTopText.setTypeface(activity.app.fonts.getTitleTypeface());
            holder.leftBottom1Label.setTypeface(activity.app.fonts.getTextTypeface());
            holder.leftBottom1Text.setTypeface(activity.app.fonts.getTextTypeface());
            holder.leftBottom2Label.setTypeface(activity.app.fonts.getTextTypeface());
            holder.leftBottom2Text.setTypeface(activity.app.fonts.getTextTypeface());

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.viewButton.setTag(i);
        holder.position = i;

        final JSONObject item = items.optJSONObject(i);

        // Checked state is reapplied on each bind because a recycled row keeps the state of the
        // row it last showed.
        if(selectedItems.containsKey(item.optString("_id"))) {
            holder.checkBox.setChecked(true);

            if(!multiSelect) {
                selectedCheckBox = holder.checkBox;
            }

        }else{
            holder.checkBox.setChecked(false);
        }

        try {
            JSONObject labels;
            String reportId;

            // Unsaved reports have an empty _id, so the temporary id keys the cache instead. For
            // example, {"_id":"","temporary_report_id":"t7"} is cached under "t7".
            if(item.optString("_id").equals("")) {
                reportId = item.optString("temporary_report_id");
            }else{
                reportId = item.optString("_id");
            }
            if(useCachedLabels) {
                if (labelCache.containsKey(reportId)) {
                    labels = labelCache.get(reportId);
                } else {
                    labels = buildSummaryLabels(item);
                    labelCache.put(reportId, labels);
                }

                if(labels != null) {
                    holder.leftTopText.setText(labels.optString("leftTopLbl"));
                    holder.leftBottom1Text.setText(labels.optString("leftBottom1Lbl"));
                    holder.leftBottom2Text.setText(labels.optString("leftBottom2Lbl"));
                }

                // Captions are the plain lbl strings from the config and are not cached.
                if(summaryFields != null) {
                    if (summaryFields.optJSONObject("leftTopLbl") != null) {
                        holder.titleLabel.setText(summaryFields.optJSONObject("leftTopLbl").optString("lbl"));
                    }

                    if (summaryFields.optJSONObject("leftMiddleLbl") != null) {
                        holder.leftBottom1Label.setText(summaryFields.optJSONObject("leftMiddleLbl").optString("lbl"));
                    }

                    if (summaryFields.optJSONObject("leftBottomLbl") != null) {
                        holder.leftBottom2Label.setText(summaryFields.optJSONObject("leftBottomLbl").optString("lbl"));
                    }
                }
            }else{
                // This uncached path blanks any slot that is missing from the config, so a
                // recycled row does not keep another report's text there.
                if (summaryFields != null) {
                    if (summaryFields.optJSONObject("leftTopLbl") != null) {
                        holder.leftTopText.setText(summaryLabelFormatter.getFieldValue(summaryFields.optJSONObject("leftTopLbl"), item).toString());
                        holder.titleLabel.setText(summaryFields.optJSONObject("leftTopLbl").optString("lbl"));

                    } else {
                        holder.leftTopText.setText("");
                    }

                    if (summaryFields.optJSONObject("leftMiddleLbl") != null) {
                        holder.leftBottom1Label.setText(summaryFields.optJSONObject("leftMiddleLbl").optString("lbl"));
                        holder.leftBottom1Text.setText(summaryLabelFormatter.getFieldValue(summaryFields.optJSONObject("leftMiddleLbl"), item).toString());
                    } else {
                        holder.leftBottom1Label.setText("");
                        holder.leftBottom1Text.setText("");
                    }

                    if (summaryFields.optJSONObject("leftBottomLbl") != null) {
                        holder.leftBottom2Label.setText(summaryFields.optJSONObject("leftBottomLbl").optString("lbl"));
                        holder.leftBottom2Text.setText(summaryLabelFormatter.getFieldValue(summaryFields.optJSONObject("leftBottomLbl"), item).toString());
                    } else {
                        holder.leftBottom2Label.setText("");
                        holder.leftBottom2Text.setText("");
                    }
                }
            }
            }catch(Exception e){
                // A failure while building labels is only printed, and the row is still returned
                // with its check state set.
                e.printStackTrace();
            }

        // The position tag is what the click listener uses to find the report, since the listener
        // itself holds no index.
        holder.checkBox.setTag(i);

        holder.viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // The row and its box share the same behaviour. findViewById on the box itself returns the
        // box, so the listener works from either view.
        view.setOnClickListener(createItemClickListener());

        holder.checkBox.setOnClickListener(createItemClickListener());

        return view;
    }

    private View.OnClickListener createItemClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // In single-select mode, the new box is checked at once and the result is sent
                // after 300 ms.
                if(!multiSelect) {
                    if (selectedCheckBox != null) {
                        selectedCheckBox.setChecked(false);
                    }

                    final CheckBox checkBox = (CheckBox) v.findViewById(R.id.chk);
                    checkBox.setChecked(true);
                    selectedCheckBox = checkBox;

                    // The items are re-parsed from their string form before the delay, and the
                    // delayed code reads the report from that array.
                    final JSONArray reports = CalronoHelper.parseJsonArray(items.toString());

                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            int i = (int) checkBox.getTag();
                            Intent intent = new Intent();
                            intent.putExtra("fieldId", fieldId);
                            intent.putExtra("field", field.toString());
                            // Result code 1 returns fieldId, the field config and the chosen
                            // report as JSON text, plus the report's _id. dependantFields is added
                            // only when the activity has them.
                            intent.putExtra("report", reports.optJSONObject(i).toString());
                            intent.putExtra("report_id", reports.optJSONObject(i).optString("_id"));
                            if (activity.dependantFields != null) {
                                intent.putExtra("dependantFields", activity.dependantFields.toString());
                            }
                            activity.setResult(1, intent);
                            activity.finish();
                        }
                    }, 300);
                }else{
                    // In multi-select mode, after 300 ms the report's _id is added to or removed
                    // from selectedItems. The box is then set to match the map, overriding the
                    // toggle that the click itself made.
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            CheckBox chk = (CheckBox)v.findViewById(R.id.chk);
                                int index = Integer.parseInt(chk.getTag().toString());

                                JSONObject item = items.optJSONObject(index);

                                if(selectedItems.containsKey(item.optString("_id"))){
                                    selectedItems.remove(item.optString("_id"));
                                    chk.setChecked(false);
                                }else{
                                    selectedItems.put(item.optString("_id"),item);
                                    chk.setChecked(true);
                                }



                        }
                    },300);
                }
            }
        };
    }

    /**
     * Builds the display values for one report, mapping config slots leftTopLbl, leftMiddleLbl and
     * leftBottomLbl to keys leftTopLbl, leftBottom1Lbl and leftBottom2Lbl. A slot absent from the
     * config gets no key, which getView reads back as empty text through optString.
     */
    private JSONObject buildSummaryLabels(JSONObject report){

        String reportId = report.optString(report.optString("_id").equals("") ? "temporary_report_id" : "_id");

        JSONObject values = new JSONObject();

        if (summaryFields != null) {
            if(summaryFields.optJSONObject("leftTopLbl") != null) {
                // A top slot without a stage_id takes its raw value from the converter's
                // resolveCompositeId. A top slot with a stage_id goes through the resolver like
                // the other two slots. Either way, NumberFormatHelper formats the value for the
                // activity's account.
                if (summaryFields.optJSONObject("leftTopLbl").optString("stage_id").equals("")) {

                    CalronoHelper.putSafe(values,"leftTopLbl",NumberFormatHelper.formatValue(summaryFields.optJSONObject("leftTopLbl"),summaryValueFormatter.resolveCompositeId(summaryFields.optJSONObject("leftTopLbl"), report),activity.getAccountId()));
                } else {

                    setLabel(values, "leftTopLbl", NumberFormatHelper.formatValue(summaryFields.optJSONObject("leftTopLbl"), summaryLabelFormatter.getFieldValue(summaryFields.optJSONObject("leftTopLbl"), report).toString(), activity.getAccountId()).toString());
                }
            }

            if(summaryFields.optJSONObject("leftMiddleLbl") != null) {
                setLabel(values, "leftBottom1Lbl", NumberFormatHelper.formatValue(summaryFields.optJSONObject("leftMiddleLbl"), summaryLabelFormatter.getFieldValue(summaryFields.optJSONObject("leftMiddleLbl"), report).toString(), activity.getAccountId()).toString());

            }

            if(summaryFields.optJSONObject("leftBottomLbl") != null) {
                setLabel(values, "leftBottom2Lbl", NumberFormatHelper.formatValue(summaryFields.optJSONObject("leftBottomLbl"), summaryLabelFormatter.getFieldValue(summaryFields.optJSONObject("leftBottomLbl"), report).toString(), activity.getAccountId()).toString());

            }
        }

        return values;
    }

    static class ViewHolder{
        private CheckBox checkBox;
        private TextView titleLabel,leftTopText,leftBottom1Text,leftBottom2Text,leftBottom1Label,leftBottom2Label,viewButton;
        private int position;
    }

    private void setLabel(JSONObject values, String tag, String value){
        CalronoHelper.putSafe(values,tag,value);
    }
}
