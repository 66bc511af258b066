/*
 * Runs the start page: it builds the login swipe controller, decides whether swiping is allowed
 * and animates three hint arrows. showStartPage shows the page and starts an arrow loop that
 * reposts itself on a Handler. hideStartPage hides the page and removes the pending callback,
 * which ends the loop. updateSwipeState switches the button between a working swipe listener and
 * one that swallows touches.
 */
package mobi.calrono.app.systemapps.attendance;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import mobi.calrono.app.R;

class StartPageController extends PageController {

    private RelativeLayout startPage;

    private AttendanceMainActivity activity;

    private TextView swipeText;

    private ImageView arrow1;
    private ImageView arrow2;
    private ImageView arrow3;

    private Handler handler;
    private Runnable arrowRunnable;
    private ArrayList<ImageView> arrows;
    private int arrowIndex = 0;
    LinearLayout swipeArrowLayout;
    private Context context;

    StartPageController(Context ctx) {
        context = ctx;
        activity = (AttendanceMainActivity) ctx;

        bindViews();

        initArrows();
    }

    /**
     * With no nearby places this clears the arrow animation; otherwise it restarts the fade-in.
     */
    private boolean hasArrowsToAnimate() {
        if (activity.nearbyPlaces.size() == 0) {
            swipeArrowLayout.clearAnimation();
            return false;
        } else {
            swipeArrowLayout.startAnimation(getFadeIn());
            return true;
        }
    }

    private void bindViews() {
        startPage    = (RelativeLayout) activity.findViewById(R.id.start_page);

        swipeArrowLayout = (LinearLayout) activity.findViewById(R.id.swipe_arrow_layout);

        arrow1 = (ImageView) activity.findViewById(R.id.swipe_arrow1);
        arrow2 = (ImageView) activity.findViewById(R.id.swipe_arrow2);
        arrow3 = (ImageView) activity.findViewById(R.id.swipe_arrow3);

        swipeText = (TextView) activity.findViewById(R.id.restrictedAttendanceSwipeTxt);
        swipeText.setTextColor(activity.themeColors.secondaryTextColor);
        swipeText.setTypeface(activity.themeColors.themeCache.getRegularFont());

        loginSwipe = new LoginSwipeController(context, this);
    }

    private void initArrows() {
        arrow1.setAlpha(1.0f);
        arrow2.setAlpha(0.2f);
        arrow3.setAlpha(0.2f);

        arrows = new ArrayList<>();
        // Added in reverse, so the highlight runs from arrow3 to arrow1.
        arrows.add(arrow3);
        arrows.add(arrow2);
        arrows.add(arrow1);

        handler = new Handler();
        arrowRunnable = () -> animateArrows();
    }

    private boolean isLoginAllowed() {
        // Short-circuit evaluation runs hasArrowsToAnimate, with its animation side effect, only
        // when swipeAtOfficeOnly is true.
        return activity.attendanceType != null &&
            !activity.attendanceType.equals("biometric") &&
            activity.locationInfo != null &&
            activity.actionEnabled &&
            (!activity.swipeAtOfficeOnly || hasArrowsToAnimate()) &&
            !activity.fakeLocation;
    }

    private void animateArrows() {
        // Wraps after the third arrow, so the highlight cycles 0, 1, 2, 0, one step every 350 ms.
        if (arrowIndex >= arrows.size()) {
            arrowIndex = 0;
        }
        for (int i = 0; i < arrows.size(); i++) {
            if (i == arrowIndex) {
                arrows.get(i).setAlpha(1.0f);
            } else {
                arrows.get(i).setAlpha(0.2f);
            }
        }
        arrowIndex++;
        handler.postDelayed(arrowRunnable, 350);
    }

    @Override
    void showPage() {
        // Clears the busy flag the login animation left set, before the button goes back to rest.
        loginSwipe.busy = false;
        activity.updateButtonState(Attnd.Btn.START_BTN);
        loginSwipe.resetPosition();
        swipeArrowLayout.setVisibility(View.VISIBLE);
        swipeArrowLayout.startAnimation(getFadeIn());
    }

    void showStartPage() {
        showPage();

        startPage.setVisibility(View.VISIBLE);
        startPage.startAnimation(getFadeIn());
        // Starts the arrow loop, which keeps reposting itself until hideStartPage removes it.
        handler.post(arrowRunnable);
    }

    void hideStartPage() {
        startPage.setVisibility(View.INVISIBLE);
        handler.removeCallbacks(arrowRunnable);
    }

    void updateSwipeState() {
        if (isLoginAllowed()) {
            swipeText.setVisibility(View.GONE);
            // setupTouch and consumeTouch each replace the button's listener, so the latest call
            // decides.
            loginSwipe.setupTouch();
        } else {
            swipeText.setVisibility(View.VISIBLE);
            loginSwipe.consumeTouch(activity);
        }
    }

    @Override
    void tick() {}
}
