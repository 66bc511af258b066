/*
 * Writes one .mp4 file and one .txt file into the videos directory that CalronoFiles gives, then
 * opens DownloadedVideoActivity. It deletes the listed video through its confirm dialog. The
 * checks cover which files are listed, that the file is removed from disk, and that the empty view
 * shows afterwards.
 */
package mobi.calrono.app.feedsV2.downloadedVideo;

import static mobi.calrono.app.JobTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import java.io.File;
import java.io.FileOutputStream;

import mobi.calrono.app.R;
import mobi.calrono.app.feedsV2.FeedsV2TestSupport;
import mobi.calrono.appsv2.files.CalronoFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Saved videos (the "more" page opens them) lists the videos the downloader kept; delete removes the file and its row. */
@RunWith(RobolectricTestRunner.class)
public class DownloadedVideosTest {

    private final Application app = ApplicationProvider.getApplicationContext();

    @Test
    public void savedVideoIsListedAndDeleted() throws Exception {
        FeedsV2TestSupport.signIn(app, "Asha");
        File dir = new CalronoFiles().getVideosDir(app);
        // mkdirs makes sure the directory exists before files are written into it.
        dir.mkdirs();
        File video = new File(dir, "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            // The bytes are not checked anywhere; the file only needs to exist with some content.
            out.write(new byte[]{0, 0, 0, 24});
        }
        // An empty notes.txt in the same folder must not be listed, which is why the row count
        // below is one and not two.
        new File(dir, "notes.txt").createNewFile();

        DownloadedVideoActivity saved = Robolectric.buildActivity(DownloadedVideoActivity.class, new Intent(app, DownloadedVideoActivity.class)).setup().get();
        RecyclerView list = saved.findViewById(R.id.videosList);
        // Both the laid-out children and the adapter must count exactly one video.
        await(() -> list.getChildCount() == 1);
        assertEquals(1, list.getAdapter().getItemCount());
        list.getChildAt(0).findViewById(R.id.ivDelete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The row goes only after the dialog's positive button confirms. Then the file must be
        // gone from disk and iv_empty must show.
        await(() -> list.getChildCount() == 0);
        assertFalse(video.exists());
        assertTrue(saved.findViewById(R.id.iv_empty).isShown());
    }
}
