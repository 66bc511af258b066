/*
 * Turns a leave push into the PushNotification hooks. The constructor parses the bundle's
 * "message" JSON into a LeaveContent. Body, text and intent are delegated to that content, and the
 * title is a string resource.
 */
package mobi.calrono.app.gcm.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONObject;

class LeaveNotification extends PushNotification {


    private NotificationContent content;

    public LeaveNotification(long id, Context ctx, Bundle bundle) {
        super(id, ctx, bundle);
        JSONObject payload = CalronoHelper.parseJson(bundle.getString("message"));
        // The true flag here differs from the false that NotificationFactory passes for the
        // "leave" type.
        content = new LeaveContent(ctx, payload, true);
    }

    @Override
    protected SpannableStringBuilder buildBody() {
        return content.getBody();
    }

    @Override
    protected Intent buildIntent() {
        return content.getIntent();
    }
    @Override
    protected SpannableStringBuilder buildText() {
        return content.buildMessage();
    }
    @Override
    protected String buildTitle() {
        return context.getString(R.string.calrono_leave);
    }
}
