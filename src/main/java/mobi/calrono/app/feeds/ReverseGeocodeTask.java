/*
 * Looks up a street address for a map point off the main thread and passes it to FeedMapActivity.
 * When the first lookup gives no address, it falls back to a second lookup through AppUtils.
 */
package mobi.calrono.app.feeds;

import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.AppUtils;

import org.json.JSONObject;

class ReverseGeocodeTask extends AsyncTask<LatLng, Void, JSONObject> {
    final FeedMapActivity activity;
    final LatLng latLng;
    final Location location;

    ReverseGeocodeTask(FeedMapActivity activity, LatLng latLng, Location location) {
        this.activity = activity;
        this.latLng = latLng;
        this.location = location;
    }

    @Override
    protected JSONObject doInBackground(LatLng... latLngs) {
        // Only the first argument is used; reverseGeocode passes the same point that the
        // constructor stores as latLng.
        LatLng latLng = latLngs[0];
        Geocoder geocoder = new Geocoder(activity.getApplicationContext(), Locale.getDefault());
        JSONObject json = CalronoHelper.getAddress(geocoder, latLng.latitude, latLng.longitude);
        return json;
    }

    @Override
    protected void onPostExecute(JSONObject json) {
        super.onPostExecute(json);

        // A finishing activity gets no UI update.
        if (activity.isFinishing())
            return;

        if (json != null && !json.optString("address").equals("")) {
            activity.showLocation(
                    latLng, json.optString("address"), "", location, false);
        } else {
            // The fallback result arrives later through AddressLookupCallback, which reads this
            // task's activity, latLng and location.
            AppUtils.reverseGeocode(activity.getApplicationContext(), latLng.latitude, latLng.longitude, new AddressLookupCallback(ReverseGeocodeTask.this));
        }
        // The loader is hidden here even while the fallback lookup is still pending.
        activity.loader.setVisibility(View.GONE);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (activity.isFinishing())
            return;
        activity.loader.setVisibility(View.VISIBLE);
        // The clear button stays hidden until showLocation shows it again for a resolved point.
        activity.clearButton.setVisibility(View.GONE);
    }
}
