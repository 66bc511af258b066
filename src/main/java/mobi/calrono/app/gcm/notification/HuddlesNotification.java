/*
 * Turns a huddles push into the PushNotification hooks. The constructor parses the bundle's
 * "message" JSON once into a HuddlesContent. Body, text and intent are delegated to that content,
 * so a "deleted" action yields a null intent.
 */
package mobi.calrono.app.gcm.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONObject;

public class HuddlesNotification extends PushNotification {
    private HuddlesContent content;

    public HuddlesNotification(long id, Context ctx, Bundle bundle) {
        super(id, ctx, bundle);
        JSONObject payload = CalronoHelper.parseJson(bundle.getString("message"));
        content = new HuddlesContent(ctx, payload);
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
        // The title comes from a string resource here, not from HuddlesContent.getTitle's fixed
        // "Huddles".
        return context.getString(R.string.calrono_huddles_title);
    }
}
