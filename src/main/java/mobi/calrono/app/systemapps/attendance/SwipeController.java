/*
 * Holds what both swipe buttons share: the button view, its current animator, the account id, the
 * context and a busy flag that subclasses set while an animation runs. It builds translationX
 * slide animators. It attaches end listeners that either clear busy or ask the activity for an
 * attendance action, and sends broadcasts carrying the account id.
 */
package mobi.calrono.app.systemapps.attendance;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

abstract class SwipeController {

    String accountId;
    Context context;
    LinearLayout button;
    ObjectAnimator animator;

    boolean busy = false;

    abstract void notifyServiceStop();
    abstract void completeSwipe();

    // Swallows all touches so the button cannot be swiped
    void consumeTouch(final AttendanceMainActivity act) {
        button.setOnTouchListener((v, event) -> true);
    }

    ObjectAnimator createSlideAnimator(View view, float fromX, float toX) {
        // Animates the view's translationX property from fromX to toX; duration and start are left
        // to the caller.
        return ObjectAnimator.ofFloat(view, "translationX", new float[]{fromX, toX});
    }

    void resetBusyOnEnd() {
        // Attaches to whichever animator is current, so it must be called after animator is
        // assigned.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                busy = false;
            }
        });
    }

    AnimatorListenerAdapter createEndListener(final AttendanceMainActivity act, final String action, final PageController page) {
        return new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                act.requestAttendanceAction(action, page);
            }
        };
    }

    float getTranslation(View view) {
        return view.getTranslationX();
    }

    void sendIntentBroadcast(Context ctx, String accountId, String actionName) {
        // The intent names no component, so delivery depends on receivers registered for
        // actionName.
        Intent intent = new Intent();
        intent.putExtra("accountId", accountId);
        intent.setAction(actionName);
        ctx.sendBroadcast(intent);
    }

    void setTranslation(View view, float translation) {
        view.setTranslationX(translation);
    }
}
