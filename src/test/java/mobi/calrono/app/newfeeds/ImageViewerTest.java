/*
 * Seeds one post carrying a single image URL, opens the landing screen through WallTest's helpers
 * and finds the wall row that shows the post. It clicks the row's first gallery image and builds
 * the full-screen viewer from the intent the landing screen started. The viewer has to hold
 * exactly one page, and its "images" extra, a JSON array, has to carry the seeded URL as its first
 * entry.
 */
package mobi.calrono.app.newfeeds;

import static mobi.calrono.app.JobTestSupport.await;
import static mobi.calrono.app.JobTestSupport.next;
import static mobi.calrono.app.JobTestSupport.shows;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;

import backend.StubServer;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FullScreenImageDisply;
import mobi.calrono.app.landing.CalronoLandingFragmentActivity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A wall post's photo opens the full-screen viewer on that photo. */
@RunWith(RobolectricTestRunner.class)
public class ImageViewerTest {

    private final Application app = ApplicationProvider.getApplicationContext();

    @After
    public void signOut() throws Exception {
        FeedsTestSupport.reset();
    }

    @Test
    public void aPhotoOpensFullScreen() throws Exception {
        FeedsTestSupport org = new FeedsTestSupport(app);
        String ravi = org.member("Ravi").getString("_id");
        // Built on the base URL the tests read from the calrono.baseUrl property; the exact string
        // is compared again at the end.
        String photo = System.getProperty("calrono.baseUrl") + "media/none/";
        org.store.insert("posts", StubServer.json("type", "post", "account", org.account, "text", "Our new office",
                "owner", StubServer.json("_id", ravi, "name", "Ravi"), "createdAt", "01-12-2026 10:00:00", "seq", 1,
                "images", new JSONArray().put(photo)));

        CalronoLandingFragmentActivity landing = WallTest.openLanding(app, org.account);
        FeedListFragment wall = WallTest.wallOf(landing);
        await(() -> shows(wall.getView(), "Our new office"));
        // Scans only the rows currently attached to the RecyclerView, keeping the last one that
        // shows the text; if none does, row stays null and the click below throws.
        View row = null;
        for (int i = 0; i < wall.recyclerView.getChildCount(); i++) {
            if (shows(wall.recyclerView.getChildAt(i), "Our new office")) row = wall.recyclerView.getChildAt(i);
        }
        row.findViewById(R.id.imageGallery1).performClick();
        FullScreenImageDisply viewer = Robolectric.buildActivity(FullScreenImageDisply.class, next(landing)).setup().get();
        ViewPager pages = viewer.findViewById(R.id.viewPager);
        // One image in the post gives one pager page.
        assertEquals(1, pages.getAdapter().getCount());
        assertEquals(photo, new JSONArray(viewer.getIntent().getStringExtra("images")).optString(0));
    }
}
