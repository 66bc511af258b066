/*
 * Shows the numeric result of a field's formula. attachContext sets up the views and builds
 * formulaConfig and monitorItems the same way as the date formula holder. bindValue turns the
 * field's formula array into an expression string, evaluates it, rounds it with the field's
 * precision, shows it formatted for the account, and stores the unformatted result in the
 * activity's current node under the field's _id. Nothing is cached, so each bind recomputes the
 * value. onCompleteAction and onSubmitAction format field values for output lists.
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
import mobi.calrono.app.util.AppUtils;
import mobi.calrono.app.util.NumberFormatHelper;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.FieldListBuilder;
import mobi.calrono.appsv2.RecordDetailFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class NumericFormulaViewHolder extends BaseFieldViewHolder {

    public NumericFormulaViewHolder(View itemView) {
        super(itemView);
        new JSONArray();
    }

    JSONObject formulaConfig;
    JSONArray monitorItems;

    /**
     * Returns false only when the field has at least one visibility condition and its text is
     * exactly 0 or 0.0. For example, conditions with 0 gives false, no conditions with 0 gives
     * true, and conditions with 5 gives true. Other spellings such as 0.00 count as non-zero.
     */
    private boolean isVisible(JSONObject data, String txt) {
        JSONArray conditions = data.optJSONArray("visibilityConditions");

        if ((conditions == null || conditions.length() <= 0) || ((!txt.equals("0") && !txt.equals("0.0")))) {
            return true;
        }

        return false;
    }

    /**
     * The last node of each page list goes into formulaConfig.nodes under _id, or under
     * temporary_node_id when _id is empty. Then every node with monitorValues is appended to
     * monitorItems. Each page list must be non-empty.
     */
    private void collectNodes() {

        if (this.formulaConfig.optJSONObject("nodes") == null) {
            CalronoHelper.putSafe(formulaConfig, "nodes", new JSONObject());
        }

        if (this.formulaConfig != null && this.formulaConfig.optJSONObject("nodes") != null) {


            if (this.activity.pageLists != null && this.activity.pageLists.size() > 0) {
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

        this.formulaConfig = CalronoHelper.parseJson(activity.getReport().toString());
        this.monitorItems = new JSONArray();
        collectNodes();
    }

    /**
     * Re-evaluates visibility for fields that depend on this field's _id, then after 500 ms
     * notifies the adapter for each matching position in its current items.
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

        JSONArray formula = data.optJSONArray("formula");

        // The expression is built from the formula array together with pageStack and the
        // repository. If evaluation or parsing throws, the catch hides the value and stores an
        // empty string for this field.
        String expression = CalronoHelper.evaluateFormula(this.formulaConfig, formula, activity.pageStack, this.formHost.repository);

        try {
            double exp = AppUtils.evaluateExpression(expression);
            // The rounded string is parsed back to a double only for display formatting. The
            // current node receives the rounded string itself.
            String result = AppUtils.formatWithPrecision(exp, data);
            hintView.setText(NumberFormatHelper.formatNumber(Double.parseDouble(result), activity.getAccountId()));
            hintView.setVisibility(View.VISIBLE);
            // Written on every successful bind, before dependents are refreshed.
            CalronoHelper.putSafe(activity.getCurrentNode(), data.optString("_id"), ("" + result));
            refreshDependents(data);
        } catch (Exception e) {
            hintView.setText("");
            CalronoHelper.putSafe(activity.getCurrentNode(), data.optString("_id"), "");
            hintView.setVisibility(View.GONE);

            e.printStackTrace();
        }
    }

    @Override
    public void onCompleteAction(FieldListBuilder host, ArrayList<JSONObject> filtered, JSONObject child, String type, JSONObject result) {
        // The type is tagged on child before getFieldValue receives it. Blank values drop the
        // field. Non-blank values that pass isVisible are added as the object parsed from child's
        // JSON, with text set to the formatted number.
        CalronoHelper.putSafe(child, "sub_type", type);

        Object data = host.getPage().getFieldValue(child, host, result);
        if (data != null && !data.toString().trim().equals("")) {
            if (this.isVisible(child, data.toString().trim())) {
                JSONObject copy = CalronoHelper.parseJson(child.toString());
                // Double.parseDouble throws NumberFormatException on a non-numeric value, and
                // nothing in this method catches it.
                CalronoHelper.putSafe(copy, "text", NumberFormatHelper.formatNumber(Double.parseDouble(data.toString()), host.getPage().getAccountId()));
                filtered.add(copy);
            }

        }
    }

    @Override
    public void onSubmitAction(FieldListBuilder host, ArrayList<JSONObject> items, JSONObject child, String type, JSONObject result) {

        // Unlike onCompleteAction, this path skips isVisible, so a zero value is kept for
        // dataFetchSub items. Other types are added as the object parsed from child's JSON text.
        if (type.equals("dataFetchSub")) {
            CalronoHelper.putSafe(child, "sub_type", type);
            Object data = host.getPage().getFieldValue(child, host, result);
            if (data != null && !data.toString().trim().equals("")) {
                JSONObject copy = CalronoHelper.parseJson(child.toString());
                CalronoHelper.putSafe(copy, "text", NumberFormatHelper.formatNumber(Double.parseDouble(data.toString()), host.getPage().getAccountId()));
                items.add(copy);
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

        // loadNodes must finish before bindValue, which passes formulaConfig to evaluateFormula.
        host.commentStore.load();
        loadNodes();


        applyTheme();
    }

    /**
     * Numeric formula rows take no action on this callback or on the assign callback below.
     */
    @Override
    public void onResult() {

    }

    @Override
    public void onAssignAction(FieldListBuilder fragment, ArrayList<JSONObject> filtered, JSONObject child, String type, JSONObject result) {

    }
}
