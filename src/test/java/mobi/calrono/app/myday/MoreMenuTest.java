/*
 * Opens the signed-in landing screen under Robolectric and checks two things about the More tab
 * and the tab pager. The first test selects the More tab, taps each entry label in turn, takes the
 * intent each tap started and compares its target class, then builds the About screen from the
 * last intent. The second test starts on the messages tab through the type extra and checks that
 * the pager still shows that page after the activity is recreated.
 */
package mobi.calrono.app.myday;

import static mobi.calrono.app.JobTestSupport.next;
import static mobi.calrono.app.JobTestSupport.shows;
import static mobi.calrono.app.JobTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import mobi.calrono.app.R;
import mobi.calrono.app.WebLoginSessionsActivity;
import mobi.calrono.app.feeds.NewPost;
import mobi.calrono.app.feedsV2.AppsListActivity;
import mobi.calrono.app.feedsV2.ChannelListActivity;
import mobi.calrono.app.feedsV2.EventsListActivity;
import mobi.calrono.app.feedsV2.GroupsListActivity;
import mobi.calrono.app.feedsV2.MyFeedsActivity;
import mobi.calrono.app.feedsV2.PollsActivity;
import mobi.calrono.app.feedsV2.downloadedVideo.DownloadedVideoActivity;
import mobi.calrono.app.helpcenter.HelpCenterActivity;
import mobi.calrono.app.landing.CalronoAboutActivity;
import mobi.calrono.app.landing.CalronoLandingFragmentActivity;
import mobi.calrono.app.landing.SignInTest;
import mobi.calrono.app.settings.SettingsActivity;
import mobi.calrono.app.systemapps.messaging.MessagesInbox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Each entry of the More tab opens its screen; About shows the installed version. */
@RunWith(RobolectricTestRunner.class)
public class MoreMenuTest {

    @Test
    public void eachEntryOpensItsScreen() throws Exception {
        // SignInTest.signIn returns the intent that leads to the landing screen for that member.
        CalronoLandingFragmentActivity landing = Robolectric.buildActivity(CalronoLandingFragmentActivity.class,
                SignInTest.signIn("9876500010")).setup().get();
        ((TabLayout) landing.findViewById(R.id.tabLayout)).getTabAt(4).select();
        // The parent of the logout text is the container holding the More entries, so taps search
        // only within it.
        View more = (View) landing.findViewById(R.id.logoutText).getParent();
        // Each pair is an entry label and the activity it must start. Every tap's intent is
        // consumed by next, so no intent is left over to confuse the following entry.
        Object[][] entries = {
                {"Channels", ChannelListActivity.class}, {"Events", EventsListActivity.class},
                {"Polls", PollsActivity.class}, {"My posts", MyFeedsActivity.class},
                {"Groups", GroupsListActivity.class}, {"Saved videos", DownloadedVideoActivity.class},
                {"Help center", HelpCenterActivity.class}, {"Messages", MessagesInbox.class},
                {"Settings", SettingsActivity.class}, {"Feedback", NewPost.class},
                {"Web login", WebLoginSessionsActivity.class}, {"Apps", AppsListActivity.class},
                {"About", CalronoAboutActivity.class}};
        // Declared outside the loop so the intent from the last entry, About, stays available
        // after it.
        Intent opened = null;
        for (Object[] entry : entries) {
            tap(more, (String) entry[0]);
            opened = next(landing);
            // The label serves as the assertion message, so a failure names the entry that opened
            // the wrong screen.
            assertEquals((String) entry[0], ((Class<?>) entry[1]).getName(), opened.getComponent().getClassName());
        }
        // About is the last entry, so opened holds its intent here.
        Activity about = Robolectric.buildActivity(CalronoAboutActivity.class, opened).setup().get();
        assertTrue(shows(about.getWindow().getDecorView(), "Version"));
    }

    @Test
    public void theMessagesTabOutlivesARotation() throws Exception {
        ActivityController<CalronoLandingFragmentActivity> landing = Robolectric.buildActivity(CalronoLandingFragmentActivity.class,
                SignInTest.signIn("9876500011").putExtra("type", "message")).setup();
        // recreate destroys and rebuilds the activity the way a rotation does.
        landing.recreate();
        // Page 3 is the page the type extra message selected; the check fails if the rebuilt pager
        // falls back to another page.
        assertEquals(3, ((ViewPager) landing.get().findViewById(R.id.viewPager)).getCurrentItem());
    }
}
