package mobi.calrono.appsv2;

import android.location.Address;
import android.location.Location;

import java.util.List;

/**
 * Receives a location together with the addresses found for it.
 */
public interface LocationAddressCallback {
    void onLocationResolved(Location location, List<Address> addresses);
}
