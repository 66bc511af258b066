/*
 * Base for payload-driven notification text: it holds the context, a type string and the parsed
 * JSON payload, and declares title, body, intent and message builders for subclasses.
 */
package mobi.calrono.app.gcm.notification;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;

import org.json.JSONObject;

public abstract class NotificationContent {
    protected JSONObject data;
    protected Context context;
    protected String type;

    public NotificationContent(Context context, String type, JSONObject data, boolean isResumable) {
        this.context = context;
        this.type = type;
        this.data = data;
    }

    /**
     * getMessage returns whatever the subclass's getBody produces.
     */
    public SpannableStringBuilder getMessage() {
        return getBody();
    }

    public abstract String getTitle();

    public abstract SpannableStringBuilder getBody();

    public abstract Intent getIntent();

    public abstract SpannableStringBuilder buildMessage();
}
