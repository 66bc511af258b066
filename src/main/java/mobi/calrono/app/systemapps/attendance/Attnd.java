package mobi.calrono.app.systemapps.attendance;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Handler;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.io.IOException;

import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.network.ApiService;
import mobi.calrono.app.network.Callback;
import mobi.calrono.app.network.RetrofitFactory;
import mobi.calrono.app.sync.SyncCallback;
import mobi.calrono.app.systemapps.attendance.notifier.AttendanceAlarmScheduler;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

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

    /**
     * Posts the given actions (the account's unsynced ones when null) and marks those that the
     * server stored or already had as synced; the callback gets the server's answer.
     */
    public static void syncPendingActions(final Context context, JSONArray actions, final String accountId, String userId, final SyncCallback callback) {
        if (actions == null) actions = AppDatabase.getInstance(context).getPendingAttendanceActions(accountId);
        if (actions.length() == 0) return;
        JSONObject payload = CalronoHelper.buildJson("actions", actions, "user", userId, "device", "android");
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("bulkData", payload.toString()).build();
        RetrofitFactory.getInstance(context).create(ApiService.class).storeAttendanceDetails(body).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody responseBody) {
                JSONObject response;
                try {
                    response = CalronoHelper.parseJson(responseBody.string());
                } catch (Exception e) {
                    response = new JSONObject();
                }
                if (response != null && response.optBoolean("success")) {
                    AppDatabase.getInstance(context).markAttendanceSynced(response.optJSONArray("result"), accountId);
                    updateAttendanceNotification(context, accountId);
                }
                if (callback != null) callback.onResult(String.valueOf(response));
            }

            @Override
            public void onNetworkError(IOException e) {
                updateAttendanceNotification(context, accountId);
            }

            @Override
            public void onFailure(Throwable t) {
                updateAttendanceNotification(context, accountId);
            }

            @Override
            public void onError(String message) {
                updateAttendanceNotification(context, accountId);
            }
        });
    }

    /**
     * Sets the next reminder again for each account on the phone, and sends its unsynced actions if
     * asked. The accounts are read from the user table, which sign-in fills before it syncs an
     * account (the cached account summaries are written only after every account's sync).
     */
    public static void refresh(Context context, boolean syncActions) {
        try (Cursor accounts = AppDatabase.getInstance(context).getReadableDatabase().rawQuery("SELECT DISTINCT accountId FROM userTbl", null)) {
            while (accounts.moveToNext()) {
                String accountId = accounts.getString(0);
                new AttendanceAlarmScheduler(context, accountId).refresh();
                if (syncActions) {
                    CalronoHelper.syncAttendance(context, accountId, CalronoHelper.getUserId(context, accountId));
                }
            }
        }
    }

    /** Keeps the pending-sync notification up while the account has actions the server lacks. */
    public static void updateAttendanceNotification(Context context, String accountId) {
        boolean pending = AppDatabase.getInstance(context).getPendingAttendanceActions(accountId).length() > 0;
        boolean changed = pending ? PendingActionsNotifier.pendingAccountIds.add(accountId)
                : PendingActionsNotifier.pendingAccountIds.remove(accountId);
        if (changed) {
            context.startService(new Intent(context, PendingActionsNotifier.class));
        }
    }

    /**
     * What TrackingService asks before it stores a point: true when the account's tracking is to
     * stop, that is, it tracks a punched-in day ("attendance" in its tracking details) and that
     * day's attendance is no longer active. A trip, which needs no punch-in, goes on.
     */
    public static boolean isAttendanceActive(String accountId, Context context) {
        return "attendance".equals(context.getSharedPreferences("trackingDetails_" + accountId, Context.MODE_PRIVATE).getString("trackingType", null))
                && !AppDatabase.getInstance(context).isAttendanceActive(accountId);
    }

    public static boolean isLoggedOut(String accountId, Context context) {
        return !AppDatabase.getInstance(context).isAttendanceActive(accountId);
    }

    /**
     * What TrackingHelper.canStartTracking asks: true when the account tracks a punched-in day
     * that is no longer punched in (as isAttendanceActive), so its tracking is not started again.
     */
    public static boolean isAttendanceTracking(String accountId, Context context) {
        return isAttendanceActive(accountId, context);
    }
}
