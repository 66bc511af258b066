package mobi.calrono.appsv2;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.geofence.GeofenceErrors;
import mobi.calrono.app.geofence.GeofenceManager;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.systemapps.attendance.AttendanceMainActivity;
import mobi.calrono.app.systemapps.attendance.Attnd;
import mobi.calrono.app.systemapps.attendance.AutoLogoutHelper;
import mobi.calrono.app.systemapps.attendance.LocationData;
import mobi.calrono.app.systemapps.tripmeter_v2.TripMeterV2Main;
import mobi.calrono.app.util.AppUtils;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The service cannot be bound and is driven only by start intents and broadcasts. Receivers run on
 * the main thread and hand their work to handlers on the handler thread. pointsTimerTask runs on
 * the Timer's own thread.
 */
public class TrackingService extends Service {
    private static final String TAG = TrackingService.class.getSimpleName();
    private HandlerThread handlerThread;
    /**
     * Looper of handlerThread, assigned in onStartCommand. Every handler built in initHandlers,
     * saveManualStop and logServiceStart posts to it, so nothing queued there runs after
     * stopTracking quits it.
     */
    Looper handlerLooper;
    /**
     * Holds the pending "declare a stop" message queued by queueDelayedLocation. Each moving fix
     * clears it and queues a fresh one.
     */
    private Handler delayedStopHandler;
    private Handler locationHandler;
    private Handler activityHandler;
    private Handler toastHandler;
    private Handler locationStatusHandler;
    private Handler geofenceHandler;
    private Handler powerSaveHandler;
    /**
     * Created in initTracking and null before it, so the geofence code paths must not run before
     * initTracking.
     */
    GeofenceManager geofenceManager;
    /**
     * Both handlers are created with new Handler() in onStartCommand, so they run on the looper of
     * the thread that calls onStartCommand, not on handlerThread.
     */
    Handler hourlyHandler;
    Handler mockCheckHandler;
    /**
     * Set on the first run of pointsTimerTask. initTracking schedules the timer only while this is
     * false, and resetTracking clears it.
     */
    private boolean timerFired = false;

    private LocationRequest locationRequest;
    private FusedLocationProviderClient locationClient;
    private ActivityRecognitionClient activityClient;
    private TimedLocationListener locationPoller;
    /**
     * Time base for the five-minute gap tests. It is not always the fix time: stop handling sets
     * it one minute after the fix, and saveManualStop resets it to now.
     */
    private DateTime lastLocationTime;
    private Location lastLocation;

    /**
     * Records whether powerSaveReceiver is currently registered, so the power-save toggle
     * unregisters only while it is registered.
     */
    private boolean powerSaveActive;
    private Context context;
    /**
     * Guards initTracking so the setup runs once per service instance until stopTracking or a
     * failed start clears it.
     */
    private boolean isTrackingStarted = false;

    /**
     * stationaryPending means a stationary timer is posted but has not fired yet;
     * stationaryStarted means stop.started has been recorded. A moving fix or a geofence exit
     * clears both flags.
     */
    private boolean stationaryStarted = false;
    private boolean stationaryPending = false;

    public static boolean running = false;

    /**
     * currentActivity is the activity under which the last state was accepted. newActivity is the
     * latest recognized activity; it stays empty until the first activity broadcast, and until
     * then every fix is logged as EMPTY_ACTIVITY.
     */
    private String currentActivity = "stationary";
    private String newActivity = "";

    private String accountId = "";
    private String trackingType = "trip_meter";
    /**
     * Last event label written. It picks stop.ended over location.changed for the next moving fix,
     * it keeps location.disabled from being recorded twice, and it is persisted with the tracking
     * state.
     */
    private String event = "";
    private String previousActivity = "";

    /**
     * Final and cancelled in stopTracking. A cancelled java.util.Timer rejects new schedules, so
     * this instance cannot restart the upload timer afterwards.
     */
    private final Timer timer = new Timer();

    private Handler stationaryTimerHandler = new Handler();
    /**
     * Interval in seconds. startActivityRecognition multiplies it by 1000.
     */
    private int activityRequestInterval = 10;
    private int activityChangeCounter = 0;
    private int ignoredPointsCounter = 0;
    private int validPointsCounter = 0;
    private int locationChangedCounter = 0;
    private long activityCounter = 0;
    /**
     * Auto-logout time computed in onStartCommand. Once the current time reaches it, every
     * location fix and every activity message runs the auto-logout check.
     */
    private Date nextUploadTime;

    /**
     * Fused request interval in milliseconds, set by changeIntervals and attached to each sandbox
     * point for diagnostics.
     */
    int locationRequestInterval = 0;
    private LocationCallback locationCallback;
    private String lastValidEvent = null;
    String source;
    /**
     * Captured when the service object is constructed, so fused location callbacks arrive on that
     * thread's looper; locationCallback then forwards them to handlerThread.
     */
    Looper callerLooper = Looper.myLooper();

