package mobi.calrono.app.systemapps.attendance;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Looks up at most one address for a point in the background and hands the list to the callback on
 * the UI thread.
 */
public class ReverseGeocodeTask extends AsyncTask<Void, Void, List<Address>> {

    private double latitude, longitude;
    private Context context;

    private GeocodeResultHandler callback;

    private List<Address> addresses = null;

    public ReverseGeocodeTask(double latitude, double longitude,
                              Context context, GeocodeResultHandler callback){
        this.latitude = latitude;
        this.longitude = longitude;
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected List<Address> doInBackground(Void... voids) {
        Geocoder geocoder;
        geocoder = new Geocoder(context, Locale.US);

        try {
            // The point (0, 0) counts as no location and skips the lookup. That case and an
            // IOException both give the callback null.
            if(latitude != 0 || longitude != 0) {
                addresses = geocoder.getFromLocation(latitude, longitude, 1);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return addresses;
    }

    @Override
    protected void onPostExecute(List<Address> addresses) {
        super.onPostExecute(addresses);

        callback.onAddressesFound(addresses);
    }
}
