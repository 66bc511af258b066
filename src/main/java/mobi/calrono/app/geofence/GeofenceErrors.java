/*
 * Turns geofencing failures into text from the app's string resources. A status code goes through
 * a switch, and an exception that carries a status code is sent to that same switch.
 */
package mobi.calrono.app.geofence;

import android.content.Context;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.GeofenceStatusCodes;

import mobi.calrono.app.R;

/**
 * Readable text for the error codes of the geofencing API.
 */
public class GeofenceErrors {

    /**
     * Three known codes each get their own string. Any other code, including a success code, falls
     * to the unknown-error string formatted with the code itself.
     */
    public static String getErrorString(Context context, int errorCode) {
        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return context.getString(R.string.geofence_not_available);
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return context.getString(R.string.geofence_too_many_geofences);
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return context.getString(R.string.geofence_too_many_pending_intents);
            default:
                return context.getString(R.string.geofence_unknown_error, errorCode);
        }
    }

    // A failed task's exception: an ApiException carries the status code, anything else its message
    public static String getErrorString(Context context, Exception e) {
        if (e instanceof ApiException) {
            return getErrorString(context, ((ApiException) e).getStatusCode());
        }
        // A null exception formats the unknown-error string with -1 in place of a status code.
        return e != null ? e.getMessage() : context.getString(R.string.geofence_unknown_error, -1);
    }
}
