/*
 * Applies account payloads from the server to local caches and databases, and builds snapshots of
 * local state per account. syncAccounts walks the remote accounts: a demised account is removed
 * with its cached data, and every other account is registered if new, has its user details and
 * permissions merged into "userDetails_" plus its id, then gets lists, apps, profiles, dashboards,
 * inventory categories, modules and nodes saved and its sync time stamped. Most cache keys end in
 * the account id, which keeps accounts apart. After the loop the stored account list is replaced
 * by summaries of the accounts just synced, and auto-logouts are rescheduled.
 */
package mobi.calrono.app.sync;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.database.OfflineSyncManager;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.httphelpers.AccountLoginTask;
import mobi.calrono.app.systemapps.attendance.AutoLogoutHelper;
import mobi.calrono.app.systemapps.attendance.Attnd;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncManager {
    private final Context context;
    private HashMap<String, String> fieldMap = new HashMap<>();
    public SyncManager(Context context) {
        fieldMap.put("firstname", "firstName");
        fieldMap.put("lastname", "lastName");
        fieldMap.put("mobile", "mobileNo");
        fieldMap.put("cover_pic", "coverPicUrl");
        fieldMap.put("is_manager", "isManager");
        fieldMap.put("gender", "gender");
        fieldMap.put("designations", "designations");
        fieldMap.put("emaSeil", "email");

        this.context = context;
    }

    /**
     * Only updates an account whose details are already cached. web_admin is stored as the text
     * "1" or "0", permissions are replaced only when the payload has them, and a missing
     * email_enabled becomes false.
     */
    private void updateUserPermissions(JSONObject account, String accountId) {
        JSONObject safeAccountInfo = CacheStore.getJsonObject(context, "userDetails_" + accountId);
        if(safeAccountInfo != null) {
            CalronoHelper.putSafe(safeAccountInfo, "web_admin", account.optBoolean("web_admin") ? "1" : "0");

            JSONArray permissions = account.optJSONArray("permissions");
            if(permissions != null) {
                CalronoHelper.putSafe(safeAccountInfo, "permissions", permissions);
            }
            CalronoHelper.putSafe(safeAccountInfo, "email_enabled", account.optBoolean("email_enabled", false));
            CalronoHelper.putSafe(safeAccountInfo, "email_integrations", account.optJSONArray("email_integrations"));
            CacheStore.put(context, "userDetails_" + accountId, safeAccountInfo);
        }
    }

    /**
     * Only the exact status text "demised" counts.
     */
    private boolean isDemised(JSONObject account) {
        return account.optString("status").equals("demised");
    }

    /**
     * Appends with no check for an existing entry; syncAccounts replaces the whole list after its
     * loop.
     */
    private void saveAccountDetails(Context context, JSONObject newAccount) {
        JSONArray list = CacheStore.getJsonArray(context,"accountDetails");
        list.put(AccountLoginTask.buildAccountSummary(newAccount));
        CacheStore.put(context,"accountDetails", list);
    }

    /**
     * Each profile list is saved only when present and non-empty, so an empty list from the server
     * keeps the previously cached one.
     */
    private void saveProfiles(OfflineSyncManager syncManager, JSONObject account, String accountId) {
        JSONArray leaveProfiles = account.optJSONArray("leaveProfiles");
        if(leaveProfiles != null && leaveProfiles.length() != 0) saveProfileList(syncManager, leaveProfiles, "leaveProfiles_" + accountId);

        JSONArray holidayProfiles = account.optJSONArray("holidayProfiles");
        if(holidayProfiles != null && holidayProfiles.length() != 0) saveProfileList(syncManager, holidayProfiles, "holidayProfiles_" + accountId);

        JSONArray workdayProfiles = account.optJSONArray("workdayProfiles");
        if(workdayProfiles != null && workdayProfiles.length() != 0) saveProfileList(syncManager, workdayProfiles, "workdayProfiles_" + accountId);

        JSONArray reimbursementProfiles = account.optJSONArray("reimbursementProfiles");
        if(reimbursementProfiles != null && reimbursementProfiles.length() != 0) saveProfileList(syncManager, reimbursementProfiles, "reimbursementProfiles_" + accountId);

        // Saved whenever present, with no emptiness check.
        JSONObject dateRange = account.optJSONObject("leaves_date_range");
        if(dateRange != null) CacheStore.put(context,"leaves_date_range_" + accountId, dateRange);
    }

    private void clearProfiles(String accountId) {
        CacheStore.remove(context,"leaveProfiles_" + accountId);
        CacheStore.remove(context,"holidayProfiles_" + accountId);
        CacheStore.remove(context,"reimbursementProfiles_" + accountId);
        CacheStore.remove(context,"workdayProfiles_" + accountId);
    }

    /**
     * Removes the cache version map and calls refreshAccount first, then drops the user details
     * and the account's list entry, and finally purges lists, app data, preferences and profiles.
     */
    private void removeAccount(String accountId) {
        CacheStore.remove(context, "cacheVersions_" + accountId);
        clearAppCache(accountId);
        CacheStore.remove(context, "userDetails_" + accountId);
        removeAccountDetails(accountId);
        purgeAccount(accountId);
    }

    private boolean isEmptyJson(JSONObject account) {
        return account.length() == 0;
    }

    /**
     * With no cached details, the details built from the payload are saved and become the base;
     * otherwise selected keys are merged into the cached object.
     */
    private void updateUserDetails(JSONObject newAccount, JSONObject account, String accountId){
        Map<String,String> userDetails = AccountLoginTask.buildUserDetails(context, newAccount);

        JSONObject safeAccountInfo = CacheStore.getJsonObject(context,"userDetails_" + accountId);

        if(safeAccountInfo == null || safeAccountInfo.length() == 0){
            safeAccountInfo = new JSONObject(userDetails);
            AccountLoginTask.saveUserDetails(context,userDetails);
        } else {
            CalronoHelper.putSafe(safeAccountInfo, "org_logo", newAccount.optString("org_logo"));
            if(newAccount.optJSONArray("departments") != null) CalronoHelper.putSafe(safeAccountInfo, "departments", newAccount.optJSONArray("departments"));
            if(newAccount.optJSONObject("workaddress") != null) CalronoHelper.putSafe(safeAccountInfo, "workaddress", newAccount.optJSONObject("workaddress"));

            // Names, email, mobile and gender are overwritten even when the payload lacks them,
            // which stores an empty string.
            CalronoHelper.putSafe(safeAccountInfo, "firstName", newAccount.optString("firstname"));
            CalronoHelper.putSafe(safeAccountInfo, "lastName", newAccount.optString("lastname"));
            // Picture fields and the colour keep their cached values unless the payload sends a
            // non-empty one.
            if(!newAccount.optString("profile_pic_thumbnail").equals(""))
                CalronoHelper.putSafe(safeAccountInfo, "profilePicThumbnailUrl", newAccount.optString("profile_pic_thumbnail"));

            if(!newAccount.optString("profile_pic_original").equals(""))
                CalronoHelper.putSafe(safeAccountInfo, "profilePicOriginalUrl", newAccount.optString("profile_pic_original"));

            if(!newAccount.optString("pic_color").equals(""))
                CalronoHelper.putSafe(safeAccountInfo, "pic_color", newAccount.optString("pic_color"));

            CalronoHelper.putSafe(safeAccountInfo, "email", newAccount.optString("email"));
            CalronoHelper.putSafe(safeAccountInfo, "mobileno", newAccount.optString("mobile"));
            CalronoHelper.putSafe(safeAccountInfo, "gender", newAccount.optString("gender"));

            // Stored as JSON text; a missing array becomes "[]".
            JSONArray designations = newAccount.optJSONArray("designations");
            if(designations == null) designations = new JSONArray();
            CalronoHelper.putSafe(safeAccountInfo, "designations", designations.toString());
            CalronoHelper.putSafe(safeAccountInfo, "locale",newAccount.optString("locale"));
            CalronoHelper.putSafe(safeAccountInfo, "email_enabled", newAccount.optBoolean("email_enabled", false));
            CalronoHelper.putSafe(safeAccountInfo, "email_integrations", newAccount.optJSONArray("email_integrations"));
        }

        // Applied in both branches: permissions only when present, and isManager as "1" or "0"
        // from the key named in AppConstants.
        JSONArray permissions = newAccount.optJSONArray("permissions");
        if(permissions != null) {
            CalronoHelper.putSafe(safeAccountInfo, "permissions", permissions);
        }
        CalronoHelper.putSafe(safeAccountInfo, "isManager", newAccount.optBoolean(AppConstants.isManagerKey) ? "1" : "0");
        CacheStore.put(context, "userDetails_" + accountId, safeAccountInfo);
    }

    /**
     * Rebuilds the list keeping every entry whose accountId differs, so all entries for that id go
     * and an unknown id leaves the list as it was.
     */
    private void removeAccountDetails(String accountId) {
        JSONArray original = CacheStore.getJsonArray(context,"accountDetails");
        JSONArray updated = new JSONArray();
        int len = original.length();
        for(int i = 0; i < len; i++) {
            JSONObject account = original.optJSONObject(i);
            String id = account.optString("accountId");
            if(!id.equals(accountId)) {
                updated.put(account);
            }
        }
        CacheStore.put(context,"accountDetails", updated);
    }

    private void deleteAppData(String accountId) {
        OfflineSyncManager syncManager = new OfflineSyncManager(context);
        syncManager.resetApp(accountId);
    }

    private void clearPreferences(String accountId) {
        // Mode 0 is Context.MODE_PRIVATE; apply writes the cleared preferences in the background.
        SharedPreferences pref = context.getSharedPreferences("eirisPref_" + accountId, 0);
        pref.edit().clear().apply();
    }

    private void purgeAccount(String accountId) {
        clearAppLists(accountId);
        deleteAppData(accountId);
        clearPreferences(accountId);
        clearProfiles(accountId);
    }

    private void clearAppLists(String accountId) {
        OfflineSyncManager syncManager = new OfflineSyncManager(context);
        syncManager.clearAccount(accountId);
    }

    private void clearAppCache(String accountId){
        OfflineSyncManager syncManager = new OfflineSyncManager(context);
        syncManager.refreshAccount(accountId);
    }

    /**
     * Gathers what the device holds for one account: pending reports, locally loaded lists,
     * version lists of cached profiles, cached field versions, the user id and the app version.
     */
    private JSONObject buildAccountSnapshot(JSONObject account) {
        JSONObject snapshot = new JSONObject();
        String id = account.optString("accountId");
        String userId = account.optString("userid");

        JSONArray pendingSync = new OfflineSyncManager(context).getPendingReports(id);
        JSONArray localApps = new OfflineSyncManager(context).loadReports(false, id);

        CalronoHelper.putSafe(snapshot, "cachedResources", buildCachedResources(id));
        CalronoHelper.putSafe(snapshot, "appData", pendingSync);
        CalronoHelper.putSafe(snapshot, "listData", localApps);
        CalronoHelper.putSafe(snapshot, "userId", userId);
        CalronoHelper.putSafe(snapshot, "version", CalronoHelper.getAppVersionName(context));
        CalronoHelper.putSafe(snapshot, "userCachedFields", CacheStore.getJsonObject(context, "cacheVersions_" + id));
        CalronoHelper.putSafe(snapshot, "accountId", id);
        return snapshot;
    }

    private JSONObject buildCachedResources(String id) {
        JSONObject cachedResources = new JSONObject();
        CalronoHelper.putSafe(cachedResources, "leaveProfiles", CalronoHelper.buildAppVersionList(CacheStore.getJsonArray(context, "leaveProfiles_"+id)));
        CalronoHelper.putSafe(cachedResources, "holidayProfiles", CalronoHelper.buildAppVersionList(CacheStore.getJsonArray(context, "holidayProfiles_"+id)));
        CalronoHelper.putSafe(cachedResources, "workdayProfiles", CalronoHelper.buildAppVersionList(CacheStore.getJsonArray(context, "workdayProfiles_"+id)));
        CalronoHelper.putSafe(cachedResources, "reimbursementProfiles", CalronoHelper.buildAppVersionList(CacheStore.getJsonArray(context, "reimbursementProfiles_"+id)));
        return cachedResources;
    }

    /**
     * Returns an empty object rather than null when nothing matches, which callers detect with
     * isEmptyJson.
     */
    private JSONObject findAccountObject(String accountId, JSONArray accounts){
        int length = accounts.length();
        for(int i = 0; i < length; i++){
            JSONObject obj = accounts.optJSONObject(i);
            if(accountId.equals(obj.optString("accountId"))){
                return obj;
            }
        }
        return new JSONObject();
    }

    private void saveNodes(JSONObject account) {
        // The key uses the account's own accountId, and cached nodes stay as they were when the
        // payload has none.
        if(account.has("nodes")) {
            CacheStore.put(context,"nodes_" + account.optString("accountId"), account.optJSONObject("nodes"));
        }
    }

    private void saveSocialAvailability(JSONObject account, String accountId) {
        JSONObject modules = account.optJSONObject("modules");
        if(modules != null) {
            CacheStore.put(context,"socialAvailabilityInfo_" + accountId, modules);
        }
    }

    /**
     * The preferences editor is opened only when apps are present and applied after profiles are
     * saved. An exception stops the remaining steps for this account but is swallowed, so
     * syncAccounts moves on to the next account.
     */
    private void syncAccountData(JSONObject account, String accountId) {
        OfflineSyncManager syncManager = new OfflineSyncManager(context);
        SharedPreferences.Editor editor = null;
        try {
            saveLists(syncManager, account.optJSONArray("lists"), accountId);
            JSONArray apps = account.optJSONArray("apps");
            if(apps != null && apps.length() != 0) {
                editor = CalronoHelper.getEirisPrefs(context, accountId).edit();
                saveApps(syncManager, apps,editor, accountId);
            }
            saveProfiles(syncManager, account, accountId);
            if(editor != null) {
                editor.apply();
            }
            Attnd.refresh(context,false);
            saveDashboards(account, accountId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveApps(OfflineSyncManager syncManager, JSONArray apps, SharedPreferences.Editor editor, String accountId) {
        syncManager.syncApps(apps, editor, accountId);
    }

    private void saveLists(OfflineSyncManager syncManager, JSONArray lists, String accountId) {
        if(lists != null) {
            syncManager.syncLists(lists, accountId);
        }
    }

    public void syncAccounts(JSONArray remoteAccounts, JSONObject all) {
        JSONArray allacc = all.optJSONArray("accounts");
        int len = remoteAccounts.length();
        JSONArray saved = new JSONArray();
        // Demised accounts are removed and skipped, so they also leave the rebuilt list; all
        // others are registered, updated and stored in the steps below.
        for(int i = 0; i < len; i++) {
            JSONObject local = remoteAccounts.optJSONObject(i);
            String accountId = local.optString("accountId");
            if(isDemised(local)) {
                removeAccount(accountId);
                continue;
            }
            JSONObject register = findAccountObject(accountId, allacc);
            // An account not found in the "accounts" array of all is added to the stored list as
            // new.
            if(isEmptyJson(register)){
                saveAccountDetails(context, local);
            }
            if(accountId != null){
                updateUserPermissions(local, accountId);
                saved.put(AccountLoginTask.buildAccountSummary(local));
            }

            if(register != null) {
                updateUserDetails(local, register, accountId);
            }

            syncAccountData(local, accountId);
            AppDatabase.getInstance(context).saveProductsCategories(local.optJSONArray("inventory_categories"), accountId);
            saveSocialAvailability(local, accountId);
            saveNodes(local);
            // Stamped only after every save step above has run for this account.
            CalronoHelper.saveLastSyncTime(context, accountId);
        }
        // Replaces the list with the accounts from this run, so an account absent from
        // remoteAccounts drops out of the list, while its other cached data stays.
        CacheStore.put(context,"accountDetails", saved);
        AutoLogoutHelper.scheduleAllAutoLogouts(context);
    }

    /**
     * Syncs one account from the response's "sync" object, while modules are read from the top
     * level of the response.
     */
    public void syncAccount(String accountId, JSONObject response) {
        JSONObject sync = response.optJSONObject("sync");
        syncAccountData(sync, accountId);
        saveDashboards(sync, accountId);
        saveSocialAvailability(response, accountId);
    }

    /**
     * One snapshot per stored account; an empty array when none are stored.
     */
    public JSONArray getAccountSnapshotsList() {
        JSONArray result = new JSONArray();
        JSONArray list = CacheStore.getAccountDetails(context);
        if(list != null) {
            for(int i = 0; i < list.length(); i++) {
                result.put(buildAccountSnapshot(list.optJSONObject(i)));
            }
        }
        return result;
    }

    public void saveDashboards(JSONObject response, String accountId){
        OfflineSyncManager syncManager = new OfflineSyncManager(context);
        syncManager.saveAppsToDashboard(response.optJSONArray("dashboards"), accountId);
    }

    /**
     * Merges the profiles into the cache entry named by name; null is skipped.
     */
    public void saveProfileList(OfflineSyncManager syncManager, JSONArray profiles, String name) {
        if(profiles != null) syncManager.mergeDropdownFields(profiles, name);
    }
}
