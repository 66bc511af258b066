package mobi.calrono.app.newfeeds;

import static mobi.calrono.app.JobTestSupport.await;
import static mobi.calrono.app.JobTestSupport.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;

import androidx.test.core.app.ApplicationProvider;
import androidx.test.platform.app.InstrumentationRegistry;

import backend.StubServer;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.player.VideoPlayerManager;
import mobi.calrono.app.landing.CalronoLandingFragmentActivity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A video post on the wall: play builds the shared player for the post's video URL and puts its view in the row;
 * the row keys it by the post; leaving the wall takes the view out, stops the player and keeps the position. (Robolectric decodes no video.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class VideoPlayerTest {

    private final Application app = ApplicationProvider.getApplicationContext();

    @After
    public void signOut() throws Exception {
        FeedsTestSupport.reset();
    }

    @Test
    public void aVideoPostPlaysInItsRow() throws Exception {
        FeedsTestSupport org = new FeedsTestSupport(app);
        String ravi = org.member("Ravi").getString("_id");
        String url = StubServer.start() + "media/launch-video/";
        String post = org.store.insert("posts", StubServer.json("type", "post", "account", org.account, "text", "Launch day",
                "owner", StubServer.json("_id", ravi, "name", "Ravi"), "createdAt", "01-12-2026 10:00:00", "seq", 1,
                "videos", new JSONArray().put(StubServer.json("filepath", url, "thumbnail", url)))).getString("_id");

        CalronoLandingFragmentActivity landing = WallTest.openLanding(app, org.account);
        FeedListFragment wall = WallTest.wallOf(landing);
        await(() -> shows(wall.getView(), "Launch day"));
        View row = null;
        for (int i = 0; i < wall.recyclerView.getChildCount(); i++) if (shows(wall.recyclerView.getChildAt(i), "Launch day")) row = wall.recyclerView.getChildAt(i);
        ViewGroup frame = row.findViewById(R.id.video_thumbnail);
        row.findViewById(R.id.btn_playVideo).performClick();

        VideoPlayerManager manager = VideoPlayerManager.getInstance();
        assertSame(frame, manager.playerView.getParent());
        assertSame(manager.player, manager.playerView.getPlayer());
        assertEquals(url, manager.player.getCurrentMediaItem().playbackProperties.uri.toString());
        assertTrue(manager.playing && manager.player.getPlayWhenReady());
        assertEquals(post, manager.currentId);

        InstrumentationRegistry.getInstrumentation().callActivityOnPause(landing);
        assertNull(manager.playerView.getParent());
        assertFalse(manager.playing);
        assertTrue(manager.positions.containsKey(post));
        assertEquals(View.VISIBLE, row.findViewById(R.id.btn_playVideo).getVisibility());
    }
}
