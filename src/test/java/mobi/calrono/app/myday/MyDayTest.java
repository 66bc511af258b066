package mobi.calrono.app.myday;

import static mobi.calrono.app.JobTestSupport.await;
import static mobi.calrono.app.JobTestSupport.find;
import static mobi.calrono.app.JobTestSupport.next;
import static mobi.calrono.app.JobTestSupport.shows;
import static mobi.calrono.app.JobTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.core.app.ApplicationProvider;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import backend.StubServer;
import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.landing.CalronoLandingFragmentActivity;
import mobi.calrono.app.landing.SignInTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowView;

/** My Day shows each shortcut, the dashboard's numbers, a channel to follow and the member's own leaves, counts the colleagues on leave today, and its Team updates card lists them. */
@RunWith(RobolectricTestRunner.class)
public class MyDayTest {

    @Test
    public void teamUpdatesListTheColleaguesOnLeave() throws Exception {
        // Retrofit hands its callbacks to the main thread, as on a device, only on Android's VM.
        System.setProperty("java.vm.name", "Dalvik");
        String org = StubServer.store().insert("accounts", StubServer.json("org_name", "Acme")).getString("_id");
        StubServer.store().insert("users", StubServer.json("firstname", "Meera", "mobile", "9876500003", "country_code", "IN", "account", org));
        for (String app : new String[] {"Site visits", "Stock count"}) StubServer.store().insert("apps", StubServer.json("appname", app, "version", "1", "account", org));
        Intent toLanding = SignInTest.signIn("9876500003");
        String accountId = CacheStore.getString(ApplicationProvider.getApplicationContext(), "currentAccountId");
        JSONObject today = new JSONObject().put("date", new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date()));
        JSONObject casual = new JSONObject().put("_id", "cl").put("type", "Casual leave");
        // Two colleagues an administrator added (no picture colour), on leave today, and the member's own leave.
        JSONArray followers = new JSONArray();
        for (String[] name : new String[][]{{"Asha", "Rao"}, {"Ravi", "Das"}}) {
            JSONObject colleague = StubServer.store().insert("users", new JSONObject().put("account", accountId)
                    .put("firstname", name[0]).put("lastname", name[1]));
            followers.put(colleague.optString("_id"));
            StubServer.store().insert("leaves", new JSONObject().put("account", accountId).put("user", colleague.optString("_id")).put("status", "approved")
                    .put("type", casual).put("applied_from", today).put("applied_to", today).put("duration", 1));
        }
        StubServer.store().insert("leaves", new JSONObject().put("account", accountId).put("user", StubServer.store().findBy("users", "mobile", "9876500003").optString("_id"))
                .put("status", "pending").put("type", casual).put("applied_from", today).put("applied_to", today).put("duration", 2));
        StubServer.store().insert("dashboards", StubServer.json("account", accountId, "name", "Sales", "widgets", new JSONArray().put(
                StubServer.json("type", "critical_number", "widgets", new JSONArray().put(StubServer.json("_id", "w1", "name", "Open orders",
                        "sub_name", "today", "data", StubServer.json("value", "3")))))));
        // A text post and a document post for the Posts card.
        JSONObject meera = StubServer.json("_id", StubServer.store().findBy("users", "mobile", "9876500003").optString("_id"), "name", "Meera");
        StubServer.store().insert("posts", StubServer.json("type", "post", "account", accountId, "text", "Lunch at noon", "owner", meera, "createdAt", "01-12-2026 10:00:00"));
        StubServer.store().insert("posts", StubServer.json("type", "post", "account", accountId, "text", "The plan", "owner", meera, "createdAt", "01-12-2026 11:00:00",
                "docs", new JSONArray().put(StubServer.json("filename", "plan.pdf", "filepath", "http://localhost/plan.pdf", "filesize", "2 KB"))));

        // A channel the colleagues follow and the member doesn't: My Day suggests it.
        StubServer.store().insert("channels", StubServer.json("account", accountId, "name", "Field news", "followers", followers));

        CalronoLandingFragmentActivity landing = Robolectric.buildActivity(CalronoLandingFragmentActivity.class, toLanding).setup().get();
        View myDay = landing.findViewById(R.id.main_recyclerview);
        await(() -> shows(myDay, "Asha Rao +1") && shows(myDay, "2 Days") && shows(myDay, "Open orders")
                && shows(myDay, "Site visits") && shows(myDay, "Stock count") && shows(myDay, "2 followers"));
        // Each post's row holds just its type's views: the text post's row takes well under half the screen.
        await(() -> shows(myDay, "Lunch at noon") && shows(myDay, "plan.pdf"));
        View row = find(myDay, "Lunch at noon");
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        assertTrue(row.getHeight() < myDay.getRootView().getHeight() / 2);
        tap(myDay, "On leave today");

        Intent toList = next(landing);
        assertEquals(MydayOnLeaveDetails.class.getName(), toList.getComponent().getClassName());
        MydayOnLeaveDetails list = Robolectric.buildActivity(MydayOnLeaveDetails.class, toList).setup().get();
        String day = new SimpleDateFormat("dd MMM, yyyy", Locale.US).format(new Date());
        View rows = list.getWindow().getDecorView();
        await(() -> shows(rows, "Asha Rao") && shows(rows, "Ravi Das") && shows(rows, day) && shows(rows, "AR") && shows(rows, "RD"));
    }

    /** The refresh spinner's animation ends (and the refresh starts) when it is drawn, as on a device. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPullOnMyDayShowsWhatWasAddedSince() throws Exception {
        ShadowView.setUseRealDrawTraversals(true);
        try {
            System.setProperty("java.vm.name", "Dalvik");
            String org = StubServer.store().insert("accounts", StubServer.json("org_name", "Loom works")).getString("_id");
            StubServer.store().insert("users", StubServer.json("firstname", "Kiran", "mobile", "9876500046", "country_code", "IN", "account", org));
            Intent toLanding = SignInTest.signIn("9876500046");
            String accountId = CacheStore.getString(ApplicationProvider.getApplicationContext(), "currentAccountId");
            JSONObject kiran = StubServer.json("_id", StubServer.store().findBy("users", "mobile", "9876500046").optString("_id"), "name", "Kiran");
            StubServer.store().insert("posts", StubServer.json("type", "post", "account", accountId, "text", "Looms oiled", "owner", kiran, "createdAt", "02-12-2026 09:00:00"));

            CalronoLandingFragmentActivity landing = Robolectric.buildActivity(CalronoLandingFragmentActivity.class, toLanding).setup().get();
            View myDay = landing.findViewById(R.id.main_recyclerview);
            SwipeRefreshLayout refresh = landing.findViewById(R.id.swipeContainer);
            await(() -> shows(myDay, "Looms oiled") && !refresh.isRefreshing());
            StubServer.store().insert("posts", StubServer.json("type", "post", "account", accountId, "text", "Dye vat cleaned", "owner", kiran, "createdAt", "02-12-2026 10:00:00"));

            // The member pulls the list down from its top.
            int[] at = new int[2];
            myDay.getLocationInWindow(at);
            float x = at[0] + myDay.getWidth() / 2f, y = at[1] + 20;
            View window = landing.getWindow().getDecorView();
            long down = SystemClock.uptimeMillis();
            window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
            for (int step = 1; step <= 10; step++) {
                window.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 16, MotionEvent.ACTION_MOVE, x, y + step * 60, 0));
            }
            window.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, x, y + 600, 0));
            await(() -> shows(myDay, "Dye vat cleaned"));
        } finally {
            ShadowView.setUseRealDrawTraversals(false);
        }
    }
}
