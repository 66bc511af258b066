/*
 * Turns attendance events into tracking points and records the matching tracking state for an
 * account. Each recorder builds its point through TrackingHelper.buildTrackingPointJson with
 * source "attendance", activity "stationary" and the current network state, then saves the
 * tracking state with a formatted timestamp. recordCheckOut always does this. startTracking and
 * endTracking do it only when shouldTrack allows, and otherwise return null. findTripMeterAccount
 * is separate: it scans the cached account list for an account being tracked in trip-meter mode.
 */
package mobi.calrono.app.systemapps.attendance2;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.appsv2.TrackingService;
import mobi.calrono.appsv2.TrackingHelper;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONObject;

public class AttendanceTracker {

    private static final String tripMeterSaveUrl = AppConstants.baseUrl + "trip-meter/save-check-points/";
    private static final String tripMeterTripsUrl = AppConstants.baseUrl + "trip-meter/trips/";


    /**
     * Returns the first cached account that is being tracked with type "trip_meter", as a new
     * object holding only its id and name. It returns null when no account list is cached or no
     * account matches.
     */
    public static JSONObject findTripMeterAccount(Context context) {
        JSONArray accounts = CacheStore.getJsonArray(context, "accountDetails");
        if (accounts == null) {
            return null;
        }
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.optJSONObject(i);
            String accountId = account.optString("accountId");
            if (TrackingHelper.isTracking(context, accountId)) {
                if (TrackingHelper.getTrackingType(context, accountId).equals("trip_meter")) {
                    JSONObject accountObj = new JSONObject();
                    CalronoHelper.putSafe(accountObj, "accountId", accountId);
                    CalronoHelper.putSafe(accountObj, "accountName", account.optString("name", null));
                    return accountObj;
                }
            }
        }
        return null;
    }


    /**
     * Because && binds tighter than ||, this reads as (trip tracking enabled and no other account
     * tracked) or trip meter enabled. For example, an account with trip meter enabled is tracked
     * even while another account is being tracked.
     */
    private static boolean shouldTrack(String accountId, Context context) {
        return CalronoHelper.isTripTrackingEnabled(accountId, context) &&  !TrackingHelper.isTrackingOtherAccount(context, accountId)  || CalronoHelper.hasTripMeterEnabled(accountId,context);
    }

    /**
     * Unlike endTracking, this is not gated by shouldTrack: it always builds a "checkin.stop"
     * point and marks tracking as stopped.
     */
    public static JSONObject recordCheckOut(Location location, Context context, String accountId) {
        String activity = "stationary";
        String type = "checkin.stop";
        String source = "attendance";
        boolean online = NetworkUtils.isNetworkConnected(context);
        JSONObject point = TrackingHelper.buildTrackingPointJson(location, type, online, activity, source, null, false, context);
        // Save tracking state with the current time
        String currentTime = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss").print(new DateTime());
        // The flag false records tracking as stopped; the time uses day-month-year order with a
        // 24-hour clock.
        TrackingHelper.saveTrackingState(accountId, context, false, currentTime, "attendance");
        return point;
    }

    public static JSONObject startTracking(Context context, Location location, String accountId) {
        JSONObject point = null;
        if (shouldTrack(accountId, context)) {
            // Any running TrackingService is stopped before the new start point is built and the
            // tracking state is saved as active.
            if (CalronoHelper.isServiceRunning(context, TrackingService.class)) {
                Intent serviceIntent = new Intent(context, TrackingService.class);
                context.stopService(serviceIntent);
            }
            String activity = "stationary";
            String type = "tracking.started";
            String source = "attendance";
            boolean online = NetworkUtils.isNetworkConnected(context);
            point = TrackingHelper.buildTrackingPointJson(location, type, online, activity, source, null, false, context);
            String currentTime = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss").print(new DateTime());
            TrackingHelper.saveTrackingState(accountId, context, true, currentTime, "attendance");
        }
        return point;
    }

    public static JSONObject endTracking(Location location, Context context, String accountId, boolean isAutoLogout) {
        JSONObject point = null;
        if (shouldTrack(accountId, context)) {
            String activity = "stationary";
            String type = "tracking.ended";
            String source = "attendance";
            boolean online = NetworkUtils.isNetworkConnected(context);
            point = TrackingHelper.buildTrackingPointJson(location, type, online, activity, source, null, false, context);
            // The key is added only for automatic logouts, so manual end points carry no
            // "is_auto_logout" field at all.
            if(isAutoLogout) {
                CalronoHelper.putSafe(point, "is_auto_logout", isAutoLogout);
            }
            String currentTime = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss").print(new DateTime());
            TrackingHelper.saveTrackingState(accountId, context, false, currentTime, "attendance");
        }
        return point;
    }


}
