/*
 * Interprets an email push payload. It keeps the whole payload as data and its "action" as type.
 * The notification text is derived from the action and the subject and sender fields. For actions
 * other than those in MAIL_ACTIONS, getIntent builds an intent to the email list that carries the
 * account details and the raw payload.
 */
package mobi.calrono.app.gcm.notification;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;

import java.util.Arrays;
import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.email.EmailListActivity;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONObject;

/**
 * data for email notifications
 */

public class EmailNotificationContent extends NotificationContent {

    /**
     * getIntent returns null for any action listed here; at present that is only "mail_opened".
     */
    public static final List<String> MAIL_ACTIONS = Arrays.asList("mail_opened");

    public EmailNotificationContent(Context ctx, JSONObject payload) {
        super(ctx, "huddles", payload, true);
        this.context = ctx;
        this.type = payload.optString("action");
        payload.optJSONObject("data");
        // data is the whole payload, not its nested "data" object, so data.optString("action")
        // reads the same value as type.
        this.data = payload;
    }

    private SpannableStringBuilder buildText() {
        SpannableStringBuilder sb = null;
        String action = data.optString("action");
        sb = new SpannableStringBuilder();
        // Only "mail_received" and "mail_opened" produce text. Any other action, including the
        // empty string that optString returns when "action" is missing, yields null, so getBody
        // and buildMessage can return null.
        switch (action) {
            case "mail_received":
                sb.append("You received an email ");
                CalronoHelper.appendBold(sb, data.optString("subject"));
                sb.append(" from ");
                // The sender's display name from the "by" object is preferred. The raw "from"
                // field is used when "by" is absent or its name is empty. For example,
                // by={"name":""} with from="sender" shows "sender" in bold.
                if (data.optJSONObject("by") != null && !data.optJSONObject("by").optString("name").equals(""))
                    CalronoHelper.appendBold(sb, data.optJSONObject("by").optString("name"));
                else
                    CalronoHelper.appendBold(sb, data.optString("from"));
                break;
            case "mail_opened":
                sb.append("Someone opened your mail ");
                CalronoHelper.appendBold(sb, data.optString("subject"));
                break;
            default:
                sb = null;
                break;
        }
        return sb;

    }


    @Override
    public String getTitle() {
        return context.getString(R.string.email_noti_tag);
    }

    @Override
    public SpannableStringBuilder getBody() {
        return buildText();
    }

    @Override
    public Intent getIntent() {
        JSONObject accountDetailsDto = CalronoHelper.buildAccountJson(context, data.optString("accountId"));
        Intent intent = null;
        // A "mail_opened" action falls through and returns null. Every other type gets an
        // EmailListActivity intent flagged as coming from a notification.
        if (!MAIL_ACTIONS.contains(type)) {
            intent = new Intent(context, EmailListActivity.class);
            intent.putExtra("accountDetailsDto", accountDetailsDto.toString());
            intent.putExtra("notification", true);
            intent.putExtra("notification_data", data.toString());
        }
        return intent;
    }

    @Override
    public SpannableStringBuilder buildMessage() {
        return buildText();
    }

}
