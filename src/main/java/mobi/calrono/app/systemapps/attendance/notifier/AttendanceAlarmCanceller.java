/*
 * Removes this account's pending attendance reminder. The constructor derives the same request
 * code the scheduler uses, and cancel() cancels the broadcast to NotifierReceiver under both that
 * code and request code 0.
 */
package mobi.calrono.app.systemapps.attendance.notifier;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class AttendanceAlarmCanceller {
    private Context context;
    private AlarmManager mAlarmManager;
    private int requestCode;

    public AttendanceAlarmCanceller(Context context, String accountId) {
        List<Integer> pendingIntentArrayList = new ArrayList<>();
        List<Intent> pendingIntentList = new ArrayList<>();
        this.context = context;
        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Matches the scheduler's formula, so both classes address one PendingIntent per account;
        // hashCode may be negative and int addition simply wraps.
        requestCode = 101 + accountId.hashCode();
    }

    public void cancel() {
        Intent intent = new Intent(context, NotifierReceiver.class);
        intent.putExtra("attendance_notification_action_key", "from_time");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (pendingIntent != null) {
            pendingIntent.cancel();
        }
        mAlarmManager.cancel(pendingIntent);

        // Repeats the cancellation under request code 0, so an alarm registered under that code is
        // cleared as well.
        Intent oldIntent = new Intent(context, NotifierReceiver.class);
        oldIntent.putExtra("attendance_notification_action_key", "from_time");
        PendingIntent oldPendingIntent = PendingIntent.getBroadcast(context, 0, oldIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (oldPendingIntent != null) {
            oldPendingIntent.cancel();
        }
        mAlarmManager.cancel(oldPendingIntent);
    }
}
