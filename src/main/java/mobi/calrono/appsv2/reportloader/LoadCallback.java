/*
 * Receives data-source results. onLoaded is optional and does nothing by default.
 */
package mobi.calrono.appsv2.reportloader;

import org.json.JSONArray;

public interface LoadCallback {
    default void onLoaded(JSONArray data, boolean isCache) {}
    void onRefreshed(JSONArray appData);
    void onFailed();
}
