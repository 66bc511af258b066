/*
 * Shows the cart built from the inventory activity's shared adapter and lets the user add items or
 * submit the cart. The view is inflated and wired only once. When the fragment comes back with its
 * view kept, the list is refreshed instead. Both bottom-bar actions run the same validation first.
 * Submitting returns the cart JSON and the product data to the calling activity as its result,
 * then closes it. A "source" argument changes the mode: "workflowDataFetch" hides the bottom bar
 * and makes rows view-only, and "po" keeps the current rows on refresh.
 */
package mobi.calrono.app.inventory;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.util.AppUtils;

import org.json.JSONObject;

public class CartFragment extends Fragment {
	InventoryCartAdapter cartAdapter;
	RecyclerView recyclerView;
	InventoryActivity2 activity;
	View rootView;

	BottomNavigationView bottomNav;
	MenuItem submitItem;
	MenuItem addItemMenu;

	TextView totalView, quantityTotalView;
	String source;
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    super.onCreateOptionsMenu(menu, inflater);
		activity.applyStatusBarStyle(activity.inventoryTheme.statusBarColor);
		activity.getContentHelper().setStyledTitleWithColor(activity.getString(R.string.inventory_app_title),activity.inventoryTheme.titleColor);
		activity.getContentHelper().setToolbarBackgroundColor(activity.inventoryTheme.toolbarColor);
		activity.getContentHelper().setNavigationIcon(ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.arrow_back_white_24dp));
		activity.getContentHelper().setSubtitle(getString(R.string.cart));
		activity.getContentHelper().setNavigationClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With nothing on the back stack, the cart is the first screen, so back closes the
				// whole activity.
				if (activity.getSupportFragmentManager().getBackStackEntryCount() == 0) {
					activity.finish();
				} else {
					activity.getSupportFragmentManager().popBackStack();
				}
			}
		});
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The view is kept across back-stack trips, so rebuilding it would reset the adapter; a
		// later call only refreshes the rows and totals.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.cart_fragment, container, false);
			setHasOptionsMenu(true);

			bindViews();
			// readSource must run before configureMenu and setupRecycler, which both read source.
			readSource();
			configureMenu();
			setupRecycler();
			setupNavigation();
		} else {
			refreshCart();
		}
		return rootView;
	}


	private void bindViews() {
		activity = (InventoryActivity2) getActivity();
		recyclerView = rootView.findViewById(R.id.recyclerView);
		totalView = rootView.findViewById(R.id.carTotal);
		quantityTotalView = rootView.findViewById(R.id.carQtyTotal);
		bottomNav = rootView.findViewById(R.id.bottom_navigation);
		submitItem = bottomNav.getMenu().findItem(R.id.submit);
		addItemMenu = bottomNav.getMenu().findItem(R.id.addItem);
	}

	private void readSource() {
		Bundle args = getArguments();
		if (args != null && args.getString("source") != null) {
			source = args.getString("source");
		}
	}

	private void configureMenu() {
		if (source != null && source.equals("workflowDataFetch")) {
			bottomNav.setVisibility(View.GONE);
		}

		// The fulfill actions and read-only mode lose the submit button entirely, so only add-item
		// remains.
		if (activity.readOnly || activity.action.equals("inventoryPOFulfill") || activity.action.equals("inventoryOrderFormFulfill")) {
			bottomNav.getMenu().removeItem(R.id.submit);
		}
	}

	private void setupRecycler() {
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		ArrayList<JSONObject> items = loadCartItems();
		// Totals are written by loadCartItems and then recalculated and written again by
		// updateTotals.
		cartAdapter = new InventoryCartAdapter(this, activity, items, getCartMode(), false);
		recyclerView.setAdapter(cartAdapter);
		updateTotals();
	}

	private void setupNavigation() {
		bottomNav.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
			@Override
			public boolean onNavigationItemSelected(@NonNull MenuItem item) {
				switch (item.getItemId()) {

					case R.id.addItem:
						boolean isValid = validateCart();
						if (isValid) {
							Bundle bundle = new Bundle();
							// An empty bundle opens the detail page with no product preselected.
							activity.showDetailPage(bundle);
						}
						return true;

					case R.id.submit:
						boolean isValidData = validateCart();
						if (isValidData) {
							Intent returnIntent = new Intent();
							// The result carries the cart JSON, the product data and mode "cart".
							// The caller reads them after this activity finishes.
							String data = activity.adapter.toCartJson().toString();
							returnIntent.putExtra("data", data);
							returnIntent.putExtra("field", activity.getProductData().toString());
							returnIntent.putExtra("mode", "cart");
							activity.setResult(Activity.RESULT_OK, returnIntent);
							activity.finish();
						}
						return true;

					default:
						return false;
				}
			}
		});
	}


	public void refreshCart() {
		// For the "po" source the rows are not rebuilt, but notifyDataSetChanged still redraws the
		// current ones, for example after quantity edits made in place.
		if (source == null || !source.equals("po")) {
			cartAdapter.setItems(loadCartItems());
			updateTotals();
		}
		cartAdapter.notifyDataSetChanged();
	}

	private String getCartMode() {
		if (source != null && source.equals("workflowDataFetch")) {
			return AppConstants.viewAction;
		}
		return AppConstants.editAction;
	}

	private boolean validateCart() {
		if (activity.adapter.getProductCount() == 0) {
			Toast.makeText(getContext(), getString(R.string.empty_cart), Toast.LENGTH_LONG).show();
			return false;
		}
		// The two order actions need every batch to be complete. The two fulfill actions need only
		// one batch with a quantity. Any other action passes once the cart is not empty.
		if (activity.action.equals(AppConstants.inventoryPoType) || activity.action.equals(AppConstants.inventoryOfType)) {
			return validateBatches();
		} else if (activity.action.equals("inventoryPOFulfill") || activity.action.equals("inventoryOrderFormFulfill")) {
			return hasQuantity();
		}
		return true;
	}

	private boolean hasQuantity() {
		boolean isQuantity = false;
		// Passes as soon as any "cartTypePoBatch" row has a quantity above 0. For example,
		// quantities 0 and 2 pass, while all zeros, or no such rows, show the toast and fail.
		for (int i = 0; i < cartAdapter.items.size(); i++) {
			JSONObject item = cartAdapter.items.get(i);
			String cartType = item.optString("cartType");
			if (cartType.equals("cartTypePoBatch")) {
				if (item.optDouble("quantity", 0) > 0) {
					isQuantity = true;
					break;
				}
			}
		}
		if (!isQuantity) {
			Toast.makeText(getContext(), getString(R.string.empty_quantity), Toast.LENGTH_LONG).show();
		}
		return isQuantity;
	}

	private boolean validateBatches() {
		// Stops at the first "cartTypeBatch" row whose quantity or cost is 0, negative or missing.
		// Both cases show the same empty-quantity message. Rows of other types are not checked.
		for (int i = 0; i < cartAdapter.items.size(); i++) {
			JSONObject item = cartAdapter.items.get(i);
			String cartType = item.optString("cartType");
			if (cartType.equals("cartTypeBatch")) {
				if (item.optDouble("quantity", 0) <= 0) {
					Toast.makeText(getContext(), getString(R.string.empty_quantity), Toast.LENGTH_LONG).show();
					return false;
				}
				if (item.optDouble(InventoryActivity2.getCostKey(activity.getProductData()), 0) <= 0) {
					Toast.makeText(getContext(), getString(R.string.empty_quantity), Toast.LENGTH_LONG).show();
					return false;
				}
			}
		}
		return true;
	}

	public void updateTotals() {
		// Recalculates before reading, so the displayed cost and quantity reflect edits made since
		// the list was built.
		activity.adapter.recalculateTotals();
		totalView.setText(activity.formatPrice(activity.adapter.getTotalCost()));
		// The total quantity is shown to one decimal, e.g. 2.5 plus 1 gives "3.5".
		quantityTotalView.setText(AppUtils.formatOneDecimal(activity.adapter.getTotalQuantity()));
	}


	public ArrayList<JSONObject> loadCartItems() {
		// Builds the rows from the activity's shared adapter and writes its current totals without
		// recalculating them first.
		ArrayList<JSONObject> items = activity.adapter.buildCartList();
		totalView.setText(activity.formatPrice(activity.adapter.getTotalCost()));
		quantityTotalView.setText(AppUtils.formatOneDecimal(activity.adapter.getTotalQuantity()));
		return items;
	}
}
