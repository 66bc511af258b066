/*
 * Contract for a tax type to add its entries to a JSON array and to build a summary view from a
 * total.
 */
package mobi.calrono.app.tax;

import android.content.Context;
import android.view.View;

import org.json.JSONArray;

public abstract class TaxHandler {

    public abstract JSONArray addTaxEntries(Context context, boolean isInterState, Double totalTax, JSONArray taxEntries);

    public abstract View createSummaryView(Context context, boolean isInterState, Double totalTax);
}
