/*
 * Listens to one LocationManager provider for a single usable fix, with a deadline. startLocating
 * schedules a timer task that unregisters after the given delay, then requests updates.
 * onLocationChanged drops fixes with accuracy of 100 m or worse until five have been dropped, then
 * unregisters, cancels the timer and passes the fix to the callback. A timeout, or a null fix,
 * ends listening without calling the callback.
 */
package mobi.calrono.appsv2;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.Toast;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import mobi.calrono.app.PermissionHelper;
import mobi.calrono.app.R;

import org.joda.time.DateTime;

public class TimedLocationListener implements LocationListener {

    private Context context;
    private LocationManager locationManager;
    private AttendanceLocationCallback callback;
    private int failureCount = 0;
    private String provider = LocationManager.NETWORK_PROVIDER;

    /**
     * One timer and one task per instance; with java.util.Timer, neither can be scheduled again
     * once cancelled, so each listener serves one attempt.
     */
    private final Timer timer = new Timer();
    private boolean timeoutScheduled = false;
    private TimerTask timeoutTask = new TimerTask() {
        @Override
        public void run() {
            stopListening();
        }
    };

    TimedLocationListener(Context context, AttendanceLocationCallback callback, String provider) {
        this.context = context;
        this.callback = callback;
        this.provider = provider;
    }

    private void stopListening() {
        if(locationManager != null){
            locationManager.removeUpdates(this);
        }
        timer.cancel();
        if(timeoutTask != null){
            timeoutTask.cancel();
        }
    }

    /**
     * A scheduling exception is printed and swallowed; startLocating then goes on and registers
     * without a deadline.
     */
    private void scheduleTimeout(long deltaMillis){
        try {
            timeoutScheduled = true;
            DateTime endDateTime = new DateTime().plus(deltaMillis);
            timer.schedule(timeoutTask, new Date(endDateTime.getMillis()));
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    void startLocating(long timeoutDelta) {
        // A second call does nothing, because the deadline flag stays set once scheduled.
        if(timeoutScheduled){
            return;
        }
        scheduleTimeout(timeoutDelta);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Clears any earlier registration of this listener before registering again.
        locationManager.removeUpdates(this);
        if (PermissionHelper.isLocationPermissionDenied(context)) {
            return;
        }
        // Updates at most every 100 ms with no minimum distance between them.
        locationManager.requestLocationUpdates(provider, 100, 0, this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // A null manager means startLocating has not reached the registration step, so the fix is
        // ignored.
        if (locationManager == null) {
            return;
        }
        if (location == null) {
            stopListening();
            return;
        }
        // For example, with fixes at 150 m the first five are dropped and the sixth is accepted.
        if (!(location.getAccuracy() < 100) && !(failureCount >= 5)) {
            failureCount += 1;
            return;

        }
        // Unregisters before the callback runs, so no second fix is delivered.
        stopListening();
        callback.onLocationChanged(location);
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String provider) {
        // The toast appears even before listening starts. Updates are then requested again on the
        // provider chosen in the constructor, not the one passed in.
        Toast.makeText(context, R.string.location_enabled, Toast.LENGTH_SHORT).show();
        if (locationManager == null || PermissionHelper.isLocationPermissionDenied(context)) {
            return;
        }
        locationManager.requestLocationUpdates(this.provider, 100, 0, this);
    }

    @Override
    public void onProviderDisabled(String provider) {

    }
}
