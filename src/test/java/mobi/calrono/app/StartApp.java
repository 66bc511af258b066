/*
 * Runs the app from the manifest's launcher intent, then keeps opening whatever screen the current
 * one starts until none follows. nextStarted drives the main looper between waits so background
 * work can post back, and open builds each activity from its intent's component. Once the chain
 * stops, collectTexts walks the last screen's visible views into text, and the decor view is drawn
 * into a bitmap; both are written under target/start.
 */
package mobi.calrono.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (mvn test -Dtest=StartApp): starts the app as Android does, from the
 * manifest's launcher with the manifest's Application, against the stand-in backend that the
 * Robolectric plugin starts, follows the screens that each one opens, and writes what the last one
 * shows to target/start/screen.txt and target/start/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private static Activity open(Intent intent) throws Exception {
        // Works only for intents that name a component; start() stops before one whose
        // getComponent() is null.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper while background tasks finish, until the screen starts another one. */
    private static Intent nextStarted(Activity activity) throws InterruptedException {
        // 50 rounds of idling plus a 100 ms sleep give background threads about 5 s of real time;
        // null means the screen started nothing.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(100);
        }
        return null;
    }

    /**
     * Hidden views are skipped with their whole subtree. A TextView with no text writes its hint
     * in brackets, so an empty box hinted "Email" gives "[Email]".
     */
    private static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) out.append(text).append('\n');
            else if (hint != null && hint.length() > 0) out.append('[').append(hint).append("]\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    @Test
    public void start() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        Activity screen = open(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        // Each started screen replaces the last, so the loop ends on the screen that starts
        // nothing within the wait or starts an intent with no component.
        for (Intent next = nextStarted(screen); next != null && next.getComponent() != null; next = nextStarted(screen)) {
            screen = open(next);
        }
        File dir = new File("target/start");
        dir.mkdirs();
        View root = screen.getWindow().getDecorView();
        // The first line of screen.txt names the final activity's class, followed by its texts.
        StringBuilder texts = new StringBuilder(screen.getClass().getName()).append('\n');
        collectTexts(root, texts);
        Files.write(new File(dir, "screen.txt").toPath(), texts.toString().getBytes(StandardCharsets.UTF_8));
        // Math.max(1, ...) because createBitmap rejects a zero width or height, which a decor view
        // that hasn't been laid out can have.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(new File(dir, "screen.png"))) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        // The same text also goes to standard output, so it shows in the test run's log.
        System.out.print(texts);
    }
}
