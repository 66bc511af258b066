/*
 * Checks that toggling a pin from a post's detail screen changes which posts a tag search shows.
 * Two posts are stored: one pinned launch and finance, the other pinned only finance. The search
 * opens on launch, so at first only the first post shows. togglePinFromPost opens the first post
 * from the search, taps its finance pin, waits for the detail screen to finish and feeds its
 * result back to the search. The first call must bring in the finance-only post, and the second
 * must take it out again.
 */
package mobi.calrono.app.newfeeds;

import static mobi.calrono.app.JobTestSupport.await;
import static mobi.calrono.app.JobTestSupport.next;
import static mobi.calrono.app.JobTestSupport.shows;
import static mobi.calrono.app.JobTestSupport.tap;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import backend.StubServer;

import mobi.calrono.app.feeds.FeedItemDetail;
import mobi.calrono.appsv2.ActivityLauncher;
import mobi.calrono.appsv2.TagSearchActivity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A post opened from a tag search shows its pins; tapping one there pins it to the search (its posts join) and tapping it again unpins it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class PostPinsTest {

    private final Application app = ApplicationProvider.getApplicationContext();

    @After
    public void signOut() throws Exception {
        FeedsTestSupport.reset();
    }

    /** Opens the post from the search, taps the pin in its detail and hands the answer back to the search. */
    private static void togglePinFromPost(TagSearchActivity search, String post, String pin) throws InterruptedException {
        View screen = search.getWindow().getDecorView();
        await(() -> shows(screen, post));
        tap(screen, post);
        // The intent is kept so the detail's result can later be delivered against the same
        // request.
        Intent opened = next(search);
        FeedItemDetail detail = Robolectric.buildActivity(FeedItemDetail.class, opened).setup().get();
        await(() -> shows(detail.getWindow().getDecorView(), pin));
        tap(detail.getWindow().getDecorView(), pin);
        // Waiting for isFinishing ensures the detail has set its result before that result is
        // read.
        await(detail::isFinishing);
        // Robolectric does not pass results between separately built activities. receiveResult
        // delivers the detail's code and intent to the search as its onActivityResult would get
        // them.
        shadowOf(search).receiveResult(opened, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
    }

    @Test
    public void pinAndUnpinFromAPost() throws Exception {
        FeedsTestSupport org = new FeedsTestSupport(app);
        String ravi = org.member("Ravi").getString("_id");
        org.store.insert("posts", StubServer.json("type", "post", "account", org.account, "text", "Launch is on Monday",
                "owner", StubServer.json("_id", ravi, "name", "Ravi"), "createdAt", "01-12-2026 10:00:00", "seq", 1,
                "pins", new JSONArray().put("launch").put("finance")));
        org.store.insert("posts", StubServer.json("type", "post", "account", org.account, "text", "Budget review",
                "owner", StubServer.json("_id", ravi, "name", "Ravi"), "createdAt", "01-12-2026 11:00:00", "seq", 2,
                "pins", new JSONArray().put("finance")));

        // As a wall post's pin list opens the tag search.
        Activity wall = Robolectric.buildActivity(Activity.class).setup().get();
        // A bare Activity is enough as the caller, because only the intent it starts is used. That
        // intent then builds the search for the launch tag.
        ActivityLauncher.openTagSearch(wall, "launch", "wall", org.me.getString("_id"), "wall");
        TagSearchActivity search = Robolectric.buildActivity(TagSearchActivity.class, next(wall)).setup().get();
        View screen = search.getWindow().getDecorView();
        await(() -> shows(screen, "Launch is on Monday"));
        // This is checked once, right after the launch post shows, so it only proves the
        // finance-only post was absent from the first result.
        assertFalse(shows(screen, "Budget review"));

        togglePinFromPost(search, "Launch is on Monday", "finance");
        await(() -> shows(screen, "Budget review"));

        togglePinFromPost(search, "Launch is on Monday", "finance");
        // The second toggle unpins finance. The finance-only post must leave, while the launch
        // post, still matching the launch tag, stays.
        await(() -> !shows(screen, "Budget review") && shows(screen, "Launch is on Monday"));
    }
}
