package mobi.calrono.app.systemapps.projectsandtasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerInitializer;

import com.google.firebase.firestore.DocumentSnapshot;
import com.squareup.picasso.PicassoProvider;
import com.google.firebase.firestore.FirebaseFirestore;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import backend.Store;
import backend.StubServer;
import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.systemapps.projectsandtasks.models.Projects;
import mobi.calrono.app.systemapps.projectsandtasks.projects.ProjectsDetailActivity;
import mobi.calrono.app.systemapps.projectsandtasks.projects.ProjectsLandingActivity;
import mobi.calrono.app.systemapps.projectsandtasks.projects.ProjectsListFragment;
import mobi.calrono.app.systemapps.projectsandtasks.search.HuddlesSearchActivity;
import mobi.calrono.app.systemapps.projectsandtasks.search.ProjectsSearchFragment;
import mobi.calrono.app.systemapps.projectsandtasks.tasks.CreateTaskFragment;
import mobi.calrono.app.systemapps.projectsandtasks.tasks.TaskDetailActivity;
import mobi.calrono.app.systemapps.projectsandtasks.tasks.TaskListFragment;
import mobi.calrono.app.util.FirebaseTokenSignIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/*
 * Waits here (not compiled): decoding the shared image goes through Robolectric's FileDescriptor
 * interceptor, which needs the test JVM to run with --add-opens java.base/java.io=ALL-UNNAMED
 * (surefire argLine; green with it). WorkManager's network constraint is never reported met under
 * Robolectric, so the queued TaskUploadWorker does not run here; the test checks it is queued.
 */
/**
 * An image shared from another app becomes a new task, and its upload is queued with WorkManager
 * under the task's id.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareToTaskTest {

    private final Application app = ApplicationProvider.getApplicationContext();

    private static <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            T v = value.get();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            Thread.sleep(30);
        }
        throw new AssertionError("timed out");
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) return type.cast(f);
        }
        return null;
    }

    private DocumentSnapshot task(String root, String projectId) {
        List<DocumentSnapshot> tasks = FirebaseFirestore.getInstance().collection(root + "tasks/")
                .whereEqualTo("project.id", projectId).get().getResult().getDocuments();
        return tasks.isEmpty() ? null : tasks.get(0);
    }

    /** Signs a new member in as sign-in leaves them (cached account, Firebase tokens); gives the account id. */
    private String signIn(String mtoken) throws Exception {
        Store store = StubServer.store();
        String account = store.insert("accounts", StubServer.json("org_name", "Acme")).getString("_id");
        JSONObject member = store.insert("users", StubServer.json("firstname", "Asha", "lastname", "Rao",
                "email", "asha@acme.test", "account", account));
        store.insert("tokens", StubServer.json("mtoken", mtoken, "user", member.getString("_id"),
                "account", account, "expired", false));
        CacheStore.put(app, "currentAccountId", account);
        CacheStore.put(app, "accountDetails", new JSONArray().put(StubServer.json("accountId", account)));
        CacheStore.put(app, "userDetails_" + account, StubServer.json("mtoken", mtoken, "accountId", account,
                "userid", member.getString("_id"), "firstName", "Asha", "lastName", "Rao", "email", "asha@acme.test", "designations", "[]"));
        // The manifest's providers that these screens need (Picasso's context, WorkManager); Robolectric
        // starts none, and WorkManager's may start once per process.
        Robolectric.setupContentProvider(PicassoProvider.class, "mobi.calrono.app.com.squareup.picasso");
        try {
            WorkManager.getInstance(app);
        } catch (IllegalStateException notYet) {
            Robolectric.setupContentProvider(WorkManagerInitializer.class, "mobi.calrono.app.workmanager-init");
        }
        AtomicInteger signedIn = new AtomicInteger();
        FirebaseTokenSignIn.fetchFirebaseTokens(app, account, (result, code) -> signedIn.set(code));
        assertEquals(102, (int) await(() -> signedIn.get() == 0 ? null : signedIn.get()));
        return account;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sharedImageBecomesATaskWithItsAttachment() throws Exception {
        String account = signIn("share-token");
        app.getSharedPreferences("gcm", 0).edit().putString("newGcmToken", "device-token").apply();
        java.io.File photo = new java.io.File(app.getCacheDir(), "whiteboard.png");
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }

        // Another app shares an image; the share screen creates a task and hands the upload to WorkManager.
        Intent share = new Intent(Intent.ACTION_SEND).setClass(app, HuddlesShareActivity.class).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, android.net.Uri.fromFile(photo));
        HuddlesShareActivity sheet = open(HuddlesShareActivity.class, share);
        ((EditText) sheet.findViewById(R.id.taskName)).setText("Whiteboard notes");
        sheet.findViewById(R.id.createButton).performClick();
        String root = "huddlesProd/" + account + "/";
        DocumentSnapshot task = await(() -> {
            List<DocumentSnapshot> tasks = FirebaseFirestore.getInstance().collection(root + "tasks/")
                    .whereEqualTo("name", "Whiteboard notes").get().getResult().getDocuments();
            return tasks.isEmpty() ? null : tasks.get(0);
        });
        List<WorkInfo> uploads = WorkManager.getInstance(app).getWorkInfosByTag(task.getId()).get();
        assertEquals(1, uploads.size());
        assertEquals(WorkInfo.State.ENQUEUED, uploads.get(0).getState());
    }

}
