/*
 * Serves two callers, chosen by whether a GeocodeResultHandler was given. With the activity
 * constructor, the address found for the location is written to the activity's place text and
 * locationInfo and passed to applyReverseGeocodeResult; an empty result goes to
 * AppUtils.reverseGeocode, whose answer reaches the same method through AddressCallback. With the
 * callback constructor, the activity and location fields stay null and only the address list is
 * used.
 */
package mobi.calrono.app.systemapps.attendance;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.AppUtils;

import org.json.JSONObject;

// Looks up the address of a location with the device geocoder and shows it;
// falls back to AppUtils.reverseGeocode when no address is found.
// Built with a point and a GeocodeResultHandler instead, it looks up at most one address for the
// point in the background and hands the list to the callback on the UI thread.
public class ReverseGeocodeTask extends AsyncTask<Location, Void, JSONObject> {
    final AttendanceMainActivity activity;
    final Location location;

    private double latitude, longitude;
    private Context context;

    private GeocodeResultHandler callback;

    private List<Address> addresses = null;

    ReverseGeocodeTask(AttendanceMainActivity activity, Location location) {
        this.activity = activity;
        this.location = location;
    }

    public ReverseGeocodeTask(double latitude, double longitude,
                              Context context, GeocodeResultHandler callback){
        this.activity = null;
        this.location = null;
        this.latitude = latitude;
        this.longitude = longitude;
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected JSONObject doInBackground(Location... locations) {
        if (callback != null) {
            Geocoder geocoder;
            geocoder = new Geocoder(context, Locale.US);

            try {
                // A point at exactly 0,0 is not looked up, so the callback then receives null
                // addresses; a failed lookup also leaves them null.
                if(latitude != 0 || longitude != 0) {
                    addresses = geocoder.getFromLocation(latitude, longitude, 1);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
        Location location = locations[0];
        // The activity path uses the device locale, while the callback path asks for US-locale
        // addresses.
        return CalronoHelper.getAddress(new Geocoder(activity.getApplicationContext(), Locale.getDefault()),
                location.getLatitude(), location.getLongitude());
    }

    @Override
    protected void onPostExecute(JSONObject locationInfoJson) {
        super.onPostExecute(locationInfoJson);
        if (callback != null) {
            callback.onAddressesFound(addresses);
            return;
        }
        if (locationInfoJson != null && !locationInfoJson.optString("address").equals("")) {
            activity.locationTextView.setText(locationInfoJson.optString("address"));
            CalronoHelper.putSafe(activity.locationInfo, "address", locationInfoJson.optString("address"));
            activity.applyReverseGeocodeResult(locationInfoJson, location);
        } else {
            // The fallback passes this task to AddressCallback, which reads its activity and
            // location.
            AppUtils.reverseGeocode(activity.getApplicationContext(), location.getLatitude(), location.getLongitude(),
                    new AddressCallback(this));
        }

    }

}
