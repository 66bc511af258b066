/*
 * Checks actions taken from wall rows against the stored data. rowShowing finds the laid-out row
 * that shows a given text, so each step acts on the intended post. The first test likes a post,
 * votes in a poll and adds a comment through the comments screen, reading the store after each
 * step. The second test stores 25 comments and checks that the comments list first holds 20 and
 * that its header loads the rest.
 */
package mobi.calrono.app.newfeeds;

import static mobi.calrono.app.JobTestSupport.await;
import static mobi.calrono.app.JobTestSupport.find;
import static mobi.calrono.app.JobTestSupport.next;
import static mobi.calrono.app.JobTestSupport.shows;
import static mobi.calrono.app.JobTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import backend.StubServer;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedCommentsActivity;
import mobi.calrono.app.landing.CalronoLandingFragmentActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** From the wall: a like, a comment and a poll vote each reach the server and stay there. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class WallActionsTest {

    private final Application app = ApplicationProvider.getApplicationContext();

    @After
    public void signOut() throws Exception {
        FeedsTestSupport.reset();
    }

    /**
     * Only attached rows are searched. The first match is returned, and a missing row fails the
     * test with the text named.
     */
    private static View rowShowing(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) if (shows(list.getChildAt(i), text)) return list.getChildAt(i);
        throw new AssertionError("no row shows " + text);
    }

    @Test
    public void likeCommentAndVoteFromTheWall() throws Exception {
        FeedsTestSupport org = new FeedsTestSupport(app);
        JSONObject ravi = org.member("Ravi");
        JSONObject owner = StubServer.json("_id", ravi.getString("_id"), "name", "Ravi");
        // The likes array starts empty, so the first stored like must be the signed-in user's.
        String post = org.store.insert("posts", StubServer.json("type", "post", "account", org.account, "text", "Lunch at noon",
                "owner", owner, "createdAt", "01-12-2026 10:00:00", "seq", 1, "likes", new JSONArray())).getString("_id");
        String poll = org.store.insert("posts", StubServer.json("type", "poll", "account", org.account, "question", "Which day?",
                "options", new JSONArray().put(StubServer.json("text", "Friday")).put(StubServer.json("text", "Monday")),
                "owner", owner, "createdAt", "01-12-2026 11:00:00", "seq", 2, "votes", new JSONObject())).getString("_id");
        // One comment exists before the test, which is why comment_count is later awaited above 1.
        org.store.insert("comments", StubServer.json("post", post, "account", org.account, "owner", owner, "comment", "See you there",
                "createdAt", "01-12-2026 10:05:00"));
        String me = org.me.getString("_id");

        CalronoLandingFragmentActivity landing = WallTest.openLanding(app, org.account);
        FeedListFragment wall = WallTest.wallOf(landing);
        await(() -> shows(wall.getView(), "Lunch at noon") && shows(wall.getView(), "Which day?"));
        // The floating button must carry no tint list.
        assertNull(((FloatingActionButton) wall.getView().findViewById(R.id.fab_btn)).getImageTintList());

        rowShowing(wall.recyclerView, "Lunch at noon").findViewById(R.id.ivLike).performClick();
        await(() -> org.store.find("posts", post).optJSONArray("likes").length() > 0);
        assertEquals(me, org.store.find("posts", post).optJSONArray("likes").optString(0));

        // option2 is the second option, Monday. Its vote is stored as index 1 in an array under
        // the user's id in votes.
        rowShowing(wall.recyclerView, "Which day?").findViewById(R.id.option2).performClick();
        await(() -> org.store.find("posts", poll).optJSONObject("votes").has(me));
        assertEquals(1, org.store.find("posts", poll).optJSONObject("votes").optJSONArray(me).optInt(0));

        rowShowing(wall.recyclerView, "Lunch at noon").findViewById(R.id.ll_comment).performClick();
        // Waits until the click has started an activity, since nothing may be recorded right after
        // performClick.
        await(() -> shadowOf(landing).peekNextStartedActivity() != null);
        Intent opened = shadowOf(landing).getNextStartedActivity();
        assertEquals(FeedCommentsActivity.class.getName(), opened.getComponent().getClassName());
        FeedCommentsActivity comments = Robolectric.buildActivity(FeedCommentsActivity.class, opened).setup().get();
        ((EditText) comments.findViewById(R.id.commentText)).setText("Count me in");
        comments.findViewById(R.id.sendButton).performClick();
        // comment_count must rise above the one comment stored before the test.
        await(() -> org.store.find("posts", post).optInt("comment_count") > 1);
        // Index 1 relies on list keeping insertion order: the earlier comment first, the new one
        // second.
        JSONObject comment = org.store.list("comments", c -> c.optString("post").equals(post)).optJSONObject(1);
        assertEquals("Count me in", comment.optString("comment"));
        assertEquals(2, org.store.find("posts", post).optInt("comment_count"));
        View list = comments.findViewById(R.id.commentList);
        await(() -> shows(list, "Count me in") && shows(list, "See you there"));
        // A width above zero shows the new comment's row was laid out, not only present in the
        // tree.
        assertTrue(find(list, "Count me in").getWidth() > 0);
    }

    @Test
    public void olderCommentsLoadFromTheHeader() throws Exception {
        FeedsTestSupport org = new FeedsTestSupport(app);
        JSONObject owner = StubServer.json("_id", org.member("Ravi").getString("_id"), "name", "Ravi");
        String post = org.store.insert("posts", StubServer.json("type", "post", "account", org.account, "text", "hD1 long thread",
                "owner", owner, "createdAt", "01-12-2026 10:00:00", "seq", 1, "likes", new JSONArray())).getString("_id");
        // %02d pads the numbers, so notes read 01 to 25 and "hD1 note 01" cannot be a prefix of
        // notes 10 to 19.
        for (int i = 1; i <= 25; i++) {
            org.store.insert("comments", StubServer.json("post", post, "account", org.account, "owner", owner,
                    "comment", String.format("hD1 note %02d", i), "createdAt", "01-12-2026 10:05:00"));
        }

        CalronoLandingFragmentActivity landing = WallTest.openLanding(app, org.account);
        FeedListFragment wall = WallTest.wallOf(landing);
        await(() -> shows(wall.getView(), "hD1 long thread"));
        rowShowing(wall.recyclerView, "hD1 long thread").findViewById(R.id.ll_comment).performClick();
        FeedCommentsActivity comments = Robolectric.buildActivity(FeedCommentsActivity.class, next(landing)).setup().get();
        ListView list = comments.findViewById(R.id.commentList);
        // The newest 20 of 25 come first; the header above them offers the 5 older ones.
        await(() -> list.getCount() - list.getHeaderViewsCount() == 20);
        // Selecting position 0 scrolls to the top, so the header is laid out and can be found.
        list.setSelection(0);
        await(() -> shows(list, "Previous Comments"));
        tap(list, "Previous Comments");
        // After the tap, all 25 rows are loaded: the 5 older ones plus the 20 already shown.
        await(() -> list.getCount() - list.getHeaderViewsCount() == 25);
        // Scrolls back to the top, because the oldest note is added above the rows already shown.
        list.setSelection(0);
        await(() -> shows(list, "hD1 note 01"));
    }
}
