/*
 * Checks the wall tab against the stub server. Thirteen posts by one member are stored, and the
 * landing activity is opened through WallTest's static helpers. The test then waits for the list
 * to render before checking the row order, the row header's layout and what a tag tap opens. The
 * h1200dp qualifier gives a 1200dp-tall screen, which leaves room to lay out the header row and
 * the two post rows read below.
 */
package mobi.calrono.app.newfeeds;

import static mobi.calrono.app.JobTestSupport.await;
import static mobi.calrono.app.JobTestSupport.find;
import static mobi.calrono.app.JobTestSupport.next;
import static mobi.calrono.app.JobTestSupport.shows;
import static mobi.calrono.app.JobTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import backend.StubServer;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.landing.CalronoLandingFragmentActivity;
import mobi.calrono.appsv2.NewPostActivity;
import mobi.calrono.appsv2.TagSearchActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The landing page's wall tab lists the organisation's posts from the server, newest first; a post's tag opens the tag search. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class WallListTest {

    /**
     * Application context, used by FeedsTestSupport and to build the landing activity's intent.
     */
    private final Application app = ApplicationProvider.getApplicationContext();

    /**
     * Runs after every test, even one whose assertion failed, so the next test's FeedsTestSupport
     * starts from the reset state.
     */
    @After
    public void signOut() throws Exception {
        FeedsTestSupport.reset();
    }

    @Test
    public void wallListsTheOrganisationsPosts() throws Exception {
        FeedsTestSupport org = new FeedsTestSupport(app);
        JSONObject ravi = org.member("Ravi");
        // Posts #1 to #13 all share one createdAt, so the expected order (#13 before #12) can only
        // come from seq. Only posts 12 and 13 (i > 11) carry the pin "q4"; the rest get an empty
        // pins array.
        for (int i = 1; i <= 13; i++) {
            org.store.insert("posts", StubServer.json("type", "post", "account", org.account, "text", "Quarterly results #" + i,
                    "owner", StubServer.json("_id", ravi.getString("_id"), "name", "Ravi"), "createdAt", "01-12-2026 10:00:00", "seq", i,
                    "pins", i > 11 ? new JSONArray().put("q4") : new JSONArray()));
        }

        CalronoLandingFragmentActivity landing = WallTest.openLanding(app, org.account);
        FeedListFragment wall = WallTest.wallOf(landing);
        // Newest first, past the tenth post: the row under the "new post" header is #13, then #12, both tagged.
        await(() -> wall.recyclerView.getChildCount() > 2 && shows(wall.recyclerView.getChildAt(1), "Quarterly results #13"));
        // Child 0 is the "new post" header, so child 2 is the second post row.
        assertTrue(shows(wall.recyclerView.getChildAt(2), "Quarterly results #12"));
        assertTrue(shows(wall.getView(), "Ravi"));
        // The row's header places the poster's name and the post's date apart.
        View name = find(wall.getView(), "Ravi"), date = ((View) name.getParent()).findViewById(R.id.date);
        Rect nameRect = new Rect(), dateRect = new Rect();
        name.getHitRect(nameRect);
        date.getHitRect(dateRect);
        // A zero width would mean the date has nothing laid out, and intersecting rects would mean
        // the name and the date overlap.
        assertTrue(dateRect.width() > 0 && !Rect.intersects(nameRect, dateRect));
        // Tapping the text "q4" on a tagged row must start the tag search, with the tapped tag
        // passed in the "tag" extra.
        tap(wall.getView(), "q4");
        Intent search = next(landing);
        assertEquals(TagSearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("q4", search.getStringExtra("tag"));
    }
}
