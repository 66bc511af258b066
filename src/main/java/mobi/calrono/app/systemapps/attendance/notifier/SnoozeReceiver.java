/*
 * Handles the snooze button on the attendance reminder. It dismisses the reminder by sending
 * NotifierService's stop broadcast for the account. If the login reminder preference is on, it
 * then reads the account's snooze code, shows a toast with the matching duration and sets a
 * one-shot alarm that returns the original reminder extras to NotifierReceiver after that delay. A
 * partial wake lock is held while it runs.
 */
package mobi.calrono.app.systemapps.attendance.notifier;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.widget.Toast;

import java.util.Calendar;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.systemapps.attendance.Attnd;

public class SnoozeReceiver extends BroadcastReceiver {

    private int notificationId;

    private String getMinutesText(int minutes, Context context) {
        return context.getString(R.string.minutes_text, minutes);
    }

    /**
     * Codes 0 to 2 give 10, 15 and 30 minutes, 3 and 4 give one and two hours, and any other code
     * falls back to 10 minutes, the same as getSnoozeMinutes.
     */
    private String getSnoozeText(int snoozePreference, Context context) {
        String snoozeText;
        switch (snoozePreference) {
            case 0:
                snoozeText = getMinutesText(10, context);
                break;

            case 1:
                snoozeText = getMinutesText(15, context);
                break;

            case 2:
                snoozeText = getMinutesText(30, context);
                break;

            case 3:
                snoozeText = getHoursText(1, context);
                break;

            case 4:
                snoozeText = getHoursText(2, context);
                break;

            default:
                snoozeText = getMinutesText(10, context);
                break;
        }
        return snoozeText;
    }

    private String getHoursText(int hour, Context context) {
        return context.getResources().getQuantityString(R.plurals.hour_text, hour);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // The accountId extra wins; the cached current account is used only when that extra is
        // absent.
        String accountId = CacheStore.getString(context, "currentAccountId");
        if (intent != null) {
            String idFromIntent = intent.getStringExtra("accountId");
            accountId = idFromIntent != null ? idFromIntent : accountId;
        }
        notificationId = accountId.hashCode() + 111;

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NotifierReceiver");
        // The timed acquire ends the lock after 10 seconds even if no release call is reached.
        wakeLock.acquire(10000);
        if ("attendance_snooze_receive_action".equals(intent.getAction())) {

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationId);
            // The reminder is NotifierService's foreground notification; its stop broadcast
            // removes this account's reminder.
            Intent stopReminder = new Intent("attendance_stop_sticky_service_login_reminder");
            stopReminder.putExtra("accountId", accountId);
            context.sendBroadcast(stopReminder);

            // This check comes after the stop broadcast, so the reminder is dismissed even when
            // snoozing is turned off.
            boolean snoozeStatus = Attnd.getBooleanPreference(context, "attendance_login_reminder_preferences_key", accountId);
            if (snoozeStatus == false) {
                Toast.makeText(context, R.string.snooze_setting_is_disabled, Toast.LENGTH_SHORT).show();
                wakeLock.release();
                return;
            }

            long snoozePreference = Attnd.getLongPreference(context, "attendance_snooze_timer_value_preference_key", accountId);
            int reminderCode = (int) snoozePreference;
            // A stored -1 is treated as code 0, which gives the 10-minute snooze.
            if (reminderCode == -1) {
                reminderCode = 0;
            }

            String snoozeText = getSnoozeText(reminderCode, context);
            String snoozeSetTitle = context.getString(R.string.snooze_set_for, snoozeText);
            Toast.makeText(context, snoozeSetTitle, Toast.LENGTH_SHORT).show();

            String action = intent.getStringExtra("attendance_notification_action_key");
            // The flag defaults to false when absent and is passed on as received.
            boolean isNightShift = intent.getBooleanExtra("is_night_shift", false);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent reminderIntent = new Intent(context, NotifierReceiver.class);
            reminderIntent.putExtra("attendance_notification_action_key", action);
            reminderIntent.putExtra("is_night_shift", isNightShift);
            reminderIntent.putExtra("accountId", accountId);
            reminderIntent.putExtra("attendance_notification_string_key", intent.getStringExtra("attendance_notification_string_key"));

            PendingIntent pendingIntent;
            // Request code accountId.hashCode() + 121 gives one snooze PendingIntent per account.
            // FLAG_UPDATE_CURRENT refreshes its extras, and setting an alarm with an equal
            // PendingIntent replaces the earlier one, so repeated snoozes keep only the latest
            // time.
            pendingIntent = PendingIntent.getBroadcast(context, accountId.hashCode() + 121, reminderIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            int snoozeMinutes = getSnoozeMinutes(reminderCode);
            // The product is computed in int and then widened; the largest case, 120 * 60 * 1000 =
            // 7,200,000, fits. For code 2 the alarm fires 1,800,000 ms from now.
            long delay = snoozeMinutes * 60 * 1000;
            long time = Calendar.getInstance().getTimeInMillis() + delay;

            // RTC_WAKEUP wakes the device at this wall-clock time. NotifierReceiver then reapplies
            // its preference and skip checks before the reminder is shown again.
            alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        }

        wakeLock.release();
    }

    /**
     * Unknown codes keep the initial 10 minutes.
     */
    private int getSnoozeMinutes(int snoozePreference) {
        int snoozeMinutes = 10;
        switch (snoozePreference) {
            case 0:
                snoozeMinutes = 10;
                break;

            case 1:
                snoozeMinutes = 15;
                break;

            case 2:
                snoozeMinutes = 30;
                break;

            case 3:
                snoozeMinutes = 60;
                break;

            case 4:
                snoozeMinutes = 120;
                break;
        }

        return snoozeMinutes;
    }
}
