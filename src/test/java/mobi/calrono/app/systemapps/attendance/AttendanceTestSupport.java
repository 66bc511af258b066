package mobi.calrono.app.systemapps.attendance;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.Geofence;

import java.util.ArrayList;
import java.util.HashMap;

import backend.StubServer;

import mobi.calrono.app.SignedInMember;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.geofence.GeofenceTransitionsIntentService;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.appsv2.TrackingService;

import org.robolectric.shadows.ShadowChoreographer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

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

    /** The organisation tracks its members: the trip meter app is on the phone and the workday profile has tracking on. */
    public static void trackingOn(Application app, String account) {
        HashMap<String, String> tripMeter = new HashMap<>();
        tripMeter.put("_id", "trip_meter");
        tripMeter.put("metaData", StubServer.json("app_code", "trip_meter").toString());
        AppDatabase.getInstance(app).saveAppMetaData(tripMeter, account);
        CacheStore.put(app, "workdayProfiles_" + account, new JSONArray().put(StubServer.json("tracking", StubServer.json("enabled", true))));
    }

    /** The phone restarts: true when BOOT_COMPLETED has the app start its tracking service again. */
    public static boolean tracksAfterReboot(Application app) {
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        return started != null && started.getComponent().getClassName().equals(TrackingService.class.getName());
    }

    public static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(12);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * Leaving a geofence: what Location Services sends through the PendingIntent that
     * GeofenceManager registered for the source, handled by the app's transition service.
     */
    public static void geofenceExit(Application app, String account, String source, String geofenceId, double latitude, double longitude) throws Exception {
        Geofence fence = new Geofence.Builder().setRequestId(geofenceId).setCircularRegion(latitude, longitude, 130)
                .setExpirationDuration(43200000L).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT).build();
        ArrayList<byte[]> triggering = new ArrayList<>();
        triggering.add(SafeParcelableSerializer.serializeToBytes((SafeParcelable) fence));
        Intent transition = new Intent(app, GeofenceTransitionsIntentService.class)
                .putExtra("accountId", account).putExtra("trackingType", "attendance").putExtra("source", source)
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_EXIT)
                .putExtra("com.google.android.location.intent.extra.geofence_list", triggering)
                .putExtra("com.google.android.location.intent.extra.triggering_location", fix(latitude, longitude));
        // Run on this thread, as the IntentService's worker thread would (onHandleIntent is protected).
        java.lang.reflect.Method handle = GeofenceTransitionsIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(Robolectric.buildService(GeofenceTransitionsIntentService.class, transition).create().get(), transition);
    }
}
