/*
 * RecyclerView adapter that shows one row per JSON object in the array given to setItems, with the
 * product name and either its stock figure or an out-of-stock label.
 */
package mobi.calrono.app.inventory;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class LowStockAdapter extends RecyclerView.Adapter<LowStockAdapter.ItemViewHolder> {

    JSONArray items;

    public class ItemViewHolder extends RecyclerView.ViewHolder {

        TextView nameText, stockText;
        public ItemViewHolder(View view) {
            super(view);
            nameText = (TextView) view.findViewById(R.id.productName);
            stockText = (TextView) view.findViewById(R.id.stock);
        }

        public void bind(JSONObject data){
            nameText.setText(data.optString("name"));
            // A missing, unparseable or zero stock shows the out-of-stock string; any other value
            // is shown as its raw text, such as "3.5" or "-2".
            if(data.optDouble("stock", 0) == 0) {
                stockText.setText(stockText.getContext().getString(R.string.out_of_stock));
            }
            else {
                stockText.setText(data.optString("stock"));
            }
        }
    }

    @Override
    public void onBindViewHolder(LowStockAdapter.ItemViewHolder holder, final int position) {
        JSONObject item = items.optJSONObject(position);
        holder.bind(item);
    }

    @Override
    public LowStockAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int pos) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.inventory_low_product, parent, false);
        return new ItemViewHolder(view);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // A null array gives zero rows, so nothing is bound before setItems is called.
        return items == null ? 0 : items.length();
    }

    /**
     * Swaps the backing array by reference; no change notification is sent from here.
     */
    public void setItems(JSONArray items){
        this.items = items;
    }
}
