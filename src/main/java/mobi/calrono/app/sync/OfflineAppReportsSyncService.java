/*
 * Foreground service that syncs offline dropdown and app reports one at a time from a static queue
 * keyed "accountId_id". Each start shows an ongoing notification, fills the queue on a background
 * thread and then calls syncNext on the main thread. The queue comes from a passed list for a
 * manual sync, otherwise from the database. syncNext starts a task for one entry, and the task
 * reports back through the PagedSyncCallback methods. Those methods drop the entry, record its
 * status and either start the next one or, once the queue is empty, broadcast completion, upload a
 * timing log and stop. A receiver registered in onCreate lets dropdown changes cancel the running
 * task or adjust the queue during a sync.
 */
package mobi.calrono.app.sync;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.network.ApiService;
import mobi.calrono.app.network.Callback;
import mobi.calrono.app.network.RetrofitFactory;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfflineAppReportsSyncService extends Service implements PagedSyncCallback {
    /**
     * Page logs collected through onPageLoaded; they are sent inside the summary once the queue
     * empties.
     */
    JSONArray logs = new JSONArray();
    /**
     * Task for the entry being synced now; containsCurrent compares its app id with changed items
     * and cancels it on a match.
     */
    BaseSyncTask currentSync;
    /**
     * Static so other classes can query and edit the queue through isPending, addPending and
     * removePending. Each value holds the item under "dd", and its "type" picks the task class.
     */
    static HashMap<String, JSONObject> pendingReports = new HashMap<>();
    /**
     * Handles "dd_sync_broadcast" for the intent's accountId. With isDelete set, the
     * "dropdown_delete_fields" array goes to handleDeletedFields; otherwise
     * "field_dropdown_fields" goes to handleFieldsUpdate.
     */
    private final BroadcastReceiver syncBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals("dd_sync_broadcast")) {
                Log.v("offline_", "broadcast detected");
                String accountId = intent.getStringExtra("accountId");
                if (intent.getBooleanExtra("isDelete", false)) {
                    JSONArray delFields = CalronoHelper.parseJsonArray(intent.getStringExtra("dropdown_delete_fields"));
                    handleDeletedFields(delFields, accountId);
                } else {
                    JSONArray fields = CalronoHelper.parseJsonArray(intent.getStringExtra("field_dropdown_fields"));
                    handleFieldsUpdate(fields, accountId);
                }
            }
        }
    };
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Reset to zero on each start and sent as total_synced_reports in the summary.
     */
    static int syncedCount = 0;
    /**
     * Set in onStartCommand; reportSyncSummary measures the run's duration from it.
     */
    Date syncStartTime;

    /**
     * Queues each changed field as a fresh report, with the field under "dd" and a null
     * "pagination", replacing any entry with the same key. For account "a1" and field id "f9" the
     * key is "a1_f9".
     */
    private void queueReports(JSONArray fields, String accountId) {
        if (fields != null && fields.length() > 0) {
            for (int i = 0; i < fields.length(); i++) {
                JSONObject field = fields.optJSONObject(i);
                String reportId = accountId + "_" + field.optString("_id");

                JSONObject report = new JSONObject();
                CalronoHelper.putSafe(report, "dd", field);
                CalronoHelper.putSafe(report, "pagination", null);
                addPending(reportId, report);
            }
        }
    }

    /**
     * Creates the map if it is null. A report with an existing key overwrites the old one, so an
     * item is never queued twice.
     */
    public static void addPending(String reportId, JSONObject report) {
        if (pendingReports == null)
            pendingReports = new HashMap<>();

        pendingReports.put(reportId, report);
    }

    /**
     * Builds the same "accountId_reportId" key that addPending callers use; a missing key is
     * ignored.
     */
    public static void removePending(String accountId, String reportId) {
        if (pendingReports != null) {
            pendingReports.remove(accountId + "_" + reportId);
        }
    }

    /**
     * Returns the value of the first entry in HashMap iteration order, which need not be the order
     * reports were added. Returns null when the map is null or empty.
     */
    private static JSONObject peekPending() {
        if (pendingReports != null) {
            for (Map.Entry<String, JSONObject> item : pendingReports.entrySet()) {
                return pendingReports.get(item.getKey());
            }
        }

        return null;
    }

    /**
     * If the running item is among the deleted ones, containsCurrent has already cancelled its
     * task, so the whole queue is reloaded from the database and syncing restarts. Otherwise only
     * the deleted items leave the queue.
     */
    private void handleDeletedFields(JSONArray apps, String accountId) {
        if (apps != null && apps.length() > 0) {
            boolean isCurrent = containsCurrent(apps);
            if (isCurrent) {
                AppDatabase appDatabase = AppDatabase.getInstance(this.getApplicationContext());
                pendingReports = appDatabase.getOfflineDropdowns();
                syncNext();
            } else {
                removePendingReports(apps, accountId);
            }
        }
    }

    /**
     * The stored copies are refreshed before the branch. If the running item changed, its task is
     * cancelled and the queue is rebuilt from the database. Otherwise the fields are added on top
     * of the existing queue.
     */
    private void handleFieldsUpdate(JSONArray fields, String accountId) {
        if (fields != null && fields.length() > 0) {
            boolean isCurrent = containsCurrent(fields);
            AppDatabase appDatabase = AppDatabase.getInstance(this.getApplicationContext());
            /**
             * drop tables if exists and then insert one fresh copy of dropdowns
             * */
            appDatabase.dropOfflineTables(CalronoHelper.toList(fields), accountId);
            appDatabase.insertAll(CalronoHelper.toList(fields), accountId);
            if (isCurrent) {
                pendingReports = appDatabase.getOfflineDropdowns();
                syncNext();
            } else {
                queueReports(fields, accountId);
            }
        }
    }

    /**
     * Looks up the key with every dot turned into an underscore, so account "a.b" with report "r1"
     * is searched as "a_b_r1". Returns false when the map is null.
     */
    public static boolean isPending(String accountId, String reportId) {
        String key = accountId + "_" + reportId;
        return !(pendingReports == null || !pendingReports.containsKey(key.replace(".", "_")));
    }

    /**
     * Acts only once the queue is empty. Minutes and seconds are both whole-run totals, not a
     * split: a run of 125000 ms gives minutes 2 and seconds 125. Any exception while building or
     * sending the summary is printed and swallowed.
     */
    private void reportSyncSummary(JSONObject reportId) {
        try {
            if (getPendingCount() == 0) {
                final Date stopTime = Calendar.getInstance().getTime();
                final long diff = stopTime.getTime() - syncStartTime.getTime();
                final long seconds = TimeUnit.MILLISECONDS.toSeconds(diff);
                final long minutes = TimeUnit.MILLISECONDS.toMinutes(diff);
                Log.v("syncLogDD", "\n\n\n**********************************+*");
                Log.v("syncLogDD", "time taken for sync " + syncedCount + " " + minutes + "  " + seconds + "  seconds");
                Log.v("syncLogDD", "***********************************");
                JSONObject syncLog = new JSONObject();

                CalronoHelper.putSafe(syncLog, "sync_start_time", syncStartTime.getTime());
                CalronoHelper.putSafe(syncLog, "sync_stop_time", stopTime.getTime());
                CalronoHelper.putSafe(syncLog, "minutes", minutes);
                CalronoHelper.putSafe(syncLog, "seconds", seconds);
                CalronoHelper.putSafe(syncLog, "total_synced_reports", syncedCount);
                CalronoHelper.putSafe(syncLog, "logs", logs);

                uploadLogs(syncLog);
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Each listed item needs "accountId" and "_id". Its stored copy with pagination is queued, and
     * items without a stored copy are skipped. Unlike the non-manual path, this adds to the
     * current queue instead of replacing it.
     */
    private void queueManualSync(JSONArray list) {
        if (list != null && list.length() > 0) {
            AppDatabase appDatabase = AppDatabase.getInstance(this.getApplicationContext());
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i);
                String reportId = item.optString("accountId") + "_" + item.optString("_id");
                JSONObject dd = appDatabase.getDropdownWithPagination(item.optString("_id"), item.optString("accountId"));
                if (dd != null) {
                    addPending(reportId, dd);
                }
            }
        }
    }

    /**
     * The database reads run on the thread pool, and syncNext runs from onPostExecute on the main
     * thread only after the queue has been filled.
     */
    private void startSyncTask(final Intent intent) {
        final Intent i = intent;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                AppDatabase appDatabase = AppDatabase.getInstance(OfflineAppReportsSyncService.this.getApplicationContext());
                /*manual sync queues the given list, otherwise all offline dropdowns are queued*/
                boolean isManualSync = i.getBooleanExtra("isManualSync", false);
                if (isManualSync) {
                    JSONArray apps = CalronoHelper.parseJsonArray(i.getStringExtra("list"));
                    queueManualSync(apps);
                } else {
                    pendingReports = appDatabase.getOfflineDropdowns();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                syncNext();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Removes each deleted item's key for the given account; items that are not queued are
     * ignored.
     */
    private void removePendingReports(JSONArray apps, String accountId) {
        if (apps != null) {
            for (int i = 0; i < apps.length(); i++) {
                removePending(accountId, apps.optJSONObject(i).optString("_id"));
            }
        }
    }

    /**
     * Sends the outcome for one item, with its JSON as metaData. sync_time carries a fresh random
     * UUID, which makes each broadcast distinct, and syncedCompleted is true when nothing is left.
     * An empty queue also triggers the summary upload and stops the service.
     */
    private void broadcastSyncStatus(JSONObject app, String status) {
        Intent intent = new Intent();
        intent.setAction("dd_sync_completed_broadcast");
        intent.putExtra("metaData", app.toString());
        intent.putExtra("sync_status", status);
        intent.putExtra("sync_time", UUID.randomUUID().toString());
        intent.putExtra("syncedCompleted", getPendingCount() == 0);
        sendBroadcast(intent);
        if (getPendingCount() == 0) {
            reportSyncSummary(app);
            this.stopSelf();
        }
    }

    /**
     * Sends the summary as one multipart form field, "bulkData", whose JSON wraps it under "logs".
     * Success is only logged; the other outcomes are ignored.
     */
    private void uploadLogs(JSONObject log) {
        JSONObject bulkData = new JSONObject();
        CalronoHelper.putSafe(bulkData, "logs", log);
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        builder.addFormDataPart("bulkData", bulkData.toString());
        MultipartBody body = builder.build();
        RetrofitFactory.getInstance(this.getApplicationContext()).create(ApiService.class).syncDeviceLogs(body)
                .enqueue(new Callback<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody response) {
                Log.v("syncLogDD", "logs synced");
            }

            @Override
            public void onNetworkError(IOException e) {

            }

            @Override
            public void onFailure(Throwable t) {

            }

            @Override
            public void onError(String msg) {

            }
        });
    }

    /**
     * this method takes next app from queue and start's processing
     * one by one.
     */
    private void syncNext() {
        JSONObject report = peekPending();
        if (report != null) {
            // An entry whose dd type is "app" syncs through OnlineSyncTask; every other type,
            // including a missing one, goes through PagedOptionsSync.
            if(report.optJSONObject("dd").optString("type").equals("app")) {
                currentSync = new OnlineSyncTask(this.getApplicationContext(), this, report);
            }
            else {
                currentSync = new PagedOptionsSync(this.getApplicationContext(), this, report);
            }

            Log.v("syncLogDD", "Requesting - " + report.optJSONObject("dd").optString("lbl"));
            currentSync.execute();

            // The notification says dropdown only for type "dd"; any other type is shown as app.
            String label = report.optJSONObject("dd").optString("type").equals("dd") ? getApplicationContext().getString(R.string.dropdown) : getApplicationContext().getString(R.string.app);
            updateNotification(report.optJSONObject("dd").optString("lbl"), label);
        } else {
            // With an empty queue, success is reported with empty metadata, and that broadcast
            // also ends the run.
            broadcastSyncStatus(new JSONObject(), "success");
            this.stopSelf();
        }
    }

    /**
     * Cancels the running task for each changed item whose _id equals its app id. Returns false
     * when no task has been started.
     */
    private boolean containsCurrent(JSONArray apps) {
        boolean isCurrent = false;
        if (currentSync != null) {
            String appId = currentSync.getAppId();
            for (int i = 0; i < apps.length(); i++) {
                if(apps.optJSONObject(i).optString("_id").equals(appId)) {
                    isCurrent = true;
                    currentSync.cancelTask();
                }
            }
        }

        return isCurrent;
    }

    /**
     * Stores the current time as day-month-year with a 24-hour clock under "offlineAppSyncedTime".
     */
    private void saveLastSyncTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
        String currentDateTimeString = sdf.format(Calendar.getInstance().getTime());
        CacheStore.put(this.getApplicationContext(), "offlineAppSyncedTime", currentDateTimeString);
    }

    @Override
    public void onPageLoaded(JSONObject log) {
        // Keeps one page log for the end-of-run summary.
        logs.put(log);
    }

    @Override
    public void onSyncFinished(JSONObject item) {
        // Treats the item as failed: it leaves the queue and is marked "failed" in the database.
        // hadFailure then stops onSyncError from saving the last sync time for this service
        // instance.
        hadFailure = true;
        removePending(item.optString("accountId"), item.optString("_id"));
        AppDatabase.getInstance(this.getApplicationContext()).updateDropdownSyncStatus(item.optString("accountId"), item.optString("_id"), "failed");
        broadcastSyncStatus(item, "failed");
        // As in onSyncError: with an empty queue, broadcastSyncStatus has already ended the sync.
        if(getPendingCount() > 0){
            syncNext();
        }
    }

    /**
     * Set by onSyncFinished and read by onSyncError.
     */
    boolean hadFailure;

    @Override
    public void onSyncError(JSONObject item) {
        // Treats the item as synced: it leaves the queue and is marked "success". The last sync
        // time is saved before broadcastSyncStatus, which stops the service when the queue is
        // empty.
        removePending(item.optString("accountId"), item.optString("_id"));
        AppDatabase.getInstance(this.getApplicationContext()).updateDropdownSyncStatus(item.optString("accountId"), item.optString("_id"), "success");
        // if pending synccount is 0 and there are no failures
        // we make sure to save last synced time
        if (getPendingCount() == 0 && !hadFailure) {
            saveLastSyncTime();
        }
        broadcastSyncStatus(item, "success");
        if(getPendingCount() > 0){
            syncNext();
        }
    }

    public int getPendingCount() {
        // A null map counts as an empty queue.
        return pendingReports == null ? 0 : pendingReports.size();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service: returning null means clients cannot bind.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Listens for dropdown changes for the whole life of the service; on API 26 and above the
        // receiver is registered as not exported.
        IntentFilter offlineSyncBroadcast = new IntentFilter();
        offlineSyncBroadcast.addAction("dd_sync_broadcast");
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            registerReceiver(syncBroadcastReceiver, offlineSyncBroadcast, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(syncBroadcastReceiver, offlineSyncBroadcast);
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, so the receiver does not outlive the service.
        unregisterReceiver(syncBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // initialize notification stuff and pending apps list
        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "calrono_notification_channel_id");
        notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        notificationBuilder.setSmallIcon(R.drawable.logo_small);
        notificationBuilder.setContentTitle(getApplicationContext().getString(R.string.syncing));
        notificationBuilder.setContentText("");
        notificationBuilder.setOngoing(true);

        // Promotes the service to the foreground with notification id 220; updateNotification
        // later reuses that id to change the same notification.
        startForeground(220, notificationBuilder.build());

        // Per-run counters restart here, before any task can report back.
        syncedCount = 0;
        syncStartTime = Calendar.getInstance().getTime();
        // Listeners get a "Started" status on the same action used for per-item results, without
        // metaData.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("dd_sync_completed_broadcast");
        broadcastIntent.putExtra("sync_status", "Started");
        sendBroadcast(broadcastIntent);

        startSyncTask(intent);

        // If the process is killed, the system restarts the service and redelivers this intent, so
        // the same sync request is queued again.
        return START_REDELIVER_INTENT;
    }

    void updateNotification(String appLabel, String mode) {
        // The title is the syncing text plus the item label, and the text is the item kind.
        notificationBuilder.setContentTitle(getApplicationContext().getString(R.string.syncing_key) + " " + appLabel);
        notificationBuilder.setContentText(mode);
        notificationManager.notify(220, notificationBuilder.build());
    }
}
