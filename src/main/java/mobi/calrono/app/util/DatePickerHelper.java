/*
 * Shows date, date-then-time and time pickers and hands the chosen moment to a
 * DateSelectionCallback. Each date picker can be limited to a range held in two millisecond
 * fields, where -1 means no limit. validateDateRange fills those limits from a date field's JSON
 * config, so it must run before a picker is shown for the limits to apply. The limits stay on the
 * instance and carry over to every later picker it shows.
 */
package mobi.calrono.app.util;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import mobi.calrono.app.R;
import mobi.calrono.appsv2.validation.DateFieldHandler;

import org.json.JSONObject;

public class DatePickerHelper {
    SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
    SimpleDateFormat timeFormatter = new SimpleDateFormat("hh:mm a", Locale.US);
    SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.US);
    /**
     * -1 marks a missing bound; applyDateLimits skips each bound that still holds it.
     */
    long minDateMillis = -1, maxDateMillis = -1;

    private void applyDateLimits(DatePicker picker) {
        if (minDateMillis != -1)
            picker.setMinDate(minDateMillis);
        if (maxDateMillis != -1)
            picker.setMaxDate(maxDateMillis);
    }

    /**
     * Returns true at once when the field turns off "dateRangeValidation", leaving the limits as
     * they were. Each end comes either from another field's value ("field" type, looked up in
     * report and fields) or from the handler's fixed date. On any failure it shows a toast and
     * returns false without touching the limits.
     */
    public boolean validateDateRange(Context context, JSONObject dateField, JSONObject report, List<Object> fields){
        if (!dateField.optBoolean("dateRangeValidation"))
            return true;
        DateFieldHandler dateFieldHandler = new DateFieldHandler(context, dateField);
        Date fr = dateField.optString("fromDateType").equals("field") ? dateFieldHandler.getCopiedDate(dateField.optJSONObject("fromValue"), report, fields)
                : dateFieldHandler.getFromDate();
        Date to = dateField.optString("toDateType").equals("field") ? dateFieldHandler.getCopiedDate(dateField.optJSONObject("toValue"), report, fields)
                : dateFieldHandler.getToDate();

        if (fr == null) {
            // When the bound maps to another field, the message names that field by its "lbl";
            // otherwise a generic from-date message is shown.
            if (dateField.optJSONObject("fromValue") != null)
                Toast.makeText(context, String.format(
                        context.getString(R.string.invalid_mapped_date),
                        dateField.optJSONObject("fromValue").optString("lbl")), Toast.LENGTH_LONG).show();
            else
                Toast.makeText(context, R.string.invalid_from_date, Toast.LENGTH_LONG).show();
            return false;
        }
        else if (to == null) {
            if (dateField.optJSONObject("toValue") != null)
                Toast.makeText(context, String.format(
                        context.getString(R.string.invalid_mapped_date),
                        dateField.optJSONObject("toValue").optString("lbl")), Toast.LENGTH_LONG).show();
            else
                Toast.makeText(context, R.string.invalid_to_date, Toast.LENGTH_LONG).show();
            return false;
        }
        else if (fr.after(to)) {
            Toast.makeText(context, R.string.invalid_date_range_date_field, Toast.LENGTH_LONG).show();
            return false;
        }
        // Limits are stored only after both dates exist and are in order.
        setMinDateMillis(fr.getTime());
        setMaxDateMillis(to.getTime());
        return true;
    }

    public void setMaxDateMillis(long maxDateMillis) {
        this.maxDateMillis = maxDateMillis;
    }

    public void setMinDateMillis(long minDateMillis) {
        this.minDateMillis = minDateMillis;
    }

    public void showDatePicker(Activity context, Calendar calendar, DateSelectionCallback callback) {
        DatePickerDialog datePickerDialog = new DatePickerDialog(context, R.style.WFDatePickerDialogTheme,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // getInstance starts at the current moment and set changes only year,
                        // month and day, so the returned Date keeps the current time of day. For
                        // example, picking a day at 09:40 yields that day at 09:40.
                        Calendar newDate = Calendar.getInstance();
                        newDate.set(year, monthOfYear, dayOfMonth);
                        callback.onDateSelected(newDate.getTime());
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        applyDateLimits(datePickerDialog.getDatePicker());
        datePickerDialog.show();
    }

    public void showDateTimePicker(Context context, Calendar calendar, DateSelectionCallback callback) {
        DatePickerDialog datePickerDialog = new DatePickerDialog(context,
                R.style.WFDatePickerDialogTheme,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month,
                                          int day) {
                        // The time picker opens only while the date picker view is on screen, so a
                        // date callback for a hidden picker does not open a time dialog.
                        if (datePicker.isShown()) {
                            Calendar newDate = Calendar.getInstance();
                            newDate.set(year, month, day);
                            // newDate still holds the current hour and minute, which become the
                            // time picker's starting values.
                            showTimePicker(context, newDate, callback);
                        }
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        applyDateLimits(datePickerDialog.getDatePicker());
        datePickerDialog.show();
    }

    public void showTimePicker(Context context, Calendar calendar, DateSelectionCallback callback) {
        // The final false sets 12-hour mode with an AM/PM selector.
        new TimePickerDialog(context, R.style.WFDatePickerDialogTheme, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hh, int mm) {
                // The caller's Calendar is changed in place. Seconds and milliseconds stay as they
                // were, so a calendar at 10:15:42 with 14:30 picked gives 14:30:42.
                calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), hh, mm);
                callback.onDateSelected(calendar.getTime());
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false).show();
    }
}
