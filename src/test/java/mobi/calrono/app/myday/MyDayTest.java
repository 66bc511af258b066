package mobi.calrono.app.myday;

import static mobi.calrono.app.JobTestSupport.await;
import static mobi.calrono.app.JobTestSupport.next;
import static mobi.calrono.app.JobTestSupport.shows;
import static mobi.calrono.app.JobTestSupport.tap;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import backend.StubServer;
import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.landing.CalronoLandingFragmentActivity;
import mobi.calrono.app.landing.SignInTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** My Day shows each shortcut and counts the colleagues on leave today; its Team updates card lists them. */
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
        JSONObject colleague = StubServer.store().insert("users", new JSONObject().put("account", accountId)
                .put("firstname", "Asha").put("lastname", "Rao"));
        JSONObject today = new JSONObject().put("date", new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date()));
        StubServer.store().insert("leaves", new JSONObject().put("user", colleague.optString("_id")).put("status", "approved")
                .put("type", "Casual leave").put("applied_from", today).put("applied_to", today));

        CalronoLandingFragmentActivity landing = Robolectric.buildActivity(CalronoLandingFragmentActivity.class, toLanding).setup().get();
        View myDay = landing.findViewById(R.id.main_recyclerview);
        await(() -> shows(myDay, "On leave today") && shows(myDay, "Site visits") && shows(myDay, "Stock count"));
        tap(landing.getWindow().getDecorView(), "On leave today");

        Intent toList = next(landing);
        assertEquals(MydayOnLeaveDetails.class.getName(), toList.getComponent().getClassName());
        MydayOnLeaveDetails list = Robolectric.buildActivity(MydayOnLeaveDetails.class, toList).setup().get();
        await(() -> shows(list.getWindow().getDecorView(), "Asha Rao"));
    }
}
