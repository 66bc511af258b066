/*
 * Mutable holder for one selectable inventory entry: its id, display name, count, backing JSON
 * data and a selection flag, which the inventory adapters read and write.
 */
package mobi.calrono.app.cartdata;

import org.json.JSONObject;

public class InventoryHeader {
    private String id;
    private String name;
    private int count;
    private JSONObject data;
    /**
     * A boxed Boolean that starts false; if null is passed to setSelected, isSelected returns null
     * and unboxing it in a condition throws.
     */
    private Boolean selected = false;

    public Boolean isSelected() {
        return selected;
    }

    public String getId() {
        return id;
    }

    public JSONObject getData() {
        return data;
    }

    public int getCount() {
        return count;
    }

    public String getName() {
        return name;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setName(String name) {
        this.name = name;
    }
}
