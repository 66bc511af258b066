/*
 * Passes the fallback address lookup back to the activity. It casts the response to a JSONObject
 * and hands it, with the task's location, to applyReverseGeocodeResult, then returns null.
 */
package mobi.calrono.app.systemapps.attendance;

import mobi.calrono.app.feeds.FeedJsonConverter;

import org.json.JSONArray;
import org.json.JSONObject;

// Receives the fallback reverse geocode result
class AddressCallback implements FeedJsonConverter {
    final ReverseGeocodeTask task;

    AddressCallback(ReverseGeocodeTask task) {
        this.task = task;
    }

    @Override
    public JSONArray convert(Object responseData) {
        JSONObject addressData = (JSONObject) responseData;
        task.activity.applyReverseGeocodeResult(addressData, task.location);
        return null;
    }
}
