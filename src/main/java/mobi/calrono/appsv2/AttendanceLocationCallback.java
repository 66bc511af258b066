package mobi.calrono.appsv2;

import android.location.Location;

import mobi.calrono.app.systemapps.attendance.LocationData;

/**
 * Receives attendance updates and raw location changes.
 */
public interface AttendanceLocationCallback {
    void onAttendanceChanged(LocationData locationData);

    void onLocationChanged(Location location);
}
