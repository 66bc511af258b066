/*
 * Three Robolectric tests of polls on the wall. The first creates a poll through the wall header's
 * poll entry, checks the stored question, options, type and owner, waits for the wall to list it
 * once and votes from its row until the store records the vote under Asha's id. The other two
 * insert a multi-option poll straight into the store, pick an option, then give the poll an end
 * date in the store before pressing vote, and expect the "This poll has expired" toast. The last
 * one also checks that the wall item is not left marked as voted and that the stored votes object
 * stays empty.
 */
package mobi.calrono.app.newfeeds;

import static mobi.calrono.app.JobTestSupport.await;
import static mobi.calrono.app.JobTestSupport.next;
import static mobi.calrono.app.JobTestSupport.shows;
import static mobi.calrono.app.JobTestSupport.tap;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.test.core.app.ApplicationProvider;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.PollDetailsActivity;
import mobi.calrono.app.landing.CalronoLandingFragmentActivity;
import mobi.calrono.appsv2.NewPostActivity;

import backend.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The wall header's poll entry: a question with its options is stored as a poll and shows on the wall once, in the server's copy, which takes a vote. */
@RunWith(RobolectricTestRunner.class)
public class PollPostTest {

    private final Application app = ApplicationProvider.getApplicationContext();

    @After
    public void signOut() throws Exception {
        FeedsTestSupport.reset();
    }

    @Test
    public void aPollIsStoredWithItsOptionsAndShowsOnTheWall() throws Exception {
        FeedsTestSupport org = new FeedsTestSupport(app);
        CalronoLandingFragmentActivity landing = WallTest.openLanding(app, org.account);
        FeedListFragment wall = WallTest.wallOf(landing);
        // The poll entry lives in the first row, so the test waits for that row to be laid out
        // before clicking it.
        await(() -> wall.recyclerView.getChildCount() > 0 && wall.recyclerView.getChildAt(0).findViewById(R.id.poll) != null);
        wall.recyclerView.getChildAt(0).findViewById(R.id.poll).performClick();
        NewPostActivity newPost = Robolectric.buildActivity(NewPostActivity.class, next(landing)).setup().get();

        // Poll mode opens with two empty options.
        ((EditText) newPost.findViewById(R.id.postText)).setText("Where shall we lunch?");
        LinearLayout options = newPost.findViewById(R.id.pollItemHolder);
        await(() -> options.getChildCount() == 2);
        ((EditText) options.getChildAt(0).findViewById(R.id.newPollText)).setText("Canteen");
        ((EditText) options.getChildAt(1).findViewById(R.id.newPollText)).setText("Cafe Rio");
        Toolbar toolbar = newPost.findViewById(R.id.tool_bar);
        toolbar.getMenu().findItem(R.id.action_done).getActionView().findViewById(R.id.menuItemText).performClick();

        // Polls are matched on their "question" field rather than "text", unlike the photo post.
        await(() -> org.store.count("posts", p -> p.optString("question").equals("Where shall we lunch?")) > 0);
        JSONObject poll = org.store.list("posts", p -> p.optString("question").equals("Where shall we lunch?")).optJSONObject(0);
        assertEquals("poll", poll.optString("type"));
        // Option order is kept: index 1 is the second option typed.
        assertEquals("Cafe Rio", poll.optJSONArray("options").optJSONObject(1).optString("text"));
        assertEquals(org.me.getString("_id"), poll.optJSONObject("owner").optString("_id"));

        await(() -> shows(wall.getView(), "Where shall we lunch?") && shows(wall.getView(), "Cafe Rio"));

        // Copied into locals so the lambdas below can capture them.
        String id = poll.optString("_id"), me = org.me.getString("_id");
        await(() -> wall.adapter.getCurrentList().stream().anyMatch(f -> id.equals(f.getId())));
        // The question appears exactly once, so the wall does not list the poll twice.
        assertEquals(1, wall.adapter.getCurrentList().stream().filter(f -> "Where shall we lunch?".equals(f.getQuestion())).count());
        View row = null;
        for (int i = 0; i < wall.recyclerView.getChildCount(); i++) if (shows(wall.recyclerView.getChildAt(i), "Cafe Rio")) row = wall.recyclerView.getChildAt(i);
        // option2 is the row's second option, "Cafe Rio".
        row.findViewById(R.id.option2).performClick();
        // Votes are stored in an object keyed by member id, so has(me) shows that Asha's vote
        // arrived.
        await(() -> org.store.find("posts", id).optJSONObject("votes").has(me));
    }

