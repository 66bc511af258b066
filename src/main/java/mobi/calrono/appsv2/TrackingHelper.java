/*
 * Keeps per-account tracking state in SharedPreferences files named "trackingDetails_" plus the
 * account id, and uses it to decide whether TrackingService may start and to start it. Builds JSON
 * records for check-ins, tracking points, geofence events and location payloads, and stores them
 * through AppDatabase. Queued check-ins, tracking points and visit locations are uploaded as one
 * multipart "bulkData" form field, and local rows are deleted or marked only after the server
 * reports success. Tracking-point upload progress lives in a separate "sendingTrackingPointsSP_"
 * prefs file: it is set running before each send and reset on every outcome. The class also holds
 * platform helpers for alarms, permissions, reverse geocoding, map markers and a pulse animation.
 */
package mobi.calrono.appsv2;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.geofence.GeofenceManager;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.CommonHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.location.LocationEnabler;
import mobi.calrono.app.systemapps.attendance.Attnd;
import mobi.calrono.app.systemapps.tripmeter_v2.TrackingServiceStarterBR;
import mobi.calrono.app.util.BatteryOptimizationHelper;
import mobi.calrono.app.util.DateUtils2;
import mobi.calrono.app.util.AppUtils;
import mobi.calrono.app.network.Callback;
import mobi.calrono.app.network.ApiService;
import mobi.calrono.app.network.RetrofitFactory;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackingHelper {

    /**
     * Shared completion listener handed to every GeofenceManager built here, both for removal and
     * for registration. It only logs, so a failed geofence task is not reported back to any
     * caller.
     */
    private static OnCompleteListener<Void> geofenceCallback = new OnCompleteListener<Void>() {
        @Override
        public void onComplete(Task<Void> task) {
            Log.d("fieldtrack", "Geofence added");
        }
    };

    /**
     * All four checks must pass: attendance tracking is not active for the account, trip tracking
     * is enabled, the stored "isTracking" flag is true, and TrackingService is not already
     * running. The last check keeps a second start request from reaching a live service.
     */
    public static boolean canStartTracking(String accountId, Context context) {
        return !Attnd.isAttendanceTracking(accountId, context)
                && CalronoHelper.isTripTrackingEnabled(accountId, context) && isTracking(context, accountId) && !CommonHelper.isServiceRunning(context, TrackingService.class);
    }

    /**
     * Scans the cached account list for any other account whose prefs have "isTracking" set, and
     * returns true at the first match. With exactly one account it returns false without reading
     * any prefs. An empty list skips the loop and also returns false.
     */
    public static boolean isTrackingOtherAccount(Context context, String currentAccountId) {
        JSONArray accounts = CacheStore.getJsonArray(context, "accountDetails");

        if (accounts.length() == 1)
            return false;

        for (int i = 0; i < accounts.length(); i++) {
            JSONObject accountJo = accounts.optJSONObject(i);
            String accountId = accountJo.optString("accountId");
            if(!accountId.equals(currentAccountId)) {
                SharedPreferences sp_tracking = context.getSharedPreferences("trackingDetails_" + accountId, Context.MODE_PRIVATE);
                boolean isTracking = sp_tracking.getBoolean("isTracking", false);
                if(isTracking) {
                    Log.d("TrackingRunningAlready", "Account - " + accountJo.toString());
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same prefs file that isTracking, saveTrackingState and setTrackingFlag read and write;
     * callers pass it on to readTrackingDetails.
     */
    public static SharedPreferences getTrackingPrefs(String accountId, Context context) {
        return context.getSharedPreferences("trackingDetails_" + accountId, Context.MODE_PRIVATE);
    }

    /**
     * Defaults to false when the account has never saved a tracking state.
     */
    public static boolean isTracking(Context context, String accountId) {
        SharedPreferences sp_tracking = context.getSharedPreferences("trackingDetails_" + accountId, Context.MODE_PRIVATE);
        boolean isTracking = sp_tracking.getBoolean("isTracking", false);
        return isTracking;
    }

    /**
     * Writes four keys in one apply(), which is asynchronous. Other keys already in the file, such
     * as flags written by setTrackingFlag, are kept.
     */
    public static void saveTrackingState(String accountId, Context context, boolean isTracking, String trip_date, String trackingTyoe) {
        context.getSharedPreferences("trackingDetails_" + accountId,
                Context.MODE_PRIVATE)
                .edit()
                .putBoolean("isTracking", isTracking)
                .putString("accountId", accountId)
                .putString("trip_date", trip_date)
                .putString("trackingType", trackingTyoe)
                .apply();
    }

    /**
     * Stores any boolean under a caller-chosen key in the account's tracking prefs. Passing
     * "isTracking" here changes what isTracking and canStartTracking see.
     */
    public static void setTrackingFlag(String accountId, Context context, String key, boolean value) {
        context.getSharedPreferences("trackingDetails_" + accountId, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(key, value)
                .apply();
    }

    /**
     * Returns null and starts nothing unless fine location permission is granted and trip tracking
     * is enabled for the account. Extras copied from accountInfo fall back to empty strings when a
     * key is missing.
     */
    public static ComponentName startTrackingService(Context context, JSONObject accountInfo, String source) {
        Log.v("fieldtrack", "Starting service" + accountInfo.toString());
        Log.v("fieldtrack", "Location Access available -- " + (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED));
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && CalronoHelper.isTripTrackingEnabled(accountInfo.optString("accountId"), context)) {
            Intent intent = new Intent(context, TrackingService.class);
            intent.putExtra("source", source);
            intent.putExtra("accountId", accountInfo.optString("accountId"));
            intent.putExtra("event", accountInfo.optString("event"));
            intent.putExtra("trackingType", accountInfo.optString("trackingType"));
            // From Android O the service must be started as a foreground service, and the platform
            // then expects it to call startForeground shortly after it starts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return context.startForegroundService(intent);
            } else {
                return context.startService(intent);
            }
        }
        return null;
    }

    public static void saveSandboxTrackingPoint(Context context, String accountId, String userId, Location location, String payload, String time_zone, boolean online, JSONObject accuracy, int payloadSize) {
        // Raw points are kept only when the configured base URL equals this one fixed value; with
        // any other base URL the call does nothing.
        if (AppConstants.baseUrl.equals("https://sandconsole.example/")) {
            AppDatabase.getInstance(context).insertTripMeterRawData(payload, location, accountId, userId, time_zone, online, payloadSize, accuracy);
        }
    }

    /**
     * When automatic network time is off, only a note is stored and no check-in is built or sent.
     * In both branches queued tracking points are still sent at the end.
     */
    public static void saveCheckIn(final Context context, final JSONObject checkIn, String accountId) {
        if (!CalronoHelper.isAutoTimeEnabled(context))
            AppDatabase.getInstance(context).storeExtraInfo(context.getString(R.string.network_time_disabled), BatteryOptimizationHelper.getNowTimestamp());
        else {
            // This temp_id is written into the JSON and also passed as the row key to
            // insertCheckin, so a server result can later be matched to the local row.
            String temp_id = UUID.randomUUID().toString();
            Date nowDate = new Date();

            JSONObject checkInObject = buildCheckInJson(context, checkIn, nowDate, temp_id);

            // Save checkIn record
            AppDatabase.getInstance(context).insertCheckin(checkInObject.toString(),
                    checkInObject.optString("type"),
                    CommonHelper.formatDate(nowDate, "yyyy-MM-dd HH:mm:ss"),
                    accountId,
                    temp_id);

            //** Trip Meter
            JSONObject checkInStopObject = null;
            // A trip-meter stop record is added only when the account already has a stored
            // trip_meter record. Otherwise only the check-in itself is saved.
            if (AppUtils.hasStoredRecord(accountId, context, "trip_meter"))
                checkInStopObject = buildCheckInStopJson(context, checkIn, nowDate);

            // Save trip meter records
            if (checkInStopObject != null)
                AppDatabase.getInstance(context).insertContinuousTracking(checkInStopObject, checkInStopObject.optString("temp_id"), accountId);

            // Sends every unsynced check-in for the account, including the one just inserted.
            sendCheckIns(context, accountId);
        }
        sendTrackingPoints(context, accountId);
    }

    /**
     * Coordinates are stored as [longitude, latitude], parsed from the string fields "lon" and
     * "lat" of the received check-in.
     */
    private static JSONObject buildCheckInJson(Context context, JSONObject checkIn, Date nowDate, String temp_id) {
        // Re-structuring received checkin json
        JSONObject location = new JSONObject();
        JSONArray coordinates = new JSONArray();
        try {
            // JSONArray.put(double) throws JSONException for NaN or infinite values; that case is
            // caught and the coordinate is skipped, leaving the array shorter.
            coordinates.put(Double.parseDouble(checkIn.optString("lon")));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            coordinates.put(Double.parseDouble(checkIn.optString("lat")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CommonHelper.putSafe(location, "coordinates", coordinates);

        // The "at" time is formatted through formatUtc, while the stop record and tracking points
        // use formatDate with the same pattern.
        JSONObject checkInObject = CommonHelper.buildJson(
                "type", "checkIn",
                "sub_type", "",
                "is_auto", false,
                "temp_id", temp_id,
                "time_zone", FeedViewUtils.getTimeZoneId(),
                "online", NetworkUtils.isOnline(context),
                "at", DateUtils2.formatUtc(nowDate, "dd-MM-yyyy HH:mm:ss.SSS"),
                "location", location
        );

        // isFromMockProvider exists only from API 18 (JELLY_BEAN_MR2), so the mock flag is copied
        // only on those versions. A mocked fix also logs a timestamped "mock_location" entry in
        // the extra-info table.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            CommonHelper.putSafe(checkInObject, "mock_location", checkIn.optBoolean("mock_location"));
            if (checkIn.optBoolean("mock_location"))
                AppDatabase.getInstance(context).storeExtraInfoWithData("mock_location", BatteryOptimizationHelper.getNowTimestamp(), "true");
        }

        // Copies the caller's creation_source object unchanged; it is null when the input lacks
        // one.
        CommonHelper.putSafe(checkInObject, "creation_source", checkIn.optJSONObject("creation_source"));
        return checkInObject;
    }

    /**
     * Builds a "checkin.stop" event of tracking type "customApp". Its activity starts as
     * "stationary" and becomes "flight" for high altitudes.
     */
    private static JSONObject buildCheckInStopJson(Context context, JSONObject checkIn, Date nowDate) {

        // Uses the same moment as the check-in row, so the check-in and its stop record carry
        // matching times.
        String at = DateUtils2.formatDate(nowDate, "dd-MM-yyyy HH:mm:ss.SSS");

        //** Trip Meter
        String temp_id = UUID.randomUUID().toString();
        JSONObject checkInStopJson = new JSONObject();
        CommonHelper.putSafe(checkInStopJson, "event", "checkin.stop");
        CommonHelper.putSafe(checkInStopJson, "trackingType", "customApp");
        String timeZone = FeedViewUtils.getTimeZoneId();
        CommonHelper.putSafe(checkInStopJson, "time_zone", timeZone);
        CommonHelper.putSafe(checkInStopJson, "at", at);
        CommonHelper.putSafe(checkInStopJson, "temp_id", temp_id);
        CommonHelper.putSafe(checkInStopJson, "activity", "stationary");
        CommonHelper.putSafe(checkInStopJson, "online", NetworkUtils.isOnline(context));

        // Location, altitude and mock fields are added only when a check-in object is given.
        if (checkIn != null) {
            JSONObject location = new JSONObject();
            JSONArray coordinates = new JSONArray();
            try {
                coordinates.put(Double.parseDouble(checkIn.optString("lon")));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                coordinates.put(Double.parseDouble(checkIn.optString("lat")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            CommonHelper.putSafe(location, "coordinates", coordinates);

            CommonHelper.putSafe(checkInStopJson, "location", location);
            // optDouble gives NaN when "altitude" is missing, and NaN never passes the flight
            // check below.
            CommonHelper.putSafe(checkInStopJson, "vertical_altitude", checkIn.optDouble("altitude"));

            // Flight mode detection
            if (checkIn.optDouble("altitude") > 5000.0) {
                CommonHelper.putSafe(checkInStopJson, "activity", "flight");
                FirebaseCrashlytics.getInstance().log("Flight mode detected");
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                CommonHelper.putSafe(checkInStopJson, "mock_location", checkIn.optBoolean("mock_location"));
                // The mock flag is written both at the top level and inside the location object.
                CommonHelper.putSafe(location, "mock_location", checkIn.optBoolean("mock_location"));
                if (checkIn.optBoolean("mock_location"))
                    AppDatabase.getInstance(context).storeExtraInfoWithData("mock_location", BatteryOptimizationHelper.getNowTimestamp(), "true");
            }
        }
        CommonHelper.putSafe(checkInStopJson, "creation_source", checkIn.optJSONObject("creation_source"));
        return checkInStopJson;
    }

    /**
     * Builds a fresh GeofenceManager per call, using the shared logging callback.
     */
    public static void removeGeofences(Context context, List<String> geofences, String accountId) {
        // Remove geo-fence
        GeofenceManager geofenceManager = new GeofenceManager(context, geofenceCallback);
        geofenceManager.removeGeofences(geofences, "Remove geofences", accountId);
    }

    /**
     * Stores a record that has already been built, under the caller's temp_id, in the same table
     * that sendTrackingPoints later reads from.
     */
    public static void storeCheckInObject(JSONObject check_in_start_record, String temp_id, Context context, String accountId) {
        AppDatabase.getInstance(context).insertContinuousTracking(check_in_start_record, temp_id, accountId);
    }

    /**
     * Walks the cached accounts in order and starts the service for the first account whose
     * tracking prefs are non-empty and pass canStartTracking. It returns right after that start,
     * so at most one account is started per call.
     */
    public static void startRemindersTracking(Context context) {
        JSONArray accountDetails = CacheStore.getAccountDetails(context);
        // Scan accounts & start tracking with account details
        for (int i = 0; i < accountDetails.length(); i++) {
            JSONObject accountJo = accountDetails.optJSONObject(i);
            String accountId = accountJo.optString("accountId");

            SharedPreferences sp_tracking = TrackingHelper.getTrackingPrefs(accountId, context);

            // An account with an empty tracking prefs file has never saved state, so it is skipped
            // without running the more costly canStartTracking checks.
            if (sp_tracking != null && sp_tracking.getAll().size() > 0) {
                if (TrackingHelper.canStartTracking(accountId, context)) {

                    // Get tracking details
                    JSONObject accountInfo = TrackingHelper.readTrackingDetails(sp_tracking);

                    TrackingHelper.startTrackingService(context, accountInfo, "reminders");
                    return;
                }
            }
        }
    }

    /**
     * Builds one tracking point. Location fields are added only for a non-null location. Address
     * handling has three cases: a null list gives "address" as an empty string, an empty list adds
     * no address key at all, and a non-empty list adds the full address fields.
     */
    public static JSONObject buildTrackingPointJson(Location location, String event, boolean online, String activity, String trackingType, List<Address> address, boolean isRemote, final Context context) {
        // Remote points are back-dated by 270000 ms. Example: a call at 10:00:00.000 gives an "at"
        // of 09:55:30.000.
        long currentTimeMillis = System.currentTimeMillis() - (isRemote ? 270000 : 0);
        String timeStamp = DateUtils2.formatDate(new Date(currentTimeMillis), "dd-MM-yyyy HH:mm:ss.SSS");
        String temp_id = UUID.randomUUID().toString();

        JSONObject trackingPoint = new JSONObject();
        CommonHelper.putSafe(trackingPoint, "event", event);
        CommonHelper.putSafe(trackingPoint, "trackingType", trackingType);
        CommonHelper.putSafe(trackingPoint, "time_zone", FeedViewUtils.getTimeZoneId());
        CommonHelper.putSafe(trackingPoint, "at", timeStamp);
        CommonHelper.putSafe(trackingPoint, "temp_id", temp_id);
        CommonHelper.putSafe(trackingPoint, "activity", activity);
        CommonHelper.putSafe(trackingPoint, "online", online);

        if (location != null) {
            JSONObject locationJson = new JSONObject();
            JSONArray coordinates = new JSONArray();
            try {
                // Longitude comes first, matching the coordinate order used by the check-in
                // builders.
                coordinates.put(location.getLongitude());
                coordinates.put(location.getLatitude());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            CommonHelper.putSafe(locationJson, "coordinates", coordinates);
            CommonHelper.putSafe(trackingPoint, "location", locationJson);
            CommonHelper.putSafe(trackingPoint, "accuracy", location.getAccuracy());
            CommonHelper.putSafe(trackingPoint, "speed", location.getSpeed());
            CommonHelper.putSafe(trackingPoint, "location_provider", location.getProvider());

            CommonHelper.putSafe(trackingPoint, "vertical_altitude", location.getAltitude());

            // Flight mode detection
            if (location.getAltitude() > 5000.0) {
                CommonHelper.putSafe(trackingPoint, "activity", "flight");
                FirebaseCrashlytics.getInstance().log("Flight mode detected");
            }

            // Mock detection needs API 18 or higher; on older devices neither mock field is
            // written.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                CommonHelper.putSafe(trackingPoint, "mock_location", location.isFromMockProvider());
                CommonHelper.putSafe(locationJson, "mock_location", location.isFromMockProvider());
                if (location.isFromMockProvider())
                    AppDatabase.getInstance(context).storeExtraInfoWithData("mock_location", BatteryOptimizationHelper.getNowTimestamp(), "true");
            }
        }

        if (address != null) {
            addAddressFields(address, trackingPoint);
        } else {
            CommonHelper.putSafe(trackingPoint, "address", "");
        }
        return trackingPoint;
    }

    /**
     * Wraps the queued points and extra data into the upload body. The tracking type is taken from
     * the first point only, and "attendance" is used when there are no points.
     */
    private static JSONObject buildBulkPayload(JSONArray sentPoints, JSONObject extraData, Context context, String accountId) {
        JSONObject payload = new JSONObject();
        if (sentPoints.length() > 0) {
            JSONObject first = sentPoints.optJSONObject(0);
            CommonHelper.putSafe(payload, "trackingType", first.optString("trackingType"));
        } else {
            sentPoints.put(1);
            CommonHelper.putSafe(payload, "trackingType", "attendance");
        }

        CommonHelper.putSafe(payload, "points", sentPoints);
        CommonHelper.putSafe(payload, "extras", extraData);
        CommonHelper.putSafe(payload, "userId", CommonHelper.getUserId(context, accountId));
        CommonHelper.putSafe(payload, "accountId", accountId);
        CommonHelper.putSafe(payload, "device", "android");

        // "appType" is "customApp" only when the trip meter is enabled for the account, and an
        // empty string otherwise.
        boolean hasTripMeterTracking = CalronoHelper.hasTripMeterEnabled(accountId, context);
        CommonHelper.putSafe(payload, "appType", hasTripMeterTracking ? "customApp" : "");
        return payload;
    }

    /**
     * Returns the value under the last key in the object's key iteration order. With no keys,
     * lastKey stays empty and optString of a missing key gives an empty string, which makes
     * handleSendResponse skip the extra-data delete.
     */
    private static String getLastValue(JSONObject extraData) {
        String lastKey = "";
        Iterator<String> keys = extraData.keys();
        while (keys.hasNext()) {
            lastKey = keys.next();
        }

        String lastValue = extraData.optString(lastKey);
        return lastValue;
    }

    /**
     * Runs only after a response with "success" true. It clears extra data up to lastValue,
     * deletes each point the server echoed back by temp_id, and resets the sending state.
     */
    private static void handleSendResponse(JSONObject response, String accountId, Context context, String lastValue) {
        //** Clean "extra data" table (ie, cache)
        AppDatabase db = AppDatabase.getInstance(context);
        // lastValue was read before the upload, so extra data added after that read is handled by
        // the delete call as the database defines it, not by this method.
        if (!lastValue.equals("")) {
            int deletedCount = db.deleteTripMeterExtraData(lastValue);
            if (deletedCount > 0) {
                Log.d("fieldtrack", "Deleted records - " + deletedCount);
            }
        }

        JSONArray result = response.optJSONArray("result");
        if (result != null && result.length() > 0) {
            //** If response is successful, then remove tracking points from local db
            for (int i = 0; i < result.length(); i++) {
                JSONObject record = result.optJSONObject(i);
                db.deleteContinuousTracking2(accountId, record.optString("temp_id"));
            }

            // The sending state is reset before any follow-up send, and that follow-up send sets
            // it to running again at once.
            setSendingState(accountId, context, false, new DateTime().toString());

            // Send continuous tracking points, as there were 100 records in the last sent
            if (result.length() == 100) {
                TrackingHelper.sendTrackingPoints(context, accountId);
            }
        } else {
            // No data in response.
            setSendingState(accountId, context, false, new DateTime().toString());
        }
    }


    /**
     * The last argument is stored as a timestamp string under "time", and the boolean under
     * "isStillRunning", in a prefs file separate from the tracking details.
     */
    private static void setSendingState(String accountId, Context context, boolean value, String toString) {
        context.getSharedPreferences("sendingTrackingPointsSP_" + accountId, Context.MODE_PRIVATE)
                .edit()
                .putString("time", toString)
                .putBoolean("isStillRunning", value)
                .apply();
    }

    /**
     * Acts only on "tracking.started" and "tracking.ended"; any other event value does nothing.
     */
    public static void handleTrackingEvent(Context context, JSONObject tracking_details, String accountId) {
        if (tracking_details.optString("event").equals("tracking.started")) {
            // Start details are fixed to tracking type "attendance" whatever the incoming type
            // was.
            JSONObject standardDetails = new JSONObject();
            CommonHelper.putSafe(standardDetails, "trackingType", "attendance");
            CommonHelper.putSafe(standardDetails, "accountId", accountId);
            CommonHelper.putSafe(standardDetails, "event", "tracking.started");
            // Start tracking service
            TrackingHelper.startTrackingService(context, standardDetails, "attendance");
        } else if (tracking_details.optString("event").equals("tracking.ended")) {
            // A running service is asked to stop itself through a broadcast action. Without a
            // running service, the alarm and activity-recognition updates are removed here
            // directly, since no service remains to clean them up.
            if (CommonHelper.isServiceRunning(context, TrackingService.class)) {
                context.sendBroadcast(new Intent().setAction("mobi.calrono.stop_tracking_service"));
            } else {
                // Cancel local alarm
                TrackingService.cancelAlarm(context, accountId);
                AppDatabase db = AppDatabase.getInstance(context);
                // Notes the logout time, converting the Joda timestamp into the "yyyy-MM-dd
                // HH:mm:ss" format used by the extra-info table.
                db.storeExtraInfo("Tracking was not running on Logout", CommonHelper.reformatDateStr(new DateTime().toString(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd HH:mm:ss"));
                // The PendingIntent comes from the same factory the service uses, so it matches
                // the one used to request activity updates.
                com.google.android.gms.location.ActivityRecognition.getClient(context).removeActivityUpdates(TrackingService.createActivityPendingIntent(context, accountId));
            }
            // Cleaning tracking data
            context.getSharedPreferences("tracking_data_" + accountId, Context.MODE_PRIVATE)
                    .edit()
                    .clear()
                    .apply();
        }
    }

    /**
     * Posts every unsynced check-in for the account in one request and returns at once; the work
     * finishes asynchronously.
     */
    public static void sendCheckIns(final Context context, final String accountId) {

        JSONObject payload = new JSONObject();
        Log.d("fieldtrack", "sending check-ins");

        JSONArray checkins = AppDatabase.getInstance(context).getUnsyncedCheckins(accountId);
        // Nothing is sent when there are no unsynced check-ins.
        if (checkins.length() > 0) {
            CommonHelper.putSafe(payload, "device", "android");
            CommonHelper.putSafe(payload, "checked_data", checkins);
            MultipartBody body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("bulkData", payload.toString()).build();

            RetrofitFactory.getInstance(context).create(ApiService.class).syncCheckIns(body).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onSuccess(ResponseBody responseBody) {
                    JSONObject response;
                    try {
                        // An unreadable or unparsable body becomes an empty object, so
                        // optBoolean("success") is false and nothing is marked synced.
                        response = CommonHelper.parseJson(responseBody.string());
                    } catch (Exception e) {
                        response = new JSONObject();
                    }

                    if (response.optBoolean("success")) {
                        // Only check-ins listed in the server's result are marked synced. On any
                        // error path nothing changes, so the rows are retried on the next call.
                        AppDatabase.getInstance(context).markCheckinsSynced(accountId, response.optJSONArray("result"));
                    }
                }

                @Override
                public void onNetworkError(IOException e) {
                }

                @Override
                public void onFailure(Throwable t) {
                }

                @Override
                public void onError(String message) {
                }
            });
        }
    }

    /**
     * Uploads all offline points plus trip-meter extra data for the account. Every path, including
     * the no-data case and each callback, ends by setting "isStillRunning" back to false.
     */
    public static void sendTrackingPoints(final Context context, final String accountId) {

        // Mark current time when sending points starts
        setSendingState(accountId, context, true, new DateTime().toString());

        AppDatabase db = AppDatabase.getInstance(context);
        JSONArray sentPoints = db.getOfflineTrackingData(accountId);
        JSONObject extraData = db.getTripMeterExtraData();

        // Captured before the request so the later cleanup deletes only extra data that existed
        // when this payload was built.
        final String lastValue = TrackingHelper.getLastValue(extraData);

        Log.v("Thread testing", "Sending tracking points...");
        // A request is made if either source has data; extra data alone is enough to trigger an
        // upload.
        if (sentPoints.length() > 0 || extraData.length() > 0) {
            final JSONObject payload = TrackingHelper.buildBulkPayload(sentPoints, extraData, context, accountId);

            MultipartBody body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("bulkData", payload.toString())
                    .build();

            RetrofitFactory.getInstance(context).create(ApiService.class).syncTrackingPoints(body).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onSuccess(ResponseBody responseBody) {
                    JSONObject response;
                    try {
                        response = CommonHelper.parseJson(responseBody.string());
                    } catch (Exception e) {
                        response = new JSONObject();
                    }

                    // A parsed response without "success" true is treated like a failure: points
                    // stay queued and only the state is reset.
                    if (response.optBoolean("success")) {
                        handleSendResponse(response, accountId, context, lastValue);
                    } else {
                        // Mark current time, when sending points fails
                        setSendingState(accountId, context, false, new DateTime().toString());
                    }
                }

                @Override
                public void onNetworkError(IOException e) {
                    setSendingState(accountId, context, false, new DateTime().toString());
                }

                @Override
                public void onFailure(Throwable t) {
                    setSendingState(accountId, context, false, new DateTime().toString());
                }


                @Override
                public void onError(String message) {
                    setSendingState(accountId, context, false, new DateTime().toString());
                }
            });
        } else {
            setSendingState(accountId, context, false, new DateTime().toString());
        }
    }

    /**
     * Copies latitude, longitude, accuracy, speed, altitude and time into a flat object that
     * jsonToLocation can read back. Provider, mock flag and bearing are not kept.
     */
    public static JSONObject locationToJson(Location location) {
        final JSONObject obj = new JSONObject();

        CommonHelper.putSafe(obj, "latitude", location.getLatitude());
        CommonHelper.putSafe(obj, "longitude", location.getLongitude());
        CommonHelper.putSafe(obj, "accuracy", location.getAccuracy());
        CommonHelper.putSafe(obj, "speed", location.getSpeed());
        CommonHelper.putSafe(obj, "vertical_altitude", location.getAltitude());
        CommonHelper.putSafe(obj, "time", location.getTime());

        return obj;
    }

    /**
     * The provider is always set to "fused", whatever the source location used. Missing numeric
     * keys come back as NaN from optDouble, and a missing time comes back as 0 from optLong.
     */
    public static Location jsonToLocation(JSONObject jsonLocation) {
        Location loc = new Location("fused");
        loc.setLatitude(jsonLocation.optDouble("latitude"));
        loc.setLongitude(jsonLocation.optDouble("longitude"));
        loc.setAccuracy((float) jsonLocation.optDouble("accuracy"));
        // Speed is read as a double, so its fraction is kept.
        loc.setSpeed((float) jsonLocation.optDouble("speed"));
        loc.setAltitude(jsonLocation.optDouble("vertical_altitude"));
        loc.setTime(jsonLocation.optLong("time"));
        return loc;
    }

    /**
     * Scales the view about its own centre from (fromX, fromY) to (toX, toY) while fading it from
     * opaque to clear. Both animations repeat forever, with each cycle lasting speed milliseconds.
     */
    public static void startPulseAnimation(View v, float fromX, float fromY, float toX, float toY, int speed) {
        // Clearing first stops a previous pulse, so repeated calls do not stack animations on the
        // view.
        v.clearAnimation();

        // false lets each child keep its own interpolator: the scale decelerates while the fade
        // uses the default.
        AnimationSet set = new AnimationSet(false);
        set.setFillAfter(true);
        Animation scale = new ScaleAnimation(fromX, toX, fromY, toY, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setInterpolator(new DecelerateInterpolator());
        scale.setDuration(speed);
        scale.setRepeatCount(Animation.INFINITE);
        set.addAnimation(scale);

        Animation alpha = new AlphaAnimation(1.0f, 0);
        alpha.setRepeatCount(Animation.INFINITE);
        alpha.setDuration(speed);
        set.addAnimation(alpha);

        v.startAnimation(set);
    }

    /**
     * Auto records have no real fix, so the coordinates are fixed at [0, 0] and is_auto is true.
     * waypointId is sent as "request_id".
     */
    public static JSONObject buildAutoCheckInJson(Context context, String type, String subType, Date nowDate, String temp_id, String address, String waypointId) {
        JSONObject location = new JSONObject();
        JSONArray coordinates = new JSONArray();
        coordinates.put(0);
        coordinates.put(0);
        CommonHelper.putSafe(location, "coordinates", coordinates);

        JSONObject checkInObject = CommonHelper.buildJson(
                "type", type,
                "sub_type", subType,
                "is_auto", true,
                "temp_id", temp_id,
                "time_zone", FeedViewUtils.getTimeZoneId(),
                "online", NetworkUtils.isOnline(context),
                "at", DateUtils2.formatUtc(nowDate, "dd-MM-yyyy HH:mm:ss.SSS"),
                "location", location,
                "address", address,
                "request_id", waypointId
        );

        return checkInObject;
    }

    /**
     * Manual counterpart of buildAutoCheckInJson: it takes coordinates, altitude, speed, accuracy
     * and provider from the given location, which must not be null.
     */
    public static JSONObject buildLocationPayload(Context context, String type, String subType, Location location, Date nowDate, String temp_id, String address, String waypointId) {
        JSONObject locationJson = new JSONObject();
        JSONArray coordinates = new JSONArray();
        try {
            coordinates.put(location.getLongitude());
            coordinates.put(location.getLatitude());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CommonHelper.putSafe(locationJson, "coordinates", coordinates);
        JSONObject checkInObject = CommonHelper.buildJson(
                "type", type,
                "sub_type", subType,
                "is_auto", false,
                "altitude", location.getAltitude(),
                "temp_id", temp_id,
                "speed", location.getSpeed(),
                "accuracy", location.getAccuracy(),
                "time_zone", FeedViewUtils.getTimeZoneId(),
                "online", NetworkUtils.isOnline(context),
                "at", DateUtils2.formatUtc(nowDate, "dd-MM-yyyy HH:mm:ss.SSS"),
                "location", locationJson,
                "location_provider", location.getProvider(),
                "address", address,
                "request_id", waypointId
        );

        // getVerticalAccuracyMeters and getSpeedAccuracyMetersPerSecond exist only from API 26, so
        // older devices send the record without these two fields.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //** Extra fields available only from O
            CommonHelper.putSafe(checkInObject, "vertical_accuracy", location.getVerticalAccuracyMeters());
            CommonHelper.putSafe(checkInObject, "speed_accuracy", location.getSpeedAccuracyMetersPerSecond());
        }

        // Unlike the tracking-point builder, the mock flag here is written only at the top level,
        // not inside the location object.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            //** Mock location detection
            CommonHelper.putSafe(checkInObject, "mock_location", location.isFromMockProvider());
            if (location.isFromMockProvider())
                AppDatabase.getInstance(context).storeExtraInfoWithData("mock_location", BatteryOptimizationHelper.getNowTimestamp(), "true");
        }
        return checkInObject;
    }

    /**
     * Saves to local db
     */
    public static void saveLocationRecord(Context context, String type, String subType, Location location, Date nowDate, String address, String accountId, String waypointId, boolean isAuto) {
        // Storing checkin
        String temp_id = UUID.randomUUID().toString();
        // isAuto picks the builder: true gives zeroed coordinates without reading location, and
        // false requires a non-null location.
        JSONObject checkInStartRecord;
        if (isAuto) {
            // Auto Check-in/ Check-out/ Sales call
            checkInStartRecord = buildAutoCheckInJson(context, type, subType, nowDate, temp_id, address, waypointId);
        } else {
            // Start Check-in / Check-out / Sales call
            checkInStartRecord = buildLocationPayload(context, type, subType, location, nowDate, temp_id, address, waypointId);

        }

         // The same temp_id is inside the JSON and used as the row key. The row is only stored
         // locally; sending it is left to a later sendCheckIns call.
         AppDatabase.getInstance(context).insertCheckin(checkInStartRecord.toString(),
                checkInStartRecord.optString("type"),
                CommonHelper.formatDate(nowDate, "yyyy-MM-dd HH:mm:ss"),
                accountId,
                temp_id);
    }

    /**
     * Builds the broadcast that starts the tracking-service starter receiver for an account.
     */
    public static PendingIntent getTrackingPendingIntent(Context context, String accountId) {
        Intent alarmIntent = new Intent(context, TrackingServiceStarterBR.class);
        alarmIntent.putExtra("accountId", accountId);
        // Lets the broadcast reach the app even when it is in the stopped state.
        alarmIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        int alarmId = 1011;
        // PendingIntents match on request code and intent, not on extras, so this one is shared by
        // all accounts. FLAG_UPDATE_CURRENT replaces the stored accountId with the one from the
        // latest call.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmId, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    /**
     * Cancels the starter alarm whose PendingIntent uses request code AppConstants.pageSize.
     */
    public static void cancelTrackingAlarm(Context context, String accountId) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, TrackingServiceStarterBR.class);
        intent.putExtra("accountId", accountId);
        //** should be unique
        int alarmId = AppConstants.pageSize;
        // Cancelling matches by request code and intent target; the accountId extra does not
        // affect which alarm is cancelled.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        alarmMgr.cancel(pendingIntent);
    }

    /**
     * Same as cancelTrackingAlarm but for request code 183; an alarm set with any other code is
     * left in place.
     */
    public static void cancelStarterAlarm(Context context, String accountId) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, TrackingServiceStarterBR.class);
        intent.putExtra("accountId", accountId);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 183, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        alarmMgr.cancel(pendingIntent);
    }

    /**
     * Renders a drawable resource at its intrinsic size into an ARGB_8888 bitmap for use as a map
     * marker. The drawable must have a positive intrinsic width and height for createBitmap to
     * succeed.
     */
    public static BitmapDescriptor getMarkerIcon(Context context, int drawable) {
        Drawable vectorDrawable = ContextCompat.getDrawable(context, drawable);
        vectorDrawable.setBounds(0, 0, vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    // True when both network and GPS providers are enabled, or when no location manager is available
    public static boolean isLocationProviderEnabled(Activity activity) {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (manager != null)
            return manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        else
            return true;

    }


    /**
     * Builds a geofence event record. The current time is written under both "at" and the
     * caller-supplied loggedType key, so a caller passing a key K gets K and "at" with the same
     * timestamp.
     */
    public static JSONObject buildGeofenceEventJson(String trackingType, String loggedType, Location location, String geoFenceId, String requestType, boolean isOnline, Context context) {
        String at = DateUtils2.formatDate(new Date(), "dd-MM-yyyy HH:mm:ss.SSS");
        String temp_id = UUID.randomUUID().toString();

        JSONObject geoFenceConfig = new JSONObject();
        CommonHelper.putSafe(geoFenceConfig, "trackingType", trackingType);
        String timeZone = FeedViewUtils.getTimeZoneId();
        CommonHelper.putSafe(geoFenceConfig, "time_zone", timeZone);
        CommonHelper.putSafe(geoFenceConfig, "at", at);
        CommonHelper.putSafe(geoFenceConfig, loggedType, at);
        CommonHelper.putSafe(geoFenceConfig, "requestType", requestType);
        CommonHelper.putSafe(geoFenceConfig, "temp_id", temp_id);
        CommonHelper.putSafe(geoFenceConfig, "geo_fence_id", geoFenceId);
        CommonHelper.putSafe(geoFenceConfig, "online", isOnline);

        JSONArray coordinates = new JSONArray();
        JSONObject locationJson = new JSONObject();
        // Coordinates go in longitude first, matching the other builders in this class.
        try {
            coordinates.put(location.getLongitude());
            coordinates.put(location.getLatitude());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //** Mock location detection
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // mock location check
            CommonHelper.putSafe(locationJson, "mock_location", location.isFromMockProvider());
            if (location.isFromMockProvider())
                AppDatabase.getInstance(context).storeExtraInfoWithData("mock_location", BatteryOptimizationHelper.getNowTimestamp(), "true");
        }

        CommonHelper.putSafe(locationJson, "coordinates", coordinates);
        CommonHelper.putSafe(locationJson, "speed", location.getSpeed());
        CommonHelper.putSafe(locationJson, "accuracy", location.getAccuracy());
        CommonHelper.putSafe(locationJson, "vertical_altitude", location.getAltitude());
        CommonHelper.putSafe(geoFenceConfig, "location", locationJson);
        return geoFenceConfig;
    }

    /**
     * Runs the geocoder off the main thread and hands the result to the callback on the main
     * thread. The callback receives null addresses when the coordinates are both 0.0 or the lookup
     * throws IOException.
     */
    public static void reverseGeocode(Context context, Location location, final LocationAddressCallback callback) {
        new AsyncTask<Location, Void, List<Address>>() {
            // Written in doInBackground and read in onPostExecute, so the callback gets back the
            // same location it asked about.
            Location lastLocation = null;

            @Override
            protected List<Address> doInBackground(Location... params) {
                lastLocation = params[0];
                List<Address> addresses = null;
                Double latitude = lastLocation.getLatitude();
                Double longitude = lastLocation.getLongitude();

                // Locale.US fixes the language of returned address text, whatever the device
                // locale.
                Geocoder geocoder = new Geocoder(context, Locale.US);
                try {
                    // A position of exactly (0.0, 0.0) is treated as no fix and not looked up,
                    // which matches the zeroed coordinates used by auto records.
                    if (latitude != 0.0 || longitude != 0.0)
                        addresses = geocoder.getFromLocation(latitude, longitude, 1);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return addresses;
            }

            @Override
            protected void onPostExecute(List<Address> addresses) {
                super.onPostExecute(addresses);
                // Notify callback
                callback.onLocationResolved(lastLocation, addresses);
            }
        }.execute(location);
    }

    /**
     * Returns true only when the network is connected, location is enabled and fine location is
     * already granted. Every other case shows a toast, a permission request (code 183) or a
     * location-settings prompt (code 102) and returns false, so the caller has to check again
     * after the user responds.
     */
    public static boolean checkLocationPermission(Activity activity) {
        if (!CommonHelper.isNetworkConnected(activity)) {
            Toast.makeText(activity, R.string.check_internet_conn, Toast.LENGTH_SHORT).show();
            return false;
        }

        if (CalronoHelper.isLocationEnabled(activity)) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 183);

            } else return true;
        } else {
            LocationEnabler enabler = new LocationEnabler(activity);
            enabler.checkLocationSettings(102);
        }
        return false;
    }

    /**
     * Returns the trip-meter app's "notif_text", or an empty string when the account has no
     * trip_meter metadata.
     */
    public static String getTripNotificationText(Context context, String accountId) {
        JSONObject meta = AppDatabase.getInstance(context).findAppMetaData("trip_meter", context, accountId);
        return meta != null ? meta.optString("notif_text") : "";
    }

    /**
     * Keeps at most one check-in geofence per account. The id stored in "checkIn_" prefs is
     * removed before a new id is saved, added and registered.
     */
    public static void registerCheckInGeofence(Context context, Location location, String accountId, String placeId) {
        String geoFenceId = UUID.randomUUID().toString();
        GeofenceManager geofenceManager = new GeofenceManager(context, TrackingHelper.geofenceCallback);
        SharedPreferences checkInSP = context.getSharedPreferences("checkIn_" + accountId, Context.MODE_PRIVATE);
        String geo_fence_id_prev = checkInSP.getString("geo_fence_id", null);
        // The removal needs the previous id, so it must run before that id is overwritten by the
        // put below.
        if (geo_fence_id_prev != null)
            geofenceManager.removeGeofences(Collections.singletonList(geo_fence_id_prev), "checkIn", accountId);
        checkInSP.edit().putString("geo_fence_id", geoFenceId)
                .apply();
        // Centres the geofence on the check-in location. The radius, duration and transition
        // values are passed to GeofenceManager as they stand.
        geofenceManager.addGeofence(geoFenceId, location.getLatitude(), location.getLongitude(), 500.0F, 64800000L, 3);
        // Registration happens after the geofence is added, so the newly added one is included in
        // this request.
        geofenceManager.registerGeofences(accountId, placeId, "checkIn");
    }

    /**
     * Uses only the first address. A null or empty list, or a null first entry, leaves requestJson
     * untouched. Null address lines and a null locality become empty strings in "address": lines
     * "A" and null with locality "C" give "A, , C".
     */
    static void addAddressFields(List<Address> address, JSONObject requestJson) {
        if (address == null || address.isEmpty())
            return;

        Address addr = address.get(0);
        if (addr == null)
            return;

        String addressLine = addr.getAddressLine(0);
        String addressLine1 = addr.getAddressLine(1);
        addressLine = addressLine == null ? "" : addressLine;
        addressLine1 = addressLine1 == null ? "" : addressLine1;
        String applicableAddress = addressLine + ", " + addressLine1 + ", " + (addr.getLocality() == null ? "" : addr.getLocality());

        CommonHelper.putSafe(requestJson, "address", applicableAddress);
        // These fields are copied as returned and may be null when the geocoder has no value for
        // them.
        CommonHelper.putSafe(requestJson, "state", addr.getAdminArea());
        CommonHelper.putSafe(requestJson, "country", addr.getCountryName());
        CommonHelper.putSafe(requestJson, "city", addr.getLocality());
        CommonHelper.putSafe(requestJson, "sub_loc", addr.getSubLocality());
        CommonHelper.putSafe(requestJson, "loc", addr.getLocality());
        String premise = addr.getPremises() != null ? addr.getPremises() : "";
        CommonHelper.putSafe(requestJson, "premise", premise);
        CommonHelper.putSafe(requestJson, "postal_code", addr.getPostalCode());
    }

    /**
     * Each field defaults to an empty string when absent. saveTrackingState does not write "event"
     * or "currentActivity", so those two may come back empty.
     */
    public static JSONObject readTrackingDetails(SharedPreferences sp_tracking) {
        JSONObject tracking_info = new JSONObject();

        CommonHelper.putSafe(tracking_info, "accountId", sp_tracking.getString("accountId", ""));
        CommonHelper.putSafe(tracking_info, "currentActivity", sp_tracking.getString("currentActivity", ""));
        CommonHelper.putSafe(tracking_info, "event", sp_tracking.getString("event", ""));
        CommonHelper.putSafe(tracking_info, "trackingType", sp_tracking.getString("trackingType", ""));
        CommonHelper.putSafe(tracking_info, "trip_date", sp_tracking.getString("trip_date", ""));

        return tracking_info;
    }

    /**
     * Posts all stored visit locations for the account in one request. On a "success" response the
     * account's visits are deleted; on any error they stay for the next call.
     */
    public static void sendVisitLocations(final Context context, final String accountId) {
        JSONObject payload = new JSONObject();

        AppDatabase db = AppDatabase.getInstance(context);
        JSONArray visits = db.getVisitGeoLocations(accountId);
        // Nothing is sent when the account has no stored visits.
        if (visits.length() > 0) {
            CommonHelper.putSafe(payload, "accountId", accountId);
            CommonHelper.putSafe(payload, "userId", CommonHelper.getUserId(context, accountId));
            CommonHelper.putSafe(payload, "device", "android");
            CommonHelper.putSafe(payload, "visit_locations", visits);
            MultipartBody body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("bulkData", payload.toString()).build();

            RetrofitFactory.getInstance(context).create(ApiService.class).syncVisitLocations(body).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onSuccess(ResponseBody responseBody) {
                    JSONObject response;
                    try {
                        response = CommonHelper.parseJson(responseBody.string());
                    } catch (Exception e) {
                        response = new JSONObject();
                    }

                    if (response.optBoolean("success"))
                        AppDatabase.getInstance(context).deleteVisits(accountId);
                }

                @Override
                public void onNetworkError(IOException e) {
                }

                @Override
                public void onFailure(Throwable t) {
                }

                @Override
                public void onError(String message) {
                }
            });
        }
    }

    /**
     * Same scan as isTrackingOtherAccount, but returns the "name" of the first other account that
     * is tracking, or null when none is, or when only one account exists.
     */
    public static String getOtherTrackingAccountName(Context context, String currentAccountId) {
        JSONArray accountDetails = CacheStore.getJsonArray(context, "accountDetails");

        if (accountDetails.length() == 1)
            return null;

        for (int i = 0; i < accountDetails.length(); i++) {
            JSONObject accountJo = accountDetails.optJSONObject(i);
            String accountId = accountJo.optString("accountId");
            if (!accountId.equals(currentAccountId)) {
                SharedPreferences sp_tracking = context.getSharedPreferences("trackingDetails_" + accountId, Context.MODE_PRIVATE);
                boolean isTracking = sp_tracking.getBoolean("isTracking", false);
                if (isTracking) {
                    Log.d("TrackingRunningAlready", "Account - " + accountJo.toString());
                    return accountJo.optString("name");
                }
            }
        }
        return null;
    }

    /**
     * Returns the "trackingType" stored by saveTrackingState, or an empty string if none was
     * saved.
     */
    public static String getTrackingType(Context context, String accountId) {
        SharedPreferences sp_tracking = context.getSharedPreferences("trackingDetails_" + accountId, Context.MODE_PRIVATE);
        return sp_tracking.getString("trackingType", "");
    }
}
