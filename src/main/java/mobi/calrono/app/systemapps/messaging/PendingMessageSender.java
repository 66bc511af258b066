/*
 * Reads the pending conversation messages from the local database and starts one SendMessageTask
 * per message against the send endpoint. It also holds the messaging endpoint URLs. Each task is
 * created with the request type "send pending messages request", so SendMessageTask.handleMessages
 * handles the reply and deletes the messages the server reports from the pending table.
 */
package mobi.calrono.app.systemapps.messaging;

import android.content.Context;
import android.os.AsyncTask;

import mobi.calrono.app.CalronoApplication;
import mobi.calrono.app.NetworkChangeReceiver;
import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.AppConstants;

import org.json.JSONArray;
import org.json.JSONObject;

public class PendingMessageSender {

    /**
     * Every endpoint is AppConstants.baseUrl with a fixed path appended, so changing the base URL
     * moves all of them together.
     */
    public static final String USERS_URL = AppConstants.baseUrl + "messages/users/";
    public static final String SEND_URL = AppConstants.baseUrl + "messages/send/";
    public static final String CONVERSATIONS_URL = AppConstants.baseUrl + "messages/conversations/";
    public static final String USER_CONVERSATION_URL = AppConstants.baseUrl + "messages/user-conversation/";
    public static final String GET_MESSAGES_URL = AppConstants.baseUrl + "messages/get-messages/";
    public static final String UNREAD_COUNT_URL = AppConstants.baseUrl + "calrono/messages-unread-count/";
    public static final String MESSAGES_TITLE =  CalronoApplication.getInstance().getString(R.string.app_name) + " Messages";

    /**
     * Each entry in the array gets its own task and request. If the array is empty, no request is
     * made. Passing a null callback works only because this request type makes handleResponse call
     * handleMessages instead of the callback.
     */
    public static void sendPendingMessages(Context context){

        JSONArray pendingMessages = AppDatabase.getInstance(context).getPendingConversationMessages();
        JSONObject pendingMessage;
        // Send bulkData to server to send message
        for(int i = 0; i < pendingMessages.length(); i++){
            pendingMessage = pendingMessages.optJSONObject(i);
            // The account id is read from CacheStore while the tasks are built, so every task in
            // one call uses the same account.
            AsyncTask<String, Void, String> task =
                    new SendMessageTask(context,
                            SEND_URL,
                            pendingMessage,
                            "send pending messages request",
                            null,
                            false,
                            CacheStore.getString(context, "currentAccountId"));
            NetworkChangeReceiver.addTask(task);
            task.execute();
        }
    }
}