    /**
     * Looked up again on each use because rows can be rebound as the list reloads; returns the
     * first attached row showing the text and fails with a message instead of a null.
     */
    private static View row(FeedListFragment wall, String text) {
        for (int i = 0; i < wall.recyclerView.getChildCount(); i++) if (shows(wall.recyclerView.getChildAt(i), text)) return wall.recyclerView.getChildAt(i);
        throw new AssertionError("no row shows " + text);
    }

    /**
     * Inserts the poll directly in the store with two options, Friday then Monday, multiple choice
     * allowed and an empty votes object, owned by a new member Ravi; returns the new _id.
     */
    private static String multiOptionPoll(FeedsTestSupport org) throws Exception {
        return org.store.insert("posts", StubServer.json("type", "poll", "account", org.account, "question", "Which days?",
                "options", new JSONArray().put(StubServer.json("text", "Friday")).put(StubServer.json("text", "Monday")), "allow_multiple_options", true,
                "owner", StubServer.json("_id", org.member("Ravi").getString("_id"), "name", "Ravi"), "createdAt", "01-12-2026 11:00:00", "seq", 1, "votes", new JSONObject())).getString("_id");
    }

    @Test
    public void aVoteRefusedOnThePollsOwnScreenIsTakenBack() throws Exception {
        // A process-wide property, set before sign-in so all code run by this test sees it, and
        // not restored afterwards.
        System.setProperty("java.vm.name", "Dalvik");
        FeedsTestSupport org = new FeedsTestSupport(app);
        String poll = multiOptionPoll(org);
        CalronoLandingFragmentActivity landing = WallTest.openLanding(app, org.account);
        FeedListFragment wall = WallTest.wallOf(landing);
        await(() -> shows(wall.getView(), "Which days?"));
        // Clicking the row's content opens the poll's own details screen, which is built from the
        // started intent.
        row(wall, "Which days?").findViewById(R.id.content).performClick();
        PollDetailsActivity details = Robolectric.buildActivity(PollDetailsActivity.class, next(landing)).setup().get();
        View screen = details.getWindow().getDecorView();
        await(() -> shows(screen, "Friday"));
        tap(screen, "Friday");
        // The vote button only becomes visible after an option is picked, so the test waits for
        // it.
        await(() -> details.findViewById(R.id.voteBtn).getVisibility() == View.VISIBLE);
        // Changed after the pick and before the vote, so the screen still offers the vote that the
        // server then refuses.
        org.store.update("posts", poll, StubServer.json("end_date", "01-12-2026 12:00:00"));
        details.findViewById(R.id.voteBtn).performClick();
        await(() -> ShadowToast.showedToast("This poll has expired"));
    }

    @Test
    public void aRefusedMultiOptionVoteIsNotKeptAsVoted() throws Exception {
        System.setProperty("java.vm.name", "Dalvik");
        FeedsTestSupport org = new FeedsTestSupport(app);
        String poll = multiOptionPoll(org);
        FeedListFragment wall = WallTest.wallOf(WallTest.openLanding(app, org.account));
        await(() -> shows(wall.getView(), "Which days?"));
        // option1 picks Friday, the first option, directly on the wall row.
        row(wall, "Which days?").findViewById(R.id.option1).performClick();
        await(() -> row(wall, "Which days?").findViewById(R.id.voteBtn).getVisibility() == View.VISIBLE);
        // The poll closes on the server while the member picks: the vote is refused.
        org.store.update("posts", poll, StubServer.json("end_date", "01-12-2026 12:00:00"));
        row(wall, "Which days?").findViewById(R.id.voteBtn).performClick();
        await(() -> ShadowToast.showedToast("This poll has expired"));
        // The list reloads from the store after each write, so the taken-back vote shows once the last reload lands.
        await(() -> !wall.adapter.getCurrentList().stream().filter(f -> poll.equals(f.getId())).findFirst().get().getVoted());
        // The server kept no vote, so the empty votes object still has length 0.
        assertEquals(0, org.store.find("posts", poll).optJSONObject("votes").length());
    }
}
