package mobi.calrono.app.newfeeds;

import static mobi.calrono.app.JobTestSupport.await;
import static mobi.calrono.app.JobTestSupport.next;
import static mobi.calrono.app.JobTestSupport.shows;
import static mobi.calrono.app.JobTestSupport.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.NewPost;
import mobi.calrono.app.landing.CalronoLandingFragmentActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Feedback from the More tab, with a recorded voice note: the server keeps its kind, text and the recording itself. */
@RunWith(RobolectricTestRunner.class)
public class VoiceFeedbackTest {

    private final Application app = ApplicationProvider.getApplicationContext();

    @After
    public void signOut() throws Exception {
        FeedsTestSupport.reset();
    }

    @Test
    public void feedbackWithAVoiceNoteIsKeptWithTheRecording() throws Exception {
        FeedsTestSupport org = new FeedsTestSupport(app);
        CalronoLandingFragmentActivity landing = WallTest.openLanding(app, org.account);
        ((TabLayout) landing.findViewById(R.id.tabLayout)).getTabAt(4).select();
        tap((View) landing.findViewById(R.id.logoutText).getParent(), "Feedback");
        NewPost feedback = Robolectric.buildActivity(NewPost.class, next(landing)).setup().get();

        ((EditText) feedback.findViewById(R.id.postText)).setText("Search misses old posts");
        feedback.findViewById(R.id.voiceRecord).performClick();
        tap(feedback.findViewById(R.id.recordingOptions), "Start");
        // Refused, the microphone records nothing; granted, the recording the tap asked for starts.
        String[] mic = {Manifest.permission.RECORD_AUDIO};
        int asked = shadowOf(feedback).getLastRequestedPermission().requestCode;
        feedback.onRequestPermissionsResult(asked, mic, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(shows(feedback.findViewById(R.id.recordingOptions), "Start"));
        shadowOf(app).grantPermissions(mic);
        feedback.onRequestPermissionsResult(asked, mic, new int[]{PackageManager.PERMISSION_GRANTED});
        // The microphone is a stand-in that records nothing: the test writes what it would have recorded.
        Field path = NewPost.class.getDeclaredField("audioPath");
        path.setAccessible(true);
        byte[] recording = "ADTS voice note".getBytes("UTF-8");
        Files.write(new File((String) path.get(feedback)).toPath(), recording);
        tap(feedback.findViewById(R.id.recordingOptions), "Stop");

        Toolbar toolbar = feedback.findViewById(R.id.tool_bar);
        toolbar.getMenu().findItem(R.id.action_done).getActionView().findViewById(R.id.menuItemText).performClick();
        await(() -> org.store.count("feedback", f -> f.optString("text").equals("Search misses old posts")) > 0);
        JSONObject kept = org.store.list("feedback", f -> f.optString("text").equals("Search misses old posts")).optJSONObject(0);
        assertEquals(app.getString(R.string.suggestion), kept.optString("feedback_type"));
        assertEquals(org.me.getString("_id"), kept.optString("user"));
        try (java.io.InputStream in = new URL(kept.optJSONArray("audios").optString(0)).openStream()) {
            assertArrayEquals(recording, in.readAllBytes());
        }
    }
}
