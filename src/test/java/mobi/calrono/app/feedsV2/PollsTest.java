/*
 * Stores one plain post and one poll for the signed-in member's account, then opens PollsActivity.
 * It checks that the poll question shows while the post's text does not.
 */
package mobi.calrono.app.feedsV2;

import static mobi.calrono.app.JobTestSupport.await;
import static mobi.calrono.app.JobTestSupport.shows;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import backend.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The polls list (My Day's "more" page opens it) shows the organisation's polls and not its plain posts. */
@RunWith(RobolectricTestRunner.class)
public class PollsTest {

    private final Application app = ApplicationProvider.getApplicationContext();

    @Test
    public void pollsAreListed() throws Exception {
        JSONObject me = FeedsV2TestSupport.signIn(app, "Asha");
        JSONObject owner = StubServer.json("_id", me.getString("_id"), "name", "Asha");
        // A post of type post, which the polls list must leave out.
        StubServer.store().insert("posts", StubServer.json("type", "post", "account", me.getString("account"), "text", "Lunch at noon",
                "owner", owner, "createdAt", "01-12-2026 10:00:00", "seq", 1, "likes", new JSONArray()));
        // The poll has type poll, a question, two options and an empty votes object.
        StubServer.store().insert("posts", StubServer.json("type", "poll", "account", me.getString("account"), "question", "Which day?",
                "options", new JSONArray().put(StubServer.json("text", "Friday")).put(StubServer.json("text", "Monday")),
                "owner", owner, "createdAt", "01-12-2026 11:00:00", "seq", 2, "votes", new JSONObject()));

        PollsActivity polls = Robolectric.buildActivity(PollsActivity.class, new Intent(app, PollsActivity.class)).setup().get();
        // Waiting for the poll first means the list has loaded before the post's absence is
        // checked, so assertFalse cannot pass on a screen that has not loaded yet.
        await(() -> shows(polls.findViewById(mobi.calrono.app.R.id.holder), "Which day?"));
        assertFalse(shows(polls.findViewById(mobi.calrono.app.R.id.holder), "Lunch at noon"));
    }
}
