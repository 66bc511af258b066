/*
 * Push notification for record changes: it parses the bundle's "message" JSON once in the
 * constructor and hands it to a RecordNotificationContent, which supplies the short text, expanded
 * body and tap intent; the title is a fixed string resource.
 */
package mobi.calrono.app.gcm.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CommonHelper;

import org.json.JSONObject;

class RecordNotification extends PushNotification {
    private final NotificationContent delegate;

    RecordNotification(long id, Context context, Bundle bundle) {
        super(id, context, bundle);
        JSONObject json = CommonHelper.parseJson(bundle.getString("message"));
        delegate = new RecordNotificationContent(context, json, true);
    }

    @Override
    protected String buildTitle() {
        return context.getString(R.string.noti_calrono_notification);
    }

    @Override
    protected SpannableStringBuilder buildText() {
        // Short text and expanded body both come from buildMessage, since the content's getBody
        // delegates to it.
        return delegate.buildMessage();
    }

    @Override
    protected SpannableStringBuilder buildBody() {
        return delegate.getBody();
    }

    @Override
    protected Intent buildIntent() {
        return delegate.getIntent();
    }
}
