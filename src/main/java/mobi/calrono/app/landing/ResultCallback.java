/*
 * Receives a parsed server reply together with its HTTP status code.
 */
package mobi.calrono.app.landing;

import org.json.JSONObject;

public interface ResultCallback {

    void onResult(JSONObject response, int statusCode);
}
