/*
 * Receives a scheduled attendance reminder and decides whether to show it. It holds a short
 * partial wake lock and drops the reminder when the account's login reminder preference is off.
 * Otherwise it refreshes the account's alarms through AttendanceAlarmScheduler and skips the
 * reminder when the latest pending action report makes it moot. If the reminder is still needed,
 * it forwards the same intent, with its extras, to NotifierService.
 */
package mobi.calrono.app.systemapps.attendance.notifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.widget.Toast;

import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.systemapps.attendance.Attnd;

import org.json.JSONObject;

public class NotifierReceiver extends BroadcastReceiver {

    private PowerManager.WakeLock wakeLock;

    private void acquireWakeLock() {
        if (wakeLock != null) {
            // The timed acquire releases itself after 4 seconds even if no release call is
            // reached.
            wakeLock.acquire(4000);
        }
    }

    // Returns true when the latest attendance action makes this reminder unnecessary.
    private boolean shouldSkipNotification(Context context, String attndAction, String accountId) {
        AppDatabase helper = AppDatabase.getInstance(context);
        JSONObject latestAction = helper.getLatestPendingActionReport(accountId);
        boolean isLogInReport = isLogInReport(latestAction);
        // An empty report means there is no pending action. to_time is skipped when there is none
        // or the latest one is a logout. from_time is skipped when one exists and is not a logout.
        // An unknown action is always skipped.
        switch (attndAction) {
            case "to_time":
                return latestAction.length() == 0 || !isLogInReport;
            case "from_time":
                return latestAction.length() != 0 && isLogInReport;
            default:
                return true;
        }
    }

    private boolean isLogInReport(JSONObject jsonObject) {
        // Any action other than logout counts, including the empty string that optString returns
        // when the key is absent, which is why the caller also tests length().
        return !jsonObject.optString("action").equals("logout");
    }

    private PowerManager.WakeLock createWakeLock(Context context) {

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager == null) {
            Toast.makeText(context, R.string.power_manger_null, Toast.LENGTH_SHORT).show();
            return null;
        }
        return powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NotifierReceiver");
    }

    private void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Retargeting the received intent keeps all its extras for NotifierService.
        intent.setClass(context, NotifierService.class);
        if (intent.hasExtra("accountId") && intent.hasExtra("attendance_notification_string_key")) {
            String accountId = intent.getStringExtra("accountId");
            String attendanceAction = intent.getStringExtra("attendance_notification_action_key");

            wakeLock = createWakeLock(context);
            acquireWakeLock();

            boolean loginReminderEnable = Attnd.getBooleanPreference(context, "attendance_login_reminder_preferences_key", accountId);
            if (!loginReminderEnable) {
                releaseWakeLock();
                return;
            }

            // Alarms are refreshed before the skip test, so they are rescheduled even when this
            // reminder is not shown.
            new AttendanceAlarmScheduler(context, accountId).refresh();

            boolean skipNotification = shouldSkipNotification(context, attendanceAction, accountId);
            if (skipNotification) {
                releaseWakeLock();
                return;
            }

            releaseWakeLock();
            // On Android O and later the service must call startForeground soon after this start,
            // which NotifierService does when the extras are present.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }
    }
}
