/*
 * Keeps the attendance reminder on screen as a foreground notification for one or more accounts.
 * Each start command adds its account id to accountIds and replaces the foreground notification
 * 3001 with one built from that command's message and action. A StopReceiver registered at runtime
 * removes an account on the stop broadcast, and the service stops itself once no accounts remain.
 */
package mobi.calrono.app.systemapps.attendance.notifier;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.BitmapUtil;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.systemapps.attendance.AttendanceMainActivity;

public class NotifierService extends Service {
    private StopReceiver stopReceiver;
    private IntentFilter stopFilter;
    private Context context;
    /**
     * Lists the accounts with an active reminder, without duplicates. Its size decides where a tap
     * leads, and once it is empty the service stops.
     */
    ArrayList<String> accountIds = new ArrayList<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;

        stopReceiver = new StopReceiver();
        stopFilter = new IntentFilter();
        stopFilter.addAction("attendance_stop_sticky_service_login_reminder");
        // The receiver is registered in onCreate and unregistered in onDestroy, so it lives as
        // long as the service.
        registerReceiver(stopReceiver, stopFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(stopReceiver);
            accountIds.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent == null) {
            // Returning START_NOT_STICKY here means the system does not recreate the service if it
            // is killed after this call.
            return START_NOT_STICKY;
        }
        String loggerMessage;
        if (intent.hasExtra("accountId") && intent.hasExtra("attendance_notification_string_key")) {
            final String accountId = intent.getStringExtra("accountId");
            String message = intent.getStringExtra("attendance_notification_string_key");
            String action = intent.getStringExtra("attendance_notification_action_key");
            if (!accountIds.contains(accountId)) {
                accountIds.add(accountId);
            }
            Notification notification = buildNotification(message, action, accountId);
            // The same id is used every time, so the newest reminder text replaces the previous
            // one rather than adding a notification per account.
            startForeground(3001, notification);
            loggerMessage = "Alarm notification successful";
            Log.v("calrono", loggerMessage);
        }

        // START_REDELIVER_INTENT asks the system to recreate the service and resend the last
        // intent if the process is killed.
        return START_REDELIVER_INTENT;
    }

    private class StopReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String accountId = intent.getStringExtra("accountId");
            removeAccount(accountId);
        }
    }

    /**
     * Removing an id that is not in the list changes nothing, but the empty check still runs. A
     * stop broadcast that arrives when no account is listed therefore stops the service.
     */
    private void removeAccount(String accountId) {
        accountIds.remove(accountId);
        if (accountIds.isEmpty()) {
            stopSelf();
        }
    }

    private Notification buildNotification(String message, String action, String accountId) {
        Intent intent;
        // With two or more accounts a tap opens NotifierAccountSelector, otherwise
        // AttendanceMainActivity. accountDetailsDto always comes from the first id added, not from
        // the accountId argument.
        if (accountIds.size() > 1) {
            intent = new Intent(context, NotifierAccountSelector.class);
        } else {
            intent = new Intent(context, AttendanceMainActivity.class);
        }

        intent.putExtra("fromNotification", true);
        intent.putExtra("attendance_notification_action_key", action);
        intent.setAction("attendance_reminder_notf_click_flag");
        intent.putExtra("accountDetailsDto", CalronoHelper.buildAccountJson(context, accountIds.get(0)).toString());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // extras on each rebuild, so only the latest action is carried.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Bitmap largeIcon = BitmapUtil.roundBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.attnd_notf_main_icon));

        Intent snoozeIntent = new Intent(context, SnoozeReceiver.class);
        snoozeIntent.setAction("attendance_snooze_receive_action");
        snoozeIntent.putExtra("accountId", accountId);
        snoozeIntent.putExtra("attendance_notification_action_key", action);
        snoozeIntent.putExtra("attendance_notification_string_key", message);
        // The snooze button sends this command's account, action and message to SnoozeReceiver. It
        // also uses request code 0, so it always reflects the latest reminder.
        PendingIntent snoozePendingIntent = PendingIntent.getBroadcast(this, 0, snoozeIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(this, "calrono_notification_channel_id")
                .setSmallIcon(R.drawable.logo_small)
                .setLargeIcon(largeIcon)
                .setContentTitle(context.getString(R.string.attendance_reminder))
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .addAction(0, context.getString(R.string.snooze), snoozePendingIntent)
                .build();

        return notification;
    }
}
