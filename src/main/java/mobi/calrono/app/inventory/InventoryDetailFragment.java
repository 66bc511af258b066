/*
 * Shows the detail of one inventory transaction, passed in as a JSON string argument, as a
 * read-only cart list with a bottom bar of Done and fulfil buttons. onCreateView runs a fixed
 * sequence: bind views and the host activity, parse the transaction, feed its products and header
 * into an InventoryCartBuilder, list the built rows, wire the buttons, then hide or relabel them.
 * The last entry of activity.productData's "mode" array decides whether this is a purchase order
 * form or a preview. Done returns the transaction, or for order-form purchases a freshly totalled
 * cart copy, to the caller as an activity result. Fulfil sets the activity's mode and
 * selectedProduct and hands off to fetchPoProducts.
 */
package mobi.calrono.app.inventory;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class InventoryDetailFragment extends Fragment {
    InventoryActivity2 activity;
    View rootView;
    RecyclerView recyclerView;
    JSONObject transaction;
    InventoryCartAdapter adapter;
    InventoryCartBuilder productsAdapter;
    TextView fulfillmentButton, doneButton;
    View bottomOptions;


    /**
     * True only when inventoryType is "purchase" and the last "mode" entry is "orderForm". For
     * example, ["list","orderForm"] gives true, while ["orderForm","preview"] gives false.
     */
    private boolean isPurchaseOrderForm() {
        boolean isPurchaseOrderForm = false;
        if (activity.productData != null) {
            if (activity.productData.optString("inventoryType").equals("purchase")) {
                JSONArray optionsMode = activity.productData.optJSONArray("mode");
                if (optionsMode != null && optionsMode.length() > 0) {
                    if (optionsMode.optString(optionsMode.length() - 1).equals("orderForm"))
                        isPurchaseOrderForm = true;
                }
            }
        }
        return isPurchaseOrderForm;
    }

    /**
     * Only the last "mode" entry counts, so a "preview" earlier in the array does not enable
     * preview mode.
     */
    private boolean isPreviewMode() {
        boolean isPreviewMode = false;
        if (activity.productData != null) {
            JSONArray optionsMode = activity.productData.optJSONArray("mode");
            if (optionsMode != null && optionsMode.length() > 0) {
                if (optionsMode.optString(optionsMode.length() - 1).equals("preview"))
                    isPreviewMode = true;
            }

        }

        return isPreviewMode;
    }

    private void bindViews()
    {
        // The cast fixes InventoryActivity2 as the only supported host. This runs first because
        // every later step reads activity.
        activity = (InventoryActivity2) getActivity();
        recyclerView = rootView.findViewById(R.id.recyclerView);
        fulfillmentButton = rootView.findViewById(R.id.fulfillment);
        doneButton = rootView.findViewById(R.id.done);
        bottomOptions = rootView.findViewById(R.id.bottomOptions);
    }
    private void setupProductsAdapter(){
        productsAdapter = new InventoryCartBuilder(activity.action, activity.productData);
        // The cart builder works with the activity's current action and productData, caps
        // quantities at stock, and uses the transaction itself as its header row.
        productsAdapter.setStockCapped(true);
        productsAdapter.addProducts(transaction.optJSONArray("products"));
        productsAdapter.setHeader(transaction);
    }

    // Need to set up orders to recyclerView
    private void setupOrdersList(){
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        ArrayList<JSONObject> orders = productsAdapter.buildCartList();
        // The cart adapter is created in view mode from the builder's flattened rows, with null as
        // its first argument.
        adapter = new InventoryCartAdapter(null, activity, orders, AppConstants.viewAction, true);
        recyclerView.setAdapter(adapter);
    }

    private void setupButtons() {
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("orderSelected", true);
                JSONObject object = null;
                // Order-form purchases return a recomputed cart built from the products alone,
                // while other flows return the transaction unchanged. Both also send the
                // activity's productData as "field" with RESULT_OK before the activity closes.
                if(InventoryNavigator.isOrderFormPurchase(activity.productData)){
                    object = buildCartCopy(transaction);
                }else{
                    object = transaction;
                }
                intent.putExtra("data", object.toString());
                intent.putExtra("field", activity.getProductData().toString());
                activity.setResult(FragmentActivity.RESULT_OK, intent);
                activity.finish();
            }
        });

        fulfillmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An order form inside a purchase order form is added to the cart as a PO and
                // calls fetchPoProducts with true. The early return skips the generic path below.
                if (isPurchaseOrderForm() && transaction != null && transaction.optString("type").equals("orderForm")) {
                    activity.selectedProduct = transaction;
                    activity.adapter.setMode(AppConstants.inventoryPoType);
                    activity.action = AppConstants.inventoryPoType;
                    activity.fetchPoProducts(true, transaction, false);
                    return;
                }
                // Inside a purchase order form, a "po" switches to PO fulfilment and anything else
                // to PO mode. Outside it, the current mode and action are kept. selectedProduct is
                // set before the fetch in both paths.
                if (isPurchaseOrderForm()) {
                    if (transaction.optString("type").equals("po")) {
                        activity.adapter.setMode("inventoryPOFulfill");
                        activity.action = "inventoryPOFulfill";
                    } else {
                        activity.adapter.setMode(AppConstants.inventoryPoType);
                        activity.action = AppConstants.inventoryPoType;
                    }
                }
                activity.selectedProduct = transaction;
                activity.fetchPoProducts(false, transaction, false);
            }
        });
    }

    private void updateButtonVisibility() {
        // The whole bar is hidden while a load-on-scroll is pending, in preview mode, for consume
        // and add rows, for closed transactions outside the purchase form, and for closed POs
        // inside it. For example, an open "po" in a purchase form keeps the bar but loses Done.
        if (activity.loadOnScrollPending
                || isPreviewMode()
                || (!isPurchaseOrderForm() && transaction != null && transaction.optString("status").equals("closed"))
                || (isPurchaseOrderForm() && transaction != null && transaction.optString("status").equals("closed") && transaction.optString("type").equals("po"))
                || (transaction != null && transaction.optString("type").equals("consume"))
                || transaction.optString("type").equals("add")) {
            bottomOptions.setVisibility(View.GONE);
        } else {
            if (isPurchaseOrderForm() && transaction != null && transaction.optString("type").equals("po")) {
                doneButton.setVisibility(View.GONE);
            } else if (isPurchaseOrderForm() && transaction != null && transaction.optString("type").equals("orderForm")) {
                doneButton.setVisibility(View.GONE);
                fulfillmentButton.setText(getString(R.string.add_to_cart));
            } else if (!isPurchaseOrderForm() && transaction != null && (transaction.optString("type").equals("po") || transaction.optString("type").equals("orderForm"))) {
                doneButton.setVisibility(View.GONE);
            }
        }
    }

    private void refreshList(){
        if(transaction != null) {
            setupOrdersList();
        }
    }

    /**
     * Totals each plain product and each item of a non-empty bundle through addBatchTotals, adding
     * the per-product margin that it leaves on the cart after each call. "total" is then copied
     * from the summed "subTotal", and the cart is named "cart".
     */
    private JSONObject computeCartTotals(JSONObject cart) {
        JSONArray products = cart.optJSONArray("products");
        double margin = 0;
        if (products != null) {
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.optJSONObject(i);
                if (product.optString("type").equals("bundle") && product.optJSONArray("items") != null && product.optJSONArray("items").length() > 0) {
                    JSONArray items = product.optJSONArray("items");
                    for(int j = 0; j < items.length(); j++){
                        addBatchTotals(items.optJSONObject(j), cart);
                        margin += cart.optDouble("margin", 0);
                    }
                } else {
                    addBatchTotals(product, cart);
                    margin += cart.optDouble("margin", 0);
                }
            }
        }

        CalronoHelper.putSafe(cart, "total", cart.optDouble("subTotal"));
        CalronoHelper.putSafe(cart, "margin", margin);
        CalronoHelper.putSafe(cart, "orderName", "cart");

        return cart;

    }

    /**
     * Uses only the first batch. Cost 10, selling price 15 and quantity 4 add 40 to subTotal and 4
     * to quantity, and set margin to 20. Margin is cleared first, so a product with no batches
     * adds 0 to the caller's running sum.
     */
    private void addBatchTotals(JSONObject product, JSONObject orderForm){
        orderForm.remove("margin");
        if(product == null)
            return;
        JSONArray batches = product.optJSONArray("batches") ;
        double subTotal = 0, qty = 0, margin = 0;
        if(batches != null && batches.length() > 0){
            subTotal += batches.optJSONObject(0).optDouble("purchaseCost", 0) * batches.optJSONObject(0).optDouble("quantity", 0);
            qty += batches.optJSONObject(0).optDouble("quantity", 0);
            margin += (batches.optJSONObject(0).optDouble("sellingCost", 0) - batches.optJSONObject(0).optDouble("purchaseCost", 0)) * batches.optJSONObject(0).optDouble("quantity", 0);
            CalronoHelper.putSafe(orderForm, "subTotal", orderForm.optDouble("subTotal", 0) + subTotal);
            CalronoHelper.putSafe(orderForm, "quantity", orderForm.optDouble("quantity", 0) + qty);
            CalronoHelper.putSafe(orderForm, "margin", margin);
        }
    }

    /**
     * Totals and the name are written onto a new object holding only "products", so the
     * transaction's own fields stay unchanged.
     */
    private JSONObject buildCartCopy(JSONObject transaction){
        JSONObject selectedTransaction = new JSONObject();

        CalronoHelper.putSafe(selectedTransaction, "products", transaction.opt("products"));
        computeCartTotals(selectedTransaction);
        return selectedTransaction;
    }

    private void loadTransaction(){
        // Expects a "transaction" string in the fragment arguments, and it must be set before the
        // fragment is created.
        transaction = CalronoHelper.parseJson(getArguments().getString("transaction"));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The status bar and toolbar take the inventory theme colour. The title is PO detail for
        // "po" and "add", order-form detail for "orderForm" and "consume", and is left unchanged
        // for other types.
        activity.applyStatusBarStyle(activity.inventoryTheme.primaryColor);
        activity.getToolbar().setBackgroundColor(activity.inventoryTheme.primaryColor);
        if (transaction != null && (transaction.optString("type").equals("po") || transaction.optString("type").equals("add"))) {
            activity.getContentHelper().setStyledTitleWithColor(getContext().getString(R.string.inventory_po_detail), Color.parseColor("#ffffff"));
        } else if (transaction != null && (transaction.optString("type").equals("orderForm") || transaction.optString("type").equals("consume"))) {
            activity.getContentHelper().setStyledTitleWithColor(getContext().getString(R.string.inventory_of_detail), Color.parseColor("#ffffff"));
        }
        Drawable drawable = ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.close4);
        activity.getContentHelper().setNavigationIconWithColor(drawable, Color.parseColor("#ffffff"));

        activity.getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The close icon finishes the activity when this fragment is the last screen, and
                // otherwise pops back to the previous fragment.
                if (activity.getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    activity.finish();
                } else {
                    activity.getSupportFragmentManager().popBackStack();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the container's layout params are not applied to the root.
        rootView = inflater.inflate(R.layout.inventory_activity_detail, null, false);
        // Needed so onCreateOptionsMenu is called to style the toolbar for this transaction.
        setHasOptionsMenu(true);
        bindViews();
        loadTransaction();
        // Must come after loadTransaction, and refreshList after this, because each step uses the
        // previous one's result.
        setupProductsAdapter();
        refreshList();
        setupButtons();
        updateButtonVisibility();
        return rootView;
    }
}
