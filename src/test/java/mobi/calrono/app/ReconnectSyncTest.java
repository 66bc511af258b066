/*
 * Checks what a connectivity broadcast does with reports kept in AppDatabase's offline store. The
 * first test seeds one deletion and two new visits, broadcasts CONNECTIVITY_ACTION, waits until
 * both offline queries are empty, then checks the stub store and the visits list screen. The
 * second test times onReceive while another thread holds the monitor of
 * NetworkChangeReceiver.class.
 */
package mobi.calrono.app;

import static mobi.calrono.app.JobTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import backend.StubServer;
import backend.Store;

import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.gcm.MyGcmListenerService;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.WorkflowAppTest;

import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** What was made or deleted offline is kept in the offline store and sent, once, when the network comes back. */
@RunWith(RobolectricTestRunner.class)
public class ReconnectSyncTest {

    private final Application app = ApplicationProvider.getApplicationContext();

    @Test
    public void reportsMadeOrDeletedOfflineAreSentOnReconnect() throws Exception {
        Store store = StubServer.store();
        // The Site visits app of WorkflowAppTest's organisation, synced to the device.
        new WorkflowAppTest().organisation();
        WorkflowAppTest.signIn(WorkflowAppTest.asha);
        String account = "acc1";
        // The report exists on the server first, so the deletion sent on reconnect has a record to
        // remove.
        String reportId = store.insert("reports", StubServer.json("appId", "visits", "account", account)).getString("_id");
        MyGcmListenerService.saveGcmToken(app, "device-token");

        AppDatabase db = AppDatabase.getInstance(app);
        JSONObject report = StubServer.json("_id", reportId,
                "dataToSend", StubServer.json("_id", reportId, "appId", "visits", "record_version", 1));
        // This "removed" row is what getOfflineReports(app, true) returns, as the next assert
        // shows.
        db.saveAppReport(report, "removed", "visits", account);
        assertEquals(1, db.getOfflineReports(app, true).length());
        for (String customer : new String[] {"Joshi Stores", "Mehta Traders"}) {
            // Each visit uses the customer name both as temporary_report_id and as f_name of its
            // one node, owned by asha; the list screen later shows these names.
            JSONObject visit = StubServer.json("temporary_report_id", customer, "appId", "app1", "nodes", new JSONArray().put(StubServer.json("temp_id", "n1",
                    "stageId", "s1", "f_name", customer, "user", StubServer.json("_id", WorkflowAppTest.asha.getString("_id")))));
            db.saveAppReport(StubServer.json("temporary_report_id", customer, "dataToSend", visit), "offline", "app1", account);
        }

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Waits until neither query returns a row, so every offline row has been handled,
        // whichever flag lists it.
        await(() -> db.getOfflineReports(app, true).length() == 0 && db.getOfflineReports(app, false).length() == 0);
        assertNull(store.find("reports", reportId));
        // Exactly 2 app1 reports means each visit was created once; sending a visit twice would
        // make the count 3 or 4.
        assertEquals(2, store.count("reports", r -> r.optString("appId").equals("app1")));
        // Opens the Site visits list as a custom app, to see the synced visits the way a member
        // would.
        Activity list = Robolectric.buildActivity(AppFieldDisplyActivity.class, new Intent(app, AppFieldDisplyActivity.class)
                .putExtra("appId", "app1").putExtra("customApp", true).putExtra("app_name", "Site visits")).setup().get();
        RecyclerView rows = list.findViewById(R.id.recyclerview);
        await(() -> JobTestSupport.shows(rows, "Mehta Traders"));
        // Joshi Stores is only looked for after scrolling to position 1, where the list puts it
        // below Mehta Traders.
        rows.scrollToPosition(1);
        await(() -> JobTestSupport.shows(rows, "Joshi Stores"));
    }

    /** A reconnect that comes while the background sync holds the sync's lock doesn't hold up the main thread until that sync ends. */
    @Test
    public void reconnectDuringARunningSyncDoesNotWaitOnTheMainThread() throws Exception {
        // The latch makes sure the other thread already holds the lock before onReceive is timed.
        CountDownLatch syncing = new CountDownLatch(1);
        new Thread(() -> {
            synchronized (NetworkChangeReceiver.class) {
                syncing.countDown();
                // The lock is held for 5 s, well over the 2000 ms limit, so an onReceive that
                // waits for the lock fails the assert.
                try { Thread.sleep(5000); } catch (InterruptedException ignored) { }
            }
        }).start();
        syncing.await();
        long start = System.currentTimeMillis();
        // Called directly on the test thread rather than broadcast, so the measured time is
        // onReceive's own.
        new NetworkChangeReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(System.currentTimeMillis() - start < 2000);
    }
}
