package mobi.calrono.app.myday;

import static mobi.calrono.app.JobTestSupport.await;
import static mobi.calrono.app.JobTestSupport.next;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

    static View withText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static View shown(Activity activity, String text) throws InterruptedException {
        await(() -> withText(activity.getWindow().getDecorView(), text) != null);
        return withText(activity.getWindow().getDecorView(), text);
    }

    @Test
    public void teamUpdatesListTheColleaguesOnLeave() throws Exception {
        Intent toLanding = SignInTest.signIn("9876500003");
        String accountId = CacheStore.getString(ApplicationProvider.getApplicationContext(), "currentAccountId");
        JSONObject colleague = StubServer.store().insert("users", new JSONObject().put("account", accountId)
                .put("firstname", "Asha").put("lastname", "Rao"));
        JSONObject today = new JSONObject().put("date", new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date()));
        StubServer.store().insert("leaves", new JSONObject().put("user", colleague.optString("_id")).put("status", "approved")
                .put("type", "Casual leave").put("applied_from", today).put("applied_to", today));

        CalronoLandingFragmentActivity landing = Robolectric.buildActivity(CalronoLandingFragmentActivity.class, toLanding).setup().get();
        View card = shown(landing, "On leave today");
        while (!card.hasOnClickListeners()) card = (View) card.getParent();
        card.performClick();

        Intent toList = next(landing);
        assertEquals(MydayOnLeaveDetails.class.getName(), toList.getComponent().getClassName());
        MydayOnLeaveDetails list = Robolectric.buildActivity(MydayOnLeaveDetails.class, toList).setup().get();
        shown(list, "Asha Rao");
    }
}
