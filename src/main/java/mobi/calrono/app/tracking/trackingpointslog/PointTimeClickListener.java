/*
 * Opens a time picker for the start or the end bound of the activity's point window, starting at
 * that bound or at the current time when it is unset.
 */
package mobi.calrono.app.tracking.trackingpointslog;

import android.app.TimePickerDialog;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

import mobi.calrono.app.R;

class PointTimeClickListener implements View.OnClickListener {

    final RawTrackingPointsActivity activity;
    final TextView view;

    PointTimeClickListener(RawTrackingPointsActivity activity, TextView view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        Calendar calendar = Calendar.getInstance();
        // Every view other than the from label is treated as the end label.
        if (view.equals(activity.fromView)) {
            if (activity.fromDate != null)
                calendar.setTime(activity.fromDate);
            else
                calendar.setTime(new Date());
        } else {
            if (activity.toDate != null)
                calendar.setTime(activity.toDate);
            else
                calendar.setTime(new Date());
        }
        int hr = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        // false selects the 12-hour clock; TimeSetListener gets this listener so it knows which
        // label and activity to update.
        new TimePickerDialog(activity, R.style.PickerDialogTheme, new TimeSetListener(this), hr, min, false).show();
    }
    
}
