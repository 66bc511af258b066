/*
 * Shows one editable row per product of a bundle, each built from that product's first batch in a
 * JSON array. Edits are written straight back into that first batch object. The rows are read and
 * written through the activity's JSON, so the caller reads the updated values from the same
 * objects it passed to setItems. Price and quantity watchers are swapped on every bind so each one
 * writes only to the item currently shown in its row.
 */
package mobi.calrono.app.inventory;

import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.RangeInputFilter;

import org.json.JSONArray;
import org.json.JSONObject;

public class BundleDetailAdapter  extends RecyclerView.Adapter<BundleDetailAdapter.ItemViewHolder>  {
	JSONArray items;
	// Only the first bound quantity field takes focus and opens the keyboard.
	boolean shouldFocus = true;

	BundleDetailAdapter(InventoryActivity2 inventoryActivity2) {
		this.activity = inventoryActivity2;
	}

	InventoryActivity2 activity;

	public void clearFocus() {
		shouldFocus = false;
	}


	@Override
	public void onBindViewHolder(ItemViewHolder holder, int position) {
	    // A missing or non-object entry gives null here, and bindItem then fails on it, so every
	    // position must hold a JSON object.
	    JSONObject d = items.optJSONObject(position);
	    holder.bindItem(d);
	    if (shouldFocus) {
		    EditText et = holder.itemView.findViewById(R.id.quantity);
		    if (null != et) {
			    et.requestFocus();
			    // Runs once, on the first bind that finds a quantity field; clearFocus then stops
			    // later binds from taking focus and forcing the keyboard open again.
			    InputMethodManager imm = (InputMethodManager) activity.getSystemService(this.activity.INPUT_METHOD_SERVICE);
			    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			    clearFocus();
		    }
	    }

	}

	@Override
	public int getItemCount() {
        	// A null array counts as an empty list, so the adapter can be attached before setItems
        	// is called.
        	return items == null ? 0 : items.length();
	}

	@NonNull
	@Override
	public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View v = View.inflate(parent.getContext(), R.layout.inventory_bundle_detail, null);
		return new ItemViewHolder(v);
	}


	public class ItemViewHolder extends RecyclerView.ViewHolder {
		ImageView productImage;
		TextView productName;
		EditText quantityInput;
		TextView stockView;
		EditText priceInput;
		View stockSection;
		TextWatcher priceWatcher;
		TextWatcher quantityWatcher;


		public ItemViewHolder(@NonNull View itemView) {
		        super(itemView);

			productImage = itemView.findViewById(R.id.productImg);
			productName = itemView.findViewById(R.id.productName);
			quantityInput = itemView.findViewById(R.id.quantity);
			stockView = itemView.findViewById(R.id.stock);
			priceInput = itemView.findViewById(R.id.price);
			stockSection = itemView.findViewById(R.id.stockSection);

			quantityInput.setTextSize(20);
			quantityInput.setTextColor(Color.parseColor("#1e88e5"));
			quantityInput.setHintTextColor(Color.parseColor("#d7d7d7"));
			quantityInput.setHint("0");

			priceInput.setTextSize(20);
			priceInput.setTextColor(Color.parseColor("#1e88e5"));
			// Decided once per holder, not per bind: the stock row is hidden when the activity is
			// inactive or in either of the two order actions.
			if (!activity.isActive() || activity.getAction().equals(AppConstants.inventoryPoType) || activity.getAction().equals(AppConstants.inventoryOfType))
			{
				stockSection.setVisibility(View.GONE);
			}
		}

		public void bindItem(JSONObject d) {
			// The old watchers still point at the item this row showed before; removing them first
			// stops the setText calls below from writing that item's values into the wrong
			// product.
			priceInput.removeTextChangedListener(priceWatcher);
			quantityInput.removeTextChangedListener(quantityWatcher);
			String stock;
			productName.setText(d.optString("name"));
			activity.loadProductImage(d, productImage);
			JSONArray batches = d.optJSONArray("batches");

			if (batches != null && batches.length() > 0) {
				stock = batches.optJSONObject(0).optString("stock", "0");
				quantityInput.setText(batches.optJSONObject(0).optString("quantity"));
				stockView.setText(stock);
				// Copies the cost-key value into "price" so both keys hold the same cost before
				// the user edits anything.
				CalronoHelper.putSafe(batches.optJSONObject(0), "price", batches.optJSONObject(0).opt(InventoryActivity2.getCostKey(activity.getProductData())));
				priceInput.setText(batches.optJSONObject(0).optString(InventoryActivity2.getCostKey(activity.getProductData())));

				if (activity.isActive() && activity.action.equals(AppConstants.sellType)) {
					// In an active sell action, quantity is limited to between 0 and the batch's
					// stock, e.g. stock "5" rejects typing 7.
					InputFilter rangeFilter = new RangeInputFilter("0",stock);
					quantityInput.setFilters(new InputFilter[]{rangeFilter});
				}
			}
			priceInput.addTextChangedListener(
					priceWatcher = new TextWatcher() {

						public void afterTextChanged(Editable s) {
						}

						public void beforeTextChanged(CharSequence s, int start,
								int count, int after) {
						}

						public void onTextChanged(CharSequence s, int start,
								int before, int count) {
						    JSONArray batches = d.optJSONArray("batches");
						    if (null != batches && batches.length() > 0) {
							    String val = priceInput.getText().toString().trim();
							    // An empty field or a lone "." is stored as 0 rather than parsed,
							    // so typing the first character of "0.5" does not throw. The value
							    // goes to both the cost key and "price" so they stay equal.
							    CalronoHelper.putSafe(batches.optJSONObject(0), InventoryActivity2.getCostKey(activity.getProductData()), (!val.equals("") && !val.equals(".") ?Double.parseDouble(val) : 0));
							    CalronoHelper.putSafe(batches.optJSONObject(0), "price", (!val.equals("") && !val.equals(".") ?Double.parseDouble(val) : 0));
						    }

						}
					});

			quantityInput.addTextChangedListener(
					quantityWatcher = new TextWatcher() {
						public void afterTextChanged(Editable s) {
						}
						public void beforeTextChanged(CharSequence s, int start,
								int count, int after) {
						}
						public void onTextChanged(CharSequence s, int start, int before, int count) {
						    JSONArray batches = d.optJSONArray("batches");
						    if (null != batches && batches.length() > 0) {
							    // Stores a double, so a typed "3" becomes 3.0 in the batch. Empty
							    // or "." becomes 0.
							    CalronoHelper.putSafe(batches.optJSONObject(0), "quantity", (!s.toString().trim().equals("") && !s.toString().trim().equals(".") ?Double.parseDouble(quantityInput.getText().toString()) : 0));
						    }
						}
					});
		}

	}

	/**
	 * Only replaces the reference; the list redraws when the caller notifies the adapter.
	 */
	public void setItems(JSONArray items) {
		this.items = items;
	}
}
