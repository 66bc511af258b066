/*
 * Builds the sync info screen's rows for one account. Each row is a JSON object with lbl, info and
 * type, created by item(). buildItems returns four rows in a fixed order: version, last sync, app
 * count, offline sync.
 */
package mobi.calrono.app.sync.info;

import android.content.Context;

import java.util.ArrayList;

import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONObject;

/**
 * The rows of the sync info screen for one account: app version, last metadata sync ("sync"),
 * the apps the account holds ("app") and the last offline dropdown sync ("offlineAppSyncTime").
 */
public class SyncInfoList {

    private final Context context;
    private final String accountId;

    public SyncInfoList(Context context, String accountId) {
        this.context = context;
        this.accountId = accountId;
    }

    private JSONObject item(int label, String info, String type) {
        // A null or empty info shows the never_synced string, so an account that has not synced
        // yet still gets a readable row.
        return CalronoHelper.buildJson("lbl", context.getString(label),
                "info", info == null || info.isEmpty() ? context.getString(R.string.never_synced) : info, "type", type);
    }

    public JSONObject buildLastSyncedItem() {
        return item(R.string.last_synced, CalronoHelper.getLastSyncTime(context, accountId), "sync");
    }

    public JSONObject buildOfflineSyncItem() {
        // The cache key read here is offlineAppSyncedTime, while the row's type is
        // offlineAppSyncTime.
        return item(R.string.offline_apps_synced, CacheStore.getString(context, "offlineAppSyncedTime"), "offlineAppSyncTime");
    }

    public ArrayList<JSONObject> buildItems() {
        ArrayList<JSONObject> items = new ArrayList<>();
        items.add(item(R.string.app_version, CalronoHelper.getAppVersionName(context), "version"));
        items.add(buildLastSyncedItem());
        // Info is the app list's size as text, such as "0" or "3", so this row never shows
        // never_synced.
        items.add(item(R.string.my_apps, String.valueOf(AppDatabase.getInstance(context).getAppMetaList(accountId).size()), "app"));
        items.add(buildOfflineSyncItem());
        return items;
    }
}
