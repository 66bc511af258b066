/*
 * Builds a JSON breakdown for one tax rule. It looks up the rule's components by "_id" in a
 * TaxComponents made at construction, asks the calculator for each component's type for its tax on
 * the amount, and returns the rule id, a copy of each component with its tax, and the total. It
 * also adds each component's tax into a map the caller owns, keyed by type, so totals per type
 * build up across calls.
 */
package mobi.calrono.app.tax;

import java.util.LinkedHashMap;

import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaxBreakdown implements TaxCalculator {

    private final TaxComponents taxConfig;

    public TaxBreakdown(JSONObject taxEntry) {
        taxConfig = new TaxComponents(taxEntry);
    }

    @Override
    public double calculate(double amount, JSONObject taxComponentRule) {
        // Always zero; the per-component taxes are produced by buildBreakdown.
        return 0.0;
    }

    private void accumulate(LinkedHashMap<String, Double> taxTracer, String id, double tax) {

        // The first tax for a type is stored and later ones are added to it, so gst 5 and then gst
        // 3 gives gst 8; the LinkedHashMap keeps types in the order first seen.
        if (taxTracer.get(id) == null) {
            taxTracer.put(id, tax);
        } else {
            taxTracer.put(id, taxTracer.get(id) + tax);
        }

    }

    public JSONObject buildBreakdown(double amount, JSONObject taxRule, LinkedHashMap<String, Double> taxTracer) {

        if (taxRule != null) {
            JSONObject taxBreakdown = null;
            JSONArray breakDown = new JSONArray();

            //create tax breakdown here.
            JSONArray components = taxConfig.componentsFor(taxRule.optString("_id"));
            double totalTax = 0;

            // Without components, taxBreakdown stays null and the loop is skipped, so the method
            // ends by returning null.
            if (components != null && components.length() > 0) {
                taxBreakdown = new JSONObject();
                CalronoHelper.putSafe(taxBreakdown, "_id", taxRule.optString("_id"));

                int length = components.length();
                for (int i = 0; i < length; i++) {

                    JSONObject innerEntry = components.optJSONObject(i);
                    // Each component's type must be one that TaxFactory knows ("gst"), since any
                    // other type gives null here.
                    double tax = TaxFactory.calculatorFor(innerEntry.optString("type")).calculate(amount, innerEntry);
                    totalTax += tax;

                    //here we accumulate the individual taxes
                    accumulate(taxTracer, innerEntry.optString("type"), tax);


                    JSONObject brkItem = CalronoHelper.parseJson(innerEntry.toString());
                    CalronoHelper.putSafe(brkItem, "tax", tax);
                    breakDown.put(brkItem);
                }
            }

            if (breakDown.length() > 0) {
                CalronoHelper.putSafe(taxBreakdown, "components", breakDown);
                CalronoHelper.putSafe(taxBreakdown, "total", totalTax);
                return taxBreakdown;
            }

        }


        // Null means there was no rule, or its id had no components.
        return null;

    }

}
