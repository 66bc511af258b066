/*
 * Receives Firebase push messages and acts only on those from the expected sender while a user is
 * logged in. Each accepted message is stored as a notification row, passed to a handler chosen by
 * its type, counted as unread for its account and announced by broadcast. When the token changes,
 * it is saved to shared preferences and posted to two server endpoints for the account currently
 * selected in the cache. The CompositeDisposable lives as long as the service and is disposed in
 * onDestroy.
 */
package mobi.calrono.app.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import mobi.calrono.app.PushNotyType;
import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.gcm.notification.NotificationHandler;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.AppHelper;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.httphelpers.GcmRequestTask;

import org.json.JSONObject;

public class MyGcmListenerService extends FirebaseMessagingService {
    /**
     * Holds subscriptions tied to the service's lifetime; it is cleared in onDestroy.
     */
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();


    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        String from = message.getFrom();
        Map<String, String> data = message.getData();
        // The payload is copied into a Bundle before the login check, so the logging below runs
        // even for users who are not logged in.
        Bundle bundledata = extractMessage(data);
        Log.d(TAG, String.format(getString(R.string.from_colon_), from));
        Log.e(TAG, String.format(getString(R.string.noti_message), bundledata.getString("message")));
        Log.i("HUDDNOT", "onMessageRecived " + bundledata.toString());

        if (!CalronoHelper.isLoggedIn(this))
            return;

        // Only the expected sender reaches handleNotification; anything else is logged along with
        // its payload and then dropped.
        boolean isFromTrustedSender = isTrustedSender(from);

