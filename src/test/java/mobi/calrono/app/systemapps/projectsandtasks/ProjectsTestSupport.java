package mobi.calrono.app.systemapps.projectsandtasks;

import static mobi.calrono.app.JobTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.core.app.ApplicationProvider;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerInitializer;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.squareup.picasso.PicassoProvider;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import backend.StubServer;
import mobi.calrono.app.SignedInMember;
import mobi.calrono.app.util.FirebaseTokenSignIn;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/** Signing a member in for the projects part's job tests, and finding its screens' fragments and documents. */
final class ProjectsTestSupport {

    /**
     * Signs a new member in as sign-in leaves them (cached account, Firebase tokens), with the
     * colleagues reporting to them (each a first name, or the colleague's stored fields); gives the account id.
     */
    static String signIn(String mtoken, Object... reports) throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        JSONObject member = SignedInMember.signIn(app, "Asha", "mtoken", mtoken);
        String account = member.getString("account");
        for (Object report : reports) {
            JSONObject fields = report instanceof JSONObject ? (JSONObject) report : StubServer.json("firstname", report);
            StubServer.store().insert("users", fields.put("account", account).put("manager_id", member.getString("_id")));
        }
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
        await(() -> signedIn.get() != 0);
        assertEquals(102, signedIn.get());
        return account;
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The fragment of that type that the activity shows, once it has its view. */
    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) throws InterruptedException {
        Object[] found = new Object[1];
        await(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.getView() != null) found[0] = f;
            }
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    /** The first document of the collection whose field holds the value, or null. */
    static DocumentSnapshot first(String collection, String field, Object value) {
        List<DocumentSnapshot> found = FirebaseFirestore.getInstance().collection(collection)
                .whereEqualTo(field, value).get().getResult().getDocuments();
        return found.isEmpty() ? null : found.get(0);
    }

    /** A finger's tap in the middle of the view as the screen shows it: whatever is drawn on top there takes it. */
    static void touch(Activity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private ProjectsTestSupport() {
    }
}
