/*
 * Checks that required date, time and dateTime fields have a value, and computes from and to
 * boundaries from a date field's settings. Every method except getCopiedDate reads the field
 * member. The two-argument JSONObject constructor sets that member, and each validateDateField
 * call replaces it, so getFromDate and getToDate use whichever field was set last. A failing field
 * gets an errorMessage, and the failure is recorded in the shared FormValidator.
 */
package mobi.calrono.appsv2.validation;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.JsonHelper;
import mobi.calrono.appsv2.WorkflowFieldResolver;

import org.json.JSONObject;

public class DateFieldHandler {

    private final Context context;
    private FormValidator formValidator;
    private JSONObject field;

    DateFieldHandler(Context c, FormValidator formValidator) {
        this.context = c;
        this.formValidator = formValidator;
    }

    /**
     * Formatting to dd-MM-yyyy and parsing back drops the time of day, giving today at
     * 00:00:00.000. If the parse failed, the current time would be kept.
     */
    private Calendar today() {
        Calendar today = Calendar.getInstance();
        SimpleDateFormat dc = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        try {
            today.setTime(dc.parse(dc.format(today.getTime())));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return today;
    }

    /**
     * The type picks the pattern: "time" is HH:mm, "dateTime" is dd-MM-yyyy HH:mm:ss, and "date"
     * or any other type is dd-MM-yyyy. Unparsable text returns null after the stack trace is
     * printed.
     */
    private Date parseDate(String type, String value) {
        SimpleDateFormat dc = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        switch (type) {
            case "time":
                dc = new SimpleDateFormat("HH:mm", Locale.US);
                break;
            case "date":
                dc = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
                break;
            case "dateTime":
                dc = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
                break;
        }
        try {
            return dc.parse(value);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Start boundaries begin at today 00:00:00 and end boundaries at today 23:59:59. The unit
     * shift and the offset from fromValue or toValue are applied after that. An unknown or missing
     * type, or a custom value that is not dd-MM-yyyy, returns the bare start or end of today.
     */
    private Date computeBoundary(boolean isStart) {
        String typeField = isStart ? "fromDateType" : "toDateType";
        String valueField = isStart ? "fromValue" : "toValue";
        Calendar c = today();
        if (!isStart) {
            setEndOfDay(c);
        }
        switch (field.optString(typeField)) {
            case "day":
                c.add(Calendar.DATE, field.optInt(valueField));
                break;
            case "week":
                // Moves to the first day of the current week in the default locale. With Sunday as
                // the first day, a Wednesday start becomes Sunday and the end becomes Saturday;
                // the offset then shifts by whole weeks.
                c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
                if (!isStart) {
                    c.add(Calendar.DAY_OF_MONTH, 6);
                }
                c.add(Calendar.DATE, field.optInt(valueField) * 7);
                break;
            case "month":
                c.set(Calendar.DATE, 1);
                // The shift starts from the first day, so no clamping happens. End boundaries then
                // move to the last day of the target month.
                c.add(Calendar.MONTH, field.optInt(valueField));
                // Example: on 31 Jan with toValue 1, the date becomes 1 Jan, then 1 Feb, then 28
                // or 29 Feb at 23:59:59.
                if (!isStart) {
                    c.set(Calendar.DATE, c.getActualMaximum(Calendar.DAY_OF_MONTH));
                }
                break;
            case "year":
                // Start goes to the first day of the current year and end to its last day, before
                // whole years are added.
                int day = isStart ? c.getActualMinimum(Calendar.DAY_OF_YEAR) : c.getActualMaximum(Calendar.DAY_OF_YEAR);
                c.set(Calendar.DAY_OF_YEAR, day);
                c.add(Calendar.YEAR, field.optInt(valueField));
                break;
            case "custom":
                // A custom value is an absolute date, so today's day is replaced whenever the
                // value parses.
                Date custom = parseDate("date", field.optString(valueField));
                if (custom != null) {
                    c.setTime(custom);
                    if (!isStart) {
                        setEndOfDay(c);
                    }
                }
                break;
        }
        return c.getTime();
    }

    private void setEndOfDay(Calendar c) {
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                c.get(Calendar.DATE), 23, 59, 59);
    }

    private boolean isValueProvided(String value) {
        // Any field not marked as required counts as provided, even when its value is blank.
        return !field.optBoolean("required") || (value != null && !value.trim().equals(""));
    }

    /**
     * Resolves the source value through WorkflowFieldResolver in "field_copy" mode and parses it
     * with the pattern for the field argument's type. Blank or unparsable values give null.
     */
    public Date getCopiedDate(JSONObject field, JSONObject formData, List<Object> formFields) {
        Object value = new WorkflowFieldResolver("field_copy", formFields).getFieldValue(field, formData);
        if (value != null && !value.toString().trim().equals("")) {
            return parseDate(field.optString("type"), value.toString().trim());
        }
        return null;
    }

    public Date getToDate() {
        return computeBoundary(false);
    }

    public Date getFromDate() {
        return computeBoundary(true);
    }

    void validateDateField(JSONObject field, int i, String data) {
        // The field is stored before the check so that later boundary calls read this field.
        this.field = field;
        if (isValueProvided(data)) {
            this.field.remove("errorMessage");
        } else {
            JsonHelper.putSafe(this.field, "errorMessage", context.getString(R.string.field_required));
            formValidator.addInvalidIndex(i);
            formValidator.valid = false;
        }
    }


    public DateFieldHandler(Context context, JSONObject field) {
        this.context = context;
        this.field = field;
    }

}
