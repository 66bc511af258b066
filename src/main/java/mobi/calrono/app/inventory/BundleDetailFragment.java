/*
 * Shows the items of one bundle, passed in as a JSON string argument, in a list and lets the user
 * add the bundle to the cart or update it there. onCreateView first locates the views, then parses
 * the arguments into bundle and source and hands the item array to BundleDetailAdapter. For
 * purchase-order and OF actions, each item's batches are rewritten in place before they are shown.
 * The menu's action button checks that some batch has a positive quantity and cost, then passes
 * that same bundle object to activity.addItemToCart and pops the back stack.
 */
package mobi.calrono.app.inventory;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class BundleDetailFragment extends Fragment {
    View rootView;
    RecyclerView recyclerView;
    InventoryActivity2 activity;
    BundleDetailAdapter adapter;
    /**
     * Parsed from the "bundle" argument; it stays null when the fragment has no arguments, which
     * the menu title and hasValidQuantity both check for.
     */
    JSONObject bundle;
    /**
     * The "source" argument. The value "cart" means the bundle is already in the cart, which skips
     * the batch rewriting and labels the button as an update.
     */
    String source;

    /**
     * Returns the first entry of the item's "batches" array, or null when that array is missing or
     * empty.
     */
    private JSONObject getFirstBatch(JSONObject item) {
        if (null != item.optJSONArray("batches") && item.optJSONArray("batches").length() > 0) {
            return item.optJSONArray("batches").optJSONObject(0);
        } else {
            return null;
        }
    }

    /**
     * For the cart source the items come back untouched. For PO and OF actions, each item's
     * batches are replaced by a one-element array holding the template the activity builds from
     * the item's first batch (null when it has none), so any further batches are dropped. The
     * items are changed in place, so the bundle later validated and added to the cart carries
     * these templates. Other actions return the items as parsed.
     */
    private JSONArray getItems() {
        if (source != null && source.equals("cart")){
            return bundle.optJSONArray("items");
        }
        if (activity.action.equals(AppConstants.inventoryPoType) || activity.action.equals(AppConstants.inventoryOfType)) {
            JSONArray items = bundle.optJSONArray("items");
            if (items != null && items.length() > 0) {
                for (int i = 0; i < items.length(); i++) {
                    if (items.optJSONObject(i) != null) {
                        JSONObject batchTemplate = activity.createBatchTemplate(getFirstBatch(items.optJSONObject(i)));
                        JSONArray batches = new JSONArray();
                        batches.put(batchTemplate);
                        CalronoHelper.putSafe(items.optJSONObject(i), "batches", batches);
                    }
                }
            }
            return items;
        } else {
            return bundle.optJSONArray("items");
        }
    }

    private void findViews () {
        activity = (InventoryActivity2) getActivity();
        recyclerView = rootView.findViewById(R.id.recyclerView);
    }

    /**
     * Needs findViews to have run, since it uses activity and recyclerView. With no arguments
     * nothing is set up, which leaves bundle and adapter null.
     */
    private void setupRecycler() {
        Bundle extras = getArguments();
        if (extras != null) {
            Bundle bundle = getArguments();
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(layoutManager);
            adapter = new BundleDetailAdapter(activity);
            this.bundle = CalronoHelper.parseJson(bundle.getString("bundle"));
            this.source = bundle.getString("source");
            // Both fields must be assigned before this call, because getItems reads bundle and
            // source.
            adapter.setItems(getItems());
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Becomes true once any batch of any item has both a quantity and a cost above zero; a missing
     * value counts as 0, and the cost key comes from the activity's product data. Later batches
     * never reset the result. Example: batches (quantity 0, cost 5) and (quantity 2, cost 3) give
     * true through the second.
     */
    private boolean hasValidQuantity() {
        boolean valid = false;
        if (bundle != null) {
            JSONArray items = bundle.optJSONArray("items");
            if (items != null && items.length() > 0) {
                for (int i = 0; i < items.length(); i++) {
                    JSONArray batches = items.optJSONObject(i).optJSONArray("batches");
                    if (batches != null) {
                        for (int k = 0; k < batches.length(); k++) {
                            double quantity = batches.optJSONObject(k).optDouble("quantity", 0.0d);
                            double cost = batches.optJSONObject(k).optDouble(InventoryActivity2.getCostKey(activity.getProductData()), 0.0d);
                            if (quantity > 0 && cost > 0) {
                                valid = true;
                            } else if (activity.action.equals(AppConstants.inventoryPoType) || activity.action.equals(AppConstants.inventoryOfType)) {
                                // a batch without positive quantity and cost leaves the result unchanged
                            }
                        }
                    }
                }
            } // items
        }
        return valid;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // finish button
        inflater.inflate(R.menu.inventory_consume, menu);
        MenuItem item = menu.findItem(R.id.done);
        if (item != null) {
            View view = item.getActionView();
            if (view != null) {
                TextView lbl = view.findViewById(R.id.lbl);
                lbl.setTextColor(activity.inventoryTheme.textColor);
                if (source !=null && source.equals("cart")) {
                    lbl.setText(getString(R.string.update_cart).toUpperCase());
                } else {
                    lbl.setText(getString(R.string.add_to_cart).toUpperCase());
                }

                view.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The keyboard is hidden with the clicked view's window token. The bundle,
                        // including any batches rewritten by getItems, is then added to the cart
                        // and the fragment is popped.
                        if (hasValidQuantity()) {
                            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            activity.addItemToCart(bundle);
                            activity.getSupportFragmentManager().popBackStack();
                        } else {
                            Toast toast = Toast.makeText(activity.getApplicationContext(), R.string.empty_quantity_or_price, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                });
            }
        }

        // back button
        activity.getContentHelper().setNavigationIcon(ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.nav_back));
        // header title
        if (bundle != null) {
            // The title falls back to empty when no bundle was parsed.
            activity.getContentHelper().setTitle(bundle.optString("name"));
        } else {
            activity.getContentHelper().setTitle("");
        }
        activity.getContentHelper().setNavigationClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                activity.getSupportFragmentManager().popBackStack();
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        rootView = inflater.inflate(R.layout.inventory_bundle_detail_fragment, null, false);
        setHasOptionsMenu(true);
        // Order matters: findViews sets activity, which setupRecycler needs for the adapter and
        // for getItems.
        findViews();
        setupRecycler();
        return rootView;
    }
}
