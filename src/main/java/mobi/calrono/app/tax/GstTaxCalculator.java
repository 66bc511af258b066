package mobi.calrono.app.tax;

import org.json.JSONObject;

/**
 * GST on an amount under one component entry, whose "value" is the rate in percent: 18 on 200
 * gives 36.
 */
public class GstTaxCalculator implements TaxCalculator {
    private static final GstTaxCalculator instance = new GstTaxCalculator();

    public static GstTaxCalculator getInstance() {
        return instance;
    }

    @Override
    public double calculate(double amount, JSONObject entry) {
        return amount * entry.optDouble("value", 0) / 100;
    }
}
