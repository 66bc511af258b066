/*
 * Signs a member in, opens the fifth tab, taps Logout and then the Logout button of the
 * confirmation dialog. The test then checks that StartActivity is started, that the cached account
 * id is cleared, and that StartActivity without an account sends the user to the login screen.
 */
package mobi.calrono.app.landing;

import static mobi.calrono.app.JobTestSupport.await;
import static mobi.calrono.app.JobTestSupport.next;
import static mobi.calrono.app.JobTestSupport.tap;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.tabs.TabLayout;

import mobi.calrono.app.R;
import mobi.calrono.app.StartActivity;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.helpers.CacheStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Logout from More, once confirmed, forgets the signed-in user: the launcher asks for sign-in again. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Test
    public void confirmedLogoutReturnsToSignIn() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        CalronoLandingFragmentActivity landing = Robolectric.buildActivity(CalronoLandingFragmentActivity.class,
                SignInTest.signIn("9876500005")).setup().get();
        ((TabLayout) landing.findViewById(R.id.tabLayout)).getTabAt(4).select();
        tap(landing.getWindow().getDecorView(), "Logout");
        // The confirmation is reached through the static FeedViewUtils.currentDialog, which is
        // polled until it shows.
        await(() -> FeedViewUtils.currentDialog != null && FeedViewUtils.currentDialog.isShowing());
        tap(FeedViewUtils.currentDialog.getWindow().getDecorView(), "Logout");

        Intent toStart = next(landing);
        assertEquals(StartActivity.class.getName(), toStart.getComponent().getClassName());
        // The cached id may be cleared after StartActivity is already requested, so it is awaited
        // rather than asserted at once.
        await(() -> CacheStore.getString(app, "currentAccountId") == null);
        StartActivity start = Robolectric.buildActivity(StartActivity.class, toStart).setup().get();
        assertEquals(CalronoLoginActivity.class.getName(), next(start).getComponent().getClassName());
    }
}
