/*
 * Reacts to connectivity broadcasts and provides static helpers that push data stored offline once
 * the device is online. Other code can register AsyncTasks in pendingTasks; while any of them is
 * unfinished, doOfflineStuff skips its work, and once all have finished the list is cleared.
 * doOfflineStuff is synchronized on the class, so only one sync runs at a time. It performs a
 * fixed sequence of sync calls for the current account, plus check-in and tracking uploads for
 * every cached account. Both onReceive and syncOfflineData run it on background tasks.
 */
package mobi.calrono.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.systemapps.attendance.AutoLogoutHelper;
import mobi.calrono.app.systemapps.messaging.PendingMessageSender;
import mobi.calrono.appsv2.TrackingHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetworkChangeReceiver extends BroadcastReceiver {

    /**
     * Created lazily by getPendingTasks. Tasks stay in it until hasPendingTasks finds every one of
     * them finished.
     */
    private static ArrayList<AsyncTask> pendingTasks;

    public static synchronized void addTask(AsyncTask task) {
        getPendingTasks().add(task);
    }

    /**
     * Returns true at the first unfinished task and leaves the list untouched. For example, with
     * one RUNNING and one FINISHED task it returns true and keeps both. The list is cleared only
     * when none are running.
     */
    public static boolean hasPendingTasks() {
        getPendingTasks();
        for (AsyncTask i : getPendingTasks()) {
            if (i.getStatus() != AsyncTask.Status.FINISHED) {
                return true;
            }
        }
        getPendingTasks().clear();
        return false;
    }

    public static synchronized void doOfflineStuff(Context context, String flag) {
        if (NetworkChangeReceiver.hasPendingTasks()) {
            Log.d("calrono", "START -> Offline Tasks Pending hence skipping any action!");
            return;
        }
        Log.d("calrono", "START -> NetworkChangeReceiver :: doOfflineStuff");
        // Connectivity is judged by this exact status text; any other status counts as online.
        if (!NetworkUtils.getNetworkStatus(context).equals("Not connected to Internet")) {
            try {
                String currentAccountId = CacheStore.getString(context, "currentAccountId");
                // Only a null id stops the sync here. The steps then run in order, and an
                // exception stops the rest of them.
                if (currentAccountId != null) {
                    CalronoHelper.syncOfflineRequests(context, currentAccountId);
                    CalronoHelper.syncAll(context, currentAccountId);
                    CalronoHelper.setAppSyncFlag(context, true);

                    //send all pending chats
                    PendingMessageSender.sendPendingMessages(context);

                    //send check in
                    syncAccountDetails(context);
                    CalronoHelper.syncTravelReports(context, currentAccountId);
                    CalronoHelper.syncClaimsManager(context, currentAccountId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.d("calrono", "STOP -> NetworkChangeReceiver :: doOfflineStuff");
    }

    public static synchronized ArrayList<AsyncTask> getPendingTasks() {
        if (pendingTasks != null) {
            return pendingTasks;
        }
        return pendingTasks = new ArrayList<AsyncTask>();
    }

    /**
     * Walks the cached "accountDetails" array and skips entries that are not objects or that lack
     * "accountId". For each remaining account, it syncs attendance, then sends check-ins, then
     * tracking points.
     */
    private static void syncAccountDetails(Context context) {
        JSONArray details = CacheStore.getJsonArray(context, "accountDetails");

        if (details != null) {
            for (int i = 0; i < details.length(); i++) {
                JSONObject item = details.optJSONObject(i);
                if (item == null || !item.has("accountId")) continue;

                String accountId = item.optString("accountId");
                String userId = CalronoHelper.getUserId(context, accountId);

                CalronoHelper.syncAttendance(context, accountId, userId);
                //Sending checkins to server
                TrackingHelper.sendCheckIns(context, accountId);
                TrackingHelper.sendTrackingPoints(context, accountId);
            }
        }

    }

    /**
     * Runs the auto-logout check on the account's attendance actions before the general sync, all
     * on a background task. The log in onPostExecute prints whether or not any sync actually
     * happened.
     */
    public static void syncOfflineData(Context context, String from, final String currentAccountId,
                                       final String userId) {
        Context appContext = context.getApplicationContext();
        final String flag = from;
        TaskExecutor.executeStrings(new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                AppDatabase db = AppDatabase.getInstance(appContext);

                JSONArray attendanceList = db.getAttendanceActions(currentAccountId);
                AutoLogoutHelper.checkAutoLogout(context, attendanceList, currentAccountId, userId);
                NetworkChangeReceiver.doOfflineStuff(appContext, flag);
                return null;
            }

            @Override
            protected void onPostExecute(String resultJson) {
                Log.d("calrono", "Offline Data Synced!");
            }
        }, new String[0], true);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Acts only on the connectivity action while a connection is present, so disconnect
        // broadcasts are ignored.
        if (intent != null && intent.getAction() != null && intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            // The sync runs on a background thread, so the main thread never waits for the class
            // lock a running sync holds.
            if (NetworkUtils.isConnected(context))
                TaskExecutor.executeStrings(new AsyncTask<String, Void, String>() {
                    @Override
                    protected String doInBackground(String... params) {
                        NetworkChangeReceiver.doOfflineStuff(context.getApplicationContext(), "BroadCast");
                        return null;
                    }
                }, new String[0], true);
        }
    }


}
