/*
 * Shows one inventory transaction row (order name, quantity to one decimal, total as rupees, and
 * its date) from a JSON object. Tapping the row opens the invoice images full screen when the
 * transaction carries an invoice with an images array. Otherwise it opens InventoryActivity with a
 * preview filter and a stashed copy of the transaction.
 */
package mobi.calrono.app.inventory;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import mobi.calrono.app.R;
import mobi.calrono.app.dates.DateFormatter;
import mobi.calrono.app.feeds.FullScreenImageDisply;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.AppUtils;
import mobi.calrono.app.util.DateUtils2;
import mobi.calrono.app.util.ObjectStash;

import org.json.JSONObject;

public class InventoryRowHolder
{
    TextView            transactionIdText,
                        dateText,
                        quantityText,
                        amountText;
    View                itemView;
    AppCompatActivity   context;

    /**
     * Parses the date string produced in bind; Locale.US keeps the digits the same whatever the
     * device locale is.
     */
    SimpleDateFormat    dateFormat
                            = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);

    public InventoryRowHolder(View v, AppCompatActivity d)
    {
        context = d;
        itemView = v;
        transactionIdText = (TextView)itemView.findViewById(R.id.transactionId);
        dateText = (TextView)itemView.findViewById(R.id.date);
        quantityText = (TextView)itemView.findViewById(R.id.totalQuantity);
        amountText = (TextView)itemView.findViewById(R.id.totalAmount);
    }

    public void bind(final JSONObject item)
    {
        transactionIdText.setText(item.optString("orderName"));
        // A missing or non-numeric "quantity" or "total" falls back to 0.
        quantityText.setText(AppUtils.formatOneDecimal(item.optDouble("quantity", 0f)));
        amountText.setText(CalronoHelper.formatRupees(itemView.getContext(), item.optDouble("total", 0f)));

        try
        {
            // The input and output patterns are the same, so the conversion only reshapes the
            // stored string before it is parsed below.
            String dateString = DateUtils2.convertDateFormat(
                item.optString("date"),
                "dd-MM-yyyy HH:mm:ss",
                "dd-MM-yyyy HH:mm:ss"
            );
            
            Date date = dateFormat.parse(dateString);
            dateText.setText(DateFormatter.formatOrEmpty(date));
        }
        catch (Exception exp)
        {
            // Any conversion or parse failure is only logged, leaving the date view with whatever
            // text it already had.
            exp.printStackTrace();
        }

        itemView.setOnClickListener(new View.OnClickListener()
        {
           @Override
           public void onClick(View arg0)
           {
               // Both the "invoice" object and its "images" array must be present; a row with an
               // invoice but no images takes the preview path below.
               if (item.optJSONObject("invoice") != null
                   && item.optJSONObject("invoice").optJSONArray("images") != null)
               {
                   Intent intent = new Intent(
                       context, FullScreenImageDisply.class
                   );

                   intent.putExtra(
                       "images",
                       item.optJSONObject("invoice").optJSONArray("images").toString()
                   );
                   
                   intent.putExtra("invoice", true);
                   intent.putExtra("inventory", true);
                   context.startActivity(intent);
               }
               else
               {
                   // The preview filter is built from this row's transaction by
                   // InventoryNavigator.previewFilter.
                   Intent intent = new Intent(context, InventoryActivity.class);
                   intent.putExtra("field", InventoryNavigator.previewFilter(item).toString());
                   // The preview filter goes as a string in "field"; a parsed copy of the
                   // transaction is stashed under a fresh random UUID, whose string travels as
                   // "sccUUID".
                   UUID uuid = UUID.randomUUID();
                   intent.putExtra("sccUUID", uuid.toString());
                   ObjectStash.put(uuid.toString(), CalronoHelper.parseJson(item.toString()));
                   context.startActivity(intent);
               }
           }
        });
    }
}
