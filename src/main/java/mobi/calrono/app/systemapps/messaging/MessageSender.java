/*
 * Sends a message through one shared static SendMessageTask. Each call cancels any task still held
 * in `task`, then builds a new one with the current account id read from CacheStore and starts it.
 * Only the newest request keeps running.
 */
package mobi.calrono.app.systemapps.messaging;

import android.content.Context;

import mobi.calrono.app.helpers.CacheStore;

import org.json.JSONObject;

public class MessageSender {

    public static SendMessageTask task;

    public static void sendMessage(
            final Context context,
            final String endPoint,
            final JSONObject bulkData,
            final String at,
            final ResponseListener listener) {
        if (task != null) {
            task.cancel(true);
        }
        // The argument `true` and the cached "currentAccountId" go to the task unchanged. If
        // nothing is cached under that key, the task gets whatever CacheStore.getString returns
        // for a missing entry.
        task = new SendMessageTask(
                context,
                endPoint,
                bulkData,
                at,
                listener,
                true,
                CacheStore.getString(context, "currentAccountId")
        );
        task.execute();
    }
}
