/*
 * Builds a cart submission from the host activity's product map, then either sends it to the
 * server or hands it back to the calling activity. onCreateView inflates the layout hidden, caches
 * the host activity, embeds an InvoiceFragment in the invoice section, fades the cart in and wires
 * the bottom navigation, whose addItem entry starts submitCart. submitCart validates the cart and
 * turns each product or bundle into payload entries: quantities are summed over batches, margins
 * come from the first batch, and GST components are renamed or split. It then adds the header,
 * discount and totals read from the invoice fragment. returnResult sends the payload over the
 * network when the activity's loadOnScrollPending flag is set; otherwise it finishes the activity
 * with RESULT_OK and the JSON in extras. State lives in fields of InventoryActivity2 and the
 * invoice fragment, so initViews must run before anything that reads activity.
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
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.invoice.Discountable;
import mobi.calrono.app.invoice.InvoiceFragment;
import mobi.calrono.app.network.Callback;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered as the Discountable listener of each InvoiceFragment it creates, via
 * onDataChanged(this) in showInvoiceFragment.
 */
public class CartFragment2 extends Fragment implements Discountable {

    /**
     * Root of the inflated layout; initViews declares a local of the same name, so this field is
     * always the root that showCartView fades in.
     */
    View cartView;
    /**
     * Set in initViews; every other method dereferences it, so they all depend on initViews having
     * run first.
     */
    InventoryActivity2 activity;
    /**
     * Replaced by a new instance on each showInvoiceFragment call; supplies the customer,
     * addresses, discount input, totals and interState flag read during submission.
     */
    InvoiceFragment invoiceFragment;
    BottomNavigationView bottomNavigation;

    public CartFragment2() {
        // Required empty public constructor
    }

    /**
     * Adds the "quantity" of each batch, with a missing or unparseable value counting as 0; a null
     * array gives 0. Example: [{quantity:2},{quantity:3.5}] gives 5.5.
     */
    public static double sumQuantities(JSONArray productBatches) {
        double quantities = 0;
        if(productBatches != null) {
            for(int i=0; i<productBatches.length(); i++) {
               quantities+=productBatches.optJSONObject(i).optDouble("quantity", 0);
            }
        }
        return quantities;
    }

    /**
     * Looks only at the first batch: true only if batches exist and the first has quantity above
     * 0, so [{quantity:0},{quantity:5}] counts as no stock.
     */
    private boolean hasStock(JSONObject item) {
        JSONArray batches = item.optJSONArray("batches");
        boolean hasStock = true;
        if(batches == null || batches.length() <= 0 || !(batches.optJSONObject(0).optDouble("quantity", 0) > 0)) hasStock = false;
        return hasStock;
    }
    /**
     * The cast throws ClassCastException if the fragment is hosted by any other activity type.
     */
    private void initViews() {
        activity = (InventoryActivity2) getActivity();
        LinearLayout cartView, submitBtn, invoiceSection;
        cartView = (LinearLayout) this.cartView.findViewById(R.id.cartItems);
        submitBtn = (LinearLayout) this.cartView.findViewById(R.id.submitBtn);
        invoiceSection = (LinearLayout) this.cartView.findViewById(R.id.invoiceSection);
        bottomNavigation = (BottomNavigationView) this.cartView.findViewById(R.id.bottom_navigation);
    }

    private void initState() {
        new HashMap<String, Integer>();
    }

    /**
     * The root was set GONE in onCreateView; this fades it from fully transparent to opaque over
     * 250 ms after embedding the invoice fragment.
     */
    private void showCartView() {
        showInvoiceFragment();
        AlphaAnimation animation = new AlphaAnimation(0, 1);
        animation.setDuration(250);
        cartView.startAnimation(animation);
        cartView.setVisibility(View.VISIBLE);
    }

    /**
     * Keeps only batches whose "quantity" key is present (a missing key reads as ""), e.g.
     * [{quantity:2},{}] becomes [{quantity:2}]; an absent or empty batches array is left as it is.
     */
    private void filterBatches (JSONObject data) {
        JSONArray batches = data.optJSONArray("batches");
        JSONArray filteredBatches = new JSONArray();
        if(batches != null && batches.length() > 0) {
            for(int k=0; k<batches.length(); k++) {
                if(!batches.optJSONObject(k).optString("quantity").equals("")) {
                    filteredBatches.put(batches.optJSONObject(k));
                }
            }
            CalronoHelper.putSafe(data, "batches", filteredBatches);
        }
    }

