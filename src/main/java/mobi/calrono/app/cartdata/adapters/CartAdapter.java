/*
 * Shows cart rows in a RecyclerView as either item rows or category rows, chosen by each CartRow's
 * view type. Item rows build their label from the values stored under the offline filter ids.
 * Tapping an item row opens the target page, unless the fragment is in view mode. Deleting goes
 * through a confirmation dialog. It removes the row's filter entry from the activity's CartCache
 * and every product whose filterKey matches, then asks the fragment to refresh the cart. When no
 * rows remain, it pops the back stack.
 */
package mobi.calrono.app.cartdata.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import mobi.calrono.app.R;
import mobi.calrono.app.cartdata.CartRow;
import mobi.calrono.app.cart.CartTotalFragment;
import mobi.calrono.app.filter.FilterViewHolder;
import mobi.calrono.app.filter.ItemViewHolder;
import mobi.calrono.app.helpers.JsonHelper;
import mobi.calrono.app.inventory.InventoryActivity2;
import mobi.calrono.app.util.AppUtils;
import mobi.calrono.appsv2.FieldValueConverter;

import org.json.JSONArray;
import org.json.JSONObject;

public class CartAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    CartTotalFragment callback;
    ArrayList<CartRow> rows;
    Context context;
    InventoryActivity2 activity;
    FieldValueConverter summaryFields = new FieldValueConverter("summary_fields");
    /**
     * Filter ids in offline-filter order; the constructor fills one slot per filter, so more than
     * five filters overflow this array.
     */
    String[] keys = new String[5];

    public CartAdapter(Context context, ArrayList<CartRow> rows, CartTotalFragment callback) {
        this.callback = callback;
        // The context must be an InventoryActivity2, or this cast throws.
        this.activity = (InventoryActivity2)context;
        this.rows = rows;
        this.context = context;
        for (int i = 0; i < callback.offlineFilters.length(); i++) {
            keys[i] = callback.offlineFilters.optJSONObject(i).optString("_id");
        }
    }

    private void deleteItem(int position) {
        activity.filterState.removeItem(rows.get(position).getDetails().optString("_id"));
        // Walks a re-parsed copy of the products array, so removing entries from the product map
        // does not change the array being iterated.
        JSONArray items = JsonHelper.parseJsonArray(activity.adapter.toProductsArray().toString());
        for (int i = 0; i < items.length(); i++ ) {
            JSONObject item = items.optJSONObject(i);
            Log.i("tag", "deleteItems: " + i);
            // Drop every cart entry that belongs to the deleted row's filter key.
            if (item.optString("filterKey").equalsIgnoreCase( rows.get(position).getDetails().optString("_id"))) {
                activity.adapter.getProductMap().remove(item.optString("_id"));
            }
        }
        callback.refreshCart();
    }

    private void onDeleteConfirmed(int position, DialogInterface dialog, int which) {
        deleteItem(position);
        // Rebinds every row, which also refreshes the positions captured in the click lambdas.
        notifyDataSetChanged();
        // The check runs after refreshCart, so it sees whatever rows are left after the deletion.
        if (rows.size() == 0) {
            activity.getSupportFragmentManager().popBackStack();
        }
    }

    private void showDeleteDialog(int position, View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setMessage(context.getString(R.string.delete_prompt));
        builder.setPositiveButton("Yes", (dialog, which) -> onDeleteConfirmed(position, dialog, which))
                .setNegativeButton("No", null);
        builder.show();
    }

    private void onItemClick(JSONObject item, View v) {
        if (!callback.viewMode) {
            activity.inventoryItem = item;
            Bundle args = new Bundle();
            args.putString("filter", item.toString());
            activity.showTargetPage(args, callback);
        }
    }

    private void bindItemHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        JSONObject item = rows.get(position).getDetails();
        ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
        // A "none" second value is left out of the label, e.g. "Shirt","none","Blue","Cotton"
        // shows "Shirt Blue Cotton".
        if (item.optString(keys[1]).equalsIgnoreCase("none")) {
            itemViewHolder.nameText.setText(item.optString(keys[0]) + " " + item.optString(keys[2]) + " " + item.optString(keys[3]));
        }
        else {
            itemViewHolder.nameText.setText(item.optString(keys[0]) + " " + item.optString(keys[1]) + " " + item.optString(keys[2]) + " " + item.optString(keys[3]));
        }
        // quantity and items must be numeric strings; parseDouble throws otherwise, and the value
        // is shown with one decimal, e.g. "2.25" as formatted by formatOneDecimal.
        itemViewHolder.totalQtyText.setText(""+ AppUtils.formatOneDecimal(Double.parseDouble(rows.get(position).getItem().optString("quantity"))));
        itemViewHolder.costText.setText(rows.get(position).getItem().optString("cost"));
        itemViewHolder.itemText.setText( ""+ AppUtils.formatOneDecimal(Double.parseDouble(rows.get(position).getItem().optString("items"))));
        if (this.callback.viewMode) {
            // The icon is only hidden in view mode; the listener below is still attached.
            itemViewHolder.deleteIcon.setVisibility(View.GONE);
        }
        itemViewHolder.deleteIcon.setOnClickListener((v) -> {
            showDeleteDialog(position, v);
        });
        holder.itemView.setOnClickListener((v) -> {
            onItemClick(item, v);
        });

    }

    private void bindCategoryHolder(RecyclerView.ViewHolder holder, int position) {
        FilterViewHolder filterViewHolder = (FilterViewHolder) holder;
        if (rows.get(position).getDetails().optJSONObject("category") != null) {
            try {
                // The label is resolved from the fifth offline filter against the row's category
                // object; any failure in that lookup shows "none".
                Object headerName = summaryFields.resolveValue(callback.offlineFilters.optJSONObject(4), rows.get(position).getDetails().optJSONObject("category"));
                filterViewHolder.headerName.setText(headerName.toString());
            }catch (Exception e){
                filterViewHolder.headerName.setText("none");
            }
        }
        else {
            filterViewHolder.headerName.setText("none");
        }
        // Needs a batches array with at least one object; only the first batch's quantity is
        // shown.
        filterViewHolder.qtyName.setText(rows.get(position).getDetails().optJSONArray("batches").optJSONObject(0).optString("quantity"));
        filterViewHolder.quantity.setText("");
    }


    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only 1 keeps its value; every other view type, including the default 0, is reported as
        // 2.
        if (rows.get(position).getViewType() == 1) {
            return 1;
        }
        return 2;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FilterViewHolder) {
            bindCategoryHolder(holder, position);
        }
        else {
            bindItemHolder(holder, position);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 2 inflates the body layout into a FilterViewHolder, which onBindViewHolder binds as
        // a category; any other type inflates the header layout into an ItemViewHolder.
        if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cart_item_body_holder, parent, false);
            return new FilterViewHolder(view);
        }
        else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cart_item_header_holder, parent, false);
            return new ItemViewHolder(view);
        }
    }
}
