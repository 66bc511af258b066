/*
 * Keeps a cart's products in a LinkedHashMap keyed by _id in insertion order, and turns them into
 * a flat list of row objects, cart totals and a JSON form of the cart. buildCartList walks the map
 * and emits a product row and its batch rows, each tagged by cartType. A bundle gets a
 * bundleHeader row before its items, each group is followed by a sectionBreak, and an optional
 * header row goes first. In the two fulfillment modes only the first batch is used, with its
 * quantity taken from the item's orderBatch, and building writes those quantities back into the
 * stored products. buildCartList zeroes the totals, so recalculateTotals must run afterwards
 * before the totals or toCartJson are read.
 */
package mobi.calrono.app.inventory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import static mobi.calrono.app.helpers.JsonHelper.parseJson;
import static mobi.calrono.app.helpers.JsonHelper.putSafe;

public class InventoryCartBuilder {
    /**
     * Values are the stored products themselves; row building works on parseJson copies, while
     * updateItemQuantity, updateBatchQuantity and clearBatchQuantity write into these stored
     * objects.
     */
    public LinkedHashMap<String, JSONObject> productMap = new LinkedHashMap<>();
    private JSONObject inventory;
    /**
     * Compared with equals in most methods, so it must be set before building or totalling.
     */
    private String mode;
    private double totalQuantity = 0;
    private double totalCost = 0;
    /**
     * Read only in order-form fulfillment, where it caps a bundle item's header quantity at the
     * item's stock.
     */
    private boolean stockCapped;
    private JSONObject header;

    public InventoryCartBuilder(String mode, JSONObject inventory) {
        this.mode = mode;
        this.inventory = inventory;
    }

    /**
     * Appends the rows of the bundle's items, then inserts the bundle header at the list size seen
     * on entry so it lands before them. With 5 rows already present, two items add rows 5 to 8,
     * the header goes in at 5 and a sectionBreak at the end. Items without batches are skipped,
     * and outside the fulfillment modes so are items whose quantity is zero or less.
     */
    private void addBundle(ArrayList<JSONObject> result, JSONObject resultProduct) {
        int oldpos = result.size();
        JSONArray items = resultProduct.optJSONArray("items");
        if (items == null || items.length() <= 0) {
            return;
        }

        double totalQty = 0, total = 0;
        int count = 0;
        boolean itemAdded = false;

        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item.optJSONArray("batches") == null || item.optJSONArray("batches").length() <= 0) {
                continue;
            }

            double quantity, cost;

            // In fulfillment modes the header uses the orderBatch's remaining amount and cost when
            // there is one, and otherwise falls back to the first batch.
            if (mode.equals("inventoryPOFulfill") || mode.equals("inventoryOrderFormFulfill")) {
                //purchase/order form
                if (item.optJSONObject("orderBatch") == null) {
                    cost = item.optJSONArray("batches").optJSONObject(0).optDouble(InventoryActivity2.getCostKey(inventory), 0);
                    quantity = item.optJSONArray("batches").optJSONObject(0).optDouble("quantity", 0);
                } else {
                    cost = item.optJSONObject("orderBatch").optDouble(InventoryActivity2.getCostKey(inventory), 0);
                    quantity = item.optJSONObject("orderBatch").optDouble("remaining", 0);
                    // With capping on, an item with stock 4 and remaining 10 counts as 4.
                    if (stockCapped && mode.equals("inventoryOrderFormFulfill")) {
                        if (item.optDouble("stock", 0) < item.optJSONObject("orderBatch").optDouble("remaining", 0)) {
                            quantity = item.optDouble("stock", 0);
                        }
                    }
                }
            } else {
                cost = item.optJSONArray("batches").optJSONObject(0).optDouble(InventoryActivity2.getCostKey(inventory), 0);
                quantity = item.optJSONArray("batches").optJSONObject(0).optDouble("quantity", 0);
            }

