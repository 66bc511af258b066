/*
 * Builds action filters of the form {inventoryType, mode[]} for the inventory screens, works out
 * which page should follow a fulfillment from the last mode entry and a result's "type", and
 * performs the matching fragment swap inside R.id.holder. resolveFulfillPage returns a page-type
 * string that navigateTo takes as its pageType argument. The filter builders and
 * isOrderFormPurchase are static and hold no state; the page swaps use the caller's
 * FragmentManager and replace whatever is in the holder.
 */
package mobi.calrono.app.inventory;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class InventoryNavigator {

    /**
     * The mode array is ordered and readers look only at its last entry, so this filter resolves
     * as "orderForm" and the purchase cart filter as "po".
     */
    public static JSONObject sellCartFilter() {

        JSONObject filter = new JSONObject();
        CalronoHelper.putSafe(filter, "inventoryType", "sell");

        JSONArray modes = new JSONArray();
        modes.put("direct");
        modes.put("orderForm");

        CalronoHelper.putSafe(filter, "mode", modes);

        return filter;
    }

    public static JSONObject purchaseCartFilter() {

        JSONObject filter = new JSONObject();
        CalronoHelper.putSafe(filter, "inventoryType", "purchase");

        JSONArray modes = new JSONArray();
        modes.put("direct");
        modes.put("po");

        CalronoHelper.putSafe(filter, "mode", modes);

        return filter;
    }

    /**
     * Only a request "type" of "add" gives a purchase filter; any other value, or no type, gives
     * sell. The last mode entry is "preview", so resolveFulfillPage returns "preview" for it.
     */
    public static JSONObject previewFilter(JSONObject request) {

        JSONObject filter = new JSONObject();
        CalronoHelper.putSafe(filter, "inventoryType", request.optString("type").equals("add") ? "purchase" : "sell");

        JSONArray modes = new JSONArray();
        modes.put("direct");
        modes.put("preview");

        CalronoHelper.putSafe(filter, "mode", modes);

        return filter;
    }

    /**
     * Single-entry mode arrays resolve as "direct".
     */
    public static JSONObject purchaseDirectFilter() {

        JSONObject filter = new JSONObject();
        CalronoHelper.putSafe(filter, "inventoryType", "purchase");

        JSONArray modes = new JSONArray();
        modes.put("direct");

        CalronoHelper.putSafe(filter, "mode", modes);

        return filter;
    }

    public static JSONObject sellDirectFilter() {

        JSONObject filter = new JSONObject();
        CalronoHelper.putSafe(filter, "inventoryType", "sell");

        JSONArray modes = new JSONArray();
        modes.put("direct");

        CalronoHelper.putSafe(filter, "mode", modes);

        return filter;
    }

    /**
     * Example: {purchase, [direct, orderForm]} gives true; sellCartFilter gives false because its
     * type is sell, and purchaseCartFilter gives false because its last mode is "po".
     */
    public static boolean isOrderFormPurchase(JSONObject filter) {

        return filter.optString("inventoryType").equals("purchase") &&
                filter.optJSONArray("mode") != null &&
                filter.optJSONArray("mode").length() > 0 &&
                filter.optJSONArray("mode").optString(filter.optJSONArray("mode").length() - 1).equals("orderForm");
    }

    /**
     * The back stack name and the fragment tag are the same string; the transaction record is
     * pushed only when enableAddToBackStack is true.
     */
    public static void showInventoryDetail(FragmentManager sFManager, JSONObject element, boolean enableAddToBackStack) {

        Bundle bundle = new Bundle();
        bundle.putString("transaction", element.toString());

        FragmentTransaction fragmentTransaction = sFManager.beginTransaction();
        Fragment fragment = new InventoryDetailFragment();
        fragment.setArguments(bundle);

        if (enableAddToBackStack) {
            fragmentTransaction.addToBackStack("inventoryActivityDetailPage");
        }

        fragmentTransaction.replace(R.id.holder, fragment, "inventoryActivityDetailPage");
        fragmentTransaction.commit();
    }

    /**
     * Checks are tried in order, and the first match wins. Examples: purchaseCartFilter with a
     * null result gives mode "po" and returns "inventoryPOFulfill"; sellCartFilter with result
     * type "cart" returns "cart"; a direct filter with result type "consume" returns
     * "inventoryPOFulfill"; a null result with mode "orderForm" returns
     * "inventoryOrderFormFulfill". An empty mode array with a null result returns "".
     */
    public String resolveFulfillPage(JSONObject actionFilter, JSONObject result) {

        String mode = "";

        JSONArray modeArray = actionFilter.optJSONArray("mode");

        // A missing or empty mode array leaves mode as "", which can match only through the
        // result's type.
        if (modeArray != null && modeArray.length() > 0) {
            mode = modeArray.optString(modeArray.length() - 1);
        }

        // A preview mode wins over any result.
        if (mode != null && mode.equals("preview")) {
            return "preview";
        } else if ((result == null && (mode.equals("direct"))) ||
                (result != null && (result.optString("type").equals("") || result.optString("type").equals("cart")) && mode.equals("direct")) ||
                (result != null && (result.optString("type").equals("") || result.optString("type").equals("cart")) && mode.equals("orderForm"))) {
            return "cart";
        } else if (((result != null && result.optString("type").equals("po")) || mode.equals("po"))) {
            return "inventoryPOFulfill";
        } else if (((result != null && result.optString("type").equals("orderForm")) || mode.equals("orderForm"))) {
            return "inventoryOrderFormFulfill";
        } else if (((result != null && (result.optString("type").equals("consume") ||
                result.optString("type").equals("add"))))) {
            // "consume" and "add" results lead to the PO fulfill page even when the mode is
            // direct.
            return "inventoryPOFulfill";
        } else {
            return "";
        }
    }

    /**
     * Uses the caller's bundle as the cart's arguments; the transaction is added to the back stack
     * only when enableAddBack is true.
     */
    public void showCart(FragmentManager fManager, Bundle bundle, boolean enableAddBack) {

        Fragment fragment = new CartFragment();
        FragmentTransaction fragmentTransaction = fManager.beginTransaction();
        fragment.setArguments(bundle);

        fragmentTransaction.replace(R.id.holder, fragment, "productDetail");

        if (enableAddBack) {
            fragmentTransaction.addToBackStack("productDetail");
        }

        fragmentTransaction.commit();
    }

    /**
     * Always replaces the holder without a back-stack entry, so Back does not return to the page
     * it replaced.
     */
    public void showProductsMonitor(FragmentManager fManager) {

        Bundle bundle = new Bundle();

        FragmentTransaction fragmentTransaction = fManager.beginTransaction();
        Fragment fragment = new InventoryMonitorFragment();
        fragment.setArguments(bundle);

        fragmentTransaction.replace(R.id.holder, fragment, "inventoryProductsMonitorPage");
        fragmentTransaction.commit();
    }

    public void showPoList(FragmentManager fromFragmentManager, boolean addToBackStack) {

        Bundle bundle = new Bundle();

        FragmentTransaction fragmentTransaction = fromFragmentManager.beginTransaction();
        Fragment fragment = new PoListFragment();
        fragment.setArguments(bundle);

        if (addToBackStack) {
            fragmentTransaction.addToBackStack("inventoryPOListPage");
        }

        fragmentTransaction.replace(R.id.holder, fragment, "inventoryPOListPage");
        fragmentTransaction.commit();
    }

    /**
     * pageType is expected to be a value from resolveFulfillPage; "" and any unknown value fall to
     * the products monitor.
     */
    public void navigateTo(FragmentManager fromManager, JSONObject actionFilter, JSONObject item, String pageType, boolean enableAddBack) {

        switch (pageType) {
            case "preview":
                showInventoryDetail(fromManager, item, false);
                break;
            case "cart":
                // An order-form purchase opens the cart with empty arguments; any other filter
                // opens the product list instead.
                if (isOrderFormPurchase(actionFilter)) {

                    Bundle bundle = new Bundle();
                    showCart(fromManager, bundle, false);
                } else {

                    showProducts(fromManager);
                }
                break;
            case "inventoryPOFulfill":
                // With no item the PO list is shown; with enableAddBack true nothing changes, and
                // otherwise the item's detail replaces the current page without a back-stack
                // entry.
                if (item == null) {

                    showPoList(fromManager, false);
                } else if (enableAddBack) {
                    // Leave the current page as it is
                } else {

                    showInventoryDetail(fromManager, item, false);
                }
                break;
            case "inventoryOrderFormFulfill":
                if (item == null) {

                    showPoList(fromManager, false);
                } else if (enableAddBack) {
                    // Leave the current page as it is
                } else {

                    showInventoryDetail(fromManager, item, false);
                }
                break;
            default:

                showProductsMonitor(fromManager);
                break;
        }
    }

    /**
     * Like the monitor page, the product list is never added to the back stack.
     */
    public void showProducts(FragmentManager fromFragmentManager) {
        Bundle bundle = new Bundle();

        FragmentTransaction fragmentTransaction = fromFragmentManager.beginTransaction();
        Fragment fragment = new InventoryListFragment();
        fragment.setArguments(bundle);

        fragmentTransaction.replace(R.id.holder, fragment, "inventoryProductsPage");
        fragmentTransaction.commit();
    }
}
