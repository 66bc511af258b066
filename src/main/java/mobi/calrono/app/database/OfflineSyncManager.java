/*
 * Applies server sync results for apps and lists to the local AppDatabase and keeps the offline
 * dropdown report service up to date. syncApps handles each app by its "status" ("new", "updated"
 * or "demised"). It writes app records and metadata, mirrors the raw JSON into the caller's
 * SharedPreferences editor, and gathers dropdown field metadata through SyncDiffer. startSync then
 * saves that metadata and either broadcasts it to a running OfflineAppReportsSyncService or
 * rebuilds the tables and starts the service. Most other public methods pass straight through to
 * database, cache or preference helpers.
 */
package mobi.calrono.app.database;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.calrono.app.stages.StageRecord;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.misdashboard.ThemeColors;
import mobi.calrono.app.room.CalronoDBTools;
import mobi.calrono.app.sync.OfflineAppReportsSyncService;
import mobi.calrono.app.sync.SyncDiffer;
import mobi.calrono.app.util.PreferenceSaver;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfflineSyncManager {

    /**
     * Set once in the constructor from AppDatabase.getInstance and used by every database call
     * below.
     */
    private AppDatabase database = null;
    private final Context context;
    private int lastItemCount;

    public OfflineSyncManager(Context context) {
        // Only the application context is kept, so holding this manager does not hold on to an
        // Activity.
        this.context = context.getApplicationContext();

        if (database == null) {
            database = AppDatabase.getInstance(context);
        }
    }

    //sync dropdown fields
    private void startSync(List<JSONObject> list, String accountId) {

        // An empty list does nothing. Otherwise the dropdown metadata is saved first, and then the
        // code either notifies a running service or prepares the tables and starts the service.
        if (list.size() > 0) {

            JSONArray dropdownDelete = new JSONArray(list);

            database.saveOfflineDropdownMetas(list, accountId);
            // In the running-service branch the list is sent as "field_dropdown_fields" in a
            // "dd_sync_broadcast", and the tables are not dropped; only the other branch drops and
            // recreates them before passing the list under "list".
            if (CalronoHelper.isServiceRunning(context, OfflineAppReportsSyncService.class)) {
                Log.v("offline_", "updating service");
                Intent intent = new Intent();
                intent.setAction("dd_sync_broadcast");
                intent.putExtra("field_dropdown_fields", dropdownDelete.toString());
                intent.putExtra("accountId", accountId);
                context.sendBroadcast(intent);
            } else {
                database.dropOfflineTables(list, accountId);
                database.insertAll(list, accountId);
                // Run it in the service
                Intent intent = new Intent(context, OfflineAppReportsSyncService.class);
                intent.putExtra("list", dropdownDelete.toString());
                intent.putExtra("accountId", accountId);

                // From Android O on, background service starts go through startForegroundService,
                // and the started service must then call startForeground soon after.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent);
                } else {
                    context.startService(intent);
                }
            }

        }
    }

    /**
     * Metadata row for an app: its version, its name (read from "appname" but stored as
     * "appName"), the full JSON, and "_id".
     */
    private HashMap<String, String> buildMetaData(JSONObject app) {
        HashMap<String, String> values = new HashMap<>();
        Log.d("calrono", app.toString());
        values.put("version", app.optString("version"));
        values.put("appName", app.optString("appname"));
        values.put("metaData", app.toString());
        values.put("_id", app.optString("_id"));
        return values;
    }

    /**
     * Flattens app display and status fields into strings, renaming "_id" to "appId",
     * "linked_page" to "nextPage" and "size" to "appBtnSize". optString returns "" for absent
     * keys, so "status" is never null when syncApps compares it.
     */
    private HashMap<String, String> buildAppValues(JSONObject app) {
        HashMap<String, String> values = new HashMap<>();
        values.put("version", app.optString("version"));
        values.put("appname", app.optString("appname"));

        values.put("pages", app.optString("pages"));
        values.put("status", app.optString("status"));
        values.put("appId", app.optString("_id"));
        values.put("nextPage", app.optString("linked_page"));
        values.put("displayDetails", app.optString("displayDetails"));
        values.put("backgroundColor", app.optString("backgroundColor"));
        values.put("appBtnSize", app.optString("size"));
        values.put("access", app.optString("access"));
        return values;
    }

    /**
     * Version, options and listId come from CalronoHelper.getStringOrNull; status uses optString,
     * so syncLists can compare it without a null check.
     */
    private HashMap<String, String> buildListValues(JSONObject list) {
        HashMap<String, String> values = new HashMap<>();
        values.put("version", CalronoHelper.getStringOrNull(list, "version"));
        values.put("options", CalronoHelper.getStringOrNull(list, "options"));
        values.put("listId", CalronoHelper.getStringOrNull(list, AppConstants.sourceIdKey));
        values.put("status", list.optString("status"));
        return values;
    }

    /**
     * Uses the same "dd_sync_broadcast" action as startSync, but sends "dropdown_delete_fields"
     * with isDelete set to true so the receiver can tell deletions from additions.
     */
    private void broadcastDelete(List list, String accountId) {
        Intent intent = new Intent();
        intent.setAction("dd_sync_broadcast");
        intent.putExtra("dropdown_delete_fields", new JSONArray(list).toString());
        intent.putExtra("isDelete", true);
        intent.putExtra("accountId", accountId);
        context.sendBroadcast(intent);
    }

    public void storeApps(JSONArray apps) {
        database.saveDdOfflineList(apps);
    }

    /**
     * A failure while inserting the user is logged and swallowed.
     */
    public void storeSettings(Map<String, String> user) {
        try {
            database.insertUser(user);
        } catch (Exception e) {
            Log.e("calrono", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Clears the AppDatabase tables and then the event, pending event, cached event, dashboard and
     * feed stores in that order; an exception skips every delete that follows it.
     */
    public void clearAllData() {
        try {
            database.clearAllTables();
            CalronoDBTools.getInstance(context).getEventDao().deleteAll();
            CalronoDBTools.getInstance(context).getEventDao().deleteAllPending();
            CalronoDBTools.getInstance(context).getEventDao().deleteAllCached();
            CalronoDBTools.getInstance(context).getMisDashboardDao().deleteAll();
            CalronoDBTools.getInstance(context).getFeedDao().deleteAll();
            CalronoDBTools.getInstance(context).getFeedDao().deleteAllCached();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeApp(String appId) {
        database.resetSessionFlags(appId);
    }

    public void resetApp(String appId) {
        database.deleteAccountData(appId);
    }

    public void clearAccount(String accountId) {
        database.clearCacheList(accountId);
    }

    public void clearPending() {
        database.deleteOfflineData();
    }

    public void flushPending() {
        database.clearOfflineReadUnread();
    }

    public void refreshAccount(String accountId) {
        database.deleteUsersForAccount(accountId);
    }

    public StageRecord findApp(String appId, String accountId) {
        return database.getAppMetaData(appId, context, accountId);
    }

    /**
     * Returns the account's cached entries, passing withPrefix straight to getCachedEntries, or an
     * empty array on any error. lastItemCount records how many entries were read.
     */
    public synchronized JSONArray loadReports(boolean withPrefix, String accountId) {
        try {
            JSONArray jsonArray;
            if (withPrefix) {
                jsonArray = database.getCachedEntries(true, accountId);
            } else {
                jsonArray = database.getCachedEntries(false, accountId);
            }

            // Keep track of current state
            lastItemCount = jsonArray.length();

            if (lastItemCount <= 0) {
                jsonArray = new JSONArray();
            }

            return jsonArray;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONArray();
    }

    /**
     * Any database error is reported as false.
     */
    public boolean hasReport(String accountId) {
        try {
            return database.hasUser(accountId);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Any error gives an empty array instead of an exception.
     */
    public JSONArray getPendingReports(String accountId) {
        JSONArray returnItem = new JSONArray();
        try {
            return database.getAppMetaDataList(accountId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnItem;
    }

    public void saveAppsToDashboard(JSONArray dashboards, String accountId) {
        ThemeColors.syncDashboardEntries(context, dashboards, accountId);
    }

    /**
     * When nothing is cached for the account, the whole array goes to PreferenceSaver. Otherwise
     * each item is merged into the cached array through updateArrayItem, and the merged array is
     * written back with CacheStore.put.
     */
    public void mergeDropdownFields(JSONArray dropdownFields, String accountId) {
        JSONArray cachedData = CacheStore.getJsonArray(context, accountId);
        if (cachedData == null) {
            new PreferenceSaver(this.context, accountId, dropdownFields);
        } else {
            for (int i = 0; i < dropdownFields.length(); i++) {
                JSONObject dropdownItem = CalronoHelper.getJsonObject(dropdownFields, i);
                cachedData = CalronoHelper.updateArrayItem(cachedData, dropdownItem);
            }
            //update cache
            CacheStore.put(context, accountId, cachedData);
        }
    }

    /**
     * Handles each app by its status and ignores any other status value. "updated" diffs the
     * stored metadata against the new app to find changed dropdown fields, and "new" tags all of
     * the app's fields. "demised" tags the fields of the stored copy, broadcasts their deletion if
     * the service is running, drops their tables and metadata, and then deletes the app. The
     * editor is only written to here; the caller must apply or commit it. All collected fields go
     * through startSync once, at the end.
     */
    public synchronized void syncApps(JSONArray items, SharedPreferences.Editor editor, String accountId) {
        Log.d("calrono", "app sync: item length ->" + items.length());
        List<JSONObject> dropdownMetas = new ArrayList<>();

        for (int i = 0; i < items.length(); i++) {
            JSONObject app = CalronoHelper.getJsonObject(items, i);
            HashMap<String, String> values = buildAppValues(app);
            HashMap<String, String> metaData = buildMetaData(app);

            if (values.get("status").equals("updated")) {
                // The stored metadata is read before updateAppRecord and updateAppMetaData, so the
                // diff compares against the previous version.
                StageRecord _stagedApp = database.getAppMetaData(app.optString("_id"), context, accountId);
                if (_stagedApp != null) {
                    SyncDiffer differ = new SyncDiffer(_stagedApp.getData(), app);

                    //collect dropdown fields to insert
                    List<JSONObject> ddList = differ.collectAllChanges(accountId);
                    dropdownMetas.addAll(ddList);
                }
                database.updateAppRecord(values, accountId);
                database.updateAppMetaData(metaData, accountId);
                // The editor holds the raw app JSON keyed by app id; the "demised" branch removes
                // that entry again.
                editor.putString(values.get("appId"), String.valueOf(app));
            } else if (values.get("status").equals("new")) {
                SyncDiffer differ = new SyncDiffer(null, app);
                //collect dropdown fields to insert
                List<JSONObject> ddList = differ.tagFieldsWithAccount(accountId);
                dropdownMetas.addAll(ddList);
                database.insertAppRecord(values,accountId);
                database.saveAppMetaData(metaData, accountId);
                editor.putString(values.get("appId"), String.valueOf(app));
            } else if (values.get("status").equals("demised")) {
                StageRecord _stagedApp = database.getAppMetaData(app.optString("_id"), context, accountId);
                if (_stagedApp != null) {
                    if (_stagedApp.getData() != null) {
                        SyncDiffer differ = new SyncDiffer(null, _stagedApp.getData());
                        //collect dropdown fields to be deleted
                        List<JSONObject> ddList = differ.tagFieldsWithAccount(accountId);
                        if (ddList != null && ddList.size() > 0) {
                            if (CalronoHelper.isServiceRunning(context, OfflineAppReportsSyncService.class)) {
                                //service is running, send delete fields in real time
                                broadcastDelete(ddList, accountId);
                            }
                            //remove from offline storage
                            database.dropOfflineTables(ddList, accountId);
                            database.deleteOfflineDropdownMetaList(ddList, accountId);
                        }
                    }
                }

                //delete from app collection
                database.deleteAppRecord(values.get("appId"), accountId);
                // metaData "_id" and values "appId" both come from the app's "_id", so both
                // deletes target the same app.
                database.deleteAppMetaData(metaData.get("_id"), accountId);
                editor.remove(values.get("appId"));
            }
        }

        startSync(dropdownMetas, accountId);

    }

    /**
     * Applies list sync by status, updating, inserting or deleting cache items keyed by listId;
     * any other status is skipped.
     */
    public void syncLists(JSONArray items, String accountId) {
        for (int i = 0; i < items.length(); i++) {
            JSONObject list = CalronoHelper.getJsonObject(items, i);
            HashMap<String, String> values = buildListValues(list);
            String listId = values.get("listId");
            if (values.get("status").equals("updated")) {
                database.updateCacheItem(values, accountId);
            } else if (values.get("status").equals("new")) {
                database.saveCacheItem(values, accountId);
            } else if (values.get("status").equals("demised")) {
                database.deleteCacheItem(listId, accountId);
            }
        }
    }
}
