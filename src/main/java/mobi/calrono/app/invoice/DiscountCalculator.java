/*
 * Prices invoice line items after a discount and tax, and writes the per-item results back into
 * the items' JSON. Each map entry is either a plain item or a "bundle" whose "items" array is
 * expanded. An item's amount is the sum over its batches of quantity times a cost field chosen
 * from settings. A fixed discount is split across items in proportion to their share of
 * subtotal(), while a percent discount takes the same fraction of each item. Each discounted
 * amount goes to TaxBreakdown together with the shared taxTotals map. Both apply methods reset
 * totalDiscount and taxTotals first, so read those after the apply call they belong to.
 */
package mobi.calrono.app.invoice;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import mobi.calrono.app.helpers.JsonHelper;
import mobi.calrono.app.inventory.InventoryActivity2;
import mobi.calrono.app.tax.TaxBreakdown;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscountCalculator extends InvoiceConfig {

    /**
     * Sum of every item's discount from the latest apply call; it is reset to 0 when either apply
     * method starts.
     */
    public double totalDiscount = 0;
    /**
     * Held by reference, so the apply methods change the caller's JSON objects by adding
     * productDiscount, productTax and productTotal.
     */
    LinkedHashMap<String, JSONObject> lineItems;
    TaxBreakdown taxCalculator;
    /**
     * Passed to buildBreakdown for every item and cleared when an apply method starts, so it
     * reflects only the latest call.
     */
    LinkedHashMap<String, Double> taxTotals;
    JSONObject settings;

    /**
     * The same config goes to the superclass and to the TaxBreakdown.
     */
    public DiscountCalculator(JSONObject config, LinkedHashMap<String, JSONObject> items, String location, JSONObject settings) {
        super(config);
        lineItems = items;
        taxCalculator = new TaxBreakdown(config);
        taxTotals = new LinkedHashMap<>();
        this.settings = settings;
    }

    /**
     * Returns 0 when "batches" is missing or empty, and a missing quantity or cost counts as 0;
     * e.g. batches of 2 at cost 5 and 1 at cost 3 give 13.
     */
    private double batchTotal(JSONObject item) {
        JSONArray batches = item.optJSONArray("batches");
        if (batches == null || batches.length() <= 0) {
            return 0.0;
        }

        double subtotal = 0.0;

        for (int x = 0; x < batches.length(); x++) {
            subtotal += batches.optJSONObject(x).optDouble("quantity", 0.0) *
                    batches.optJSONObject(x).optDouble(InventoryActivity2.getCostKey(settings), 0.0);
        }
        return subtotal;
    }

    /**
     * Returns the sum of the discounted, taxed item totals, or 0 when there are no items; e.g.
     * discount 20 over items of 50 and 150 gives them 5 and 15.
     */
    public double applyFixedDiscount(double discount) {
        totalDiscount = 0;
        taxTotals.clear();
        if (lineItems != null && lineItems.size() > 0) {
            // Computed once before the loop over the same bundle-expanded items, so the shares of
            // the discount add up to the whole discount.
            double subtotal = subtotal();
            double totalWithTax = 0;
            Iterator<Map.Entry<String, JSONObject>> itemIterator = lineItems.entrySet().iterator();
            while (itemIterator.hasNext()) {
                Map.Entry<String, JSONObject> entry = itemIterator.next();
                JSONObject item = entry.getValue();
                // The bundle entry itself gets no result fields; each of its inner items does,
                // because item is reassigned inside the loop.
                if (item != null && item.optString("type").equals("bundle")) {
                    JSONArray items = item.optJSONArray("items");
                    if (items != null && items.length() > 0) {
                        for (int x = 0; x < items.length(); x++) {
                            item = items.optJSONObject(x);
                            double product = batchTotal(item);
                            // Spread the fixed discount over the items in proportion to their cost
                            double productDiscount = subtotal != 0 ? (product / subtotal) * discount : 0;
                            totalDiscount += productDiscount;
                            product -= productDiscount;
                            // Tax is worked out on the amount after discount, then added to it.
                            JSONObject calculatedTax = taxCalculator.buildBreakdown(product, item.optJSONObject("tax"), taxTotals);
                            if (calculatedTax != null) {
                                product += calculatedTax.optDouble("total", 0.0);
                            }
                            totalWithTax += product;
                            // These keys are rewritten on every apply call, so they always hold
                            // the latest call's figures.
                            JsonHelper.putSafe(item, "productDiscount", productDiscount);
                            JsonHelper.putSafe(item, "productTax", calculatedTax);
                            JsonHelper.putSafe(item, "productTotal", product);
                        }
                    }
                } else {
                    double product = batchTotal(item);
                    double productDiscount = subtotal != 0 ? (product / subtotal) * discount : 0;
                    totalDiscount += productDiscount;
                    product -= productDiscount;
                    JSONObject calculatedTax = taxCalculator.buildBreakdown(product, item.optJSONObject("tax"), taxTotals);
                    if (calculatedTax != null) {
                        product += calculatedTax.optDouble("total", 0.0);
                    }
                    totalWithTax += product;
                    JsonHelper.putSafe(item, "productDiscount", productDiscount);
                    JsonHelper.putSafe(item, "productTax", calculatedTax);
                    JsonHelper.putSafe(item, "productTotal", product);
                }
            }
            // Equals subtotal minus the discount plus all tax, as long as subtotal is non-zero.
            return totalWithTax;
        }
        return 0;
    }

    /**
     * Takes discount percent of each item separately; e.g. 10 on an item of 80 gives 8 off,
     * leaving 72 before tax. Returns 0 when there are no items.
     */
    public double applyPercentDiscount(double discount) {
        totalDiscount = 0;
        double totalWithTax = 0;
        taxTotals.clear();
        if (lineItems != null && lineItems.size() > 0) {
            Iterator<Map.Entry<String, JSONObject>> itemIterator = lineItems.entrySet().iterator();
            while (itemIterator.hasNext()) {
                Map.Entry<String, JSONObject> entry = itemIterator.next();
                JSONObject item = entry.getValue();
                if (item != null && item.optString("type").equals("bundle")) {
                    JSONArray items = item.optJSONArray("items");
                    if (items != null && items.length() > 0) {
                        for (int x = 0; x < items.length(); x++) {
                            item = items.optJSONObject(x);
                            double product = batchTotal(item);
                            // Unlike the fixed case, no subtotal is needed, because each item's
                            // discount depends only on its own amount.
                            double productDiscount = (product * discount) / 100.0;
                            totalDiscount += productDiscount;
                            product -= productDiscount;
                            JSONObject calculatedTax = taxCalculator.buildBreakdown(product, item.optJSONObject("tax"), taxTotals);
                            if (calculatedTax != null) {
                                product += calculatedTax.optDouble("total", 0.0);
                            }
                            totalWithTax += product;
                            JsonHelper.putSafe(item, "productDiscount", productDiscount);
                            JsonHelper.putSafe(item, "productTax", calculatedTax);
                            JsonHelper.putSafe(item, "productTotal", product);
                        }
                    }
                } else {
                    double product = batchTotal(item);
                    double productDiscount = (product * discount) / 100.0;
                    totalDiscount += productDiscount;
                    product -= productDiscount;
                    JSONObject calculatedTax = taxCalculator.buildBreakdown(product, item.optJSONObject("tax"), taxTotals);
                    if (calculatedTax != null) {
                        product += calculatedTax.optDouble("total", 0.0);
                    }
                    totalWithTax += product;
                    JsonHelper.putSafe(item, "productDiscount", productDiscount);
                    JsonHelper.putSafe(item, "productTax", calculatedTax);
                    JsonHelper.putSafe(item, "productTotal", product);
                }
            }
        }
        return totalWithTax;
    }

    /**
     * Amount before discount and tax, summed with the same bundle expansion that the apply methods
     * use, and 0 when there are no items.
     */
    public double subtotal() {
        double subtotal = 0;
        if (lineItems != null && lineItems.size() > 0) {
            Iterator<Map.Entry<String, JSONObject>> itemIterator = lineItems.entrySet().iterator();
            while (itemIterator.hasNext()) {
                Map.Entry<String, JSONObject> entry = itemIterator.next();
                JSONObject item = entry.getValue();
                if (item != null && item.optString("type").equals("bundle")) {
                    JSONArray bundleItems = item.optJSONArray("items");
                    if (bundleItems != null && bundleItems.length() > 0) {
                        for (int i = 0; i < bundleItems.length(); i++) {
                            subtotal += batchTotal(bundleItems.optJSONObject(i));
                        }
                    }
                } else {
                    subtotal += batchTotal(item);
                }
            }
        }
        return subtotal;
    }
}
