/*
 * Robolectric tests of sharing into tasks: an ACTION_SEND intent carrying an image or plain text
 * opens HuddlesShareActivity, the test types a task name and taps create, and then polls Firestore
 * under huddlesProd/<account>/ for the new task. Each test signs in first, which gives the account
 * id for every Firestore path, and stores the "newGcmToken" preference before the share screen
 * opens. The image test also writes a real PNG and marks the active network as validated through
 * Robolectric shadows. It then waits for an attachment whose "task.id" points at the new task and
 * compares the stored file's size with the shared file's size.
 */
package mobi.calrono.app.systemapps.projectsandtasks;

import static mobi.calrono.app.JobTestSupport.await;
import static mobi.calrono.app.systemapps.projectsandtasks.ProjectsTestSupport.first;
import static mobi.calrono.app.systemapps.projectsandtasks.ProjectsTestSupport.open;
import static mobi.calrono.app.systemapps.projectsandtasks.ProjectsTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.widget.EditText;

import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.firestore.DocumentSnapshot;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import mobi.calrono.app.R;
import mobi.calrono.app.systemapps.projectsandtasks.models.Tasks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * An image shared from another app becomes a new task; TaskUploadWorker, run by WorkManager once
 * the network is there, uploads it and files it among the task's attachments.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareToTaskTest {

    /**
     * Application context for the preferences, the cache directory and the connectivity service
     * used by both tests.
     */
    private final Application app = ApplicationProvider.getApplicationContext();

    /**
     * NATIVE graphics makes Bitmap.compress write real PNG bytes, so the shared file has a real
     * length that can be compared after upload.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sharedImageBecomesATaskWithItsAttachment() throws Exception {
        // The returned account id is the second segment of every Firestore path checked below.
        String account = signIn("share-token");
        // Both tests write this token into the "gcm" preferences before opening the share screen.
        app.getSharedPreferences("gcm", 0).edit().putString("newGcmToken", "device-token").apply();
        File photo = new File(app.getCacheDir(), "whiteboard.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 4 by 4 ARGB bitmap is enough for a valid PNG; the quality argument is ignored
            // because PNG is lossless.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // The device's network is up and validated, as WorkManager's network constraint asks on API 26+.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // The capabilities object is built empty and given only NET_CAPABILITY_VALIDATED, then
        // bound to the active network below.
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), validated);

        // Another app shares an image; the share screen creates a task and hands the upload to WorkManager.
        Intent share = new Intent(Intent.ACTION_SEND).setClass(app, HuddlesShareActivity.class).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
        // open starts the activity with the share intent, so the screen sees the EXTRA_STREAM
        // image Uri.
        HuddlesShareActivity sheet = open(HuddlesShareActivity.class, share);
        ((EditText) sheet.findViewById(R.id.taskName)).setText("Whiteboard notes");
        sheet.findViewById(R.id.createButton).performClick();
        String root = "huddlesProd/" + account + "/";
        // The lambda cannot hand back the snapshot, so once the task exists it is looked up again
        // below to read its generated id.
        await(() -> first(root + "tasks/", "name", "Whiteboard notes") != null);
        String taskId = first(root + "tasks/", "name", "Whiteboard notes").getId();

        // The worker uploads the image and files it among the task's attachments.
        await(() -> first(root + "attachments/", "task.id", taskId) != null);
        DocumentSnapshot attachment = first(root + "attachments/", "task.id", taskId);
        assertEquals("image", attachment.getString("contentType"));
        // fileUrl is read as a Uri whose path names a local file; equal lengths show that every
        // byte of the 4 by 4 PNG arrived.
        File stored = new File(Uri.parse(attachment.getString("fileUrl")).getPath());
        assertEquals(photo.length(), stored.length());
        // After creating the task the share screen has started finishing.
        assertTrue(sheet.isFinishing());
    }

    @Test
    public void theTaskCarriesTheSharersOneDesignation() throws Exception {
        // Each test signs in with its own token and builds its paths from the account id it gets
        // back.
        String account = signIn("designation-token");
        app.getSharedPreferences("gcm", 0).edit().putString("newGcmToken", "device-token").apply();

        // The sharer, an Engineer, becomes the new task's assignee with that designation.
        HuddlesShareActivity sheet = open(HuddlesShareActivity.class, new Intent(Intent.ACTION_SEND)
                .setClass(app, HuddlesShareActivity.class).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Call the printer"));
        ((EditText) sheet.findViewById(R.id.taskName)).setText("Call the printer");
        sheet.findViewById(R.id.createButton).performClick();
        String tasks = "huddlesProd/" + account + "/tasks/";
        await(() -> first(tasks, "name", "Call the printer") != null);
        Tasks task = first(tasks, "name", "Call the printer").toObject(Tasks.class);
        // List.equals compares element by element, so the designations must be exactly the one
        // entry "Engineer", with no duplicates or extra entries.
        assertEquals(Arrays.asList("Engineer"), task.getAssigneesDetails().get(0).getDesignations());
    }
}
