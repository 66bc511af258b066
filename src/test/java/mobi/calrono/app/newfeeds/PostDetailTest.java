/*
 * Opens a wall post in its detail screen, likes it there, and checks both the stored likes array
 * and the likers screen. The post starts with one like from another member. So the signed-in
 * user's like must land at index 1, and the likers list must show two names. Each screen is built
 * from the intent the previous one started, through open. open also checks that the intent targets
 * the expected activity class.
 */
package mobi.calrono.app.newfeeds;

import static mobi.calrono.app.JobTestSupport.await;
import static mobi.calrono.app.JobTestSupport.next;
import static mobi.calrono.app.JobTestSupport.shows;
import static mobi.calrono.app.JobTestSupport.tap;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import backend.StubServer;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedItemDetail;
import mobi.calrono.app.feeds.FeedLikesActivity;
import mobi.calrono.app.landing.CalronoLandingFragmentActivity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A post opened from the wall shows in full; a like from there is stored and the likers' list names everyone who liked it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class PostDetailTest {

    private final Application app = ApplicationProvider.getApplicationContext();

    @After
    public void signOut() throws Exception {
        FeedsTestSupport.reset();
    }

    /**
     * Fails fast if the intent names a different activity. It then builds the activity with setup,
     * which takes it through create, start and resume and makes it visible.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void openAPostAndLikeIt() throws Exception {
        FeedsTestSupport org = new FeedsTestSupport(app);
        String ravi = org.member("Ravi").getString("_id");
        // The stored post already lists the other member's id in likes, so the array has length 1
        // before any tap.
        String post = org.store.insert("posts", StubServer.json("type", "post", "account", org.account, "text", "Lunch at noon",
                "owner", StubServer.json("_id", ravi, "name", "Ravi"), "createdAt", "01-12-2026 10:00:00", "seq", 1,
                "likes", new JSONArray().put(ravi))).getString("_id");

        CalronoLandingFragmentActivity landing = WallTest.openLanding(app, org.account);
        FeedListFragment wall = WallTest.wallOf(landing);
        await(() -> shows(wall.getView(), "Lunch at noon"));
        tap(wall.getView(), "Lunch at noon");
        FeedItemDetail detail = open(FeedItemDetail.class, next(landing));
        await(() -> shows(detail.getWindow().getDecorView(), "Lunch at noon"));

        detail.findViewById(R.id.ivLike).performClick();
        // Waits for length 2: the existing like plus the new one. The next assertion expects the
        // new id appended at index 1.
        await(() -> org.store.find("posts", post).optJSONArray("likes").length() == 2);
        assertEquals(org.me.getString("_id"), org.store.find("posts", post).optJSONArray("likes").optString(1));

        // likeSection opens the likers screen. The await below passes only once both the post
        // owner's name and the signed-in user's name show there.
        detail.findViewById(R.id.likeSection).performClick();
        FeedLikesActivity likers = open(FeedLikesActivity.class, next(detail));
        await(() -> shows(likers.getWindow().getDecorView(), "Ravi") && shows(likers.getWindow().getDecorView(), "Asha Rao"));
    }
}
