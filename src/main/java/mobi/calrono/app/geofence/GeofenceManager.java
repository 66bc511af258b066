/*
 * Collects circular geofences in memory and registers them with the Play services geofencing
 * client. Each registration carries a PendingIntent whose extras (account id, tracking type and
 * source) reach GeofenceTransitionsIntentService when a transition fires. Callers add geofences
 * first and then register. Registration does nothing without fine location permission or with an
 * empty list. Removal works by request id and, on success, clears the whole local list and records
 * a sandbox tracking point; on failure it records a failure point instead.
 */
package mobi.calrono.app.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.AppUtils;
import mobi.calrono.appsv2.TrackingHelper;

import org.joda.time.DateTime;

public class GeofenceManager {

    private Context context;
    private GeofencingClient geofencingClient;
    /**
     * Pending geofences: addGeofence appends, buildGeofencingRequest reads them all, and a
     * successful removeGeofences clears the list. Duplicate request ids are not checked here.
     */
    private ArrayList<Geofence> geofences;

    private PendingIntent createPendingIntent(String accountId, String trackingType, String source) {
        Intent intent = new Intent(context, GeofenceTransitionsIntentService.class);
        intent.putExtra("accountId", accountId);
        intent.putExtra("trackingType", trackingType);
        intent.putExtra("source", source);
        // The request code is derived from accountId, trackingType and source, so each combination
        // keeps its own PendingIntent and its own extras.
        int requestCode = Objects.hash(accountId, trackingType, source);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code and intent, so registering the same combination again refreshes that intent
        // rather than adding another.
        return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private GeofencingRequest buildGeofencingRequest() {
        GeofencingRequest.Builder request = new GeofencingRequest.Builder();
        // Every geofence collected so far goes into one request, so a second registerGeofences
        // call sends the earlier entries again unless they were cleared.
        request.addGeofences(this.geofences);
        return request.build();
    }

    /**
     * expirationDuration is in milliseconds, as the Geofence builder expects. transitionTypes is a
     * bitmask of Geofence transition constants, for example ENTER | EXIT.
     */
    public void addGeofence(String id, double lat, double lng, float radius, long
            expirationDuration, int transitionTypes) {
        Geofence.Builder geofenceBuilder =
                new Geofence.Builder()
                        .setRequestId(id)
                        .setCircularRegion(lat, lng, radius)
                        .setExpirationDuration(expirationDuration)
                        .setTransitionTypes(transitionTypes);
        Geofence geofence = geofenceBuilder.build();

        // The geofence is only stored locally; nothing reaches the client until registerGeofences
        // runs.
        this.geofences.add(geofence);
    }

    public void registerGeofences(String accountId, String trackingType, String source) {
        // Without fine location permission the method returns silently: the list stays as it is
        // and the completion listener is never called.
        if (androidx.core.content.ContextCompat.checkSelfPermission(context,
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // An empty list is skipped because GeofencingRequest.Builder refuses to build a request
        // with no geofences.
        if (geofences.isEmpty()) {
            return;
        }

        // The outcome of addGeofences arrives asynchronously at the listener given to the
        // constructor.
        geofencingClient.addGeofences(buildGeofencingRequest(), createPendingIntent(accountId, trackingType, source))
                .addOnCompleteListener(completionListener);
        AppUtils.showDebugToast(context, "Geofences are successfully added");
    }

    /**
     * Supplied by the caller at construction and attached to every addGeofences task.
     */
    private OnCompleteListener<Void> completionListener;

    public GeofenceManager(Context context, OnCompleteListener<Void> completionListener) {
        this.context = context;
        this.geofences = new ArrayList<>();
        this.completionListener = completionListener;
        this.geofencingClient = LocationServices.getGeofencingClient(context);
    }

    /**
     * requestIds names geofences already registered with the client. source and accountId only
     * label the debug toast and the tracking point.
     */
    public void removeGeofences(List<String> requestIds, String source, String accountId) {
        geofencingClient.removeGeofences(requestIds)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        String removedIds = "";
                        // Ids go into the log note only for a non-null list of fewer than 10
                        // entries, for example three ids give "a,b,c". Longer lists leave the id
                        // text empty.
                        if (requestIds != null && requestIds.size() < 10) {
                            removedIds = TextUtils.join(",", requestIds);
                        }
                        // Clears every locally held geofence, not just the removed ids.
                        geofences.clear();
                        AppUtils.showDebugToast(context, "Geofences are successfully removed source: " + source);
                        // Joda's ISO timestamp is reformatted to yyyy-MM-dd HH:mm:ss. Speed and
                        // distance are passed as zero.
                        TrackingHelper.saveSandboxTrackingPoint(context, accountId, "Success", null, "Geofence removal - " +
                                        removedIds,
                                CalronoHelper.reformatDateStr(new DateTime().toString(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd HH:mm:ss"),
                                false, CalronoHelper.buildJson("speed", 0,
                                        "distance", 0), 0);
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                AppUtils.showDebugToast(context, "Failed to remove Geofences: " + source);
                TrackingHelper.saveSandboxTrackingPoint(context, accountId, "Failure", null, "Geofence removal",
                        CalronoHelper.reformatDateStr(new DateTime().toString(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd HH:mm:ss"),
                        false, CalronoHelper.buildJson("speed", 0,
                                "distance", 0), 0);
            }
        });
    }
}
