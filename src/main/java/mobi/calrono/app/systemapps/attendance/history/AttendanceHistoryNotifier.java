package mobi.calrono.app.systemapps.attendance.history;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.gcm.notification.AbstractNotifier;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.systemapps.attendance.Attnd;
import mobi.calrono.app.systemapps.attendance.history.daybreakup.DayBreakup;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles an "attendance" push: the server reports attendance actions recorded elsewhere (another
 * device, a biometric reader, the server's auto logout). They are stored as synced actions, an
 * open attendance screen is told of the latest one, the reminders are rescheduled, and a
 * notification opens the user's history.
 */
public class AttendanceHistoryNotifier extends AbstractNotifier {

    public AttendanceHistoryNotifier(Context context) {
        super(context);
    }

    @Override
    public void handle(long id, Bundle bundle) {
        JSONObject message = CalronoHelper.parseJson(bundle.getString("message"));
        if (message == null) return;
        String accountId = message.optString("accountId");
        JSONArray actions = message.optJSONArray("break_ups");
        if (actions != null && actions.length() > 0) {
            AppDatabase.getInstance(context).insertPendingActions(actions, accountId, true);
            // An open attendance screen moves to its start or stop page; it has pages for those
            // two only.
            String last = actions.optJSONObject(actions.length() - 1).optString("action");
            if (last.equals("login") || last.equals("logout")) {
                Intent actionIntent = new Intent("reverAttendanceActionBroadcastReceiver");
                actionIntent.putExtra("accountId", accountId);
                actionIntent.putExtra("action", last);
                context.sendBroadcast(actionIntent);
            }
        }
        Attnd.refresh(context, false);

        Intent intent = new Intent(context, DayBreakup.class);
        intent.putExtra("accountDetailsDto", CalronoHelper.buildAccountJson(context, accountId).toString());
        intent.putExtra("viewType", Attnd.AppViewType.USER_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "calrono_notification_channel_id")
                .setSmallIcon(R.drawable.logo_small)
                .setContentTitle(context.getString(R.string.attendance))
                .setContentText(message.optString("text", context.getString(R.string.attendance_updated)))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify((int) id, builder.build());
    }
}