    /**
     * Shows the debug counters as a toast when a "toast_tracking_counters" broadcast arrives. The
     * toast itself is shown from the handler thread.
     */
    private final BroadcastReceiver toastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            toastHandler.sendMessage(new Message());
        }
    };

    /**
     * Moves recognized-activity broadcasts onto the handler thread. Intents with no "activity"
     * extra are dropped here.
     */
    private final BroadcastReceiver activityChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("calrono", "TrackingService.mActivityChangeReceiver.onReceive");
            if (intent != null && intent.getStringExtra("activity") != null) {
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("activity", intent.getStringExtra("activity"));
                msg.setData(bundle);
                activityHandler.sendMessage(msg);
            }
        }
    };

    /**
     * Runs on the Timer thread every five minutes after a five-minute initial delay and uploads
     * stored points only while tracking is started and an account is set.
     */
    private final TimerTask pointsTimerTask = new TimerTask() {
        @Override
        public void run() {
            timerFired = true;
            if (accountId != null && isTrackingStarted) {
                TrackingHelper.sendTrackingPoints(context, accountId);
            }
        }
    };

    /**
     * Listener for the GPS poller. Fixes go through the same filtering as fused fixes, on
     * whichever thread the poller calls back. Attendance changes are ignored.
     */
    AttendanceLocationCallback locationListener = new AttendanceLocationCallback() {
        @Override
        public void onLocationChanged(Location location) {
            TrackingService.this.onLocationChanged(location);
        }

        @Override
        public void onAttendanceChanged(LocationData aData) {
            // do nothing
        }
    };

    /**
     * Any change to the location providers triggers checkLocationEnabled on the handler thread.
     */
    private final BroadcastReceiver providersChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().matches("android.location.PROVIDERS_CHANGED")) {
                Message msg = new Message();
                locationStatusHandler.sendMessage(msg);
            }
        }
    };

    /**
     * Geofence exit means the user left the stop area. geofenceHandler clears the stationary flags
     * and restores fast updates.
     */
    BroadcastReceiver geofenceExitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppUtils.showDebugToast(TrackingService.this.context, "Geofence exit triggered");
            Message msg = new Message();
            geofenceHandler.sendMessage(msg);
        }
    };

    /**
     * Calls stopTracking directly on the receiver's thread.
     */
    BroadcastReceiver stopTrackingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopTracking();
        }
    };

    /**
     * Power-save mode changes are only logged, through powerSaveHandler.
     */
    private BroadcastReceiver powerSaveReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Message msg = new Message();
            powerSaveHandler.sendMessage(msg);
        }
    };

    /**
     * Receives the result of registering geofences. Besides a debug toast, it records a Success or
     * Failure sandbox point with zero speed and distance and the current time.
     */
    OnCompleteListener<Void> geofenceCallback = new OnCompleteListener<Void>() {
        @Override
        public void onComplete(Task<Void> task) {
            if (task.isSuccessful()) {
                AppUtils.showDebugToast(context, context.getString(R.string.geofences_added));
            } else {
                String errorMessage = GeofenceErrors.getErrorString(context, task.getException());
                AppUtils.showDebugToast(TrackingService.this, errorMessage);
            }

            String formattedTime = CalronoHelper.reformatDateStr(new DateTime().toString(),
                    "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd HH:mm:ss");
            String status = task.isSuccessful() ? "Success" : "Failure";
            String remarks = "Geofence adding";
            TrackingHelper.saveSandboxTrackingPoint(context, accountId, status, null, remarks, formattedTime, false, CalronoHelper.buildJson("speed", 0, "distance", 0), 0);
        }
    };

    /**
     * Stores a tracking point for upload and a matching sandbox record. forceStop relabels the
     * point as stop.started, prefixes the remarks with "FORCED - " and stamps it with the fix time
     * instead of now, so forceStop needs a non-null location.
     */
    private void saveTrackingPoint(Location location, String activity, String remarks, JSONObject data, boolean forceStop) {
        // With no account id, or when Attnd.isAttendanceActive returns true for it, nothing is
        // saved and the whole service is torn down. The log line only records which of the three
        // cases applied.
        if (accountId == null || accountId.equals("") || Attnd.isAttendanceActive(accountId, context)) {
            if (context == null) {
                Log.v("calrono", "Stopping service while prepareDataToSave, context is null");
            } else if (accountId == null || accountId.equals("")) {
                Log.v("calrono", context.getString(R.string.stop_service_no_account_id, accountId, String.valueOf(isTrackingStarted)));
            } else {
                Log.v(TAG, context.getString(R.string.stop_service_attendance_stopped));
            }
            stopTracking();
            return;
        }
        // The point is stored under its generated temp_id, so each call adds a separate record for
        // upload.
        JSONObject trackingPointDto = TrackingHelper.buildTrackingPointJson(location, activity, NetworkUtils.isNetworkConnected(context), remarks, trackingType, null, false, context);

        String requestTempId = trackingPointDto.optString("temp_id");
        TrackingHelper.storeCheckInObject(trackingPointDto, requestTempId, context, accountId);
        // lastValidEvent is shown only in the debug info.
        lastValidEvent = forceStop ? "stop.started" : event;
        TrackingHelper.saveSandboxTrackingPoint(context, accountId, !forceStop ? event : "stop.started", location,
                forceStop ? "FORCED - " + remarks : remarks,
                forceStop ? CalronoHelper.formatDate(new Date(location.getTime()), "yyyy-MM-dd HH:mm:ss")
                        : CalronoHelper.formatCalendar(Calendar.getInstance(), "yyyy-MM-dd HH:mm:ss"),
                true, data, locationRequestInterval);
    }

    /**
     * Registering twice or unregistering an unregistered receiver is rejected by the platform.
     * Calls must therefore alternate true and false, as initTracking and stopTracking do.
     */
    private void setActivityReceiverEnabled(boolean enabled) {
        if (enabled) {
            AppUtils.registerNotExported(this, activityChangeReceiver, new IntentFilter("handleDetectedActivity"));
        } else {
            this.unregisterReceiver(activityChangeReceiver);
        }
    }

    /**
     * Switches all six receivers together. initTracking calls it with true and stopTracking with
     * false. The power-save receiver is handled first and catches its own errors.
     */
    private void setReceiversEnabled(boolean enabled) {
        setPowerSaveReceiverEnabled(enabled);
        setToastReceiverEnabled(enabled);
        setActivityReceiverEnabled(enabled);
        setLocationReceiverEnabled(enabled);
        setGeofenceReceiverEnabled(enabled);
        setStopReceiverEnabled(enabled);
    }

    private void setLocationReceiverEnabled(boolean enabled) {
        if (enabled) {
            AppUtils.registerNotExported(this, providersChangedReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));
        } else {
            this.unregisterReceiver(providersChangedReceiver);
        }
    }

    private void setGeofenceReceiverEnabled(boolean enabled) {
        if (enabled) {
            AppUtils.registerNotExported(this, geofenceExitReceiver, new IntentFilter("mobi.calrono.geofence_triggered"));
        } else {
            this.unregisterReceiver(geofenceExitReceiver);
        }
    }

    /**
     * The flag and the catch keep a second disable from throwing when the receiver is no longer
     * registered.
     */
    private void setPowerSaveReceiverEnabled(boolean enabled) {
        try {
            if (enabled && !powerSaveActive) {
                powerSaveActive = true;
                AppUtils.registerNotExported(this, powerSaveReceiver, new IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
            } else if (powerSaveActive) {
                powerSaveActive = false;
                unregisterReceiver(powerSaveReceiver);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private void setStopReceiverEnabled(boolean enabled) {
        if (enabled) {
            AppUtils.registerNotExported(this, stopTrackingReceiver, new IntentFilter("mobi.calrono.stop_tracking_service"));
        } else {
            this.unregisterReceiver(stopTrackingReceiver);
        }
    }

    private void setToastReceiverEnabled(boolean enabled) {
        if (enabled) {
            AppUtils.registerNotExported(this, toastReceiver, new IntentFilter("toast_tracking_counters"));
        } else {
            this.unregisterReceiver(toastReceiver);
        }
    }

    /**
     * Cancels the timer-like handlers: the pending stationary timer, the queued delayed stop, the
     * hourly battery log and the mock-location check. Message-driven handlers have nothing pending
     * to clear.
     */
    private void clearHandlers() {
        stationaryTimerHandler.removeCallbacksAndMessages(null);
        delayedStopHandler.removeCallbacksAndMessages(null);
        hourlyHandler.removeCallbacksAndMessages(null);
        mockCheckHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Takes alternating key and value arguments, all of them Strings, for example ("event",
     * "stop.started"). An odd count throws ArrayIndexOutOfBoundsException, and a non-String throws
     * ClassCastException.
     */
    private void saveTrackingState(Object... data) {
        SharedPreferences trackingPrefs = getTrackingPreferences();
        final SharedPreferences.Editor editor = trackingPrefs.edit();
        for (int i = 0; i < data.length; i += 2) {
            String key = (String) data[i];
            String value = (String) data[i + 1];
            editor.putString(key, value);
        }
        // apply writes asynchronously, so a read right after may still see the old values in
        // memory only.
        editor.apply();
    }

    /**
     * Runs on the handler thread so the database writes stay off the calling thread.
     */
    private void logServiceStart() {
        Handler logHandler = new Handler(handlerLooper, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                String remarks;
                // A source of "attendance" or "trip_meter" marks a fresh start from the app; any
                // other source, such as an alarm, is recorded as a restart.
                if (source.equals("attendance") || source.equals("trip_meter")) {
                    remarks = "Starting tracking service";
                    AppDatabase.getInstance(getApplicationContext())
                            .storeExtraInfo(remarks, getTimestamp());

                    TrackingHelper.saveSandboxTrackingPoint(context, accountId, source, null, "Service start",
                            CalronoHelper.formatCalendar(Calendar.getInstance(), "yyyy-MM-dd HH:mm:ss"),
                            true, CalronoHelper.buildJson("speed", 0, "distance", 0), locationRequestInterval);
                } else {
                    remarks = "Service restart";
                    AppDatabase.getInstance(getApplicationContext())
                            .storeExtraInfo(remarks, getTimestamp());

                    TrackingHelper.saveSandboxTrackingPoint(context, accountId, source, null, remarks,
                            CalronoHelper.formatCalendar(Calendar.getInstance(), "yyyy-MM-dd HH:mm:ss"),
                            true, CalronoHelper.buildJson("speed", 0, "distance", 0), locationRequestInterval);
                }
                return true;
            }
        });

        logHandler.sendMessage(new Message());
    }

    /**
     * Schedules delayedStopHandler to declare a stop at this location five minutes from now unless
     * a moving fix cancels it first. The dateTime entry travels with the message.
     */
    private void queueDelayedLocation(Location location, String source, DateTime dateTime) {
        Bundle msgBundle = new Bundle();
        msgBundle.putParcelable("location", location);
        msgBundle.putString("source", source);
        msgBundle.putString("dateTime", dateTime.toString());

        Message msg = new Message();
        msg.setData(msgBundle);
        delayedStopHandler.sendMessageDelayed(msg, 300000L);
    }

    /**
     * First run is five minutes from now, then every five minutes. Scheduling the same TimerTask a
     * second time throws IllegalStateException, which is caught and printed.
     */
    private void schedulePointsTimer() {
        try {
            timer.schedule(pointsTimerTask, new Date(new DateTime().getMillis() + 300000L), 300000L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * requestInterval is in seconds, so 120 becomes 120000 ms. The same PendingIntent is rebuilt
     * each time, which is what lets stopActivityRecognition remove it later.
     */
    private void startActivityRecognition(int requestInterval) {
        Log.d("calrono", "TrackingService.startActivityRecognition");
        activityClient.requestActivityUpdates(requestInterval * 1000, createActivityPendingIntent(this.context, accountId));
    }

    /**
     * Logs the battery level each hour and re-posts itself, so the loop ends only when
     * clearHandlers removes it.
     */
    private void scheduleHourlyCheck() {
        hourlyHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                logBatteryLevel();
                scheduleHourlyCheck();
            }
        }, 3600000L);
    }

    /**
     * Uses notification id 1012. A failure to go foreground is printed instead of aborting
     * onStartCommand.
     */
    private void startForegroundNotification() {
        try {
            startForeground(1012, buildNotification());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the fused updates with the current request, activity recognition every 10 seconds,
     * and the GPS poller every five minutes.
     */
    private void startLocationAndActivityUpdates() {
        Log.d("calrono", "TrackingService.startLocationAndActivityUpdates");
        startLocationPolling();
        activityRequestInterval = 10;
        startActivityRecognition(activityRequestInterval);
        locationPoller.startLocating(300000L);
    }

    /**
     * Needs locationRequest and locationCallback to be set first. It returns silently without fine
     * or coarse permission, and the completion is logged whether or not the request succeeded.
     */
    private void startLocationPolling() {
        try {
            Log.d("calrono", "TrackingService.startLocationPolling");
            if (!hasLocationPermission())
                return;

            if (locationClient != null) {
                // Re-submitting with the same callback after createLocationRequest mutates the
                // request is how interval and priority changes take effect.
                locationClient.requestLocationUpdates(locationRequest, locationCallback, callerLooper)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                AppDatabase.getInstance(context).storeExtraInfo("Location updates started", getTimestamp());
                            }
                        });
            } else {
                AppDatabase.getInstance(context).storeExtraInfo("Location client is null", getTimestamp());
            }
        } catch (SecurityException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * The radius grows with the fix's uncertainty: an accuracy of 30 m gives 100 + 30 = 130 m. A
     * zero or negative accuracy leaves it at 100 m.
     */
    private void addStationaryGeofence(Location location) {
        float radius = 100;
        if (location.getAccuracy() > 0) {
            radius += location.getAccuracy();
        }
        // Each stop gets a new random id and expires after 43200000 ms, which is twelve hours. The
        // trailing 3 is passed to GeofenceManager unchanged.
        geofenceManager.addGeofence(UUID.randomUUID().toString(),
                location.getLatitude(), location.getLongitude(), radius, 43200000L, 3);
        geofenceManager.registerGeofences(accountId, trackingType, "trackingService");
    }

    /**
     * Re-checks every 900000 ms, which is fifteen minutes. checkMockLocation re-posts it each
     * time.
     */
    private void scheduleMockLocationCheck() {
        mockCheckHandler.postDelayed(() -> checkMockLocation(), 900000L);
    }

    /**
     * Declares a stop when the new fix is more than 800 m from the last one or the last fix is
     * over five minutes old, which means the delayed stop that should have fired did not. For
     * example, a last fix 6 minutes ago gives 360000 > 300000 ms. With no previous fix, nothing
     * happens.
     */
    private void checkHandlerFailure(Location location) {
        if (lastLocation != null &&
                (distanceFromLastLocation(location) > 800.0F
                        || millisBetween(lastLocationTime, new DateTime()) > 300000L)
        ) {
            saveManualStop(location, "HANDLER FAILED");
        }
    }

    /**
     * Wakes the device every five minutes, starting five minutes from now. initTracking cancels
     * any earlier alarm for the same PendingIntent first, so only one repeats.
     */
    private void scheduleAlarm() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, new DateTime().getMillis() + 300000L,
                    300000L, TrackingHelper.getTrackingPendingIntent(context, accountId));
        }
    }

    /**
     * Straight-line distance in metres. lastLocation must be non-null.
     */
    private float distanceFromLastLocation(Location location) {
        float displacement[] = new float[1];
        Location.distanceBetween(lastLocation.getLatitude(), lastLocation.getLongitude(), location.getLatitude(),
                location.getLongitude(), displacement);
        return displacement[0];
    }

    /**
     * Marks the stationary phase as pending now and confirms it five minutes later, unless
     * handleValidLocation removes the runnable because a moving fix arrived.
     */
    private void startStationaryTimer(Location location, String activity, JSONObject data) {
        AppUtils.showDebugToast(TrackingService.this, "stationary sendPointsToServerTimer Initiated!!");
        // This handler is bound to handlerLooper in initHandlers, so it runs on the same thread
        // as the location handling.
        stationaryTimerHandler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        // Once stopped, the device is polled less often: GPS every two minutes and
                        // activity recognition every 120 seconds.
                        locationPoller.startLocating(120000L);

                        activityRequestInterval = 120;
                        startActivityRecognition(activityRequestInterval);

                        // The geofence is added even when a stop was already recorded, so every
                        // firing of this timer adds another geofence.
                        addStationaryGeofence(location);
                        // Skips writing a second stop.started when delayedStopHandler or
                        // saveManualStop already marked the stop.
                        if (!stationaryStarted) {
                            Log.d("calrono", "TrackingService.stationaryTimerHandler triggered");

                            JSONObject trackingPointDto = TrackingHelper.buildTrackingPointJson(
                                    location, "stop.started", NetworkUtils.isNetworkConnected(context), activity, trackingType, null, true, context
                            );

                            stationaryStarted = true;
                            stationaryPending = false;
                            currentActivity = "stationary";
                            lastLocation = location;
                            // The stop time is recorded as one minute after the fix time.
                            lastLocationTime = new DateTime(location.getTime() + 60000);
                            event = "stop.started";
                            lastValidEvent = "stop.started";

                            String requestTempId = trackingPointDto.optString("temp_id");
                            TrackingHelper.storeCheckInObject(trackingPointDto, requestTempId, context, accountId);
                            // Polling is stopped and restarted so the fused client picks up the
                            // stationary request, with a 300000 ms interval and the lower
                            // priority.
                            stopLocationPolling();
                            createLocationRequest(currentActivity);
                            startLocationPolling();
                            TrackingHelper.saveSandboxTrackingPoint(context, accountId, "stationary activity detected", location, activity,
                                    CalronoHelper.formatDateTime(lastLocationTime, "yyyy-MM-dd HH:mm:ss"), true, data, locationRequestInterval);
                            saveTrackingState("prev_time", lastLocationTime.toString(), "prev_location", TrackingHelper.locationToJson(location).toString(), "event", event);
                        }
                        AppUtils.showDebugToast(TrackingService.this, "stationary sendPointsToServerTimer COMPLETED!!");
                    }
                }, 300000L);
        // Set after posting, so checks in handleValidLocation see the timer as pending right away.
        stationaryPending = true;
    }

    /**
     * Static so other components can cancel the repeating tracking alarm. It works only if
     * TrackingHelper returns a PendingIntent equal to the one that was scheduled.
     */
    public static void cancelAlarm(Context context, String accountId) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(TrackingHelper.getTrackingPendingIntent(context, accountId));
        }
    }

    /**
     * Removes updates tied to the PendingIntent built for the current accountId; a different
     * accountId would not match the registration.
     */
    private void stopActivityRecognition() {
        Log.d("calrono", "TrackingService.stopActivityRecognition");
        activityClient.removeActivityUpdates(createActivityPendingIntent(this.context, accountId));
    }

    /**
     * The fastest interval is half the normal one: walking gives 20000 ms and 10000 ms. The
     * changes affect the fused client only after startLocationPolling re-submits the request.
     */
    private void changeIntervals(String activity) {
        Log.d("calrono", "TrackingService.changeIntervalsAndDurationNew");
        locationRequestInterval = getLocationInterval(activity);
        locationRequest.setInterval(locationRequestInterval);
        locationRequest.setFastestInterval(locationRequestInterval / 2);
    }

    /**
     * The completion is logged whether or not removal succeeded. With no client, only the fact is
     * logged.
     */
    private void stopLocationPolling() {
        Log.d("calrono", "TrackingService.stopLocationPolling");
        if (locationClient != null) {
            locationClient.removeLocationUpdates(locationCallback)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            AppDatabase.getInstance(context).storeExtraInfo("Location updates stopped", getTimestamp());
                        }
                    });
        } else {
            AppDatabase.getInstance(context).storeExtraInfo("Location client is null", getTimestamp());
        }
    }

    /**
     * Wipes the per-account tracking_data_ file, so a later restart has no state to restore.
     */
    private void clearTrackingData() {
        SharedPreferences prefs = getTrackingPreferences();
        prefs.edit().clear().apply();
    }

    private void stopTrackingService() {
        this.stopSelf();
    }

    /**
     * The request object is created once and then mutated, so every caller shares it.
     * "automotive", "cycling" and the empty start-up activity get priority 100; all others get
     * 102.
     */
    private void createLocationRequest(String activity) {
        Log.d("calrono", "TrackingService.createLocationRequest - localNewActivity ->" + activity);
        if (locationRequest == null) {
            locationRequest = LocationRequest.create();
        }
        if ("automotive".equals(activity) || "cycling".equals(activity) || "".equals(activity)) {
            locationRequest.setPriority(100);
        } else {
            locationRequest.setPriority(102);
        }
        changeIntervals(activity);
    }

    /**
     * Leaving the foreground also stops fused and activity updates, so calling this during
     * start-up undoes the updates that were just started.
     */
    private void stopForegroundNotification() {
        stopForeground(true);
        stopLocationAndActivity();
    }

    /**
     * The Intent carries the account id for ActivityRecognitionService. With a fixed request code
     * 0, every call yields a matching PendingIntent. It is mutable because the recognition results
     * are added to it.
     */
    public static PendingIntent createActivityPendingIntent(Context context, String accountId) {
        Intent intent = new Intent(context, ActivityRecognitionService.class);
        intent.putExtra("accountId", accountId);
        return PendingIntent.getService(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_MUTABLE);
    }

    /**
     * Teardown order: the persisted state is cleared, the handler thread is quit so queued work is
     * dropped, then updates, receivers, handlers, the timer and the alarm are stopped, and a final
     * sandbox record is written.
     */
    private void stopTracking() {
        Log.i(TAG, "Tracking Service stopped");
        try {
            clearTrackingData();
            // quit drops every pending message on that looper, including delayed stops and
            // saveManualStop work.
            handlerThread.quit();
            handlerLooper.quit();
            isTrackingStarted = false;
            stopForegroundNotification();
            setReceiversEnabled(false);
            clearHandlers();
            // After timer.cancel this service instance cannot schedule uploads again, since the
            // Timer is final.
            pointsTimerTask.cancel();
            timer.cancel();
            cancelAlarm(context, accountId);
            TrackingHelper.saveSandboxTrackingPoint(context, accountId, "NA", null, "Tracking Service stopped",
                    CalronoHelper.formatCalendar(Calendar.getInstance(), "yyyy-MM-dd HH:mm:ss"), true, CalronoHelper.buildJson("speed", 0, "distance", 0), locationRequestInterval);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Outside the try, so the service stops even if a teardown step throws part-way through.
        stopSelf();
    }

    /**
     * Result is in seconds: 60 for stationary and 10 for anything else, including walking or an
     * empty activity.
     */
    private int getActivityInterval(String aNewActivity) {
        if (aNewActivity.equals("stationary")) {
            return 60;
        } else {
            return 10;
        }
    }

    /**
     * Cancels both alarms and the upload task, then clears isTracking and the stored event in the
     * "trackingDetails_" file. That file is separate from the tracking_data_ file used by
     * getTrackingPreferences.
     */
    private void resetTracking() {
        TrackingHelper.cancelStarterAlarm(context, accountId);
        TrackingHelper.cancelTrackingAlarm(context, accountId);
        pointsTimerTask.cancel();
        timerFired = false;

        SharedPreferences trackingDetails = getSharedPreferences("trackingDetails_" + accountId, Context.MODE_PRIVATE);
        trackingDetails.edit().putBoolean("isTracking", false).remove("event").apply();

        stopSelf();
    }

    /**
     * Positive when ago is earlier than now. ago must be non-null.
     */
    private long millisBetween(DateTime ago, DateTime now) {
        return now.getMillis() - ago.getMillis();
    }

    /**
     * The exception is swallowed so teardown paths continue even if the clients were never
     * created.
     */
    private void stopLocationAndActivity() {
        try {
            stopLocationPolling();
            stopActivityRecognition();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Result is in milliseconds: walking 20000, running or cycling 16000, stationary 300000, and
     * 8000 for everything else, including "automotive" and the empty start-up activity.
     */
    private int getLocationInterval(String activity) {
        int interval;
        switch (activity) {
            case "walking":
                interval = 20000;
                break;
            case "running":
            case "cycling":
                interval = 16000;
                break;
            case "stationary":
                interval = 300000;
                break;
            default:
                interval = 8000;
                break;
        }
        return interval;
    }

    /**
     * The tap target depends on trackingType: attendance opens the attendance screen and any other
     * type opens the trip meter.
     */
    private Notification buildNotification() {
        Intent startIntent;
        if (trackingType.equals("attendance")) {
            startIntent = new Intent(this, AttendanceMainActivity.class);
        } else {
            startIntent = new Intent(this, TripMeterV2Main.class);
        }
        startIntent.putExtra("fromNotification", true);
        startIntent.putExtra("accountDetailsDto", CalronoHelper.buildAccountJson(context, accountId).toString());
        startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means each rebuild replaces the extras of the
        // existing PendingIntent instead of creating a new one.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, startIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_calrono);

        String title = getString(R.string.calrono);
        String content = getString(R.string.tracking_is_on);
        // Non-empty trip text replaces the body, and the title still follows trackingType. Types
        // other than attendance and trip_meter keep the default title and "tracking is on" text.
        String tripNotificationText = TrackingHelper.getTripNotificationText(context, accountId);
        if (tripNotificationText.equals("")) {
            if (trackingType.equals("attendance")) {
                title = getString(R.string.attendance);
                content = getString(R.string.app_in_tracking_mode, "attendance");
            } else if (trackingType.equals("trip_meter")) {
                title = getString(R.string.trip_meter);
                content = getString(R.string.app_in_tracking_mode, "trip");
            }
        } else {
            content = tripNotificationText;
            if (trackingType.equals("attendance")) {
                title = getString(R.string.attendance);
            } else if (trackingType.equals("trip_meter")) {
                title = getString(R.string.trip_meter);
            }
        }

        // The notification is posted on the "calrono_tracking_sticky_id" channel id.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "calrono_tracking_sticky_id");
        builder.setSmallIcon(R.drawable.logo_small);
        builder.setLargeIcon(bm);
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setContentIntent(pendingIntent);
        return builder.build();
    }

    /**
     * Reformats the current Joda ISO time into "yyyy-MM-dd HH:mm:ss" for the extra-info log.
     */
    private String getTimestamp() {
        return CalronoHelper.reformatDateStr(new DateTime().toString(),
                "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * One SharedPreferences file per account, so all persisted state depends on accountId being
     * set before use.
     */
    private SharedPreferences getTrackingPreferences() {
        return getSharedPreferences("tracking_data_" + accountId, Context.MODE_PRIVATE);
    }

    /**
     * Runs on every start and on every provider change. It keeps notification 201 in sync with the
     * location setting and records each on/off transition once.
     */
    private void checkLocationEnabled() {
        if (!CalronoHelper.isLocationEnabled(context)) {
            CalronoHelper.showNotification(getApplicationContext(),
                    getString(R.string.enable_location_msg), 201, new Intent());
            // The event guard keeps a repeated provider broadcast from storing location.disabled
            // again.
            if (!event.equals("location.disabled")) {
                event = "location.disabled";
                saveTrackingPoint(null, "location.disabled", "stationary", CalronoHelper.buildJson("speed", 0, "distance", 0), false);
            }
        } else {
            CalronoHelper.cancelNotification(getApplicationContext(), 201);
            checkLocationMode();
            // Only a transition from disabled triggers the location.enabled point, which is saved
            // from a fresh fix delivered to this callback.
            if (event.equals("location.disabled")) {
                event = "location.enabled";
                LocationHelper locationHelper = new LocationHelper(this.context, new AttendanceLocationCallback() {
                    @Override
                    public void onLocationChanged(Location location) {
                        saveTrackingPoint(location, "location.enabled", "stationary", CalronoHelper.buildJson("speed", 0, "distance", 0), false);
                    }

                    @Override
                    public void onAttendanceChanged(LocationData data) {

                    }
                }, TAG);
                locationHelper.startLocationUpdates();
            }
        }
    }

    /**
     * Every broadcast bumps the debug counter, but requests are rebuilt only when the activity
     * differs from the previous broadcast. For example, walking then walking leaves the intervals
     * unchanged.
     */
    private void onActivityChanged(String activity) {
        newActivity = activity;
        AppUtils.showDebugToast(TrackingService.this, "activity #" + ++activityCounter + " type: " + newActivity);
        if (isActivityChanged()) {
            AppUtils.showDebugToast(TrackingService.this, "Change counter: " + ++activityChangeCounter + "  To: " + newActivity + " From: " + previousActivity);
            createLocationRequest(newActivity);
            startLocationPolling();
            activityRequestInterval = getActivityInterval(activity);
            startActivityRecognition(activityRequestInterval);
        }
        previousActivity = newActivity;
        // Stores currentActivity as old_activity and the just-received activity as new_activity;
        // restoreState reads them back into the same fields.
        saveTrackingState("old_activity", currentActivity, "new_activity", previousActivity);
    }

    /**
     * Fixes go through an auto-logout check, then the activity check, then the accuracy and
     * distance filter. Only points that pass reach handleValidLocation; the rest are kept only as
     * sandbox records.
     */
    private void onLocationChanged(Location location) {
        Log.d("calrono", "TrackingService.onLocationChanged");
        String activity = newActivity;
        AppUtils.showDebugToast(TrackingService.this, "onLocationChanged #" + ++locationChangedCounter);
        // The check repeats on every fix once nextUploadTime has passed, because it is not
        // advanced here.
        if (nextUploadTime != null && !Calendar.getInstance().getTime().before(nextUploadTime)) {
            JSONArray attnActions = AppDatabase.getInstance(this.context).getAttendanceActions(this.accountId);
            AutoLogoutHelper.checkAutoLogout(context, attnActions, accountId, CalronoHelper.getUserId(context, accountId));
        }
        if (!activity.equals("")) {
            JSONObject data = CalronoHelper.buildJson("speed", 0, "distance", 0);
            boolean tooCloseToLast = isTooCloseToLast(location, activity, data);
            // Fixes with accuracy over 75 m are logged as rogue points and leave lastLocation
            // untouched.
            boolean imprecisePoint = location.getAccuracy() > 75.0F;
            if (imprecisePoint || tooCloseToLast) {
                ignoredPointsCounter++;
                TrackingHelper.saveSandboxTrackingPoint(context, accountId, getString(R.string.rogue_point), location, activity,
                        CalronoHelper.formatCalendar(Calendar.getInstance(), "yyyy-MM-dd HH:mm:ss"), false, data, locationRequestInterval);
            } else {
                handleValidLocation(location, activity, data);
            }
        } else {
            TrackingHelper.saveSandboxTrackingPoint(context, accountId, "EMPTY_ACTIVITY", location, activity,
                    CalronoHelper.formatCalendar(Calendar.getInstance(), "yyyy-MM-dd HH:mm:ss"), false, CalronoHelper.buildJson("speed", 0, "distance", 0), locationRequestInterval);
        }
    }

    private void requestCurrentLocation() {
        AttendanceLocationCallback startLocationListener = new AttendanceLocationCallback() {
            @Override
            public void onLocationChanged(Location location) {
                if (lastLocation == null || lastLocationTime == null) {
                    queueDelayedLocation(location, "Service start", new DateTime());
                } else if (distanceFromLastLocation(location) > 800.0F
                        || millisBetween(lastLocationTime, new DateTime()) > 300000L
                ) {
                    saveManualStop(location, "Service start");
                    return;
                }
            }

            @Override
            public void onAttendanceChanged(LocationData aData) {
                // Do nothing.
            }
        };
        LocationHelper locationHelper = new LocationHelper(this.context, startLocationListener, TAG);
        locationHelper.startLocationUpdates();
    }

    /**
     * Stationary fixes start, or keep, the stop logic. Moving fixes cancel any pending stop,
     * re-arm the five-minute stop, and emit stop.ended when leaving a stop or location.changed
     * otherwise. The final step persists the state for restarts.
     */
    private void handleValidLocation(Location location, String activity, JSONObject data) {
        if (location.getAccuracy() < 0) {
            AppDatabase.getInstance(context).storeExtraInfo("Negative Accuracy", getTimestamp());
        }
        Log.d("calrono", "TrackingService.handleValidGeoLocation");
        AppUtils.showDebugToast(TrackingService.this, "valid Point #" + ++validPointsCounter);
        if (activity.equals("stationary")) {
            // The first stationary fix posts the five-minute timer. Later stationary fixes only
            // refresh the last location and, once stopped, emit location.changed.
            if (!(stationaryPending || stationaryStarted)) {
                startStationaryTimer(location, activity, data);
                checkHandlerFailure(location);
                TrackingHelper.saveSandboxTrackingPoint(context, accountId, "stationary activity detected, log", location, activity,
                        CalronoHelper.formatCalendar(Calendar.getInstance(), "yyyy-MM-dd HH:mm:ss"), true, data, locationRequestInterval);
            } else {
                lastLocation = location;
                lastLocationTime = new DateTime();
                if (currentActivity.equals("stationary")) {
                    event = "location.changed";
                    saveTrackingPoint(location, "location.changed", activity, data, false);
                }
            }
        } else {
            // Cancels the stop that was about to be confirmed, then queues a new one, so the stop
            // fires only after five minutes with no moving fix.
            stationaryTimerHandler.removeCallbacksAndMessages(null);
            delayedStopHandler.removeCallbacksAndMessages(null);
            queueDelayedLocation(location, "automotive", new DateTime());
            stationaryPending = false;
            stationaryStarted = false;
            // Must run before lastLocation is overwritten below; otherwise the distance would be
            // zero and only the time gap could trigger.
            if (!currentActivity.equals("stationary") && !event.equals("stop.started")) {
                checkHandlerFailure(location);
            }
            lastLocation = location;
            lastLocationTime = new DateTime();
            // Leaving a stop is detected either from the activity or from an event still at
            // stop.started, which covers a delayed stop that fired while the activity stayed
            // non-stationary.
            if (currentActivity.equals("stationary") || event.equals("stop.started")) {
                event = "stop.ended";
                saveTrackingPoint(location, "stop.ended", activity, data, false);
            } else {
                event = "location.changed";
                saveTrackingPoint(location, "location.changed", activity, data, false);
            }
            currentActivity = activity;
        }
        // lastLocationTime is always set on this path, either above or by isTooCloseToLast on the
        // first fix.
        saveTrackingState("prev_time", lastLocationTime.toString(), "prev_location", TrackingHelper.locationToJson(location).toString(), "event", event);
    }

    /**
     * With an intent, only trackingType and currentActivity are overridden. Without one, the
     * account comes from stored tracking details, and if there are none the tracking is reset and
     * the service stops.
     */
    private void restoreFromIntent(Intent intent, SharedPreferences prefs) {
        if (intent != null) {
            if (intent.hasExtra("trackingType"))
                trackingType = intent.getStringExtra("trackingType");
            if (intent.hasExtra("currentActivity"))
                currentActivity = intent.getStringExtra("currentActivity");
        } else {
            JSONObject trackingDetails = TrackingHelper.readTrackingDetails(prefs);
            if (trackingDetails != null) {
                accountId = trackingDetails.optString("accountId");
                isTrackingStarted = true;
            } else {
                resetTracking();
            }
        }
    }

    /**
     * Runs only when the per-account file has entries. The defaults are now, empty strings and an
     * empty JSON location, and any parse failure leaves the remaining fields unchanged.
     */
    private void restoreState() {
        SharedPreferences prefs = getTrackingPreferences();
        if (null != prefs && prefs.getAll().size() > 0) {
            try {
                lastLocationTime = new DateTime(prefs.getString("prev_time", new DateTime().toString()));
                currentActivity = prefs.getString("old_activity", "");
                newActivity = prefs.getString("new_activity", "");
                event = prefs.getString("event", "");
                lastLocation = TrackingHelper.jsonToLocation(CalronoHelper.parseJson(prefs.getString("prev_location", new JSONObject().toString())));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * handlerLooper must already be set. Every handler here runs on handlerThread, which
     * serializes all state changes driven by locations, activities and broadcasts.
     */
    private void initHandlers() {
        stationaryTimerHandler = new Handler(handlerLooper);
        locationHandler = new Handler(handlerLooper, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // The key must match the one used in initLocationClients. Only the newest fix in
                // each batch is processed.
                LocationResult result = msg.getData().getParcelable("locationRequest");
                if (null != result) {
                    Location location = result.getLastLocation();
                    onLocationChanged(location);
                }
                return false;
            }
        });
        activityHandler = new Handler(handlerLooper, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Same auto-logout check as onLocationChanged, so it runs on activity updates even
                // when no fix arrives.
                if (nextUploadTime != null && !Calendar.getInstance().getTime().before(nextUploadTime)) {
                    JSONArray attnActions = AppDatabase.getInstance(context).getAttendanceActions(TrackingService.this.accountId);
                    AutoLogoutHelper.checkAutoLogout(context, attnActions, accountId, CalronoHelper.getUserId(context, accountId));
                }
                String activity = msg.getData().getString("activity");
                if (null != activity) {
                    onActivityChanged(activity);
                }
                return false;
            }
        });
        toastHandler = new Handler(handlerLooper, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (isTrackingStarted) {
                    Toast.makeText(getApplicationContext(), getDebugInfo(), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), "Tracking Service Not Running..!!", Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        });
        locationStatusHandler = new Handler(handlerLooper, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                checkLocationEnabled();
                return false;
            }
        });
        geofenceHandler = new Handler(handlerLooper, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Leaving the geofence ends the stop. Clearing both flags lets the next stationary
                // fix start a new five-minute timer.
                stationaryPending = false;
                stationaryStarted = false;
                // Asks GeofenceManager to remove the id "stationaryGeofence"; the geofences added
                // here use random UUID ids.
                geofenceManager.removeGeofences(Collections.singletonList("stationaryGeofence"), "geofenceTriggeredReceiver", accountId);

                // Restores the request for the latest activity, and activity recognition every 10
                // seconds.
                createLocationRequest(newActivity);
                startLocationPolling();
                activityRequestInterval = 10;
                startActivityRecognition(activityRequestInterval);
                return false;
            }
        });
        powerSaveHandler = new Handler(handlerLooper, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                AppDatabase.getInstance(context).storeExtraInfo("Power saver enabled", getTimestamp());
                return false;
            }
        });
        // Fires five minutes after the last moving fix and declares a stop at that fix. It marks
        // the state stationary, adds a geofence, stores a stop.started point and slows location
        // and activity updates.
        delayedStopHandler = new Handler(handlerLooper, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                String source = "";
                try {
                    locationPoller.startLocating(120000L);

                    Location location = msg.getData().getParcelable("location");
                    source = msg.getData().getString("source");

                    currentActivity = "stationary";
                    lastLocation = location;
                    if (location != null) {
                        // The stop time is one minute after the fix. With no location it falls
                        // back to one minute before now.
                        lastLocationTime = new DateTime(location.getTime() + 60000);
                    } else {
                        lastLocationTime = new DateTime().minus(60000);
                        TrackingHelper.saveSandboxTrackingPoint(context, accountId, "Location is null in dot handler", null, "stationary",
                                CalronoHelper.formatDateTime(lastLocationTime, "yyyy-MM-dd HH:mm:ss"), true, CalronoHelper.buildJson("speed", 0, "distance", 0), locationRequestInterval);
                    }
                    event = "stop.started";
                    lastValidEvent = "stop.started";
                    stationaryStarted = true;
                    if (location != null) {
                        // A geofence needs coordinates, so none is added when the location is
                        // null.
                        addStationaryGeofence(location);
                    }
                    saveTrackingState("event", event);

                    JSONObject trackingPointDto = TrackingHelper.buildTrackingPointJson(location, "stop.started", NetworkUtils.isNetworkConnected(context), "stationary", trackingType, null, true, context);

                    String requestTempId = trackingPointDto.optString("temp_id");
                    TrackingHelper.storeCheckInObject(trackingPointDto, requestTempId, context, accountId);

                    // Polling restarts with the stationary request, 300000 ms, and activity
                    // recognition slows to 120 seconds.
                    stopLocationPolling();
                    createLocationRequest("stationary");
                    startLocationPolling();
                    activityRequestInterval = 120;
                    startActivityRecognition(activityRequestInterval);
                    TrackingHelper.saveSandboxTrackingPoint(context, accountId, "From " + source, location, "stationary",
                            CalronoHelper.formatDateTime(lastLocationTime, "yyyy-MM-dd HH:mm:ss"), true, CalronoHelper.buildJson("speed", 0, "distance", 0), locationRequestInterval);

                    saveTrackingState("prev_time", lastLocationTime.toString(), "prev_location", TrackingHelper.locationToJson(location).toString(), "event", event);
                } catch (Exception e) {
                    AppDatabase.getInstance(context).storeExtraInfo("Stop dot handler exception - " + e.getMessage(), getTimestamp());
                    e.printStackTrace();
                }
                return false;
            }
        });
    }

    /**
     * Clients are created once per service instance. The callback only repackages the result into
     * a Message, so processing happens on handlerThread.
     */
    private void initLocationClients() {
        Log.d("calrono", "TrackingService.initLocationAndActivityClient");
        if (locationClient == null) {
            locationClient = LocationServices.getFusedLocationProviderClient(this);
            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    super.onLocationResult(locationResult);
                    Message msg = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("locationRequest", locationResult);
                    msg.setData(bundle);
                    locationHandler.sendMessage(msg);
                }
            };
        }
        if (activityClient == null) {
            activityClient = ActivityRecognition.getClient(context);
        }
    }

    /**
     * Runs the full start-up once per instance while isTrackingStarted is false; later start
     * intents are only logged. A null intent skips everything.
     */
    private void initTracking(Intent intent) {
        Log.d(TAG, "@@@@ Init Tracking \n" + "intent - " + intent);
        if (intent != null) {
            Log.d(TAG, "@@@@ Intent Extras size - " + (intent.getExtras() != null ? intent.getExtras().size() : 0));
            Log.d(TAG, "@@@@ Source - " + intent.getStringExtra("source"));
            Log.d(TAG, "@@@@ Event - " + intent.getStringExtra("event"));
            Log.d(TAG, "@@@@ Tracking Type - " + intent.getStringExtra("trackingType"));
            Log.d(TAG, "@@@@ Current Activity - " + intent.getStringExtra("currentActivity"));
            Log.d(TAG, "@@@@ AccountId - " + intent.getStringExtra("accountId"));

            Log.d(TAG, "@@@@ isTrackingStarted - " + isTrackingStarted);
            Log.d(TAG, "@@@@ tracking_account - " + accountId);

            if (!isTrackingStarted) {
                Log.d(TAG, "@@@@onStartCommand.onStartCommand - isTrackingStarted FALSE && mAccountId empty");
                try {
                    Log.i(TAG, "Tracking service started, accountId : " + accountId);
                    isTrackingStarted = true;
                    PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (pm != null) {
                            // A true result means the app is exempt from battery optimizations, so
                            // the log reads "Battery restrictions not enabled".
                            boolean worListed = pm.isIgnoringBatteryOptimizations(getPackageName());
                            AppDatabase.getInstance(TrackingService.this).storeExtraInfo(
                                    "Battery restrictions" + (worListed ? " not" : "") + " enabled", getTimestamp());
                        }
                    }
                    SharedPreferences trackingPreferences = TrackingHelper.getTrackingPrefs(accountId, context);

                    restoreFromIntent(intent, trackingPreferences);

                    source = intent.getStringExtra("source");
                    // Only restarts that come from something other than the attendance or
                    // trip_meter screens reload the saved state and log the battery.
                    if (!source.equals("attendance") && !source.equals("trip_meter")) {
                        restoreState();
                        logBatteryLevel();
                    }

                    geofenceManager = new GeofenceManager(this, geofenceCallback);
                    scheduleHourlyCheck();
                    // Mock-location checks are scheduled only below API level 18.
                    if (Build.VERSION.SDK_INT < 18) {
                        scheduleMockLocationCheck();
                    }
                    if (!timerFired) {
                        schedulePointsTimer();
                    }
                    locationPoller = new TimedLocationListener(context, locationListener, LocationManager.GPS_PROVIDER);
                    // The request must exist before startLocationAndActivityUpdates submits it,
                    // and starts with the empty activity, which gets 8000 ms and priority 100.
                    createLocationRequest("");
                    initLocationClients();
                    // Removes any updates still registered under the same callback or
                    // PendingIntent before registering them again.
                    stopLocationAndActivity();
                    startLocationAndActivityUpdates();
                    // A one-off fix either queues a delayed stop when no prior fix is known, or
                    // marks a manual stop when the saved fix is far away or stale.
                    requestCurrentLocation();
                    setReceiversEnabled(true);
                    // When the stored isTracking flag is false, the service leaves the foreground
                    // and stops the updates it just started; receivers and timers stay active.
                    if (!trackingPreferences.getBoolean("isTracking", false)) {
                        this.stopForegroundNotification();
                    }
                    logServiceStart();
                    // Cancelling first ensures only one repeating alarm exists per account.
                    cancelAlarm(context, accountId);
                    scheduleAlarm();
                    saveTrackingState("accountId", accountId, "trackingType", trackingType);
                } catch (Exception e) {
                    // Clearing the flag lets the next start intent try initTracking again.
                    isTrackingStarted = false;
                    Log.i(TAG, "ServiceError-->" + Log.getStackTraceString(e));
                    e.printStackTrace();
                }
            } else {
                Log.i(TAG, "@@@@Tracking is already started, skipping 'START SERVICE' call");
            }
        }
    }

    /**
     * Posts to the handler thread to record a stop.started point and a geofence at this location,
     * then makes it the last fix with the current time.
     */
    private void saveManualStop(Location location, String source) {
        Handler stopHandler = new Handler(handlerLooper, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                JSONObject trackingPointDto = TrackingHelper.buildTrackingPointJson(location,
                        "stop.started", NetworkUtils.isNetworkConnected(context), "stationary", trackingType, null, false, context);

                String requestTempId = trackingPointDto.optString("temp_id");
                TrackingHelper.storeCheckInObject(trackingPointDto, requestTempId, context, accountId);

                addStationaryGeofence(location);
                // Falls back to now when no previous fix time exists.
                String date = CalronoHelper.formatDateTime(!(lastLocationTime != null) ? new DateTime() : lastLocationTime, "yyyy-MM-dd HH:mm:ss");
                TrackingHelper.saveSandboxTrackingPoint(context, accountId, "Manual stationary" + "from " + source, location,
                        "stationary", date, true, CalronoHelper.buildJson("speed", 0, "distance", 0), locationRequestInterval);
                // The persisted prev_time is the previous fix time plus 20 seconds, written before
                // lastLocationTime is reset to now.
                saveTrackingState("prev_time", lastLocationTime.plusMillis(20000).toString(), "prev_location", TrackingHelper.locationToJson(location).toString(), "event", event);

                lastLocationTime = new DateTime();
                lastLocation = location;

                return true;
            }
        });

        stopHandler.sendMessage(new Message());
    }

    /**
     * Compares with the previous broadcast's activity, not with currentActivity.
     */
    private boolean isActivityChanged() {
        return !this.newActivity.equals(this.previousActivity);
    }

    /**
     * The first fix seeds lastLocation and is always accepted. Later non-stationary fixes within
     * 50 m are rejected, and the displacement is written into data as "distance" either way.
     */
    private boolean isTooCloseToLast(Location location, String activity, JSONObject data) {
        if (lastLocation == null) {
            lastLocation = location;
            lastLocationTime = new DateTime();
            return false;
        }
        float displacement = distanceFromLastLocation(location);
        // The cast truncates, so 50.9 m becomes 50 and is rejected, while 51.2 m becomes 51 and is
        // kept. Stationary fixes are never rejected here.
        boolean irrelevant = !activity.equals("stationary") && (int) displacement <= 50;
        CalronoHelper.putSafe(data, "distance", displacement);
        if (irrelevant) {
            AppUtils.showDebugToast(TrackingService.this, "Irrelevant Point - TOO CLOSE (displacement ->" + displacement + ")");
        }
        return irrelevant;
    }

    /**
     * Returns the static running flag as it stands.
     */
    public static boolean isRunning() {
        return running;
    }

    /**
     * Logs a mock_location entry when mock locations are enabled on API levels below 18, then
     * re-arms the fifteen-minute check.
     */
    private void checkMockLocation() {
        if (Build.VERSION.SDK_INT < 18 && AppUtils.isMockLocationEnabled(getApplicationContext())) {
            AppDatabase.getInstance(getApplicationContext()).
                    storeExtraInfoWithData("mock_location", CalronoHelper.reformatDateStr(new DateTime().toString(),
                            "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd HH:mm:ss"), "true");
        }
        scheduleMockLocationCheck();
    }

    /**
     * Either fine or coarse permission is enough for polling; onStartCommand separately requires
     * fine.
     */
    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Battery percentage is stored as a string with the formatted current time.
     */
    private void logBatteryLevel() {
        int batteryLevel = AppUtils.getBatteryLevel(getApplicationContext());
        AppDatabase.getInstance(getApplicationContext()).storeExtraInfoWithData(
                "battery_percentage",
                CalronoHelper.reformatDateStr(new DateTime().toString(),
                        "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd HH:mm:ss"),
                "" + batteryLevel
        );
    }

    /**
     * Logs "Low accuracy location mode" when either the network or the GPS provider is off.
     */
    private void checkLocationMode() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!gpsEnabled) {
                AppDatabase.getInstance(context).storeExtraInfo("Low accuracy location mode", getTimestamp());
            }
        }
    }

    /**
     * Returns null, so the service cannot be bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Only the context is set here; everything else waits for onStartCommand.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.context = this;
        Log.d(TAG, "@@@@ onCreate hit, isTrackingStarted - " + isTrackingStarted);
    }

    /**
     * Stops only fused and activity updates; stopTracking does the rest of the teardown.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopLocationAndActivity();
        Log.d(TAG, "@@@@ onDestroy hit, isTrackingStarted - " + isTrackingStarted);
    }

    /**
     * In the labels, "_oldActivity" shows previousActivity and "oldActivity" shows
     * currentActivity.
     */
    public String getDebugInfo() {
        StringBuilder info = new StringBuilder();
        info.append("All activityCounter# ");
        info.append(activityCounter);
        info.append("\n");
        info.append("activityChangeCounter# ");
        info.append(activityChangeCounter);
        info.append("\n");
        info.append("validPointsCounter #");
        info.append(validPointsCounter);
        info.append("\n");
        info.append("ignoredPointsCounter #");
        info.append(ignoredPointsCounter);
        info.append("\n");
        info.append("All locationChanged pointsCounter #");
        info.append(locationChangedCounter);
        info.append("\n");
        info.append("_oldActivity ->");
        info.append(previousActivity);
        info.append("\n");
        info.append("prevTime ->");
        info.append(lastLocationTime);
        info.append("\n");
        info.append(".-.-.-.-.-.");
        info.append("\n\n");
        info.append("oldActivity ->");
        info.append(currentActivity);
        info.append("\n");
        info.append("lastValidEvent ->");
        info.append(lastValidEvent);
        info.append("\n");
        info.append("LocRequestInterval ->");
        info.append(locationRequestInterval);
        info.append("\n");
        info.append("activityRequestInterval ->");
        info.append(activityRequestInterval);
        return info.toString();
    }

    /**
     * Every path returns START_REDELIVER_INTENT, so the system can redeliver the last start intent
     * after killing the process.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "@@@@ onStartCommand hit, isTrackingStarted - " + isTrackingStarted);
        // An intent with no account id, or an empty one, stops the service before any state is
        // touched.
        if (!intent.hasExtra("accountId") || intent.getStringExtra("accountId").equals("")) {
            Log.i(TAG, "No accountId passed to the service, stopping service");
            this.stopSelf();
            return START_REDELIVER_INTENT;
        }
        accountId = intent.getStringExtra("accountId");
        if (intent.hasExtra("trackingType")) {
            trackingType = intent.getStringExtra("trackingType");
            // The service goes foreground only when the intent names a trackingType.
            startForegroundNotification();
        }
        // Missing fine permission is logged and the service stops, even if coarse permission is
        // granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            AppDatabase.getInstance(context).storeExtraInfo("Location permission disabled by the user", getTimestamp());
            stopTrackingService();
            return START_REDELIVER_INTENT;
        }
        checkLocationEnabled();
        // The thread and its handlers are created once and rebuilt only after stopTracking has
        // quit the thread.
        if (handlerThread == null || !handlerThread.isAlive()) {
            hourlyHandler = new Handler();
            mockCheckHandler = new Handler();
            handlerThread = new HandlerThread("MyHandlerThread");
            handlerThread.start();
            handlerLooper = handlerThread.getLooper();
            initHandlers();
        }
        // Recomputed on every start intent, even when initTracking skips its setup.
        nextUploadTime = AutoLogoutHelper.computeAutoLogoutTime(context, accountId);
        initTracking(intent);
        return START_REDELIVER_INTENT;
    }

    /**
     * Only logs the removal; tracking keeps running.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        if (context != null) {
            AppDatabase.getInstance(context).storeExtraInfo("Service task removed", getTimestamp());
        }
        Log.d(TAG, "@@@@ onTaskRemoved hit, isTrackingStarted - " + isTrackingStarted);
    }
}
