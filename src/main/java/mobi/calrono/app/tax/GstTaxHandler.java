/*
 * Splits a GST total into a single IGST entry for inter-state sales, or into equal CGST and SGST
 * halves otherwise. The result is produced both as JSON entries added to the caller's array and as
 * a vertical list of label and value rows. Amounts are shown after the rupee symbol with at most
 * one decimal place.
 */
package mobi.calrono.app.tax;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class GstTaxHandler extends TaxHandler {
    /**
     * "#.#" keeps at most one decimal digit and drops a zero fraction: 12.0 becomes "12" and 12.34
     * becomes "12.3", and the default half-even rounding turns 12.25 into "12.2".
     */
    DecimalFormat formatter = new DecimalFormat("#.#");

    @Override
    public JSONArray addTaxEntries(Context context, boolean isInterState, Double totalTax, JSONArray taxEntries) {
        // Inter-state sales put the whole total into one IGST entry; otherwise the total is split
        // evenly, so 18.0 gives CGST 9.0 and SGST 9.0.
        if (isInterState) {
            //add igst
            JSONObject igstTaxEntry = new JSONObject();
            CalronoHelper.putSafe(igstTaxEntry, "name", "igst".toUpperCase());
            CalronoHelper.putSafe(igstTaxEntry, "tax", totalTax);
            // The caller's array is changed in place and also returned.
            taxEntries.put(igstTaxEntry);
        } else {

            // Both halves come from the same total, so together they equal it; totalTax must not
            // be null here, because dividing it unboxes it.
            JSONObject cgst = new JSONObject();
            CalronoHelper.putSafe(cgst, "name", "CGST".toUpperCase());
            CalronoHelper.putSafe(cgst, "tax", totalTax / 2);

            JSONObject sgst = new JSONObject();
            CalronoHelper.putSafe(sgst, "name", "SGST".toUpperCase());
            CalronoHelper.putSafe(sgst, "tax", totalTax / 2);

            taxEntries.put(cgst);
            taxEntries.put(sgst);

        }

        return taxEntries;


    }

    @Override
    public View createSummaryView(Context context, boolean isInterState, Double totalTax) {
        // Rows stack vertically at full width in the order they are added, so CGST appears above
        // SGST.
        LinearLayout rootLayout = new LinearLayout(context);
        rootLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        rootLayout.setOrientation(LinearLayout.VERTICAL);

        if (isInterState) {
            //add igst row
            View itemLayout = LayoutInflater.from(context).inflate(R.layout.tax_summary, null, false);
            TextView labelTxtVw = itemLayout.findViewById(R.id.lbl);
            TextView valueTxtVw = itemLayout.findViewById(R.id.val);

            labelTxtVw.setText(context.getString(R.string.igst));
            valueTxtVw.setText(formatRupees(context, totalTax));

            rootLayout.addView(itemLayout);
        } else {
            //add cgst row
            View itemLayout = LayoutInflater.from(context).inflate(R.layout.tax_summary, null, false);
            TextView labelTxtVw = itemLayout.findViewById(R.id.lbl);
            TextView valueTxtVw = itemLayout.findViewById(R.id.val);
            //add sgst row
            View itemLayout1 = LayoutInflater.from(context).inflate(R.layout.tax_summary, null, false);
            TextView labelTxtVw1 = itemLayout1.findViewById(R.id.lbl);
            TextView valueTxtVw1 = itemLayout1.findViewById(R.id.val);

            labelTxtVw.setText(context.getString(R.string.cgst));
            labelTxtVw1.setText(context.getString(R.string.sgst));
            // Each row shows half the total; a total of 25 shows 12.5 in both rows.
            valueTxtVw.setText(formatRupees(context, totalTax / 2));
            valueTxtVw1.setText(formatRupees(context, totalTax / 2));

            rootLayout.addView(itemLayout);
            rootLayout.addView(itemLayout1);

        }

        return rootLayout;

    }

    public String formatAmount(double amount) {
        return formatter.format(amount);
    }

    public String formatRupees(Context context, double amount) {
        // Puts the rupee_symbol string and a space before the formatted amount, so 12.5 becomes
        // the symbol followed by " 12.5".
        return context.getString(R.string.rupee_symbol) + " " + formatAmount(amount);
    }
}
