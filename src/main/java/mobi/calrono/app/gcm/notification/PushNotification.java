/*
 * Base for system notifications built from a push bundle. send builds a one-shot pending intent
 * from the subclass intent, picks the default notification sound, then reads the sender from the
 * bundle's "message" JSON. With no avatar URL it shows the notification at once, using a gender or
 * default icon. Otherwise an AvatarLoader is posted to the main looper to fetch the image, and
 * AvatarCallback calls showNotification later. Subclasses supply the title, short text, expanded
 * body and intent.
 */
package mobi.calrono.app.gcm.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;

import androidx.core.app.NotificationCompat;

import java.util.Arrays;
import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.gcm.NotificationIds;
import mobi.calrono.app.helpers.BitmapUtil;
import mobi.calrono.app.helpers.CommonHelper;

import org.json.JSONObject;

public abstract class PushNotification {
    // Actions for which no sender avatar is shown
    public static final List<String> silentActions = Arrays.asList("poll_reminder", "poll_expired",
            "event_reminder", "event_updated", "canceled", "event_removed");

    /**
     * Notification id from the caller; send puts it into the intent as the "pk" extra.
     */
    final long id;
    /**
     * Raw push bundle; send and getSender read its "message" and "_id" strings, and it also
     * selects the system notification id.
     */
    final Bundle data;
    public final Context context;

    public PushNotification(long id, Context context, Bundle data) {
        this.id = id;
        this.context = context;
        this.data = data;
    }

    protected abstract String buildTitle();

    protected abstract SpannableStringBuilder buildText();

    protected abstract SpannableStringBuilder buildBody();

    protected abstract Intent buildIntent();

    /**
     * Builds and posts the notification. It runs either synchronously from send or later from
     * AvatarCallback, and it calls the subclass builders at that moment.
     */
    final void showNotification(Uri ringtoneUri, PendingIntent pendingIntent, Bitmap avatar) {
        Bitmap largeAvatar = BitmapUtil.toLargeIcon(avatar);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, "calrono_notification_channel_id")
                        .setSmallIcon(getAppIconRes())
                        .setContentTitle(buildTitle())
                        .setContentText(buildText());

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();

        bigTextStyle.bigText(buildBody());
        notificationBuilder.setStyle(bigTextStyle);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSound(ringtoneUri);
        notificationBuilder.setContentIntent(pendingIntent);
        // This replaces the app icon set in the builder chain above, so logo_small is the small
        // icon shown.
        notificationBuilder.setSmallIcon(R.drawable.logo_small );
        notificationBuilder.setLargeIcon(largeAvatar);

        NotificationManager manager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The id comes from NotificationIds over the bundle, so bundles that map to the same id
        // replace each other's notification.
        manager.notify(NotificationIds.getNotificationId(context, data), notificationBuilder.build());
    }

    private int getGenderIconRes(String gender) {
        // An absent or unrecognised gender, including the empty string optString gives for a
        // missing key, falls to the default avatar.
        switch (gender) {
            case "male":
                return R.drawable.ic_male;
            case "female":
                return R.drawable.ic_female;
            default:
                // fallback avatar drawable
                return R.drawable.ic_default_avatar;
        }
    }

    private int getAppIconRes() {
        return R.mipmap.ic_calrono;
    }

    private void loadAvatarAndShow(Uri sound, PendingIntent intent, String senderAvatarUrl) {
        // The loader runs later on the main looper, so send returns before the avatar is fetched,
        // and the notification appears asynchronously.
        new Handler(Looper.getMainLooper()).post(new AvatarLoader(this, senderAvatarUrl, sound, intent));
    }

    private JSONObject getSender() {
        JSONObject parsed = CommonHelper.parseJson(data.getString("message"));

        // For actions in silentActions the sender is an empty object, so send finds no avatar URL
        // and no gender and uses the default avatar drawable.
        if (silentActions.contains(parsed.optString("action"))) {
            return new JSONObject();
        } else {
            JSONObject senderJson = parsed.optJSONObject("by");
            // A missing or non-object "by" also yields an empty object, so callers can use
            // optString without null checks.
            return (senderJson == null) ? new JSONObject() : senderJson;
        }
    }

    public void send() {
        Intent resumeIntent = buildIntent();

        // Subclasses may return null; a blank intent is used instead so the extras can still be
        // attached.
        if (resumeIntent == null) {
            resumeIntent = new Intent();
        }

        resumeIntent.putExtra("pk", id);
        resumeIntent.putExtra("_id", data.getString("_id"));
        // The truncated current time as request code gives each send its own PendingIntent instead
        // of reusing a matching earlier one, unless two sends fall in the same millisecond;
        // FLAG_ONE_SHOT makes it usable once.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, (int) System.currentTimeMillis(), resumeIntent, PendingIntent.FLAG_ONE_SHOT);

        Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        JSONObject sender = getSender();
        String senderAvatarUrl = sender.optString("profile_pic_thumbnail");

        // An empty URL, including a sender without "profile_pic_thumbnail", takes the synchronous
        // path with a decoded gender icon.
        if (senderAvatarUrl.equals("")) {
            Resources res = context.getResources();
            Bitmap largeAvatar = BitmapFactory.decodeResource(res, getGenderIconRes(sender.optString("gender")));
            showNotification(ringtoneUri, pendingIntent, largeAvatar);
        } else {
            loadAvatarAndShow(ringtoneUri, pendingIntent, senderAvatarUrl);
        }
    }
}
