/*
 * Indexes the taxComponents array inside a configuration object by each entry's "_id", so that
 * componentsFor can return a tax's components array. If the configuration or the array is missing,
 * the index stays empty and every lookup returns null. Entries that are not objects are skipped,
 * and when an id repeats the later entry wins.
 */
package mobi.calrono.app.tax;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaxComponents {

    HashMap<String, JSONObject> componentsById = new HashMap<>();

    TaxComponents(JSONObject tax) {
        load(tax);
    }

    private void load(JSONObject taxConfig) {
        if (taxConfig == null || taxConfig.optJSONObject("configuration") == null) {
            return;
        }
        JSONArray com = taxConfig.optJSONObject("configuration").optJSONArray("taxComponents");
        if (com == null) return;

        for (int i = 0; i < com.length(); i++) {
            if (com.optJSONObject(i) != null) {
                componentsById.put(com.optJSONObject(i).optString("_id"), com.optJSONObject(i));
            }
        }

    }

    public JSONArray componentsFor(String id) {
        JSONObject ref = componentsById.get(id);
        if (ref != null) {
            return ref.optJSONArray("components");
        }

        return null;
    }
}
