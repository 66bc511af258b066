/*
 * Mirrors the login swipe for the stop page: the logout button rests shifted left by swipeRange
 * and is grabbed by its text at the left screen edge, then dragged right. layoutButton fixes the
 * geometry after layout and keeps the right arrow beside the button. The touch listener drags,
 * snaps back, or slides the button off the right edge and asks the activity for the logout action.
 * notifyServiceStop also restarts the stop page's count, broadcasts a stop intent and removes the
 * account from offline sync.
 */
package mobi.calrono.app.systemapps.attendance;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import mobi.calrono.app.R;
import mobi.calrono.app.database.OfflineSyncManager;
import mobi.calrono.app.util.AppUtils;

import org.json.JSONArray;

class LogoutSwipeController extends SwipeController {
    private AttendanceMainActivity activity;
    private StopPageController stopPage;

    private float pixelsPerPercent;
    private float slideDistance = 0;

    private View stopBtnTail;
    private View stopBtnCenter;
    private TextView stopBtnText;

    private float swipeRange;
    private float restOffset;

    LogoutSwipeController(Context ctx, StopPageController stopCon) {
        context = ctx;
        activity = (AttendanceMainActivity) ctx;
        stopPage = stopCon;
        accountId = activity.getAccountId();

        bindViews();
        layoutButton();
    }

    private void updateAlpha() {
        // Rest is -swipeRange here, so swipeRange plus the translation is the distance dragged:
        // swipeRange 450, translation -250 and slideDistance 800 give (800 - 200) / 800 = 0.75. A
        // negative or NaN result, as before layout when the divisor is 0, leaves the layers as
        // they are.
        float rangeRemaining = slideDistance - (Math.abs(swipeRange + getTranslation(button)));
        float alpha = rangeRemaining / (pixelsPerPercent * 100);
        if (alpha >= 0f) {
            activity.secondLayer.setVisibility(View.VISIBLE);
            activity.firstLayer.setAlpha(alpha);
            activity.secondLayer.setAlpha(1 - alpha);
        }
    }

    private void animateToLogout(final View view) {
        AppUtils.vibrate2(context, 100);
        stopPage.timeLapseWrapper.setVisibility(View.INVISIBLE);
        stopPage.rightArrow.setVisibility(View.INVISIBLE);
        // busy stays true after this animation until StopPageController.showPage clears it.
        busy = true;
        animator = createSlideAnimator(view, getTranslation(view), activity.screenWidth);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                updateAlpha();
            }
        });
        animator.addListener(createEndListener(activity, Attnd.Action.LOGOUT.getValue(), stopPage));
        animator.setDuration(250).start();
    }

    private void dragButton(View view, MotionEvent event, float downXG) {
        // Finger travel added to rest, capped so the button never goes left of -swipeRange: downX
        // 100, rawX 300 and swipeRange 450 give -250.
        float stopBtnX = (event.getRawX() - downXG) - swipeRange;
        if (stopBtnX > -swipeRange) {
            setTranslation(view, stopBtnX);
        } else {
            setTranslation(view, -swipeRange);
        }
    }

    private void animateBack(View view) {
        busy = true;
        animator = createSlideAnimator(view, getTranslation(view), -swipeRange);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                updateAlpha();
            }
        });
        // Attached after the animator is created, so busy clears only once the button is back at
        // rest.
        resetBusyOnEnd();
        animator.setDuration(250).start();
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
                        // Only touches within the text's width from the left screen edge begin a
                        // swipe; returning false declines the rest of the gesture.
                        if (downX < stopBtnText.getWidth()) {
                            activity.updateButtonState(Attnd.Btn.STOP_BTN);
                        } else {
                            return false;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Within a tail's width of zero, e.g. -50 or more with a 50 px tail, the
                        // drag commits to logout.
                        if (getTranslation(view) >= -stopBtnTail.getWidth()) {
                            animateToLogout(view);
                        } else {
                            dragButton(view, event, downX);
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        animateBack(view);
                        break;
                }
                return true;
            }
        });
    }

    void bindViews() {
        button = (LinearLayout) activity.findViewById(R.id.stop_btn);
        stopBtnText = (TextView) activity.findViewById(R.id.stop_btn_text);

        stopBtnTail = activity.findViewById(R.id.stop_btn_tail);
        stopBtnCenter = activity.findViewById(R.id.stop_btn_center);

        RelativeLayout.LayoutParams rightArrowParams = (RelativeLayout.LayoutParams) stopPage.rightArrow.getLayoutParams();
        // The arrow is placed right of the button and then shifted by the same -swipeRange, so it
        // sits beside the visible text.
        rightArrowParams.addRule(RelativeLayout.RIGHT_OF, button.getId());
    }

    void layoutButton() {
        button.post(new Runnable() {
            @Override
            public void run() {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) stopBtnCenter.getLayoutParams();
                // Same geometry as login: the centre gets dropDownWidth minus the text width, and
                // swipeRange adds the tail.
                params.width = (int) (activity.dropDownWidth - stopBtnText.getWidth());
                stopBtnCenter.setLayoutParams(params);

                swipeRange = stopBtnTail.getWidth() + stopBtnCenter.getLayoutParams().width;

                setTranslation(button, -swipeRange);
                setTranslation(stopPage.rightArrow, -swipeRange);

                restOffset = stopBtnText.getWidth() + swipeRange;

                slideDistance = activity.displayMetrics.widthPixels - stopBtnText.getWidth();
                pixelsPerPercent = slideDistance / 100;
            }
        });
    }

    /**
     * Moves button and arrow back to rest together and shows the arrow that animateToLogout hid.
     */
    void resetPosition() {
        setTranslation(button, -swipeRange);
        setTranslation(stopPage.rightArrow, -swipeRange);
        stopPage.rightArrow.setVisibility(View.VISIBLE);
    }

    @Override
    void notifyServiceStop() {
        // Reports success so the stop page restarts its count at zero and saves the login time.
        stopPage.onServerReport(true);
        sendIntentBroadcast(context, accountId, "attendance_stop_sticky_service_login_reminder");

        // The offline sync removal runs off the main thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                OfflineSyncManager manager = new OfflineSyncManager(context);
                manager.removeApp(activity.getAccountId());
                return null;
            }
        }.execute();
    }

    @Override
    void completeSwipe() {
        stopPage.finishStop();
        activity.timerController.showStartPage();
        // An empty action list leaves showLoggedInTime nothing to display on the next stop page.
        activity.todayActions = new JSONArray();
    }
}
