/*
 * Handles a time chosen in the window pickers: it writes the date label plus a 12-hour time into
 * the tapped label. It then parses that text back into fromDate or toDate and refilters the
 * activity with updateWithLastPoint false.
 */
package mobi.calrono.app.tracking.trackingpointslog;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

class TimeSetListener implements TimePickerDialog.OnTimeSetListener {

    final PointTimeClickListener parent;

    TimeSetListener(PointTimeClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        try {
            // Hours below 12 get AM, 12 stays 12 PM and later hours drop 12, so 14:30 becomes
            // "2:30 PM"; minutes are not padded, so 9:05 is written "9:5 AM".
            if (hourOfDay <= 12 && hourOfDay != 12)
                parent.view.setText(parent.activity.dateView.getText() + " " + hourOfDay + ":" + minute +" AM");
            else {
                parent.view.setText(parent.activity.dateView.getText() + " " + (hourOfDay != 12 ? hourOfDay-12 : hourOfDay) + ":" + minute +" PM");
            }
            // The pattern expects the date label followed by this time; a parse failure is only
            // logged and leaves the bound unchanged.
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.ENGLISH);
            if (parent.view.equals(parent.activity.fromView)) {
                parent.activity.fromDate = sdf.parse(parent.activity.fromView.getText().toString());
                parent.activity.applyFilter(false);
            } else {
                parent.activity.toDate = sdf.parse(parent.activity.toView.getText().toString());
                parent.activity.applyFilter(false);
            }
        } catch (ParseException exep) {
            exep.printStackTrace();
        }
    }
}
