package mobi.calrono.app.landing;

import org.json.JSONObject;

/**
 * Has a single method, so a lambda can implement it.
 */
public interface JsonCallback {
    // Passes back a JSON object
    public void onResult(JSONObject object);
}
