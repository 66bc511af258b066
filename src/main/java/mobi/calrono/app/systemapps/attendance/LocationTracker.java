/*
 * Gets device locations from the fused location provider and hands them to an
 * AttendanceLocationCallback. Each constructor stores its settings and calls checkPermissions,
 * which collects missing permissions only when an Activity was given, and may request them.
 * startLocationUpdates first reports play-services or permission problems through
 * onAttendanceChanged and stops there. Otherwise it builds the client, callback and request the
 * first time, then starts high-accuracy updates. Each result goes to handleNewLocation, which
 * accepts fixes under 500 m accuracy. It skips worse fixes until ten have been rejected, after
 * which it accepts every fix.
 */
package mobi.calrono.app.systemapps.attendance;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.appsv2.AttendanceLocationCallback;

import org.json.JSONObject;

public class LocationTracker {

    private Activity activity;
    private Context appContext;
    String userId;
    /**
     * Counts rejected inaccurate fixes. It is never reset, so once it reaches 10 every later fix
     * is accepted.
     */
    private int m_retryCount = 0;
    private AttendanceLocationCallback mListener;
    private String source;
    private LocationData locationData;
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback mLocationCallback;
    private LocationRequest mLocationRequest;
    /**
     * When true, updates are removed before the listener hears of the first accepted fix.
     */
    private boolean stopOnFirstFix;

    private int numUpdates = 0;
    /**
     * A value of 0 in either field leaves the request without an update cap or an expiry.
     */
    private long expirationMillis = 0;

    /**
     * Defaults to true, so constructors that do not take this flag request the permissions.
     */
    private boolean requestPermissions = true;

    /**
     * Filled only by checkPermissions, which each constructor calls once.
     */
    private ArrayList<String> permissionsToRequest = new ArrayList<>();

    public LocationTracker(
            Activity activity, AttendanceLocationCallback locationListener, String source,
            boolean stopOnFirstFix, String userId, boolean requestPermissions) {
        this.activity = activity;
        this.appContext = activity.getApplicationContext();
        this.mListener = locationListener;
        this.source = source;
        this.requestPermissions = requestPermissions;
        this.stopOnFirstFix = stopOnFirstFix;
        this.locationData = new LocationData();
        this.userId = userId;

        checkPermissions();
    }

