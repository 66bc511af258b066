/*
 * Drives the attendance resume page. startResume sets the session start and the elapsed counter,
 * shows the reminder and, when a reminder is set, starts IdleTimerService. tick then updates the
 * counter on each call. onServerReport ends the flow. On failure it hides the stop page. On
 * success it adds the session length to the stored "total_resume_time", saves the resume time,
 * stops the idle service and shows the stop page.
 */
package mobi.calrono.app.systemapps.attendance;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import mobi.calrono.app.R;
import mobi.calrono.app.systemapps.attendance.notifier.IdleTimerService;

class ResumeState extends PageController {

    private Handler handler;
    private Runnable timerTask;
    private RelativeLayout layout;
    TextView elapsedText, reminderText;
    private long resumeStartMillis, lastSessionMillis;
    private Context context;
    private AttendanceMainActivity activity;
    long elapsedSeconds;

    private void hideLayout() {
        layout.setVisibility(View.INVISIBLE);
    }

    @Override
    void showPage() {
        activity.updateButtonState(Attnd.Btn.RESUME_BTN);
        StoppedState stoppedState = this.helper;
        stoppedState.busy = false;
        stoppedState.handleStop();
        throw null;
    }

    @Override
    void tick() {
        // Adds one to the counter on each tick and redraws the text.
        elapsedSeconds++;
        elapsedText.setText(AttendanceMainActivity.formatMinutes(elapsedSeconds));
    }

    void saveResumeTime() {
        Attnd.saveTime(context, "resume_in_time", activity.getAccountId());
    }

    void finishResume() {
        showPage();
        throw null;
    }

    void pauseResume() {
        stopTicker();
        hideLayout();
    }

    void startResume(boolean b) {
        // Also runs on every onResume, so the start of a session already under way is kept.
        if (resumeStartMillis == 0) resumeStartMillis = System.currentTimeMillis();
        // The counter starts from the time already worked in today's actions, not from zero.
        elapsedSeconds = AttendanceMainActivity.workedMinutesForStatus(activity.todayActions);

        elapsedText.setText(AttendanceMainActivity.formatMinutes(elapsedSeconds));
        activity.setActiveState(this);
        // An unset preference (-1) maps to code 0, so no reminder text is shown and no service is
        // started.
        int raw = (int) Attnd.getLongPreference(context, "reminder_time", activity.getAccountId());
        int idx = toReminderCode(raw);

        if (idx != 0) {
            String txt = context.getString(R.string.used_reminder_set_text,
                    toReminderMinutes(idx));
            reminderText.setText(txt);

            Intent timer = new Intent(context,
                    IdleTimerService.class);
            timer.putExtra("accountId", activity.getAccountId());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On Android 8 and later the service is started in the foreground, and it must
                // then call startForeground soon after.
                context.startForegroundService(timer);
            } else {
                context.startService(timer);
            }
        }
    }

    /**
     * On success the order is: reset the text, add the session time, save the resume time, stop
     * the idle service, then show the stop page.
     */
    public void onServerReport(boolean success) {
        if (!success) {
            activity.stateController.hideStopPage();
            finishResume();
            return;
        }

        Log.i("calrono", "Server report success and open stop page called");

        elapsedText.setText(context.getString(R.string._0_min));
        accumulateResumeTime();
        saveResumeTime();
        context.stopService(new Intent(context,
                IdleTimerService.class));
        activity.stateController.showStopPage();
    }

    void stopTicker() {
        handler.removeCallbacks(timerTask);
        activity.stopRefreshing();
    }

    /**
     * A stored value of -1 means none yet and is counted as 0. Example: stored 600000 ms, with the
     * session started 120000 ms ago, gives 720000. Resetting resumeStartMillis to 0 makes the next
     * startResume begin a new session.
     */
    void accumulateResumeTime() {
        long stored = Attnd.getLongPreference(context, "total_resume_time",
                activity.getAccountId());
        if (stored == -1) stored = 0;

        lastSessionMillis = System.currentTimeMillis() - resumeStartMillis;
        resumeStartMillis = 0;
        stored += lastSessionMillis;
        Log.i("calrono", "Total Resume Time : " + lastSessionMillis);

        Attnd.storeLong(context, "total_resume_time", stored
                , activity.getAccountId());
    }

    /**
     * Accepts either a code or minutes: 1 or 10 gives 1, 2 or 20 gives 2, 3 or 30 gives 3, and 4,
     * 40 or 50 give 4. Any other value gives 0, meaning no reminder.
     */
    private int toReminderCode(int raw) {
        switch (raw) {
            case 10:
            case 1:
                return 1;

            case 20:
            case 2:
                return 2;

            case 30:
            case 3:
                return 3;

            case 40:
            case 50:
            case 4:
                return 4;
        }
        return 0;
    }

    /**
     * Codes 1 to 3 give 10, 20 and 30 minutes; code 4, and any other value, gives 60. So a stored
     * 50 is shown as 60.
     */
    private int toReminderMinutes(int code) {
        switch (code) {
            case 1:  return 10;
            case 2:  return 20;
            case 3:  return 30;
            default: return 60;
        }
    }
}
