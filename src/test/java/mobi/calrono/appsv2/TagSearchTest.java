/*
 * Checks that TagSearchActivity lists only the posts carrying the tapped tag. FeedsTestSupport
 * builds the organisation and a member named Ravi, and two of his posts are seeded, one pinned
 * with "launch" and one without pins. ActivityLauncher.openTagSearch is called from a plain host
 * activity, and the intent it starts is used to build the search screen. The test waits for the
 * tagged post and then checks that the other post is absent. @After resets FeedsTestSupport after
 * every test.
 */
package mobi.calrono.appsv2;

import static mobi.calrono.app.JobTestSupport.await;
import static mobi.calrono.app.JobTestSupport.next;
import static mobi.calrono.app.JobTestSupport.shows;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Application;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import backend.StubServer;

import mobi.calrono.app.newfeeds.FeedsTestSupport;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A tag tapped on a wall post opens the tag search, which lists the posts carrying that tag and not the others. */
@RunWith(RobolectricTestRunner.class)
public class TagSearchTest {

    private final Application app = ApplicationProvider.getApplicationContext();

    @After
    public void signOut() throws Exception {
        FeedsTestSupport.reset();
    }

    @Test
    public void postsWithTheTagAreListed() throws Exception {
        FeedsTestSupport org = new FeedsTestSupport(app);
        String ravi = org.member("Ravi").getString("_id");
        // The only post whose pins array contains "launch"; the next post has no pins at all.
        org.store.insert("posts", StubServer.json("type", "post", "account", org.account, "text", "Launch is on Monday",
                "owner", StubServer.json("_id", ravi, "name", "Ravi"), "createdAt", "01-12-2026 10:00:00", "seq", 1,
                "pins", new JSONArray().put("launch")));
        org.store.insert("posts", StubServer.json("type", "post", "account", org.account, "text", "Lunch at noon",
                "owner", StubServer.json("_id", ravi, "name", "Ravi"), "createdAt", "01-12-2026 11:00:00", "seq", 2));

        // As a wall post's tag list opens it from the screen that shows the post.
        Activity post = Robolectric.buildActivity(Activity.class).setup().get();
        // next(post) returns the intent this call started from the host activity; the arguments
        // are passed as given.
        ActivityLauncher.openTagSearch(post, "launch", "wall", org.me.getString("_id"), "wall");
        TagSearchActivity search = Robolectric.buildActivity(TagSearchActivity.class, next(post)).setup().get();
        View screen = search.getWindow().getDecorView();
        await(() -> shows(screen, "Launch is on Monday"));
        // Checked only after the tagged post has appeared, so a missing "Lunch at noon" means it
        // was left out of the loaded list, not merely not loaded yet.
        assertFalse(shows(screen, "Lunch at noon"));
    }
}
