/*
 * Fills the PushNotification hooks from one parsed payload: the title comes from a fixed string
 * resource chosen by the payload's action field, and the body, text and tap intent all come from
 * the DashboardMessage wrapper, which the constructor builds once and keeps.
 */
package mobi.calrono.app.misdashboard.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;

import mobi.calrono.app.R;
import mobi.calrono.app.gcm.notification.NotificationContent;
import mobi.calrono.app.gcm.notification.PushNotification;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONObject;

/**
 * Push notification for dashboard events. Body and intent come from a DashboardMessage built from
 * the bundle's "message" JSON.
 */
public class DashboardNotification extends PushNotification {
    JSONObject payload;
    NotificationContent notification;

    public DashboardNotification(long timestamp, Context context, Bundle data) {
        super(timestamp, context, data);
        // Parsed once here. buildTitle reads this JSON directly, and the other hooks read the
        // DashboardMessage built from it on the next line.
        payload = CalronoHelper.parseJson(data.getString("message"));
        notification = new DashboardMessage(context, payload, true);
    }

    @Override
    protected String buildTitle() {
        // optString returns a non-null string even when action is absent, so the switch below
        // cannot throw on a missing key, and such a payload gets the generic title.
        String title = payload.optString("action");

        // Any other action, including "deleted", falls back to the generic dashboard activity
        // title.
        switch (title) {
            case "widgets_added":
                return context.getString(R.string.dashboard_added);
            case "widgets_updated":
                return context.getString(R.string.dashboard_updated);
            case "widgets_removed":
                return context.getString(R.string.dashboard_removed);
            default:
                return context.getString(R.string.dashboard_activity);
        }
    }

    @Override
    protected SpannableStringBuilder buildBody() {
        // Body and text are the same content, both produced by buildMessage on the stored
        // DashboardMessage.
        return buildText();
    }

    @Override
    protected Intent buildIntent() {
        return notification.getIntent();
    }

    @Override
    protected SpannableStringBuilder buildText() {
        return notification.buildMessage();
    }
}
