/*
 * Normalises an order JSON in place: each product of type "bundle" is replaced by its "items",
 * each tagged with the bundle's "_id" as "bundleId", while other products keep their order. So
 * products [B{type:"bundle",_id:"b1",items:[x,y]}, c] become [x, y, c], with x and y carrying
 * bundleId "b1". Transactions whose mode is "new" are passed back through resolve and flattened
 * the same way; values that are not JSON objects are returned unchanged.
 */
package mobi.calrono.app.converters;

import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderJsonConverter extends IdentityResolver {
    @Override
    public Object resolve(Object obj) {
        if (obj instanceof JSONObject) {
            JSONArray newProducts = new JSONArray();
            JSONObject order = (JSONObject) obj;

            JSONArray oldProducts = order.optJSONArray("products");
            if(oldProducts != null && oldProducts.length() > 0) {
                for (int i = 0; i < oldProducts.length(); i++) {
                    if (oldProducts.optJSONObject(i).optString("type").equals("bundle")) {
                        JSONArray bundleProds = oldProducts.optJSONObject(i).optJSONArray("items");
                        // A bundle without an items array contributes nothing.
                        if(bundleProds != null) {
                            for (int j = 0; j < bundleProds.length(); j++) {
                                CalronoHelper.putSafe(bundleProds.optJSONObject(j), "bundleId", oldProducts.optJSONObject(i).optString("_id"));
                                newProducts.put(bundleProds.optJSONObject(j));
                            }
                        }
                    } else {
                        newProducts.put(oldProducts.optJSONObject(i));
                    }
                }
            }
            // Written even when the order had no products, leaving an empty array under
            // "products".
            CalronoHelper.putSafe(order, "products", newProducts);

            JSONArray transactions = order.optJSONArray("transactions");
            if(transactions != null && transactions.length() > 0) {
                JSONArray newTransactions = new JSONArray();
                for (int i = 0; i < transactions.length(); i++) {
                    if (transactions.optJSONObject(i).optString("mode").equals("new")) {
                        newTransactions.put(resolve(transactions.optJSONObject(i)));
                    } else {
                        newTransactions.put(transactions.optJSONObject(i));
                    }
                }
                CalronoHelper.putSafe(order, "transactions", newTransactions);
            }
            return (Object) order;
        }
        return obj;
    }
}
