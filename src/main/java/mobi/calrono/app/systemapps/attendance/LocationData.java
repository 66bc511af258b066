/*
 * Holder passed to onAttendanceChanged. LocationTracker sets the status when play services or
 * location permission is missing, and sets the location when it accepts a fix.
 */
package mobi.calrono.app.systemapps.attendance;

import android.location.Location;

import org.json.JSONObject;

public class LocationData {
    private Location location;
    private JSONObject status;

    public JSONObject getStatus() {
        return status;
    }

    public Location getLocation() {
        return location;
    }

    public void setStatus(JSONObject status) {
        this.status = status;
    }

    public void setLocation(Location location) {
        this.location = location;
    }
}
