/*
 * A foreground service whose only state is the static pendingAccountIds set.
 * Attnd.updateAttendanceNotification adds or removes accounts in that set and starts the service
 * only when the set changed. Each start posts the ongoing notification again, and takes it down
 * once the set is empty.
 */
package mobi.calrono.app.systemapps.attendance;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.util.LinkedHashSet;
import java.util.Set;

import mobi.calrono.app.R;
import mobi.calrono.app.systemapps.attendance.notifier.NotifierAccountSelector;

/**
 * Keeps a notification up while attendance actions of some account have not reached the server.
 * Attnd.updateAttendanceNotification keeps pendingAccountIds and starts or stops this service; a
 * tap opens NotifierAccountSelector, which lists those accounts.
 */
public class PendingActionsNotifier extends Service {

    /**
     * Static, so Attnd changes it without binding to the service. Insertion order is kept.
     */
    public static final Set<String> pendingAccountIds = new LinkedHashSet<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground comes before the empty check. Even the start that empties the set goes
        // foreground before stopForeground(true) removes the notification.
        startForeground(3002, buildNotification());
        if (pendingAccountIds.isEmpty()) {
            stopForeground(true);
            stopSelf();
        }
        // The service is not recreated after the process is killed; the static set would be empty
        // again then anyway.
        return START_NOT_STICKY;
    }

    private Notification buildNotification() {
        Intent intent = new Intent(this, NotifierAccountSelector.class);
        intent.setAction("attendance_pending_action_notf_click_flag");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, "calrono_notification_channel_id")
                .setSmallIcon(R.drawable.logo_small)
                .setContentTitle(getString(R.string.attendance))
                .setContentText(getString(R.string.attendance_actions_pending_sync))
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();
    }
}
