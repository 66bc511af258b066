/*
 * Builds a three-level hierarchy in the stub store and starts the OrgChartTest activity directly.
 * The test then waits until each of its three view pagers shows the expected person: the manager,
 * the signed-in member and the reportee.
 */
package mobi.calrono.app.feeds;

import static mobi.calrono.app.JobTestSupport.await;
import static mobi.calrono.app.JobTestSupport.shows;

import android.app.Application;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import backend.StubServer;

import mobi.calrono.app.R;
import mobi.calrono.app.newfeeds.FeedsTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The org chart (no screen opens it; it is started directly) shows the member's manager above, the member among colleagues and their reportee below. */
@RunWith(RobolectricTestRunner.class)
public class OrgChartScreenTest {

    private final Application app = ApplicationProvider.getApplicationContext();

    @After
    public void signOut() throws Exception {
        FeedsTestSupport.reset();
    }

    @Test
    public void managersColleaguesAndReportees() throws Exception {
        FeedsTestSupport org = new FeedsTestSupport(app);
        String ravi = org.member("Ravi").getString("_id");
        // Ravi becomes the signed-in member's manager, and Meera becomes the member's reportee.
        org.store.update("users", org.me.getString("_id"), StubServer.json("manager_id", ravi));
        org.store.update("users", org.member("Meera").getString("_id"), StubServer.json("manager_id", org.me.getString("_id")));

        OrgChartTest chart = Robolectric.buildActivity(OrgChartTest.class, new Intent(app, OrgChartTest.class)).setup().get();
        // The chart loads asynchronously, so all three pagers are polled together. The first must
        // show Ravi, the second the member as "Asha Rao", and the third Meera.
        await(() -> shows(chart.findViewById(R.id.viewPager1), "Ravi") && shows(chart.findViewById(R.id.viewPager2), "Asha Rao")
                && shows(chart.findViewById(R.id.viewPager3), "Meera"));
    }
}
