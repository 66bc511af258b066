/*
 * Drives the start page's swipe-to-login button, which rests shifted right by swipeRange so only
 * its text shows and is dragged left from that text. layoutButton fixes the geometry after layout.
 * The listener from setupTouch then drags the button, snaps it back, or slides it off the left
 * edge and asks the activity for the login action. While it moves, updateAlpha cross-fades the
 * activity's two layers, and busy blocks touches during any animation.
 */
package mobi.calrono.app.systemapps.attendance;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import mobi.calrono.app.R;
import mobi.calrono.app.util.AppUtils;

class LoginSwipeController extends SwipeController {

    private AttendanceMainActivity activity;
    private StartPageController startPage;

    private float pixelsPerPercent = 0;
    private float slideDistance = 0;
    private float swipeRange;

    private View startBtnTail;
    private View startBtnCenter;

    private TextView startBtnText;

    LoginSwipeController(Context ctx, StartPageController startCon) {
        context = ctx;
        activity = (AttendanceMainActivity) ctx;
        startPage = startCon;
        accountId = activity.getAccountId();

        bindViews();
        layoutButton();
    }

    private void updateAlpha() {
        // pixelsPerPercent times 100 equals slideDistance, so alpha is 1 minus the share dragged:
        // slideDistance 800 with the button 200 px left of rest gives 600 / 800 = 0.75, layers
        // 0.75 and 0.25. Before layout the divisor is 0, so alpha is NaN or negative and the check
        // skips the update, as it does past slideDistance.
        float rangeRemaining = slideDistance - Math.abs(-swipeRange + getTranslation(button));
        float alpha = rangeRemaining / (pixelsPerPercent * 100);
        if (alpha >= 0f) {
            activity.secondLayer.setVisibility(View.VISIBLE);
            activity.firstLayer.setAlpha(alpha);
            activity.secondLayer.setAlpha(1 - alpha);
        }
    }

    private void animateToLogin(final View view) {
        // busy is not cleared here; StartPageController.showPage resets it when the start page is
        // shown again.
        busy = true;
        AppUtils.vibrate2(context, 100);
        startPage.swipeArrowLayout.setVisibility(View.INVISIBLE);
        animator = createSlideAnimator(view, getTranslation(view), -activity.screenWidth);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                updateAlpha();
            }
        });
        animator.addListener(createEndListener(activity, Attnd.Action.LOGIN.getValue(), startPage));
        animator.setDuration(250).start();
    }

    private void dragButton(View view, MotionEvent event, float downXG) {
        // Finger travel since ACTION_DOWN added to rest, capped at rest: swipeRange 450, downX
        // 1000 and rawX 800 give a translation of 250.
        float startBtnX = event.getRawX() - (downXG) + swipeRange;
        if (startBtnX < swipeRange) {
            setTranslation(view, startBtnX);
        } else {
            setTranslation(view, swipeRange);
        }
    }

    private void animateBack(View view) {
        busy = true;
        animator = createSlideAnimator(view, getTranslation(view), swipeRange);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                updateAlpha();
            }
        });
        // Must follow the animator assignment, since the listener attaches to the current animator
        // and clears busy once the button is back.
        resetBusyOnEnd();
        animator.setDuration(250).start();
    }

    void bindViews() {
        button = (LinearLayout) activity.findViewById(R.id.start_btn);
        startBtnText = (TextView) activity.findViewById(R.id.start_btn_text);

        startBtnCenter = activity.findViewById(R.id.start_btn_center);
        startBtnTail = activity.findViewById(R.id.start_btn_tail);
    }

    void layoutButton() {
        // Posted so widths are measured; until it runs swipeRange and slideDistance stay 0.
        button.post(new Runnable() {
            @Override
            public void run() {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) startBtnCenter.getLayoutParams();
                // dropDownWidth 600 and text 200 give a centre of 400; with a 50 px tail
                // swipeRange is 450.
                params.width = (int) (activity.dropDownWidth - startBtnText.getWidth());
                startBtnCenter.setLayoutParams(params);

                swipeRange = startBtnCenter.getLayoutParams().width + startBtnTail.getWidth();

                setTranslation(button, swipeRange);

                RelativeLayout.LayoutParams arrowParams = (RelativeLayout.LayoutParams) startPage.swipeArrowLayout.getLayoutParams();
                arrowParams.rightMargin = startBtnText.getWidth();

                // Screen width less the text width is the drag that fades the first layer out
                // fully.
                slideDistance = activity.displayMetrics.widthPixels - startBtnText.getWidth();
                pixelsPerPercent = slideDistance / 100;
            }
        });
    }

    void resetPosition() {
        setTranslation(button, swipeRange);
    }

    @Override
    void notifyServiceStop() {
        sendIntentBroadcast(context, accountId, "attendance_stop_sticky_service_login_reminder");
    }

    @Override
    void completeSwipe() {
        startPage.hideStartPage();
        activity.stateController.showStopPage();
        activity.stateController.showLoggedInTime(true);
    }

    @SuppressLint("ClickableViewAccessibility")
    void setupTouch() {
        button.setOnTouchListener(new View.OnTouchListener() {
            float downX = 0f;

            @Override
            public boolean onTouch(final View view, MotionEvent event) {
                if (busy) {
                    return false;
                }
                updateAlpha();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getRawX();

                        // Only touches that start on the button text begin a swipe
                        if (downX <= activity.displayMetrics.widthPixels - startBtnText.getWidth()) {
                            // Returning false here declines the whole gesture, so no drag follows.
                            return false;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Coming within the tail's width of zero, e.g. 50 or less after dragging
                        // 400 px from 450, commits the login.
                        if (getTranslation(view) <= startBtnTail.getWidth()) {
                            animateToLogin(view);
                        } else {
                            dragButton(view, event, downX);
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // A release or cancel before that point slides the button back to rest.
                        animateBack(view);
                        break;
                }
                return true;
            }
        });
    }
}
