/*
 * Creates a high-importance notification channel with the given id, a name and description taken
 * from string resources, and vibration switched on or off as requested.
 */
package mobi.calrono.app.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import mobi.calrono.app.R;

public class NotificationChannelHelper {

    public static void createNotificationChannel(Context context, String channelId, boolean notificationVibrateEnabled) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        CharSequence name = context.getString(R.string.notification_channel_name);
        String description = context.getString(R.string.notification_channel_description);
        int importance = NotificationManager.IMPORTANCE_HIGH;
        // NotificationChannel exists only from API 26, so the caller has to guard older devices.
        // Creating a channel with an existing id updates its name and description instead of
        // adding a duplicate.
        NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
        mChannel.setDescription(description);
        mChannel.enableVibration(notificationVibrateEnabled);

        notificationManager.createNotificationChannel(mChannel);


    }

}
