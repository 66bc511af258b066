/*
 * Checks that a release flagged compulsory in the stub backend redirects launches to
 * CalronoAppUpdateInfoActivity. The first test seeds the release and follows the launch chain:
 * StartActivity sends a new install to CalronoLoginActivity, whose first request brings the
 * release and starts the update screen. A second StartActivity then goes straight to that screen
 * with the compulsory extra set. On the update screen, skip is hidden and the update button opens
 * the store listing. The release row is deleted and the install reset in finally so later tests
 * start without it. The second test builds the update screen with the compulsory flag and checks
 * that back does not finish it.
 */
package mobi.calrono.appsv2;

import static mobi.calrono.app.JobTestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import backend.StubServer;
import mobi.calrono.app.R;
import mobi.calrono.app.StartActivity;
import mobi.calrono.app.landing.CalronoLoginActivity;
import mobi.calrono.app.landing.SignInTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A compulsory release that the backend announces takes over the app, and every later launch, until the app is updated. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    @Test
    public void compulsoryReleaseSendsTheLaunchToTheUpdateScreen() throws Exception {
        // Starts from a fresh install so StartActivity's first hop is the sign-in page.
        SignInTest.newInstall();
        // The inserted row is kept so its _id can be deleted in the finally block.
        JSONObject release = StubServer.store().insert("releases", new JSONObject().put("version_code", 1_000_000).put("compulsory", true));
        try {
            StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
            Intent toLogin = next(start);
            assertEquals(CalronoLoginActivity.class.getName(), toLogin.getComponent().getClassName());
            // The sign-in page's first request brings the release news.
            CalronoLoginActivity login = Robolectric.buildActivity(CalronoLoginActivity.class, toLogin).setup().get();
            Intent toUpdate = next(login);
            assertEquals(CalronoAppUpdateInfoActivity.class.getName(), toUpdate.getComponent().getClassName());

            // This second launch has no sign-in step before it, yet it still lands on the update
            // screen, so the compulsory state outlives the activity that learned it.
            StartActivity again = Robolectric.buildActivity(StartActivity.class).setup().get();
            toUpdate = next(again);
            assertEquals(CalronoAppUpdateInfoActivity.class.getName(), toUpdate.getComponent().getClassName());
            assertTrue(toUpdate.getBooleanExtra("app_update_compulsory", false));

            CalronoAppUpdateInfoActivity update = Robolectric.buildActivity(CalronoAppUpdateInfoActivity.class, toUpdate).setup().get();
            // For a compulsory update the skip control is INVISIBLE: it keeps its space but cannot
            // be seen.
            assertEquals(View.INVISIBLE, update.findViewById(R.id.skip).getVisibility());
            assertEquals("Version 1.0(1)", ((android.widget.TextView) update.findViewById(R.id.about_version)).getText().toString());
            update.findViewById(R.id.updateBtn).performClick();
            // The update button's intent carries a market: URI naming the app's package.
            assertEquals("market://details?id=mobi.calrono.app", next(update).getDataString());
        } finally {
            StubServer.store().delete("releases", release.optString("_id"));
            // Reset again after the release is removed, so no compulsory state carries into other
            // tests.
            SignInTest.newInstall();
        }
    }

    @Test
    public void backDoesNotLeaveACompulsoryUpdate() {
        Intent toUpdate = new Intent(ApplicationProvider.getApplicationContext(), CalronoAppUpdateInfoActivity.class)
                .putExtra("app_update_compulsory", true);
        CalronoAppUpdateInfoActivity update = Robolectric.buildActivity(CalronoAppUpdateInfoActivity.class, toUpdate).setup().get();
        // onBackPressed is called directly; the activity must not start finishing.
        update.onBackPressed();
        assertFalse(update.isFinishing());
    }
}
