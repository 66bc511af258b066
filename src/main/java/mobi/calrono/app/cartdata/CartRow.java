/*
 * Holds one row of the cart list: a view type plus two JSON objects set and read through crossed
 * field names.
 */
package mobi.calrono.app.cartdata;

import org.json.JSONObject;

public class CartRow {
    private JSONObject details;
    private JSONObject item;
    /**
     * Stays 0 unless set; CartAdapter renders 1 as an item row and any other value as a category
     * row.
     */
    private int viewType = 0;
    /**
     * Returns the object passed to setDetails, which is kept in the field named item; getItem
     * likewise returns what setItem stored in details.
     */
    public JSONObject getDetails() {
        return item;
    }

    public int getViewType() {
        return viewType;
    }

    public JSONObject getItem() {
        return details;
    }

    public void setDetails(JSONObject brand) {
        this.item = brand;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public void setItem(JSONObject item) {
        this.details = item;
    }
}
