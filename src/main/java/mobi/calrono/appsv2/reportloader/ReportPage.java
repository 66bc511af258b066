/*
 * Carries one result for the report list: the rows, whether they replace or extend the list,
 * whether the load succeeded, and whether they came from the cache.
 */
package mobi.calrono.appsv2.reportloader;

import java.util.ArrayList;

import org.json.JSONObject;

public class ReportPage {
    public boolean isFromCache() {
        return fromCache;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isAppendMode() {
        return appendMode;
    }

    public void setFromCache(boolean fromCache) {
        this.fromCache = fromCache;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setAppendMode(boolean appendMode) {
        this.appendMode = appendMode;
    }

    public void setItems(ArrayList<JSONObject> items) {
        this.items = items;
    }

    public ArrayList<JSONObject> getItems() {
        return items;
    }

    /**
     * Only postReports sets fromCache, and it sets true only for the early cached emission.
     */
    boolean fromCache = false;

    boolean success;

    boolean appendMode;

    /**
     * Stays null on failure pages.
     */
    ArrayList<JSONObject>  items;
}
