/*
 * Builds a dialog whose controls edit the account's attendance preferences directly. show()
 * inflates the layout, loads each control from its stored value and then attaches a listener that
 * writes every change at once, so there is no save step. The reminder switch also schedules or
 * cancels the account's attendance alarms as it is flipped.
 */
package mobi.calrono.app.systemapps.attendance;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import mobi.calrono.app.R;
import mobi.calrono.app.systemapps.attendance.notifier.AttendanceAlarmCanceller;
import mobi.calrono.app.systemapps.attendance.notifier.AttendanceAlarmScheduler;
import mobi.calrono.appsv2.theme.BaseTheme;

/**
 * The attendance screen's settings: the start and stop reminders, the snooze interval and the
 * idle-time reminder, kept in the account's attendance preferences under the keys the reminder
 * code reads.
 */
public class AttendanceSettingsDialog {

    private final Activity activity;
    private final AttendanceBase options;
    private final String accountId;
    private final BaseTheme theme;

    public AttendanceSettingsDialog(Activity activity, AttendanceBase options, String accountId, BaseTheme theme) {
        this.activity = activity;
        this.options = options;
        this.accountId = accountId;
        this.theme = theme;
    }

    /**
     * Returns the dialog already shown, so the caller can dismiss it.
     */
    public AlertDialog show() {
        View view = activity.getLayoutInflater().inflate(R.layout.attendance_settings_dialog, null);
        ((TextView) view.findViewById(R.id.settings_title)).setTextColor(theme.primaryTextColor);

        SwitchCompat reminderSwitch = view.findViewById(R.id.reminder_switch);
        reminderSwitch.setChecked(Attnd.getBooleanPreference(activity, "attendance_login_reminder_preferences_key", accountId));
        // The listener is attached after setChecked, so loading the stored state neither rewrites
        // the preference nor schedules or cancels alarms.
        reminderSwitch.setOnCheckedChangeListener((CompoundButton button, boolean checked) -> {
            Attnd.putBooleanPref(activity, "attendance_login_reminder_preferences_key", checked, accountId);
            if (checked) {
                new AttendanceAlarmScheduler(activity, accountId).refresh();
            } else {
                new AttendanceAlarmCanceller(activity, accountId).cancel();
            }
        });

        // Snooze codes 0 to 4 and idle codes 1 to 4 are the positions in their arrays; idle
        // position 0 is "off".
        bindSpinner(view.findViewById(R.id.snooze_spinner), R.array.attendance_snooze_options,
                "attendance_snooze_timer_value_preference_key");
        bindSpinner(view.findViewById(R.id.idle_spinner), R.array.attendance_idle_options, "reminder_time");

        // A null click listener makes Done only dismiss the dialog; every change has already been
        // written.
        return new AlertDialog.Builder(activity)
                .setView(view)
                .setPositiveButton(R.string.done, null)
                .show();
    }

    private void bindSpinner(Spinner spinner, int optionsRes, final String key) {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity, optionsRes,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        int stored = (int) Attnd.getLongPreference(activity, key, accountId);
        // A stored position is used only if it lies inside the array, else 0. With five options,
        // unset (-1) gives 0, 3 gives 3 and 7 gives 0. Passing false skips the selection
        // animation.
        spinner.setSelection(stored > 0 && stored < adapter.getCount() ? stored : 0, false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position itself is the stored value; putIntPref keeps it as a long, so
                // getLongPreference reads it back.
                Attnd.putIntPref(activity, key, position, accountId);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
}
