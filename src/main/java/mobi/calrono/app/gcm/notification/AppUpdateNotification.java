/*
 * Content for update pushes: the body is the payload's "text" field, the title is a fixed string,
 * and no intent or separate message is produced.
 */
package mobi.calrono.app.gcm.notification;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;

import org.json.JSONObject;

public class AppUpdateNotification extends NotificationContent {

    public AppUpdateNotification(Context context, JSONObject data, boolean isResumable) {
        super(context, "app_update", data, isResumable);
    }

    @Override
    public SpannableStringBuilder getBody() {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        // optString yields an empty string when "text" is absent, so the body is never null.
        sb.append(data.optString("text"));
        return sb;
    }

    @Override
    public String getTitle() {
        return "info";
    }

    @Override
    public Intent getIntent() {
        return null;
    }

    @Override
    public SpannableStringBuilder buildMessage() {
        return null;
    }


}
