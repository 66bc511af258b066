package mobi.calrono.app.myday;

import static mobi.calrono.app.JobTestSupport.await;
import static mobi.calrono.app.JobTestSupport.next;
import static mobi.calrono.app.JobTestSupport.shows;
import static mobi.calrono.app.JobTestSupport.tap;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import backend.StubServer;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.landing.CalronoLandingFragmentActivity;
import mobi.calrono.app.landing.SignInTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** My Day counts the colleagues on leave today, and its Team updates card lists them. */
@RunWith(RobolectricTestRunner.class)
public class MyDayTest {

    @Test
    public void teamUpdatesListTheColleaguesOnLeave() throws Exception {
        // Retrofit hands its callbacks to the main thread, as on a device, only on Android's VM.
        System.setProperty("java.vm.name", "Dalvik");
        Intent toLanding = SignInTest.signIn("9876500003");
        String accountId = CacheStore.getString(ApplicationProvider.getApplicationContext(), "currentAccountId");
        JSONObject colleague = StubServer.store().insert("users", new JSONObject().put("account", accountId)
                .put("firstname", "Asha").put("lastname", "Rao"));
        JSONObject today = new JSONObject().put("date", new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date()));
        StubServer.store().insert("leaves", new JSONObject().put("user", colleague.optString("_id")).put("status", "approved")
                .put("type", "Casual leave").put("applied_from", today).put("applied_to", today));

        CalronoLandingFragmentActivity landing = Robolectric.buildActivity(CalronoLandingFragmentActivity.class, toLanding).setup().get();
        await(() -> shows(landing.getWindow().getDecorView(), "On leave today"));
        tap(landing.getWindow().getDecorView(), "On leave today");

        Intent toList = next(landing);
        assertEquals(MydayOnLeaveDetails.class.getName(), toList.getComponent().getClassName());
        MydayOnLeaveDetails list = Robolectric.buildActivity(MydayOnLeaveDetails.class, toList).setup().get();
        await(() -> shows(list.getWindow().getDecorView(), "Asha Rao"));
    }
}
