/*
 * Callback that receives a request's JSON response and its request type name.
 */
package mobi.calrono.app.systemapps.messaging;

import org.json.JSONObject;

public interface ResponseListener {
	void onResponse(JSONObject responseJson, String resultName);
}
