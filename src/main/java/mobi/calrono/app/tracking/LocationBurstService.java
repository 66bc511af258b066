/*
 * Runs a short foreground location burst for a linked record. Each start command reads the source,
 * linked type, linked id and account from the intent, cancels any earlier tracker and timer, and
 * starts a LocationTracker. Every fix becomes a check-in JSON that is inserted into the
 * AppDatabase under a fresh temp_id. After ten fixes the tracker stops, the account's check-ins
 * are sent and the service stops itself. A five-minute handler timeout stops the burst if ten
 * fixes never arrive, and the extras fields are shared with the tracker callback.
 */
package mobi.calrono.app.tracking;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.Date;
import java.util.UUID;

import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.systemapps.attendance.LocationData;
import mobi.calrono.app.systemapps.attendance.LocationTracker;
import mobi.calrono.app.util.DateUtils2;
import mobi.calrono.appsv2.AttendanceLocationCallback;
import mobi.calrono.appsv2.TrackingHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationBurstService extends Service {
    private String source, linkedType, linkedId, accountId;
    private LocationTracker tracker;
    /**
     * Counts fixes stored since the service object was created; a later start command does not
     * reset it, so the tenth fix overall ends the burst.
     */
    private int hitCount = 0;
    private Handler handler;
    private JSONArray points = new JSONArray();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Removing pending callbacks keeps the timeout's stopBurst from running after the service
        // is destroyed.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (tracker != null) {
            tracker.stopLocationUpdates();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        source = intent.getStringExtra("source");
        linkedType = intent.getStringExtra("type");
        linkedId = intent.getStringExtra("linkedId");
        accountId = intent.getStringExtra("accountId");

        // Stopping the previous tracker and clearing the old timer first means a repeated start
        // command leaves only one tracker and one timeout active.
        if (tracker != null) {
            tracker.stopLocationUpdates();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        // 5 * 60 * 1000L is 300000 ms, the same five minutes as the burst timeout below.
        tracker = new LocationTracker(getApplicationContext(), new AttendanceLocationCallback() {
            @Override
            public void onAttendanceChanged(LocationData locationData) {}

            @Override
            public void onLocationChanged(Location location) {
                Log.d("calrono", "Location hit count - " + hitCount);
                Date pointTime = new Date();
                JSONObject jsonObject = buildLocationJson(location, pointTime);
                // The row is stored with type "linked", a timestamp in yyyy-MM-dd HH:mm:ss form
                // and the point's own temp_id, so the database key matches the id inside the JSON.
                AppDatabase
                        .getInstance(getApplicationContext())
                        .insertCheckin(
                                jsonObject.toString(), "linked",
                                CalronoHelper.formatDate(pointTime,"yyyy-MM-dd HH:mm:ss"),
                                accountId, jsonObject.optString("temp_id")
                        );
                hitCount++;
                // Take 10 points and stop
                if (hitCount == 10) {
                    tracker.stopLocationUpdates();
                    // The tracker is stopped before sending, so no new point is inserted while the
                    // check-ins go out; the equality test means this runs once, on the tenth fix.
                    TrackingHelper.sendCheckIns(getApplicationContext(), accountId);
                    stopSelf();
                }
            }
        }, source, 16, 5 * 60 * 1000L, accountId);

        tracker.startLocationUpdates();

        // The handler binds to the looper of the calling thread, which for onStartCommand is the
        // main thread.
        handler = new Handler();
        Runnable r = this::stopBurst;
        handler.postDelayed(r, 5 * 60 * 1000L);

        // Promotes the service to foreground with notification id 1013 right after tracking
        // starts.
        startForeground(1013, buildNotification());

        // If the process is killed, the system restarts the service and redelivers the last
        // intent, so the extras read above are restored.
        return START_REDELIVER_INTENT;
    }

    private Notification buildNotification() {
        Intent notificationIntent = new Intent();
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later unless
        // FLAG_MUTABLE is given instead.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                                                                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.logo_large);
        String title = getString(R.string.calrono);
        String contentText = getString(R.string.feching_location);
        // On Android 8 and later a notification channel with this id must already exist, or the
        // notification is not shown.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "calrono_tracking_sticky_id");
        builder.setSmallIcon(R.drawable.logo_small);
        builder.setLargeIcon(bm);
        builder.setContentTitle(title);
        builder.setContentText(contentText);
        builder.setContentIntent(pendingIntent);
        return builder.build();
    }

    /**
     * The timeout path stops without sending check-ins, so points stored before it stay in the
     * database for a later send.
     */
    private void stopBurst() {
        tracker.stopLocationUpdates();
        this.stopSelf();
    }

    private JSONObject buildLocationJson(Location location, Date date)
    {
        // Coordinates go in longitude-then-latitude order, as in GeoJSON; put(double) throws
        // JSONException only for NaN or infinite values.
        JSONArray coordinates = new JSONArray();
        try {
            coordinates.put(location.getLongitude());
            coordinates.put(location.getLatitude());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject positionObj = new JSONObject();
        CalronoHelper.putSafe(positionObj, "coordinates", coordinates);
        JSONObject jsonObject = new JSONObject();
        CalronoHelper.putSafe(jsonObject, "location", positionObj);
        CalronoHelper.putSafe(jsonObject, "altitude", location.getAltitude());
        CalronoHelper.putSafe(jsonObject, "is_auto", Boolean.FALSE);
        CalronoHelper.putSafe(jsonObject, "speed", location.getSpeed());
        CalronoHelper.putSafe(jsonObject, "sub_type", "");
        // The "at" field uses dd-MM-yyyy HH:mm:ss.SSS, a different format from the database
        // timestamp written in the callback.
        CalronoHelper.putSafe(jsonObject, "at", DateUtils2.formatDate(date, "dd-MM-yyyy HH:mm:ss.SSS"));
        CalronoHelper.putSafe(jsonObject, "device", "android");
        CalronoHelper.putSafe(jsonObject, "type", "linked");
        CalronoHelper.putSafe(jsonObject, "linkedId", this.linkedId);
        CalronoHelper.putSafe(jsonObject, "linkedType", this.linkedType);
        CalronoHelper.putSafe(jsonObject, "accuracy", location.getAccuracy());
        // A random UUID per point is the key the callback passes to insertCheckin.
        CalronoHelper.putSafe(jsonObject, "temp_id", UUID.randomUUID().toString());
        CalronoHelper.putSafe(jsonObject, "time_zone", FeedViewUtils.getTimeZoneId());
        CalronoHelper.putSafe(jsonObject, "online", NetworkUtils.isOnline(getApplicationContext()));
        CalronoHelper.putSafe(jsonObject, "device", "android");
        CalronoHelper.putSafe(jsonObject, "location_provider", location.getProvider());

        // The speed and vertical accuracy getters only exist from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CalronoHelper.putSafe(jsonObject, "speed_accuracy",location.getSpeedAccuracyMetersPerSecond());
            CalronoHelper.putSafe(jsonObject, "vertical_accuracy", location.getVerticalAccuracyMeters());
        }

        return jsonObject;
    }
}
