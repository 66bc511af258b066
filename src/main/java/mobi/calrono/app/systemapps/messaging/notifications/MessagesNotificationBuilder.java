/*
 * Keeps a per-account stack of unseen messages in shared preferences and turns it into
 * notification content. The constructor reads the push data and appends the newest message to the
 * saved stack unless its id is already there. It then collects the distinct conversation ids.
 * getBody, buildMessage and getIntent read only this in-memory stack and set. One message shows as
 * its own line, while several show as a count summary. Several conversations open the inbox, and
 * otherwise the single conversation opens.
 */
package mobi.calrono.app.systemapps.messaging.notifications;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.SpannableStringBuilder;

import java.util.LinkedHashSet;
import java.util.Set;

import mobi.calrono.app.PushNotyType;
import mobi.calrono.app.gcm.notification.NotificationContent;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.AppUtils;
import mobi.calrono.app.systemapps.messaging.DetailedConversation;
import mobi.calrono.app.systemapps.messaging.MessagesInbox;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessagesNotificationBuilder extends NotificationContent {
    /**
     * Each entry holds name, text, _id and conversation_id, oldest first; it stays empty when the
     * constructor returns early.
     */
    JSONArray mNotificationStack = new JSONArray();
    SharedPreferences mPreferences;
    SharedPreferences.Editor edit;
    /**
     * Drops repeated ids and keeps first-seen order, so its size is the number of distinct
     * conversations in the stack.
     */
    Set<String> conversationIdSet = new LinkedHashSet<>();

    public MessagesNotificationBuilder(Context context, JSONObject data) {
        super(context, PushNotyType.MESSAGES.toString(), data, true);

        // With no current account the constructor stops here, leaving the stack and set empty, so
        // the body is empty and the intent targets a single conversation.
        String accountId = CacheStore.getString(context, "currentAccountId");
        if (accountId == null || accountId.equals(""))
            return;

        // The file name uses the payload's accountId, not the cached current account, so each
        // account keeps its own stack.
        mPreferences = context.getSharedPreferences("messages_preferences_" + this.data.optString("accountId"), Context.MODE_PRIVATE);
        edit = mPreferences.edit();
        updateStack();
    }

    private void updateStack() {
        String from_display_name = data.optJSONObject("by").optString("name"),
                body = data.optString("text", null),
                conversation_id = data.optString("conversation_id");
        JSONArray messageIds = data.optJSONArray("message_ids");
        // Only the last entry of message_ids is used for the duplicate check; for ids [a, b, c] it
        // is c.
        String message_id = messageIds.optString(messageIds.length() - 1);

        String message_json = mPreferences.getString("notification_messages_stack_preference", null);
        if (message_json == null)
            mNotificationStack = new JSONArray();
        else mNotificationStack = AppUtils.parseJsonArray(message_json);

        boolean notificationExists = false;

        /*if message_id already exists in the stack, don't add it again.*/
        for(int x=0;x<mNotificationStack.length();x++){
            JSONObject _x = mNotificationStack.optJSONObject(x);
            if(message_id.equals(_x.optString("_id"))) {
                notificationExists = true;
                break;
            }
        }

        if (!notificationExists) {
            JSONObject newMessageJson = new JSONObject();
            AppUtils.putSafe(newMessageJson, "name", from_display_name);
            AppUtils.putSafe(newMessageJson, "text", body);
            AppUtils.putSafe(newMessageJson, "_id", message_id);
            AppUtils.putSafe(newMessageJson, "conversation_id", conversation_id);

            mNotificationStack.put(newMessageJson);
            edit.putString("notification_messages_stack_preference", mNotificationStack.toString());
            // commit writes synchronously, so the next push already sees this entry in the stored
            // stack.
            edit.commit();
        }

        // Distinct conversation ids in insertion order, filled for a new or a repeated message.
        for (int i = 0; i < mNotificationStack.length(); i++) {
            JSONObject _x = mNotificationStack.optJSONObject(i);
            String conversationId = _x.optString("conversation_id");
            conversationIdSet.add(conversationId);
        }
    }

    @Override
    public String getTitle() {
        return "messages";
    }

    @Override
    public SpannableStringBuilder getBody() {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        for (int x = 0; x < mNotificationStack.length(); x++) {
            JSONObject _x = mNotificationStack.optJSONObject(x);
            AppUtils.appendBold(builder, _x.optString("name"));
            builder.append(": ");

            if (_x.optString("text").equals(""))
                builder.append("image");
            else builder.append(_x.optString("text"));

            if (x != mNotificationStack.length() - 1)
                builder.append("\n");
        }
        return builder;
    }

    @Override
    public Intent getIntent() {
        String accountId = data.optString("accountId");

        JSONObject activeAccountJson = AppUtils.buildAccountJson(context, accountId);

        Intent intent;

        // Two or more conversations open the inbox. Zero or one opens the conversation of the
        // message that triggered this push, with CLEAR_TOP clearing activities above an existing
        // instance.
        if (conversationIdSet.size() > 1) {
            intent = new Intent(context, MessagesInbox.class);
        } else {
            intent = new Intent(context, DetailedConversation.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("user", data.optJSONObject("by").toString());
            intent.putExtra("conversation_page_entry_point","entry_point_notification");
            intent.putExtra("conversation_id", data.optString("conversation_id"));
        }

        intent.putExtra("accountDetailsDto", activeAccountJson.toString());
        return intent;
    }

    @Override
    public SpannableStringBuilder buildMessage() {
        if (mNotificationStack.length() > 1) {
            int conversations_count = conversationIdSet.size();
            SpannableStringBuilder builder = new SpannableStringBuilder();
            AppUtils.appendBold(builder, "" + mNotificationStack.length());

            builder.append(" new messages");
            if (conversations_count > 1) {
                builder.append(" from ");
                AppUtils.appendBold(builder, "" + conversationIdSet.size());
                builder.append(" users");
            }

            return builder;
        } else {
            return getBody();
        }
    }
}
