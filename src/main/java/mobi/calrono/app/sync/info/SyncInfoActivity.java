/*
 * Shows a sync status list built by SyncInfoList and acts on the type string the adapter reports
 * for a tap. "app" and "syncDetail" open InfoAppListActinity with source "apps" or "offlineApps".
 * "sync" builds a payload and posts it with SyncRequestTask, and "offlineAppSyncTime" starts
 * OfflineAppReportsSyncService. The syncing flag blocks a second manual sync until an
 * "app-updated" local broadcast clears it and refreshes the sync row. A
 * "dd_sync_completed_broadcast" carrying syncedCompleted true refreshes the offline sync row. Both
 * receivers are registered in onStart and unregistered in onDestroy.
 */
package mobi.calrono.app.sync.info;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.gcm.notification.TextNotifier;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.sync.OfflineAppReportsSyncService;
import mobi.calrono.app.sync.SyncCallback;
import mobi.calrono.app.sync.SyncRequestTask;
import mobi.calrono.appsv2.ToolbarStyler;
import mobi.calrono.appsv2.theme.DefaultTheme2;

import org.json.JSONObject;

public class SyncInfoActivity extends BaseActivity implements SyncCallback {
    Toolbar toolbar;
    DefaultTheme2 controller;
    SyncInfoAdapter adapter;
    /**
     * Set when a manual sync starts and cleared only by the app-updated receiver.
     */
    boolean syncing;

    private void onBackClicked(View v) {
        finish();
    }

    @Override
    public String getScreenName() {
        return null;
    }

    private void loadInfoItems() {

        AsyncTask<Void, Void, ArrayList<JSONObject>> task = new AsyncTask<Void, Void, ArrayList<JSONObject>>() {
            @Override
            protected ArrayList<JSONObject> doInBackground(Void... voids) {
                // Items are built on a worker thread and handed to the adapter on the main thread.
                return new SyncInfoList(getApplicationContext(), getAccountId()).buildItems();
            }

            @Override
            protected void onPostExecute(ArrayList<JSONObject> items) {
                super.onPostExecute(items);
                adapter.setItems(items);
                adapter.notifyDataSetChanged();
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Works in two steps. TextNotifier builds the payload on a worker thread, then onPostExecute
     * on the main thread starts the request with attempt 1, passing the URL and payload string as
     * execute parameters.
     */
    private void startSync() {
        AsyncTask<JSONObject, Void, JSONObject> pendingSyncTask = new AsyncTask<JSONObject, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(JSONObject... voids) {
                return TextNotifier.buildSyncPayload(getApplicationContext());
            }

            @Override
            protected void onPostExecute(JSONObject requestData) {
                super.onPostExecute(requestData);
                new SyncRequestTask(getApplicationContext(), 1, requestData).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        AppConstants.updateCacheUrl, requestData.toString());
            }
        };

        pendingSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void setupToolbar() {
        controller = new DefaultTheme2(SyncInfoActivity.this);
        contentHelper = new ToolbarStyler(toolbar, controller);
        applyStatusBarStyle(controller.getStatusBarStyle());
    }

    @Override
    public void onResult(String data) {
        // data is never null here: the adapter passes either an item's optString("type"), which
        // returns a string, or the literal "syncDetail".
        if (data.equals("app")) {
            Intent intent = new Intent(SyncInfoActivity.this, InfoAppListActinity.class);
            intent.putExtra("source", "apps");
            startActivity(intent);
        } else if (data.equals("syncDetail")) {
            Intent intent = new Intent(SyncInfoActivity.this, InfoAppListActinity.class);
            intent.putExtra("source", "offlineApps");
            startActivity(intent);
        } else if (data.equals("sync")) {
            // Repeated taps while a sync is in progress do nothing here and show no toast,
            // although the adapter has already flagged the row to animate.
            if (!syncing) {
                syncing = true;
                startSync();
                Toast.makeText(getApplicationContext(), getString(R.string.syncing), Toast.LENGTH_LONG).show();
            }
        } else if (data.equals("offlineAppSyncTime")) {
            // The service is started only when it is not already running. On Android 8.0 and later
            // it must be started with startForegroundService, which expects the service to call
            // startForeground shortly after.
            if (!CalronoHelper.isServiceRunning(getApplicationContext(), OfflineAppReportsSyncService.class)) {
                Intent intent = new Intent(getApplicationContext(), OfflineAppReportsSyncService.class);
                intent.putExtra("accountId", getAccountId());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    getApplicationContext().startForegroundService(intent);
                } else {
                    getApplicationContext().startService(intent);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_info);

        toolbar = findViewById(R.id.tool_bar);

        setSupportActionBar(toolbar);
        setupToolbar();

        RecyclerView recyclerView = findViewById(R.id.list);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        // The activity itself is the callback, so every row tap ends in onResult.
        adapter = new SyncInfoAdapter(this);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        loadInfoItems();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_back_30);
        toolbar.setNavigationIcon(drawable);
        // Runs after onCreate, so contentHelper, created in setupToolbar, is already set.
        contentHelper.setNavigationClickListener((v) -> onBackClicked(v));

        contentHelper.setStyledTitle(getString(R.string.product_info));
        return super.onCreateOptionsMenu(menu);
    }

    private final BroadcastReceiver syncCompletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The default of false means broadcasts without the extra are ignored.
            boolean updated = intent.getBooleanExtra("syncedCompleted", false);
            if (updated) {
                if (adapter != null) {
                    adapter.refreshOfflineSyncTime(getApplicationContext(), getAccountId());
                }
            }
        }
    };

    private final BroadcastReceiver appUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (adapter != null) {
                adapter.refreshSyncInfo(getApplicationContext(), getAccountId());
            }
            // Cleared even when the adapter is null, so a new sync can start after any app-updated
            // broadcast.
            syncing = false;
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each receiver is unregistered from the same place it was registered: the local one from
        // LocalBroadcastManager, the other from the context.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(appUpdatedReceiver);
        unregisterReceiver(syncCompletedReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // app-updated travels only within the process through LocalBroadcastManager, while the
        // completion broadcast uses a context-registered receiver.
        IntentFilter filter = new IntentFilter("app-updated");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(appUpdatedReceiver, filter);

        IntentFilter updateFilter = new IntentFilter("dd_sync_completed_broadcast");
        registerReceiver(syncCompletedReceiver, updateFilter);
    }
}
