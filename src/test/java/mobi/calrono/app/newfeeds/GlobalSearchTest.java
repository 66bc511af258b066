/*
 * Seeds a fresh organisation through FeedsTestSupport with one extra member and two of his posts
 * in the stub store. It starts the search screen with the account JSON, types a query into the
 * toolbar's search field and waits for the "all" tab to show the matching post and person while
 * leaving the other post out. Tapping the match starts the post's detail screen, which the test
 * builds from the started intent. FeedsTestSupport.reset runs after each test so the app's static
 * cache, databases, executors and file-provider roots do not leak into the next one.
 */
package mobi.calrono.app.newfeeds;

import static mobi.calrono.app.JobTestSupport.await;
import static mobi.calrono.app.JobTestSupport.next;
import static mobi.calrono.app.JobTestSupport.shows;
import static mobi.calrono.app.JobTestSupport.tap;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import backend.StubServer;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedItemDetail;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.feedsV2.CalronoSearchActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Global search (no screen in the code opens it with "search"; it is started directly): the "all" tab lists the matching posts and people, and a post found there opens. */
@RunWith(RobolectricTestRunner.class)
public class GlobalSearchTest {

    private final Application app = ApplicationProvider.getApplicationContext();

    /**
     * Runs after every test, whether it passed or not, because the statics that reset clears
     * outlive Robolectric's per-test application.
     */
    @After
    public void signOut() throws Exception {
        FeedsTestSupport.reset();
    }

    @Test
    public void matchingPostsAndPeopleAreFound() throws Exception {
        // The constructor resets first and then signs in Asha, so the search below runs as her, in
        // her account.
        FeedsTestSupport org = new FeedsTestSupport(app);
        String ravi = org.member("Ravindra").getString("_id");
        // The query "ravi" has to match "Ravi's" and "Ravindra" whatever the case, while "Lunch at
        // noon" contains neither and is the post that must stay out.
        org.store.insert("posts", StubServer.json("type", "post", "account", org.account, "text", "Ravi's quarterly results",
                "owner", StubServer.json("_id", ravi, "name", "Ravindra"), "createdAt", "01-12-2026 10:00:00", "seq", 1));
        org.store.insert("posts", StubServer.json("type", "post", "account", org.account, "text", "Lunch at noon",
                "owner", StubServer.json("_id", ravi, "name", "Ravindra"), "createdAt", "01-12-2026 11:00:00", "seq", 2));

        Intent intent = new Intent(app, CalronoSearchActivity.class);
        intent.putExtra("accountDetailsDto", CalronoHelper.buildAccountJson(app, org.account).toString());
        intent.putExtra("action", "search");
        CalronoSearchActivity search = Robolectric.buildActivity(CalronoSearchActivity.class, intent).setup().get();
        Toolbar toolbar = search.findViewById(R.id.toolbar);
        // The search item may not be in the toolbar menu yet when setup returns, so the test polls
        // for it before typing.
        await(() -> toolbar.getMenu().findItem(R.id.action_search) != null);
        ((EditText) toolbar.getMenu().findItem(R.id.action_search).getActionView().findViewById(R.id.search_src_text)).setText("ravi");
        View all = null;
        // Picks the SearchAllFragment from the attached fragments; if none is attached, all stays
        // null and the waits below fail.
        for (Fragment tab : search.getSupportFragmentManager().getFragments()) if (tab instanceof SearchAllFragment) all = tab.getView();
        // Copied into an effectively final variable so the lambdas below can capture it.
        View allTab = all;
        await(() -> shows(allTab, "Ravi's quarterly results") && shows(allTab, "Ravindra") && !shows(allTab, "Lunch at noon"));

        tap(allTab, "Ravi's quarterly results");
        // next(search) yields the intent the search screen started; Robolectric only records it,
        // so the test builds FeedItemDetail itself.
        View post = Robolectric.buildActivity(FeedItemDetail.class, next(search)).setup().get().getWindow().getDecorView();
        await(() -> shows(post, "Ravi's quarterly results"));
        // The seeded post has no video, so its video section has to stay hidden.
        assertEquals(View.GONE, post.findViewById(R.id.videoSection).getVisibility());
    }
}
