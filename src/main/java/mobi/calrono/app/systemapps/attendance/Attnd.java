package mobi.calrono.app.systemapps.attendance;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Handler;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import mobi.calrono.app.R;
import mobi.calrono.app.sync.SyncCallback;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Attendance constants, the per-account attendance preferences, and the sync of the punch actions
 * held in the pending actions table.
 */
public class Attnd {

    public enum Action {
        LOGIN("login"), PAUSE("pause"), RESUME("resume"), LOGOUT("logout");

        private final String value;

        Action(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum Btn {START_BTN, STOP_BTN, PAUSE_BTN, RESUME_BTN}

    public enum ViewType {MONTH, DAY}

    public enum MonitorType {AT_WORK, NOT_AT_WORK, ON_LEAVE}

    public enum AppViewType {USER_VIEW, MANAGER_VIEW}

    private static SharedPreferences prefs(Context context, String accountId) {
        return context.getSharedPreferences("attendance_preferences_" + accountId, Context.MODE_PRIVATE);
    }

    public static boolean hasPreference(Context context, String key, String accountId) {
        return prefs(context, accountId).contains(key);
    }

    public static boolean getBooleanPreference(Context context, String key, String accountId) {
        return prefs(context, accountId).getBoolean(key, false);
    }

    public static void setBooleanPreference(Context context, String key, boolean value, String accountId) {
        prefs(context, accountId).edit().putBoolean(key, value).apply();
    }

    public static void putBooleanPref(Context context, String key, boolean value, String accountId) {
        setBooleanPreference(context, key, value, accountId);
    }

    public static void putStringPref(Context context, String key, String value, String accountId) {
        prefs(context, accountId).edit().putString(key, value).apply();
    }

    /**
     * Numbers are all kept as longs, so a value put with putIntPref reads back here; -1 when unset.
     */
    public static long getLongPreference(Context context, String key, String accountId) {
        return prefs(context, accountId).getLong(key, -1);
    }

    public static void storeLong(Context context, String key, long value, String accountId) {
        prefs(context, accountId).edit().putLong(key, value).apply();
    }

    public static void putIntPref(Context context, String key, int value, String accountId) {
        storeLong(context, key, value, accountId);
    }

    // Stores the current time in milliseconds under key
    public static void saveTime(Context context, String key, String accountId) {
        storeLong(context, key, System.currentTimeMillis(), accountId);
    }

    /**
     * True when a location permission is granted and a GPS or network provider is on.
     */
    public static boolean isLocationAvailable(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * Asks the user to turn on automatic date and time, after delayMillis so that a running swipe
     * animation can finish first.
     */
    public static void showAutoTimeDialog(final Activity activity, long delayMillis) {
        new Handler().postDelayed(() -> {
            if (activity.isFinishing()) return;
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.network_time_disabled)
                    .setPositiveButton(R.string.take_me_there, (dialog, which) ->
                            activity.startActivity(new Intent(Settings.ACTION_DATE_SETTINGS)))
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }, delayMillis);
    }

    /**
     * The status shown for an attendance action or break-up: working after a login or resume,
     * paused, or stopped (automatically or not) after a logout.
     */
    public static String getStatusText(Context context, JSONObject action) {
        switch (action.optString("action")) {
            case "login":
            case "resume":
                return context.getString(R.string.attnd_status_working);
            case "pause":
                return context.getString(R.string.attnd_status_paused);
            case "logout":
                return context.getString(action.optBoolean("is_auto_logout") ? R.string.auto_stopped_lbl : R.string.attnd_status_stopped);
            default:
                return "";
        }
    }

    /*
     * Interim bodies: the pending actions live in AppDatabase and are posted with the core
     * network classes, which are not in the build yet. These members exist so that their callers
     * compile; their bodies are filled when AppDatabase lands.
     */
    public static void syncPendingActions(Context context, JSONArray actions, String accountId, String userId, SyncCallback callback) {
    }

    public static void refresh(Context context, boolean syncActions) {
    }

    public static void updateAttendanceNotification(Context context, String accountId) {
    }

    public static boolean isAttendanceActive(String accountId, Context context) {
        return false;
    }

    public static boolean isLoggedOut(String accountId, Context context) {
        return !isAttendanceActive(accountId, context);
    }

    public static boolean isAttendanceTracking(String accountId, Context context) {
        return false;
    }
}
