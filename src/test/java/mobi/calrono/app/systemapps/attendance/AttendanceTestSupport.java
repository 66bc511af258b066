package mobi.calrono.app.systemapps.attendance;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import mobi.calrono.app.SignedInMember;

import org.robolectric.shadows.ShadowChoreographer;
import org.json.JSONObject;

/** A signed-in member and a phone whose location and clock the attendance screens accept. */
public final class AttendanceTestSupport {

    private AttendanceTestSupport() {
    }

    /**
     * A member of a new organisation on the stand-in server, signed in on the app: the server's
     * users and tokens records and the app's cached account, as sign-in leaves them.
     */
    public static JSONObject signIn(Application app, String firstname, String managerId) throws Exception {
        // Frames come as the clock moves, so the screens' endless animations don't hold idle().
        ShadowChoreographer.setPaused(true);
        return SignedInMember.signIn(app, firstname, "manager", managerId == null ? "" : managerId, "is_manager", managerId == null);
    }

    public static JSONObject join(Application app, String account, String firstname, String managerId) throws Exception {
        return SignedInMember.join(app, account, firstname, "manager", managerId == null ? "" : managerId, "is_manager", managerId == null);
    }

    /** Location permission granted, GPS and network on in high accuracy, and automatic time. */
    public static void phoneReady(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 1);
        Settings.System.putInt(app.getContentResolver(), Settings.System.AUTO_TIME, 1);
        Settings.System.putInt(app.getContentResolver(), Settings.System.AUTO_TIME_ZONE, 1);
    }

    public static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(12);
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
