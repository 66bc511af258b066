/*
 * Lists the variant rows of one selection, with an editable quantity on each row, and keeps the
 * fragment's selected items and the activity's CartCache in step with what is typed. Tapping a row
 * selects only that row. Rebinding then shows its quantity field, and after a short delay focuses
 * the field and opens the keyboard. A non-zero quantity puts a new item into the cart through
 * updateBatch, or updates an item already in the cart through the activity adapter. An empty or
 * zero quantity removes the item and its summary field. The binding flag mutes the text watcher
 * while onBindViewHolder sets text.
 */
package mobi.calrono.app.cartdata.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.UUID;

import mobi.calrono.app.R;
import mobi.calrono.app.cartdata.CartCache;
import mobi.calrono.app.cartdata.InventoryHeader;
import mobi.calrono.app.cart.ItemSelectorFragment;
import mobi.calrono.app.helpers.JsonHelper;
import mobi.calrono.app.inventory.InventoryActivity2;
import mobi.calrono.app.util.AppUtils;
import mobi.calrono.app.views.SemiBoldEditText;
import mobi.calrono.app.views.SemiBoldTextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class InventoryDetailAdapter extends RecyclerView.Adapter<InventoryDetailAdapter.DetailViewHolder> {

    private InventoryActivity2 activity;
    public ArrayList<InventoryHeader> items;
    ItemSelectorFragment listener;
    /**
     * True only inside onBindViewHolder, so setText calls made there are not taken as user edits.
     */
    boolean binding;

    public InventoryDetailAdapter(Context context, ItemSelectorFragment listener) {
        this.items = new ArrayList<>();
        this.listener = listener;
        this.activity = (InventoryActivity2) context;
    }

    // Sets the quantity on the item's first batch and registers the item under its filter key in the cart cache.
    private JSONObject updateBatch(JSONObject item, int qty, InventoryHeader header) {

        // Any existing first batch is reused, and its fields are overwritten on every call.
        if (item != null) {
            JSONArray batches = item.optJSONArray("batches");
            if (batches == null || batches.length() == 0) {
                JSONObject batch = new JSONObject();
                batches = new JSONArray();
                batches.put(batch);
                JsonHelper.putSafe(item, "batches", batches);
            }
            JSONObject batch = batches.optJSONObject(0);
            JsonHelper.putSafe(batch, "quantity", qty);
            // Every call gives the batch a new random id, even when the batch already existed.
            JsonHelper.putSafe(batch, "_id", "" + UUID.randomUUID());

            if (batch.has(InventoryActivity2.getCostKey(activity.adapter.getInventory()))) {
                // The cost value stored under the inventory's cost key must parse as a double, or
                // this throws; without that key, the price is 0.0.
                JsonHelper.putSafe(batch, "price", Double.parseDouble(batch.optString(InventoryActivity2.getCostKey(activity.adapter.getInventory()))));
            }
            else {
                JsonHelper.putSafe(batch, "price", 0.0);
            }
            JsonHelper.putSafe(batch, "productId", item.optString("_id"));
        }
            CartCache cartCache = activity.filterState;
            ItemSelectorFragment fragment = this.listener;

            // With mainValue "M", values "a","b","c", header id "L" and qty 2, the entry's "_id"
            // is "Mabc" and the summary for "Mabc" becomes {"L":2}.
            final JSONObject filterItem = cartCache.buildKey(fragment.mainValue, fragment.value1, fragment.value2, fragment.value3, header.getId(), fragment.offlineFilters);
            activity.filterState.addItem(filterItem);
            activity.filterState.updateSummary(fragment.mainValue+fragment.value1+fragment.value2+fragment.value3, qty, header.getId());
            JsonHelper.putSafe(item, "v4", header.getId());
            // CartAdapter.deleteItem matches on this filterKey to remove every product that
            // belongs to a deleted cart row.
            JsonHelper.putSafe(item, "filterKey", filterItem.optString("_id"));
            header.setData(item);

            // The header's name is set to the item's JSON text, not to a readable label.
            header.setName(item.toString());

        return item;
    }

    /**
     * Membership is decided only by the item's "_id" in the fragment's selectedItems map.
     */
    private boolean isInCart(JSONObject item) {
        return listener.selectedItems.containsKey(item.optString("_id"));
    }


    public class DetailViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout layout;
        public SemiBoldTextView nameView;
        public SemiBoldEditText quantityView;

        public DetailViewHolder(View view) {
            super(view);

            layout = view.findViewById(R.id.ll);
            nameView = view.findViewById(R.id.item_name);
            quantityView = view.findViewById(R.id.qty);

            view.setOnClickListener((v) -> {
                onItemClick(v);
            });

            quantityView.setOnEditorActionListener((v, actionId, e) -> {
                return onEditorAction(v, actionId, e);
            });

            quantityView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                @Override
                public void afterTextChanged(Editable s) {
                    int position = getAdapterPosition();
                    // Ignore changes made while binding the row.
                    if (position == RecyclerView.NO_POSITION || binding) {
                        return;
                    }
                    // Wait for a complete number while the user is still typing, e.g. "." or "-".
                    if (s.length() > 0) {
                        try {
                            // This only validates the text; the parsed value is discarded here.
                            Double.parseDouble(s.toString());
                        } catch (NumberFormatException ex) {
                            return;
                        }
                    }

                    if (s.toString().length() ==0 || 0.0 == Double.parseDouble(s.toString())) {
                        removeFromCart(items.get(position));
                        activity.filterState.removeSummaryField( listener.mainValue + listener.value1 + listener.value2 + listener.value3, items.get(position).getId());
                    }
                    else {
                        // The count is truncated to an int, so "2.7" stores 2; new items also get
                        // 2 in updateBatch, while items already in the cart are passed the full
                        // 2.7.
                        items.get(position).setCount((int)Double.parseDouble(s.toString()));
                        // Until the fragment reports its data loaded, only the row count changes
                        // and the cart is left alone.
                        if (listener.dataLoaded) {
                            JSONObject inCart = listener.selectedItems.get(items.get(position).getData().optString("_id"));
                            if (inCart == null) {
                                JSONObject data = items.get(position).getData();
                                updateBatch(data, (int)Double.parseDouble(s.toString()), items.get(position));
                                listener.selectedItems.put(data.optString("_id"), data);
                            }
                            else {
                                activity.adapter.updateBatchQuantity(false, inCart, Double.parseDouble(s.toString()));
                            }
                        }
                    }
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }
            });

        }

        private boolean onEditorAction(TextView v, int actionId, KeyEvent e) {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                listener.clickNextItem(getAdapterPosition());
            }
            // Returning false leaves the event unconsumed, so the default handling of the action
            // still runs.
            return false;
        }

        private void onItemClick(View v) {
            selectRow(getAdapterPosition());
        }
    }
    /**
     * Single selection: every row is cleared before one is marked, then all rows are rebound so
     * the highlight moves.
     */
    private void selectRow(int position) {
        if (position == RecyclerView.NO_POSITION) {
            return;
        }

        for (int i = 0; i < items.size(); i++) {
            items.get(i).setSelected(false);
        }
        items.get(position).setSelected(true);
        notifyDataSetChanged();
    }

    // Removes the item from the selection; drops the filter entry once no row of it is left in the cart.
    private void removeFromCart(InventoryHeader item) {
        listener.selectedItems.remove(item.getData().optString("_id"));
        for (int i = 0; i < items.size(); i++ ) {
            if (isInCart(items.get(i).getData())) {
                return;
            }
        }
        // The removed key is the same concatenation buildKey used for the entry's "_id".
        activity.filterState.removeItem(listener.mainValue + listener.value1 + listener.value2 + listener.value3);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull DetailViewHolder holder, int position) {
        binding = true;
        InventoryHeader item = items.get(position);
        holder.nameView.setText(item.getId());
        // Rows in the cart stay highlighted and show their quantity even when another row is
        // selected.
        if (item.isSelected() || isInCart(item.getData())) {
            holder.nameView.setTypeface(holder.nameView.getTypeface(), Typeface.BOLD);
            holder.layout.setBackgroundResource(R.drawable.inventory_button_bg_colored);
            holder.quantityView.setVisibility(View.VISIBLE);

            if (isInCart(item.getData())) {
                JSONObject inCart = listener.selectedItems.get(item.getData().optString("_id"));
                // The cart copy's first batch supplies the quantity, shown with two decimals.
                holder.quantityView.setText(AppUtils.formatTwoDecimal(inCart.optJSONArray("batches").optJSONObject(0).optDouble("quantity")));
            }
            else {
                holder.quantityView.setText("");
            }
            if (item.isSelected()) {
                // The 200 ms delay moves the cursor to the end of the text, focuses the field and
                // opens the keyboard after the rebind; it runs after binding is reset, but it
                // changes no text, so the watcher has nothing to act on.
                holder.quantityView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (holder.quantityView.getText().toString().length() > 0) {
                            holder.quantityView.setSelection(holder.quantityView.getText().length());
                        }
                        holder.quantityView.requestFocus();
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(holder.quantityView, InputMethodManager.SHOW_IMPLICIT);
                    }
                }, 200);
            }
        } else {
            holder.nameView.setTypeface(holder.nameView.getTypeface(), Typeface.NORMAL);
            holder.quantityView.setVisibility(View.GONE);
            holder.layout.setBackgroundResource(0);
            // Unhighlighted rows reset their text to "0"; the binding flag stops the watcher from
            // treating this as a removal.
            holder.quantityView.setText("" + 0);
        }
        binding = false;
    }

    @NonNull
    @Override
    public InventoryDetailAdapter.DetailViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.holder_inventory_header_item_details, parent, false);
        return new DetailViewHolder(v);
    }
}