            if (quantity <= 0 && !mode.equals("inventoryPOFulfill") && !mode.equals("inventoryOrderFormFulfill")) {
                //skip
            } else {
                totalQty += quantity;
                // Quantity times cost per item, so 2 at 5 plus 3 at 4 gives a total of 22.
                total += quantity * cost;
                count++;
                itemAdded = true;

                String productId = resultProduct.optString("_id");
                addProductBatches(true, result, item, productId);
            }
        }

        // When no item qualified, no header or break is added and the bundle leaves no rows.
        if (itemAdded) {
            result.add(oldpos, createBundleHeader(resultProduct, totalQty, total, count));
            result.add(createSectionBreak());
        }


    }

    private void accumulateBundle(JSONObject resultProduct) {
        JSONArray items = resultProduct.optJSONArray("items");
        if (items == null || items.length() <= 0) {
            return;
        }

        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item.optJSONArray("batches") == null || item.optJSONArray("batches").length() <= 0) {
                continue;
            }

            accumulateBatches(item);
        }
    }

    private void addHeader(ArrayList<JSONObject> result) {
        if (header != null) {
            result.add(0, createHeader());
        }
    }

    private JSONObject createBundleHeader(JSONObject bundle, double totalQty, double total,
                                          int count) {
        JSONObject item = new JSONObject();
        putSafe(item, "cartType", "bundleHeader");
        putSafe(item, "name", bundle.optString("name"));
        putSafe(item, "totalQuantity", totalQty);
        putSafe(item, "total", total);
        putSafe(item, "items", count);
        putSafe(item, "parentId", bundle.optString("_id"));
        return item;
    }

    /**
     * Adds every batch with a non-zero quantity, negatives included, in every mode; batches of 2
     * at cost 5, 0, and 3 at cost 4 add 5 to totalQuantity and 22 to totalCost.
     */
    private void accumulateBatches(JSONObject product) {
        JSONObject productReplica = parseJson(product.toString());
        JSONArray batches = productReplica.optJSONArray("batches");

        if (batches != null && batches.length() > 0) {
            for (int i = 0; i < batches.length(); i++) {
                if ((batches.optJSONObject(i).optDouble("quantity", 0) != 0)) {
                    double cost = getBatchCost(product, batches.optJSONObject(i));
                    double qty = batches.optJSONObject(i).optDouble("quantity", 0);
                    totalQuantity += batches.optJSONObject(i).optDouble("quantity", 0);
                    totalCost += (cost * qty);
                }
            }
        }
    }

    private JSONObject createHeader() {
        // Tags a copy, so the stored header never gains a cartType.
        JSONObject header = parseJson(this.header.toString());
        putSafe(header, "cartType", "cartTypeHeader");
        return header;
    }

    /**
     * Appends a copy of the product as a product row, then its qualifying batch rows, and returns
     * whether any batch row was added. Outside the fulfillment modes each batch with a non-zero
     * quantity is kept. In fulfillment modes the loop stops after the first batch, which is kept
     * whatever its quantity.
     */
    private boolean addProductBatches(boolean bundle, ArrayList<JSONObject> result, JSONObject resultProduct, String parentId) {
        JSONObject productRow = parseJson(resultProduct.toString());
        JSONArray batches = productRow.optJSONArray("batches");
        putSafe(productRow, "cartType", "cartTypeProduct");
        putSafe(productRow, "parentId", parentId);
        result.add(productRow);
        boolean batchAdded = false;

        if (batches != null && batches.length() > 0) {
            for (int i = 0; i < batches.length(); i++) {
                if ((batches.optJSONObject(i).optDouble("quantity", 0) != 0) ||
                        mode.equals("inventoryOrderFormFulfill") ||
                        mode.equals("inventoryPOFulfill")) {
                    // The row's quantity becomes the orderBatch's remaining amount, or 0 without
                    // an orderBatch; in order-form mode it is capped at totalStock, so remaining
                    // 10 with totalStock 4 gives 4.
                    if (mode.equals("inventoryPOFulfill") || mode.equals("inventoryOrderFormFulfill")) {
                        putSafe(batches.optJSONObject(i), "cartType", "cartTypePoBatch");
                        putSafe(batches.optJSONObject(i), "totalStock", resultProduct.opt("totalStock"));
                        putSafe(batches.optJSONObject(i), "remaining",
                                resultProduct.optJSONObject("orderBatch") == null ? 0 :
                                        resultProduct.optJSONObject("orderBatch").opt("remaining"));

                        double qty = resultProduct.optJSONObject("orderBatch") == null ? 0 :
                                resultProduct.optJSONObject("orderBatch").optDouble("remaining", 0);
                        putSafe(batches.optJSONObject(i), "quantity",
                                resultProduct.optJSONObject("orderBatch") == null ? 0 :
                                        resultProduct.optJSONObject("orderBatch").opt("remaining"));


                        if (mode.equals("inventoryOrderFormFulfill")) {
                            if (resultProduct.optDouble("totalStock", 0) <
                                    batches.optJSONObject(i).optDouble("remaining", 0)) {
                                qty = resultProduct.optDouble("totalStock", 0);
                                putSafe(batches.optJSONObject(i), "quantity", qty);
                            }
                        }

                        // The same quantity is written into the stored product, through the
                        // bundle's entry for bundle items or directly on the stored product's
                        // first batch.
                        if (bundle) {
                            updateItemQuantity(true, parentId, resultProduct.optString("_id"), qty);
                        } else {
                            updateBatchQuantity(true, getProduct(resultProduct.optString("_id")), qty);
                        }
                    } else {
                        putSafe(batches.optJSONObject(i), "cartType", "cartTypeBatch");
                    }
                    // An empty parentId leaves the batch row without one.
                    if (!parentId.equals("")) {
                        putSafe(batches.optJSONObject(i), "parentId", parentId);
                    }
                    putSafe(batches.optJSONObject(i), "productId", resultProduct.optString("_id"));
                    result.add(batches.optJSONObject(i));
                    batchAdded = true;

                    if (mode.equals("inventoryPOFulfill") || mode.equals("inventoryOrderFormFulfill")) {
                        break;
                    }
                }
            }
        }
        // The product row is still the last element only when no batch followed it, so removing it
        // drops a product that has no batch to show.
        if (!batchAdded) {
            result.remove(result.size() - 1);
        }
        return batchAdded;
    }

    /**
     * Takes the first batch of each item in the stored bundle, prices it with that item's
     * orderBatch cost, and writes the running totalQuantity and total into bundleItem, so each
     * item with batches needs an orderBatch. An unknown parentId, or a bundle none of whose items
     * has batches, leaves bundleItem unchanged.
     */
    public void fillProductTotals(JSONObject bundleItem, String parentId) {

        double total = 0, quantity = 0;
        JSONObject bundle = (JSONObject) getProductMap().get(parentId);
        if (bundle == null) {
            return;
        }
        JSONArray items = bundle.optJSONArray("items");

        if (items != null) {
            for (int i = 0; i < items.length(); i++) {

                JSONArray batches = items.optJSONObject(i).optJSONArray("batches");
                if (batches != null && batches.length() > 0) {

                    double qty = batches.optJSONObject(0).optDouble("quantity", 0);
                    quantity += qty;

                    double cost = items.optJSONObject(i)
                            .optJSONObject("orderBatch")
                            .optDouble(InventoryActivity2.getCostKey(inventory), 0);
                    total += (qty * cost);

                    putSafe(bundleItem, "totalQuantity", quantity);
                    putSafe(bundleItem, "total", total);

                }
            }
        }
    }

    /**
     * Fulfillment modes with an orderBatch price from it, keyed by getCostKey; every other case
     * prices from the batch, keyed by InventoryActivity2.getCostKey.
     */
    private double getBatchCost(JSONObject product, JSONObject batch) {
        if ((mode.equals("inventoryOrderFormFulfill") || mode.equals("inventoryPOFulfill"))
                && product.optJSONObject("orderBatch") != null) {
            return product.optJSONObject("orderBatch").optDouble(getCostKey(), 0);
        } else {
            return batch.optDouble(InventoryActivity2.getCostKey(inventory), 0);
        }
    }

    private String getCostKey() {
        // Any inventoryType other than purchase, a missing one included, gives sellingCost.
        if (inventory.optString("inventoryType").equals("purchase")) {
            return "purchaseCost";
        } else {
            return "sellingCost";
        }
    }

    /**
     * A bundle yields the item with the given _id, or null when none matches; any other product
     * stands as its own item.
     */
    private JSONObject findBundleItem(JSONObject product, String productId) {
        if (product.optString("type").equals("bundle")) {
            JSONArray items = product.optJSONArray("items");

            if (items != null) {
                for (int i = 0; i < items.length(); i++) {
                    if (items.optJSONObject(i).optString("_id").equals(productId)) {
                        return items.optJSONObject(i);
                    }
                }
            }
            return null;
        }

        return product;
    }

    /**
     * Finds the stored product through the row's parentId, then the item through productId, and
     * removes quantity from the batch with the same _id. That quantity then reads as 0, so
     * removeEmptyProducts drops the product when no other batch has stock.
     */
    public void clearBatchQuantity(JSONObject batch) {
        JSONObject product = getProduct(batch.optString("parentId"));
        if (product != null) {
            JSONObject Item = findBundleItem(product, batch.optString("productId"));

            if (Item != null) {
                JSONArray batches = Item.optJSONArray("batches");

                if (batches != null) {
                    for (int i = 0; i < batches.length(); i++) {
                        if (batches.optJSONObject(i).optString("_id").equals(batch.optString("_id"))) {
                            batches.optJSONObject(i).remove("quantity");
                            break;
                        }
                    }
                }
            }
        }
    }

    public void removeEmptyProducts() {
        // Ids are collected first and removed after the loop, because removing from a
        // LinkedHashMap while iterating its entry set throws ConcurrentModificationException.
        ArrayList<String> arr = new ArrayList<>();
        if (getProductCount() > 0) {
            for (Map.Entry<String, JSONObject> entry : getProductMap().entrySet()) {
                JSONObject resProduct = parseJson(entry.getValue().toString());

                // A bundle stays while any item has stock; a plain product stays while any of its
                // own batches does.
                if (resProduct != null && resProduct.optString("type").equals("bundle")) {
                    JSONArray items = resProduct.optJSONArray("items");
                    boolean stock = false;
                    if (items != null && items.length() > 0) {
                        for (int i = 0; i < items.length(); i++) {
                            if (hasStock(items.optJSONObject(i))) {
                                stock = true;
                            }
                        }
                    }
                    if (!stock) {
                        arr.add(resProduct.optString("_id"));
                    }
                } else {
                    if (!hasStock(resProduct)) {
                        arr.add(resProduct.optString("_id"));
                    }
                }
            }
        }
        if (arr.size() > 0) {
            for (int i = 0; i < arr.size(); i++) {
                productMap.remove(arr.get(i));
            }
        }
    }

    /**
     * Only a positive quantity counts, so zero, negative or missing quantities all mean no stock.
     */
    private boolean hasStock(JSONObject product) {
        JSONArray batches = product.optJSONArray("batches");
        boolean ret = false;
        if (batches != null && batches.length() > 0) {
            for (int i = 0; i < batches.length(); i++) {
                if (batches.optJSONObject(i).optDouble("quantity", 0) > 0) {
                    ret = true;
                }
            }
        }
        return ret;
    }

    public ArrayList<JSONObject> buildCartList() {
        // Zeroes the totals without recomputing them.
        totalQuantity = 0;
        totalCost = 0;
        ArrayList<JSONObject> result = new ArrayList<>();

        if (getProductCount() > 0) {
            for (Map.Entry<String, JSONObject> entry : getProductMap().entrySet()) {
                JSONObject resultProduct = parseJson(entry.getValue().toString());

                if (resultProduct != null && resultProduct.optString("type").equals("bundle")) {

                    addBundle(result, resultProduct);
                } else {
                    if (addProductBatches(false, result, resultProduct, resultProduct.optString("_id"))) {
                        result.add(createSectionBreak());
                    }
                }
            }
        }
        addHeader(result);
        return result;
    }

    private JSONObject createSectionBreak() {
        JSONObject result = new JSONObject();
        // Uses the key type, while product and batch rows use cartType.
        putSafe(result, "type", "sectionBreak");
        return result;
    }

    public void setProductMap(LinkedHashMap<String, JSONObject> productMap) {
        this.productMap = productMap;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setInventory(JSONObject inventory) {
        this.inventory = inventory;
    }

    public void setStockCapped(boolean isCapped) {
        this.stockCapped = isCapped;
    }

    /**
     * In order-form mode for a bundle the given quantity is ignored, and the item's quantity
     * becomes the smaller of totalStock and its orderBatch remaining, so 4 and 10 give 4;
     * otherwise the given quantity is used. An unknown parentId changes nothing.
     */
    public void updateItemQuantity(boolean bundle, String parentId, String productId, double
            quantity) {
        JSONObject product = getProduct(parentId);
        if (product != null) {
            JSONArray items = product.optJSONArray("items");
            if (items != null) {
                for (int i = 0; i < items.length(); i++) {
                    if (items.optJSONObject(i).optString("_id").equals(productId)) {
                        if (bundle && mode.equals("inventoryOrderFormFulfill")) {
                            double orderedQty = items.optJSONObject(i).optDouble("totalStock", 0) < items.optJSONObject(i).optJSONObject("orderBatch").optDouble("remaining", 0) ?
                                    items.optJSONObject(i).optDouble("totalStock", 0) :
                                    items.optJSONObject(i).optJSONObject("orderBatch")
                                            .optDouble("remaining", 0);
                            updateBatchQuantity(bundle, items.optJSONObject(i), orderedQty);
                        } else {
                            updateBatchQuantity(bundle, items.optJSONObject(i), quantity);
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes only to the first batch; for bundle items it also copies the orderBatch cost into
     * both the cost key and price, or 0 when there is no orderBatch.
     */
    public void updateBatchQuantity(boolean bundle, JSONObject product, double quantity) {
        if (product != null) {
            JSONArray batches = product.optJSONArray("batches");
            if (batches != null) {
                if (bundle) {
                    putSafe(batches.optJSONObject(0), getCostKey(),
                            product.optJSONObject("orderBatch") == null ? 0 :
                                    product.optJSONObject("orderBatch").optDouble(getCostKey(), 0));
                    putSafe(batches.optJSONObject(0), "price",
                            product.optJSONObject("orderBatch") != null ?
                                    product.optJSONObject("orderBatch")
                                            .optDouble(getCostKey(), 0) : 0);
                    putSafe(batches.optJSONObject(0), "quantity", quantity);
                } else {
                    putSafe(batches.optJSONObject(0), "quantity", quantity);
                }
            }
        }
    }

    /**
     * Recomputes both totals from zero over copies of the stored products, so repeated calls don't
     * add up.
     */
    public void recalculateTotals() {
        totalQuantity = 0;
        totalCost = 0;
        if (getProductCount() > 0) {
            for (Map.Entry<String, JSONObject> entry : getProductMap().entrySet()) {
                JSONObject resultProduct = parseJson(entry.getValue().toString());

                if (resultProduct != null && resultProduct.optString("type").equals("bundle")) {
                    accumulateBundle(resultProduct);
                } else {
                    accumulateBatches(resultProduct);
                }
            }
        }
    }

    /**
     * Putting an _id that is already present replaces the product but keeps its place in the
     * order.
     */
    public void addProduct(JSONObject resultProduct) {
        getProductMap().put(resultProduct.optString("_id"), resultProduct);
    }

    public void putProduct(JSONObject product) {
        getProductMap().put(product.optString("_id"), product);
    }

    public void clearProducts() {
        getProductMap().clear();
    }

    public LinkedHashMap<String, JSONObject> getProductMap() {
        // A map set to null is recreated empty, so callers never get null.
        if (productMap == null) {
            productMap = new LinkedHashMap<>();
        }
        return productMap;
    }

    public JSONObject getProduct(String productId) {
        return getProductMap().get(productId);
    }

    public JSONArray toProductsArray() {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, JSONObject> entry : getProductMap().entrySet()) {
            JSONObject product = parseJson(entry.getValue().toString());
            // Each copy gets its quantity from CartFragment2.sumQuantities over its batches, while
            // the stored product is left unchanged.
            putSafe(product, "quantity", CartFragment2.sumQuantities(product.optJSONArray("batches")));
            array.put(product);
        }
        return array;
    }

    public JSONObject toCartJson() {
        JSONObject cart = new JSONObject();
        putSafe(cart, "products", toProductsArray());
        // These are whatever recalculateTotals last computed.
        putSafe(cart, "quantity", totalQuantity);
        putSafe(cart, "total", totalCost);
        putSafe(cart, "cart", true);
        putSafe(cart, "orderName", "Cart");
        return cart;
    }

    public int getProductCount() {
        return getProductMap().size();
    }

    public double getTotalCost() {
        return totalCost;
    }

    public double getTotalQuantity() {
        return totalQuantity;
    }

    public JSONObject getInventory() {
        return inventory;
    }

    public void addProducts(JSONArray products) {
        if (products != null && products.length() > 0) {
            for (int i = 0; i < products.length(); i++) {
                this.putProduct(products.optJSONObject(i));
            }
        }
    }

    public void setHeader(JSONObject header) {
        this.header = header;
    }

    /**
     * Leaves mode null, so setMode must be called before building or totalling.
     */
    public InventoryCartBuilder(JSONObject inventory) {
        this.inventory = inventory;
    }
}
