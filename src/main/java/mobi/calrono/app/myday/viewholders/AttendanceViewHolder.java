/*
 * Shows the attendance card in the My Day list. bind reads the last entry of the session breakup
 * to decide whether a session is running. If one is, it paints the end state and starts a
 * one-minute loop that keeps the elapsed worked time current. Otherwise it stops that loop, and
 * showSessionStatus picks between the clocked-out summary and the start prompt. The handler and
 * runnable fields are shared by startTimer, stopTimer and refreshElapsedTime, so a rebound holder
 * cancels the earlier loop before starting its own.
 */
package mobi.calrono.app.myday.viewholders;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.myday.CalronoMyDayFragment;
import mobi.calrono.app.myday.data.models.MyDayAttendenceModel;
import mobi.calrono.app.myday.data.models.MyDayBaseModel;
import mobi.calrono.app.systemapps.attendance.AttendanceMainActivity;
import mobi.calrono.app.systemapps.attendance.Attnd;
import mobi.calrono.app.util.BatteryOptimizationHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttendanceViewHolder extends BaseViewHolder {

    CalronoMyDayFragment fragment;

    /**
     * Account data for the row; only its "accountId" is read, to key the tracking warning
     * preference.
     */
    JSONObject accountJson;

    TextView topText, timeText, bottomText;

    RelativeLayout containerLayout;

    LinearLayout endLayout;

    CardView trackingWarningCard;

    CardView attendanceCard;

    ImageView closeButton;

    public AttendanceViewHolder(final View root, JSONObject accountJson, CalronoMyDayFragment fragment) {
        super(root);

        this.fragment = fragment;

        this.accountJson = accountJson;

        topText = root.findViewById(R.id.top);
        timeText = root.findViewById(R.id.time);
        containerLayout = root.findViewById(R.id.rv);
        bottomText = root.findViewById(R.id.bottom);

        endLayout = root.findViewById(R.id.end_lay);

        attendanceCard = root.findViewById(R.id.cv_attendance);
        trackingWarningCard = root.findViewById(R.id.cv_tacking_warning);
        closeButton = root.findViewById(R.id.iv_close);

        // The activity is started through the fragment, so its result goes to the fragment's
        // onActivityResult under request code 10.
        attendanceCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(root.getContext(), AttendanceMainActivity.class);
                fragment.startActivityForResult(intent,10);
            }
        });

        trackingWarningCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BatteryOptimizationHelper.openBatteryOptimizationSettings(root.getContext());
            }
        });

        // Dismissing asks for confirmation first. Only the OK path stores the per-account
        // "show_location_tracking_warning" preference as false, which bind reads to keep the card
        // hidden on later binds.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setMessage(R.string.location_tracking_dismiss_alert);
                AlertDialog.Builder positiveButton = builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Attnd.setBooleanPreference(view.getContext(), "show_location_tracking_warning", false, getAccountId());
                        BatteryOptimizationHelper.logPopupDismissedInMyDay(view.getContext());
                        trackingWarningCard.setVisibility(View.GONE);
                        dialog.dismiss();
                    }
                });

                positiveButton.setNegativeButton("cancel", null);

                positiveButton.show();
            }
        });


        if (handler != null) {
            handler = null;
        }
        if (refreshRunnable != null) {
            refreshRunnable = null;
        }
    }

    /**
     * Set together in startTimer. The runnable calls refreshElapsedTime, which posts the same
     * runnable again, so the two form a repeating loop.
     */
    Runnable refreshRunnable;
    Handler handler;

    /**
     * One tick of the refresh loop: it redraws the time, then schedules the next tick 60 * 1000 =
     * 60000 ms later, which is one minute. The loop ends only when stopTimer removes the pending
     * callback.
     */
    private void refreshElapsedTime(MyDayAttendenceModel model) {
        showElapsedTime(model.lastSessionBreakup);
        handler.postDelayed(refreshRunnable, 60 * 1000);
    }

    /**
     * Handles rows with no running session. With a stop time and at least one entry, the last
     * entry's "action_time" is cut to its day and compared with today. The same day means the user
     * already clocked out today, so total worked minutes are shown; an earlier day shows the start
     * prompt. With no stop time the start prompt is shown directly. With a stop time but no
     * entries, no view changes. A malformed time throws ParseException to bind.
     */
    private void showSessionStatus(MyDayAttendenceModel model) throws ParseException {
        if (model.attendanceStopTime != null) {
            if (model.lastSessionBreakup != null && model.lastSessionBreakup.length() > 0) {
                JSONObject lastSession = model.lastSessionBreakup.optJSONObject(model.lastSessionBreakup.length() - 1);
                String start = lastSession.optString("action_time");
                Date startDate = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS", Locale.US).parse(start);
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
                String startDay = sdf.format(startDate); // date now formatted
                String currentDate = sdf.format(Calendar.getInstance().getTime()); // today's date
                if (startDay.equals(currentDate)) {
                    // previous session end case
                    containerLayout.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.atten_end_case));
                    topText.setText(fragment.getString(R.string.attendance_clocked));
                    bottomText.setText(AttendanceMainActivity.formatMinutes(AttendanceMainActivity.totalWorkedMinutes(model.lastSessionBreakup)));
                    bottomText.setVisibility(View.VISIBLE);
                    endLayout.setVisibility(View.INVISIBLE);
                } else {
                    // pure start case
                    containerLayout.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.atten_start));
                    if (model.leaveText != null && !model.leaveText.equals("")) {
                        topText.setText(model.leaveText);
                    } else {
                        topText.setText(fragment.getString(R.string.start_your_Day));
                    }
                    endLayout.setVisibility(View.INVISIBLE);
                    bottomText.setVisibility(View.VISIBLE);
                    bottomText.setText(R.string.click_to_go_to_attendence_app);
                }
            }
        } else {
            // pure start case
            containerLayout.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.atten_start));
            if (model.leaveText != null && !model.leaveText.equals("")) {
                topText.setText(model.leaveText);
            } else {
                topText.setText(fragment.getString(R.string.start_your_Day));
            }
            endLayout.setVisibility(View.INVISIBLE);
            bottomText.setVisibility(View.VISIBLE);
            bottomText.setText(R.string.click_to_go_to_attendence_app);
        }
    }

    /**
     * Removes only the pending tick; the fields stay set until the next startTimer replaces them.
     */
    private void stopTimer() {
        if (handler != null && refreshRunnable != null) {
            handler.removeCallbacks(refreshRunnable);
        }
    }

    private void startTimer(MyDayAttendenceModel model) {
        // stop the refresh loop of an earlier bind before starting a new one
        stopTimer();
        // A no-argument Handler posts to the looper of the thread calling bind, so ticks run on
        // that thread.
        handler = new Handler();
        refreshRunnable = () -> refreshElapsedTime(model);
        refreshRunnable.run();
    }


    /**
     * Shows the worked minutes for the given breakup, as computed and formatted by
     * AttendanceMainActivity, when the time view exists.
     */
    private void showElapsedTime(JSONArray sessionBreakups) {
        long total = AttendanceMainActivity.workedMinutesForStatus(sessionBreakups);
        if (timeText != null)
            timeText.setText(AttendanceMainActivity.formatMinutes(total));
    }

    /**
     * Returns null without account data; org.json's optString gives an empty string when the key
     * is absent.
     */
    public String getAccountId() {
        String accountId = null;
        if (accountJson != null) {
            accountId = accountJson.optString("accountId");
        }

        return accountId;
    }

    @Override
    public void bind(MyDayBaseModel baseModel) {
        MyDayAttendenceModel model = (MyDayAttendenceModel) baseModel;
        // A session is running when the last breakup entry has any action other than "logout"; a
        // null or empty breakup falls to the else branch.
        if (model.lastSessionBreakup != null && model.lastSessionBreakup.length() != 0 && !model.lastSessionBreakup.optJSONObject(model.lastSessionBreakup.length() - 1).optString("action").equals("logout")) { // end case
            bottomText.setVisibility(View.INVISIBLE);
            endLayout.setVisibility(View.VISIBLE);
            containerLayout.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.atten_end));

            showElapsedTime(model.lastSessionBreakup);
            startTimer(model);

            try {
                if (model.attendanceStopTime != null) {
                    // The stop time is parsed as day-month-year on a 12-hour clock with an AM/PM
                    // marker. Once the current time is past it, the top text asks whether the user
                    // is done. A parse failure is caught below and leaves the top text as it was.
                    Date stopTime = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.US).parse(model.attendanceStopTime);
                    Date currentTime = Calendar.getInstance().getTime();
                    if (currentTime.after(stopTime)) {
                        topText.setText(fragment.getString(R.string.areyou_done));
                    } else {
                        topText.setText(fragment.getString(R.string.attendance_is_running));
                    }
                } else {
                    topText.setText(fragment.getString(R.string.areyou_done));
                }
            } catch (Exception e) {
            }

        } else {  // pure start case / new session / previous session end case
            // Cancels a refresh loop left from when this reused holder showed a running session.
            stopTimer();
            try {
                showSessionStatus(model);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The warning appears only when tracking is on for the account and battery use is
        // restricted. It then stays hidden only if the dismiss preference exists and is false.
        if (CalronoHelper.isTrackingEnabled(getAccountId(), itemView.getContext()) && BatteryOptimizationHelper.isBatteryRestricted(itemView.getContext())) {
            if (Attnd.hasPreference(itemView.getContext(), "show_location_tracking_warning", getAccountId()) && !Attnd.getBooleanPreference(itemView.getContext(), "show_location_tracking_warning", getAccountId())) {
                trackingWarningCard.setVisibility(View.GONE);
            } else {
                trackingWarningCard.setVisibility(View.VISIBLE);
            }
        } else {
            trackingWarningCard.setVisibility(View.GONE);
        }
    }
}
