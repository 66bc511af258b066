/*
 * Finishes a login in the background by recording the account as current, caching its login reply
 * and reading its unread count. doInBackground expects three params in this order: a Context, the
 * JSONObject reply and the String account id. onPostExecute passes {"unread": count} to the
 * JsonCallback on the main thread.
 */
package mobi.calrono.app.landing;

import android.content.Context;
import android.os.AsyncTask;

import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONObject;

public class LoginResultTask extends AsyncTask<Object, Void, JSONObject> {
    private JsonCallback listener;
    public LoginResultTask(JsonCallback listener) {
        this.listener = listener;
    }

    private boolean isFirstLogin(JSONObject response) {
        return response.optString("first_login").equals("1");
    }

    @Override
    protected JSONObject doInBackground(Object... params) {
        Context context = (Context) params[0];
        JSONObject response = (JSONObject) params[1];
        String accountId = (String) params[2];
        CacheStore.put(context, "currentAccountId", accountId);

        // The flag is set to "0" before caching, so the stored reply no longer marks a first
        // login.
        if (isFirstLogin(response)) {
            CalronoHelper.putSafe(response, "first_login", "0");
        }
        CacheStore.put(context, "userDetails_" + accountId, response);


        int unreadCount = CalronoHelper.getMessagePrefInt(context,
                "total_unread_count_shared_preference", accountId);
        return CalronoHelper.buildJson("unread", unreadCount);
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);

        listener.onResult(result);
    }
}
