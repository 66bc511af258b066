/*
 * Builds the system notification for one incoming message push. The constructor parses the
 * payload's "message" JSON and passes it to a MessagesNotificationBuilder. Each build override
 * that PushNotification calls delegates to that builder, except the title, which is a fixed
 * constant.
 */
package mobi.calrono.app.systemapps.messaging.notifications;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;

import mobi.calrono.app.gcm.notification.NotificationContent;
import mobi.calrono.app.gcm.notification.PushNotification;
import mobi.calrono.app.helpers.AppUtils;
import mobi.calrono.app.systemapps.messaging.PendingMessageSender;

import org.json.JSONObject;

public class MessageNotification extends PushNotification {
    private NotificationContent builder;

    public MessageNotification(long retry, Context context, Bundle data) {
        super(retry, context, data);
        JSONObject message = AppUtils.parseJson(data.getString("message"));
        // The builder is created here, so the saved message stack is read and updated once per
        // notification, before any build method runs.
        builder = new MessagesNotificationBuilder(context, message);
    }

    @Override
    protected SpannableStringBuilder buildBody() {
        return builder.getBody();
    }

    @Override
    protected Intent buildIntent() {
        return builder.getIntent();
    }

    @Override
    protected SpannableStringBuilder buildText() {
        return builder.buildMessage();
    }

    @Override
    protected String buildTitle() {
        return PendingMessageSender.MESSAGES_TITLE;
    }
}
