/*
 * Gets one location fix from the fused location provider and passes it to an
 * AttendanceLocationCallback. A recent fix is kept in a static shared by all instances and reused
 * while fresh. Otherwise startLocationUpdates registers high-accuracy updates, and
 * handleNewLocation drops coarse fixes until a retry limit, then delivers one, caches it and
 * unregisters. The Activity constructor also checks Play Services and may prompt for permission;
 * the Context constructor does neither. stopLocationUpdates unregisters at any point and does
 * nothing before the client exists.
 */
package mobi.calrono.appsv2;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.joda.time.DateTime;
import org.joda.time.Seconds;

import mobi.calrono.app.helpers.CalronoHelper;

public class LocationHelper {
    /**
     * Request code for the location permission prompt.
     */
    private static int permissionRequestCode = 201;
    private Activity activity;
    private Context context;

    private Fragment fragment;
    private AttendanceLocationCallback callback;
    private String source;
    private LocationCallback locationCallback;
    private FusedLocationProviderClient fusedClient;
    private LocationRequest locationRequest;
    /**
     * Counts coarse fixes dropped by this instance.
     */
    private int retryCount = 0;
    /**
     * Static, so a fix obtained by one helper serves later helpers until it goes stale.
     */
    private static Location lastLocation = null;

    public LocationHelper(Activity activity, AttendanceLocationCallback callback, String source){
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.callback = callback;
        this.source = source;
        checkPermissions();
    }

    public LocationHelper(Context context, AttendanceLocationCallback callback, String source){
        this.context = context;
        this.callback = callback;
        this.source = source;
    }

    /**
     * A fix stays usable for 30 s when its speed is above 15 m/s and for 60 s otherwise. For
     * example, a fix 40 s old is used at 3 m/s but rejected at 20 m/s.
     */
    private static boolean isLastLocationValid(){
        if(lastLocation == null){
            return false;
        }
        DateTime locationTime = new DateTime(lastLocation.getTime());
        DateTime currentTime = new DateTime();
        int cooldownPeriod = lastLocation.getSpeed() > 15 ? 30:60;
        return Seconds.secondsBetween(locationTime, currentTime).getSeconds() <=  cooldownPeriod;
    }

    /**
     * Prompts only when fine and coarse are both denied, and then asks for fine location alone.
     */
    private void checkPermissions() {
        if (activity != null) {
            if (! activity.isFinishing()) {
                CalronoHelper.checkPlayServices(activity);
            }

            // If both ACCESS_FINE_LOCATION and ACCESS_COARSE_LOCATION are denied, then request permission
            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (fragment != null) {
                    fragment.requestPermissions(new String[]{ android.Manifest.permission.ACCESS_FINE_LOCATION }, permissionRequestCode);
                } else {
                    ActivityCompat.requestPermissions(activity, new String[]{ android.Manifest.permission.ACCESS_FINE_LOCATION }, permissionRequestCode);
                }
            }
        }
    }

    /**
     * Built once per instance: updates every 1000 ms, no faster than every 500 ms, at high
     * accuracy.
     */
    private void createLocationRequest() {
        if(locationRequest == null) {
            locationRequest = LocationRequest.create();
            Log.d("calrono","Created new LocationRequest #" + locationRequest);
            locationRequest.setFastestInterval(500);
            locationRequest.setInterval(1000);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }
    }

    private void handleNewLocation(Location location) {
        Log.v("calrono", "LocationHelper.handleNewLocation");
        // A fix is accepted when its accuracy is under 500 m or five fixes have already been
        // dropped. For example, five fixes at 800 m raise retryCount from 0 to 5 and are dropped,
        // and the sixth is delivered whatever its accuracy.
        if (!(location.getAccuracy() < 500) && !(retryCount >= 5)) {
            retryCount += 1;
            return;
        }
        activity = null;
        callback.onLocationChanged(location);
        lastLocation = location;
        stopLocationUpdates();
        if (retryCount >= 5) FirebaseCrashlytics.getInstance().log("Retry Counter Exceeded");
    }

    public static Location getLastKnownLocation(){
        if(isLastLocationValid()){
            return lastLocation;
        }
        else
            return null;
    }

    private boolean hasLocationPermission() {
        // True if either ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION is granted.
        return ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public void startLocationUpdates() {
        Log.d("calrono", "LocationHelper.initLocationRetrieval() called on LocationHelper Instance #" + this);

        // A fresh cached fix is delivered at once, without creating a client or registering for
        // updates.
        Location lastKnownLocation = getLastKnownLocation();
        if(lastKnownLocation != null) {
            Log.d("calrono","last known location, VALID");
            activity = null;
            callback.onLocationChanged(lastKnownLocation);
            stopLocationUpdates();
            return;
        }

        // Removes any earlier registration first, so the same callback is never registered twice.
        stopLocationUpdates();
        // The client and its callback are created together once per instance and reused on later
        // calls.
        if(fusedClient == null) {
            fusedClient = LocationServices.getFusedLocationProviderClient(context);

            Log.d("calrono", "Created new FusedLocationClient #" + fusedClient);
            locationCallback = new LocationCallback()  {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    super.onLocationResult(locationResult);
                    Log.d("calrono", "LocationHelper.mLocationCallback: source" + source);
                    if (locationResult != null) {
                        handleNewLocation(locationResult.getLastLocation());
                    }
                }
            };
        }
        // Without permission this returns quietly, and the callback is never called.
        if(!hasLocationPermission()) return;
        createLocationRequest();

        // Looper.myLooper() makes results arrive on the calling thread's looper.
        fusedClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
    }

    public void stopLocationUpdates() {
        if (fusedClient != null && locationCallback != null) {
            fusedClient.removeLocationUpdates(locationCallback);
        }
    }


}