    /**
     * Does nothing unless validateCart passes; oldTotal is the running total quantity across plain
     * products and bundle items and becomes the payload's "quantity".
     */
    private void submitCart() {
        if(validateCart()) {
            double oldTotal = 0.0;
            JSONArray products = new JSONArray();
            LinkedHashMap<String, JSONObject> cartMap = activity.adapter.getProductMap();
            double totalMargin = 0.0, margin;
            if (cartMap != null && activity.adapter.getProductCount() > 0) {
                // The map is a LinkedHashMap, so payload products keep the cart's insertion order.
                for (Map.Entry<String, JSONObject> entry : activity.adapter.getProductMap().entrySet()) {
                    JSONObject productData = entry.getValue();
                    if (productData != null && productData.optString("type").equals("bundle")) {
                        // the bundle's margin is computed while adding its items
                        oldTotal = addBundleItems(products, productData, oldTotal);
                        margin = productData.optDouble("margin", 0.0);
                        totalMargin += margin;
                    } else {
                        // Works on a copy made through toString and parse, so renaming keys below
                        // leaves the adapter's entry untouched.
                        JSONObject newProduct = CalronoHelper.parseJson(productData.toString());
                        CalronoHelper.putSafe(newProduct, "productDiscount", newProduct.opt("productDiscount"));
                        // Renames productTax to tax and copies productTotal to total, the key
                        // names used in the payload.
                        CalronoHelper.putSafe(newProduct, "tax", newProduct.opt("productTax"));
                        newProduct.remove("productTax");
                        CalronoHelper.putSafe(newProduct, "total", newProduct.opt("productTotal"));
                        // Quantity and margin use the unfiltered batches; processTaxes drops
                        // batches without a quantity only afterwards, and those count as 0 here
                        // anyway.
                        double quantities = sumQuantities(newProduct.optJSONArray("batches"));
                        margin = calculateMargin(newProduct.optJSONArray("batches"));
                        oldTotal += quantities;
                        CalronoHelper.putSafe(newProduct, "quantity", quantities);
                        CalronoHelper.putSafe(newProduct, "margin", margin);
                        totalMargin += margin;
                        newProduct.remove(AppConstants.tempKey);
                        processTaxes(newProduct);
                        products.put(newProduct);
                    }
                }
            }
            JSONObject fields = new JSONObject();
            fillHeader(fields);
            CalronoHelper.putSafe(fields, "products", products);
            CalronoHelper.putSafe(fields, "quantity", oldTotal);
            // Percentage mode stores the typed value, with an empty field treated as 0; absolute
            // mode stores only the type, since the amount comes from totals below.
            String discountInputVal = invoiceFragment.discountInput.getText().toString();
            if(invoiceFragment.discountRadio.isChecked()) {
                CalronoHelper.putSafe(fields, "overallDiscountPercentage", Double.parseDouble(discountInputVal.equals("") ? "0" : discountInputVal));
                CalronoHelper.putSafe(fields, "overallDiscountType", "percentage");
            }
            else {
                CalronoHelper.putSafe(fields, "overallDiscountType", "absolute");
            }
            if(activity.action.equals("inventoryPOFulfill") || activity.action.equals("inventoryOrderFormFulfill")) {
                CalronoHelper.putSafe(fields, "orderId", activity.getSelectedProductId());
            }
            // Replaces the raw input text that fillHeader stored under the same key with the
            // computed discount amount.
            CalronoHelper.putSafe(fields, "overallDiscount", invoiceFragment.totals.totalDiscount);
            // Net margin: item margins 30 and 20 with a total discount of 10 give 40.
            CalronoHelper.putSafe(fields, "margin", totalMargin - invoiceFragment.totals.totalDiscount);
            CalronoHelper.putSafe(fields, "total", invoiceFragment.discountAmount);
            CalronoHelper.putSafe(fields, "subTotal", invoiceFragment.totals.subtotal());
            CalronoHelper.putSafe(fields, "tax",invoiceFragment.buildTaxJson());
            // Filters are attached only when productData has useOfflineFilters and a filter state
            // exists; any exception is printed and submission goes on without them.
            try {
                if( activity.productData.optBoolean("useOfflineFilters")){
                    if(activity.filterState!=null) {
                        CalronoHelper.putSafe(fields, "selectedFilters", new JSONObject(activity.filterState.getItems()));
                    }
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
            returnResult(fields);
        }
    }
    /**
     * Shows a wait dialog and enqueues the bulk request; every callback dismisses the dialog, but
     * only onError and an unsuccessful onSuccess show a message.
     */
    private void sendTransaction(final JSONObject fields) {
        activity.showSyncDialog(getString(R.string.inventory_please_wait));
        activity.requestBulkData(fields).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onNetworkError(IOException e) {
                if(activity.syncDialog != null) {
                    activity.syncDialog.dismiss();
                }
            }

            @Override
            public void onFailure(Throwable th) {
                if(activity.syncDialog != null) {
                    activity.syncDialog.dismiss();
                }
            }

            @Override
            public void onError(String errorMessage) {
                if(activity.syncDialog != null) {
                    activity.syncDialog.dismiss();
                }
                // getContext returns null once the fragment is detached, so the toast is shown
                // only while it is added.
                if(isAdded()) {
                    Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onSuccess(ResponseBody response) {
                if(activity.syncDialog != null) {
                    activity.syncDialog.dismiss();
                }
                JSONObject responseData;
                try {
                    // A body that cannot be read or parsed becomes an empty object, which takes
                    // the failure branch and shows an empty error string.
                    responseData = CalronoHelper.parseJson(response.string());
                }
                catch ( Exception e) {
                    responseData = new JSONObject();
                }
                if(isAdded()) {
                    if (responseData.optBoolean("success")) {
                        // On success the cart is cleared and the transaction is stored only when
                        // its type is consume or add; all fragments are popped, and purchase, PO
                        // and order-form actions set isLoading.
                        activity.adapter.clearProducts();
                        if(responseData.optJSONObject("result") != null){
                            if(responseData.optJSONObject("result").optJSONObject("transaction") != null){
                                if(responseData.optJSONObject("result").optJSONObject("transaction").optString("type").equals("consume")
                                || responseData.optJSONObject("result").optJSONObject("transaction").optString("type").equals("add")){
                                    activity.setLatestTransaction(responseData.optJSONObject("result").optJSONObject("transaction"));
                                }
                            }
                        }
                        activity.popAllFragments();
                        if(activity.action.equals(AppConstants.purchaseType)
                                || activity.action.equals(AppConstants.inventoryPoType)
                                || activity.action.equals(AppConstants.inventoryOfType)) {
                            activity.isLoading = true;
                        }
                    } else {
                        Toast.makeText(getContext(), responseData.optString("error"), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }


    /**
     * Only the addItem entry is handled; returning true marks it selected, and other entries
     * return false and stay unselected.
     */
    private void setupNavigation() {
        bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {

                switch(item.getItemId()) {
                    case R.id.addItem:
                        submitCart();
                        return true;
                }
                return false;
            }
        });
    }

    /**
     * The online path is taken when loadOnScrollPending is set; otherwise the payload goes back as
     * the "data" extra, with "order", "action" and "field" added only when their sources are not
     * null, and "mode" always set.
     */
    private void returnResult(JSONObject fields){
        if ( activity.loadOnScrollPending ){
            sendTransaction(fields);
        }
        else{
            Intent resultIntent = new Intent();
            resultIntent.putExtra("data", fields.toString());
            if(activity.selectedProduct != null) {
                resultIntent.putExtra("order", activity.selectedProduct.toString());
            }
            if(activity.pendingOrder != null) {
                resultIntent.putExtra("action", activity.pendingOrder.toString());
            }
            if(activity.productData != null) {
                resultIntent.putExtra("field", activity.productData.toString());
            }
            resultIntent.putExtra("mode", activity.action);
            activity.setResult(Activity.RESULT_OK, resultIntent);
            activity.finish();
        }
    }

    /**
     * The empty check fails when the item map is null or the size is 0. A customer is
     * required unless the action is a fulfilment, or this is an order form purchase whose selected
     * product type is "cart" or empty.
     */
    private boolean validateCart() {
        if(activity.adapter.getProductMap() == null || activity.adapter.getProductCount() == 0) {
            Toast.makeText(activity.getApplicationContext(), R.string.empty_cart, Toast.LENGTH_LONG).show();
            return false;
        }
        // An order-form purchase whose selected product type is "cart" or empty passes here
        // without the customer check below.
        if(InventoryNavigator.isOrderFormPurchase(activity.productData)) {
            if(activity.selectedProduct != null && (activity.selectedProduct.optString("type").equals("cart") || activity.selectedProduct.optString("type").equals(""))) {
                return true;
            }
        }
        if(!(activity.action.equals("inventoryPOFulfill") || activity.action.equals("inventoryOrderFormFulfill")) && invoiceFragment.getSelectedCustomer() == null) {
            Toast.makeText(activity.getApplicationContext(), R.string.select_customer, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Returns the updated running quantity. Only items with stock in their first batch are
     * included. When loadOnScrollPending is set, each item goes into products as its own entry
     * tagged with bundleId; otherwise the bundle object itself, which is the adapter's entry and
     * not a copy, gets its items replaced by the kept ones and is added. With no items, the bundle
     * margin is not written and nothing is added.
     */
    private double addBundleItems(JSONArray products, JSONObject bundle, double oldTotal) {

        JSONArray bundleItems = new JSONArray();
        JSONArray items = bundle.optJSONArray("items");
        if(items != null && items.length() > 0) {
            double margin = 0.0;
            for(int i=0; i<items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if(hasStock(item)) {
                    JSONArray batches = item.optJSONArray("batches");
                    if (batches != null && batches.length() > 0) {
                        JSONObject newProduct = new JSONObject();
                        CalronoHelper.putSafe(newProduct, "_id", item.opt("_id"));
                        CalronoHelper.putSafe(newProduct, "batches", item.opt("batches"));
                        CalronoHelper.putSafe(newProduct, "bundleId", bundle.optString("_id"));
                        CalronoHelper.putSafe(newProduct, "productDiscount", item.opt("productDiscount"));
                        // The tax object is copied so that processTaxes, which rewrites components
                        // in place, does not change the adapter item's productTax.
                        CalronoHelper.putSafe(newProduct, "tax", item.optJSONObject("productTax") != null ? CalronoHelper.parseJson(item.optJSONObject("productTax").toString()) : item.opt("productTax"));
                        CalronoHelper.putSafe(newProduct, "name", item.opt("name"));
                        processTaxes(newProduct);
                        newProduct.remove("productTax");
                        CalronoHelper.putSafe(newProduct, "total", item.opt("productTotal"));

                        // Computed from the item's unfiltered batches, before filterBatches
                        // narrows the copy's array in processTaxes.
                        double quantities = sumQuantities(batches);
                        double margin1 = calculateMargin(batches);
                        oldTotal += quantities;
                        margin += margin1;

                        CalronoHelper.putSafe(newProduct, "quantity", quantities);
                        CalronoHelper.putSafe(newProduct, "margin", margin1);
                        CalronoHelper.putSafe(newProduct, "media", item.opt("media"));
                        CalronoHelper.putSafe(newProduct, "dp", item.opt("dp"));
                        if ( activity.loadOnScrollPending ){
                            products.put(newProduct);
                        }
                        else
                            bundleItems.put(newProduct);
                    }
                }
            }
            // Sum of the kept items' margins; submitCart reads it back from the bundle to add to
            // the overall margin.
            CalronoHelper.putSafe(bundle, "margin", margin);
            if ( !activity.loadOnScrollPending ) {
                CalronoHelper.putSafe(bundle, "items", bundleItems);
                products.put(bundle);
            }
        }
        return oldTotal;
    }

    /**
     * Customer choice: a selected customer's _id is used unless the action is a fulfilment.
     * Without one, or for a fulfilment, the customer comes from selectedProduct for a cart-type
     * order-form purchase or when the action is "cart"; otherwise no customer key is written.
     */
    private void fillHeader(JSONObject fields) {
        CalronoHelper.putSafe(fields, "fromAddress", invoiceFragment.fromAddressJson);
        CalronoHelper.putSafe(fields, "toAddress", invoiceFragment.toAddressJson);

        if(activity.action.equals("inventoryPOFulfill") || activity.action.equals("inventoryOrderFormFulfill") || invoiceFragment.getSelectedCustomer() == null) {
            if(InventoryNavigator.isOrderFormPurchase(activity.productData) && activity.selectedProduct != null && (activity.selectedProduct.optString("type").equals("cart") || activity.selectedProduct.optString("type").equals(""))) {
                CalronoHelper.putSafe(fields, "customer", activity.selectedProduct.opt("customer"));
            }
            else if(activity.action.equals("cart")){
                CalronoHelper.putSafe(fields, "customer", activity.selectedProduct.opt("customer"));
            }
        }
        else {
            CalronoHelper.putSafe(fields, "customer", invoiceFragment.getSelectedCustomer().optString("_id"));
        }

        // Raw input text; submitCart later replaces this with the computed discount amount.
        CalronoHelper.putSafe(fields, "overallDiscount", invoiceFragment.discountInput.getText().toString());
    }

    /**
     * Each GST component becomes one copy named igst with full amounts when interState is set, or
     * two copies named CGST and SGST each holding half. Example: tax 18 and value 36 become 9 and
     * 18 in each. Other components are kept as they are. The tax object is changed in place, and
     * filterBatches runs even when there is no tax.
     */
    private void processTaxes(JSONObject product) {
        if(product == null) return;
        JSONObject tax = product.optJSONObject("tax");
        if(tax != null) {
            JSONArray newTaxes = new JSONArray();
            JSONArray taxes = tax.optJSONArray("components");
            if (taxes != null && taxes.length() > 0) {
                for (int k = 0; k < taxes.length(); k++) {
                    if (taxes.optJSONObject(k).optString("type").equals("gst")) {
                        if (invoiceFragment.interState) {
                            JSONObject newTax = CalronoHelper.parseJson(taxes.optJSONObject(k).toString());
                            CalronoHelper.putSafe(newTax, "name", "igst");
                            newTaxes.put(newTax);
                        } else {
                            JSONObject sTax = CalronoHelper.parseJson(taxes.optJSONObject(k).toString());
                            JSONObject cTax = CalronoHelper.parseJson(taxes.optJSONObject(k).toString());
                            CalronoHelper.putSafe(sTax, "name", "CGST");
                            CalronoHelper.putSafe(cTax, "name", "SGST");
                            double currentTax = sTax.optDouble("tax", 0.0);
                            CalronoHelper.putSafe(sTax, "tax", currentTax / 2);
                            CalronoHelper.putSafe(cTax, "tax", currentTax / 2);
                            double currentValue = sTax.optDouble("value", 0.0);
                            CalronoHelper.putSafe(sTax, "value", currentValue / 2);
                            CalronoHelper.putSafe(cTax, "value", currentValue / 2);
                            newTaxes.put(sTax);
                            newTaxes.put(cTax);
                        }
                    } else {
                        newTaxes.put(taxes.optJSONObject(k));
                    }
                }
                CalronoHelper.putSafe(tax, "components", newTaxes);
            }
        }
        filterBatches(product);
    }

    /**
     * Each call creates a new InvoiceFragment with empty arguments that replaces whatever is in
     * invoiceSection; commit schedules the transaction rather than running it at once.
     */
    public void showInvoiceFragment() {
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        invoiceFragment = new InvoiceFragment();
        invoiceFragment.onDataChanged(this);
        Bundle bundle = new Bundle();
        invoiceFragment.setArguments(bundle);
        transaction.replace(R.id.invoiceSection, invoiceFragment, "inventoryAddQuantityPage");
        transaction.commit();
    }

    /**
     * No menu items are inflated; this only sets the toolbar title to the invoice string.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        activity.getContentHelper().setStyledTitle(getString(R.string.invoice));
    }

    /**
     * The order matters: initViews sets activity and bottomNavigation, which showCartView and
     * setupNavigation need.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        cartView = inflater.inflate(R.layout.inventory_cart_fragment, container, false);
        cartView.setVisibility(View.GONE);
        setHasOptionsMenu(true);
        initViews();
        readArguments();
        setHasOptionsMenu(true);
        initState();
        showCartView();
        setupNavigation();
        return cartView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void readArguments() {
        Bundle bundle = getArguments();

        if (bundle != null) {
            bundle.getString("source");
        }
    }

    /**
     * Uses only the first batch: (sellingCost − purchaseCost) × quantity, e.g. sell 12, buy 9,
     * quantity 4 gives 12. A null or empty array gives 0.
     */
    public double calculateMargin(JSONArray batches) {
        double buy, sell, qty, margin = 0;
        JSONObject firstBatch;
        if(batches != null) {
            firstBatch = batches.optJSONObject(0);
            if(firstBatch != null && batches.length() > 0) {
                sell = firstBatch.optDouble("sellingCost", 0);
                buy = firstBatch.optDouble("purchaseCost", 0);
                qty = firstBatch.optDouble("quantity", 0);
                margin = (sell-buy)*qty;
            }
        }
        return margin;
    }
}
