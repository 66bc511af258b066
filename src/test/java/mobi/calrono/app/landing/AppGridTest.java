/*
 * Builds an organisation in the stub backend, signs a member in, selects the third tab of the
 * landing page and taps entries of its app grid, checking which activity each tap starts. An app
 * with an app_code goes to that code's screen, one without goes to the custom-app screen with its
 * _id as appId, and the feeds app opens the wall. The wall checks scroll the ListView with
 * setSelection so lower rows get bound, and the second test rebuilds the wall to see a vote stored
 * after the first load.
 */
package mobi.calrono.app.landing;

import static mobi.calrono.app.JobTestSupport.await;
import static mobi.calrono.app.JobTestSupport.next;
import static mobi.calrono.app.JobTestSupport.shows;
import static mobi.calrono.app.JobTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;

import java.time.Duration;

import backend.Store;
import backend.StubServer;
import mobi.calrono.app.R;
import mobi.calrono.app.feeds.Feed1Activity;
import mobi.calrono.app.leavemanagement.Activity.LeaveLandingActivity;
import mobi.calrono.appsv2.AppFieldDisplyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Apps tab lists the organisation's apps from the sign-in's sync and opens each by its app_code; "feeds" lists the wall's posts and polls. */
@RunWith(RobolectricTestRunner.class)
public class AppGridTest {

    @Test
    public void anAppOpensByItsCodeAndOneWithoutACodeAsACustomApp() throws Exception {
        Store store = StubServer.store();
        // Registered under the app's authority so that Picasso, which takes its context from this
        // provider, can run under Robolectric.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "mobi.calrono.app.com.squareup.picasso");
        String account = store.insert("accounts", StubServer.json("org_name", "Acme")).getString("_id");
        String asha = store.insert("users", StubServer.json("firstname", "Asha", "mobile", "9876500004", "country_code", "IN", "account", account)).getString("_id");
        // No app_code here: the _id feeds routes this app to the wall, whereas visits1, also
        // without a code, opens as a custom app.
        store.insert("apps", StubServer.json("_id", "feeds", "appname", "Feeds", "version", "1", "account", account));
        // Higher seq and later createdAt than the photo post, so this text post is the wall's
        // first post row.
        store.insert("posts", StubServer.json("type", "post", "account", account, "text", "Canteen opens at nine",
                "owner", StubServer.json("_id", asha, "name", "Asha"), "createdAt", "01-12-2026 10:00:00", "seq", 1));
        store.insert("posts", StubServer.json("type", "post", "account", account, "text", "Photos of the new canteen", "images", new org.json.JSONArray().put("a.jpg").put("b.jpg"),
                "owner", StubServer.json("_id", asha, "name", "Asha"), "createdAt", "01-12-2026 09:00:00", "seq", 0));
        store.insert("apps", StubServer.json("_id", "leaves1", "appname", "Leave", "app_code", "leaves", "version", "1", "account", account));
        store.insert("apps", StubServer.json("_id", "visits1", "appname", "Site visits", "version", "1", "account", account));

        CalronoLandingFragmentActivity landing = Robolectric.buildActivity(CalronoLandingFragmentActivity.class,
                SignInTest.signIn("9876500004")).setup().get();
        ((TabLayout) landing.findViewById(R.id.tabLayout)).getTabAt(2).select();
        View grid = landing.findViewById(R.id.gridView);
        // The grid is filled from the sign-in's sync after setup returns; waiting for the last
        // inserted app means the grid has been drawn before any tap.
        await(() -> shows(grid, "Site visits"));

        tap(grid, "Leave");
        assertEquals(LeaveLandingActivity.class.getName(), next(landing).getComponent().getClassName());
        tap(grid, "Site visits");
        Intent custom = next(landing);
        assertEquals(AppFieldDisplyActivity.class.getName(), custom.getComponent().getClassName());
        // The custom-app screen receives the app's _id, not its name.
        assertEquals("visits1", custom.getStringExtra("appId"));
        tap(grid, "Feeds");
        View wall = Robolectric.buildActivity(Feed1Activity.class, next(landing)).setup().get().getWindow().getDecorView();
        await(() -> shows(wall, "Canteen opens at nine"));
        // This wall is no event page: its add button opens nothing, and the wall stays up.
        wall.findViewById(R.id.fab_btn).performClick();
        // Run the main looper for 300 ms so anything the click posted with a delay has happened
        // before the wall is checked again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(shows(wall, "Canteen opens at nine"));
        // The older post, with two photos, is the next row down.
        ((ListView) wall.findViewById(R.id.feedsList)).setSelection(2);
        await(() -> shows(wall, "Photos of the new canteen"));
    }

    @Test
    public void theFeedsAppListsAPollBeforeAndAfterAVote() throws Exception {
        Store store = StubServer.store();
        String account = store.insert("accounts", StubServer.json("org_name", "Loom works")).getString("_id");
        String ravi = store.insert("users", StubServer.json("firstname", "Ravi", "mobile", "9876500045", "country_code", "IN", "account", account)).getString("_id");
        store.insert("apps", StubServer.json("_id", "feeds", "appname", "Feeds", "version", "1", "account", account));
        store.insert("posts", StubServer.json("type", "post", "account", account, "text", "Boiler check at noon",
                "owner", StubServer.json("_id", ravi, "name", "Ravi"), "createdAt", "01-12-2026 10:00:00", "seq", 11));
        // A poll with two options and no votes yet; its seq 12 and later createdAt put it above
        // the text post.
        String poll = store.insert("posts", StubServer.json("type", "poll", "account", account, "question", "Shift change at 6 or 7?",
                "options", new org.json.JSONArray().put(StubServer.json("text", "Six")).put(StubServer.json("text", "Seven")),
                "owner", StubServer.json("_id", ravi, "name", "Ravi"), "createdAt", "01-12-2026 11:00:00", "seq", 12)).getString("_id");

        CalronoLandingFragmentActivity landing = Robolectric.buildActivity(CalronoLandingFragmentActivity.class,
                SignInTest.signIn("9876500045")).setup().get();
        ((TabLayout) landing.findViewById(R.id.tabLayout)).getTabAt(2).select();
        View grid = landing.findViewById(R.id.gridView);
        await(() -> shows(grid, "Feeds"));
        tap(grid, "Feeds");
        Intent toWall = next(landing);
        View wall = Robolectric.buildActivity(Feed1Activity.class, toWall).setup().get().getWindow().getDecorView();
        // Before any vote the poll row shows both options and a count of 0.
        await(() -> shows(wall, "Shift change at 6 or 7?") && shows(wall, "Six") && shows(wall, "Seven") && shows(wall, "0 vote"));
        // The text post is the next row down.
        ListView list = wall.findViewById(R.id.feedsList);
        // Positions count the header views, so one past them is the row under the poll.
        list.setSelection(list.getHeaderViewsCount() + 1);
        await(() -> shows(wall, "Boiler check at noon"));

        // Once the member has voted, the wall shows the poll's result row.
        store.update("posts", poll, StubServer.json("votes", StubServer.json(ravi, new org.json.JSONArray().put(1))));
        // A new wall built from the same intent reloads the posts, so it sees the vote stored
        // after the first wall loaded.
        View voted = Robolectric.buildActivity(Feed1Activity.class, toWall).setup().get().getWindow().getDecorView();
        await(() -> shows(voted, "Shift change at 6 or 7?") && shows(voted, "Six") && shows(voted, "Seven") && shows(voted, "1 vote"));
    }
}
