/*
 * Checks the offline dropdown sync for apps. OfflineSyncManager.syncApps takes an app list and
 * starts OfflineAppReportsSyncService, which the test then runs itself before counting rows in
 * AppDatabase's per-account dropdown tables. A second syncApps call, with status "updated", checks
 * that the AppRecord row takes the new name and version. The other test queues one pending
 * dropdown through the service's static pendingReports, ends it, and counts the completion
 * broadcasts. pendingReports is static, so its contents outlive any single service instance.
 */
package mobi.calrono.app.sync;

import static mobi.calrono.app.JobTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import androidx.test.core.app.ApplicationProvider;

import backend.StubServer;
import backend.Store;

import mobi.calrono.app.SignedInMember;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.database.OfflineSyncManager;
import mobi.calrono.app.helpers.CalronoHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static backend.StubServer.json;

/** A new app's offline dropdowns (a list's options and another app's records) are fetched page by page into the offline store. */
@RunWith(RobolectricTestRunner.class)
public class OfflineSyncTest {

    private final Application app = ApplicationProvider.getApplicationContext();

    /**
     * Counts a table's rows with SQL. A query on a table that does not exist yet throws
     * SQLiteException, a RuntimeException, which is turned into -1 so await can keep polling; -1
     * never meets the >= checks.
     */
    private int rows(String table) {
        try (Cursor cursor = AppDatabase.getInstance(app).getReadableDatabase().rawQuery("select count(*) from " + table, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } catch (RuntimeException missingTable) {
            return -1;
        }
    }

    @Test
    public void newAppsOfflineDropdownsAreSyncedIntoTheOfflineStore() throws Exception {
        Store store = StubServer.store();
        String account = SignedInMember.signIn(app, "Asha").getString("account");
        JSONArray cities = new JSONArray();
        // Twenty-five options, c0 to c24, more than one page, so the exact count checks that each
        // page is fetched once.
        for (int i = 0; i < 25; i++) cities.put(json("_id", "c" + i, "name", "City " + i));
        store.insert("lists", json("sourceId", "cities", "options", cities));
        // Three records of the app "stores", with sequences 1 to 3.
        for (int i = 0; i < 3; i++) store.insert("reports", json("appId", "stores", "account", account, "sequence", i + 1));

        // Two offline fields: a "dd" list sourced from "cities", and an "app" field whose _id
        // matches the appId of the three records.
        JSONObject visits = json("_id", "visits", "appname", "Visits", "status", "new", "version", "1",
                "offline_fields", new JSONArray().put(json("_id", "city", "lbl", "City", "type", "dd", "source", "list", "source_id", "cities"))
                        .put(json("_id", "stores", "lbl", "Stores", "type", "app")));
        // The server holds the app too: the account's next sync demises (and drops the tables of) an app it lacks.
        store.insert("apps", new JSONObject(visits.toString()).put("account", account));
        new OfflineSyncManager(app).syncApps(new JSONArray().put(visits), CalronoHelper.getEirisPrefs(app, account).edit(), account);

        // Robolectric records startService without running the service, so the test builds the
        // service and delivers one start command itself.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(OfflineAppReportsSyncService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(OfflineAppReportsSyncService.class, started).create().startCommand(0, 1);
        // Each dropdown gets its own table, named offlineDD_ + account + _ + field id.
        String cityTable = "offlineDD_" + account + "_city", storeTable = "offlineDD_" + account + "_stores";
        // Fetching runs in the background, so the test waits for both tables to fill and for
        // nothing to be left pending.
        await(() -> rows(cityTable) >= 25 && rows(storeTable) >= 3 && OfflineAppReportsSyncService.pendingReports.isEmpty());
        assertEquals(25, rows(cityTable));
        assertEquals(3, rows(storeTable));
        assertEquals(0, OfflineAppReportsSyncService.pendingReports.size());
        // Every stored dropdown's info must end with ": success"; the info text is the failure
        // message if one does not.
        for (JSONObject dropdown : AppDatabase.getInstance(app).getOfflineDropdowns(account)) {
            assertTrue(dropdown.optString("info"), dropdown.optString("info").endsWith(": success"));
        }
        // The app's next sync renames it and raises its version: the app record follows.
        new OfflineSyncManager(app).syncApps(new JSONArray().put(new JSONObject(visits.toString()).put("status", "updated").put("appname", "Site visits")
                .put("version", "2")), CalronoHelper.getEirisPrefs(app, account).edit(), account);
        try (Cursor cursor = AppDatabase.getInstance(app).getReadableDatabase().rawQuery("select appname, version from AppRecord where appid=?", new String[] {"visits"})) {
            assertTrue(cursor.moveToFirst());
            // The name and the version are joined so one assertion checks both ("Site visits" and
            // "2").
            assertEquals("Site visits 2", cursor.getString(0) + " " + cursor.getString(1));
        }
    }

    /** The last queued dropdown failing ends the sync once, with its own "failed" status as the final one. */
    @Test
    public void theLastDropdownFailingEndsTheSyncOnce() throws Exception {
        String account = SignedInMember.signIn(app, "Asha").getString("account");
        // Only create() is run; no start command is delivered, so nothing fetches in this test.
        OfflineAppReportsSyncService service = Robolectric.buildService(OfflineAppReportsSyncService.class).create().get();
        JSONObject city = json("_id", "city", "accountId", account, "lbl", "City", "type", "dd");
        // Queues the city dropdown under the key account + "_city", wrapped in an object under
        // "dd".
        OfflineAppReportsSyncService.addPending(account + "_city", json("dd", city));
        // Ends the only queued dropdown directly, as if its fetch had finished.
        service.onSyncFinished(city);
        List<String> ends = new ArrayList<>();
        // Robolectric keeps every broadcast sent; those flagged syncedCompleted are the sync's end
        // reports. Exactly one end report, "failed", must be found.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (sent.getBooleanExtra("syncedCompleted", false)) ends.add(sent.getStringExtra("sync_status"));
        }
        assertEquals(List.of("failed"), ends);
    }
}
