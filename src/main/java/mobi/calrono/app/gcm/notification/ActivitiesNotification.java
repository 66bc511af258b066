/*
 * Turns an activity-stream push into the PushNotification hooks. The constructor parses the
 * bundle's "message" JSON once and wraps it in a FeedNotification. Body, text and intent are all
 * delegated to that content object, while the title is a fixed string resource.
 */
package mobi.calrono.app.gcm.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONObject;

public class ActivitiesNotification extends PushNotification {

    NotificationContent content;

    public ActivitiesNotification(long id, Context ctx, Bundle bundle) {
        super(id, ctx, bundle);
        JSONObject payload = CalronoHelper.parseJson(bundle.getString("message"));
        // The true flag here differs from the false that NotificationFactory passes when it builds
        // a FeedNotification for the "feed" type.
        content = new FeedNotification(ctx, payload, true);
    }

    @Override
    public SpannableStringBuilder buildBody() {
        return content.getBody();
    }

    @Override
    public Intent buildIntent() {
        return content.getIntent();
    }

    @Override
    protected SpannableStringBuilder buildText() {
        return content.buildMessage();
    }

    @Override
    public String buildTitle() {
        return context.getString(R.string.noti_calrono_activities);
    }
}
