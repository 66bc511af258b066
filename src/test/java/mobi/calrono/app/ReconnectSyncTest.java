package mobi.calrono.app;

import static mobi.calrono.app.JobTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import androidx.test.core.app.ApplicationProvider;

import backend.StubServer;
import backend.Store;

import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.gcm.MyGcmListenerService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What was deleted offline is kept in the offline store and sent when the network comes back. */
@RunWith(RobolectricTestRunner.class)
public class ReconnectSyncTest {

    private final Application app = ApplicationProvider.getApplicationContext();

    @Test
    public void reportsDeletedOfflineAreSentOnReconnect() throws Exception {
        Store store = StubServer.store();
        String account = SignedInMember.signIn(app, "Asha").getString("account");
        String reportId = store.insert("reports", StubServer.json("appId", "visits", "account", account)).getString("_id");
        MyGcmListenerService.saveGcmToken(app, "device-token");

        AppDatabase db = AppDatabase.getInstance(app);
        JSONObject report = StubServer.json("_id", reportId,
                "dataToSend", StubServer.json("_id", reportId, "appId", "visits", "record_version", 1));
        db.saveAppReport(report, "removed", "visits", account);
        assertEquals(1, db.getOfflineReports(app, true).length());

        new NetworkChangeReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> db.getOfflineReports(app, true).length() == 0);
        assertNull(store.find("reports", reportId));
        assertEquals(0, db.getOfflineReports(app, true).length());
    }
}
