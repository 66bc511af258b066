/*
 * Receives geofence transition intents from Play services on a worker thread and routes each one
 * by the source extra set when the geofences were registered. For the sources startAttendance and
 * checkIn it saves a location record with action geofenceEntry or geofenceExit, under tracking
 * type attendance or check. Any other source logs a sandbox point and stores a visit built from
 * the event. On exit it also removes the geofence. It then either restarts tracking or broadcasts
 * that a geofence fired.
 */
package mobi.calrono.app.geofence;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.Collections;
import java.util.Date;

import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.appsv2.TrackingHelper;

import org.json.JSONObject;

public class GeofenceTransitionsIntentService extends IntentService {

    /**
     * Used as the log tag and as the caller name passed to startTrackingService.
     */
    static final String CLASS_NAME = "GeofenceTransitionsIS";

    public GeofenceTransitionsIntentService() {
        super("GeofenceTransitionsIS");

    }

    /**
     * Any transition other than ENTER, including DWELL, is labelled Exit.
     */
    private void reportTransition(int transitionType, GeofencingEvent event, String trackingType, String accountId, String requestId) {


        String action_prefix = "geofence";
        String action_suffix;

        if (transitionType == Geofence.GEOFENCE_TRANSITION_ENTER) {
            action_suffix = "Entry";
        } else {
            action_suffix = "Exit";
        }
        String action = action_prefix + action_suffix;
        Location location = event.getTriggeringLocation();
        Date dt = new Date();

        TrackingHelper.saveLocationRecord(this.getApplicationContext(), trackingType, action, location, dt,
                "NA", accountId, requestId, false);

    }


    /**
     * The parameter order puts requestId before accountId here, the reverse of reportTransition.
     */
    private void handleTransition(int transitionType, GeofencingEvent event, String trackingType,
                                  String requestId, String accountId) {
        String dt_format = "yyyy-MM-dd HH:mm:ss";
        String dt = CalronoHelper.formatNow(dt_format);
        String action = (transitionType == Geofence.GEOFENCE_TRANSITION_ENTER) ? "Enter" : "Exit";
        TrackingHelper.saveSandboxTrackingPoint(this, accountId, action, event.getTriggeringLocation(), "Geofence Triggered", dt, false,
                CalronoHelper.buildJson("speed", 0,
                        "distance", 0), 0);

        // An ENTER event is built with INSERT and every other transition with UPDATE. The current
        // network state is passed in as well.
        JSONObject geofenceObj = TrackingHelper.buildGeofenceEventJson
                (trackingType, "arrival_time", event.getTriggeringLocation(), requestId,
                        (transitionType == Geofence.GEOFENCE_TRANSITION_ENTER) ? "INSERT" : "UPDATE",
                        NetworkUtils.isNetworkConnected(getApplicationContext()), getApplicationContext());


        AppDatabase dbHelper = AppDatabase.getInstance(this);

        dbHelper.insertVisit(geofenceObj, accountId);

        // Only EXIT removes the geofence. ENTER leaves it registered so that its exit can still be
        // reported.
        if (transitionType == Geofence.GEOFENCE_TRANSITION_EXIT) {
            //remove this particular geofence
            TrackingHelper.removeGeofences(getApplicationContext(), Collections.singletonList(requestId), accountId);

        }


        // Tracking restarts here when the account allows it. Otherwise listeners are told through
        // the "mobi.calrono.geofence_triggered" broadcast.
        if (TrackingHelper.canStartTracking(accountId, this)) {
            SharedPreferences trackingPrefsJson = TrackingHelper.getTrackingPrefs(accountId, this);
            TrackingHelper.startTrackingService(this, TrackingHelper.readTrackingDetails(trackingPrefsJson), CLASS_NAME);
        } else {
            Intent intent = new Intent();
            intent.setAction("mobi.calrono.geofence_triggered");
            sendBroadcast(intent);
        }


    }

    /**
     * Handles incoming intents.
     *
     * @param intent sent by Location Services. This Intent is provided to Location
     *               Services (inside a PendingIntent) when addGeofences() is called.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        GeofencingEvent event = GeofencingEvent.fromIntent(intent);

        // fromIntent returns null for an intent that carries no geofencing data, so such intents
        // are ignored.
        if (event == null) {
            return;
        }
        // Errors are only logged, using text from GeofenceErrors; no record is saved.
        if (event.hasError()) {
            String errorMessage = GeofenceErrors.getErrorString(this,
                    event.getErrorCode());
            Log.e(CLASS_NAME, errorMessage);
            return;
        }

        int geofenceTransition = event.getGeofenceTransition();
        String accountId = intent.getStringExtra("accountId");
        String trackingType = intent.getStringExtra("trackingType");
        String source = intent.getStringExtra("source");

        // Only the first triggering geofence is handled; any others fired by the same event are
        // ignored.
        String requestId = event.getTriggeringGeofences().get(0).getRequestId();


        // source is the extra set by GeofenceManager.createPendingIntent when these geofences were
        // registered.
        switch (source) {

            case "startAttendance":
                reportTransition(geofenceTransition, event, "attendance", accountId, requestId);
                break;
            case "checkIn":
                reportTransition(geofenceTransition, event, "check", accountId, requestId);
                break;
            default:
                handleTransition(geofenceTransition, event, trackingType, requestId, accountId);

        }
    }

}
