/*
 * Handles a new-message push. It parses the payload's "message" JSON and broadcasts it under a
 * fixed action so a running screen can react. It then posts a MessageNotification unless that
 * message's conversation is the one currently shown.
 */
package mobi.calrono.app.systemapps.messaging.notifications;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import mobi.calrono.app.gcm.notification.AbstractNotifier;
import mobi.calrono.app.helpers.AppUtils;
import mobi.calrono.app.systemapps.messaging.DetailedConversation;

import org.json.JSONObject;

public class NewMessageNotifier extends AbstractNotifier {
    public NewMessageNotifier(Context context) {
        super(context);
    }

    @Override
    public void handle(long retry, Bundle data) {
        // When parsing yields null, nothing is broadcast or shown.
        JSONObject message = AppUtils.parseJson(data.getString("message"));

        if (message != null) {
            Intent messageIntent = new Intent();

            messageIntent.putExtra("new_message_json", message.toString());
            messageIntent.setAction("new_message_notification_action");

            // send broadcast to the running activity, if any
            context.sendBroadcast(messageIntent);

            // do not show a notification if the active conversation is in view
            if (!DetailedConversation.isVisible || !message.optString("conversation_id").equals(DetailedConversation.currentConversationId)) {
                // Reached when no conversation screen is visible, or a different conversation is
                // open; retry is passed through unchanged.
                new MessageNotification(retry, context, data).send();
            }
        }
    }
}
