/*
 * Posts a repeating idle-time reminder notification for the cached current account while the
 * service runs. onCreate builds one notification template, turns the account's reminder_time code
 * into minutes and starts a Timer whose task reposts the same notification id with a message that
 * carries that minute count. onDestroy cancels the timer. When the code is 1 to 4 and the latest
 * pending action report is a resume, it also broadcasts to IdleServiceStarter so the service is
 * started again.
 */
package mobi.calrono.app.systemapps.attendance.notifier;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.util.Timer;
import java.util.TimerTask;

import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.helpers.BitmapUtil;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.systemapps.attendance.Attnd;
import mobi.calrono.app.systemapps.attendance.IdleTimerNotfClickListener;

import org.json.JSONObject;

public class IdleTimerService extends Service {

    private String accountId;
    private Timer timer;
    /**
     * The id is fixed, so each timer tick replaces the previous reminder instead of adding another
     * one.
     */
    private int notificationId = 1234;
    private Context context;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private int reminderMinutes;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        accountId = CacheStore.getString(this, "currentAccountId");
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Intent intent1 = new Intent(context, IdleTimerNotfClickListener.class);
        intent1.setAction("NOTF_CLICK_FLAG");
        // Tapping the notification broadcasts NOTF_CLICK_FLAG to IdleTimerNotfClickListener. The
        // builder is reused by every tick, so the intent, icons and sound are set only once, here.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent1, PendingIntent.FLAG_IMMUTABLE);
        Bitmap largeIcon = BitmapUtil.roundBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.attnd_notf_main_icon));
        // setDefaults(-1) sets every default flag bit (sound, vibration and lights), and
        // auto-cancel removes the notification when it is tapped.
        notificationBuilder = new NotificationCompat.Builder(context, "calrono_notification_channel_id")
                .setSmallIcon(R.drawable.logo_small)
                .setLargeIcon(largeIcon)
                .setContentTitle(getString(R.string.idle_time_reminder))
                .setContentIntent(pendingIntent)
                .setSound(notification)
                .setDefaults(-1)
                .setAutoCancel(true);

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The account id is read once in onCreate, so an account switch while the service runs
        // does not change which preference applies.
        int reminderTimeCode = (int) Attnd.getLongPreference(context, "reminder_time", accountId);
        reminderMinutes = toReminderMinutes(reminderTimeCode);
        timer = new Timer();
        // The first delay and the period are both reminderMinutes in milliseconds. For code 2 that
        // is 20 * 60 * 1000 = 1,200,000 ms. The task runs on the Timer's own thread.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                String message = getString(R.string.attendance_has_been_paused_text, reminderMinutes);
                notificationBuilder
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setContentText(message);
                notificationManager.notify(notificationId, notificationBuilder.build());
            }
        }, reminderMinutes * 60 * 1000, reminderMinutes * 60 * 1000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
        }
        // The stored value is a code, as in onCreate: 1 to 4 restart the timer, 0 (off) does not.
        int reminderTimeCode = (int) Attnd.getLongPreference(context, "reminder_time", accountId);
        if (reminderTimeCode >= 1 && reminderTimeCode <= 4) {
            AppDatabase helper = AppDatabase.getInstance(getApplicationContext());
            JSONObject latestPendingAction = helper.getLatestPendingActionReport(accountId);
            // optString returns an empty string when the report has no action, so only an explicit
            // resume triggers the restart.
            if (latestPendingAction.optString("action").equals("resume")) {
                Intent intent = new Intent(context, IdleServiceStarter.class);
                intent.setAction("attendance_idle_service_restarter_action");
                context.sendBroadcast(intent);
            }
        }
    }

    // Maps a reminder code to minutes, defaulting to an hour.
    private int toReminderMinutes(int reminderCode) {
        if (reminderCode == 1) {
            return 10;
        } else if (reminderCode == 2) {
            return 20;
        } else if (reminderCode == 3) {
            return 30;
        }
        return 60;
    }
}
