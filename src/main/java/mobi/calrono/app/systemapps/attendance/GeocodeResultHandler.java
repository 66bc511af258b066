/*
 * Callback whose default handler ignores the given list of geocoded addresses.
 */
package mobi.calrono.app.systemapps.attendance;

import android.location.Address;

import java.util.List;

public class GeocodeResultHandler {
    public void onAddressesFound(List<Address> addresses) {}
}
