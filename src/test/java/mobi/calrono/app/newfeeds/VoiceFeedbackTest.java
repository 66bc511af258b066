/*
 * Covers the feedback form reached from the landing screen's fifth tab. The first test types text,
 * starts a voice recording, refuses and then grants the microphone, and writes bytes to the form's
 * private audio path by reflection. It then stops, sends, finds the stored feedback by its text
 * and reads the audio back from the URL the server kept. The second test registers DriveStandIn
 * for the picked document's authority and attaches that document through the picker result. It
 * waits for the copy to finish, then removes it, and checks that the source file remains and no
 * delete request reached the provider.
 */
package mobi.calrono.app.newfeeds;

import static mobi.calrono.app.JobTestSupport.await;
import static mobi.calrono.app.JobTestSupport.next;
import static mobi.calrono.app.JobTestSupport.shows;
import static mobi.calrono.app.JobTestSupport.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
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
import java.util.ArrayList;
import java.util.List;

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
        // The request code of the last permission request is reused, so both answers match what
        // the form asked for.
        int asked = shadowOf(feedback).getLastRequestedPermission().requestCode;
        feedback.onRequestPermissionsResult(asked, mic, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(shows(feedback.findViewById(R.id.recordingOptions), "Start"));
        // The grant is applied to the shadow app before the callback, so any permission check the
        // form makes then sees it granted.
        shadowOf(app).grantPermissions(mic);
        feedback.onRequestPermissionsResult(asked, mic, new int[]{PackageManager.PERMISSION_GRANTED});
        // The microphone is a stand-in that records nothing: the test writes what it would have recorded.
        Field path = NewPost.class.getDeclaredField("audioPath");
        path.setAccessible(true);
        byte[] recording = "ADTS voice note".getBytes("UTF-8");
        // The bytes are written before Stop, so the file the form sends holds known content to
        // compare at the end.
        Files.write(new File((String) path.get(feedback)).toPath(), recording);
        tap(feedback.findViewById(R.id.recordingOptions), "Stop");

        Toolbar toolbar = feedback.findViewById(R.id.tool_bar);
        // The done item shows a custom action view, so the click goes to its menuItemText child
        // instead of through the menu item.
        toolbar.getMenu().findItem(R.id.action_done).getActionView().findViewById(R.id.menuItemText).performClick();
        // count is polled until the upload is stored. list then returns the matches, and the first
        // one is read.
        await(() -> org.store.count("feedback", f -> f.optString("text").equals("Search misses old posts")) > 0);
        JSONObject kept = org.store.list("feedback", f -> f.optString("text").equals("Search misses old posts")).optJSONObject(0);
        // The stored kind must equal the app's suggestion string resource.
        assertEquals(app.getString(R.string.suggestion), kept.optString("feedback_type"));
        assertEquals(org.me.getString("_id"), kept.optString("user"));
        // The first entry of audios is a URL. Opening it must return exactly the bytes written
        // before Stop.
        try (java.io.InputStream in = new URL(kept.optJSONArray("audios").optString(0)).openStream()) {
            assertArrayEquals(recording, in.readAllBytes());
        }
    }

    /** A Drive document picked for feedback and then taken off again leaves the document on Drive. */
    @Test
    public void aDriveDocumentTakenOffIsNotDeletedOnDrive() throws Exception {
        FeedsTestSupport org = new FeedsTestSupport(app);
        // Registers the provider before the form opens, with a fresh file and an empty log.
        DriveStandIn.serve("%PDF minutes");
        CalronoLandingFragmentActivity landing = WallTest.openLanding(app, org.account);
        ((TabLayout) landing.findViewById(R.id.tabLayout)).getTabAt(4).select();
        tap((View) landing.findViewById(R.id.logoutText).getParent(), "Feedback");
        NewPost feedback = Robolectric.buildActivity(NewPost.class, next(landing)).setup().get();

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        feedback.findViewById(R.id.attachFiles).performClick();
        // The picker request the click started is answered with a content URI at the provider's
        // authority.
        shadowOf(feedback).receiveResult(shadowOf(feedback).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.google.android.apps.docs.storage/document/acc%3D1%3Bdoc%3D7")));
        android.view.ViewGroup docs = feedback.findViewById(R.id.docCollectionLayout);
        assertTrue(shows(docs, "minutes.pdf"));
        View row = docs.getChildAt(0);
        // The action button is pressed only once the copy's progress bar is gone, so the removal
        // acts on a finished attachment.
        await(() -> row.findViewById(R.id.download_progress_bar).getVisibility() == View.GONE);
        row.findViewById(R.id.actionBtn).performClick();
        // The file backing the document must still exist after the attachment is removed.
        assertTrue(DriveStandIn.source.exists());
        // Provider call methods are logged by name, so this checks that removing the attachment
        // sent no deleteDocument call.
        assertFalse(DriveStandIn.asked.contains("android:deleteDocument"));
    }

    /** Drive as the document picker sees it: one PDF, and a record of what it is asked to do. */
    public static class DriveStandIn extends ContentProvider {
        /**
         * Static so the test can reach the file and the log through the class, since Robolectric
         * creates the provider instance itself.
         */
        static File source;
        public static final List<String> asked = new ArrayList<>();

        /** Serves one PDF holding text at Drive's authority, with nothing asked yet. */
        public static void serve(String text) throws Exception {
            // Each serve replaces the file and clears the log, so calls from an earlier test don't
            // count.
            source = File.createTempFile("minutes", ".pdf");
            Files.write(source.toPath(), text.getBytes("UTF-8"));
            asked.clear();
            // Registers the provider under that authority, so resolver calls for the picked URI
            // reach it.
            Robolectric.setupContentProvider(DriveStandIn.class, "com.google.android.apps.docs.storage");
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // There is always exactly one row. With no projection the full cursor is returned;
            // otherwise a new cursor carries only the requested columns, in the order asked.
            MatrixCursor all = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, "mime_type"});
            all.addRow(new Object[]{"minutes.pdf", source.length(), "application/pdf"});
            if (projection == null) return all;
            all.moveToFirst();
            MatrixCursor cursor = new MatrixCursor(projection);
            MatrixCursor.RowBuilder row = cursor.newRow();
            // Each value is copied as a string, so the size column comes back as text.
            for (String column : projection) row.add(all.getString(all.getColumnIndex(column)));
            return cursor;
        }
        @Override public String getType(Uri uri) { return "application/pdf"; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Opening the file on the main thread is logged as its own entry, apart from method
            // names.
            if (android.os.Looper.getMainLooper().isCurrentThread()) asked.add("openFile on the main thread");
            // Returns a read-only descriptor over the one file, whatever URI is asked for.
            return ParcelFileDescriptor.open(source, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * Every provider call method is logged and answered with null.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) { asked.add(method); return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        /**
         * A plain resolver delete is logged as well, under its own entry.
         */
        @Override public int delete(Uri uri, String selection, String[] args) { asked.add("delete"); return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
