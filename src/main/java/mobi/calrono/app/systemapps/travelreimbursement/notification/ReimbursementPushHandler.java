/*
 * Adapts a reimbursement push bundle to the push notification base class. The constructor parses
 * the bundle's "message" JSON, tags it with the bundle's _id as notf_id, and wraps it in a
 * ReimbursementNotification. The build methods then take the text, body and tap intent from that
 * wrapper, while the title comes from TravelHelper.
 */
package mobi.calrono.app.systemapps.travelreimbursement.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;

import mobi.calrono.app.gcm.notification.NotificationContent;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.systemapps.travelreimbursement.TravelHelper;

import org.json.JSONException;
import org.json.JSONObject;

class ReimbursementPushHandler extends mobi.calrono.app.gcm.notification.PushNotification {

    private NotificationContent notification;

    public ReimbursementPushHandler(long srcApp, Context context, Bundle data) {
        super(srcApp, context, data);
        JSONObject notyJson = CalronoHelper.parseJson(data.getString("message"));

        try {
            notyJson.put("notf_id", data.getString("_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.notification = new ReimbursementNotification(context, notyJson, true);
    }

    @Override
    protected Intent buildIntent() {
        return notification.getIntent();
    }

    @Override
    protected String buildTitle() {
        return TravelHelper.appTitle;
    }

    @Override
    protected SpannableStringBuilder buildText() {
        return notification.buildMessage();
    }

    @Override
    protected SpannableStringBuilder buildBody() {
        return notification.getBody();
    }
}
