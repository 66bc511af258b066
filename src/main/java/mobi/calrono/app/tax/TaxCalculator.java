/*
 * Contract for computing a tax amount from a base amount and a JSON rule.
 */
package mobi.calrono.app.tax;

import org.json.JSONObject;

public interface TaxCalculator {
    double calculate(double amount, JSONObject entry);
}
