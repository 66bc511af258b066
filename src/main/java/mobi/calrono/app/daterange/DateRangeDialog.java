/*
 * Shows an alert dialog with a "from" and a "to" date field and keeps the dates the user picks.
 * Tapping either field opens a date-only picker. Clicking the picker's title stores that picker's
 * selected Date in fromDate or toDate, writes it into the tapped field in the "dd MMM yyyy"
 * format, and closes the picker. The nested listener classes hold references to the outer dialog,
 * the field and the picker, so the result reaches both the stored Date and the text. The Done
 * button runs confirmListener, which show() reads when it builds the dialog, so set it before
 * calling show().
 */
package mobi.calrono.app.daterange;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import mobi.calrono.app.R;
import mobi.calrono.app.converters.DateTimePickerDialog;

public class DateRangeDialog {

    /**
     * Context for inflating the layout, reading button strings and building each date picker.
     */
    Activity activity;
    private DialogInterface.OnClickListener confirmListener;
    /**
     * Two-digit day, abbreviated month name in the device's default locale, four-digit year.
     */
    SimpleDateFormat dateFormat;
    /**
     * Both dates stay null until a picker's title is clicked, so callers of the getters must
     * handle null.
     */
    Date fromDate = null;
    Date toDate = null;

    public DateRangeDialog(Activity activity) {
        this.activity = activity;
        dateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
    }

    public Date getFromDate() {
        return fromDate;
    }

    public Date getToDate() {
        return toDate;
    }

    /**
     * show() passes this listener to the builder at build time; if it is null, the Done button
     * only closes the dialog.
     */
    public void setConfirmListener(DialogInterface.OnClickListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    /**
     * Each call inflates a fresh layout, so the fields show the layout's own text even when dates
     * from an earlier call are still stored.
     */
    public void show() {
        View view = LayoutInflater.from(activity).inflate(R.layout.date_range_picker, null, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setView(view);
        // Cancel only closes the dialog; fromDate and toDate keep any values already picked.
        builder.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(activity.getString(R.string.done), confirmListener);
        TextView fromText = view.findViewById(R.id.fromDate);
        TextView toText = view.findViewById(R.id.toDate);

        // Each listener gets this instance and its own field, so a picked date updates both the
        // stored value and the visible text.
        fromText.setOnClickListener(new FromDateClickListener(this, fromText));
        toText.setOnClickListener(new ToDateClickListener(this, toText));

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Opens the picker for the start date and routes its result into fromDate and the from field.
     */
    static class FromDateClickListener implements View.OnClickListener {

        final TextView fromView;
        final DateRangeDialog dialog;

        FromDateClickListener(DateRangeDialog dialog, TextView from) {
            this.dialog = dialog;
            this.fromView = from;
        }

        @Override
        public void onClick(View v) {
            // The picker always starts at the current time, not at a date picked earlier.
            DateTimePickerDialog picker = new DateTimePickerDialog(dialog.activity, Calendar.getInstance(), false);
            picker.showDateOnly();
            // A date counts as chosen only when the picker's title is clicked; closing the picker
            // any other way leaves fromDate unchanged.
            picker.setTitleClickListener(new FromDateSelectedListener(this, picker));
        }

        static class FromDateSelectedListener implements View.OnClickListener {
            final FromDateClickListener clickListener;
            final DateTimePickerDialog picker;

            FromDateSelectedListener(FromDateClickListener clickListener, DateTimePickerDialog picker) {
                this.clickListener = clickListener;
                this.picker = picker;
            }

            @Override
            public void onClick(View v) {
                // The Date is stored first and the same selection is then formatted for display.
                clickListener.dialog.fromDate = picker.getSelectedDate();
                clickListener.fromView.setText(clickListener.dialog.dateFormat.format(picker.getSelectedDate()));
                picker.dismiss();
            }
        }
    }

    /**
     * Same flow as FromDateClickListener, but it writes toDate and the to field.
     */
    static class ToDateClickListener implements View.OnClickListener {

        final DateRangeDialog dialog;
        final TextView toView;

        ToDateClickListener(DateRangeDialog dialog, TextView to) {
            this.dialog = dialog;
            this.toView = to;
        }

        @Override
        public void onClick(View v) {
            DateTimePickerDialog picker = new DateTimePickerDialog(dialog.activity, Calendar.getInstance(), false);
            picker.showDateOnly();
            picker.setTitleClickListener(new ToDateClickListener.ToDateSelectedListener(this, picker));
        }

        static class ToDateSelectedListener implements View.OnClickListener {
            final ToDateClickListener clickListener;
            final DateTimePickerDialog picker;

            ToDateSelectedListener(ToDateClickListener clickListener, DateTimePickerDialog picker) {
                this.clickListener = clickListener;
                this.picker = picker;
            }

            @Override
            public void onClick(View v) {
                // Nothing here compares toDate with fromDate, so the two may be in either order.
                clickListener.dialog.toDate = picker.getSelectedDate();
                clickListener.toView.setText(clickListener.dialog.dateFormat.format(picker.getSelectedDate()));
                picker.dismiss();
            }
        }
    }
}
