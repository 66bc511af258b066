/*
 * Keeps two insertion-ordered maps for the cart: filter entries keyed by their "_id", and
 * summaries that map a variant id to its quantity. buildKey produces the entry that addItem
 * stores. Callers pass updateSummary the same four-value concatenation that buildKey puts in
 * "_id", so an entry and its summary share one key. Entries leave through removeItem and summary
 * fields through removeSummaryField. getItems returns the live map, so changes callers make to it
 * change the cache.
 */
package mobi.calrono.app.cartdata;

import java.util.LinkedHashMap;

import mobi.calrono.app.helpers.JsonHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class CartCache {
    private LinkedHashMap<String, JSONObject> items;
    private LinkedHashMap<String, JSONObject> summaries;

    public void addItem(JSONObject item) {
        // An entry whose "_id" is already present replaces the old one but keeps the old one's
        // place in iteration order.
        items.put(item.optString("_id"), item);
    }

    public LinkedHashMap<String, JSONObject> getItems() {
        return items;
    }

    public CartCache() {
        this.items = new LinkedHashMap<>();
        this.summaries = new LinkedHashMap<>();
    }

    // The key's "_id" joins the first four filter values; each value is also stored under its filter's id.
    public JSONObject buildKey(String main_id, String v1, String v2, String v3, String v4, JSONArray offlineFilters) {
        JSONObject filter = new JSONObject();
        JsonHelper.putSafe(filter, "_id", main_id+v1+v2+v3);
        // offlineFilters must hold at least five objects; with fewer, optJSONObject returns null
        // and the optString call throws.
        JsonHelper.putSafe(filter, offlineFilters.optJSONObject(0).optString("_id"), main_id);
        JsonHelper.putSafe(filter, offlineFilters.optJSONObject(1).optString("_id"), v1);
        JsonHelper.putSafe(filter, offlineFilters.optJSONObject(2).optString("_id"), v2);
        JsonHelper.putSafe(filter, offlineFilters.optJSONObject(3).optString("_id"), v3);
        JsonHelper.putSafe(filter, offlineFilters.optJSONObject(4).optString("_id"), v4);

        return filter;
    }

    /**
     * Each summary maps v4 to nos, so calls for one main_id add fields: ("K",3,"S") then
     * ("K",5,"M") gives {"S":3,"M":5}, and a repeated v4 overwrites its count.
     */
    public void updateSummary(String main_id, int nos, String v4) {
        if (summaries.containsKey(main_id)) {
            JSONObject holder = summaries.get(main_id);
            JsonHelper.putSafe(holder, v4, nos);
        }
        else {
            JSONObject item = new JSONObject();
            JsonHelper.putSafe(item, v4, nos);
            summaries.put(main_id, item);


        }
    }

    /**
     * An unknown main_id is ignored, and a summary stays in the map even after its last field is
     * removed.
     */
    public void removeSummaryField(String main_id, String field) {
        if (summaries.containsKey(main_id)) {
            summaries.get(main_id).remove(field);
        }
    }

    public void removeItem(String itemKey) {
        items.remove(itemKey);
    }

}
