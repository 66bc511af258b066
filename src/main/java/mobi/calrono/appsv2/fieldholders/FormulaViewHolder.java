/*
 * Shows a computed formula value for one field row. attachContext wires the views, loads the
 * host's commentStore, rebuilds formulaConfig from the activity's report, merges the last node of
 * each page list into formulaConfig.nodes, and gathers nodes into monitorItems. bindValue computes
 * the value through FormulaDateCalculator, caches it on the field under formulaDisplayValue, and
 * then refreshes dependent fields. onCompleteAction and onSubmitAction run the same computation to
 * build lists that hold only fields with a value.
 */
package mobi.calrono.appsv2.fieldholders;

import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.FormulaDateCalculator;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.FieldListBuilder;
import mobi.calrono.appsv2.RecordDetailFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class FormulaViewHolder extends BaseFieldViewHolder {

    public FormulaViewHolder(View itemView) {
        super(itemView);
        new JSONArray();
    }

    JSONObject formulaConfig;
    JSONArray monitorItems;

    /**
     * Any exception is logged and turned into null, the same as a null result, so callers need
     * only one null-or-blank check.
     */
    private String computeFormula(JSONObject data, JSONObject report, List<Object> items, FieldListBuilder host) {
        try {
            String result = FormulaDateCalculator.calculateFormulaDate(report, data, items);
            if (result != null) {
                return result + "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Needs formulaConfig to be set first, as loadNodes does. Each node is stored under its _id,
     * or under temporary_node_id when _id is empty or missing, so a later page list with the same
     * key replaces the earlier entry.
     */
    private void collectNodes() {

        if (this.formulaConfig.optJSONObject("nodes") == null) {
            CalronoHelper.putSafe(formulaConfig, "nodes", new JSONObject());
        }

        if (this.formulaConfig != null && this.formulaConfig.optJSONObject("nodes") != null) {


            if (this.activity.pageLists != null && this.activity.pageLists.size() > 0) {
                // Each page list must be non-empty, because get(size - 1) on an empty list throws.
                for (Map.Entry<String, List> entry : this.activity.getPageLists().entrySet()) {
                    List<JSONObject> nodes = entry.getValue();
                    // the latest node of each stage is used
                    JSONObject node = nodes.get(nodes.size() - 1);
                    String id = "_id";
                    if (node.optString("_id").equals("")) {
                        id = "temporary_node_id";
                    }
                    String stageId = node.optString(id);
                    CalronoHelper.putSafe(this.formulaConfig.optJSONObject("nodes"), stageId, node);

                    this.monitorItems.put(node);
                }
            }

            // Second pass over every node, including those just merged: each one with a
            // monitorValues object is appended to monitorItems.
            Iterator<String> nodeKeys = this.formulaConfig.optJSONObject("nodes").keys();
            while (nodeKeys.hasNext()) {
                String key = nodeKeys.next();
                JSONObject node = this.formulaConfig.optJSONObject("nodes").optJSONObject(key);
                String stageId = node.optString("stageId");


                if (node.optJSONObject("monitorValues") != null) {
                    this.monitorItems.put(node);
                }
            }


        }
    }

    private void loadNodes() {

        // Runs on each attachContext: formulaConfig is rebuilt from the report's JSON text and
        // monitorItems starts empty before collectNodes fills them.
        this.formulaConfig = CalronoHelper.parseJson(activity.getReport().toString());
        this.monitorItems = new JSONArray();
        collectNodes();
    }

    /**
     * Re-evaluates visibility for every field registered as depending on this field's _id. Then,
     * 500 ms later, it notifies the adapter for each list position whose item _id matches one of
     * those fields. Dependents that are not in the adapter's current items get no row refresh.
     */
    private void refreshDependents(JSONObject field) {
        List<String> dependentIds = new ArrayList<>();

        if (this.formHost.repository.dependents != null) {
            Set<JSONObject> dependents = this.formHost.repository.dependents.get(field.optString("_id"));
            if (dependents != null) {
                for (JSONObject dependent : dependents) {
                    activity.evaluateVisibility(dependent, formHost.extraItems);
                    dependentIds.add(dependent.optString("_id"));
                }
            }
        }

        itemView.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (dependentIds.size() > 0) {
                    ArrayList<JSONObject> filteredList = formHost.adapter.getStore().getItems();

                    for (int i = 0; i < filteredList.size(); i++) {
                        if (dependentIds.contains(filteredList.get(i).optString("_id"))) {
                            formHost.adapter.notifyItemChanged(i);
                        }
                    }
                }
            }
        }, 500);
    }


    @Override
    public void bindValue(JSONObject data, int position) {
        bindField(data);

        // the computed value is cached on the field
        if (data.opt("formulaDisplayValue") == null) {
            // A blank or failed result is not cached, so it is retried on the next bind.
            // Dependents are refreshed only on this computing path, not when the cached value is
            // reused.
            String date = computeFormula(data, formulaConfig, activity.pageStack, this.formHost.repository);
            if (date != null && !date.trim().equals("")) {
                CalronoHelper.putSafe(data, "formulaDisplayValue", date);
                hintView.setText(date);
                hintView.setVisibility(View.VISIBLE);
            } else {
                hintView.setText("");
                hintView.setVisibility(View.GONE);
            }
            refreshDependents(data);
        } else {
            hintView.setText(data.optString("formulaDisplayValue"));
            hintView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCompleteAction(FieldListBuilder host, ArrayList<JSONObject> filtered, JSONObject child, String type, JSONObject result) {
        // Fields with a blank or failed value are left out. Otherwise child itself is added, with
        // formulaDisplayValue set on it.
        String date = computeFormula(child, host.getPage().getReport(), host.getPage().pageStack, null);

        if (date != null && !date.trim().equals("")) {
            CalronoHelper.putSafe(child, "formulaDisplayValue", date);
            filtered.add(child);
        }
    }

    @Override
    public void onSubmitAction(FieldListBuilder host, ArrayList<JSONObject> items, JSONObject child, String type, JSONObject result) {
        // Only dataFetchSub items get a computed value. Any other type is added as the object
        // parsed from child's JSON text, with no formula value.
        if (type.equals("dataFetchSub")) {
            String date = computeFormula(child, host.getPage().getReport(), host.getPage().pageStack, null);
            if (date != null && !date.trim().equals("")) {
                CalronoHelper.putSafe(child, "formulaDisplayValue", date);
                items.add(child);
            }
        } else {
            items.add(CalronoHelper.parseJson(child.toString()));
        }

    }

    @Override
    public void attachContext(RecordDetailFragment host) {
        this.formHost = host;
        activity = (AppFieldDisplyActivity) host.getActivity();

        labelView = rootView.findViewById(R.id.lbl);
        hintView = rootView.findViewById(R.id.value);
        dividerView = rootView.findViewById(R.id.line);
        // Comes before loadNodes, and both come before bindValue, which reads formulaConfig.
        host.commentStore.load();
        loadNodes();
        applyTheme();
    }

    @Override
    public void onResult() {

    }

    @Override
    public void onAssignAction(FieldListBuilder fragment, ArrayList<JSONObject> filtered, JSONObject child, String type, JSONObject result) {

    }
}
