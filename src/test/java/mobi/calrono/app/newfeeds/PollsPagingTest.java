/*
 * Checks that the polls screen, opened from the landing screen's fifth tab, loads polls a page at
 * a time. Twelve polls are stored. The first page must show the newest one, and scrolling to the
 * end must bring in the oldest. The landing screen is opened first, then the Polls entry is
 * tapped, and the polls activity is built from the intent that tap started. Each check polls the
 * view tree with await until the text appears. signOut runs the FeedsTestSupport reset after every
 * test.
 */
package mobi.calrono.app.newfeeds;

import static mobi.calrono.app.JobTestSupport.await;
import static mobi.calrono.app.JobTestSupport.next;
import static mobi.calrono.app.JobTestSupport.shows;
import static mobi.calrono.app.JobTestSupport.tap;

import android.app.Application;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import backend.StubServer;

import com.google.android.material.tabs.TabLayout;

import mobi.calrono.app.R;
import mobi.calrono.app.feedsV2.PollsActivity;
import mobi.calrono.app.landing.CalronoLandingFragmentActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The polls list (the More tab's Polls) shows the newest page first and fetches the older polls with the next page. */
@RunWith(RobolectricTestRunner.class)
public class PollsPagingTest {

    private final Application app = ApplicationProvider.getApplicationContext();

    @After
    public void signOut() throws Exception {
        FeedsTestSupport.reset();
    }

    @Test
    public void olderPollsLoadAtTheEndOfTheList() throws Exception {
        FeedsTestSupport org = new FeedsTestSupport(app);
        JSONObject owner = StubServer.json("_id", org.me.getString("_id"), "name", "Asha Rao");
        // Stores polls with seq 1 to 12. The cast maps i=1 to question A and i=12 to question L.
        // Each poll has two options and an empty votes object.
        for (int i = 1; i <= 12; i++) {
            org.store.insert("posts", StubServer.json("type", "poll", "account", org.account, "question", "Question " + (char) ('A' + i - 1),
                    "options", new JSONArray().put(StubServer.json("text", "Yes")).put(StubServer.json("text", "No")),
                    "owner", owner, "createdAt", "01-12-2026 10:00:00", "seq", i, "votes", new JSONObject()));
        }
        CalronoLandingFragmentActivity landing = WallTest.openLanding(app, org.account);
        ((TabLayout) landing.findViewById(R.id.tabLayout)).getTabAt(4).select();
        // The More tab's entries sit in the parent of logoutText, so the tap is scoped to that
        // parent to hit the "Polls" entry.
        tap((View) landing.findViewById(R.id.logoutText).getParent(), "Polls");
        // Robolectric records the started intent instead of launching it, so the polls activity is
        // built from the intent next(landing) returns.
        PollsActivity polls = Robolectric.buildActivity(PollsActivity.class, next(landing)).setup().get();
        View list = polls.findViewById(R.id.holder);
        // Newest first: L is the twelfth poll; the server sends ten a page, so A and B come only with the second page.
        await(() -> shows(list, "Question L"));

        RecyclerView recycler = list.findViewById(R.id.feedsList);
        // The scroll sits inside the await condition, so it repeats on each check. Once the second
        // page adds rows, the new last item is scrolled to, until poll A shows.
        await(() -> {
            recycler.scrollToPosition(recycler.getAdapter().getItemCount() - 1);
            return shows(list, "Question A");
        });
    }
}
