/*
 * Takes the result of the fallback address lookup that ReverseGeocodeTask starts and writes it
 * into the owning FeedMapActivity's screen state, using the point and Location that the task
 * captured.
 */
package mobi.calrono.app.feeds;

import android.widget.TextView;

import mobi.calrono.app.R;

import org.json.JSONArray;
import org.json.JSONObject;

class AddressLookupCallback implements FeedJsonConverter {
    final ReverseGeocodeTask task;

    AddressLookupCallback(ReverseGeocodeTask task) {
        this.task = task;
    }

    @Override
    public JSONArray convert(Object data) {
        JSONObject json = (JSONObject) data;

        // A null object and an empty "address" both take the failure branch, which blanks
        // locationText and shows the coordinates under a could-not-fetch message.
        if (json != null && !json.optString("address").equals("")) {
            task.activity.showLocation(
                    task.latLng, json.optString("address"), "", task.location, false);
        } else {
            task.activity.locationText = "";
            TextView addressView = task.activity.addressView;
            addressView.setText(task.activity.getString(R.string.couldnt_fetch_address)
                    + "\n" + task.activity.getString(R.string.coordinates_, task.latLng.latitude, task.latLng.longitude));
        }
        return null;
    }
}
