/*
 * Keeps a list of JSON items together with a map from each item's "_id" to its position in that
 * list. The map is rebuilt only by setItems, so lookups by id return a position without scanning.
 */
package mobi.calrono.appsv2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NodeIndex {

    private ArrayList<JSONObject> items;
    Map<String, Integer> indexById = new HashMap<>();

    /**
     * If two items share an "_id", the later item's position wins. Items without an "_id" are
     * indexed under the value optString returns for a missing key. If the list is changed in place
     * after setItems, the map goes stale.
     */
    private void buildIndex() {
        indexById.clear();
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                indexById.put(items.get(i).optString("_id"), i);
            }
        }
    }

    public ArrayList<JSONObject> getItems() {
        return items;
    }

    public int indexOf(String id) {
        // Returns -1 for any id that is not indexed, and also returns -1 for every id after
        // setItems(null).
        return indexById.containsKey(id) ? indexById.get(id) : -1;
    }

    public void setItems(ArrayList<JSONObject> items) {
        this.items = items;
        buildIndex();
    }

    public ArrayList<JSONObject> getFields() {
        return getItems();
    }

    public int getPosition(String id) {
        return indexOf(id);
    }
}
