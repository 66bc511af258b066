/*
 * Turns an email push into the PushNotification hooks. The constructor parses the bundle's
 * "message" JSON into an EmailNotificationContent. Body, text and intent are delegated to that
 * content, and the title is a fixed string resource.
 */
package mobi.calrono.app.gcm.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONObject;

public class EmailNotification extends PushNotification {

    NotificationContent content;

    public EmailNotification(long id, Context ctx, Bundle bundle) {
        super(id, ctx, bundle);
        JSONObject payload = CalronoHelper.parseJson(bundle.getString("message"));
        // Unlike the other contents, EmailNotificationContent takes no send flag; its constructor
        // passes true to its parent itself.
        content = new EmailNotificationContent(ctx, payload);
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
        return context.getString(R.string.noti_calrono_email);
    }
}
