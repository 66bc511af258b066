package mobi.calrono.app.systemapps.attendance;

import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;

import java.util.Locale;

import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.AppUtils;

import org.json.JSONObject;

// Looks up the address of a location with the device geocoder and shows it;
// falls back to AppUtils.reverseGeocode when no address is found
class ReverseGeocodeTask extends AsyncTask<Location, Void, JSONObject> {
    final AttendanceMainActivity activity;
    final Location location;

    ReverseGeocodeTask(AttendanceMainActivity activity, Location location) {
        this.activity = activity;
        this.location = location;
    }

    @Override
    protected JSONObject doInBackground(Location... locations) {
        Location location = locations[0];
        return CalronoHelper.reverseGeocode(new Geocoder(activity.getApplicationContext(), Locale.getDefault()),
                location.getLatitude(), location.getLongitude());
    }

    @Override
    protected void onPostExecute(JSONObject locationInfoJson) {
        super.onPostExecute(locationInfoJson);
        // The address is saved in the activity's locationInfo, which must be non-null.
        if (locationInfoJson != null && !locationInfoJson.optString("address").equals("")) {
            activity.locationTextView.setText(locationInfoJson.optString("address"));
            CalronoHelper.putSafe(activity.locationInfo, "address", locationInfoJson.optString("address"));
            activity.applyReverseGeocodeResult(locationInfoJson, location);
        } else {
            // The fallback result goes to applyReverseGeocodeResult, which shows the coordinates
            // when it also finds no address.
            AppUtils.reverseGeocode(activity.getApplicationContext(), location.getLatitude(), location.getLongitude(),
                    new AddressCallback(this));
        }

    }

}
