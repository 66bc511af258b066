/*
 * Runs the stop page shown while the user is logged in: it builds the logout swipe controller,
 * shows time worked and login time, and keeps the shown time moving. refreshRunnable counts
 * elapsed milliseconds a minute at a time and stopTimer removes it. tick and tickRunnable instead
 * advance elapsedHours, the value passed to formatMinutes. onServerReport and showLoggedInTime
 * reset this state after the server answers, and setupSwipe decides whether the logout button
 * responds.
 */
package mobi.calrono.app.systemapps.attendance;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONArray;

class StopPageController extends PageController {

    private RelativeLayout stopPage;

    private Handler handler;
    private Handler tickHandler = new Handler();
    private Runnable refreshRunnable;
    private AttendanceMainActivity activity;

    TextView loggedInTitle, timeLapsedText;
    RelativeLayout timeLapseWrapper;
    ImageView rightArrow;

    long elapsedHours = 0;
    int secondCounter = 0;
    private TextView stopBtnText;
    private long elapsedMillis = 0;
    private Context context;

    private Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs are a minute apart, so secondCounter counts minutes and elapsedHours grows once
            // every 60 runs.
            if(++secondCounter >= 60) {
                secondCounter = 0;
                timeLapsedText.setText(AttendanceMainActivity.formatMinutes(++elapsedHours));
            }
            tickHandler.postDelayed(tickRunnable, 60000);
        }
    };

    StopPageController(Context ctx) {
        context = ctx;
        activity = (AttendanceMainActivity) ctx;

        bindViews();
        initRunnables();
    }

    private void saveLoginTime() {
        Attnd.saveTime(context, "login_time", activity.getAccountId());
    }

    private void bindViews() {
        stopPage        = (RelativeLayout) activity.findViewById(R.id.stop_page);
        rightArrow      = (ImageView) activity.findViewById(R.id.right_arrow);
        timeLapsedText  = (TextView) activity.findViewById(R.id.time_lapsed);
        timeLapseWrapper = (RelativeLayout) activity.findViewById(R.id.time_lapse_wrapper);
        loggedInTitle   = (TextView) activity.findViewById(R.id.loggedInTitle);
        stopBtnText     = (TextView) activity.findViewById(R.id.stop_btn_text);

        stopBtnText.setTypeface(activity.typefaces.getBoldFont());
        timeLapsedText.setTypeface(activity.typefaces.getBoldFont());
        loggedInTitle.setTypeface(activity.typefaces.getRegularFont());

        logoutSwipe = new LogoutSwipeController(context, this);
    }

    @Override
    void showPage() {
        activity.updateButtonState(Attnd.Btn.STOP_BTN);
        logoutSwipe.resetPosition();
        timeLapseWrapper.setVisibility(View.VISIBLE);
        timeLapsedText.startAnimation(getFadeIn());
        // busy is cleared only after resetPosition, so touches work again once the button is back
        // at rest.
        logoutSwipe.busy = false;
    }

    void showStopPage() {
        showPage();
        stopPage.setVisibility(View.VISIBLE);
        stopPage.startAnimation(getFadeIn());
    }

    void finishStop() {
        // Stops the minute refresh and the activity's refreshing before hiding the page.
        stopTimer();
        hideStopPage();
    }

    @Override
    void tick() {
        timeLapsedText.setText(AttendanceMainActivity.formatMinutes(++elapsedHours));
    }

    void hideStopPage() {
        stopPage.setVisibility(View.INVISIBLE);
    }

    void setupSwipe() {
        // Same gates as the start page's isLoginAllowed, minus the office-only check; failing any
        // one leaves a button that swallows touches.
        if (activity.attendanceType == null || activity.attendanceType.equals("biometric") ||
                activity.locationInfo == null || !activity.actionEnabled || activity.fakeLocation) {
            logoutSwipe.consumeTouch(activity);
        } else {
            logoutSwipe.setupTouch();
        }
    }

    void initRunnables() {
        handler = new Handler();
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                elapsedMillis = elapsedMillis + 60000;
                // Whole minutes within the hour and whole hours: 3,900,000 ms gives 1 hour and 5
                // minutes via hour_min_text; under an hour only minutes_text is used.
                int minutes = (int) (elapsedMillis / 1000 / 60 % 60);
                int hours = (int) (elapsedMillis / 1000 / 3600);

                if (hours == 0) {
                    timeLapsedText.setText(context.getString(R.string.minutes_text, minutes));
                } else {
                    timeLapsedText.setText(context.getString(R.string.hour_min_text, hours, minutes));
                }

                handler.postDelayed(refreshRunnable, 60000);
            }
        };
    }

    public void onServerReport(boolean isSuccess) {
        if (isSuccess) {
            Log.i("calrono", "Server report success and open stop page called");
            // On success the count restarts: the zero text is shown and the current login time is
            // saved for the account.
            elapsedHours = 0;
            timeLapsedText.setText(context.getString(R.string._0_min));
            saveLoginTime();
        } else {
            // On failure the page is forced into the stop state and the time is rebuilt from
            // today's actions.
            activity.timerController.hideStartPage();
            showStopPage();
            showLoggedInTime(false);
        }
    }

    void showLoggedInTime(boolean showLoggedInAtt) {
        JSONArray actions = activity.todayActions;
        // With no actions the shown time and title keep their current text.
        if (actions != null && actions.length() > 0) {
            elapsedHours = AttendanceMainActivity.workedMinutesForStatus(activity.todayActions);
            timeLapsedText.setText(AttendanceMainActivity.formatMinutes(elapsedHours));

            // The first action's time becomes the login time, reformatted from "dd-MM-yyyy
            // HH:mm:ss.SSS" to lowercase "hh:mm aa", e.g. "09:05 am".
            String loginTimeAsText = activity.todayActions.optJSONObject(0).optString("action_time");
            loginTimeAsText = CalronoHelper.reformatDateStr(loginTimeAsText,
                    "dd-MM-yyyy HH:mm:ss.SSS",
                    "hh:mm aa").toLowerCase();
            String loginInTxt = activity.getString(R.string.logged_in_at, loginTimeAsText);
            SpannableStringBuilder str = new SpannableStringBuilder(loginInTxt);
            // Bolds the last loginTimeAsText.length() characters, which needs logged_in_at to put
            // the time at the end of its text.
            str.setSpan(new StyleSpan(Typeface.BOLD),
                    loginInTxt.length() - loginTimeAsText.length(),
                    loginInTxt.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            loggedInTitle.setText(str);
        }

        // Marks this page active whether or not any actions were shown.
        activity.setActiveState(this);
    }

    void stopTimer() {
        // Removes only pending refreshRunnable posts; tickRunnable is left alone.
        handler.removeCallbacks(refreshRunnable);
        activity.stopRefreshing();
    }
}
