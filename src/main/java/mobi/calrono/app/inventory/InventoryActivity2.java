/*
 * Hosts the inventory screens in one container and holds the state they share: the current action,
 * the cart adapter, the product data and the order and transaction JSON. Fragments call back into
 * it to swap pages in R.id.holder, to format quantities and prices, and to run network requests
 * whose form-data "bulkData" field carries a JSON payload. Paged lists are JSONArrays that may end
 * in a "loadOnScroll" marker row; the helpers here append, strip, detect or end that marker, and
 * callers keep it as the last row. A single blocking sync dialog covers each request and is
 * dismissed in every callback path.
 */
package mobi.calrono.app.inventory;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.IOException;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.cartdata.CartCache;
import mobi.calrono.app.cartdata.InventoryHeader;
import mobi.calrono.app.cart.ItemSelectorFragment;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.network.Callback;
import mobi.calrono.app.network.MyCall;
import mobi.calrono.app.network.RetrofitFactory;
import mobi.calrono.app.util.AppUtils;
import mobi.calrono.app.util.ImageLoader;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class InventoryActivity2 extends BaseActivity {
    public ArrayList<String> selectedIds = new ArrayList<>();
    public ArrayList<String> selectedNames = new ArrayList<>();
    public ArrayList<String> selectedCodes = new ArrayList<>();
    public ArrayList<InventoryHeader> batchItems = new ArrayList<>();
    public ArrayList<InventoryHeader> itemList = new ArrayList<>();
    /**
     * Filled by indexTaxComponents from orderDetails and keyed by each component's "_id"; a later
     * component with the same id replaces an earlier one.
     */
    HashMap<String, JSONObject> taxComponentsById = new HashMap<>();
    public InventoryCartBuilder adapter;
    public JSONObject orderDetails;
    public JSONObject productData;
    public JSONObject selectedProduct;
    public boolean isLoading;
    public InventoryNavigator navigator;
    JSONObject orderData;
    public JSONObject pendingOrder;
    AlertDialog syncDialog = null;
    public JSONObject inventoryItem;
    public JSONObject draftData;
    public JSONObject transactionState;
    /**
     * Decides which endpoint requestBulkData uses and is passed on to the transaction and PO list
     * pages; starts empty, which matches no endpoint.
     */
    public String action = "";
    /**
     * At most one fractional digit, and no trailing ".0": 3.0 formats as "3" and 1.26 as "1.3".
     */
    DecimalFormat quantityFormat = new DecimalFormat("#.#");
    /**
     * Public flags for the paged lists that read and set them.
     */
    public boolean loadOnScrollPending = false;
    public boolean isActiveFlag = true;
    public boolean readOnly;
    InventoryAdapter inventoryAdapter;
    public CartCache filterState;
    int pageIndex;
    mobi.calrono.appsv2.theme.InventoryTheme inventoryTheme;
    ProductListAdapter productListAdapter;
    mobi.calrono.app.database.AppDatabase appDatabase;
    TextView badgeView;
    RelativeLayout badgeLayout;
    Toolbar toolbar;

    /**
     * Only an "inventoryType" of exactly "purchase" selects the purchase cost; any other value, or
     * a missing one, falls back to the selling cost key.
     */
    public static String getCostKey(JSONObject data) {
        if(data.optString("inventoryType").equals("purchase")) return "purchaseCost";
        return "sellingCost";

    }

    /**
     * The badge is refreshed right after the add so the cart count stays in step with the adapter.
     */
    public void addItemToCart(JSONObject product) {
        adapter.addProduct(product);
        updateBadge();
    }

    /**
     * Merges a freshly loaded page into the list: a trailing marker row is dropped first so the
     * new rows follow the real items, then each row of extra is appended in order. If either array
     * is null, base comes back unchanged, and no new marker is added here.
     */
    public JSONArray appendPage(JSONArray base, JSONArray extra) {
        if(extra != null && base != null) {
            JSONObject loadOnScroll = base.optJSONObject(base.length() -1);
            if(loadOnScroll != null && loadOnScroll.optString("type").equals("loadOnScroll")) {
                List<Integer> excludeFrom = new ArrayList<>();
                excludeFrom.add(base.length() - 1);
                // Uses whatever array the helper returns, so later puts go to that result.
                base = CalronoHelper.excludeIndices(excludeFrom, base);
            }
            for(int i = 0 ; i < extra.length(); i++) {
                base.put(extra.optJSONObject(i));
            }
        }
        return base;
    }

    /**
     * popBackStack is asynchronous, so the entry count stays fixed while the loop runs and one pop
     * is queued per entry, clearing the whole stack.
     */
    public void popAllFragments() {
        FragmentManager manager = getSupportFragmentManager();
        for (int i = 0; i < manager.getBackStackEntryCount(); i++) {
            manager.popBackStack();
        }
    }

    public void dismissSyncDialog() {
        if(syncDialog != null) {
            syncDialog.dismiss();
        }
    }

    public String formatQuantity(double quantity) {
        return this.quantityFormat.format(quantity);
    }

    /**
     * Builds the rupee symbol, a space and the amount with one decimal; if the resource or
     * formatter throws, the bare number from String.valueOf is returned instead.
     */
    public String formatPrice(double amount) {
        try{
            return getString(R.string.rupee_symbol) + " " + AppUtils.formatOneDecimal(amount);
        } catch(Exception e) {
            e.printStackTrace();
            return String.valueOf(amount);
        }

    }

    public JSONObject getProductData() {
        return productData;
    }

    public void reset() {

    }

    public String getAction() {
        return this.action;
    }


    /**
     * Wraps the payload as a multipart form and picks the call from the current action: purchase
     * and PO fulfilment add stock, sell and order-form fulfilment consume it, and PO and
     * order-form types create those documents. Any other action returns null, so callers must
     * check before enqueueing.
     */
    public MyCall<ResponseBody> requestBulkData(JSONObject catalogData) {
        final MultipartBody.Builder formBody = new MultipartBody.Builder();
        formBody.setType(MultipartBody.FORM);
        formBody.addFormDataPart("bulkData", catalogData.toString());
        final MultipartBody requestBody = formBody.build();
        InventoryApi apiService = RetrofitFactory.createRetrofit(this).create(InventoryApi.class);
        if(action.equals(AppConstants.purchaseType) || action.equals("inventoryPOFulfill")) {
            return apiService.addItem(requestBody);
        } else if(action.equals(AppConstants.sellType) || action.equals("inventoryOrderFormFulfill") ) {
            return apiService.consume(requestBody);
        } else if(action.equals(AppConstants.inventoryPoType)) {
            return apiService.purchaseOrders(requestBody);
        } else if(action.equals(AppConstants.inventoryOfType)) {
            return apiService.orderForm(requestBody);
        }
        return null;
    }

    /**
     * A marker whose action is "loadOnScroll"; appendLoadOnScroll uses an empty action and
     * markEndOfList uses "ended".
     */
    public JSONObject createLoadOnScrollItem() {
        JSONObject item = new JSONObject();
        CalronoHelper.putSafe(item, "type", "loadOnScroll");
        CalronoHelper.putSafe(item, "action", "loadOnScroll");
        return  item;

    }

    /**
     * Starts an editable batch row: costs are copied from original when given, the quantity is
     * blank, and fresh random ids stand in for both "_id" and "productId". With no original only
     * "purchaseCost" is set, blank, and "sellingCost" is left out; the tempKey flag marks the row
     * as temporary.
     */
    public JSONObject createBatchTemplate(JSONObject original) {
        JSONObject batch = new JSONObject();
        if (original != null) {
            CalronoHelper.putSafe(batch, "purchaseCost", original.opt("purchaseCost"));
            CalronoHelper.putSafe(batch, "sellingCost",  original.opt("sellingCost"));
        } else {
            CalronoHelper.putSafe(batch, "purchaseCost", "");
        }
        CalronoHelper.putSafe(batch, "quantity", "");
        CalronoHelper.putSafe(batch, "_id", UUID.randomUUID().toString());
        CalronoHelper.putSafe(batch, "productId", UUID.randomUUID().toString());
        CalronoHelper.putSafe(batch, AppConstants.tempKey, Boolean.TRUE);
        return  batch;

    }

    /**
     * Joins the "phone" entries of "toAddress" with ", " between them and none after the last, so
     * ["98", "97"] gives "98, 97"; a missing or empty phone array gives "".
     */
    public String getPhoneList(JSONObject details) {
        String phones = "";
        JSONObject billTo = details.optJSONObject("toAddress");
        JSONArray phoneList = billTo.optJSONArray("phone");
        if(phoneList != null && phoneList.length() > 0) {
            for(int i=0; i < phoneList.length(); i++) {
                if(i == phoneList.length() -1) {
                    phones += phoneList.optString(i);
                }else {
                    phones += phoneList.optString(i) + ", ";
                }
            }
        }
        return phones;
    }

    public JSONObject getOrderData() {
        return orderData;
    }

    /**
     * Null when no product list adapter has been set.
     */
    public JSONObject getItemAt(int index) {
        JSONObject product = null;
        if(productListAdapter != null) {
            product = productListAdapter.getProduct(index);
        }
        return product;
    }

    /**
     * Gives the paging cursor: the "sequence" of the last real row, skipping a trailing marker.
     * With rows [A(seq 5), marker] it returns "5"; if the marker is the only row the lookup
     * throws, and that exception, like any other, ends in the empty-string return.
     */
    public Object getLastSequence(JSONArray cont) {
        try{
            if(cont != null) {
                JSONObject last = cont.optJSONObject(cont.length() -1);
                if(last != null && last.optString("type").equals("loadOnScroll")) {
                    return cont.optJSONObject(cont.length() -2).optString("sequence");
                }else if(last != null){
                    return last.optString("sequence");
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public String getSelectedProductId() {
        if(selectedProduct != null) {
            return selectedProduct.optString("_id");
        }
        return "";
    }

    public boolean isActive() {
        return isActiveFlag;
    }

    @Override
    public String getScreenName() {
        return null;
    }

    public void openProductDetail(JSONObject product, ImageView image) {
        Bundle bun = new Bundle();
        bun.putString("product", product.toString());
        showItemPage(bun, image);

    }

    /**
     * Nothing is indexed until orderDetails is set; entries that are not JSON objects are skipped.
     */
    public void indexTaxComponents() {
        if(orderDetails  == null) return ;
        JSONArray taxComponents = orderDetails.optJSONArray("taxComponents");
        if (taxComponents != null) {
            for (int i = 0; i < taxComponents.length(); i++) {
                JSONObject taxComponent = taxComponents.optJSONObject(i);
                if(taxComponent != null) {
                    taxComponentsById.put(taxComponent.optString("_id"), taxComponent);
                }
            }
        }
    }

    /**
     * Loads the products of the order trans for the cart: posts the account, user and order id,
     * plus "itemsDd" when fetchDetails is true, then shows the sync dialog until a reply or
     * failure arrives. On success the cart contents are replaced by the returned list and the cart
     * page is shown, added to the back stack only when clear is false.
     */
    public void fetchPoProducts(boolean fetchDetails, JSONObject trans, boolean clear) {
        showSyncDialog(getString(R.string.fetching_po_products));
        JSONObject catalogData = new JSONObject();
        CalronoHelper.putSafe(catalogData, "accountId", getAccountId());
        CalronoHelper.putSafe(catalogData, "userId", getUserId());
        CalronoHelper.putSafe(catalogData, "orderId", trans.optString("_id"));
        if (fetchDetails) {
            CalronoHelper.putSafe(catalogData, "itemsDd", Boolean.TRUE);
        }
        final MultipartBody.Builder formBody = new MultipartBody.Builder();
        formBody.setType(MultipartBody.FORM);
        formBody.addFormDataPart("bulkData", catalogData.toString());
        final MultipartBody requestBody = formBody.build();
        // The application context is passed here, while requestBulkData passes the activity.
        InventoryApi apiService = RetrofitFactory.createRetrofit(getApplicationContext()).create(InventoryApi.class);
        MyCall<ResponseBody> callData = apiService.mobileProducts(requestBody);
        callData.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onNetworkError(IOException e) {
                if(syncDialog != null) syncDialog.dismiss();

            }

            @Override
            public void onFailure(Throwable t) {
                if(syncDialog != null) syncDialog.dismiss();

            }

            @Override
            public void onError(String message) {
                if(syncDialog !=  null) syncDialog.dismiss();

            }

            // A body that fails to parse becomes an empty object, so "success" reads false and the
            // cart is left as it was.
            @Override
            public void onSuccess(ResponseBody result) {
                if(syncDialog != null) syncDialog.dismiss();
                JSONObject json = null;
                try{
                    json = CalronoHelper.parseJson(result.string());
                } catch (Exception e) {
                    json = new JSONObject();
                }
                if(json.optBoolean("success")) {
                    JSONArray productList = json.optJSONArray("result");
                    if(productList != null) {
                        adapter.clearProducts();
                        adapter.addProducts(productList);
                        Bundle bun = new Bundle();
                        showCart(bun, !clear);
                    }
                }
            }
        });
    }

    /**
     * commitAllowingStateLoss lets this run from a network callback after the activity state may
     * already be saved.
     */
    public void showCart(Bundle arguments, boolean addToBackstack) {
        Fragment f = new CartFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        f.setArguments(arguments);
        ft.replace(R.id.holder, f, "productDetail");
        if(addToBackstack)  ft.addToBackStack("productDetail");
        ft.commitAllowingStateLoss();
    }

    public void showProductPage(Bundle arguments, ImageView icon) {
        Fragment rawMaterialFragment = new ConsumeProductFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        rawMaterialFragment.setArguments(arguments);
        ft.replace(R.id.holder, rawMaterialFragment, "productDetail");
        ft.addToBackStack("productDetail");
        ft.commit();
    }

    /**
     * Writes TextView's private "mCursorDrawableRes" field by reflection, so color must be a value
     * that field accepts; any lookup or access failure is caught and only printed.
     */
    public void setCursorDrawable(EditText editText, Object color) {
        try {
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(editText, color);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Takes the trailing "loadOnScroll" row off the list; false when the list doesn't end with one.
     */
    public boolean removeLoadOnScroll(JSONArray itemList) {
        if (itemList.length() > 0 && itemList.optJSONObject(itemList.length() - 1).optString("type").equals("loadOnScroll")) {
            itemList.remove(itemList.length() - 1);
            return true;
        }
        return false;
    }

    public void appendLoadOnScroll(JSONArray itemList) {
        JSONObject loadMore = new JSONObject();
        CalronoHelper.putSafe(loadMore, "type", "loadOnScroll");
        CalronoHelper.putSafe(loadMore, "action", "");
        itemList.put(loadMore);
    }


    /**
     * A blank "dp" path, after trimming, shows the placeholder and loads nothing; a load that
     * fails also falls back to the placeholder.
     */
    public void loadProductImage(JSONObject product, final ImageView image) {
        String imagePath = product.optString("dp").trim();
        if (imagePath.equals("")) {
            image.setImageResource(R.drawable.empty_product);
            return;
        }
        // The image path is stored as the view's tag before the asynchronous load starts.
        image.setTag(imagePath);
        ImageLoader.loadSmallWithCallback(imagePath, image, new com.squareup.picasso.Callback() {
            @Override
            public void onError(Exception e) {
                image.setImageResource(R.drawable.empty_product);
            }

            @Override
            public void onSuccess() {

            }

        });
    }

    public void showDetailPage(Bundle bun) {
        CartFragment2 vendorFragment = new CartFragment2();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        vendorFragment.setArguments(bun);
        ft.replace(R.id.holder, vendorFragment,"productDetail");
        ft.addToBackStack("productDetail");
        ft.commit();
    }

    public void showActivityDetail(JSONObject content,boolean addBack) {
        Bundle arguments = new Bundle();
        arguments.putString("transaction", content.toString());
        FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
        InventoryDetailFragment fragment = new InventoryDetailFragment();
        fragment.setArguments(arguments);
        if(addBack) {
            ft.addToBackStack("inventoryActivityDetailPage");
        }
        ft.replace(R.id.holder, fragment,"inventoryActivityDetailPage");
        ft.commit();
    }

    public void showInventoryPage() {
        Bundle bun = new Bundle();
        bun.putString("action", action);
        FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
        TransactionsFragment fragment = new TransactionsFragment();
        fragment.setArguments(bun);
        ft.replace(R.id.holder, fragment,"inventoryPage");
        ft.addToBackStack("inventoryPage");
        ft.commit();
    }

    public  void showPoListPage(boolean addBack, String sourceFragment) {
        Bundle bun = new Bundle();
        FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
        PoListFragment fragment = new PoListFragment();
        bun.putString("action", action);
        if(sourceFragment != null) {
            bun.putString("source", sourceFragment);
        }
        fragment.setArguments(bun);
        if (addBack) {
            ft.addToBackStack("inventoryPOListPage");
        }
        ft.replace(R.id.holder, fragment, "inventoryPOListPage");
        ft.commit();
    }

    public void showProductsPage() {
        Bundle bun = new Bundle();
        FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
        InventoryListFragment fragment = new InventoryListFragment();
        fragment.setArguments(bun);
        ft.replace(R.id.holder, fragment, "inventoryProductsPage");
        ft.addToBackStack("inventoryProductsPage");
        ft.commit();
    }

    /**
     * Opens the item selector with request code 3 on the given target, which receives the
     * selector's result.
     */
    public void showTargetPage(Bundle args, Fragment target) {
        Fragment orderFormFragment = new ItemSelectorFragment();
        if (args != null) orderFormFragment.setArguments(args);
        orderFormFragment.setTargetFragment(target, 3);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.addToBackStack("productDetail");
        ft.replace(R.id.holder, orderFormFragment,"productDetail");
        ft.commit();
    }

    /**
     * Request code 1 is the code NewBatchFragment passes back to the target with the new batch.
     */
    public void showNewBatchPage(Fragment target, Bundle bundle) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        NewBatchFragment fragment = new NewBatchFragment();
        fragment.setArguments(bundle);
        fragment.setTargetFragment(target, 1);
        ft.replace(R.id.holder, fragment,  "inventoryPage");
        ft.addToBackStack("inventoryPage");
        ft.commit();
    }

    public void showAddQuantityPage(Bundle bun) {
        FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
        BundleDetailFragment fragment = new BundleDetailFragment();
        fragment.setArguments(bun);
        ft.replace(R.id.holder, fragment, "inventoryAddQuantityPage");
        ft.addToBackStack("inventoryAddQuantityPage");
        ft.commit();

    }

    public void showItemPage(Bundle bundle, ImageView icon) {
        Fragment productFragment = new ProductDetailFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        productFragment.setArguments(bundle);
        ft.replace(R.id.holder, productFragment,"productDetail");
        ft.addToBackStack("productDetail");
        ft.commitAllowingStateLoss();
    }

    /**
     * Flags the list as fully loaded: an existing trailing marker gets action "ended", otherwise a
     * new ended marker is appended; an empty list has no last object, so it gets a new marker.
     */
    public void markEndOfList(JSONArray itemList) {
        JSONObject last = itemList.optJSONObject(itemList.length() -1);
        if(last != null && last.optString("type").equals("loadOnScroll")) {
            CalronoHelper.putSafe(last, "action", "ended");

        } else {
            JSONObject data = new JSONObject();
            CalronoHelper.putSafe(data, "type", "loadOnScroll");
            CalronoHelper.putSafe(data, "action", "ended");
            itemList.put(data);
        }
    }

    /**
     * Any dialog already showing is dismissed first so only one is on screen. The dialog cannot be
     * cancelled by the user; it stays until dismissSyncDialog or a request callback dismisses it.
     */
    public void showSyncDialog(String message) {
        if(syncDialog != null) syncDialog.dismiss();
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater infInflater = getLayoutInflater();
        View dialogView = infInflater.inflate(R.layout.inventory_sync_dialog, null);
        TextView textView = (TextView) dialogView.findViewById(R.id.message);
        textView.setText(message);
        alertDialogBuilder.setView(dialogView);
        syncDialog = alertDialogBuilder.create();
        syncDialog.setCancelable(false);
        syncDialog.show();
    }

    /**
     * Ignored until transactionState exists; otherwise the previous "latestTransaction" is
     * overwritten.
     */
    public void setLatestTransaction(JSONObject transaction) {
        if(transactionState != null) {
            CalronoHelper.putSafe(transactionState, "latestTransaction", transaction);
        }
    }

    /**
     * The badge is hidden when there is no badge view, no product map or a zero product count;
     * otherwise it shows the number of entries in the product map, so three mapped products read
     * "3".
     */
    public void updateBadge() {
        if(badgeView != null && adapter.getProductMap() != null) {
            if(adapter.getProductCount() == 0) {
                this.badgeLayout.setVisibility(View.GONE);
            }else {
                int count = adapter.getProductMap().size();
                badgeView.setText(String.valueOf(count));
                this.badgeLayout.setVisibility(View.VISIBLE);
            }
        }else if(this.badgeLayout != null) {
            this.badgeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * True as soon as one batch has both a quantity above 0 and a cost above 0 under the key
     * chosen by getCostKey for the current product data; missing values count as 0. For a
     * purchase, a batch with quantity 4 and purchaseCost 0 does not count.
     */
    public boolean hasBatchesInStock(JSONObject product) {
        boolean hasStock = false;
        JSONArray batchList = product.optJSONArray("batches");
        if(batchList != null)  {
            for(int i = 0; i < batchList.length(); i++) {
                if(batchList.optJSONObject(i).optDouble("quantity", 0) > 0
                        && batchList.optJSONObject(i).optDouble(getCostKey(getProductData()), 0) > 0 ) {
                    hasStock = true;
                }
            }

        }
        return hasStock;
    }
}