        if (isFromTrustedSender) {
            handleNotification(bundledata, bundledata.getString("type"));
        } else {
            Log.e("app", getString(R.string.unexpected_sender) + from);
            Log.e("app", getString(R.string.details) + bundledata.toString());
        }
    }

    /**
     * Picks the dev or prod sender key by comparing the base URL with one fixed sandbox URL, so
     * any other base URL is checked against the prod key.
     */
    private boolean isTrustedSender(String from) {
        boolean isFromTrustedSender;
        if (AppConstants.baseUrl.equals("https://sandbox.example/")) {
            isFromTrustedSender = getString(R.string.calrono_fcm_calrono_sender_key_dev).equals(from);
        } else
            isFromTrustedSender = getString(R.string.calrono_fcm_calrono_sender_key_prod).equals(from);
        return isFromTrustedSender;
    }

    /**
     * Copies only the message, type and _id entries, so other payload keys are dropped; a key that
     * is missing is stored as null.
     */
    private Bundle extractMessage(Map<String, String> data) {
        Bundle extras = new Bundle();
        extras.putString("message", data.get("message"));
        extras.putString("type", data.get("type"));
        extras.putString("_id", data.get("_id"));
        return extras;
    }

    /**
     * The database row is inserted first so that its id can go to the handler. The unread count is
     * raised only for types other than PushNotyType.MESSAGES and only when the handler's canHandle
     * returns true.
     */
    private void handleNotification(Bundle extras, String type) {
        // A null type becomes "other", which the factory does not list, so the default
        // ResumeNotifier is used; a null would otherwise make the factory's string switch throw.
        if (type == null)
            type = "other";
        JSONObject msg = AppHelper.parseJson(extras.getString("message"));
        long id = insertNotification(type, extras.getString("message"), msg.optString("accountId"));
        NotificationHandler notifyHandler = NotificationHandlerFactory.createHandler(type, this);
        notifyHandler.handle(id, extras);
        if (!type.equals(PushNotyType.MESSAGES.toString()) && notifyHandler.canHandle())
            incrementUnread(msg.optString("accountId"));
        handleAppUpdate(type);
        broadcastNotificationUpdate();
    }

    private void handleAppUpdate(String type) {
        // An app_update push also sends a leave-action broadcast of type update_team_member, in
        // addition to what its TextNotifier does.
        if (type.equals("app_update")) {
            Intent broadcast = new Intent();
            broadcast.putExtra("type", "update_team_member");
            broadcast.setAction("com.leave.LEAVE_ACTION");
            sendBroadcast(broadcast);
        }
    }

    private long insertNotification(String type, String message, String accountId) {
        return AppDatabase.getInstance(getApplicationContext()).insertNotification(type, message, accountId);
    }

    /**
     * Reads and then writes the count, so synchronized stops two calls on this service from
     * reading the same value and losing one increment; for example, two calls starting at 3 end at
     * 5, not 4.
     */
    private synchronized void incrementUnread(String accountId) {
        AppDatabase db = AppDatabase.getInstance(this);
        int unread = db.getNotificationCount(accountId);
        db.setNotificationCount(++unread, accountId);
    }

    /**
     * Sent after every handled notification so that listening screens can reload their
     * notification state.
     */
    private void broadcastNotificationUpdate() {
        Intent broadCast = new Intent();
        broadCast.setAction("com.landing.NOTIFICATION");
        sendBroadcast(broadCast);
    }

    /**
     * Saves the latest gcm token to the shared preferences.
     */
    public static void saveGcmToken(Context context, String token) {
        // Stored under newGcmToken in the private prefs file gcm; apply writes asynchronously and
        // does not report failure.
        context.getSharedPreferences("gcm", Context.MODE_PRIVATE).edit().putString("newGcmToken", token).apply();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disposables.dispose();
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG, "Refreshed token");
        saveGcmToken(getApplicationContext(), token);
        registerGcmToken(getApplicationContext(), token);
        registerFcmToken(getApplicationContext(), token);

    }

    /**
     * Sends the gcm token to the server to store against the currently selected user account.
     */
    public static void registerGcmToken(Context context, String token) {
        // The body is built from the cached userDetails_<currentAccountId> entry; if there is
        // none, for example before login, nothing is sent.
        String registerGcmUrl = AppConstants.baseUrl + "gcm/register-gcm-token/";
        String currentAccountId = CacheStore.getString(context, "currentAccountId");
        JSONObject selectedUserDetails = CacheStore.getJsonObject(context, "userDetails_" + currentAccountId);
        if (selectedUserDetails == null) {
            return;
        }

        Log.d("app", "Selected User Details -> " + (selectedUserDetails.toString()));
        JSONObject regDetails = buildGcmTokenBody(token, selectedUserDetails.optString("userid"), selectedUserDetails.optString("accountId"));
        // 1 is the POST request method
        GcmRequestTask gcmRequestTask = new GcmRequestTask(context, 1, regDetails.toString());
        gcmRequestTask.execute(registerGcmUrl, regDetails.toString());
    }

    /**
     * Same as the FCM body except that the token goes under the key token; fcm is always true.
     */
    public static JSONObject buildGcmTokenBody(String token, String userId, String accountId) {
        return AppHelper.buildJson("token", token,
                "userId", userId, "accountId", accountId, "fcm", true);
    }

    //-------------------------------------------- Firebase Support ---------------------------------------------------------

    public static void registerFcmToken(Context context, String token) {
        // Same flow as registerGcmToken, but it posts to the projects-tasks endpoint with the
        // token under the key fcm_token.
        String registerFcmUrl = AppConstants.baseUrl + "projects-tasks/mobile/register-fcm-token/";
        String currentAccountId = CacheStore.getString(context, "currentAccountId");
        JSONObject selectedUserDetails = CacheStore.getJsonObject(context, "userDetails_" + currentAccountId);
        if (selectedUserDetails == null)
            return;

        Log.d("app", "Selected User Details -> " + (selectedUserDetails.toString()));
        JSONObject regDetails = buildFcmTokenBody(token, selectedUserDetails.optString("userid"), selectedUserDetails.optString("accountId"));
        // 1 is the POST request method
        GcmRequestTask gcmRequestTask = new GcmRequestTask(context, 1, regDetails.toString());
        gcmRequestTask.execute(registerFcmUrl, regDetails.toString());
    }

    public static JSONObject buildFcmTokenBody(String token, String userId, String accountId) {
        return AppHelper.buildJson("fcm_token", token,
                "userId", userId, "accountId", accountId, "fcm", true);
    }

    /**
     * Log tag used by the Log calls in onMessageReceived and onNewToken.
     */
    private static final String TAG = "MyGcmListenerService";
}
