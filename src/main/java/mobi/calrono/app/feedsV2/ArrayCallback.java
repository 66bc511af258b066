/*
 * Single-method callback through which a caller receives a JSONArray result.
 */
package mobi.calrono.app.feedsV2;

import org.json.JSONArray;

public interface ArrayCallback {
    void onArrayResult(JSONArray jsonArray);
}
