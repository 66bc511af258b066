/*
 * Drives the customers-and-contacts app from seeded server data down to one customer's contacts
 * and activities. The test seeds the stub store with an outer app whose offline fields name two
 * nested apps, plus one contact, one customer that links the contact, and an app1 report that
 * points at the customer. After signing in, it runs each started OfflineAppReportsSyncService
 * itself and polls the local database until both nested apps have offline rows. It then opens
 * AppFieldDisplyActivity for the outer app and taps through the customer, its contact count and
 * its Activities row, waiting on each screen's text.
 */
package mobi.calrono.appsv2;

import static backend.StubServer.json;
import static mobi.calrono.app.JobTestSupport.await;
import static mobi.calrono.app.JobTestSupport.find;
import static mobi.calrono.app.JobTestSupport.shows;
import static mobi.calrono.app.JobTestSupport.tap;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import backend.Store;
import backend.StubServer;

import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.sync.OfflineAppReportsSyncService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The customers and contacts app from the app grid: the customers the sign-in keeps offline, one
 * customer's details, contacts and the activities around it on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomersTest {

    private final Application app = ApplicationProvider.getApplicationContext();

    /**
     * Builds a nested app's JSON by string concatenation. The page id is "p_" plus id, and one
     * text field with the given id serves as both the summary's leftTopLbl and the page's only
     * field. Arguments go in unescaped, so none may contain a double quote.
     */
    static JSONObject app(String id, String code, String name, String field) throws Exception {
        return new JSONObject("{\"_id\":\"" + id + "\",\"appname\":\"" + name + "\",\"app_code\":\"" + code + "\",\"version\":\"1\",\"linked_page\":\"p_" + id + "\","
                + "\"summary_fields\":{\"leftTopLbl\":{\"_id\":\"" + field + "\",\"type\":\"text\"}},"
                + "\"pages\":[{\"_id\":\"p_" + id + "\",\"lbl\":\"" + name + "\",\"fields\":[{\"_id\":\"" + field + "\",\"lbl\":\"Name\",\"type\":\"text\"}]}]}");
    }

    /**
     * True once the local table offlineDD_acc1_<appId> has at least one row; the table name fixes
     * the account to acc1.
     */
    private boolean kept(String appId) {
        try (Cursor rows = AppDatabase.getInstance(app).getReadableDatabase().rawQuery("select count(*) from offlineDD_acc1_" + appId, null)) {
            return rows.moveToFirst() && rows.getInt(0) > 0;
        } catch (RuntimeException notYet) {
            // A RuntimeException, such as the SQLite error raised while the table has not been
            // created yet, counts as "not kept" so that await keeps polling.
            return false;
        }
    }

    @Test
    public void aCustomersDetailsContactsAndActivitiesAreShown() throws Exception {
        // Builds the organisation through WorkflowAppTest; its member asha supplies the user for
        // every report below.
        new WorkflowAppTest().organisation();
        Store store = StubServer.store();
        // Inserted only if absent, so a store that already holds cc1 does not get a second copy.
        if (store.find("apps", "cc1") == null) {
            store.insert("apps", json("_id", "cc1", "appname", "Customers", "app_code", "customersContacts", "version", "1", "account", "acc1",
                    "customers", app("cust", "customers", "Customers", "c_name"), "contacts", app("cont", "contacts", "Contacts", "p_name"),
                    "offline_fields", new JSONArray().put(json("_id", "cust", "lbl", "Customers", "type", "app"))
                            .put(json("_id", "cont", "lbl", "Contacts", "type", "app"))));
        }
        JSONObject asha = json("_id", WorkflowAppTest.asha.getString("_id"), "name", "Asha Rao");
        JSONObject priya = store.insert("reports", json("appId", "cont", "account", "acc1", "sequence", 1, "p_name", "Priya Shah",
                "created_on", "01-12-2026 09:00:00", "user", asha));
        // The customer's contacts array refers to the contact report by its store _id, which is
        // why the contact is inserted first.
        JSONObject mehta = store.insert("reports", json("appId", "cust", "account", "acc1", "sequence", 1, "c_name", "Mehta Traders",
                "created_on", "01-12-2026 10:00:00", "user", asha,
                "contacts", new JSONArray().put(json("_id", priya.getString("_id"), "p_name", "Priya Shah"))));
        // An app1 report whose f_cust holds the customer's _id; this is what ties an activity to
        // Mehta Traders.
        store.insert("reports", json("appId", "app1", "account", "acc1", "f_name", "Visit", "f_cust", mehta.getString("_id"),
                "created_on", "02-12-2026 11:00:00", "user", asha));

        WorkflowAppTest.signIn(WorkflowAppTest.asha);
        // The offline sync that the sign-in starts, run as Android runs a started service.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(OfflineAppReportsSyncService.class.getName())) {
                Robolectric.buildService(OfflineAppReportsSyncService.class, started).create().startCommand(0, 1);
            }
        }
        // Both nested apps must have rows before the screen opens, since it reads customers and
        // contacts from local storage.
        await(() -> kept("cust") && kept("cont"));

        Activity activity = Robolectric.buildActivity(AppFieldDisplyActivity.class, new Intent(app, AppFieldDisplyActivity.class)
                .putExtra("appId", "cc1").putExtra("app_name", "Customers")).setup().get();
        View root = activity.getWindow().getDecorView();
        await(() -> shows(root, "Mehta Traders"));
        tap(root, "Mehta Traders");
        await(() -> shows(root, "Activities"));
        ((View) find(root, "(1)").getParent()).performClick();
        await(() -> shows(root, "Priya Shah"));
        ((View) find(root, "Activities").getParent()).performClick();
        await(() -> shows(root, "Site visits"));
    }
}
