/*
 * Drives the wall's video rows and the full-screen player under Robolectric. The first test finds
 * the row for a stored video post and taps play. It then inspects the VideoPlayerManager
 * singleton: where its view sits, which media it loaded, which post it tracks, and what pausing
 * the landing screen leaves behind. After downloading, it checks that play switches to the local
 * file. The second test sends a download for a file that does not exist through the same helper
 * and checks no notification is left. The third recreates the full-screen player activity and
 * checks its view still holds a player.
 */
package mobi.calrono.app.newfeeds;

import static mobi.calrono.app.JobTestSupport.await;
import static mobi.calrono.app.JobTestSupport.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import androidx.test.core.app.ApplicationProvider;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.exoplayer2.ui.PlayerView;

import backend.StubServer;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.player.VideoPlayerManager;
import mobi.calrono.app.landing.CalronoLandingFragmentActivity;
import mobi.calrono.appsv2.files.CalronoFiles;
import mobi.calrono.appsv2.files.FileDownloaderService;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/**
 * A video post on the wall: play builds the shared player for the post's video URL and puts its view in the row;
 * the row keys it by the post; leaving the wall takes the view out, stops the player and keeps the position. Once downloaded,
 * the video plays from its file. (Robolectric decodes no video.)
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
        // A few bytes are written only so the file exists and its file URI resolves. Nothing is
        // decoded.
        File clip = new File(app.getCacheDir(), "launch.mp4");
        Files.write(clip.toPath(), new byte[]{0, 0, 0, 24});
        String url = clip.toURI().toString();
        String post = org.store.insert("posts", StubServer.json("type", "post", "account", org.account, "text", "Launch day",
                "owner", StubServer.json("_id", ravi, "name", "Ravi"), "createdAt", "01-12-2026 10:00:00", "seq", 1,
                "videos", new JSONArray().put(StubServer.json("filepath", url, "thumbnail", url)))).getString("_id");

        CalronoLandingFragmentActivity landing = WallTest.openLanding(app, org.account);
        FeedListFragment wall = WallTest.wallOf(landing);
        await(() -> shows(wall.getView(), "Launch day"));
        View row = null;
        // Only laid-out children are scanned. The last matching child wins, and row stays null if
        // no child shows the text.
        for (int i = 0; i < wall.recyclerView.getChildCount(); i++) if (shows(wall.recyclerView.getChildAt(i), "Launch day")) row = wall.recyclerView.getChildAt(i);
        ViewGroup frame = row.findViewById(R.id.video_thumbnail);
        row.findViewById(R.id.btn_playVideo).performClick();

        VideoPlayerManager manager = VideoPlayerManager.getInstance();
        // The manager's single player view must have been moved into this row's thumbnail frame,
        // with the manager's player bound to it.
        assertSame(frame, manager.playerView.getParent());
        assertSame(manager.player, manager.playerView.getPlayer());
        assertEquals(url, manager.player.getCurrentMediaItem().playbackProperties.uri.toString());
        assertTrue(manager.playing && manager.player.getPlayWhenReady());
        // The post id stored by insert must be the id the manager tracks as current.
        assertEquals(post, manager.currentId);

        // Pausing the landing activity must detach the view, stop playback and record the position
        // under the post id. The row's play button shows again.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(landing);
        assertNull(manager.playerView.getParent());
        assertFalse(manager.playing);
        assertTrue(manager.positions.containsKey(post));
        assertEquals(View.VISIBLE, row.findViewById(R.id.btn_playVideo).getVisibility());

        download(row);
        // The videos directory is created here so listFiles returns an array, not null, while the
        // download has not written anything yet.
        File dir = new CalronoFiles().getVideosDir(app);
        dir.mkdirs();
        // Waits until exactly one .mp4 file is in the directory, the downloaded copy.
        await(() -> dir.listFiles((d, name) -> name.endsWith(".mp4")).length == 1);
        row.findViewById(R.id.btn_playVideo).performClick();
        // The second play must load the downloaded file's absolute path instead of the original
        // file URI.
        assertEquals(dir.listFiles((d, name) -> name.endsWith(".mp4"))[0].getAbsolutePath(), manager.player.getCurrentMediaItem().playbackProperties.uri.toString());
    }

    @Test
    public void aFailedDownloadIsNotReportedCompleted() throws Exception {
        FeedsTestSupport org = new FeedsTestSupport(app);
        String ravi = org.member("Ravi").getString("_id");
        // This file is never written, so its URI points at nothing and the download cannot fetch
        // it.
        String url = new File(app.getCacheDir(), "gone.mp4").toURI().toString();
        org.store.insert("posts", StubServer.json("type", "post", "account", org.account, "text", "Plant tour",
                "owner", StubServer.json("_id", ravi, "name", "Ravi"), "createdAt", "01-12-2026 10:00:00", "seq", 1,
                "videos", new JSONArray().put(StubServer.json("filepath", url, "thumbnail", url))));

        CalronoLandingFragmentActivity landing = WallTest.openLanding(app, org.account);
        FeedListFragment wall = WallTest.wallOf(landing);
        await(() -> shows(wall.getView(), "Plant tour"));
        View row = null;
        for (int i = 0; i < wall.recyclerView.getChildCount(); i++) if (shows(wall.recyclerView.getChildAt(i), "Plant tour")) row = wall.recyclerView.getChildAt(i);

        FileDownloaderService service = download(row);
        // Waits until the service has stopped itself, so notifications are read only after the
        // download attempt has ended.
        await(() -> shadowOf(service).isStoppedBySelf());
        // The video can't be fetched: its progress notification goes, and none says the download completed.
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // No notification may be left under id 0.
        assertNull(shadowOf(notifications).getNotification(0));
    }

    /** Taps the row's download and runs the download service it starts. */
    FileDownloaderService download(View row) {
        // JobScheduler runs no work here; below Android 8 the download comes as a started service. Robolectric's
        // ResultReceiver answers on the sender's thread, not its handler's, so the row's receiver is left out.
        int sdk = Build.VERSION.SDK_INT;
        // The real SDK_INT is saved just above and set back after the service has run, so the rest
        // of the test sees the configured SDK again.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        // Clearing first makes getNextStartedService return the service this click started, not
        // one left from earlier.
        shadowOf(app).clearStartedServices();
        row.findViewById(R.id.download).performClick();
        Intent work = shadowOf(app).getNextStartedService();
        work.removeExtra("receiver");
        // startCommand(0, 1) passes flags 0 and start id 1, calling onStartCommand directly on the
        // test thread.
        FileDownloaderService service = Robolectric.buildService(FileDownloaderService.class, work).create().startCommand(0, 1).get();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        return service;
    }

    @Test
    public void theFullScreenPlayerOutlivesARotation() throws Exception {
        File clip = new File(app.getCacheDir(), "launch.mp4");
        Files.write(clip.toPath(), new byte[]{0, 0, 0, 24});
        // The activity gets a file URI and a video id as extras. recreate then destroys and
        // rebuilds it as a rotation would, and the rebuilt view must still hold a player.
        ActivityController<FullScreenPlayer> full = Robolectric.buildActivity(FullScreenPlayer.class, new Intent(app, FullScreenPlayer.class)
                .putExtra("uri", clip.toURI().toString()).putExtra("video_id", "post-1")).setup();
        full.recreate();
        PlayerView view = full.get().findViewById(R.id.videoPlayer);
        assertNotNull(view.getPlayer());
    }
}
