package mobi.calrono.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Waiting for the app's threads and finding what a screen shows, for every job test. */
public final class JobTestSupport {

    /** Runs the main looper, letting its clock move on (posted delays), until done holds; fails after ~15 s of real time. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        boolean reached = false;
        for (int i = 0; i < 300 && !(reached = done.getAsBoolean()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }
        assertTrue(reached);
    }

    /** The next screen that the activity starts. */
    public static Intent next(Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The shown TextView under view whose text contains the text, or null. */
    public static View find(View view, String text) {
        if (view == null || view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && String.valueOf(((TextView) view).getText()).contains(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static boolean shows(View view, String text) {
        return find(view, text) != null;
    }

    /** Taps the shown text the way a user does: the nearest view around it that answers a tap. */
    public static void tap(View root, String text) throws InterruptedException {
        View view = find(root, text);
        assertNotNull(text + " is not shown", view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }
}