    /**
     * Does nothing when activity is null, as in the two Context constructors, so
     * getPermissionsToRequest stays empty for them.
     */
    private void checkPermissions(){
        if(activity != null) {
            if (!activity.isFinishing()) {
                CalronoHelper.checkPlayServices(activity);
            }
            // Fine location is added only when neither fine nor coarse is granted; coarse alone is
            // enough to go on.
            if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            // Background location and activity recognition are needed only on Android 10 and
            // later, and only for the attendance screen or trip meter with trip tracking enabled.
            if (isTrackedSource() &&
                    CalronoHelper.isTripTrackingEnabled(userId, activity.getApplicationContext())) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if(ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                        permissionsToRequest.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                    }
                    if(ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACTIVITY_RECOGNITION)
                            != PackageManager.PERMISSION_GRANTED) {
                        permissionsToRequest.add(Manifest.permission.ACTIVITY_RECOGNITION);
                    }
                }
            }
            if(permissionsToRequest.size() > 0) {
                String[] permissions = new String[permissionsToRequest.size()];
                for ( int i = 0; i < permissionsToRequest.size(); i++ ) {
                    permissions[i] = permissionsToRequest.get(i);
                }
                if (requestPermissions) {
                    // The result arrives in the activity's onRequestPermissionsResult with request
                    // code 201, so the handler there must use the same code.
                    ActivityCompat.requestPermissions(activity, permissions, 201);
                }
            }
        }
    }

    /**
     * Same as the first constructor, but requestPermissions keeps its default of true.
     */
    public LocationTracker(
            Activity activity, AttendanceLocationCallback locationListener, String source,
            boolean stopOnFirstFix, String userId) {
        this.activity = activity;
        this.appContext = activity.getApplicationContext();
        this.mListener = locationListener;
        this.source = source;
        this.stopOnFirstFix = stopOnFirstFix;
        this.locationData = new LocationData();
        this.userId = userId;

        checkPermissions();
    }

    /**
     * Without an Activity, checkPermissions collects nothing; missing permissions surface only as
     * the "location_permissions" status in startLocationUpdates.
     */
    public LocationTracker(
            Context appContext, AttendanceLocationCallback locationListener, String source,
            boolean stopOnFirstFix, String userId) {
        this.appContext = appContext;
        this.mListener = locationListener;
        this.source = source;
        this.stopOnFirstFix = stopOnFirstFix;
        this.userId = userId;
        this.locationData = new LocationData();

        checkPermissions();
    }

    /**
     * Limits the session by count and time instead of stopOnFirstFix, which stays false. Example:
     * numUpdates 3 and expirationMillis 30000 end after three fixes or 30 s, whichever comes
     * first.
     */
    public LocationTracker(
            Context appContext, AttendanceLocationCallback locationListener, String source,
            int numUpdates, long expirationMillis, String userId) {
        this.appContext = appContext;
        this.mListener = locationListener;
        this.source = source;
        this.locationData = new LocationData();
        this.numUpdates = numUpdates;
        this.expirationMillis = expirationMillis;
        this.userId = userId;

        checkPermissions();
    }

    public ArrayList<String> getPermissionsToRequest() {
        return permissionsToRequest;
    }

    /**
     * Built once: every 4 s, no faster than every 2 s, high accuracy. The count and expiry are
     * applied only when positive.
     */
    private void createLocationRequest() {
        if(mLocationRequest == null) {
            mLocationRequest = LocationRequest.create();
            Log.d("calrono", "Created new LocationRequest #" + mLocationRequest);
            mLocationRequest.setFastestInterval(2000);
            mLocationRequest.setInterval(4000);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            if (numUpdates > 0) {
                mLocationRequest.setNumUpdates(numUpdates);
            }
            if (expirationMillis > 0) {
                mLocationRequest.setExpirationDuration(expirationMillis);
            }
        }
    }

    /**
     * Does nothing before the first start, because the client and callback are still null.
     */
    public void stopLocationUpdates() {
        if(mFusedLocationClient != null && mLocationCallback != null) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
    }

    /**
     * A status object with any entries means some check failed. The listener then receives it
     * through onAttendanceChanged and no updates are requested.
     */
    public void startLocationUpdates() {
        if(this.appContext != null){
            JSONObject status = new JSONObject();
            GoogleApiAvailability.getInstance();
            if(CalronoHelper.getPlayServicesStatus(this.appContext) !=
                    ConnectionResult.SUCCESS) {
                CalronoHelper.putSafe(status, "play_services", false);
            }
            if(ContextCompat.checkSelfPermission(this.appContext, Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this.appContext, Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                CalronoHelper.putSafe(status, "location_permissions", false);
            }

            if(status.length() > 0) {
                locationData.setStatus(status);
                mListener.onAttendanceChanged(locationData);
                return;
            }
        }
        // Builds the client and callback only when one of the three parts is missing, so repeated
        // starts reuse the same callback.
        if(mFusedLocationClient == null ||
                mLocationCallback == null || mLocationRequest == null) {
            setupLocationClient();
        }
        //noinspection MissingPermission
        mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback,
                Looper.myLooper());
    }

    /**
     * Reuses any existing client and callback. A null result is ignored, and otherwise only the
     * latest location in the batch is handled.
     */
    private void setupLocationClient(){
        if(mFusedLocationClient == null) {
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(appContext);
        }
        Log.d("calrono", "Created new FusedLocationClient #" + mFusedLocationClient);
        if(mLocationCallback == null) {
            mLocationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    super.onLocationResult(locationResult);

                    Log.d("calrono", "LocationHelper.mLocationCallback: source" + source);
                    if(locationResult != null) {
                        handleNewLocation(locationResult.getLastLocation());
                    }
                }
            };
        }
        createLocationRequest();
    }

    /**
     * Example: a 30 m fix is accepted, and an 800 m fix only adds one to the retry count. Once ten
     * fixes have been rejected, any fix is accepted. An accepted fix goes to onLocationChanged and
     * then, stored in locationData, to onAttendanceChanged. The Crashlytics log is written for
     * every fix accepted after at least five rejections.
     */
    private void handleNewLocation(Location location) {
        Log.v("calrono", "LocationHelper.handleNewLocation Source - " + source);

        Log.v("calrono", "LocationHelper.handleNewLocation");
        // Inaccurate fixes are skipped until the retry limit is reached
        if (location.getAccuracy() < 500 || m_retryCount >= 10) {
            if(this.stopOnFirstFix){
                stopLocationUpdates();
            }
            mListener.onLocationChanged(location);
            locationData.setLocation(location);
            mListener.onAttendanceChanged(locationData);
            if(m_retryCount >= 5) {
                FirebaseCrashlytics.getInstance().log("Retry Counter Exceeded");
            }
        } else {
            m_retryCount += 1;
        }
    }

    /**
     * Only the attendance screen and the trip meter ask for the extra background permissions.
     */
    private boolean isTrackedSource() {
        return source != null &&
                (source.equals("AttendanceMainActivity") || source.equals("trip_meter"));
    }
}
