/*
 * Computes derived values for a set of workflow records. calculate builds one result object per
 * input record: it copies default values that fields take from the record, recurses into composite
 * fields' linked pages, and then evaluates that page's formula fields. After that, the monitor
 * configured for the linked page has its left and right formulas summed over all results,
 * formatted to one decimal with an optional unit, and stored on the WorkflowActivity. Formula text
 * is put together from tokens and evaluated by AppUtils.evaluateExpression.
 */
package mobi.calrono.appsv2;

import java.util.ArrayList;

import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class FormulaCalculator {
    /**
     * One page-values object per input record, rebuilt on every calculate call and read by
     * applyLinkedPageResults.
     */
    JSONArray results;
    /**
     * Set by calculate before any other method uses it.
     */
    WorkflowActivity workflow;



    private void collectFormulas(ArrayList<JSONObject> formulas, JSONObject field){
        if(field.optString("type").equals("formula"))
            formulas.add(field);
    }

    /**
     * Each result is stored as the text of a double, for example "12.0". A formula that fails to
     * evaluate leaves its id unset. The summary is built against the page's own values.
     */
    private void applyFormulas(ArrayList<JSONObject> formulas,JSONObject values){
        if(formulas!=null && formulas.size()>0){
            for(JSONObject formula:formulas){
                JSONArray array=formula.optJSONArray("formula");
                String summary= CalronoHelper.evaluateSummary(workflow.getReport(),array,values);

                try {
                    double result=AppUtils.evaluateExpression(summary);
                    CalronoHelper.putSafe(values,formula.optString("_id"),""+result);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * The output holds only fields with defaults and formula fields. A non-composite field copies
     * the record's value stored under the default's source _id, not under its own id.
     */
    private JSONObject buildPageValues(JSONArray fields , JSONObject values){
        JSONObject pageValues=new JSONObject();
        if(fields!=null){
            ArrayList<JSONObject>formulas=new ArrayList<>();
            for(int i=0;i<fields.length();i++) {
                JSONObject field=fields.optJSONObject(i);
                collectFormulas(formulas,field);
                if (field.optBoolean("enableDefaultValue") && field.optJSONObject("default") != null) {
                    if (field.optString("type").equals("composite")) {
                        JSONObject nestedValues=values.optJSONObject(field.optString("_id"));
                        // A composite field recurses into its linked page's fields, using the
                        // record's nested object under the field id, or an empty object when there
                        // is none.
                        CalronoHelper.putSafe(pageValues,field.optString("_id"),buildPageValues(workflow.getPageFieldsById(field.optString("linked_page")) , nestedValues!=null?nestedValues:new JSONObject()));
                    }else if (field.optJSONObject("default").optJSONObject("value")!= null)
                        CalronoHelper.putSafe(pageValues, field.optString("_id"), values.opt(field.optJSONObject("default").optJSONObject("value").optString("_id")));
                }
            }

            // Runs after every default is copied, so formulas can use any defaulted field on this
            // page.
            applyFormulas(formulas,pageValues);
        }
        return pageValues;
    }

    private void applyLinkedPageResults(JSONObject config){
        JSONObject linkedPage=workflow.getMonitors(config.optString("linked_page"));
        // With no monitor configured for the linked page, no monitor values change.
        if(linkedPage!=null){

            String leftValue="";
            String rightValue="";
            // The left and right sides are handled the same way. With unit "$" at "prepend" and a
            // sum of 12.34, leftValue is "$12.3"; with any other pos the unit follows the number.
            // String.format uses the default locale, so the decimal separator can vary.
            if(linkedPage.optJSONObject("left")!=null && linkedPage.optJSONObject("left").optJSONArray("formula")!=null && linkedPage.optJSONObject("left").optJSONArray("formula").length()>0){
                if(linkedPage.optJSONObject("left").optJSONObject("unit")!=null){
                    if(linkedPage.optJSONObject("left").optJSONObject("unit").optString("pos").equals("prepend"))
                        leftValue=linkedPage.optJSONObject("left").optJSONObject("unit").optString("value")+String.format("%.1f",evaluateFormula(linkedPage.optJSONObject("left").optJSONArray("formula"),results));
                    else
                        leftValue=String.format("%.1f",evaluateFormula(linkedPage.optJSONObject("left").optJSONArray("formula"),results))+linkedPage.optJSONObject("left").optJSONObject("unit").optString("value");
                }else leftValue=String.format("%.1f",evaluateFormula(linkedPage.optJSONObject("left").optJSONArray("formula"),results));
            }

            if(linkedPage.optJSONObject("right")!=null && linkedPage.optJSONObject("right").optJSONArray("formula")!=null && linkedPage.optJSONObject("right").optJSONArray("formula").length()>0){
                if(linkedPage.optJSONObject("right").optJSONObject("unit")!=null){
                    if(linkedPage.optJSONObject("right").optJSONObject("unit").optString("pos").equals("prepend"))
                        rightValue=linkedPage.optJSONObject("right").optJSONObject("unit").optString("value")+String.format("%.1f",evaluateFormula(linkedPage.optJSONObject("right").optJSONArray("formula"),results));
                    else
                        rightValue=String.format("%.1f",evaluateFormula(linkedPage.optJSONObject("right").optJSONArray("formula"),results))+linkedPage.optJSONObject("right").optJSONObject("unit").optString("value");

                }else rightValue=String.format("%.1f",evaluateFormula(linkedPage.optJSONObject("right").optJSONArray("formula"),results));
            }

            // A blank side means its formula was missing or empty, and it is not written.
            if(!leftValue.trim().equals(""))
                workflow.putMonitorValue(linkedPage.optJSONObject("left").optString("_id"),leftValue);
            if(!rightValue.trim().equals(""))
                workflow.putMonitorValue(linkedPage.optJSONObject("right").optString("_id"),rightValue);

        }
    }




    /**
     * Builds an expression string from the tokens for each row and adds each row's result to the
     * total. With tokens a, "/", b and the row {a:"6"}, the text is "6/1", giving 6. A row whose
     * text fails to evaluate adds nothing, and empty values gives 0.
     */
    public double evaluateFormula(JSONArray formula,JSONArray values) {
        double rawValue=0;
        for (int i = 0; i < values.length(); i++) {
            String summary="";
            for (int k = 0; k < formula.length(); k++) {
                // Token types not listed below add nothing to the expression.
                String type=formula.optJSONObject(k).optString("type");
                JSONObject item=formula.optJSONObject(k).optJSONObject("field");
                switch (type){
                    case "number":
                        summary+=formula.optJSONObject(k).optString("value");
                        break;
                    case "operator minus":
                    case "operator plus":
                    case "operator openbraket":
                    case "operator multiply":
                    case "operator divided":
                    case "operator closebrakets":
                        summary+=formula.optJSONObject(k).optString("value");
                        break;
                    case "field":
                        String value="";
                        // Rating values are stored as an object, and the number comes from its
                        // "data" entry.
                        if(item.optString("type").equals("rating")){
                            JSONObject ratingObject=values.optJSONObject(i).optJSONObject(formula.optJSONObject(k).optString("value"));
                            if(ratingObject!=null) value=ratingObject.optString("data");
                        }else value = values.optJSONObject(i).optString(formula.optJSONObject(k).optString("value"));

                        // an empty field right after a division counts as 1 so the expression never divides by zero
                        String defaultValue;
                        if(summary.length()>0 && summary.substring(summary.length()-1).equals("/"))
                            defaultValue="1";
                        else defaultValue="0";

                        summary+=value.trim().equals("")?defaultValue:value;
                        break;
                }
            }
            try {
                rawValue=rawValue+AppUtils.evaluateExpression(summary);
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
        return rawValue;
    }


    /**
     * array holds the field definitions and values holds the records. With null values the result
     * is empty and the monitors are left alone.
     */
    public JSONArray calculate(JSONObject config, WorkflowActivity workflow, JSONArray array, JSONArray values){
        this.workflow=workflow;
        this.results=new JSONArray();
        if(values!=null){
            for(int i=0;i<values.length();i++)
                this.results.put(buildPageValues(array,values.optJSONObject(i)));
            // Runs only after every row is built, because monitor formulas add up across all
            // results.
            applyLinkedPageResults(config);
        }
        return results;
    }

}
